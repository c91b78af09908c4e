/*
 * Checks MainActivity's static savePlaylist and loadPlaylist against the sample media store. Saved
 * track ids come back from the "tracks" preference and are resolved again. The resolved tracks are
 * sent in a "setplaylist" message, which the handler here reduces to one id list per message in
 * sent.
 */
package com.meldavan.mafon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.meldavan.mafon.handlers.Handler;
import com.meldavan.mafon.handlers.MessageHandler;
import com.meldavan.mafon.system.media.Track;

import host.PhoneHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's saved playlist: ids kept in the preferences, tracks looked up again. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {
    PhoneHost h;
    List<List<Long>> sent = new ArrayList<List<Long>>();
    /**
     * Added after PhoneHost.start has launched the app and replaced the message handler, so sent
     * holds only what the tests' own loadPlaylist calls send.
     */
    Handler playlists = (message, bundle) -> {
        List<Long> ids = new ArrayList<Long>();
        for (Track t : (ArrayList<Track>) bundle.getSerializable("tracks")) {
            ids.add(t.getId());
        }
        sent.add(ids);
    };

    @Before
    public void start() throws Exception {
        h = PhoneHost.start(PhoneHost.SAMPLE_MUSIC);
        MessageHandler.getInstance().addHandler("setplaylist", playlists);
    }

    @Test
    public void savedIdsComeBackAndMissingOnesAreDropped() {
        ArrayList<Track> tracks = new ArrayList<Track>();
        // Id 99 has no row in the sample store: loading drops it and keeps 3 and 1 in saved order,
        // giving [[3, 1]].
        for (long id : new long[] {3, 99, 1}) {
            tracks.add(new Track(id, Uri.EMPTY, "", "", "", 0));
        }
        MainActivity.savePlaylist(h.app, tracks);
        MainActivity.loadPlaylist(h.app);
        assertEquals(List.of(List.of(3L, 1L)), sent);
    }

    @Test
    public void badStoredJsonIsRemovedAndNothingSent() {
        // "[1," cannot be parsed as JSON; loading must send nothing and remove the key.
        PreferenceManager.getDefaultSharedPreferences(h.app).edit().putString("tracks", "[1,").commit();
        MainActivity.loadPlaylist(h.app);
        assertEquals(List.of(), sent);
        assertNull(PreferenceManager.getDefaultSharedPreferences(h.app).getString("tracks", null));
    }

    @Test
    public void withoutStorageAnEmptyPlaylistIsSentWithAToast() {
        MainActivity.savePlaylist(h.app, new ArrayList<Track>(List.of(new Track(1, Uri.EMPTY, "", "", "", 0))));
        // Saved while storage was mounted, loaded after it turns MEDIA_SHARED: one message still
        // goes out, with an empty list, and media_shared is toasted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        MainActivity.loadPlaylist(h.app);
        assertEquals(List.of(List.of()), sent);
        assertEquals(h.app.getString(R.string.media_shared), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isStorageAccessible(h.app));
    }
}
