/*
 * Frame-by-frame animation over a list of images, with a closed end (the first frame) and an open
 * end (the last frame). An eject message sends stop, plays the matching sound and runs the frames
 * forward or backward over animationDuration seconds. init loads only frame 0 so the element can
 * draw at once, and afterLoad loads the rest. While a run lasts, a Handler sends a dirty message
 * every 20 ms. draw picks the frame from the elapsed time, switches to the end state when the last
 * frame is reached and sends a receiver message at the open end. The saved state restores only a
 * finished end.
 */
package com.meldavan.mafon.controls;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

import com.meldavan.mafon.data.Frame;
import com.meldavan.mafon.handlers.MessageHandler;
import com.meldavan.mafon.util.Square;
import com.meldavan.mafon.util.Utils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Покадровая анимация.
 */
public class FrameAnimation extends Element {
    /**
     * BEFORE draws the first frame, RUNNING animates, and AFTER draws the last frame.
     */
    public static final int STATE_BEFORE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_AFTER = 2;

    FrameImage[] images;

    /**
     * One texture per image at the same index; the array is sized in init and filled in afterLoad.
     */
    int[] textures;

    /**
     * In seconds; draw multiplies it by 1000.
     */
    float animationDuration;

    long animationStartTime;

    int state = STATE_BEFORE;

    /**
     * True when running from the first frame toward the last.
     */
    boolean forwardDirection;

    @Override
    public void afterLoad(Context c, GL10 gl) {
        super.afterLoad(c, gl);

        AssetManager am = c.getAssets();
        // Starts at 1 because init already loaded frame 0. Each frame is cached under hashCode() +
        // its index.
        for (int i = 1; i < images.length; i++) {
            InputStream is;
            try {
                if (Utils.continsInCache(this.hashCode() + i)) {
                    textures[i] = Utils.generateTextureWithCache(this.hashCode() + i, null, gl);
                } else {
                    is = am.open("elektronika-302-2/" + images[i].image);
                    Bitmap b = BitmapFactory.decodeStream(is);
                    is.close();
                    textures[i] = Utils.generateTextureWithCache(this.hashCode() + i, b, gl);
                }
                // Built here too in case init failed before creating it.
                if (square == null) {
                    square = new Square(new Frame(getFrame().getPosition().getX(), getFrame()
                            .getPosition().getY(), getFrame().getDimension().getWidth(), getFrame()
                            .getDimension().getHeight()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void init(Context c, GL10 gl)
    {
        try {
            AssetManager am = c.getAssets();
            InputStream is;

            textures = new int[images.length];

            if (Utils.continsInCache(this.hashCode() + 0)) {
                textures[0] = Utils.generateTextureWithCache(this.hashCode() + 0, null, gl);
            } else {
                is = am.open("elektronika-302-2/" + images[0].image);
                Bitmap b = BitmapFactory.decodeStream(is);
                is.close();
                textures[0] = Utils.generateTextureWithCache(this.hashCode() + 0, b, gl);
            }
            if (square == null) {
                square = new Square(new Frame(getFrame().getPosition().getX(), getFrame().getPosition()
                        .getY(), getFrame().getDimension().getWidth(), getFrame().getDimension()
                        .getHeight()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(String message, Bundle bundle)
    {
        // Every eject sends stop first, even while a run is in progress.
        if (message.equals("eject")) {
            MessageHandler.getInstance().invoke("stop", null);

            // Open → play the close sound and run backward; closed → play the eject sound and run
            // forward. During a run neither branch matches, so the direction stays as it is.
            if (state == STATE_AFTER) {
                mafon.getSoundPool().play(
                        mafon.getSoundPool().getCassetteClose(),
                        100.0f,
                        100.0f,
                        0,
                        0,
                        1.0f
                        );
                forwardDirection = false;
            }
            if (state == STATE_BEFORE) {
                mafon.getSoundPool().play(
                        mafon.getSoundPool().getCassetteEject(),
                        100.0f,
                        100.0f,
                        0,
                        0,
                        1.0f
                        );
                forwardDirection = true;
            }
            // An eject during a run does not restart it.
            if (state != STATE_RUNNING) {
                state = STATE_RUNNING;
                animationStartTime = System.currentTimeMillis();
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        MessageHandler.getInstance().invoke("dirty", null);
                        if (state == STATE_RUNNING) {
                            // The ticker reschedules itself only while RUNNING, so it stops at the
                            // first tick after draw sets an end state.
                            h.postDelayed(this, 20);
                        }
                    }
                }, 20);
            }
        }
    }

    @Override
    public void draw(GL10 gl, int viewPortHeight) {
        if (state == STATE_BEFORE) {
            square.draw(gl, textures[0], 0.0f);
        } else if (STATE_AFTER == state) {
            square.draw(gl, textures[textures.length - 1], 0.0f);
        } else if (STATE_RUNNING == state) {
            // Index = round(elapsed / (duration ms / frame count)). Example: 0.5 s and 10 frames
            // gives 50 ms per frame, so 130 ms elapsed gives round(2.6) = 3.
            int frame = Math.round((System.currentTimeMillis() - animationStartTime)
                    / ((animationDuration * 1000.0f) / (float) textures.length));
            // Clamping holds the last index once the time runs past the duration.
            if (frame > textures.length - 1) {
                frame = textures.length - 1;
            } else if (frame < 0) {
                frame = 0;
            }
            if (!forwardDirection) {
                // Running backward mirrors the index: with 10 frames, 3 becomes 6.
                frame = textures.length - frame - 1;
            }
            // The end state is set on the call that reaches the end frame, and that frame is still
            // drawn in the same call.
            if (frame == 0 && !forwardDirection) {
                state = STATE_BEFORE;
            }
            if (frame == textures.length - 1 && forwardDirection) {
                state = STATE_AFTER;
                // Sent once per forward run, when the open end is reached.
                MessageHandler.getInstance().invoke("receiver", null);
            }
            square.draw(gl, textures[frame], 0.0f);
        }
    }

    /**
     * Сохранение состояния View, общее для всех View. Не забываем вызывать super.saveInstanceState
     * (outState); из переопределенного метода, что бы сохранилось все общее для View.
     *
     * @param outState - оконекст состояния.
     */
    @Override
    public void saveInstanceState(Bundle outState)
    {
        super.saveInstanceState(outState);
        // The direction is saved so that a run cut short can be finished on restore.
        outState.putInt("frameanimation_state", state);
        outState.putBoolean("frameanimation_forward", forwardDirection);
    }

    /**
     * Загрузка состояния View, общее для всех InstanceState.
     *
     * @param inState - оконекст состояния из которого нужно восстановить view.
     */
    @Override
    public void loadInstanceState(Bundle inState)
    {
        super.loadInstanceState(inState);
        // Defaults to closed when nothing was saved.
        state = inState.getInt("frameanimation_state", STATE_BEFORE);
        // A run cut short by the recreation ends at once in the state it was heading to.
        if (state == STATE_RUNNING) {
            state = inState.getBoolean("frameanimation_forward") ? STATE_AFTER : STATE_BEFORE;
        }
        // Restored open, it asks for the music dialog again, as at the end of its forward run.
        if (state == STATE_AFTER) {
            MessageHandler.getInstance().invoke("receiver", null);
        }
    }

    /**
     * Кадр анимации.
     */
    public static class FrameImage {
        /**
         * A file name relative to the assets folder used in init and afterLoad.
         */
        String image;
    }
}
