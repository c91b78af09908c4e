/*
 * Runs music playback as a service that reacts to string messages from the MessageHandler
 * singleton, which onCreate subscribes it to, and drives a Playerv3 through them. A play message
 * makes the service started and foreground with the track notification and requests audio focus,
 * while stop releases focus and ends the service if no client is bound. Pressing prev or next and
 * later sending stop_wing forms a press-and-hold gesture: a release within 300 ms skips a track,
 * and a longer hold seeks until release. Binding registers media-button handling, unbinding while
 * idle stops the service, and the playlist and playback positions are saved in onDestroy and
 * restored in onCreate.
 */
package com.meldavan.mafon.system.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.meldavan.mafon.MainActivity;
import com.meldavan.mafon.R;
import com.meldavan.mafon.handlers.Handler;
import com.meldavan.mafon.handlers.MessageHandler;

import java.util.ArrayList;

public class PlayerService extends Service implements Handler, AudioManager.OnAudioFocusChangeListener {

	/**
	 * The same id is used by startForeground and by notify, so a track change replaces the shown
	 * notification instead of adding a second one.
	 */
	private final int NOTIFICTAION_ID = 13;

	Playerv3 player;
	Notification mNotification;
	MediaReceiver mediaReceiver;
	boolean notificationShown = false;
	/**
	 * Last title and artist from a track message, read by PlayerBinder and used to build the
	 * notification.
	 */
	String song = "", artist = "";
	
	android.os.Handler clickHandler;
	/**
	 * clicked is shared between the delayed runnable and the stop_wing branch, so whichever runs
	 * first claims the press. direction records whether the press was next (true) or prev (false).
	 */
	volatile boolean clicked;
	volatile boolean direction;
	int position;
	
	BroadcastReceiver externalStorageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When storage becomes unreadable, playback is stopped through the same stop message
			// the rest of the app sends.
			if(!MainActivity.isStorageAccessible(context)){
				MessageHandler.getInstance().invoke("stop", null);
			}
		}
	};
	
	 @Override
	 public void onReceive(String message, Bundle parameters) {
		 // Messages are dropped only while the notification is shown and the player is not
		 // playing. Play, stop and track always pass.
		 if (!notificationShown || player.isPlaying || message.equals("play") ||
				 message.equals("stop") || message.equals("track")) {
			 // Toggling re-sends play or stop through MessageHandler, so the branches below do the
			 // actual work.
			 if (message.equals("play_pause")) {
				 if (player.isPlaying)
					 MessageHandler.getInstance().invoke("stop", null);
				 else 
					 MessageHandler.getInstance().invoke("play", null);
			 } else if (message.equals("setplaylist")) {
				 ArrayList<Track> tracks = (ArrayList<Track>) parameters.getSerializable("tracks");
				 player.setPlaylist(tracks);
			 } else if (message.equals("play")) {
		 		notificationShown = true;
		 		// Starting itself keeps the service alive after clients unbind; without this it
		 		// would live only while bound.
		 		startService(new Intent (this, PlayerService.class));
		 		startForeground(NOTIFICTAION_ID, mNotification);
		 		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		 		int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
              if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
		 		player.play();
              }
		 	} else if (message.equals("stop")) {
		 		notificationShown = false;
		 		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		 		am.abandonAudioFocus(this);
		 		player.stop();
		 		// With no client bound nothing unbinds later, so the idle service stops itself here.
		 		if (!isBinded) {
		 			stopForeground(true);
		 			stopSelf();
		 		}
		 	} else if (message.equals("stop_wing")) {
		 		// Released before the seek started: treat it as a skip to the next/previous track
		 		if (!clicked) {
	 				// Moving forward from any track but the last stops the current one first; e.g.
	 				// with 5 tracks, index 3 stops and index 4 does not.
	 				if (player.getPositionInTracks() < player.tracks.size() - 1 && direction)
	 					player.stop();
					// Claiming the press here makes the pending runnable do nothing when it fires.
					clicked = true;
					if (direction) {
						player.next();
					} else {
						player.prev();
					}
					if (!isBinded && notificationShown)
	 				player.play();
				} else {
					player.stopWing();
					}
		 	} else if (message.equals("prev")) {
	 			// The no-argument Handler posts to the calling thread's Looper, so the delayed
	 			// check runs on that thread.
	 			clickHandler = new android.os.Handler();
	 			clicked = false;
	 			direction = false;
	 			// Still held after 300 ms: start rewinding
	 			clickHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!clicked) {
                        	clicked = true;
                        	AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        	int result = am.requestAudioFocus(PlayerService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                           if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                            player.rwd();
                        }
                    }
                } , 300);
		 	} else if (message.equals("next")) {
		 		clickHandler = new android.os.Handler();
		 		clicked = false;
		 		direction = true;
		 		// Still held after 300 ms: start fast-forwarding
		 		clickHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!clicked) {
                        	clicked = true;
                        	AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        	int result = am.requestAudioFocus(PlayerService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                            player.ffd();
                        }
                    }
                } , 300);
		 	} else if (message.equals("track")) {
		 		song = parameters.getString("song");
		 		artist = parameters.getString("artist");
		 		Log.e("tag", song+" "+artist);
		 		mNotification = generateNotification(artist, song);
		 		// While the notification is hidden, the new one is only stored and is shown at the
		 		// next play through startForeground.
		 		if (notificationShown) {
		 			NotificationManager mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		 			mManager.notify(NOTIFICTAION_ID, mNotification);
		 		}
		 	}
		 }
	 }
	
	@Override
	public void onCreate() {
		super.onCreate();
		mediaReceiver = new MediaReceiver();
		mNotification = generateNotification("", "");
		player = new Playerv3(this);
		MessageHandler.getInstance().addHandler("setplaylist", this);
		MessageHandler.getInstance().addHandler("play_pause", this);
		MessageHandler.getInstance().addHandler("play", this);
		MessageHandler.getInstance().addHandler("stop", this);
		MessageHandler.getInstance().addHandler("stop_wing", this);
		MessageHandler.getInstance().addHandler("prev", this);
		MessageHandler.getInstance().addHandler("next", this);
		MessageHandler.getInstance().addHandler("track", this);
		MainActivity.loadPlaylist(this);
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
		// Both positions default to 0 on first run, i.e. the start of the first track.
		player.setPosition(shared.getInt("position", 0), shared.getInt("positionInTracks", 0));
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Media broadcasts carry the volume's file: URI, and a filter without that scheme misses them.
		intentFilter.addDataScheme("file");
		registerReceiver(externalStorageReceiver, intentFilter);
		
	}
	
	@Override
	public void onDestroy() {
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(new ComponentName(this, MediaReceiver.class));
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, which is the case if onUnbind already removed it or onBind never ran.
		try {
			unregisterReceiver(mediaReceiver);
		} catch (IllegalArgumentException e) {}
		// Saving reads from player, so it has to come before the field is cleared. commit writes
		// synchronously before the service goes away.
		MainActivity.savePlaylist(this, player.tracks);
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
		shared.edit()
				.putInt("position", player.getPosition())
				.putInt("positionInTracks", player.getPositionInTracks()).commit();
		MessageHandler.getInstance().removeHandler(this);
		player = null;
		unregisterReceiver(externalStorageReceiver);
		super.onDestroy();
	}
	
	boolean isBinded = false;
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.e("tag", "unbind");
		// An unbind during playback leaves the service running as a started foreground service.
		// The stop branch ends it later because isBinded is then false.
		if (!player.isPlaying) {
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).
			unregisterMediaButtonEventReceiver(new ComponentName(this, MediaReceiver.class));
			unregisterReceiver(mediaReceiver);
			stopForeground(true);
			stopSelf();
		}
		isBinded = false;
		return super.onUnbind(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Media-button handling is registered when a client binds and released on an idle unbind
		// or in onDestroy.
		registerReceiver(mediaReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).
					registerMediaButtonEventReceiver(new ComponentName(this, MediaReceiver.class));
		isBinded = true; 
		return new PlayerBinder();
	}

	public class PlayerBinder extends Binder {
		/**
		 * Reports whether play was requested (notificationShown), not whether the player is
		 * producing sound at this moment.
		 */
		public boolean isPlaying() {
			return notificationShown;
		}

		public String getSong() {
			return song;
		}

		public ArrayList<Track> getPlaylist() {
			return player.tracks;
		}
		
		public String getArtist() {
			return artist;
		}
		
		public long getPositionInMillisec () {
			// player is null after onDestroy, so a client still holding the binder gets 0.
			return player != null ? player.getPositionInMilissec() : 0;
		}
		
		public long getPosition () {
			return player != null ? player.getPositionInTracks() : 0;
		}
	}

	
	
	public Notification generateNotification(String artist, String song) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds. CLEAR_TOP with SINGLE_TOP
		// brings back an existing MainActivity instead of stacking a new one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = 
			new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.notification)
				.setTicker(song)
				.setContentTitle(artist)
				.setContentText(song)
				.setWhen(0);
		mBuilder.setContentIntent(pendingIntent);
		return mBuilder.build();
	}
	
	
	/**
	 * -1 means no volume is saved.
	 */
	int savedVolume = -1;

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
            if (savedVolume != -1)
				((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            // Transient loss mutes the stream rather than pausing it; e.g. volume 9 is saved and
            // set to 0, and the next AUDIOFOCUS_GAIN sets it back to 9.
            savedVolume = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
			((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            break;

        case AudioManager.AUDIOFOCUS_LOSS:
        	// Permanent loss stops playback and restores, then drops, any saved volume.
        	MessageHandler.getInstance().invoke("stop", null);
        	if (savedVolume != -1)
				((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        	savedVolume = -1;
		}
	}
}
