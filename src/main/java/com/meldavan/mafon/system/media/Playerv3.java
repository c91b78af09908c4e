/*
 * Plays a list of MP3 tracks through a decoder thread and a player thread that share two queues of
 * byte chunks. Going forward, the decoder fills forward with decoded audio and puts a one-byte end
 * marker after each track. The player takes chunks from the head of forward, passes them through
 * Sonic to an audio device, and pushes them onto the head of reverse as a bounded history. For a
 * rewind the roles flip: the decoder decodes backwards into reverse and the player drains reverse
 * from its head. next, prev, ffd, rwd and stopWing hold lock and call stop before they change the
 * index, position or queues, then start new threads where needed. Track changes go to
 * MessageHandler as "track" bundles, and the end of the list goes as "stop".
 */
package com.meldavan.mafon.system.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.meldavan.mafon.MainActivity;
import com.meldavan.mafon.handlers.MessageHandler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nobleworks.libmpg.MP3Decoder;

import org.vinuxproject.sonic.AndroidAudioDevice;
import org.vinuxproject.sonic.Sonic;

/*
*
*  Аудио плеер на основе MP3Decoder
*  Позволяет в реальном времени изменять скорость воспроизведения
*
* */


public class Playerv3 {
    /**
     * The no-argument Handler binds to the looper of the constructing thread, and the toasts from
     * moveToNext and the reverse decoder are posted through it, so the player must be built on a
     * thread that has a looper.
     */
    public Playerv3(Context ctx) {
        context=ctx;
        handler=new Handler();
        lock = new Object();
    }
    
    /**
     * The decoder for the track most recently opened on the decoding side; each open replaces it,
     * and its getRate is read right after each open and stored in trackRates.
     */
    MP3Decoder decoder;
    
    /**
     * Both are null when nothing runs, because stop interrupts, joins and clears them.
     */
    DecodingThread decoderThread;
    PlayerThread playerThread;
    
    
    /**
     * Entries whose file fails to open are removed from this list in place, so the indexes of
     * later entries shift down by one.
     */
    ArrayList<Track> tracks;
    
    
    /**
     * Both threads run while either flag is set. isPlaying means playback with sound, at normal
     * speed or at speed 4. isWing without isPlaying means a wind started from pause, which the
     * player writes at volume 0.
     */
    volatile boolean isWing;
    volatile boolean isPlaying;
    
    /**
     * position is the player's byte offset into the sounding track, raised by each chunk it plays
     * forward and lowered by each chunk it plays backward; positionInTracks is that track's index.
     */
    private volatile int position;
    private volatile int positionInTracks;
    
    /**
     * The decoder's own cursor, rebuilt on each pass from the player's state and the queued
     * chunks, so decoding continues right after (or before) the audio already queued.
     */
    private volatile int decoderPosition;
    private volatile int decoderPositionInTracks;
    /**
     * Byte length found when a rewind opens a track and seeks to its end; the player uses it once
     * as its start position on entering that track backwards, then sets it back to 0.
     */
    int lastTrackLength;
    
    /**
     * Serialises the control methods against each other; the threads never take it and see shared
     * state only through volatile fields and the synchronized queues.
     */
    Object lock;
    
    /**
     * Called before threads start, so the decoder begins on the player's track.
     */
    public void init() {
        decoderPositionInTracks=positionInTracks;
    }
    
    Context context;
    Handler handler;
    
    
    /**
     * Moves the player cursor, opens the decoder for that index, stores its rate and reports the
     * title, without restarting threads that are running. If no file opens at or after the index,
     * moveToNext has already set positionInTracks to the last entry, so the second call retries
     * there.
     */
    public void setPosition(int position, int positionInTracks) {
        synchronized (lock) {
            this.position=position;
            this.positionInTracks=positionInTracks;
    
            if(tracks.size()>0) {
                if(moveToNext(positionInTracks)||moveToNext(this.positionInTracks)) {
                    trackRates.put(this.positionInTracks, decoder.getRate());
                }
            }
            Bundle bundle=new Bundle();
            // An empty list still produces a "track" message, with empty song and artist strings.
            if(tracks.size()>0) {
                bundle.putString("song", tracks.get(this.positionInTracks).title);
                bundle.putString("artist", tracks.get(this.positionInTracks).artist);
            } else {
    
                bundle.putString("song", "");
                bundle.putString("artist", "");
            }
            MessageHandler.getInstance().invoke("track", bundle);
        }
    }
    
    public int getPosition() {
        return position;
    }
    
    public int getPositionInTracks() {
        return positionInTracks;
    }
    
    /**
     * Ignored while playing. Otherwise it replaces the list, sets both cursors to the first track,
     * gives the threads fresh queues and opens a decoder at index 0. Because failing files are
     * removed at that same index, index 0 then holds the first readable one.
     */
    public void setPlaylist(ArrayList<Track> t) {
        synchronized (lock) {
            if(!isPlaying) {
                tracks=t;
                this.positionInTracks=0;
                this.decoderPositionInTracks=0;
                isPlaying=false;
    
                forward=Collections.synchronizedList(new ArrayList<byte[]>(BUFFER_SIZE));
                reverse=Collections.synchronizedList(new ArrayList<byte[]>(BUFFER_SIZE));
                position=0;
    
    
                Bundle bundle=new Bundle();
                if(tracks.size()>0) {
                    bundle.putString("song", tracks.get(positionInTracks).title);
                    bundle.putString("artist", tracks.get(positionInTracks).artist);
                } else {
            
                    bundle.putString("song", "");
                    bundle.putString("artist", "");
                }
                MessageHandler.getInstance().invoke("track", bundle);
    
    
                if(tracks.size()>0) {
                    if(moveToNext(decoderPositionInTracks)) {
                        if(decoder!=null) {
                            trackRates.put(decoderPositionInTracks, decoder.getRate());
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Ends a wind. If playback was running under it, the threads restart at normal speed from the
     * current position; otherwise everything stops and position stays where the wind left it.
     */
    public void stopWing() {
        synchronized (lock) {
            isWing=false;
            if(isPlaying) {
                stop();
                play();
            } else {
                stop();
            }
        }
    }
    
    /**
     * Does nothing when already playing, when there is no playlist, or when the index is past the
     * end. The decoder thread starts first, but the player just waits in 100 ms steps until
     * forward has a chunk.
     */
    public void play() {
        synchronized (lock) {
            if(!isPlaying&&tracks!=null&&positionInTracks<tracks.size()) {
                init();
                isPlaying=true;
                try {
            
                    decoderThread=new DecodingThread();
                    playerThread=new PlayerThread(1.0f);
            
                    decoderThread.start();
                    playerThread.start();
            
                }
        
                catch (Exception e) {
            
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Adds the duration field of every track before the current one, then position divided by
     * 176.4 and rounded; for example, earlier durations 1000 and 2000 with position 17640 give
     * 1000 + 2000 + 100 = 3100.
     */
    public long getPositionInMilissec() {
        if(tracks!=null&&tracks.size()>0) {
            long position=0;
            for(int i=0; i<positionInTracks; i++) {
                if(i<tracks.size()) position+=tracks.get(i).duration;
            }
            position+=Math.round(this.position/176.4f);
            return position;
        }
        return 0;
    }
    
    /**
     * isPlaying is read before the lock because stop clears it, and the saved value decides
     * whether to restart at the end. On the last track the threads are stopped but nothing moves,
     * so play resumes at the same spot.
     */
    public void next() {
        boolean played=isPlaying;
        
        synchronized (lock) {
            
            
            if(tracks!=null&&positionInTracks<tracks.size()) {
                stop();
                if(positionInTracks+1<tracks.size()) {
                    position=0;
                    decoderPosition=0;
                    // Both queues hold audio of the old track and must be emptied; otherwise the
                    // next decoder would count their chunks and markers when rebuilding its
                    // cursor.
                    forward.clear();
                    reverse.clear();
                    
                    
                    positionInTracks++;
                    if(positionInTracks>=tracks.size()) {
                        positionInTracks=tracks.size()-1;
                    }
                    decoderPositionInTracks=positionInTracks;
                    
                    Bundle bundle=new Bundle();
                    if(tracks.size()>0) {
                        bundle.putString("song", tracks.get(positionInTracks).title);
                        bundle.putString("artist", tracks.get(positionInTracks).artist);
                    } else {
                        bundle.putString("song", "");
                        bundle.putString("artist", "");
                    }
                    MessageHandler.getInstance().invoke("track", bundle);
                    
                    // The result is not checked; if no later file opens, moveToNext has already
                    // sent "stop" and set both indexes to the last entry.
                    moveToNext(decoderPositionInTracks);
                    
                    
                    trackRates.put(decoderPositionInTracks, decoder.getRate());
                }
            }
        }
        if(played) play();
    }
    /**
     * Opens the track at the given index; unreadable files are removed from tracks and reported
     * with a toast, so indexes of later tracks shift down by one. While storage is not accessible
     * nothing is removed.
     */
    private boolean moveToNext(int position) {
        // Removal keeps position fixed, so each retry tries the entry that slid into the same
        // index; three unreadable files in a row leave an empty list and ok false.
        boolean ok=false;
        while(!ok&&position<tracks.size()) {
            try {
                decoder=new MP3Decoder(getRealPathFromURI(tracks.get(position).uri));
                ok=true;
        
            }
            catch (IllegalArgumentException ex) {
                String path=getRealPathFromURI(tracks.get(position).uri);
                // Without readable storage the file is not at fault, so the track stays.
                if(path.isEmpty()) break;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Не удалось открыть файл: "+ path, Toast.LENGTH_SHORT).show();
                    }
                });
        
        
                tracks.remove(position);
            }
    
        }
        // When nothing opened, both indexes are set to the last entry (-1 for an empty list), and
        // MessageHandler gets "stop" followed by that entry's title.
        if(!ok) {
            MessageHandler.getInstance().invoke("stop", null);
            positionInTracks=tracks.size()-1;
            decoderPositionInTracks=tracks.size()-1;
            Bundle bundle=new Bundle();
            if(tracks.size()>0) {
                bundle.putString("song", tracks.get(positionInTracks).title);
                bundle.putString("artist", tracks.get(positionInTracks).artist);
        
            } else {
        
                bundle.putString("song", "");
                bundle.putString("artist", "");
            }
            MessageHandler.getInstance().invoke("track", bundle);
        }
        return ok;
    }
    
    /**
     * position/176400 is integer division, so a position below 4 × 176400 = 705600 bytes moves to
     * the previous track and a larger one restarts the current track. At index 0 the index stays
     * 0, so the first track restarts.
     */
    public void prev() {
        boolean played=isPlaying;
        synchronized (lock) {
            
            
            if(tracks!=null&&positionInTracks<tracks.size()) {
                stop();
                if(position/176400<=3) {
                    position=0;
                    decoderPosition=0;
                    forward.clear();
                    reverse.clear();
                    
                    positionInTracks--;
                    if(positionInTracks<0) {
                        positionInTracks=0;
                    }
                    decoderPositionInTracks=positionInTracks;
                    
                    Bundle bundle=new Bundle();
                    if(tracks.size()>0) {
                        bundle.putString("song", tracks.get(positionInTracks).title);
                        bundle.putString("artist", tracks.get(positionInTracks).artist);
                    } else {
                        
                        bundle.putString("song", "");
                        bundle.putString("artist", "");
                    }
                    MessageHandler.getInstance().invoke("track", bundle);
                    moveToNext(decoderPositionInTracks);
                    
                    
                    
                    
                    trackRates.put(decoderPositionInTracks, decoder.getRate());
                    
                } else {
                    
                    
                    // Restarting in place keeps the decoder and the index; zeroing both cursors
                    // and emptying the queues makes the next decoder seek to byte 0.
                    position=0;
                    decoderPosition=0;
                    forward.clear();
                    reverse.clear();
                    
                }
            }
            
            
        }
        if(played) play();
    }
    
    /**
     * Restarts both threads with a forward player at speed 4. If playback was on, stop has cleared
     * isWing, so the wind runs as fast playback with sound; from pause, isWing is set again while
     * isPlaying stays false, and the player mutes it.
     */
    public void ffd() {
        synchronized (lock) {
            isWing=true;
            if(tracks!=null&&positionInTracks<tracks.size()) {
                
                if(isPlaying) {
                    stop();
                    isPlaying=true;
                } else {
                    // Threads of a wind already running are stopped too.
                    stop();
                    isWing=true;
                }
        
                // init runs after stop, so the new decoder starts from the track the previous
                // player reached.
                init();
                try {
            
                    decoderThread=new DecodingThread();
                    playerThread=new PlayerThread(4.0f);
            
                    decoderThread.start();
                    playerThread.start();
            
                }
        
                catch (Exception e) {
            
                    e.printStackTrace();
                }
            }
        }
        
    }
    
    /**
     * Works like ffd but runs both threads backwards: the decoder adds earlier audio to reverse
     * and the player drains it from the head.
     */
    public void rwd() {
        synchronized (lock) {
            isWing=true;
            if(tracks!=null&&positionInTracks<tracks.size()) {
        
                if(isPlaying) {
                    stop();
                    isPlaying=true;
                } else {
                    stop();
                    isWing=true;
                }
        
                init();
                try {
            
                    decoderThread=new DecodingThread(false);
                    playerThread=new PlayerThread(4.0f, false);
            
                    decoderThread.start();
                    playerThread.start();
            
                }
        
                catch (Exception e) {
            
                    e.printStackTrace();
                }
            }
        }
        
    }
    
    
    
    
    /**
     * Clearing both flags ends the threads' loops, interrupt wakes any sleep, and join waits for
     * each thread to end, the player first. Queues and positions are kept, and the next decoder
     * counts the queued chunks, so a later play continues after them without decoding them again.
     */
    public void stop() {
        synchronized (lock) {
            isPlaying=false;
            isWing=false;
            if(playerThread!=null) {
                playerThread.interrupt();
                try {
                    playerThread.join();
            
            
            
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                playerThread=null;
            }
    
    
    
            if(decoderThread!=null) {
                decoderThread.interrupt();
                try {
                    decoderThread.join();
            
            
            
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                decoderThread=null;
            }
        }
        
    }
    
    /**
     * Reads the "_data" column of the first row the content resolver returns for the uri. When
     * MainActivity reports that storage is not accessible it returns an empty string, and the
     * callers then keep the track instead of dropping it.
     */
    public String getRealPathFromURI(Uri contentUri) {
        if(MainActivity.isStorageAccessible(context)) {
            String[] proj={"_data"};
            Cursor cursor=context.getContentResolver().query(contentUri, proj, null, null, null);
            int columnIndex=cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            String path=cursor.getString(columnIndex);
            cursor.close();
            return path;
        }
        return "";
    }
    
    
    
    
    /**
     * The producer thread: direction true decodes forward into forward, and false decodes
     * backwards into reverse. Each outer pass rebuilds the cursor from the player's state and the
     * queued chunks, then decodes until the track ends or both flags clear.
     */
    public class DecodingThread extends Thread {
        
        
        
        public DecodingThread() {
            direction=true;
        }
    
        public DecodingThread(boolean d) {
            direction=d;
        }
        
        
        boolean direction;
        
        @Override
        public void run() {
            if(direction) {
    
            
                while(isPlaying||isWing) {
            
                    // Starts at the player's cursor and walks every chunk still queued: each chunk
                    // moves the cursor past its bytes, and each end marker resets it to 0 and
                    // opens the next track. For example, position 1000 with queued chunks of 400
                    // and 600 gives 2000.
                    decoderPositionInTracks=positionInTracks;
                    decoderPosition=position;
                
                    for(int i=0; i<forward.size(); i++) {
                        if(forward.get(i).length==1&&forward.get(i)[0]==(byte)(-1)) {
                        
                            decoderPosition=0;
                        
                        
                            decoderPositionInTracks++;
                        
                            // Past the last track there is nothing left to decode, and the check
                            // after the loop ends the thread.
                            if(decoderPositionInTracks>=tracks.size()) {
                            
                                break;
                            }
                            moveToNext(decoderPositionInTracks);
                    
                            trackRates.put(decoderPositionInTracks, decoder.getRate());
                        } else {
                        
                            decoderPosition+=forward.get(i).length;
                        }
                    
                    
                    }
                
                    if(decoderPositionInTracks>=tracks.size()) {
                        break;
                    }
                
                // Переход на заданую позицией
                    decoder.seekTo(decoderPosition/4);
                
                
                
                    // The seek above takes decoderPosition/4, so byte 2000 becomes 500. Decoding
                    // writes through a short view, which leaves this buffer's own position at 0,
                    // so bytes.get later copies from its start.
                    ByteBuffer bytes=ByteBuffer.allocateDirect(32768);
                
                    while(true) {
                    
                    
                        // A read of 0 or less, or a stop, ends the track. While forward holds
                        // BUFFER_SIZE chunks the thread waits in 100 ms steps, which limits how
                        // far decoding runs ahead of playback.
                        int decoded=decoder.readSamples(bytes.asShortBuffer());
                        if(decoded>0&&(isPlaying||isWing)) {
                            while((forward.size()>=BUFFER_SIZE)&&(isPlaying||isWing)) {
                                try {
                                    sleep(100);
                                
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        
                            // The chunk holds only the decoded bytes, so a track's last, partial
                            // read adds no padding.
                            byte[] tmpBytes=new byte[decoded*2];
                            bytes.get(tmpBytes);
                        
                            forward.add(tmpBytes);
                        
                            // Each decoded unit is two bytes, so the cursor advances by decoded*2,
                            // the size of the queued chunk.
                            decoderPosition+=(decoded*2);
                            // bytes.get has moved the buffer's position, so a fresh buffer is
                            // needed for the next read.
                            bytes=ByteBuffer.allocateDirect(32768);
                        } else {
                        
                            break;
                        }
                    
                    }
                    // No marker is added after a stop; otherwise the next decoder would count a
                    // track change that never played.
                    if(isPlaying||isWing) {
                    
                        // Маркер конца трека
                        byte[] b={(byte)(-1)};
                    
                        forward.add(b);
                    }
                
                
                
                
                }
            } else {
            
                // The reverse producer: the cursor starts at the player's position and steps back
                // past every chunk in reverse, the played history, so decoding resumes just before
                // it.
                while(isPlaying||isWing) {
                    decoderPositionInTracks=positionInTracks;
                    decoderPosition=position;
                
                
                    // On the last track, with an end marker at the head of forward, the player had
                    // reached the end of the list. The track is reopened and seeked to its end,
                    // and that length is recorded so the rewind starts there.
                    if(decoderPositionInTracks==tracks.size()-1) {
                        if(forward.size()>0) {
                            if(forward.get(0).length==1&&forward.get(0)[0]==(byte)(-1)) {
                                decoderPosition=0;
                            
                                moveToNext(decoderPositionInTracks);
                                trackRates.put(decoderPositionInTracks, decoder.getRate());
                            
                                decoderPosition=decoder.seekToEnd(8192)*4;
                            
                                lastTrackLength=decoderPosition;
                            }
                        }
                    }
                
                    for(int i=0; i<reverse.size(); i++) {
                    
                        // An end marker in the history means the chunks past it belong to the
                        // previous track. The index steps back, that track is opened, and the
                        // cursor is set to its end, which is also stored as lastTrackLength for
                        // the player.
                        if(reverse.get(i).length==1&&reverse.get(i)[0]==(byte)(-1)) {
                        
                        
                        
                            decoderPositionInTracks--;
                        
                            if(decoderPositionInTracks<0) {
                            
                                break;
                            }
                            if(decoderPosition>=0)
                            {
                                decoderPosition=0;
                            }
                        
                        
                            boolean ok=false;
                            // Files that fail to open are dropped from the list, and the next one
                            // at the same index is tried; without readable storage none is dropped.
                            while(!ok&&decoderPositionInTracks<tracks.size()) {
                                try {
                                    decoder=new MP3Decoder(getRealPathFromURI(tracks.get(decoderPositionInTracks).uri));
                                    ok=true;
                                } catch (IllegalArgumentException e) {
                                    String path=getRealPathFromURI(tracks.get(decoderPositionInTracks).uri);
                                    if(path.isEmpty()) break;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "Не удалось открыть файл: "+ path, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                
                                    tracks.remove(decoderPositionInTracks);
                                }
                            }
                            if(!ok){
                                MessageHandler.getInstance().invoke("stop", null);
                            }
                        
                            trackRates.put(decoderPositionInTracks, decoder.getRate());
                            decoderPosition=decoder.seekToEnd(8192)*4;
                            lastTrackLength=decoderPosition;
                        } else {
                            decoderPosition-=reverse.get(i).length;
                        }
                    
                    }
                
                    // Before the first track there is nothing left, so the thread ends.
                    if(decoderPositionInTracks<0) {
                    
                        break;
                    }
                
                
                    // Each pass seeks to the cursor, reads one chunk and steps back by its decoded
                    // length, so chunks are queued newest to oldest while each still plays
                    // forwards inside. The whole 32768-byte buffer is stored, because only the
                    // short view advanced. The thread waits in 10 ms steps while reverse is full.
                    while((isPlaying||isWing)&&decoderPosition>=0) {
                        while((reverse.size()>=BUFFER_SIZE)&&(isPlaying||isWing)) {
                            try {
                                sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    
                        decoder.seekTo(decoderPosition/4);
                        ByteBuffer bytes=ByteBuffer.allocateDirect(32768);
                        int decoded=decoder.readSamples(bytes.asShortBuffer());
                    
                        byte[] tmpBytes=new byte[bytes.remaining()];
                        bytes.get(tmpBytes);
                    
                    
                        reverse.add(tmpBytes);
                    
                        decoderPosition-=decoded*2;
                    
                    }
                    if(isPlaying||isWing) {
                    
                        byte[] b={(byte)(-1)};
                    
                        reverse.add(b);
                    }
                    
                }
            }
        }
    }
    
    /**
     * Chunk limit for both queues: the decoder waits when a queue reaches it, and the player trims
     * reverse back to it.
     */
    final public int BUFFER_SIZE=64;
    // The decoder and player threads change both queues at once, so each is a synchronized list.
    List<byte[]> forward=Collections.synchronizedList(new ArrayList<byte[]>(BUFFER_SIZE));
    List<byte[]> reverse=Collections.synchronizedList(new ArrayList<byte[]>(BUFFER_SIZE));
    
    /**
     * Sample rate of each opened track, keyed by its list index; the control methods and the
     * decoder write it, and the player reads it whenever it builds an audio device.
     */
    Map<Integer, Integer> trackRates=new HashMap<>();
    /**
     * The consumer thread moves chunks from the head of its direction's queue through Sonic to the
     * audio device; speed, pitch and rate all take the one constructor value.
     */
    public class PlayerThread extends Thread {
        
        public PlayerThread(float s) {
            speed=s;
            pitch=s;
            rate=s;
            direction=true;
        }
        
        public PlayerThread(float s, boolean d) {
            speed=s;
            pitch=s;
            rate=s;
            direction=d;
        }
        
        float speed;
        float pitch;
        float rate;
    
        boolean direction;
        
        
        AndroidAudioDevice device;
        
        /**
         * Opens a 2-channel device at rate r, retrying every 100 ms while the constructor throws
         * IllegalStateException, and returns a Sonic for the same rate with this thread's
         * settings. It is called again at each track change, so a track with another rate gets a
         * matching device.
         */
        public Sonic initSonic(int r){
            boolean ok=false;
            // The device of the previous track is released before a new one opens.
            if(device!=null) device.getTrack().release();
            while(!ok){
                try{
                    device=new AndroidAudioDevice(r, 2);
                    ok=true;
                }catch(IllegalStateException e){
                    try {
                        sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            
            }
    
            Sonic sonic=new Sonic(r, 2);
            sonic.setSpeed(speed);
            sonic.setPitch(pitch);
            sonic.setRate(rate);
            return sonic;
        }
    
        @Override
        public void run() {
            // modified grows on demand; currentBytes and tmpBytes are later just references to the
            // chunks taken from the queue.
            byte[] tmpBytes = new byte[32768];
            byte[] modified = new byte[32768];
            byte[] currentBytes = new byte[32768];
            int done = 0;
    
            // With no positive stored rate for the current track no device can be built, so the
            // thread ends at once without playing.
            if (trackRates != null && trackRates.containsKey(positionInTracks) && trackRates.get(positionInTracks) > 0) {
                Sonic sonic = initSonic(trackRates.get(positionInTracks));
                while (true) {
                    try {
                        if (direction) {
                            // Waits in 100 ms steps for a chunk and drops null heads. If playback
                            // stops during the wait, done becomes 0, which flushes Sonic and ends
                            // the loop.
                            while (forward.size() == 0) {
                                if (!isPlaying && !isWing) {
                                    break;
                                }
            
                                sleep(100);
                                while (forward.size() > 0) {
                                    if (forward.get(0) == null) {
                                        forward.remove(0);
                                    } else {
                                        break;
                                    }
                                }
                            }
            
                            if (forward.size() > 0) {
                                // At an end marker, playback on the last track ends with "stop".
                                // Otherwise the player moves to the next index, resets its
                                // position, reports the title and rebuilds Sonic and the device
                                // for that track's rate.
                                if (forward.get(0).length == 1 && forward.get(0)[0] == (byte) (-1)) {
                                    if (positionInTracks + 1 >= tracks.size()) {
            
                                        MessageHandler.getInstance().invoke("stop", null);
                                        break;
                                    }
            
                                    positionInTracks++;
                                    position = 0;
            
                                    Bundle bundle = new Bundle();
                                    bundle.putString("song", tracks.get(positionInTracks).title);
                                    bundle.putString("artist", tracks.get(positionInTracks).artist);
                                    MessageHandler.getInstance().invoke("track", bundle);
            
                                    // Изменяем параметры Sonic
            
                                    sonic = initSonic(trackRates.get(positionInTracks));
            
                                }
                                // The marker is then taken like audio and moved into reverse too,
                                // so the history keeps the track boundary that the reverse decoder
                                // counts.
                                tmpBytes = forward.get(0);
            
                                done = tmpBytes.length;
                                currentBytes = tmpBytes;
                                forward.remove(0);
            
                                // Played chunks go to the head of reverse, newest first, and the
                                // oldest is dropped once it passes BUFFER_SIZE; a rewind plays
                                // this history first.
                                reverse.add(0, tmpBytes);
            
                                if (reverse.size() > BUFFER_SIZE) {
                                    reverse.remove(reverse.size() - 1);
            
                                }
                                position += done;
    
                            } else {
                                done = 0;
                            }
                        } else {
            
            
                            while (reverse.size() == 0) {
                                if (!isPlaying && !isWing) {
                                    break;
                                }
            
                                sleep(100);
                                while (reverse.size() > 0) {
                                    if (reverse.get(0) == null) {
                                        reverse.remove(0);
                                    } else {
                                        break;
                                    }
                                }
                            }
                            if (reverse.size() > 0) {
            
            
                                while (reverse.size() > 0) {
                                    if (reverse.get(0) == null) {
                                        reverse.remove(0);
                                    } else {
                                        break;
                                    }
                                }
                                // (byte)0xFF equals (byte)-1, the same end marker. Crossing it
                                // backwards starts the previous track from its end:
                                // lastTrackLength if the decoder set it, used once, or else 176.4
                                // times that track's duration, so 1000 gives 176400.
                                if (reverse.get(0).length == 1 && reverse.get(0)[0] == (byte) (0xFF)) {
                                    if (positionInTracks <= 0) {
            
                                        MessageHandler.getInstance().invoke("stop", null);
                                        break;
                                    }
            
                                    positionInTracks--;
                                    if (lastTrackLength > 0) {
                                        position = lastTrackLength;
                                        lastTrackLength = 0;
                                    } else {
                                        position = (int) (176.4 * tracks.get(positionInTracks).duration);
                                    }
            
                                    Bundle bundle = new Bundle();
                                    bundle.putString("song", tracks.get(positionInTracks).title);
                                    bundle.putString("artist", tracks.get(positionInTracks).artist);
                                    MessageHandler.getInstance().invoke("track", bundle);
            
            
                                    sonic = initSonic(trackRates.get(positionInTracks));
            
            
                                }
            
                                // The chunk comes off the head, and position moves back by its
                                // length.
                                tmpBytes = reverse.get(0);
                                done = tmpBytes.length;
                                currentBytes = tmpBytes;
                                reverse.remove(0);
            
                                position -= done;
                            } else {
                                done = 0;
            
                            }
                        }
                    } catch(InterruptedException p){
                        p.printStackTrace();
                        break;
                    }
    
    
                    // A taken chunk is fed to Sonic; with none, flush pushes out what Sonic still
                    // holds before the loop ends.
                    if(done>0){
                        sonic.putBytes(currentBytes, done);
                    }else{
                        sonic.flush();
                    }
    
                    int available=sonic.availableBytes();
                    if (available>0)
                    {
                        // A too-small output array is replaced by one twice the needed size, so
                        // 40000 available bytes give 80000 and slightly larger later outputs fit
                        // without another allocation.
                        if(modified.length<available){
                            modified=new byte[available*2];
                        }
                        sonic.receiveBytes(modified, available);
    
                        // A wind started from pause is written at volume 0, so the position moves
                        // without sound.
                        if(isWing&&(!isPlaying)){
                            device.getTrack().setStereoVolume(0, 0);
                        }else{
                            device.getTrack().setStereoVolume(1, 1);
    
                        }
                        device.writeSamples(modified, available);
                    }
                    // The loop ends after an empty take or once both flags are clear.
                    if (done <= 0 || !(isPlaying || isWing)) break;
    
                }
                // After a rewind, forward holds audio decoded ahead of the old position, so it is
                // dropped; the next forward decoder then starts from the player's position.
                if(!direction) forward.clear();
                // The device is flushed and then released here; initSonic releases the previous
                // device in the same way at each track change.
                device.flush();
                device.getTrack().release();
            }
        }
    }
}
