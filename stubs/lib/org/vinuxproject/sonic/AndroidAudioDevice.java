/*
 * Stand-in for Sonic's AndroidAudioDevice, which no registry serves: only the members that the
 * player calls. A streaming AudioTrack for 16-bit PCM, started at once.
 */
package org.vinuxproject.sonic;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AndroidAudioDevice {
    private final AudioTrack track;

    public AndroidAudioDevice(int sampleRate, int channels) {
        int format = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int size = AudioTrack.getMinBufferSize(sampleRate, format, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, format,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096), AudioTrack.MODE_STREAM);
        track.play();
    }

    public AudioTrack getTrack() {
        return track;
    }

    public void writeSamples(byte[] samples, int length) {
        track.write(samples, 0, length);
    }

    public void flush() {
        track.flush();
    }
}
