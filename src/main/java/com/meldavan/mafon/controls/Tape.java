/*
 * Animates a cassette deck: two reel gears, two tape spools whose sizes follow playback progress,
 * and a cassette image. Transport messages switch a state between stop, play, fast forward, rewind
 * and a next or prev catch-up, and start or stop the matching sounds. Each draw advances an
 * estimate of the playlist time and the reel angles by the milliseconds since the last frame.
 * fixPlayingTime resyncs that estimate from the binder. The clicked and direction flags, together
 * with delayed Runnables, tell a short press of the wind buttons apart from a held one.
 */
package com.meldavan.mafon.controls;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

import com.meldavan.mafon.data.Frame;
import com.meldavan.mafon.data.Position;
import com.meldavan.mafon.handlers.MessageHandler;
import com.meldavan.mafon.system.media.Track;
import com.meldavan.mafon.util.Square;
import com.meldavan.mafon.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Tape extends Element {

	/**
	 * The draw switch reads these states. NEXT and PREV animate the estimate toward the binder's
	 * real position, then fall back to PLAY or STOP.
	 */
	public static final int STATE_STOP = 0;
	public static final int STATE_PLAY = 1;
	public static final int STATE_FFD = 2;    // ff
	public static final int STATE_RWD = 3;
	public static final int STATE_NEXT = 4;
	public static final int STATE_PREV = 5;

	/**
	 * Kept boxed because draw synchronizes on it.
	 */
	Integer state = STATE_STOP;
	/**
	 * Width of tape.png, the size of a full spool.
	 */
	float fullDiameter;
	/**
	 * Width of gear_tape.png, the size of an empty spool hub.
	 */
	float nullDiameter;
	/**
	 * Reel centres relative to the frame origin; init reads them, so they must be set first.
	 */
	Position lCenter, rCenter;
	int gearTexture;
	int gearTapeTexture;
	int tapeTexture;
	Square gearLeftSquare;
	Square gearRightSquare;
	Square gearTapeLeftSquare;
	Square gearTapeRightSquare;
	Square tapeLeftSquare;
	Square tapeRightSquare;

	Position cassettePos;
	int cassetteTexture;

	float angleLeft = 0;
	float angleRight = 0;
	/**
	 * ID of the current looping sound, kept so each new sound or stop can end it first.
	 */
	int nowPlayingStreamID;
	/**
	 * Estimated milliseconds into the whole playlist; draw advances it and fixPlayingTime
	 * overwrites it with the binder's position.
	 */
	long playingTime = 0;
	/**
	 * Sum of track durations; 0 means no cassette, so spools, hubs and cassette are not drawn and
	 * only one gear turns.
	 */
	long totalPlaylistTime = 0;

	/**
	 * Set false when next or prev arrives, and back to true once the 300 ms hold timer or the
	 * stop_wing path has handled that press.
	 */
	boolean clicked = true;                         // boolean to emulate single click
	/**
	 * True after next, false after prev; picks NEXT or PREV once the short press is resolved.
	 */
	boolean direction;                              // FF or FR
	long fastMoveStartTime;							// millisec value when move has started
	/**
	 * 0 means no frame drawn yet, so the first draw advances nothing.
	 */
	long lastDrawTime = 0;

	public void init(Context context, GL10 gl) {
		try {
			MessageHandler.getInstance().addHandler("setplaylist", this);
			AssetManager am = context.getAssets();
			InputStream is = am.open("elektronika-302-2/" + "gear.png");
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			// Each square is centred on its reel: frame x 0, centre x 80 and a 40-wide bitmap give
			// a left edge of 60. Gear squares use the bitmap height for both sides.
			gearLeftSquare = new Square(new Frame(getFrame().getPosition()
					.getX()
					+ lCenter.getX() - bmp.getWidth() / 2, getFrame()
					.getPosition().getY()
					+ lCenter.getY() - bmp.getHeight() / 2, bmp.getHeight(),
					bmp.getHeight()));
			gearRightSquare = new Square(new Frame(getFrame().getPosition()
					.getX()
					+ rCenter.getX() - bmp.getWidth() / 2, getFrame()
					.getPosition().getY()
					+ rCenter.getY() - bmp.getHeight() / 2, bmp.getHeight(),
					bmp.getHeight()));
			gearTexture = Utils.generateTexture(bmp, gl);
			bmp.recycle();
			is = am.open("elektronika-302-2/" + "gear_tape.png");
			bmp = BitmapFactory.decodeStream(is);
			is.close();
			nullDiameter = bmp.getWidth();
			gearTapeLeftSquare = new Square(new Frame(getFrame().getPosition()
					.getX()
					+ lCenter.getX() - bmp.getWidth() / 2, getFrame()
					.getPosition().getY()
					+ lCenter.getY() - bmp.getHeight() / 2, bmp.getWidth(), bmp
					.getHeight()));
			gearTapeRightSquare = new Square(new Frame(getFrame().getPosition()
					.getX()
					+ rCenter.getX() - bmp.getWidth() / 2, getFrame()
					.getPosition().getY()
					+ rCenter.getY() - bmp.getHeight() / 2, bmp.getWidth(), bmp
					.getHeight()));
			gearTapeTexture = Utils.generateTexture(bmp, gl);
			bmp.recycle();
			is = am.open("elektronika-302-2/" + "tape.png");
			bmp = BitmapFactory.decodeStream(is);
			is.close();
			fullDiameter = bmp.getWidth();
			tapeLeftSquare = new Square(new Frame(getFrame().getPosition()
					.getX()
					+ lCenter.getX() - bmp.getWidth() / 2, getFrame()
					.getPosition().getY()
					+ lCenter.getY() - bmp.getHeight() / 2, bmp.getWidth(), bmp
					.getHeight()));
			tapeRightSquare = new Square(new Frame(getFrame().getPosition()
					.getX()
					+ rCenter.getX() - bmp.getWidth() / 2, getFrame()
					.getPosition().getY()
					+ rCenter.getY() - bmp.getHeight() / 2, bmp.getWidth(), bmp
					.getHeight()));
			tapeTexture = Utils.generateTexture(bmp, gl);
			bmp.recycle();
			is = am.open("elektronika-302-2/" + "cassette.png");
			bmp = BitmapFactory.decodeStream(is);
			is.close();
			// The cassette sits at its own offset from the frame origin rather than at a reel
			// centre.
			square = new Square(new Frame(getFrame().getPosition().getX()
					+ cassettePos.getX(), getFrame().getPosition().getY()
					+ cassettePos.getY(), bmp.getWidth(), bmp.getHeight()));
			cassetteTexture = Utils.generateTexture(bmp, gl);
			bmp.recycle();

			// sync playing position
			fixPlayingTime();

			// subscribe for track change
			MessageHandler.getInstance().addHandler("track",
					this);

			// Starts in PLAY if the service is already playing, so the reels turn at once after
			// the view is rebuilt.
			if ((mafon.getBinder() != null) && (mafon.getBinder().isPlaying())) {
				state = STATE_PLAY;
			}
			
			// get total playlist time
			if (mafon.getBinder() != null) {
				// Adds to the field's starting 0; a later setplaylist resets and recomputes it.
				ArrayList<Track> tracks = mafon.getBinder().getPlaylist();
				if (tracks != null) {
					for (Track t: tracks) {
						totalPlaylistTime += t.getDuration();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void afterLoad(Context context, GL10 gl) {
		super.afterLoad(context, gl);
		// Resyncs again after loading, since time may have passed since init.
		fixPlayingTime();
	}
	
	public void onReceive(String message, Bundle data) {
		// Messages are dropped only while a NEXT or PREV catch-up runs and the binder exists and
		// is playing; otherwise each message is handled.
		if ((state != STATE_PREV && state != STATE_NEXT)
				|| (mafon.getBinder() == null) || (!mafon.getBinder()
						.isPlaying())) {
			if (message.equals("play")) {
				// With an empty playlist there is no track to animate, so a separate sound stands
				// in. Its stream ID is kept so a later stop can end it.
				if (totalPlaylistTime == 0) {
					// play tape without inserted cassette sound
					mafon.getSoundPool().stop(nowPlayingStreamID);
					nowPlayingStreamID = mafon.getSoundPool().play(mafon.getSoundPool().getPlayWithoutTape(), 100, 100, 0, -1, 1);
				}
				state = STATE_PLAY;
				fixPlayingTime();
			} else if (message.equals("stop")) {
				mafon.getSoundPool().stop(nowPlayingStreamID);
				state = STATE_STOP;
				fixPlayingTime();
			} else if (message.equals("stop_wing")) {
				// leave either FF or REW mode
				mafon.getSoundPool().stop(nowPlayingStreamID);
				// clicked still false means the next or prev press was released before its 300 ms
				// timer marked it as a hold, so it is treated as a skip.
				if (!clicked) {
					// either FF or RW
					if ((mafon.getBinder() != null)) {
						// A skip runs forward only if a track follows the current position, while
						// a rewind skip always runs; otherwise clicked is just reset.
						if (mafon.getBinder().getPlaylist().size() > mafon
								.getBinder().getPosition() + 1
								|| (!direction)) {
							// leave a small gap between REW and FF sounds
							Handler windHandler = new Handler();
							// Handler() binds to the calling thread's Looper, so this path needs a
							// thread that has one. The 100 ms delay starts the catch-up from the
							// current estimate, which draw then moves toward the binder's
							// position.
							windHandler.postDelayed(new Runnable() {
								public void run() {
									fastMoveStartTime = playingTime;
									// play fast-forward-rewind sound
									mafon.getSoundPool().stop(nowPlayingStreamID);
									nowPlayingStreamID = mafon.getSoundPool().play(mafon.getSoundPool().getTapeFFRW(), 100, 100, 1, -1, 1);
									if (mafon.getBinder() != null) {
										if (mafon.getBinder().getPlaylist().size() > 0) {
											state = (direction) ? STATE_NEXT : STATE_PREV;
										} 
									}
									clicked = true;
								}
							}, 100);
						} else {
							clicked = true;
						}
					} else {
						clicked = true;
					}
				} else {
					// short single click on '<<' or '>>' button
					state = (mafon.getBinder() != null && mafon.getBinder().isPlaying()) ? STATE_PLAY : STATE_STOP;
					fixPlayingTime();
				}
			} else if (message.equals("next")) {
				mafon.getSoundPool().stop(nowPlayingStreamID);
				// The wind sound starts at once. If clicked is still false when the timer runs,
				// the press counts as held and the tape switches to fast forward.
				nowPlayingStreamID = mafon.getSoundPool().play(mafon.getSoundPool().getTapeFFRW(), 100, 100, 1, -1, 1);
				Handler clickHandler = new Handler();
				clicked = false;
				direction = true;
				clickHandler.postDelayed(new Runnable() {
					public void run() {
						if (!clicked) {
							state = STATE_FFD;
							fixPlayingTime();
							clicked = true;
						}
					}
				}, 300);
			} else if (message.equals("prev")) {
				mafon.getSoundPool().stop(nowPlayingStreamID);
				nowPlayingStreamID = mafon.getSoundPool().play(mafon.getSoundPool().getTapeFFRW(), 100, 100, 1, -1, 1);
				Handler clickHandler = new Handler();
				clicked = false;
				direction = false;
				clickHandler.postDelayed(new Runnable() {
					public void run() {
						if (!clicked) {
							state = STATE_RWD;
							fixPlayingTime();
							clicked = true;
						}
					}
				}, 300);
			} else if (message.equals("setplaylist")) {
				// A new playlist restarts the estimate and recomputes the total from the tracks
				// Serializable in the bundle.
				playingTime = 0;
				totalPlaylistTime = 0;
				ArrayList<Track> tracks = (ArrayList<Track>) data.getSerializable("tracks");
				for (Track t: tracks) {
					totalPlaylistTime += t.getDuration();
				}
				fixPlayingTime();
			}
		}
	}

	/**
	 * Without a binder playingTime is left unchanged.
	 */
	public void fixPlayingTime() {
		if (mafon.getBinder() != null) {
			playingTime = mafon.getBinder().getPositionInMillisec();
		}
	}
	
	public void draw(GL10 gl, int viewPortHeight) {
		long cycleTime = 0;
		if (lastDrawTime > 0) {
			cycleTime = System.currentTimeMillis() - lastDrawTime;
		}
		// Spool diameters interpolate linearly with progress. With nullDiameter 40, fullDiameter
		// 120 and 30000 of 120000 ms played, rLeft = 40 + 0.75*80 = 100 and rRight = 40 + 0.25*80
		// = 60.
		float rLeft = (float) (nullDiameter + (1 - (double) playingTime / totalPlaylistTime)
				* (fullDiameter - nullDiameter));
		float rRight = (float) (nullDiameter + ((double) playingTime / totalPlaylistTime)
				* (fullDiameter - nullDiameter));
		switch (state) {
		case STATE_PLAY:
			if (totalPlaylistTime > 0) {
				playingTime += cycleTime;
				// The angle step is scaled by fullDiameter/r, so a smaller spool turns faster, as
				// real tape does. With 16 ms, rLeft 100 and full 120, the step is 0.09*16*1.2 =
				// 1.728.
				angleLeft -= 0.09 * cycleTime / rLeft * fullDiameter;
				angleRight -= 0.09 * cycleTime / rRight * fullDiameter;
			} else {
				angleRight -= 0.09 * cycleTime;
			}
			break;
		case STATE_FFD:
			if (totalPlaylistTime > 0) {
				// Fast forward advances the estimate 16 times faster than real time and turns the
				// reels four times faster than play.
				playingTime += 16 * cycleTime;
				angleLeft -= 0.36 * cycleTime / rLeft * fullDiameter;
				angleRight -= 0.36 * cycleTime / rRight * fullDiameter;
			} else {
				angleRight -= 0.36 * cycleTime;
			}
			break;
		case STATE_RWD:
			if (totalPlaylistTime > 0) {
				playingTime -= 16 * cycleTime;
				angleLeft += 0.36 * cycleTime / rLeft * fullDiameter;
				angleRight += 0.36 * cycleTime / rRight * fullDiameter;
			} else {
				// Without a cassette only the left gear turns on rewind, mirroring play and fast
				// forward, which turn only the right gear.
				angleLeft += 0.36 * cycleTime;
			}
			break;
		case STATE_NEXT:
			// Expects the binder to exist, since the Runnable enters NEXT only when it does. The
			// catch-up runs until the estimate reaches the binder's real position.
			if (playingTime < mafon.getBinder().getPositionInMillisec()) {
				// Each frame adds a share of the gap from fastMoveStartTime proportional to
				// cycleTime/800; fastMoveStartTime moves away from the target, as in PREV, so the
				// share grows and the catch-up takes at most about 800 ms of frames.
				playingTime += (mafon.getBinder().getPositionInMillisec() - fastMoveStartTime) * cycleTime / 800f;
				angleLeft -= 0.54 * cycleTime / rLeft * fullDiameter;
				angleRight -= 0.54 * cycleTime / rRight * fullDiameter;
				fastMoveStartTime -= cycleTime;
			} else {
				synchronized (state) {
					// Broadcasting play re-presses the play toggle and, via this class's own
					// handler, resyncs the estimate; then the wind sound stops.
					state = (mafon.getBinder().isPlaying()) ? STATE_PLAY : STATE_STOP;
                    if (mafon.getBinder().isPlaying()) {
                        MessageHandler.getInstance().invoke("play", null);
                    }
				}
				mafon.getSoundPool().stop(nowPlayingStreamID);
			}
			break;
		case STATE_PREV:
			if (playingTime > mafon.getBinder().getPositionInMillisec()) {
				// The step is negative here because fastMoveStartTime starts above the target.
				// Example: estimate 60000, target 20000 and 16 ms give a step of -40000*16/800 =
				// -800 ms.
				playingTime += (mafon.getBinder().getPositionInMillisec() - fastMoveStartTime) * cycleTime / 800f;
				angleLeft += 0.54 * cycleTime / rLeft * fullDiameter;
				angleRight += 0.54 * cycleTime / rRight * fullDiameter;
				fastMoveStartTime += cycleTime;
			} else {
				synchronized (state) {
					state = (mafon.getBinder().isPlaying()) ? STATE_PLAY : STATE_STOP;
                    if (mafon.getBinder().isPlaying()) {
                        MessageHandler.getInstance().invoke("play", null);
                    }
				}
				mafon.getSoundPool().stop(nowPlayingStreamID);
			}
			break;
		}
		// Recorded after the animation so the next frame measures only the time between draws.
		lastDrawTime = System.currentTimeMillis();
		if (totalPlaylistTime > 0) {
			// Spools are scaled by the radii computed above before they are drawn rotated.
			tapeLeftSquare.scaleTo(rLeft, rLeft);
			tapeLeftSquare.draw(gl, tapeTexture, angleLeft);
			tapeRightSquare.scaleTo(rRight, rRight);
			tapeRightSquare.draw(gl, tapeTexture, angleRight);
			gearTapeLeftSquare.draw(gl, gearTapeTexture, angleLeft + 25f);
			gearTapeRightSquare.draw(gl, gearTapeTexture, angleRight);
		}
		gearLeftSquare.draw(gl, gearTexture, angleLeft);
		gearRightSquare.draw(gl, gearTexture, angleRight);
		// The cassette is drawn after the reels so it appears over them.
		if (totalPlaylistTime > 0) {
			square.draw(gl, cassetteTexture, 0);
		}
	}
}
