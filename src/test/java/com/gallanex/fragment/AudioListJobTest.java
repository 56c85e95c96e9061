package com.gallanex.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fennero.voicechanger.ResultActivity;
import com.gallanex.activity.MainActivity;
import com.gallanex.util.AppConstants;
import com.gallanex.util.AudioLibrary;
import com.google.android.material.tabs.TabLayout;
import com.showhappy.audio.music.voicechanger.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioListJobTest {
    static File dir;

    @Before
    public void setUp() {
        Host.install();
        dir = new File(new File(AppConstants.audioFolder).getParentFile(), "Music");
        dir.mkdirs();
    }

    /** A silent 8 kHz 16-bit mono WAV of the given length. */
    static File wav(String name, double seconds) throws Exception {
        int n = (int) Math.round(seconds * 16000);
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n);
        return write(name, b.array());
    }

    /** Silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono), 26.1 ms each. */
    static File mp3(String name, int frames) throws Exception {
        byte[] all = new byte[417 * frames];
        for (int i = 0; i < all.length; i += 417) {
            all[i] = (byte) 0xFF; all[i + 1] = (byte) 0xFB; all[i + 2] = (byte) 0x90; all[i + 3] = (byte) 0xC0;
        }
        return write(name, all);
    }

    static File write(String name, byte[] bytes) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static Fragment top(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Starts the app with these files in the media store (added in this order, one second apart). */
    static MainActivity start(File... files) throws Exception {
        for (int i = 0; i < files.length; i++) Host.addMediaFile(files[i], 1000 + i);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> top(a) instanceof HomeFragment && ((HomeFragment) top(a)).getPageFragment(2) != null);
        return a;
    }

    /** Selects a tab; returns the page's list, laid out. */
    static RecyclerView tab(MainActivity a, int pos) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(pos).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(R.id.listAvaiableAudio);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String toast() {
        return text(ShadowToast.getLatestToast().getView(), R.id.tvToast);
    }

    static void back(MainActivity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Goes back to home and waits until no effect thread is left (it would make the next test's app busy). */
    static void home(MainActivity a) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        while (!(top(a) instanceof HomeFragment)) back(a);
        await(() -> ResultActivity.effectThread == null || !ResultActivity.effectThread.isAlive());
    }

    @Test
    public void listsSearchesPreviewsAndOpensDeviceTracks() throws Exception {
        File m4a = write("clip.m4a", new byte[100]);
        registerDuration(m4a);
        MainActivity a = start(wav("song.wav", 2), mp3("voice memo.mp3", 120), wav("short.wav", 0.5), m4a);
        RecyclerView list = tab(a, 2);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("1", text(row, R.id.tvNumberAudio));
        assertEquals("voice memo", text(row, R.id.tvNameAudio));
        assertTrue(text(row, R.id.tvTimeAudio), text(row, R.id.tvTimeAudio).matches("00:03 +48\\.9 kB +mp3"));
        assertEquals("song", text(list.getChildAt(1), R.id.tvNameAudio));

        View page = ((HomeFragment) top(a)).getPageFragment(2).getView();
        EditText search = page.findViewById(R.id.edtSearch);
        search.setText("VO");
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("zz");
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_no_file).getVisibility());
        search.setText("");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, page.findViewById(R.id.tv_no_file).getVisibility());

        list.getChildAt(0).findViewById(R.id.viewCenter).performClick();
        tab(a, 2);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.viewWave).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // past the end of the file
        tab(a, 2);
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.viewWave).getVisibility());

        list.getChildAt(0).findViewById(R.id.viewEffectAudio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(a) instanceof ResultActivity);
        assertEquals("voice memo", text(top(a).getView(), R.id.tvNameDetail));
        home(a);
    }

    static void registerDuration(File f) {
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
    }

    @Test
    public void libraryKeepsExistingAudioOfAtLeastOneSecond() throws Exception {
        Host.addMediaFile(wav("one.wav", 1.0), 10);
        Host.addMediaFile(wav("under.wav", 0.999), 20);
        File gone = mp3("gone.mp3", 80);
        Host.addMediaFile(gone, 30);
        gone.delete();
        File flac = write("unread.flac", new byte[100]); // no duration in the store: read again from the file
        registerDuration(flac);
        Host.addMediaFile(flac, 40);
        ContentValues v = new ContentValues();
        v.put("_data", write("game.ogg", new byte[100]).getPath());
        v.put("mime_type", "application/ogg");
        v.put("duration", 5000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);

        AudioLibrary.loadTracks(RuntimeEnvironment.getApplication());
        assertEquals(2, AudioLibrary.tracks.size());
        assertEquals("unread", AudioLibrary.tracks.get(0).title);
        assertEquals("one", AudioLibrary.tracks.get(1).title);
    }

    @Test
    public void effectButtonRefusals() throws Exception {
        MainActivity a = start(wav("song.wav", 2));
        RecyclerView list = tab(a, 2);
        View effect = list.getChildAt(0).findViewById(R.id.viewEffectAudio);
        ResultActivity.libIsRunning = true;
        try {
            effect.performClick();
        } finally {
            ResultActivity.libIsRunning = false;
        }
        assertEquals(a.getString(R.string.voice_change_is_busy), toast());
        Thread.sleep(600);
        effect.performClick();
        assertEquals(a.getString(R.string.msg_not_support), toast()); // audio/x-wav is not accepted
        assertTrue(top(a) instanceof HomeFragment);

        tab(a, 1);
        a.findViewById(R.id.ivRecord).performClick();
        Host.runStartedServices();
        tab(a, 2);
        Thread.sleep(600);
        effect.performClick();
        assertEquals(a.getString(R.string.please_stop_recording), toast());
        tab(a, 1);
        a.findViewById(R.id.ivRecord).performClick();
        assertTrue(Host.awaitServicesStopped(20_000));
        Thread.sleep(500);
        home(a);
    }
}
