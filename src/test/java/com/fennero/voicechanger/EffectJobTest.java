package com.fennero.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gallanex.activity.MainActivity;
import com.gallanex.fragment.HomeFragment;
import com.gallanex.fragment.PlayFileFragment;
import com.gallanex.util.AppConstants;
import com.gallanex.util.MediaFiles;
import com.gallanex.util.VoiceEffects;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.showhappy.audio.music.voicechanger.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import host.Host;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The effect screen, opened on a 2 s tone from the Open audio tab: preview, save, refused names, cancel. */
@RunWith(RobolectricTestRunner.class)
public class EffectJobTest {
    private final File folder = new File(AppConstants.audioFolder);
    private ActivityController<MainActivity> controller;
    private MainActivity act;
    private HomeFragment home;
    private RecyclerView effects;

    @Before
    public void setUp() throws Exception {
        Host.install();
        File input = new File(folder.getParentFile(), "Music/tone.mp3");
        writeTone(input, 2);
        Host.addMediaFile(input, 1000);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        act = controller.get();
        await(() -> top() instanceof HomeFragment && ((HomeFragment) top()).getPageFragment(2) != null);
        home = (HomeFragment) top();
        RecyclerView open = home.getPageFragment(2).getView().findViewById(R.id.listAvaiableAudio);
        await(() -> open.getChildCount() > 0);
        open.getChildAt(0).findViewById(R.id.viewEffectAudio).performClick();
        await(() -> top() instanceof ResultActivity && top().isResumed());
        effects = top().getView().findViewById(R.id.listTypeVoice);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        if (ResultActivity.effectThread != null) ResultActivity.effectThread.join(5000);
    }

    @Test
    public void previewsAndSavesAnEffectThatOpensOnThePlayScreen() throws Exception {
        assertEquals("tone", text(top().getView(), R.id.tvNameDetail));
        assertEquals(26, effects.getAdapter().getItemCount());
        assertEquals(R.drawable.ic_equalizer, icon(row(0), R.id.ivSave));
        assertEquals(R.drawable.ic_save, icon(row(1), R.id.ivSave));

        row(3).performClick(); // a row tap previews: that row alone is checked
        idle();
        assertEquals(R.drawable.ic_play_change, icon(row(3), R.id.ivPlay));
        assertEquals(R.drawable.ic_pause_change, icon(row(2), R.id.ivPlay));
        assertEquals(1, VoiceEffects.effects.stream().filter(e -> e.checked).count());
        Thread.sleep(350); // the adapter drops taps within 300 ms
        row(3).findViewById(R.id.ivPlay).performClick(); // tapping again stops it
        idle();
        assertEquals(R.drawable.ic_pause_change, icon(row(3), R.id.ivPlay));
        assertFalse(VoiceEffects.effects.get(3).checked);

        Thread.sleep(350);
        Dialog nameDialog = openNameDialog(2);
        EditText name = nameDialog.findViewById(R.id.edt_input_name);
        assertTrue(name.getText().toString(), name.getText().toString().matches("\\d{4}(_\\d\\d){5}_Chipmunk"));
        name.setText("test one");
        nameDialog.findViewById(R.id.tv_next).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        await(() -> top() instanceof PlayFileFragment);

        assertFalse(progress.isShowing());
        assertEquals(100, progress.getProgress());
        File out = new File(folder, "test one.mp3");
        assertTrue(toast(), toast().startsWith(act.getString(R.string.create_file_voice_change)));
        assertEquals(2.0, decodedSeconds(out), 0.2);
        try (Cursor c = act.getContentResolver().query(MediaFiles.getAudioUri(), null, "_data = ?", new String[]{out.getPath()}, null)) {
            assertEquals(1, c.getCount());
        }
        RecyclerView saved = home.getPageFragment(0).getView().findViewById(R.id.listSaveAudio);
        saved.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        saved.layout(0, 0, 1080, 4000);
        boolean listed = false;
        for (int i = 0; i < saved.getChildCount(); i++) {
            listed |= "test one.mp3".equals(text(saved.getChildAt(i), R.id.tvNameAudio));
        }
        assertTrue("saved list shows the file", listed);

        View play = top().getView();
        assertEquals("test one.mp3", text(play, R.id.tvNamePlay));
        assertEquals("00:02", text(play, R.id.tvTimePlay));
        play.findViewById(R.id.ivPlayPlay).performClick();
        assertEquals(R.drawable.ic_play_audio, icon(play, R.id.ivPlayPlay));
        play.findViewById(R.id.ivPlayPlay).performClick();
        assertEquals(R.drawable.ic_pause_audio, icon(play, R.id.ivPlayPlay));
        act.onBackPressed();
        idle();
        assertTrue(top() instanceof ResultActivity);
    }

    @Test
    public void refusesANameWithASpecialCharacterAndAnExistingName() throws Exception {
        File taken = new File(folder, "taken.mp3");
        Files.write(taken.toPath(), new byte[]{1, 2, 3});
        Set<String> before = new HashSet<>(List.of(folder.list()));
        String[][] cases = {{"a#b", act.getString(R.string.file_can_not_contain_special_character)},
                {"taken", act.getString(R.string.file_name_is_exist)}};
        for (String[] c : cases) {
            Dialog nameDialog = openNameDialog(1);
            ((EditText) nameDialog.findViewById(R.id.edt_input_name)).setText(c[0]);
            nameDialog.findViewById(R.id.tv_next).performClick();
            Thread.sleep(350); // time for a save to write, and the adapter's 300 ms tap window
            idle();
            assertEquals(c[1], toast());
            assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertEquals(before.size(), folder.list().length);
        }
        assertEquals(3, taken.length());
    }

    @Test
    public void cancelStopsTheSaveAndLeavesNoFile() throws Exception {
        Set<String> before = new HashSet<>(List.of(folder.list()));
        Dialog nameDialog = openNameDialog(4);
        ((EditText) nameDialog.findViewById(R.id.edt_input_name)).setText("test two");
        nameDialog.findViewById(R.id.tv_next).performClick();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> !ShadowDialog.getLatestDialog().isShowing() && !ResultActivity.libIsRunning);
        Thread.sleep(300); // a save not stopped would have ended by now
        idle();
        assertTrue(top() instanceof ResultActivity);
        assertEquals(before, new HashSet<>(List.of(folder.list())));
        assertFalse(new File(folder, "test two.mp3").exists());
    }

    private Dialog openNameDialog(int effect) {
        row(effect).findViewById(R.id.ivSave).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private View row(int position) {
        return effects.findViewHolderForAdapterPosition(position).itemView;
    }

    private Fragment top() {
        return act.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    private static String text(View root, int id) {
        TextView v = root.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    private static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvToast)).getText().toString();
    }

    /** Writes a mono 440 Hz tone of the given length as MP3 through the app's encoder. */
    private static void writeTone(File f, double seconds) throws Exception {
        AndroidLame lame = new LameBuilder().i(44100).m(1).l(64).n(44100).a();
        short[] pcm = new short[(int) (44100 * seconds)];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
        byte[] buf = new byte[pcm.length + 100_000];
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        mp3.write(buf, 0, lame.encode(pcm, pcm, pcm.length, buf));
        mp3.write(buf, 0, lame.flush(buf));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), mp3.toByteArray());
    }

    private static double decodedSeconds(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            Bitstream bits = new Bitstream(in);
            Decoder decoder = new Decoder();
            long frames = 0;
            int rate = 1;
            for (Header h; (h = bits.readFrame()) != null; bits.closeFrame()) {
                SampleBuffer b = (SampleBuffer) decoder.decodeFrame(h, bits);
                frames += b.getBufferLength() / b.getChannelCount();
                rate = b.getSampleFrequency();
            }
            return (double) frames / rate;
        }
    }
}
