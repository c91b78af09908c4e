/*
 * Text strip that alternates between the song title and the artist name with fades. init keeps the
 * GL handle, registers for track messages and takes the current artist and song from the binder if
 * there is one. A track message replaces both strings and restarts the cycle. On each frame draw
 * works out the cycle phase from the elapsed time and rebuilds the text texture during each
 * fade-in. It fades with the alpha test instead of a colour change.
 */
package com.meldavan.mafon.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.Bundle;

import com.meldavan.mafon.data.Frame;
import com.meldavan.mafon.data.SkinColor;
import com.meldavan.mafon.engine.GLEngineView;
import com.meldavan.mafon.handlers.MessageHandler;
import com.meldavan.mafon.util.Square;
import com.meldavan.mafon.util.Utils;

import javax.microedition.khronos.opengles.GL10;

/**
 * Текстовое поле.
 */
public class Label extends Element {
    SkinColor backgroundColor;

    SkinColor fontColor;

    float fontSize;

    int texture;

    /**
     * Start of the current display cycle in milliseconds; set by afterLoad and track messages, and
     * reset at the end of each cycle.
     */
    long cycleTime = 0;

    private GL10 gl;

    private String artist;

    private String song;

    Context context;

    @Override
    public void init(Context c, GL10 gl)
    {
        this.gl = gl;
        this.context = c;

        MessageHandler.getInstance().addHandler("track", this);

        if (mafon.getBinder() != null) {
            artist = mafon.getBinder().getArtist();
            song = mafon.getBinder().getSong();
        }

        texture = 0;
    }

    @Override
    public void afterLoad(Context c, GL10 gl)
    {
        super.afterLoad(c, gl);
        cycleTime = System.currentTimeMillis();
    }

    /**
     * Генерирует текстуру закрашенного прямоугольника с текстом.
     *
     * @param text текст.
     * @return идентификатор текстуры.
     */
    public int generateTextures(String text) {
        // The bitmap is the frame size times GLEngineView.scale: a 200×30 frame at scale 1.5 gives
        // 300×45 pixels.
        Bitmap bmp = Bitmap.createBitmap(
                Math.round(getFrame().getDimension().getWidth() * GLEngineView.scale),
                Math.round(getFrame().getDimension().getHeight() * GLEngineView.scale),
                Config.ARGB_8888);

        Canvas can = new Canvas(bmp);
        Paint paint = new Paint();
        // The font size is scaled and rounded up, so 12 at scale 1.5 gives 18.
        paint.setTextSize((float) Math.ceil(fontSize * GLEngineView.scale));
        paint.setColor(backgroundColor.getColor());
        can.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), paint);
        paint.setColor(fontColor.getColor());
        paint.setTextAlign(Align.CENTER);
        paint.setAntiAlias(true);
        // Centred horizontally with the baseline at two thirds of the height, so 30 px on a 45 px
        // bitmap.
        can.drawText(text, (float) bmp.getWidth() / 2, (float) bmp.getHeight() * 2 / 3, paint);

        // A new square at the scaled position replaces the old one on every call.
        square = new Square(new Frame(
                Math.round(getFrame().getPosition().getX() * GLEngineView.scale),
                Math.round(getFrame().getPosition().getY() * GLEngineView.scale),
                bmp.getWidth(),
                bmp.getHeight()),
                true);

        // Frees the previous texture before making the new one; on the first call it is 0, which
        // glDeleteTextures ignores.
        gl.glDeleteTextures(1, new int[] {
            this.texture
        }, 0);

        // This local shadows the field; the caller stores the returned id in the field.
        int texture = Utils.generateTexture(bmp, gl);

        bmp.recycle();

        return texture;
    }

    @Override
    public void onReceive(String message, Bundle bundle)
    {
        if ("track".equals(message)) {
            artist = bundle.getString("artist");
            song = bundle.getString("song");
            cycleTime = System.currentTimeMillis();
        }
    }

    @Override
    public void draw(GL10 gl, int viewPortHeight) {
        // Nothing is drawn until both strings are known.
        if (artist != null && song != null) {
            final int INTERVAL = 400;

            final int SONG_SHOW_TIME = 7000;
            final int ARTIST_SHOW_TIME = 3000;

            // Phase boundaries in milliseconds from cycleTime: 7400 = 400 + 7000, 7800 = 7400 +
            // 400, and 11200 = 7800 + 400 + 3000.
            final int SONG_DISAPPEAR_TIME = 7400;
            final int ARTIST_APPEAR_TIME = 7800;

            final int ARTIST_DISAPPEAR_TIME = 11200;

            // пауза без текста перед началом нового цикла
            final int PAUSE_TIME = 200;

            float alpha = 0.6f;
            long ct = System.currentTimeMillis() - cycleTime;
            // The song fades in over 0–400 ms, and its texture is rebuilt on every frame of this
            // window. Example: ct 200 gives alpha 0.5.
            if (ct < INTERVAL) {
                texture = generateTextures(song);
                alpha = (System.currentTimeMillis() - cycleTime) * 1.0f / INTERVAL;
            } else if (ct < INTERVAL + SONG_SHOW_TIME) {
                alpha = 1.0f;
            } else if (ct < INTERVAL + SONG_SHOW_TIME + INTERVAL) {
                // Fades out over 7400–7800 ms: ct 7600 gives 1 - 200/400 = 0.5.
                alpha = 1.0f * (1 - (System.currentTimeMillis() - cycleTime - SONG_DISAPPEAR_TIME)
                        / (float) INTERVAL);
            } else if (ct < INTERVAL + SONG_SHOW_TIME + INTERVAL + INTERVAL) {
                // The artist texture is rebuilt on every frame of 7800–8200 ms while it fades in.
                texture = generateTextures(artist);
                alpha = (System.currentTimeMillis() - cycleTime - ARTIST_APPEAR_TIME) * 1.0f
                        / INTERVAL;
            } else if (ct < INTERVAL + SONG_SHOW_TIME + INTERVAL + INTERVAL + ARTIST_SHOW_TIME) {
                alpha = 1.0f;
            } else if (ct < INTERVAL + SONG_SHOW_TIME + INTERVAL + INTERVAL + ARTIST_SHOW_TIME
                    + INTERVAL + PAUSE_TIME) {
                // Fades out over 11200–11600 ms. Over the 200 ms pause up to 11800 the value turns
                // negative and is clamped below.
                alpha = 1.0f * (1 - (System.currentTimeMillis() - cycleTime - ARTIST_DISAPPEAR_TIME)
                        / (float) INTERVAL);
            } else {
                cycleTime = System.currentTimeMillis();
                // The frame that restarts the cycle deletes the artist texture and draws nothing.
                gl.glDeleteTextures(1, new int[] {
                    texture
                }, 0);
                texture = 0;
            }
            // The clamp keeps the pause window fully hidden: alpha 0 sets the threshold to 1.0,
            // and no fragment alpha is greater than that.
            if (alpha < 0.0f) {
                alpha = 0.0f;
            }
            if (texture != 0) {
                gl.glEnable(GL10.GL_ALPHA_TEST);
                // Keeps fragments whose texture alpha exceeds 1 - alpha; at alpha 0.5 only alpha
                // above 0.5 survives.
                gl.glAlphaFunc(GL10.GL_GREATER, 1.0f - alpha);
                square.draw(gl, texture, 0.0f);
                // Disabled again so later elements draw without the alpha test.
                gl.glDisable(GL10.GL_ALPHA_TEST);
            }
        }
    }

}
