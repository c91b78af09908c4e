/*
 * Latching button that stays pressed after a touch. Up and move are ignored, so only messages can
 * change it after onDown. It listens under its own function name and starts pressed when it is the
 * play button and the binder is already playing. stop releases it with a click, and record or its
 * own function presses it.
 */
package com.meldavan.mafon.controls;

import android.content.Context;
import android.os.Bundle;

import com.meldavan.mafon.handlers.MessageHandler;

import javax.microedition.khronos.opengles.GL10;

public class ToggleButton extends AbstractButton {

	public void init(Context context, GL10 gl) {
		super.init(context, gl);
		MessageHandler.getInstance().addHandler(getFunction(), this);
		if ((mafon.getBinder() != null) && mafon.getBinder().isPlaying() && getFunction().equals("play")) {
			pressed = true;
		}
	}
	
	public void onUp(float x, float y) {
	}
	
	public void onMove(float x, float y) {
	}
	
	public void onDown(float x, float y) {
		super.onDown(x, y);
		mafon.getSoundPool().play(mafon.getSoundPool().getTwoStateButtonPressed(), 100, 100, 0, 0, 1);
	}

	public void onReceive(String message, Bundle data) {
		super.onReceive(message, null);
		if (message.equals("stop")) {
			mafon.getSoundPool().play(mafon.getSoundPool().getTwoStateButtonPressedSelected(), 100, 100, 0, 0, 1);
			pressed = false;
		}
		if (message.equals("record")) {
			pressed = true;
		}
		if (message.equals(getFunction())) {
			pressed = true;
		}
	}
}
