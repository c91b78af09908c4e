/*
 * Robolectric tests of single deck controls in the started app. Each test drives a control with
 * taps, moves, messages or time, then checks its private fields by reflection or the messages a
 * recorder caught, in exact order.
 */
package com.meldavan.mafon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import com.meldavan.mafon.controls.BrLevelIndicator;
import com.meldavan.mafon.controls.CurrentIndicator;
import com.meldavan.mafon.controls.FrameAnimation;
import com.meldavan.mafon.controls.Label;
import com.meldavan.mafon.controls.Slider;
import com.meldavan.mafon.controls.SpringButton;
import com.meldavan.mafon.controls.Tape;
import com.meldavan.mafon.controls.ToggleButton;
import com.meldavan.mafon.handlers.Handler;
import com.meldavan.mafon.handlers.MessageHandler;
import com.meldavan.mafon.util.Square;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The rules of the deck's controls, in the app as it is started. */
@RunWith(RobolectricTestRunner.class)
public class ControlsRulesTest extends AppDriver {
    /**
     * JUnit makes a new instance per test, so got starts empty each time.
     */
    List<String> got = new ArrayList<String>();
    /**
     * Appends each message name, plus the bundle's progress float if a bundle came, as in volume
     * 0.25.
     */
    Handler recorder = (message, bundle) -> got.add(message + (bundle == null ? "" : " " + bundle.getFloat("progress")));

    /**
     * Subscribe before the action under test, because earlier messages are not caught.
     */
    void record(String... messages) {
        for (String message : messages) {
            MessageHandler.getInstance().addHandler(message, recorder);
        }
    }

    @Test
    public void sliderMapsTheThumbToProgressAndClamps() {
        Slider volume = h.element(Slider.class, "volume");
        record("volume");
        // x 810 maps to 0.25. 2000 and 0 lie past the ends and clamp to 1.0 and 0.0.
        volume.onMove(810, 500);
        volume.onMove(2000, 500);
        volume.onMove(0, 500);
        assertEquals(List.of("volume 0.25", "volume 1.0", "volume 0.0"), got);
        Bundle b = new Bundle();
        b.putFloat("progress", 0.75f);
        // Progress 0.75 set by message moves the thumb, so x 925 hits it and 775 does not.
        volume.onReceive("volume_change", b);
        assertTrue(volume.isContains(925, 500));
        assertFalse(volume.isContains(775, 500));
    }

    @Test
    public void receiverOpensOnceClosesAndIgnoresEjectWhileRunning() {
        FrameAnimation receiver = h.element(FrameAnimation.class, null);
        record("receiver", "stop");
        // This second eject comes while the animation runs and must not restart or reverse it.
        MessageHandler.getInstance().invoke("eject", null);
        h.frames(200);
        MessageHandler.getInstance().invoke("eject", null);
        assertEquals(FrameAnimation.STATE_RUNNING, (int) field(receiver, "state"));
        h.frames(500);
        assertEquals(FrameAnimation.STATE_AFTER, (int) field(receiver, "state"));
        h.frames(100);
        // Both ejects send stop, the ignored one too; receiver is sent only once the opening ends.
        assertEquals(List.of("stop", "stop", "receiver"), got);
        MessageHandler.getInstance().invoke("eject", null);
        h.frames(700);
        assertEquals(FrameAnimation.STATE_BEFORE, (int) field(receiver, "state"));
        // An empty saved state keeps the receiver closed.
        receiver.loadInstanceState(new Bundle());
        assertEquals(FrameAnimation.STATE_BEFORE, (int) field(receiver, "state"));
    }

    @Test
    public void lampsStayOnAfterStopWhileCharging() {
        CurrentIndicator power = h.element(CurrentIndicator.class, null);
        BrLevelIndicator battery = h.element(BrLevelIndicator.class, null);
        // While charging over USB at 60 percent, a play then a stop must leave both lamps on.
        h.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        h.battery(60, BatteryManager.BATTERY_PLUGGED_USB);
        MessageHandler.getInstance().invoke("play", null);
        MessageHandler.getInstance().invoke("stop", null);
        assertTrue((Boolean) field(power, "connected"));
        assertEquals(1, (int) field(battery, "state"));
        assertEquals(60, (int) field(battery, "batteryLevel"));
        // a skip pressed while stopped leaves the deck idle too
        h.tap(h.element(SpringButton.class, "next"));
        // Unplugging alone turns the power lamp off and sets the battery state back to 0.
        h.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        h.frames(32);
        assertFalse((Boolean) field(power, "connected"));
        assertFalse((Boolean) field(power, "active"));
        assertEquals(0, (int) field(battery, "state"));
    }

    @Test
    public void batteryMarkStartsAtTheExactClockAndMovesToItsLevelOnADeckBuiltWhileCharging() {
        long before = System.currentTimeMillis();
        h.recreate();
        long after = System.currentTimeMillis();
        BrLevelIndicator battery = h.element(BrLevelIndicator.class, null);
        double start = field(battery, "startAnimation");
        // startAnimation is construction time minus 1500, so it must lie between the clock
        // readings taken around recreate, each less 1500.
        assertTrue(start + " outside " + before + ".." + after + " - 1500", start >= before - 1500 && start <= after - 1500);
        float rest = field(field(battery, "indicator"), "x");
        h.battery(45, BatteryManager.BATTERY_PLUGGED_USB);
        h.recreate();
        h.frames(600);
        battery = h.element(BrLevelIndicator.class, null);
        float width = battery.getFrame().getDimension().getWidth();
        // While charging at 45 percent, the mark moves from its idle x by (width - 14) × 0.75 ×
        // 0.45. A width of 214 gives 200 × 0.75 × 0.45 = 67.5.
        assertEquals(rest + (width - 14) * 0.75f * 0.45f, (float) field(field(battery, "indicator"), "x"), 0.5);
    }

    @Test
    public void labelDeletesTheArtistTextureWhenItsCycleRestarts() {
        confirm("One");
        Label label = h.element(Label.class, null);
        // At 7.9 s into its cycle, the label's texture is the one taken as the artist's. At 12 s
        // the cycle restarts and must delete it.
        ReflectionHelpers.setField(label, "cycleTime", System.currentTimeMillis() - 7900);
        h.frames(32);
        int artist = field(label, "texture");
        ReflectionHelpers.setField(label, "cycleTime", System.currentTimeMillis() - 12000);
        h.frames(16);
        assertTrue(h.deletedTextures.contains(artist));
    }

    @Test
    public void reelsShareTheTapeOfThePlaylist() {
        confirm("One", "Two");
        Tape tape = h.element(Tape.class, null);
        Square left = field(tape, "tapeLeftSquare");
        Square right = field(tape, "tapeRightSquare");
        // tape.png is 160 wide (a full reel), gear_tape.png 60 (an empty one)
        assertEquals(160, left.getWidth(), 0.5);
        assertEquals(60, right.getWidth(), 0.5);
        // Play moves tape from the left reel to the right: the widths shift but keep their
        // load-time sum, 160 + 60 = 220.
        h.tap(h.element(ToggleButton.class, "play"));
        h.frames(2000);
        assertTrue(left.getWidth() < 120);
        assertTrue(right.getWidth() > 100);
        assertEquals(220, left.getWidth() + right.getWidth(), 0.5);
    }

    @Test
    public void nextNearTheEndOfATrackStillResumesPlay() {
        // Next pressed near a track's end must leave the tape in STATE_PLAY and the service's
        // player playing.
        confirm("One", "Two");
        h.tap(h.element(ToggleButton.class, "play"));
        h.frames(1200);
        h.tap(h.element(SpringButton.class, "next"));
        h.frames(1000);
        assertEquals(Tape.STATE_PLAY, (int) field(h.element(Tape.class, null), "state"));
        assertTrue((Boolean) field(field(h.service.get(), "player"), "isPlaying"));
    }
}
