package com.meldavan.mafon.util;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Загрузка текстур в OpenGL.
 */
public class Utils {
    /**
     * Bitmaps by cache key. Every onSurfaceCreated brings a new GL context, so a cached texture is
     * uploaded again from its bitmap instead of decoding the asset once more.
     */
    private static final Map<Integer, Bitmap> cache = new HashMap<Integer, Bitmap>();

    /**
     * Загружает картинку в новую текстуру.
     *
     * @return имя текстуры.
     */
    public static int generateTexture(Bitmap bitmap, GL10 gl) {
        int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        return textures[0];
    }

    public static boolean continsInCache(int key) {
        return cache.containsKey(key);
    }

    /**
     * A null bitmap takes the one cached under the key.
     */
    public static int generateTextureWithCache(int key, Bitmap bitmap, GL10 gl) {
        if (bitmap == null) {
            bitmap = cache.get(key);
        } else {
            cache.put(key, bitmap);
        }
        return generateTexture(bitmap, gl);
    }
}
