/*
 * A button that also plays the press sound from the activity's sound pool once the base class has
 * sent its message and marked itself pressed.
 */
package com.meldavan.mafon.controls;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

/**
 * Кнопка со звуком нажатия.
 */
public class Button extends AbstractButton {
    @Override
    public void init(Context c, GL10 gl)
    {
        super.init(c, gl);
    }

    @Override
    public void onDown(float x, float y)
    {
        super.onDown(x, y);

        mafon.getSoundPool().play(
                mafon.getSoundPool().getSoundPress(),
                100.0f,
                100.0f,
                0,
                0,
                1.0f
                );
    }

}
