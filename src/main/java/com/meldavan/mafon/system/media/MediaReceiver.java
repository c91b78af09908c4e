/*
 * Turns media-button broadcasts into MessageHandler messages with no Bundle: play, play_pause,
 * stop, next and prev, plus stop_wing after next or prev.
 */
package com.meldavan.mafon.system.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.meldavan.mafon.handlers.MessageHandler;

public class MediaReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// The key action is not checked here or for pause and stop, so these send on key down and
		// key up alike.
		if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()) {
			MessageHandler.getInstance().invoke("play", null);
		}
		
		// The headset hook counts as play/pause, and it is sent only on key up.
		if ((KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode() || KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()) && event.getAction() == KeyEvent.ACTION_UP) {
			
			MessageHandler.getInstance().invoke("play_pause", null);
		}
		
		if (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode() || KeyEvent.KEYCODE_MEDIA_STOP == event.getKeyCode()) {
			MessageHandler.getInstance().invoke("stop", null);
		}
		
		// The key codes are distinct, so at most one of these branches runs per event.
		if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_UP) {
			MessageHandler.getInstance().invoke("next", null);
			MessageHandler.getInstance().invoke("stop_wing", null);
		}
		
		if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_UP) {
			MessageHandler.getInstance().invoke("prev", null);
			MessageHandler.getInstance().invoke("stop_wing", null);
		}

	}

}
