// Host's side (what a device provides) for tests and the start: a microphone that hears a steady sine tone.
package host;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * AudioRecord source: a sine tone (default 440 Hz, half of full scale) at the recorder's own sample
 * rate and channel count, paced to real time: reads block until the requested frames would have
 * been captured since the first read, as a real microphone does. Robolectric asks for the source on
 * every read, so each recorder keeps its one source (tone phase and clock).
 */
final class ToneMicrophone implements ShadowAudioRecord.AudioRecordSourceProvider {
    static final double DEFAULT_HZ = 440;
    static volatile double frequencyHz = DEFAULT_HZ;

    private final Map<AudioRecord, Source> sources = new WeakHashMap<>();

    @Override
    public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        return sources.computeIfAbsent(record, r ->
                new Source(r.getSampleRate(), Math.max(1, r.getChannelCount()), r.getAudioFormat()));
    }

    private static final class Source implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private final int channels;
        private final int encoding;
        private double phase;
        private long framesDelivered;
        private long startNanos = -1;

        Source(int rate, int channels, int encoding) {
            this.rate = rate > 0 ? rate : 44100;
            this.channels = channels;
            this.encoding = encoding;
        }

        /** Next sample in [-0.5, 0.5]. */
        private double next() {
            double s = 0.5 * Math.sin(phase);
            phase += 2 * Math.PI * frequencyHz / rate;
            if (phase > 2 * Math.PI) phase -= 2 * Math.PI;
            return s;
        }

        /** Blocks until `frames` more frames would have reached a real microphone. */
        private void pace(int frames) {
            if (startNanos < 0) startNanos = System.nanoTime();
            framesDelivered += frames;
            long due = startNanos + framesDelivered * 1_000_000_000L / rate;
            long wait;
            while ((wait = due - System.nanoTime()) > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            int frames = size / channels;
            for (int f = 0; f < frames; f++) {
                short s = (short) Math.round(next() * 32767);
                for (int c = 0; c < channels; c++) data[offset + f * channels + c] = s;
            }
            pace(frames);
            return frames * channels;
        }

        @Override
        public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
            int frames = size / channels;
            for (int f = 0; f < frames; f++) {
                float s = (float) next();
                for (int c = 0; c < channels; c++) data[offset + f * channels + c] = s;
            }
            pace(frames);
            return frames * channels;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            boolean eightBit = encoding == AudioFormat.ENCODING_PCM_8BIT;
            int bytesPerFrame = (eightBit ? 1 : 2) * channels;
            int frames = size / bytesPerFrame;
            int i = offset;
            for (int f = 0; f < frames; f++) {
                double s = next();
                for (int c = 0; c < channels; c++) {
                    if (eightBit) {
                        data[i++] = (byte) (128 + Math.round(s * 127));
                    } else {
                        short v = (short) Math.round(s * 32767);
                        data[i++] = (byte) v;
                        data[i++] = (byte) (v >> 8);
                    }
                }
            }
            pace(frames);
            return frames * bytesPerFrame;
        }

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
            byte[] bytes = new byte[Math.min(size, buffer.remaining())];
            int n = readInByteArray(bytes, 0, bytes.length, blocking);
            buffer.duplicate().put(bytes, 0, n);
            return n;
        }
    }
}
