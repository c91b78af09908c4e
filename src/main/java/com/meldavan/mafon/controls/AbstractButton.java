/*
 * Draws a two-state button. init loads a normal and a pressed texture, and draw picks one of them
 * by the pressed flag. Touching down sends the element's function message through MessageHandler
 * and sets the flag. Lifting the finger clears the flag 20 ms later, and moving outside the frame
 * clears it at once. init has to run before draw, because it builds square.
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
 * Кнопка, базовый функционал.
 */
public class AbstractButton extends Element {
    String normalimg;
    String normalhimg;

    /**
     * Set by onDown and cleared by onUp or onMove; draw reads it on every frame.
     */
    boolean pressed = false;

    /**
     * Возвращает false, если кнопка не нажата, true если кнопка нажата.
     *
     * @return кнопка нажата или нет?
     */
    public boolean isPressed() {
        return pressed;
    }

    int texture;
    int textureh;

    @Override
    public void init(Context c, GL10 gl)
    {
        try {
            AssetManager am = c.getAssets();
            // The normal image uses the element's hashCode as its cache key. When that key is
            // already cached, the asset is not opened and a null bitmap is passed with the key.
            if(Utils.continsInCache(this.hashCode())) {
                texture = Utils.generateTextureWithCache(this.hashCode(), null, gl);
            } else {
                InputStream is = am.open("elektronika-302-2/" + normalimg);

                Bitmap b = BitmapFactory.decodeStream(is);
                is.close();
                texture = Utils.generateTextureWithCache(this.hashCode(), b, gl);
            }
            // The square copies the frame's position and size, so the drawn and touchable area
            // follows the frame rather than the bitmap's size.
            square = new Square(new Frame(getFrame().getPosition().getX(), getFrame().getPosition()
                    .getY(), getFrame().getDimension().getWidth(), getFrame().getDimension().getHeight()));

            // The pressed image uses the key hashCode + 1, which keeps it apart from the normal
            // image's entry.
            if(Utils.continsInCache(this.hashCode() + 1)) {
                textureh = Utils.generateTextureWithCache(this.hashCode() + 1, null, gl);
            } else {
                InputStream his = am.open("elektronika-302-2/" + normalhimg);
                Bitmap bh = BitmapFactory.decodeStream(his);
                his.close();
                textureh = Utils.generateTextureWithCache(this.hashCode() + 1, bh, gl);
            }
        } catch (IOException e) {
            // An IOException skips the remaining steps, so square or textureh may be left unset.
            e.printStackTrace();
        }


    }

    @Override
    public void onDown(float x, float y)
    {
        super.onDown(x, y);

        // The message goes out with a null bundle before the flag is set.
        MessageHandler.getInstance().invoke(getFunction(), null);

        pressed = true;
    }

    @Override
    public void onUp(float x, float y) {
        super.onUp(x, y);

        // The new Handler posts to the current thread's Looper, so draw calls during the next 20
        // ms still show the pressed texture.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                pressed = false;
            }
        }, 20);
    }

    @Override
    public void onMove(float x, float y) {
        super.onMove(x, y);

        // Dragging out of the frame only drops the pressed look; no message is sent.
        if (!getFrame().isContains(x, y)) {
            pressed = false;
        }
    }

    @Override
    public void onReceive(String message, Bundle bundle)
    {

    }

    @Override
    public void draw(GL10 gl, int viewPortHeight) {
        if (pressed) {
            square.draw(gl, textureh, 0.0f);
        } else {
            square.draw(gl, texture, 0.0f);
        }
    }
}
