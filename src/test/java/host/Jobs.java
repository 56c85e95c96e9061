package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fennero.voicechanger.ResultActivity;
import com.gallanex.activity.MainActivity;
import com.gallanex.fragment.HomeFragment;
import com.gallanex.util.AppConstants;
import com.google.android.material.tabs.TabLayout;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.showhappy.audio.music.voicechanger.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What the job tests share: the main looper, starting the app, its screens and the audio files they use. */
public final class Jobs {
    private Jobs() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds; fails after 20 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out", await(done, 20_000, Duration.ZERO));
    }

    /**
     * Idles the main looper, moving its clock on by tick each round (so the app's timed posts run;
     * Duration.ZERO: a plain idle), until done holds (then idles once more: true) or millis have
     * passed (false).
     */
    public static boolean await(BooleanSupplier done, long millis, Duration tick) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            if (tick.isZero()) idle();
            else shadowOf(Looper.getMainLooper()).idleFor(tick);
            Thread.sleep(20);
        }
        idle();
        return true;
    }

    /** The screen on top: the fragment in the main container. */
    public static Fragment top(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Starts the app with these files in the media store (added in this order, one second apart) and waits for home. */
    public static ActivityController<MainActivity> start(File... files) throws InterruptedException {
        for (int i = 0; i < files.length; i++) Host.addMediaFile(files[i], 1000 + i);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitHome(controller.get(), null);
        return controller;
    }

    /**
     * Waits (20 s) for a resumed home other than old whose three pages have their views; the lists
     * load on a background thread before home is shown.
     */
    public static HomeFragment awaitHome(FragmentActivity a, Fragment old) throws InterruptedException {
        assertTrue("home did not show", await(() -> {
            if (!(top(a) instanceof HomeFragment) || top(a) == old || !top(a).isResumed()) return false;
            for (int i = 0; i < 3; i++) {
                Fragment page = ((HomeFragment) top(a)).getPageFragment(i);
                if (page == null || page.getView() == null) return false;
            }
            return true;
        }, 20_000, Duration.ZERO));
        return (HomeFragment) top(a);
    }

    /** Selects a tab; returns the Open audio page's list, laid out. */
    public static RecyclerView tab(MainActivity a, int pos) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(pos).select();
        idle();
        RecyclerView list = a.findViewById(R.id.listAvaiableAudio);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    public static void back(MainActivity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Goes back to home and waits until no effect thread is left (it would make the next test's app busy). */
    public static void home(MainActivity a) throws InterruptedException {
        idle();
        while (!(top(a) instanceof HomeFragment)) back(a);
        await(() -> ResultActivity.effectThread == null || !ResultActivity.effectThread.isAlive());
    }

    /** Closes the app, which ends the effect screen's thread, and waits for that thread (later tests would see it as busy). */
    public static void close(ActivityController<?> controller) throws InterruptedException {
        if (controller != null) controller.pause().stop().destroy();
        idle();
        if (ResultActivity.effectThread != null) ResultActivity.effectThread.join(10_000);
    }

    /** The text of the TextView id under root, or null when there is none. */
    public static String text(View root, int id) {
        TextView v = root.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    /** The latest toast's text: the MessageToast's R.id.tvToast, or a plain toast's text. */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        TextView custom = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.tvToast);
        return custom != null ? custom.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** A file in the device's Music folder (beside the app's folder), where the Open audio tab's files go. */
    public static File music(String name) {
        File dir = new File(new File(AppConstants.audioFolder).getParentFile(), "Music");
        dir.mkdirs();
        return new File(dir, name);
    }

    /** Writes a file in the Music folder. */
    public static File write(String name, byte[] bytes) throws IOException {
        File f = music(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    /** Silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono), 26.1 ms each, in the Music folder. */
    public static File mp3(String name, int frames) throws IOException {
        byte[] all = new byte[417 * frames];
        for (int i = 0; i < all.length; i += 417) {
            all[i] = (byte) 0xFF; all[i + 1] = (byte) 0xFB; all[i + 2] = (byte) 0x90; all[i + 3] = (byte) 0xC0;
        }
        return write(name, all);
    }

    /**
     * Writes a mono sine tone of hz (0: silence) and the given length: for a .mp3 name a 44.1 kHz
     * MP3 at 128 kbit/s through the app's encoder, else a 16-bit 8 kHz WAV.
     */
    public static File tone(File f, double seconds, double hz) throws IOException {
        boolean mp3 = f.getName().endsWith(".mp3");
        int rate = mp3 ? 44100 : 8000;
        short[] pcm = new short[(int) Math.round(rate * seconds)];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (12000 * Math.sin(2 * Math.PI * hz * i / rate));
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (mp3) {
                AndroidLame lame = new LameBuilder().i(rate).l(128).a();
                byte[] buf = new byte[7200 + pcm.length * 2];
                out.write(buf, 0, lame.encode(pcm, pcm, pcm.length, buf));
                out.write(buf, 0, lame.flush(buf));
                lame.close();
            } else {
                int n = pcm.length * 2;
                ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
                b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                        .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                        .put("data".getBytes()).putInt(n);
                for (short s : pcm) b.putShort(s);
                out.write(b.array());
            }
        }
        return f;
    }

    /** Decodes an MP3 (its first channel): {seconds, frequency from the zero crossings of its middle half}. */
    public static double[] decode(File mp3) throws Exception {
        short[] pcm = new short[1 << 16];
        int n = 0;
        int rate = 0;
        try (InputStream stream = new BufferedInputStream(new FileInputStream(mp3))) {
            Bitstream in = new Bitstream(stream);
            Decoder decoder = new Decoder();
            for (Header h; (h = in.readFrame()) != null; in.closeFrame()) {
                SampleBuffer b = (SampleBuffer) decoder.decodeFrame(h, in);
                rate = b.getSampleFrequency();
                for (int i = 0; i < b.getBufferLength(); i += b.getChannelCount()) {
                    if (n == pcm.length) pcm = Arrays.copyOf(pcm, n * 2);
                    pcm[n++] = b.getBuffer()[i];
                }
            }
        }
        int first = -1, last = -1, crossings = 0;
        for (int i = n / 4; i < 3 * n / 4; i++) {
            if ((pcm[i - 1] < 0) != (pcm[i] < 0)) {
                if (first < 0) first = i;
                last = i;
                crossings++;
            }
        }
        return new double[]{n / (double) rate, (crossings - 1) / 2.0 * rate / (last - first)};
    }
}
