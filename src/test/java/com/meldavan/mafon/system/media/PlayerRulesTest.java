/*
 * Exercises Playerv3 on the sample music's media store. The player gets a playlist with store ids
 * 3, 4 and 2, and a "track" handler collects each announced song name. The tests cover next and
 * prev, dropping tracks whose files are gone, and a second wind stopping the first. They also
 * cover a service coming back on a saved playlist whose current track was deleted.
 */
package com.meldavan.mafon.system.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.meldavan.mafon.controls.Label;
import com.meldavan.mafon.handlers.Handler;
import com.meldavan.mafon.handlers.MessageHandler;

import host.PhoneHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Playerv3's track rules, on the media store of the sample music. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    PhoneHost h;
    Playerv3 player;
    List<String> announced = new ArrayList<String>();
    Handler tracks = (message, bundle) -> announced.add(bundle.getString("song"));

    @Before
    public void start() throws Exception {
        h = PhoneHost.start(PhoneHost.SAMPLE_MUSIC);
        player = new Playerv3(h.app);
        player.setPlaylist(new ArrayList<Track>(List.of(track(3, "One"), track(4, "Two"), track(2, "Three"))));
        MessageHandler.getInstance().addHandler("track", tracks);
    }

    /**
     * Each track claims 2063 ms; its uri is the store row of that id, which PhoneHost.addMusic
     * backed with a copied MP3.
     */
    static Track track(long id, String title) {
        return new Track(id, Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)),
                "Alpha", "Album", title, 2063);
    }

    @Test
    public void nextAdvancesAndStopsAtTheLastTrack() {
        player.next();
        player.next();
        assertEquals(2, player.getPositionInTracks());
        // The millisecond position sums the durations of the earlier tracks: two of 2063 ms give
        // 4126.
        assertEquals(2 * 2063, player.getPositionInMilissec());
        // At the last track next keeps index 2 and announces nothing, so only Two and Three were
        // announced.
        player.next();
        assertEquals(2, player.getPositionInTracks());
        assertEquals(List.of("Two", "Three"), announced);
    }

    @Test
    public void prevGoesBackWithinThreeSecondsElseRestartsTheTrack() {
        // The second argument selects track 1. With the smaller position, prev moves to track 0.
        // With the larger one, prev stays on track 1 and rewinds to 0. Two more prevs end on track
        // 0, never below it.
        player.setPosition(176400 * 3, 1);
        player.prev();
        assertEquals(0, player.getPositionInTracks());
        player.setPosition(176400 * 5, 1);
        player.prev();
        assertEquals(1, player.getPositionInTracks());
        assertEquals(0, player.getPosition());
        player.prev();
        player.prev();
        assertEquals(0, player.getPositionInTracks());
    }

    @Test
    public void anUnreadableFileIsDroppedWithAToast() {
        // With Two's file deleted, next drops Two: the list becomes One, Three and the index lands
        // on Three at 1.
        assertTrue(new File(h.path(player.tracks.get(1).uri)).delete());
        player.next();
        assertEquals(2, player.tracks.size());
        assertEquals("Three", player.tracks.get(1).title);
        assertEquals(1, player.getPositionInTracks());
        h.idle(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось открыть файл"));
        // rewinding back into a track whose file is gone names that file
        player.setPlaylist(new ArrayList<Track>(List.of(track(3, "One"), track(2, "Three"))));
        String one = h.path(player.tracks.get(0).uri);
        player.play();
        // Waits up to 100 × 50 ms for playback to pass from One to Three, then deletes One's file
        // so rwd must reopen it.
        for (int i = 0; i < 100 && player.getPositionInTracks() < 1; i++) {
            h.idle(50);
        }
        h.idle(200);
        assertTrue(new File(one).delete());
        player.rwd();
        h.idle(300);
        player.stop();
        h.idle(0);
        assertEquals("Не удалось открыть файл: " + one, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondWindStopsTheFirst() {
        player.ffd();
        // Read between the two ffd calls and checked before stop, so only the second ffd can have
        // ended it.
        Thread first = player.playerThread;
        player.ffd();
        boolean alive = first.isAlive();
        player.stop();
        assertFalse(alive);
    }

    @Test
    public void aNewServiceOnADeletedSavedTrackStartsOnTheRestAndPlaysIt() {
        Bundle playlist = new Bundle();
        playlist.putSerializable("tracks", new ArrayList<Track>(List.of(track(3, "One"), track(4, "Two"), track(2, "Three"))));
        MessageHandler.getInstance().invoke("setplaylist", playlist);
        Playerv3 saved = ReflectionHelpers.getField(h.service.get(), "player");
        saved.next();
        saved.next();
        h.leave();
        h.app.getContentResolver().delete(saved.tracks.get(2).uri, null, null);
        h.back();
        // With Three's store row deleted between leave and back, the player starts on Two at index
        // 1 and the Label shows Two.
        PlayerService.PlayerBinder binder = h.view.mafon.getBinder();
        assertEquals(1, binder.getPosition());
        assertEquals("Two", ReflectionHelpers.getField(h.element(Label.class, null), "song"));
        long before = binder.getPositionInMillisec();
        MessageHandler.getInstance().invoke("play", null);
        h.frames(500);
        assertTrue(binder.isPlaying());
        // Two itself plays: its file was opened and its rate is known
        assertTrue(binder.getPositionInMillisec() - before > 200);
    }
}
