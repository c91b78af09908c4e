/*
 * A static picture: init builds a square matching the element's frame and loads one texture from
 * the asset file. When the hashCode key is cached, a null bitmap is passed with that key instead.
 * draw renders the texture every frame, and messages are ignored.
 */
package com.meldavan.mafon.controls;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.meldavan.mafon.data.Frame;
import com.meldavan.mafon.util.Square;
import com.meldavan.mafon.util.Utils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Статическая картинка из файла.
 */
public class Image extends Element {
    String image;

    int texture;

    @Override
    public void init(Context c, GL10 gl)
    {
        try {
            AssetManager am = c.getAssets();
            // The square is built before loading, so it exists even if opening the asset fails;
            // texture then stays 0.
            square = new Square(new Frame(getFrame().getPosition().getX(), getFrame().getPosition()
                    .getY(), getFrame().getDimension().getWidth(), getFrame().getDimension().getHeight()));

            if(Utils.continsInCache(this.hashCode())) {
                texture = Utils.generateTextureWithCache(this.hashCode(), null, gl);
            } else {
                InputStream is = am.open("elektronika-302-2/" + image);
                Bitmap b = BitmapFactory.decodeStream(is);
                is.close();
                texture = Utils.generateTextureWithCache(this.hashCode(), b, gl);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(String message, Bundle bundle)
    {

    }

    @Override
    public void draw(GL10 gl, int viewPortHeight) {
        square.draw(gl, texture, 0.0f);
    }
}
