/*
 * Robolectric tests, one for each job of the app, all starting from the sample-music host that
 * AppDriver sets up. Each test drives the app as a user or the system would: it taps, drags and
 * holds controls, sends broadcasts, media keys and audio focus changes, and lets time pass with
 * h.frames or h.idle. Results are read from the player binder, the service and its notification,
 * system settings and volume, and controls' private fields. Most tests call confirm first so there
 * is a playlist to play.
 */
package com.meldavan.mafon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListView;

import com.meldavan.mafon.controls.BrLevelIndicator;
import com.meldavan.mafon.controls.Button;
import com.meldavan.mafon.controls.CurrentIndicator;
import com.meldavan.mafon.controls.Element;
import com.meldavan.mafon.controls.FrameAnimation;
import com.meldavan.mafon.controls.Label;
import com.meldavan.mafon.controls.Slider;
import com.meldavan.mafon.controls.SpringButton;
import com.meldavan.mafon.controls.Tape;
import com.meldavan.mafon.controls.ToggleButton;
import com.meldavan.mafon.engine.GLEngineView;
import com.meldavan.mafon.handlers.MessageHandler;
import com.meldavan.mafon.system.media.MediaReceiver;
import com.meldavan.mafon.system.media.MusicDialog;

import java.util.ArrayList;
import java.util.List;

import nobleworks.libmpg.MP3Decoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

/** One test for each job of the app, run as the README starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends AppDriver {
    @Test
    public void startDrawsTheDeck() {
        MainActivity a = h.activity.get();
        // The activity must request sensor landscape and a fullscreen window.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        List<String> types = new ArrayList<String>();
        // Starting z at the smallest int, each element's z must be at least the previous one, so
        // elements come sorted by z. Each element must also be initialised.
        int z = Integer.MIN_VALUE;
        for (Element el : h.view.mafon.getElements()) {
            types.add(el.getClass().getSimpleName());
            assertTrue(el.getZ() >= z);
            z = el.getZ();
            assertTrue(el.init);
        }
        // Thirteen elements must exist, and each of these ten classes must appear at least once.
        assertEquals(13, types.size());
        for (String type : new String[] {"Image", "Button", "Slider", "ToggleButton", "SpringButton",
                "FrameAnimation", "Label", "CurrentIndicator", "Tape", "BrLevelIndicator"}) {
            assertTrue(type, types.contains(type));
        }
        // Scale fits the 700-unit design height to 720 px: 720 / 700 ≈ 1.0286. translate[0]
        // centres the scaled 1024 width, about 1053.3, in 1280 px, which gives (1280 - 1053.3) / 2
        // ≈ 113.4.
        assertEquals(720 / 700f, GLEngineView.scale, 1e-4);
        assertEquals((1280 - 1024 * 720 / 700f) / 2, GLEngineView.translate[0], 1e-2);
        assertNotNull(binder());
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // The volume slider starts at the music stream's volume as a share of its maximum, and
        // timbre starts at 128 / 255 ≈ 0.502.
        float volume = am.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(volume, (Float) field(h.element(Slider.class, "volume"), "progress"), 1e-4);
        assertEquals(128 / 255f, (Float) field(h.element(Slider.class, "timbre"), "progress"), 1e-4);
        // resumed and left again before the binding connects, with a skip button released between
        h.activity.pause().resume();
        // No binder exists after the first cycle. After a second cycle with stop_wing between and
        // an h.idle, it must be there.
        assertNull(binder());
        MessageHandler.getInstance().invoke("stop_wing", null);
        h.activity.pause().resume();
        h.idle(0);
        assertNotNull(binder());
    }

    @Test
    public void ejectOpensTheMusicDialog() {
        // openDialog taps eject and waits 700 frames. By then the dialog shows, the receiver is
        // fully open and the eject sound has played.
        MusicDialog d = openDialog();
        assertTrue(d.getDialog().isShowing());
        assertEquals(FrameAnimation.STATE_AFTER, (int) field(h.element(FrameAnimation.class, null), "state"));
        assertTrue(shadowOf(h.view.mafon.getSoundPool()).wasResourcePlayed(R.raw.cassette_eject));
    }

    @Test
    public void checkingSongsAlbumsAndArtistsFillsThePlaylist() {
        // A fifth song, Five by Gamma on Second Album, is added to the media store before the
        // dialog reads it.
        ContentValues five = new ContentValues();
        five.put(MediaStore.Audio.Media.TITLE, "Five");
        five.put(MediaStore.Audio.Media.ARTIST, "Gamma");
        five.put(MediaStore.Audio.Media.ALBUM, "Second Album");
        five.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        h.app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, five);
        MusicDialog d = openDialog();
        ListView playlist = playlist(d).getView().findViewById(R.id.list);
        // Tapping One's row, checking Second Album, then checking artist Beta must give a playlist
        // of One, Three, Four in that order, without Five.
        tapRow(list(d), R.id.title, "One");
        tab(d, 1);
        check(list(d), R.id.album, "Second Album");
        tab(d, 2);
        check(list(d), R.id.artist, "Beta");
        assertEquals(List.of("One", "Three", "Four"), texts(playlist, R.id.title));
        tab(d, 0);
        // Checking One's box on the songs tab removes it again, leaving Three and Four.
        check(list(d), R.id.title, "One");
        assertEquals(List.of("Three", "Four"), texts(playlist, R.id.title));
    }

    @Test
    public void playButtonOfThePlaylistLoadsTheCassette() {
        // Confirming two songs fills the binder's two-item playlist, puts One and Alpha on the
        // label, and sets the tape's total to 2 × 2064 = 4128 within 2.
        confirm("One", "Two");
        assertEquals(2, binder().getPlaylist().size());
        assertEquals("One", binder().getSong());
        assertEquals("One", field(h.element(Label.class, null), "song"));
        assertEquals("Alpha", field(h.element(Label.class, null), "artist"));
        assertEquals(2 * 2064L, (long) field(h.element(Tape.class, null), "totalPlaylistTime"), 2);
        // The Play button also dismisses the dialog and closes the receiver.
        assertNull(h.activity.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(FrameAnimation.STATE_BEFORE, (int) field(h.element(FrameAnimation.class, null), "state"));
    }

    @Test
    public void playPlaysEachTrackToTheEnd() {
        long[] written = {0};
        // The shadow AudioTrack listener sums every byte the player writes.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written[0] += data.length);
        confirm("One", "Two");
        ToggleButton play = h.element(ToggleButton.class, "play");
        h.tap(play);
        h.frames(500);
        // 500 frames after the tap, play stays down and audio has been written. The foreground
        // notification shows Alpha as title and One as text, the tape plays and the power lamp is
        // active.
        assertTrue(play.isPressed());
        assertTrue(written[0] > 0);
        Notification n = shadowOf(h.service.get()).getLastForegroundNotification();
        assertEquals("Alpha", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("One", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Tape.STATE_PLAY, (int) field(h.element(Tape.class, null), "state"));
        assertTrue((Boolean) field(h.element(CurrentIndicator.class, null), "active"));
        // 2500 frames later the label shows the second track. After 3000 more the playlist has
        // ended and play is released.
        h.frames(2500);
        assertEquals("Two", field(h.element(Label.class, null), "song"));
        h.frames(3000);
        assertFalse(play.isPressed());
        assertFalse(binder().isPlaying());
        // two tracks of 16-bit stereo, each as long as it decodes
        long one = new MP3Decoder(h.path(field(binder().getPlaylist().get(0), "uri"))).seekToEnd(0) * 4L;
        long two = new MP3Decoder(h.path(field(binder().getPlaylist().get(1), "uri"))).seekToEnd(0) * 4L;
        // Each track's expected bytes are the decoder's count to its end times 4. The sum over
        // both tracks must equal the written total within 16.
        assertEquals(one + two, written[0], 16);
    }

    @Test
    public void stopStopsPlaybackAndReleasesPlay() {
        confirm("One", "Two");
        ToggleButton play = h.element(ToggleButton.class, "play");
        h.tap(play);
        h.frames(300);
        h.tap(h.element(Button.class, "stop"));
        // The position is read right after stop and must not move in the next 500 frames.
        long position = binder().getPositionInMillisec();
        h.frames(500);
        // Stop also releases play, stops the tape and turns off the power lamp and the battery
        // indicator.
        assertFalse(play.isPressed());
        assertFalse(binder().isPlaying());
        assertEquals(position, binder().getPositionInMillisec());
        assertEquals(Tape.STATE_STOP, (int) field(h.element(Tape.class, null), "state"));
        assertFalse((Boolean) field(h.element(CurrentIndicator.class, null), "active"));
        assertEquals(0, (int) field(h.element(BrLevelIndicator.class, null), "state"));
    }

    @Test
    public void nextAndPrevSkipOrWind() {
        confirm("One", "Two", "Three");
        h.tap(h.element(ToggleButton.class, "play"));
        SpringButton next = h.element(SpringButton.class, "next");
        SpringButton prev = h.element(SpringButton.class, "prev");
        // A short tap of next moves to index 1 and keeps playing; a tap of prev returns to index
        // 0.
        h.tap(next);
        h.frames(1000);
        assertEquals(1, binder().getPosition());
        assertEquals("Two", field(h.element(Label.class, null), "song"));
        assertTrue(binder().isPlaying());
        h.tap(prev);
        h.frames(1000);
        assertEquals(0, binder().getPosition());
        long before = binder().getPositionInMillisec();
        // The press lasts 450. If winding at 16x begins at 300, the remaining 150 alone wind about
        // 2400 ms of track, well over the 1200 asserted.
        h.press(next, 450);
        // held past 300 ms, it winds at 16x: far more than the 0.5 s that playing takes
        assertTrue(binder().getPositionInMillisec() - before > 1200);
        // After release, playback resumes.
        h.frames(300);
        assertTrue(binder().isPlaying());
    }

    AudioManager audio() {
        return (AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Drags the slider's thumb (30 px wide in the skin) to the place of that progress. */
    void slide(Slider slider, float progress) {
        // Grabs the thumb at its centre: the frame's x plus progress × travel plus half the thumb,
        // at y plus 20. It releases at x plus target progress × travel. For example, with x 100,
        // width 230 and progress 0, the grab is at 115, and a target of 0.5 releases at 200.
        float x = slider.getFrame().getPosition().getX();
        float travel = slider.getFrame().getDimension().getWidth() - 30;
        float y = slider.getFrame().getPosition().getY() + 20;
        h.drag(x + (Float) field(slider, "progress") * travel + 15, y, x + progress * travel, y);
    }

    @Test
    public void volumeSliderSetsTheMusicVolume() {
        Slider volume = h.element(Slider.class, "volume");
        slide(volume, 0.5f);
        int max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Half of the stream's maximum is rounded, so a maximum of 15 gives Math.round(7.5) = 8.
        assertEquals(Math.round(max * 0.5f), audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        // A system change of the music stream's volume to 3 must move the slider to 3 / max.
        h.app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 3));
        h.frames(32);
        assertEquals(3f / max, (Float) field(volume, "progress"), 1e-4);
    }

    @Test
    public void timbreSliderSetsTheBrightness() throws Exception {
        // Half of timbre writes brightness 128 in manual mode, and 0.5 as the window's own
        // brightness.
        slide(h.element(Slider.class, "timbre"), 0.5f);
        assertEquals(128, Settings.System.getInt(h.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(h.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(0.5f, h.activity.get().getWindow().getAttributes().screenBrightness, 1e-4);
        // A brightness of 51 set outside the app is read back on focus as 51 / 255 = 0.2.
        Settings.System.putInt(h.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        h.activity.windowFocusChanged(true);
        assertEquals(0.2f, (Float) field(h.element(Slider.class, "timbre"), "progress"), 1e-4);
        // Leaving the app puts brightness mode back to automatic.
        h.leave();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(h.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void batteryAndPowerLampsFollowTheCharger() {
        BrLevelIndicator battery = h.element(BrLevelIndicator.class, null);
        CurrentIndicator power = h.element(CurrentIndicator.class, null);
        // The host starts at 50 percent, not charging and unplugged.
        assertEquals(50, (int) field(battery, "batteryLevel"));
        assertEquals(0, (int) field(battery, "state"));
        assertFalse((Boolean) field(power, "connected"));
        // An AC plug at 80 percent and a power-connected broadcast set state 1 and light the power
        // lamp.
        h.battery(80, BatteryManager.BATTERY_PLUGGED_AC);
        h.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        h.frames(32);
        assertEquals(80, (int) field(battery, "batteryLevel"));
        assertEquals(1, (int) field(battery, "state"));
        assertTrue((Boolean) field(power, "connected"));
    }

    /** A headset key, down and up, handed to the media button receiver as the phone does. */
    void mediaKey(int code) {
        // Each key reaches a new MediaReceiver as a down then an up event, and then 1000 frames
        // let the player react.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            new MediaReceiver().onReceive(h.app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        }
        h.frames(1000);
    }

    @Test
    public void mediaButtonsDriveThePlayer() {
        confirm("One", "Two");
        // Play, next, previous, stop and play-pause are sent in turn; play-pause from stop starts
        // playback again.
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(binder().isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, binder().getPosition());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, binder().getPosition());
        mediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(binder().isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(binder().isPlaying());
    }

    @Test
    public void leavingKeepsPlayingOrStopsAndRemembers() {
        confirm("Two", "Three");
        h.tap(h.element(ToggleButton.class, "play"));
        // Leaving while playing keeps the service running and playing, with a notification whose
        // intent opens MainActivity.
        h.leave();
        assertNotNull(h.service);
        h.idle(300);
        assertTrue((Boolean) field(field(h.service.get(), "player"), "isPlaying"));
        Intent back = shadowOf(shadowOf(h.service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // A stop key in the background makes the service leave the foreground and stop itself.
        mediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(shadowOf(h.service.get()).isStoppedBySelf());
        assertTrue(shadowOf(h.service.get()).isForegroundStopped());
        // Back in the app, stop then next while stopped. Leaving now ends the service, and on
        // return both songs remain at index 1, with Three on the label.
        h.back();
        h.tap(h.element(Button.class, "stop"));
        h.tap(h.element(SpringButton.class, "next"));
        h.frames(1000);
        h.leave();
        assertNull(h.service);
        h.back();
        assertEquals(2, binder().getPlaylist().size());
        assertEquals(1, binder().getPosition());
        assertEquals("Three", field(h.element(Label.class, null), "song"));
    }

    @Test
    public void audioFocusLossMutesOrStops() {
        confirm("One", "Two");
        h.tap(h.element(ToggleButton.class, "play"));
        // Volume is set to 7 so that muting and restoring can be seen.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio()).getLastAudioFocusRequest().listener;
        // A transient loss mutes the stream; a gain restores 7 and keeps playing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(binder().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A permanent loss after a transient one stops playback and releases play, yet the volume
        // comes back to 7 rather than staying muted.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        h.frames(100);
        assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(binder().isPlaying());
        assertFalse(h.element(ToggleButton.class, "play").isPressed());
    }

    @Test
    public void removingTheStorageStopsPlayback() {
        confirm("One", "Two");
        h.tap(h.element(ToggleButton.class, "play"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Storage reported as removed plus a media-removed broadcast must stop the player, as both
        // the binder and the service see it.
        h.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        h.frames(100);
        assertFalse(binder().isPlaying());
        assertFalse((Boolean) field(field(h.service.get(), "player"), "isPlaying"));
    }

    @Test
    public void recreatedScreenKeepsTheReceiverAndOneWorkingDialog() {
        // Recreating with no dialog open must not bring one back.
        h.recreate();
        h.frames(100);
        assertNull(h.activity.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        confirm("One");
        openDialog();
        // Recreating with the dialog open keeps the receiver open and leaves exactly one non-null
        // fragment, the restored dialog, still listing One.
        h.recreate();
        h.frames(700);
        FrameAnimation receiver = h.element(FrameAnimation.class, null);
        assertEquals(FrameAnimation.STATE_AFTER, (int) field(receiver, "state"));
        List<Fragment> shown = new ArrayList<Fragment>(h.activity.get().getSupportFragmentManager().getFragments());
        shown.removeIf(f -> f == null);
        assertEquals(1, shown.size());
        MusicDialog d = (MusicDialog) shown.get(0);
        assertEquals(List.of("One"), texts(playlist(d).getView().findViewById(R.id.list), R.id.title));
        // Adding Two and pressing Play in the restored dialog must load both songs, detach the
        // dialog and close the receiver.
        tapRow(list(d), R.id.title, "Two");
        playlist(d).getView().findViewById(R.id.play).performClick();
        h.frames(700);
        assertEquals(2, binder().getPlaylist().size());
        assertFalse(d.isAdded());
        assertEquals(FrameAnimation.STATE_BEFORE, (int) field(receiver, "state"));
    }
}
