/*
 * Stand-in for the native libmpg decoder that no registry serves: only the members that the
 * player calls, decoding with javazoom's JLayer. Output is 16-bit stereo PCM, a mono stream
 * written to both channels, and the bytes behind the caller's buffer are little-endian.
 */
package nobleworks.libmpg;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class MP3Decoder {
    private final String path;
    private final int rate;
    private Bitstream bitstream;
    private Decoder decoder;
    /** Stereo samples of the last decoded MP3 frame not handed out yet. */
    private short[] pending = new short[0];
    private int pendingOffset;
    /** Sample frame (one sample of each channel) that the next read starts at. */
    private int frame;
    private int totalFrames = -1;

    public MP3Decoder(String path) {
        this.path = path;
        try {
            open();
            Header header = bitstream.readFrame();
            if (header == null) {
                throw new IllegalArgumentException("Not an MP3 stream: " + path);
            }
            rate = header.frequency();
            bitstream.unreadFrame();
        } catch (IOException | BitstreamException e) {
            throw new IllegalArgumentException("Cannot open " + path, e);
        }
    }

    private void open() throws IOException {
        if (bitstream != null) {
            try {
                bitstream.close();
            } catch (BitstreamException ignored) {
            }
        }
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        bitstream = new Bitstream(in);
        decoder = new Decoder();
        pending = new short[0];
        pendingOffset = 0;
        frame = 0;
    }

    public int getRate() {
        return rate;
    }

    /** Decodes the next MP3 frame into pending; false at the end of the stream. */
    private boolean decodeFrame() {
        try {
            Header header = bitstream.readFrame();
            if (header == null) {
                return false;
            }
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            bitstream.closeFrame();
            short[] samples = out.getBuffer();
            int length = out.getBufferLength();
            if (out.getChannelCount() == 1) {
                pending = new short[length * 2];
                for (int i = 0; i < length; i++) {
                    pending[2 * i] = samples[i];
                    pending[2 * i + 1] = samples[i];
                }
            } else {
                pending = new short[length];
                System.arraycopy(samples, 0, pending, 0, length);
            }
            pendingOffset = 0;
            return true;
        } catch (BitstreamException | DecoderException e) {
            return false;
        }
    }

    /** Fills the buffer with interleaved stereo samples; returns how many shorts, 0 at the end. */
    public int readSamples(ShortBuffer buffer) {
        boolean swap = buffer.order() != ByteOrder.LITTLE_ENDIAN;
        int written = 0;
        while (buffer.hasRemaining()) {
            if (pendingOffset >= pending.length && !decodeFrame()) {
                break;
            }
            int n = Math.min(buffer.remaining(), pending.length - pendingOffset);
            for (int i = 0; i < n; i++) {
                short s = pending[pendingOffset + i];
                buffer.put(swap ? Short.reverseBytes(s) : s);
            }
            pendingOffset += n;
            written += n;
        }
        frame += written / 2;
        return written;
    }

    /** Skips n 16-bit samples (n / 2 stereo frames). */
    public void skipSamples(int n) {
        seekTo(frame + n / 2);
    }

    /** Positions at the given sample frame. */
    public void seekTo(int target) {
        try {
            if (target < frame) {
                open();
            }
        } catch (IOException e) {
            return;
        }
        ShortBuffer scratch = ShortBuffer.allocate(8192);
        while (frame < target) {
            scratch.clear();
            scratch.limit((int) Math.min(scratch.capacity(), (target - frame) * 2L));
            if (readSamples(scratch) == 0) {
                break;
            }
        }
    }

    /** Positions n frames before the end, not below 0, and returns that frame. */
    public int seekToEnd(int n) {
        if (totalFrames < 0) {
            seekTo(Integer.MAX_VALUE);
            totalFrames = frame;
        }
        int target = Math.max(0, totalFrames - n);
        seekTo(target);
        return target;
    }
}
