/*
 * Drives the custom pitch and tempo editor end to end under Robolectric. Each test writes a tone
 * file, opens it through the Open audio tab and effect row 0, then changes values through the
 * input dialogs and checks labels, toasts, pushed screens and the decoded output. The helpers
 * chain as openEditor, then typeValue or nameDialog, then save. Each helper idles the main looper
 * after a click, so dialogs and fragment transactions settle before the next step reads them.
 * setUp installs the host before starting the activity, and tearDown closes it so no effect-screen
 * thread carries into the next test.
 */
package com.gallanex.fragment;

import static host.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fennero.voicechanger.ResultActivity;
import com.gallanex.activity.MainActivity;
import com.gallanex.adapter.VoicePagerAdapter;
import com.gallanex.util.AppConstants;
import com.gallanex.util.MediaFiles;
import com.showhappy.audio.music.voicechanger.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The custom editor (effect row 0) plays and saves with a chosen pitch and tempo. */
@RunWith(RobolectricTestRunner.class)
public class CustomJobTest {
    /**
     * Poll step handed to await; because waiting moves the clock, the app's periodic UI ticks keep
     * firing while a condition is polled.
     */
    private static final Duration TICK = Duration.ofMillis(20); // awaits move the clock on: the app's 500 ms ticks run
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Must run before start so the activity comes up on the prepared host.
        Host.install();
        controller = start();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        close(controller); // ends the effect screen's native thread
    }

    @Test
    public void savesWithTempoAndPitchApplied() throws Exception {
        // A 2 s tone at 440 Hz is the baseline that every decoded duration and frequency below is
        // compared with.
        CustomFragment editor = openEditor(tone(new File(AppConstants.audioFolder, "custom_save_in.mp3"), 2, 440));
        typeValue(editor, R.id.iv_input_tempo, "200");
        assertEquals("Tempo: 200%", text(editor.getView(), R.id.tv_tempo));
        // 200% tempo halves the length and leaves pitch alone, so 2 s gives about 1.0 s (±0.2)
        // while the frequency stays near 440 Hz (±15).
        File fast = save(editor, "custom_t200");
        assertEquals(activity.getString(R.string.saved_file) + " : " + fast.getPath(), toast());
        Fragment top = top(activity);
        assertTrue(top instanceof PlayFileFragment);
        assertEquals("custom_t200.mp3", ((TextView) top.getView().findViewById(R.id.tvNamePlay)).getText().toString());
        // A finished save also enters the shared recordings list, matched here by full path.
        assertTrue(MediaFiles.recordings.stream().anyMatch(f -> fast.getPath().equals(f.path)));
        double[] m = decode(fast);
        assertEquals(1.0, m[0], 0.2);
        assertEquals(440, m[1], 15);

        activity.onBackPressed(); // back from the play screen to the editor
        idle();
        assertTrue(top(activity) == editor);
        // Resetting tempo to 100% first isolates pitch: +12 semitones doubles 440 Hz to 880 Hz
        // while the length stays at 2.0 s; the wider ±25 Hz allows for the higher tone.
        editor.getView().findViewById(R.id.iv_refresh_tempo).performClick();
        typeValue(editor, R.id.iv_input_pitch, "12");
        assertEquals("Pitch: +12.0", text(editor.getView(), R.id.tv_pitch));
        m = decode(save(editor, "custom_p12"));
        assertEquals(2.0, m[0], 0.2);
        assertEquals(880, m[1], 25);
    }

    @Test
    public void refusesBadValuesAndNamesAndCancelledSaveLeavesNoFile() throws Exception {
        CustomFragment editor = openEditor(tone(new File(AppConstants.audioFolder, "custom_refuse_in.mp3"), 2, 440));
        // None of these strings holds a digit, so each is refused with the same toast and the
        // label keeps its value.
        for (String bad : new String[]{"", ".", "-", "-."}) {
            typeValue(editor, R.id.iv_input_pitch, bad);
            assertEquals(activity.getString(R.string.please_input_value), toast());
        }
        typeValue(editor, R.id.iv_input_tempo, "-");
        assertEquals(activity.getString(R.string.please_input_value), toast());
        assertEquals("Pitch: +0.0", text(editor.getView(), R.id.tv_pitch));
        // Out-of-range input is clamped rather than refused: pitch to -12..+12, tempo to
        // 25%..250%.
        typeValue(editor, R.id.iv_input_pitch, "-99");
        assertEquals("Pitch: -12.0", text(editor.getView(), R.id.tv_pitch));
        typeValue(editor, R.id.iv_input_pitch, "99");
        assertEquals("Pitch: +12.0", text(editor.getView(), R.id.tv_pitch));
        typeValue(editor, R.id.iv_input_tempo, "999");
        assertEquals("Tempo: 250%", text(editor.getView(), R.id.tv_tempo));
        typeValue(editor, R.id.iv_input_tempo, "1");
        assertEquals("Tempo: 25%", text(editor.getView(), R.id.tv_tempo));
        editor.getView().findViewById(R.id.iv_refresh_pitch).performClick();
        editor.getView().findViewById(R.id.iv_refresh_tempo).performClick();
        assertEquals("Pitch: +0.0", text(editor.getView(), R.id.tv_pitch));
        assertEquals("Tempo: 100%", text(editor.getView(), R.id.tv_tempo));

        // The name dialog is prefilled with VC_, four digits and five two-digit groups separated
        // by underscores.
        assertTrue(nameDialog(editor).getText().toString().matches("VC_\\d{4}(_\\d\\d){5}"));
        File existing = new File(AppConstants.audioFolder, "custom_taken.mp3");
        // Pre-creating the file makes the second entry hit the "exists" refusal.
        existing.createNewFile();
        // Each pair holds a typed name and the resource name of the toast it must raise;
        // getIdentifier below turns that name into the string id.
        String[][] refused = {{"  ", "please_input_file_name"}, {"custom_taken", "file_name_is_exist"},
                {"a#b", "file_can_not_contain_special_character"}, {"a:b", "file_can_not_contain_special_character"}};
        for (String[] r : refused) {
            EditText name = nameDialog(editor);
            name.setText(r[0]);
            ShadowToast.reset();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_next).performClick();
            idle();
            int id = activity.getResources().getIdentifier(r[1], "string", activity.getPackageName());
            assertEquals(r[0], activity.getString(id), toast());
            // No progress dialog means no save was started for a refused name.
            assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }

        // Cancel in the saving dialog: no output is left and the editor stays.
        File out = new File(AppConstants.audioFolder, "custom_cancel.mp3");
        nameDialog(editor).setText("custom_cancel");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_next).performClick();
        ProgressDialog saving = (ProgressDialog) ShadowDialog.getLatestDialog();
        saving.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Polls every thread's stack for up to 20 s until no frame belongs to the named class, so
        // the file check below runs only after the writing thread has ended.
        assertTrue(await(() -> Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
                .noneMatch(e -> e.getClassName().equals("com.smp.soundtouchandroid.t")), 20_000, TICK)); // writer ended
        idle();
        assertFalse(saving.isShowing());
        assertFalse(out.exists());
        assertTrue(top(activity) == editor);

        editor.getView().findViewById(R.id.ivNavi).performClick(); // header back: effect screen again
        idle();
        assertTrue(top(activity) instanceof ResultActivity);
    }

    @Test
    public void playsToTheEndAndRefusesUnreadableFile() throws Exception {
        CustomFragment editor = openEditor(tone(new File(AppConstants.audioFolder, "custom_play_in.mp3"), 2, 440));
        SeekBar time = editor.getView().findViewById(R.id.seekbar_time_play);
        ImageView play = editor.getView().findViewById(R.id.iv_play);
        // The end label shows the 2 s length before playback starts.
        assertEquals("00:02", text(editor.getView(), R.id.tv_run_end));
        play.performClick();
        assertTrue(await(() -> editor.player.q() > 300_000, 10_000, TICK));
        // While playing, the button shows the play drawable; the pause drawable returns once
        // playback has finished.
        assertEquals(R.drawable.ic_play_audio, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Setting progress alone does not seek; the release callback below is called by hand, as
        // lifting a finger would.
        time.setProgress(1000); // drag the time bar to 1 s
        editor.onStopTrackingTouch(time);
        assertTrue(editor.player.q() >= 1_000_000);
        // 500 ms covers one position tick, so the start label and the bar catch up with the seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the next position tick
        assertEquals("00:01", text(editor.getView(), R.id.tv_run_start));
        assertTrue(time.getProgress() >= 1000);
        editor.getView().findViewById(R.id.iv_fast_previous).performClick(); // -5 s: stops at 1 s
        // The wide ±400 000 tolerance allows for playback moving on between the click and this
        // read.
        assertEquals(1_000_000, editor.player.q(), 400_000);
        // Waits up to 15 s for playback to report its end, after which the label, bar and button
        // return to their starting state.
        assertTrue(await(() -> editor.player.B(), 15_000, TICK));
        idle();
        assertEquals("00:00", text(editor.getView(), R.id.tv_run_start));
        assertEquals(0, time.getProgress());
        assertEquals(R.drawable.ic_pause_audio, shadowOf(play.getDrawable()).getCreatedFromResId());

        // A raw back key goes through dispatchKeyEvent, covering the key path rather than
        // onBackPressed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // closes the editor
        idle();
        assertTrue(top(activity) instanceof ResultActivity);
        activity.onBackPressed(); // closes the effect screen
        idle();
        File bad = new File(AppConstants.audioFolder, "custom_bad.mp3");
        try (FileOutputStream o = new FileOutputStream(bad)) {
            // 4000 zero bytes under an .mp3 name: the app must refuse both to play and to save
            // this file.
            o.write(new byte[4000]);
        }
        CustomFragment badEditor = openEditor(bad);
        ShadowToast.reset();
        badEditor.getView().findViewById(R.id.iv_play).performClick();
        // The failure is reported asynchronously, so the toast is awaited rather than read at
        // once.
        assertTrue(await(() -> ShadowToast.getLatestToast() != null, 10_000, TICK));
        assertEquals(activity.getString(R.string.msg_cannot_play_this_file), toast());
        badEditor.getView().findViewById(R.id.ivSave).performClick();
        idle();
        assertEquals(activity.getString(R.string.can_notsave_this_file), toast());
    }

    // ---- helpers ----

    /** Opens the file in the effect screen as the Open audio tab does, then taps effect row 0. */
    private CustomFragment openEditor(File file) throws Exception {
        // Passing null to awaitHome accepts any resumed home; the folder page's onPlayAudio then
        // pushes the effect screen for the file.
        Fragment page = awaitHome(activity, null).getPageFragment(VoicePagerAdapter.TAB_FOLDER);
        ((AudioListFragment) page).onPlayAudio(file.getPath(), "tone");
        idle();
        RecyclerView effects = top(activity).getView().findViewById(R.id.listTypeVoice);
        // The host draws no frames, so the list is measured and laid out by hand; without this no
        // view holder exists for position 0.
        effects.measure(0, 0);
        effects.layout(0, 0, 1000, 3000);
        effects.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        return (CustomFragment) top(activity);
    }

    /**
     * Clicks the given input button, types into the dialog that opens and confirms; toasts are
     * reset first, so toast() afterwards sees only what OK raised.
     */
    private void typeValue(CustomFragment editor, int button, String value) {
        editor.getView().findViewById(button).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edt_input)).setText(value);
        ShadowToast.reset();
        d.findViewById(R.id.tv_ok).performClick();
        idle();
    }

    /**
     * Opens the save-name dialog and returns its name field without confirming, so callers can
     * type a name and choose when to press next.
     */
    private EditText nameDialog(CustomFragment editor) {
        editor.getView().findViewById(R.id.ivSave).performClick();
        idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.edt_input_name);
    }

    /** Saves under name through the dialogs; returns the written file once the save has finished. */
    private File save(CustomFragment editor, String name) throws Exception {
        File out = new File(AppConstants.audioFolder, name + ".mp3");
        // Removing any earlier output makes the exists check below prove that this save wrote the
        // file.
        out.delete();
        nameDialog(editor).setText(name);
        ShadowToast.reset();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_next).performClick();
        ProgressDialog saving = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(saving.isShowing());
        // Waits up to 30 s for the progress dialog to close; progress 100 tells a finished save
        // apart from a cancelled one.
        assertTrue(await(() -> !saving.isShowing(), 30_000, TICK));
        assertEquals(100, saving.getProgress());
        assertTrue(out.exists());
        return out;
    }
}
