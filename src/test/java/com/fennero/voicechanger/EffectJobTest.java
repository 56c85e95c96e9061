/*
 * Drives the effect screen on a 2 s, 440 Hz tone opened from the Open audio tab. setUp starts the
 * app with that file, waits for the tab's list to fill, taps the first row's effect button and
 * waits until ResultActivity is on top and resumed; each test then works on the effects list kept
 * in `effects`. openNameDialog taps a row's save icon and returns the newest dialog, and row reads
 * a laid-out row by adapter position. The 350 ms sleeps keep taps on the effects list further
 * apart than the adapter's 300 ms tap window.
 */
package com.fennero.voicechanger;

import static host.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallanex.activity.MainActivity;
import com.gallanex.fragment.HomeFragment;
import com.gallanex.fragment.PlayFileFragment;
import com.gallanex.util.AppConstants;
import com.gallanex.util.MediaFiles;
import com.gallanex.util.VoiceEffects;
import com.showhappy.audio.music.voicechanger.R;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
        // The lists load on a background thread, so the Open audio list may be empty right after
        // start; the await covers that.
        controller = start(tone(music("tone.mp3"), 2, 440));
        act = controller.get();
        home = (HomeFragment) top(act);
        // Page 2 of home is the Open audio tab, which holds the tone as its only row.
        RecyclerView open = home.getPageFragment(2).getView().findViewById(R.id.listAvaiableAudio);
        await(() -> open.getChildCount() > 0);
        open.getChildAt(0).findViewById(R.id.viewEffectAudio).performClick();
        // Waiting for resumed as well as on top makes sure the effect screen's view exists before
        // its list is looked up.
        await(() -> top(act) instanceof ResultActivity && top(act).isResumed());
        effects = top(act).getView().findViewById(R.id.listTypeVoice);
    }

    @After
    public void tearDown() throws Exception {
        close(controller);
    }

    @Test
    public void previewsAndSavesAnEffectThatOpensOnThePlayScreen() throws Exception {
        assertEquals("tone", text(top(act).getView(), R.id.tvNameDetail));
        // The first row shows the equalizer icon where every other row shows the save icon.
        assertEquals(26, effects.getAdapter().getItemCount());
        assertEquals(R.drawable.ic_equalizer, icon(row(0), R.id.ivSave));
        assertEquals(R.drawable.ic_save, icon(row(1), R.id.ivSave));

        row(3).performClick(); // a row tap previews: that row alone is checked
        idle();
        // After a preview the playing row shows ic_play_change and every other row shows
        // ic_pause_change.
        assertEquals(R.drawable.ic_play_change, icon(row(3), R.id.ivPlay));
        assertEquals(R.drawable.ic_pause_change, icon(row(2), R.id.ivPlay));
        // Checked state lives in the shared VoiceEffects list, so exactly one entry must be
        // checked after the tap.
        assertEquals(1, VoiceEffects.effects.stream().filter(e -> e.checked).count());
        Thread.sleep(350); // the adapter drops taps within 300 ms
        row(3).findViewById(R.id.ivPlay).performClick(); // tapping again stops it
        idle();
        assertEquals(R.drawable.ic_pause_change, icon(row(3), R.id.ivPlay));
        assertFalse(VoiceEffects.effects.get(3).checked);

        Thread.sleep(350);
        Dialog nameDialog = openNameDialog(2);
        EditText name = nameDialog.findViewById(R.id.edt_input_name);
        // The default name is a four-digit group and five two-digit groups joined by underscores,
        // then the effect name; row 2 is Chipmunk.
        assertTrue(name.getText().toString(), name.getText().toString().matches("\\d{4}(_\\d\\d){5}_Chipmunk"));
        name.setText("test one");
        nameDialog.findViewById(R.id.tv_next).performClick();
        // Taken right after the tap, so this is the save's progress dialog, which is checked again
        // once the play screen is up.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        await(() -> top(act) instanceof PlayFileFragment);

        assertFalse(progress.isShowing());
        // A save that finished leaves the dialog closed at 100, not cancelled partway through.
        assertEquals(100, progress.getProgress());
        File out = new File(folder, "test one.mp3");
        assertTrue(toast(), toast().startsWith(act.getString(R.string.create_file_voice_change)));
        // The first value decode gives for the saved file is compared with the tone's 2 s, with a
        // 0.2 tolerance.
        assertEquals(2.0, decode(out)[0], 0.2);
        // Exactly one media store row with the output path means the save registered the file
        // once.
        try (Cursor c = act.getContentResolver().query(MediaFiles.getAudioUri(), null, "_data = ?", new String[]{out.getPath()}, null)) {
            assertEquals(1, c.getCount());
        }
        RecyclerView saved = home.getPageFragment(0).getView().findViewById(R.id.listSaveAudio);
        // RecyclerView creates child views only on layout; the 4000 px height leaves room for
        // every saved row to get a view.
        saved.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        saved.layout(0, 0, 1080, 4000);
        boolean listed = false;
        for (int i = 0; i < saved.getChildCount(); i++) {
            listed |= "test one.mp3".equals(text(saved.getChildAt(i), R.id.tvNameAudio));
        }
        assertTrue("saved list shows the file", listed);

        View play = top(act).getView();
        assertEquals("test one.mp3", text(play, R.id.tvNamePlay));
        // The play screen shows the saved length, 2 s, as 00:02.
        assertEquals("00:02", text(play, R.id.tvTimePlay));
        play.findViewById(R.id.ivPlayPlay).performClick();
        assertEquals(R.drawable.ic_play_audio, icon(play, R.id.ivPlayPlay));
        play.findViewById(R.id.ivPlayPlay).performClick();
        assertEquals(R.drawable.ic_pause_audio, icon(play, R.id.ivPlayPlay));
        // Back from the play screen returns to the effect screen, not to home.
        act.onBackPressed();
        idle();
        assertTrue(top(act) instanceof ResultActivity);
    }

    @Test
    public void refusesANameWithASpecialCharacterAndAnExistingName() throws Exception {
        File taken = new File(folder, "taken.mp3");
        // Three bytes are written so that the length check at the end shows the file was not
        // overwritten.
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
            // No ProgressDialog means a save never started, and the unchanged file count below
            // shows nothing was written.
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
        // Both the closed dialog and the cleared libIsRunning flag are needed before the folder is
        // compared.
        await(() -> !ShadowDialog.getLatestDialog().isShowing() && !ResultActivity.libIsRunning);
        Thread.sleep(300); // a save not stopped would have ended by now
        idle();
        assertTrue(top(act) instanceof ResultActivity);
        // Comparing the full set of names, not just counts, shows that no partial file was left
        // under any name.
        assertEquals(before, new HashSet<>(List.of(folder.list())));
        assertFalse(new File(folder, "test two.mp3").exists());
    }

    private Dialog openNameDialog(int effect) {
        row(effect).findViewById(R.id.ivSave).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private View row(int position) {
        // Gives null, and so a NullPointerException here, for a row that has not been laid out.
        return effects.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int icon(View root, int id) {
        // Compares the resource id the shown drawable was created from, so icons are told apart by
        // resource and not by image.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
