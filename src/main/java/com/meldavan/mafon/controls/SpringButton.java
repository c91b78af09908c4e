/*
 * Momentary button. Pressing it plays the pressed sound. Releasing it broadcasts stop_wing and
 * plays the second click sound, so listeners learn when the button is let go. It ignores incoming
 * messages.
 */
package com.meldavan.mafon.controls;

import android.content.Context;
import android.os.Bundle;

import com.meldavan.mafon.handlers.MessageHandler;

import javax.microedition.khronos.opengles.GL10;

public class SpringButton extends AbstractButton {

	@Override
	public void init(Context context, GL10 gl) {
		super.init(context, gl);
	}

	public void onUp(float x, float y) {
		super.onUp(x, y);
		MessageHandler.getInstance().invoke("stop_wing", null);
		mafon.getSoundPool().play(
				mafon.getSoundPool().getTwoStateButtonPressedSelected(), 100,
				100, 0, 0, 1);
	}
	
	public void onDown(float x, float y) {
		super.onDown(x, y);
		mafon.getSoundPool().play(mafon.getSoundPool().getTwoStateButtonPressed(), 100, 100, 0, 0, 1);
	}

	public void onReceive(String message, Bundle data) {
		
	}
	
}
