// Part of the stand-in for the SoundTouch Android player (com.smp.soundtouchandroid), written from
// this app's calls: the decoding and tempo/pitch work shared by the player (r) and the writer (t).
// Decodes MP3 with JLayer and WAV by its header, and changes tempo with TarsosDSP's WSOLA and pitch
// with TarsosDSP's RateTransposer.
package com.smp.soundtouchandroid;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.AudioProcessor;
import be.tarsos.dsp.WaveformSimilarityBasedOverlapAdd;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.TarsosDSPAudioInputStream;
import be.tarsos.dsp.resample.RateTransposer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Holds one input file as mono 16-bit PCM and plays it through tempo and pitch change. Tempo,
 * pitch and position may be changed from other threads while {@link #run} is going.
 */
final class SoundProcessor {

    /** Receives the processed audio, on the thread that called {@link #run}. */
    interface Sink {
        void write(short[] samples, int count);
    }

    private short[] pcm = new short[1 << 16];
    private int length;
    private int sampleRate;

    private int position;
    // Silence read after the end, so the last input makes it through WSOLA's look-ahead.
    private int padding;
    // Input frames handed to TarsosDSP so far, padding not counted.
    private long delivered;
    private volatile boolean stopped;
    private float tempo;
    private float semitones;
    private WaveformSimilarityBasedOverlapAdd wsola;
    private RateTransposer transposer;

    /** Decodes path (MP3 or WAV, mixed down to mono). Throws IOException when it can't. */
    SoundProcessor(String path, float tempo, float semitones) throws IOException {
        this.tempo = tempo;
        this.semitones = semitones;
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            in.mark(12);
            byte[] head = new byte[12];
            int n = in.readNBytes(head, 0, 12);
            in.reset();
            if (n == 12 && tag(head, 0).equals("RIFF") && tag(head, 8).equals("WAVE")) {
                decodeWav(new DataInputStream(in));
            } else if (n >= 3 && (tag(head, 0).startsWith("ID3")
                    || ((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0))) {
                decodeMp3(in);
            } else {
                throw new IOException("not an MP3 or WAV file: " + path);
            }
        }
        if (length == 0 || sampleRate <= 0) {
            throw new IOException("no audio in " + path);
        }
    }

    int getSampleRate() {
        return sampleRate;
    }

    long getDurationUs() {
        return toUs(length);
    }

    /** Position in the input, in microseconds (input time, so it does not depend on tempo). */
    synchronized long getPositionUs() {
        return toUs(Math.min(position, length));
    }

    synchronized void seekUs(long positionUs) {
        long frame = positionUs * sampleRate / 1000000L;
        position = (int) Math.max(0, Math.min(length, frame));
    }

    /** 1.0 is the normal speed, 2.0 plays twice as fast at the same pitch. */
    synchronized void setTempo(float tempo) {
        this.tempo = tempo;
        applyParameters();
    }

    /** Pitch shift in semitones, without changing the tempo. */
    synchronized void setPitchSemiTones(float semitones) {
        this.semitones = semitones;
        applyParameters();
    }

    /** Makes {@link #run} return as soon as the block in hand is done. */
    void stop() {
        stopped = true;
    }

    /**
     * Plays the input from the current position to its end through the tempo and pitch change,
     * handing every processed block to sink. Returns true when the end of the input was reached,
     * false when {@link #stop} ended it early.
     */
    boolean run(final Sink sink) {
        AudioDispatcher dispatcher;
        synchronized (this) {
            wsola = new WaveformSimilarityBasedOverlapAdd(wsolaParameters());
            transposer = new RateTransposer(transposeFactor());
            dispatcher = new AudioDispatcher(new Source(), wsola.getInputBufferSize(), wsola.getOverlap());
            wsola.setDispatcher(dispatcher);
            padding = wsola.getInputBufferSize();
        }
        dispatcher.setZeroPadLastBuffer(true);
        dispatcher.addAudioProcessor(wsola);
        dispatcher.addAudioProcessor(transposer);
        dispatcher.addAudioProcessor(new AudioProcessor() {
            private short[] out = new short[0];
            private long counted;
            private double expected;
            private long produced;

            @Override
            public boolean process(AudioEvent event) {
                float[] in = event.getFloatBuffer();
                if (stopped) {
                    return false;
                }
                int count = in.length;
                synchronized (SoundProcessor.this) {
                    // The output due so far is the input handed on divided by the tempo. Once the
                    // padding is being read, the output is cut there, so that the silence added
                    // after the end does not lengthen it.
                    expected += (delivered - counted) / (double) tempo;
                    counted = delivered;
                    if (position > length) {
                        count = (int) Math.max(0, Math.min(count, Math.round(expected) - produced));
                    }
                }
                produced += count;
                if (out.length < count) {
                    out = new short[count];
                }
                for (int i = 0; i < count; i++) {
                    float v = Math.max(-1f, Math.min(1f, in[i]));
                    out[i] = (short) Math.round(v * 32767f);
                }
                if (count > 0) {
                    sink.write(out, count);
                }
                return true;
            }

            @Override
            public void processingFinished() {
            }
        });
        dispatcher.run();
        return !stopped;
    }

    // The pitch ratio p is made by stretching the time by p with WSOLA and then resampling by 1/p,
    // so WSOLA runs at tempo / p and the resampler at 1 / p.
    private double pitchRatio() {
        return Math.pow(2.0, semitones / 12.0);
    }

    private WaveformSimilarityBasedOverlapAdd.Parameters wsolaParameters() {
        return WaveformSimilarityBasedOverlapAdd.Parameters.musicDefaults(tempo / pitchRatio(), sampleRate);
    }

    private double transposeFactor() {
        return 1.0 / pitchRatio();
    }

    private void applyParameters() {
        if (wsola != null) {
            wsola.setParameters(wsolaParameters());
            transposer.setFactor(transposeFactor());
        }
    }

    private long toUs(long frames) {
        return frames * 1000000L / sampleRate;
    }

    /** The decoded input as TarsosDSP reads it: mono, 16-bit little-endian, from position on. */
    private final class Source implements TarsosDSPAudioInputStream {
        private final TarsosDSPAudioFormat format = new TarsosDSPAudioFormat(sampleRate, 16, 1, true, false);

        @Override
        public int read(byte[] b, int off, int len) {
            synchronized (SoundProcessor.this) {
                int frames = Math.min(len / 2, length + padding - position);
                if (stopped || frames <= 0) {
                    return -1;
                }
                for (int i = 0; i < frames; i++) {
                    short s = position + i < length ? pcm[position + i] : 0;
                    b[off + 2 * i] = (byte) s;
                    b[off + 2 * i + 1] = (byte) (s >> 8);
                }
                delivered += Math.max(0, Math.min(frames, length - position));
                position += frames;
                return frames * 2;
            }
        }

        @Override
        public long skip(long bytes) {
            synchronized (SoundProcessor.this) {
                int frames = (int) Math.max(0, Math.min(bytes / 2, length - position));
                position += frames;
                return frames * 2L;
            }
        }

        @Override
        public void close() {
        }

        @Override
        public TarsosDSPAudioFormat getFormat() {
            return format;
        }

        @Override
        public long getFrameLength() {
            return length;
        }
    }

    // ---- decoding ----

    private void decodeMp3(InputStream in) throws IOException {
        Bitstream bitstream = new Bitstream(in);
        Decoder decoder = new Decoder();
        try {
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                if (sampleRate == 0) {
                    sampleRate = frame.getSampleFrequency();
                }
                short[] samples = frame.getBuffer();
                int channels = frame.getChannelCount();
                for (int i = 0; i + channels <= frame.getBufferLength(); i += channels) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) {
                        sum += samples[i + c];
                    }
                    add(sum / channels);
                }
                bitstream.closeFrame();
            }
        } catch (JavaLayerException | RuntimeException e) {
            // A damaged frame ends the decoding; what came before it is kept.
            if (length == 0) {
                throw new IOException("can't decode MP3: " + e.getMessage(), e);
            }
        }
    }

    private void decodeWav(DataInputStream in) throws IOException {
        in.skipNBytes(12);
        int format = 0;
        int channels = 0;
        int bits = 0;
        long dataSize;
        while (true) {
            String id;
            long size;
            try {
                byte[] idBytes = new byte[4];
                in.readFully(idBytes);
                id = tag(idBytes, 0);
                size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
            } catch (EOFException e) {
                throw new IOException("WAV file has no data chunk");
            }
            if (id.equals("fmt ")) {
                format = Short.reverseBytes(in.readShort()) & 0xFFFF;
                channels = Short.reverseBytes(in.readShort());
                sampleRate = Integer.reverseBytes(in.readInt());
                in.skipNBytes(6);
                bits = Short.reverseBytes(in.readShort());
                in.skipNBytes(size - 16 + (size & 1));
            } else if (id.equals("data")) {
                dataSize = size;
                break;
            } else {
                in.skipNBytes(size + (size & 1));
            }
        }
        boolean isFloat = format == 3;
        if ((format != 1 && format != 3 && format != 0xFFFE) || channels < 1
                || (isFloat ? bits != 32 : bits != 8 && bits != 16 && bits != 24 && bits != 32)) {
            throw new IOException("unsupported WAV format " + format + ", " + bits + " bits");
        }
        int bytes = bits / 8;
        byte[] frame = new byte[bytes * channels];
        // Writers that stream leave the data size at 0 or 0xFFFFFFFF: then it runs to the end.
        long left = dataSize == 0 || dataSize == 0xFFFFFFFFL ? Long.MAX_VALUE : dataSize;
        for (; left >= frame.length; left -= frame.length) {
            if (in.readNBytes(frame, 0, frame.length) < frame.length) {
                break;
            }
            double sum = 0;
            for (int c = 0; c < channels; c++) {
                int o = c * bytes;
                if (isFloat) {
                    sum += Float.intBitsToFloat((frame[o] & 0xFF) | (frame[o + 1] & 0xFF) << 8
                            | (frame[o + 2] & 0xFF) << 16 | frame[o + 3] << 24);
                } else if (bytes == 1) {
                    sum += ((frame[o] & 0xFF) - 128) / 128.0;
                } else {
                    // Little-endian signed sample: the top byte carries the sign.
                    int v = frame[o + bytes - 1];
                    for (int k = bytes - 2; k >= 0; k--) {
                        v = v << 8 | (frame[o + k] & 0xFF);
                    }
                    sum += v / (double) (1L << (bits - 1));
                }
            }
            add((int) Math.round(Math.max(-1.0, Math.min(1.0, sum / channels)) * 32767));
        }
    }

    private void add(int sample) {
        if (length == pcm.length) {
            pcm = Arrays.copyOf(pcm, length * 2);
        }
        pcm[length++] = (short) sample;
    }

    private static String tag(byte[] b, int off) {
        return new String(b, off, Math.min(4, b.length - off), StandardCharsets.US_ASCII);
    }
}
