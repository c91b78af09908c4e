/*
 * Battery gauge: a level-mark sprite slides sideways under a glass overlay, and its offset scales
 * with both the battery level and the progress of an on/off slide. The gauge switches on while
 * charging or when play, next or prev arrives. It switches off on stop or stop_wing, unless
 * charging or playback keeps it on. init reads the current charger state and level from the sticky
 * battery broadcast, registers for six messages and loads two textures. turnOn and turnOff shift
 * startAnimation when reversing a slide that is still running, and draw derives the mark's
 * position from the elapsed time on every frame.
 */
package com.meldavan.mafon.controls;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Bundle;

import com.meldavan.mafon.data.Frame;
import com.meldavan.mafon.handlers.MessageHandler;
import com.meldavan.mafon.util.Square;
import com.meldavan.mafon.util.Utils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Индикатор уровня заряда батареи. В зависимости от подключения к зарядному устройству,
 * и текущем уровне заряда меняет свое состояние.
 */
public class BrLevelIndicator extends Element {

    String levelMarkImage;
    Square indicator;
    /**
     * A pixel offset added to both x and y of the mark's origin.
     */
    int drumInset;

    String glassImage;

    int levelMarkTexture;
    int glassTexture;

    float batteryInactiveZone;

    /**
     * Durations in milliseconds: 500 for the slide to full travel, 1500 for the slide back to
     * zero.
     */
    private final float TURN_ON_DURATION = 500;
    private final float TURN_OFF_DURATION = 1500;

    /**
     * Used by draw as a percentage of full travel; it can be -1 when the broadcast carries no
     * level.
     */
    int batteryLevel = 0;

    private final static int STATE_OFF = 0;
    private final static int STATE_ON = 1;

    int state = STATE_OFF;

    boolean connected;

    /**
     * Set by play, next and prev; while it is true, charger changes no longer switch the gauge.
     */
    boolean playing = false;

    /**
     * Wall-clock milliseconds at which the current slide counts as having begun; draw skips
     * repositioning while this is 0.0.
     */
    double startAnimation;

    @Override
    public void onReceive(String message, Bundle bundle)
    {
        if ("battery".equals(message)) {
            // A battery message carries either a level or a connected flag; a missing level (-1)
            // marks a charger-change message.
            if (bundle.getInt("level", -1) != -1) {
                batteryLevel = bundle.getInt("level", -1);
            } else {
                connected = bundle.getBoolean("connected");
                // While playing, plugging or unplugging the charger leaves the state alone.
                if (connected && !playing) {
                    turnOn();
                } else if (!connected && !playing) {
                    turnOff();
                }
            }
        }

        if ("play".equals(message)) {
            playing = true;
            turnOn();
        }

        if ("next".equals(message)) {
            playing = true;
            turnOn();
        }

        if ("prev".equals(message)) {
            playing = true;
            turnOn();
        }

        if ("stop".equals(message)) {
            // Stopping turns the gauge off only when no charger holds it on.
            playing = false;
            if (!connected) {
                turnOff();
            }
        }

        if ("stop_wing".equals(message)) {
            // Turns off only when there is no binder, or the player is idle and no charger is
            // connected. The playing flag is cleared whenever the player is idle, so unplugging
            // the charger later turns the indicator off.
            if ((mafon.getBinder() == null) || (!mafon.getBinder().isPlaying() && !connected)) {
                if((mafon.getBinder() == null) || !mafon.getBinder().isPlaying()) {
                    playing = false;
                }
                turnOff();
            } else if (!mafon.getBinder().isPlaying()) {
                playing = false;
            }
        }
    }

    /**
     * Включает индикатор.
     */
    public void turnOn() {
        // Only acts when off. percent is the fraction of the off slide already elapsed. If that
        // slide has finished, a fresh on slide starts now; otherwise startAnimation is back-dated.
        // Example: 187.5 ms into the 1500 ms slide gives percent 0.125, whose cube root is 0.5, so
        // the start moves to now - 250 ms.
        if (state == STATE_OFF) {
            double percent = (System.currentTimeMillis() - startAnimation) / TURN_OFF_DURATION;
            if (System.currentTimeMillis() - startAnimation > TURN_OFF_DURATION) {
                startAnimation = System.currentTimeMillis();
            } else {
                startAnimation = System.currentTimeMillis()
                        - (1 - Math.pow(percent, (1.0f / 3.0f))) * TURN_ON_DURATION;
            }
            state = STATE_ON;
        }
    }

    /**
     * Выключает индикатор.
     */
    public void turnOff() {
        // Mirror of turnOn. Example: 62.5 ms into the 500 ms on slide gives percent 0.125, whose
        // cube root is 0.5, so the off slide starts as if 750 ms had passed.
        if (state == STATE_ON) {
            double percent = (System.currentTimeMillis() - startAnimation) / TURN_ON_DURATION;
            if (System.currentTimeMillis() - startAnimation > TURN_ON_DURATION) {
                startAnimation = System.currentTimeMillis();
            } else {
                startAnimation = System.currentTimeMillis()
                        - (1 - Math.pow(percent, (1.0f / 3.0f))) * TURN_OFF_DURATION;
            }
            state = STATE_OFF;
        }
    }

    @Override
    protected void init(Context c, GL10 gl)
    {
        // Back-dating by the full off duration makes the gauge start fully off with no slide
        // running, so a turnOn call starts a fresh slide.
        startAnimation = System.currentTimeMillis() - (double) TURN_OFF_DURATION;

        // Registering a null receiver just returns the current sticky battery intent. Only AC or
        // USB power counts as connected here.
        Intent battery = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        connected = plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB;

        batteryLevel = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        if (connected) {
            turnOn();
        }

        AssetManager am = c.getAssets();

        MessageHandler.getInstance().addHandler("play", this);
        MessageHandler.getInstance().addHandler("stop", this);
        MessageHandler.getInstance().addHandler("next", this);
        MessageHandler.getInstance().addHandler("prev", this);
        MessageHandler.getInstance().addHandler("battery", this);
        MessageHandler.getInstance().addHandler("stop_wing", this);

        InputStream is;
        try {
            is = am.open("elektronika-302-2/" + levelMarkImage);
            Bitmap levelMark = BitmapFactory.decodeStream(is);
            is.close();
            levelMarkTexture = Utils.generateTexture(levelMark, gl);
            // The mark sits at the frame origin plus drumInset and takes the bitmap's size.
            indicator = new Square(new Frame(getFrame().getPosition().getX() + drumInset,
                    getFrame().getPosition().getY() + drumInset, levelMark.getWidth(), levelMark
                            .getHeight()));
            levelMark.recycle();

            is = am.open("elektronika-302-2/" + glassImage);
            Bitmap glass = BitmapFactory.decodeStream(is);
            is.close();
            glassTexture = Utils.generateTexture(glass, gl);
            // The glass takes the bitmap's size rather than the frame's.
            square = new Square(new Frame(getFrame().getPosition().getX(), getFrame().getPosition()
                    .getY(), glass.getWidth(), glass.getHeight()));

            glass.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void draw(GL10 gl, int viewPortHeight) {
        if (startAnimation != 0.0) {
            double animation = System.currentTimeMillis() - startAnimation;
            double x;
            if (state == STATE_ON) {
                double distance = Math.pow(animation / TURN_ON_DURATION,
                        (1.0f / 3.0f));
                if (animation > TURN_ON_DURATION) {
                    // Full travel is (frame width - 14) * 0.75. With width 94 that is 60 px, and
                    // at a level of 50 the mark moves 30 px.
                    x = (getFrame().getDimension().getWidth() - 14) * 0.75f;
                } else {
                    // The cube-root curve moves fast at first and slows near the end: 62.5 ms into
                    // the on slide gives distance 0.5, which is half of the travel.
                    x = (getFrame().getDimension().getWidth() - 14) * 0.75f * distance;
                }
            } else {
                double distance = Math.pow(animation / TURN_OFF_DURATION,
                        (1.0f / 3.0f));
                if (animation > TURN_OFF_DURATION) {
                    x = 0.0f;
                } else {
                    // The off slide runs the same curve reversed, from full travel back to 0 over
                    // 1500 ms.
                    x = (getFrame().getDimension().getWidth() - 14) * 0.75f * (1 - distance);
                }
            }
            indicator.translateTo(getFrame().getPosition().getX() + drumInset + (float) x
                    * (float) batteryLevel / 100.0f, getFrame().getPosition().getY() + drumInset);
        }
        // The mark is drawn first so that the glass covers it.
        indicator.draw(gl, levelMarkTexture, 0.0f);
        square.draw(gl, glassTexture, 0.0f);
    }
}
