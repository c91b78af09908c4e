/*
 * Stand-in for the Sonic speed changer that no registry serves: only the members that the player
 * calls. It resamples 16-bit little-endian PCM by linear interpolation, so the sound plays
 * speed x rate times faster (its pitch moves with it, as pitch x rate when pitch equals speed, the
 * one way the player sets them).
 */
package org.vinuxproject.sonic;

public class Sonic {
    private final int channels;
    private float speed = 1.0f;
    private float rate = 1.0f;
    private short[] input = new short[0];
    private int inputFrames;
    /** Read position in input frames; the fraction interpolates between two frames. */
    private double position;
    private short[] output = new short[0];
    private int outputSamples;

    public Sonic(int sampleRate, int numChannels) {
        channels = numChannels;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** The pitch follows speed x rate here, so there is nothing to keep. */
    public void setPitch(float pitch) {
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void putBytes(byte[] buffer, int lenBytes) {
        int frames = lenBytes / (2 * channels);
        input = grow(input, (inputFrames + frames) * channels);
        for (int i = 0; i < frames * channels; i++) {
            input[inputFrames * channels + i] = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
        }
        inputFrames += frames;
        process(false);
    }

    /** Pushes out what is left of the input. */
    public void flush() {
        process(true);
        inputFrames = 0;
        position = 0;
    }

    private void process(boolean last) {
        double step = speed * rate;
        while (position + 1 < inputFrames || (last && position < inputFrames)) {
            int i = (int) position;
            double fraction = position - i;
            output = grow(output, outputSamples + channels);
            for (int c = 0; c < channels; c++) {
                int a = input[i * channels + c];
                int b = i + 1 < inputFrames ? input[(i + 1) * channels + c] : a;
                output[outputSamples++] = (short) Math.round(a + (b - a) * fraction);
            }
            position += step;
        }
        int used = Math.min((int) position, inputFrames);
        System.arraycopy(input, used * channels, input, 0, (inputFrames - used) * channels);
        inputFrames -= used;
        position -= used;
    }

    private static short[] grow(short[] array, int size) {
        if (array.length >= size) {
            return array;
        }
        short[] bigger = new short[Math.max(size, array.length * 2)];
        System.arraycopy(array, 0, bigger, 0, array.length);
        return bigger;
    }

    public int availableBytes() {
        return outputSamples * 2;
    }

    /** Moves up to maxBytes of the output into buffer; returns how many bytes. */
    public int receiveBytes(byte[] buffer, int maxBytes) {
        int samples = Math.min(maxBytes / 2, outputSamples);
        for (int i = 0; i < samples; i++) {
            buffer[2 * i] = (byte) output[i];
            buffer[2 * i + 1] = (byte) (output[i] >> 8);
        }
        System.arraycopy(output, samples, output, 0, outputSamples - samples);
        outputSamples -= samples;
        return samples * 2;
    }
}
