/*
 * Sets the music stream volume from a "volume" message whose Bundle carries a "progress" fraction,
 * and shows the system volume UI.
 */
package com.meldavan.mafon.system;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.meldavan.mafon.handlers.Handler;

public class Volume implements Handler{

	AudioManager manager;
	
	public Volume(Context context){
		manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	@Override
	public void onReceive(String message, Bundle bundle) {
		if(message.equals("volume") && bundle.containsKey("progress")){
			// With a maximum of 15 and progress 0.5, round(7.5) gives level 8.
			int level = Math.round(manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*bundle.getFloat("progress"));
			manager.setStreamVolume(AudioManager.STREAM_MUSIC, level, AudioManager.FLAG_SHOW_UI);
		}
		
	}

}
