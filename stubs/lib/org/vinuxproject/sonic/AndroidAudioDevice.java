/*
 * Stand-in for Sonic's AndroidAudioDevice, which no registry serves: only the members that the
 * player calls. A streaming AudioTrack for 16-bit PCM, started at once. A phone's streaming
 * AudioTrack blocks each write while it plays; the host's does not, so writeSamples waits as long
 * as the samples it wrote take to play.
 */
package org.vinuxproject.sonic;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AndroidAudioDevice {
    private final AudioTrack track;
    private final int bytesPerSecond;

    public AndroidAudioDevice(int sampleRate, int channels) {
        int format = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int size = AudioTrack.getMinBufferSize(sampleRate, format, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, format,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096), AudioTrack.MODE_STREAM);
        track.play();
        bytesPerSecond = sampleRate * channels * 2;
    }

    public AudioTrack getTrack() {
        return track;
    }

    public void writeSamples(byte[] samples, int length) {
        track.write(samples, 0, length);
        try {
            Thread.sleep(length * 1000L / bytesPerSecond);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void flush() {
        track.flush();
    }
}
