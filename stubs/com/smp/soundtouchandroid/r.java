// Stand-in for the player of the SoundTouch Android player (com.smp.soundtouchandroid), written
// from this app's calls; decodes and changes tempo and pitch through SoundProcessor (JLayer and
// TarsosDSP) and plays the result on an android.media.AudioTrack.
package com.smp.soundtouchandroid;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.function.Consumer;

/**
 * Plays one file with a tempo and pitch change that can be altered while playing. Run it on its
 * own thread: it decodes the file there, then waits for {@link #f0()}. Positions and the duration
 * are in microseconds of the input file, so they do not depend on the tempo. The listener is
 * called on the main thread.
 */
public class r implements Runnable {
    private final int id;
    private final String path;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();

    private volatile q listener;
    private volatile SoundProcessor processor;
    private volatile float tempo;
    private volatile float pitch;
    private volatile long startUs;
    private volatile boolean paused = true;
    private volatile boolean finished;
    private volatile boolean failed;

    // Used on the player thread only.
    private byte[] bytes = new byte[0];
    private int sampleRate;
    private long framesWritten;

    /**
     * @param id     handed back in {@link q#e(int)}
     * @param tempo  1.0 is the normal speed
     * @param pitch  pitch shift in semitones
     * @throws IOException if there is no file at path (a file that can't be decoded is reported
     *                     through {@link q#c()} instead)
     */
    public r(int id, String path, float tempo, float pitch) throws IOException {
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("no audio file at " + path);
        }
        this.id = id;
        this.path = path;
        this.tempo = tempo;
        this.pitch = pitch;
    }

    @Override
    public void run() {
        final SoundProcessor p;
        try {
            p = new SoundProcessor(path, tempo, pitch);
        } catch (IOException | RuntimeException e) {
            fail("can't read " + path + ": " + e.getMessage());
            return;
        }
        processor = p;
        if (finished) {
            return;
        }
        // Changes made while the file was being decoded.
        p.seekUs(startUs);
        p.setTempo(tempo);
        p.setPitchSemiTones(pitch);
        sampleRate = p.getSampleRate();
        post(l -> l.f(sampleRate, tempo, p.getDurationUs()));

        final AudioTrack track;
        try {
            // At least a quarter of a second of buffer.
            int size = Math.max(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), sampleRate / 2);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        } catch (RuntimeException e) {
            fail("no audio output: " + e.getMessage());
            return;
        }
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            fail("no audio output");
            return;
        }
        boolean ended;
        try {
            ended = p.run((samples, count) -> write(track, samples, count));
            if (ended) {
                drain(track);
            }
        } catch (RuntimeException e) {
            ended = false;
            post(l -> l.d(String.valueOf(e.getMessage())));
        } finally {
            track.release();
        }
        // The end is queued before B() turns true, so a caller that sees B() finds it queued.
        if (ended) {
            post(l -> l.e(id));
        }
        finished = true;
    }

    /** Starts or resumes playing. */
    public void f0() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    /** Pauses; {@link #f0()} resumes. */
    public void P() {
        paused = true;
    }

    /** Stops for good; the thread ends and {@link #B()} becomes true. */
    public void g0() {
        synchronized (lock) {
            finished = true;
            lock.notifyAll();
        }
        SoundProcessor p = processor;
        if (p != null) {
            p.stop();
        }
    }

    /** Ready to take commands: false once the file turned out unplayable. */
    public boolean k0() {
        return !failed;
    }

    /** Finished: the end was reached, or it was stopped, or it failed. */
    public boolean B() {
        return finished;
    }

    /** Paused (also before the first {@link #f0()}). */
    public boolean D() {
        return paused;
    }

    /** Current position in µs of the input; 0 until the file is decoded (or the position set). */
    public long q() {
        SoundProcessor p = processor;
        return p != null ? p.getPositionUs() : startUs;
    }

    /** Duration of the input in µs; 0 until the file is decoded. */
    public long k() {
        SoundProcessor p = processor;
        return p != null ? p.getDurationUs() : 0;
    }

    /** Moves to positionUs (µs of the input), clamped to the file. */
    public void T(long positionUs) {
        startUs = Math.max(0, positionUs);
        SoundProcessor p = processor;
        if (p != null) {
            p.seekUs(startUs);
        }
    }

    /** Sets the pitch shift in semitones. */
    public void a0(float semitones) {
        pitch = semitones;
        SoundProcessor p = processor;
        if (p != null) {
            p.setPitchSemiTones(semitones);
        }
    }

    /** Sets the tempo; 1.0 is the normal speed. */
    public void d0(float tempo) {
        this.tempo = tempo;
        SoundProcessor p = processor;
        if (p != null) {
            p.setTempo(tempo);
        }
    }

    public void Z(q listener) {
        this.listener = listener;
    }

    /** Sink of the processed audio, on the player thread: waits while paused, then plays. */
    private void write(AudioTrack track, short[] samples, int count) {
        if (paused && !finished) {
            track.pause();
            synchronized (lock) {
                while (paused && !finished) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
        if (finished) {
            return;
        }
        track.play();
        if (bytes.length < count * 2) {
            bytes = new byte[count * 2];
        }
        for (int i = 0; i < count; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        for (int off = 0; off < count * 2; ) {
            int n = track.write(bytes, off, count * 2 - off);
            if (n <= 0) {
                throw new IllegalStateException("AudioTrack.write returned " + n);
            }
            off += n;
        }
        framesWritten += count;
    }

    /** Waits (a few seconds at most) until the audio still in the track's buffer has been heard. */
    private void drain(AudioTrack track) {
        long deadline = System.nanoTime() + 3_000_000_000L;
        while (!finished && !paused && track.getPlaybackHeadPosition() < framesWritten
                && System.nanoTime() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void fail(String message) {
        failed = true;
        finished = true;
        post(l -> {
            l.d(message);
            l.c();
        });
    }

    /** Calls the listener on the main thread (the one set by then, as the app sets it late). */
    private void post(Consumer<q> call) {
        mainHandler.post(() -> {
            q l = listener;
            if (l != null) {
                call.accept(l);
            }
        });
    }
}
