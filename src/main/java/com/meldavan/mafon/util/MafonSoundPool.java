/*
 * A SoundPool that loads the deck's seven raw sounds in one call and keeps the sound ID each load
 * returns, so other code can play a sound through its getter.
 */
package com.meldavan.mafon.util;

import android.content.Context;
import android.media.SoundPool;

import com.meldavan.mafon.R;

/**
 * Звуки деки.
 */
public class MafonSoundPool extends SoundPool {
    /**
     * Each ID stays 0 until loadSounds has run.
     */
    private int soundPress;
    private int twoStateButtonPressed;
    private int twoStateButtonPressedSelected;
    private int cassetteClose;
    private int cassetteEject;
    private int playWithoutTape;
    private int tapeFFRW;

    /**
     * The three arguments go unchanged to the SoundPool constructor.
     */
    public MafonSoundPool(int maxStreams, int streamType, int srcQuality) {
        super(maxStreams, streamType, srcQuality);
    }

    /**
     * SoundPool loads in the background, so an ID can come back before its sound is ready to play.
     * Calling this again loads all seven again and overwrites the stored IDs. Every load uses
     * priority 1.
     */
    public void loadSounds(Context context) {
        soundPress = load(context, R.raw.button_pressed, 1);
        twoStateButtonPressed = load(context, R.raw.two_state_button_pressed, 1);
        twoStateButtonPressedSelected = load(context, R.raw.two_state_button_pressed_selected, 1);
        cassetteClose = load(context, R.raw.cassette_close, 1);
        cassetteEject = load(context, R.raw.cassette_eject, 1);
        playWithoutTape = load(context, R.raw.play_without_tape, 1);
        tapeFFRW = load(context, R.raw.tape_ffrw, 1);
    }

    public int getSoundPress() {
        return soundPress;
    }

    public int getTwoStateButtonPressed() {
        return twoStateButtonPressed;
    }

    public int getTwoStateButtonPressedSelected() {
        return twoStateButtonPressedSelected;
    }

    public int getCassetteClose() {
        return cassetteClose;
    }

    public int getCassetteEject() {
        return cassetteEject;
    }

    public int getPlayWithoutTape() {
        return playWithoutTape;
    }

    public int getTapeFFRW() {
        return tapeFFRW;
    }
}
