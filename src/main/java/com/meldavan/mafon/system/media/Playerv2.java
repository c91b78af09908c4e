/*
 * Plays a playlist of MP3 tracks at normal speed, fast forward or fast reverse, with two threads
 * sharing two chunk lists. A decoding thread turns a track into 4096-byte PCM chunks and fills
 * forward ahead of the play head, or in reverse fills reverse with earlier chunks. A player thread
 * takes each chunk from one list, moves it to the other, runs it through Sonic at the chosen speed
 * and writes it to an audio device. position and positionInTracks mark the play head as a byte
 * offset within a track index, and tracksSize learns each track's decoded length once forward
 * decoding reaches its end. play, ffd and rwd each stop the running pair and start a fresh one
 * after setPlaylist has supplied tracks.
 */
package com.meldavan.mafon.system.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.meldavan.mafon.handlers.MessageHandler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nobleworks.libmpg.MP3Decoder;

import org.vinuxproject.sonic.AndroidAudioDevice;
import org.vinuxproject.sonic.Sonic;

public class Playerv2 {

    /**
     * Serves both as the byte size of one decoded chunk and as the most chunks either list may
     * hold.
     */
    public final int BUFFER_SIZE = 4096;
    MP3Decoder decoder ;
    /**
     * Read by both worker loops on every pass, so clearing it ends them without a lock.
     */
    volatile boolean isPlaying;
    DecodingThread decoderThread;
    PlayerThread playerThread;
    Context context;
    /**
     * Decoded byte length of each track, indexed like tracks; an entry exists only once that track
     * was decoded to its end, and entries are added in track order.
     */
    ArrayList<Integer> tracksSize;
    /**
     * position and positionInTracks are the play head, which the player thread moves; the decoder
     * copies and offsets them to find where to resume decoding.
     */
    volatile int position, positionInTracks,decoderPosition,decoderPositionInTracks;
    ArrayList<Track> tracks;

    /**
     * forward holds decoded chunks that have not been played yet, oldest first. reverse holds
     * played chunks, newest first. Each list is capped at BUFFER_SIZE entries, so it holds about
     * 16 MiB of 4096-byte chunks. Both threads change them, so each is a synchronized list.
     */
    List<byte[]> forward = Collections.synchronizedList(new ArrayList<byte[]>(BUFFER_SIZE ));
    List<byte[]> reverse = Collections.synchronizedList(new ArrayList<byte[]>(BUFFER_SIZE ));

    public Playerv2 (Context c){

        position = 0;
        context = c;
    }

    /**
     * Makes the decoder start from the track under the play head; play, ffd and rwd call it after
     * stopping the old threads.
     */
    public void init(){
        decoderPositionInTracks = positionInTracks;
    }

    public void setPlaylist(ArrayList<Track> t){

        // A new list is taken only when there is no current one or it is empty; otherwise the call
        // does nothing.
        if (tracks == null || tracks.size() == 0) {

            if (isPlaying) stop();
            tracks = t;
            positionInTracks = 0;
            isPlaying = false;

            // Fresh lists and sizes, so chunks and lengths from the old playlist cannot leak into
            // the new one.
            forward = Collections.synchronizedList(new ArrayList<byte[]>(BUFFER_SIZE ));
            reverse = Collections.synchronizedList(new ArrayList<byte[]>(BUFFER_SIZE ));
            position = 0;
            tracksSize = new ArrayList<Integer>();

            // Announces the first track, or empty strings for an empty list, so listeners can
            // reset their display.
            Bundle b = new Bundle();
            if (tracks.size() > 0) {
                b.putString("song", (tracks.get(positionInTracks).title));
                b.putString("artist", (tracks.get(positionInTracks).artist));
            } else{
                b.putString("song", "");
                b.putString("artist", "");
            }
            MessageHandler.getInstance().invoke("track", b);
        }
    }

    /**
     * Normal speed: the decoder reads ahead and the player runs Sonic at 1.0.
     */
    public void play(){

        if (tracks == null || positionInTracks >= tracks.size()) return;

        if (isPlaying) {
            stop();
        }

        init();

        // Set before the threads start, since both loops test it at once and would exit while it
        // is false.
        isPlaying = true;

        try {
            decoderThread = new DecodingThread();
            playerThread = new PlayerThread(1.0f);

            decoderThread.start();
            playerThread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void ffd(){

        if (tracks == null || positionInTracks >= tracks.size()) return;

        if (isPlaying) {
            stop();
        }

        init();
        isPlaying = true;

        try {

            decoderThread = new DecodingThread();
            // Four times speed; Sonic also raises pitch and rate by the same factor.
            playerThread = new PlayerThread(4.0f);

            decoderThread.start();
            playerThread.start();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void rwd(){

        if (tracks == null || positionInTracks >= tracks.size()) return;

        if(isPlaying) {
            stop();
        }

        init();
        isPlaying = true;

        try {

            // Both threads run backward: the decoder fills reverse with earlier audio and the
            // player plays from it.
            decoderThread = new DecodingThread(false);
            playerThread = new PlayerThread(4.0f, false);

            decoderThread.start();
            playerThread.start();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void stop() {

        // The flag is cleared before interrupting, so both loops see it as soon as they wake from
        // sleep; each thread is waited for, so none runs on beside the next ones.
        isPlaying = false;
        if (playerThread != null) {
            playerThread.interrupt();
            try {
                playerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            playerThread = null;
        }

        if (decoderThread != null) {
            decoderThread.interrupt();
            try {
                decoderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            decoderThread = null;
        }
    }

    /**
     * Turns a content URI into the file path the MP3 decoder opens, from the first row of the
     * media query.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Audio.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        // Throws IllegalArgumentException if the query result has no such column.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        cursor.moveToFirst();
        String res = cursor.getString(column_index);
        cursor.close();
        return res;
    }

    /**
     * Producer thread: decodes tracks into chunk lists for the player, rebuilding its start point
     * from the play head on each outer pass.
     */
    public class DecodingThread extends Thread {

        boolean direction = true;

        public DecodingThread() {

            direction = true;
        }

        public DecodingThread(boolean d) {

            direction = d;
        }

        public void run() {

            if (direction) {

                while (isPlaying) {

                    decoderPositionInTracks = positionInTracks;
                    // Skips the chunks already queued; e.g. position 8192 with 3 chunks queued
                    // gives 8192 + 3 × 4096 = 20480.
                    decoderPosition = position + forward.size() * BUFFER_SIZE;

                    // Past a known track end, the surplus carries into the next track: length
                    // 20000 turns 20480 into offset 480 of the next track.
                    if (tracksSize.size() > decoderPositionInTracks && decoderPosition >= tracksSize.get(decoderPositionInTracks)) {

                        // Nothing follows the last track, so the thread ends and the player drains
                        // what is queued.
                        if (decoderPositionInTracks >= tracks.size()-1) return;

                        decoderPosition = decoderPosition - tracksSize.get(decoderPositionInTracks);
                        decoderPositionInTracks += 1;
                    }
                    decoder = new MP3Decoder(getRealPathFromURI(tracks.get(decoderPositionInTracks).uri));
                    // The byte offset is halved because reads go through a short view, two bytes
                    // per value.
                    decoder.skipSamples(decoderPosition / 2);

                    ByteBuffer samples = ByteBuffer.allocateDirect(BUFFER_SIZE);

                    while (decoder.readSamples(samples.asShortBuffer()) > 0 && isPlaying) {

                        // Waits while forward is full; the player frees room as it consumes
                        // chunks.
                        while (forward.size() >= BUFFER_SIZE && isPlaying) {
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        forward.add(samples.array());

                        decoderPosition += samples.array().length;

                        // A new buffer each time, because the queued chunk shares the old buffer's
                        // array.
                        samples = ByteBuffer.allocateDirect(BUFFER_SIZE);
                    }

                    // Records the track length only when decoding reached the end, not when it was
                    // stopped part way, and only once.
                    if (isPlaying && tracksSize.size() == decoderPositionInTracks) tracksSize.add(decoderPositionInTracks, decoderPosition);
                }
            } else {
                while (isPlaying) {

                    decoderPositionInTracks = positionInTracks;
                    // Start of the oldest played chunk still held in reverse, the point to decode
                    // backward from.
                    decoderPosition = position - reverse.size() * BUFFER_SIZE;
                    Log.e("err", "start decoding with position " + decoderPosition);

                    // At or before a track start, moves to the end of the previous track; this
                    // reads that track's length from tracksSize.
                    if (decoderPosition <= 0) {
                        if (decoderPositionInTracks <= 0) return;
                        decoderPositionInTracks -= 1;
                        decoderPosition = decoderPosition + tracksSize.get(decoderPositionInTracks);
                    }
                    Log.e("err", "start decoding with position " + decoderPosition +" and track " + decoderPositionInTracks+" "+reverse.size());
                    // Each pass decodes one window ending at decoderPosition and steps
                    // decoderPosition back past it, until it drops below zero.
                    while (isPlaying && decoderPosition >= 0) {
                        while (reverse.size() >= BUFFER_SIZE && isPlaying) {
                            try {
                                sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // A new decoder per window, since decoding can only move forward from the
                        // track start.
                        MP3Decoder tdecoder = new MP3Decoder(getRealPathFromURI(tracks.get(decoderPositionInTracks).uri));

                        int realsize = 0;
                        // The window reaches back 16 MiB plus one chunk, matching the most chunks
                        // reverse can hold; near the track start it begins at zero.
                        if((decoderPosition - BUFFER_SIZE - 1024 * 16 * 1024) > 0){
                            tdecoder.skipSamples((decoderPosition - BUFFER_SIZE - 1024 * 16 * 1024) / 2);
                            realsize = decoderPosition - BUFFER_SIZE - 1024 * 16 * 1024;
                        }else{
                            realsize = 0;
                        }
                        Log.e("err", "decoding");
                        ByteBuffer samples;
                        ArrayList<byte[]> tmp = new ArrayList<byte[]>();
                        // Reads from the window start while decoderPosition falls by 4096 per
                        // chunk; e.g. from 8192 it reads three chunks (8192, 4096, 0) and stops at
                        // -4096.
                        while (realsize <= decoderPosition){
                            samples = ByteBuffer.allocateDirect(BUFFER_SIZE);
                            tdecoder.readSamples(samples.asShortBuffer());
                            // Inserting at the front puts the newest audio first, the order
                            // reverse keeps.
                            tmp.add(0,samples.array());
                            decoderPosition -= samples.array().length;
                        }
                        // The window is older than everything already in reverse, so it goes after
                        // it.
                        reverse.addAll(reverse.size(), tmp );
                        Log.e("err", "write "+reverse.size());
                    }
                }
            }
        }
    }

    /**
     * Consumer thread: moves chunks between the lists to track the play head and sends them
     * through Sonic to the speaker.
     */
    public class PlayerThread extends Thread {

        AndroidAudioDevice device;
        float speed,rate, pitch;
        boolean direction;

        public PlayerThread(float s) {
            speed = s;
            pitch = s;
            rate = s;
            direction = true;
        }

        public PlayerThread(float s, boolean d) {
            speed = s;
            pitch = s;
            rate = s;
            direction = d;
        }

        public void run() {

            // Fixed at 44100 Hz stereo, whatever the file's own format.
            device = new AndroidAudioDevice(44100, 2);//change to samplerate and channels
            device.getTrack().setPositionNotificationPeriod(1);

            Sonic sonic = new Sonic(44100, 2);
            int numNewSamples;
            byte[] modifiedSamples = new byte[BUFFER_SIZE / 2];
            byte[] samples = new byte[BUFFER_SIZE];
            int written = 0;

            sonic.setSpeed(speed);
            sonic.setPitch(speed);
            sonic.setRate(speed);

            do {
                try {
                    if (!direction) {

                        // Drops null heads and sleeps while reverse is empty; once the lists run
                        // dry only an interrupt from stop ends this wait.
                        while (reverse.size() == 0 ||  reverse.get(0) == null){

                            while (reverse.size() > 0 &&  reverse.get(0) == null) {
                                synchronized (reverse) {
                                    reverse.remove(0);
                                }
                            }
                            if (reverse.size() == 0) sleep(100);
                        }

                        if (reverse.size() > 0) {

                            written = reverse.get(0).length;
                            samples = reverse.get(0);
                            reverse.remove(0);
                            // A chunk played backward is put back ahead of the play head, trimming
                            // forward's farthest chunk if it exceeds the cap.
                            forward.add(0, samples);
                            if (forward.size() > BUFFER_SIZE) {
                                forward.remove(forward.size() - 1);
                            }
                            position -= written;

                            // Crossing a track start moves the head to the previous track's end,
                            // taken from tracksSize, and announces that track.
                            if (position <= 0 && positionInTracks > 0){

                                positionInTracks -= 1;
                                position = tracksSize.get(positionInTracks);
                                Bundle b = new Bundle();
                                b.putString("song", (tracks.get(positionInTracks).title));
                                b.putString("artist", (tracks.get(positionInTracks).artist));
                                MessageHandler.getInstance().invoke("track", b);
                            }
                        } else {
                            written = 0;
                        }
                    } else {
                        // Once the decoder has finished, an empty queue ends playback.
                        while (forward.size() == 0 && decoderThread != null && decoderThread.isAlive()) {
                            Log.e("err", "play.sleep");
                            sleep(100);
                        }
                        // Null heads are skipped so only real chunks reach Sonic.
                        while(forward.size() > 0 && forward.get(0) == null) {
                            forward.remove(0);
                        }

                        if (forward.size() > 0) {

                            written = forward.get(0).length;
                            samples = forward.get(0);
                            forward.remove(0);
                            // Played chunks go to the front of reverse, and the oldest one falls
                            // off once it exceeds the cap.
                            reverse.add(0, samples);
                            if (reverse.size() > BUFFER_SIZE) {
                                reverse.remove(reverse.size() - 1);
                            }
                            position += written;

                            // Advances only when the track's length is known and a next track
                            // exists, then restarts the offset at zero and announces the new
                            // track.
                            if (tracksSize.size() > positionInTracks && position >= tracksSize.get(positionInTracks) && positionInTracks+1 < tracks.size()){

                                positionInTracks += 1;
                                position = 0;
                                Bundle b = new Bundle();
                                b.putString("song", tracks.get(positionInTracks).title);
                                b.putString("artist", tracks.get(positionInTracks).artist);
                                MessageHandler.getInstance().invoke("track", b);
                            }
                        } else {
                            written = 0;
                        }
                    }

                    if (written > 0) {
                        sonic.putBytes(samples, written);
                    } else {
                        // With no new input, flushing makes Sonic release the samples it still
                        // holds.
                        sonic.flush();
                    }

                    numNewSamples = sonic.availableBytes();
                    if (numNewSamples > 0) {
                        // Grows the output buffer to twice the bytes available, so later reads
                        // seldom need a new one.
                        if (modifiedSamples.length < numNewSamples) {
                            modifiedSamples = new byte[numNewSamples * 2];
                        }
                        sonic.receiveBytes(modifiedSamples, numNewSamples);
                        device.writeSamples(modifiedSamples, numNewSamples);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            } while (written > 0 && isPlaying);
            // Plays out what the device still holds, then frees the audio track.
            device.flush();
            device.getTrack().release();
        }
    }
}
