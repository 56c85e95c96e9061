// Stand-in for the save task of the SoundTouch Android player (com.smp.soundtouchandroid), written
// from this app's calls; decodes and changes tempo and pitch through SoundProcessor (JLayer and
// TarsosDSP) and writes an MP3 through the AndroidLame stand-in (jump3r).
package com.smp.soundtouchandroid;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Handler;
import android.os.Looper;

import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

/**
 * Writes one file with a tempo and pitch change to an MP3 file (mono, 128 kbps). Run it on its
 * own thread; it starts on {@link #f0()}. The listener is called on the main thread of ctx.
 */
public class t implements Runnable {
    private static final int BITRATE_KBPS = 128;

    /** Listener of the save task. */
    public interface a {
        /** The end of the input was reached; id is the one the task was made with. */
        void e(int id);

        /** The input can't be read (missing, not MP3 or WAV). a() follows. */
        void c();

        /** Done: true when the whole file was written, false when it was stopped by g0(). */
        void b(boolean completed);

        /** Progress: the task's id, the share of the input done (0..1) and its position in µs. */
        void f(int id, double progress, long positionUs);

        /** Something went wrong; message says what. */
        void d(String message);

        /** Saving failed. */
        void a();
    }

    private final int id;
    private final String inPath;
    private final String outPath;
    private final float tempo;
    private final float pitch;
    private final Handler mainHandler;
    private final Object lock = new Object();

    private volatile a listener;
    private volatile SoundProcessor processor;
    private volatile boolean started;
    private volatile boolean stopped;
    private volatile boolean finished;

    /**
     * @param tempo 1.0 is the normal speed
     * @param pitch pitch shift in semitones
     * @throws IOException if there is no file at inPath or no output path
     */
    public t(int id, String inPath, String outPath, float tempo, float pitch, Context ctx) throws IOException {
        if (inPath == null || !new File(inPath).isFile()) {
            throw new FileNotFoundException("no audio file at " + inPath);
        }
        if (outPath == null) {
            throw new IOException("no output path");
        }
        this.id = id;
        this.inPath = inPath;
        this.outPath = outPath;
        this.tempo = tempo;
        this.pitch = pitch;
        this.mainHandler = new Handler(ctx != null ? ctx.getMainLooper() : Looper.getMainLooper());
    }

    @Override
    public void run() {
        synchronized (lock) {
            while (!started && !stopped) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        final SoundProcessor p;
        try {
            p = stopped ? null : new SoundProcessor(inPath, tempo, pitch);
        } catch (IOException | RuntimeException e) {
            fail(true, "can't read " + inPath + ": " + e.getMessage());
            return;
        }
        processor = p;
        if (p == null || stopped) {
            finish(false);
            return;
        }
        AndroidLame lame = null;
        boolean ended;
        try (FileOutputStream out = new FileOutputStream(outPath)) {
            lame = new LameBuilder()
                    .i(p.getSampleRate())
                    .m(AudioFormat.CHANNEL_IN_MONO)
                    .l(BITRATE_KBPS)
                    .a();
            Writer writer = new Writer(p, lame, out);
            ended = p.run(writer);
            if (ended) {
                writer.flush();
            }
        } catch (IOException | RuntimeException e) {
            fail(false, "can't write " + outPath + ": " + e.getMessage());
            return;
        } finally {
            if (lame != null) {
                lame.close();
            }
        }
        if (ended) {
            long duration = p.getDurationUs();
            post(l -> l.f(id, 1.0, duration));
            post(l -> l.e(id));
        }
        finish(ended);
    }

    /** Starts the task (its thread must be running it). */
    public void f0() {
        synchronized (lock) {
            started = true;
            lock.notifyAll();
        }
    }

    /** Stops the task: B() is true at once, and it ends with b(false) unless already done. */
    public void g0() {
        synchronized (lock) {
            stopped = true;
            finished = true;
            lock.notifyAll();
        }
        SoundProcessor p = processor;
        if (p != null) {
            p.stop();
        }
    }

    /** Finished: written, stopped or failed. */
    public boolean B() {
        return finished;
    }

    public void l0(a listener) {
        this.listener = listener;
    }

    /** Encodes the processed audio to MP3 into out and reports the progress. */
    private final class Writer implements SoundProcessor.Sink {
        private final SoundProcessor input;
        private final AndroidLame lame;
        private final FileOutputStream out;
        private final long duration;
        private byte[] mp3 = new byte[8192];
        private int percent = -1;

        Writer(SoundProcessor input, AndroidLame lame, FileOutputStream out) {
            this.input = input;
            this.lame = lame;
            this.out = out;
            this.duration = Math.max(1, input.getDurationUs());
        }

        @Override
        public void write(short[] samples, int count) {
            // LAME's bound for one call: 1.25 bytes a sample plus 7200.
            int size = 7200 + count * 5 / 4;
            if (mp3.length < size) {
                mp3 = new byte[size];
            }
            store(lame.encode(samples, samples, count, mp3));
            long position = input.getPositionUs();
            int now = (int) (position * 100 / duration);
            if (now != percent) {
                percent = now;
                post(l -> l.f(id, position / (double) duration, position));
            }
        }

        void flush() {
            store(lame.flush(mp3));
        }

        private void store(int size) {
            try {
                out.write(mp3, 0, size);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private void finish(boolean completed) {
        finished = true;
        post(l -> l.b(completed));
    }

    private void fail(boolean unreadable, String message) {
        finished = true;
        post(l -> {
            if (unreadable) {
                l.c();
            }
            l.d(message);
            l.a();
        });
    }

    /** Calls the listener on the main thread. */
    private void post(Consumer<a> call) {
        mainHandler.post(() -> {
            a l = listener;
            if (l != null) {
                call.accept(l);
            }
        });
    }
}
