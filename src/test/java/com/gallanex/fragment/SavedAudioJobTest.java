/*
 * Tests the saved-audio tab: its list of day headers and file rows, the playback bar, and the row
 * sheet's rename, delete, ringtone, open, share and cut actions. setUp empties the audio folder,
 * writes three wav tones, registers them in the media store at chosen timestamps in seconds,
 * starts the app and selects tab 0. Tests then act on rows through rows, which lays out the list
 * by hand, tapRow, and sheet, which opens a row's bottom sheet and taps one action. bar finds the
 * playback bar by position, since row views reuse its ids.
 */
package com.gallanex.fragment;

import static host.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gallanex.activity.MainActivity;
import com.gallanex.model.PlaybackInfo;
import com.gallanex.util.AppConstants;
import com.gallanex.util.AudioLibrary;
import com.gallanex.util.IntentHelper;
import com.gallanex.util.MediaFiles;
import com.google.android.material.tabs.TabLayout;
import com.showhappy.audio.music.voicechanger.R;

import host.Host;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The saved tab with gamma (7 s, today) and beta (5 s), alpha (3 s) two days before: rows H gamma H beta alpha. */
@RunWith(RobolectricTestRunner.class)
public class SavedAudioJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(AppConstants.audioFolder);
    private final File gamma = new File(dir, "gamma.wav"), beta = new File(dir, "beta.wav"), alpha = new File(dir, "alpha.wav");
    /**
     * Seconds since the epoch, the unit the store's date columns hold; multiplied by 1000 before
     * formatting.
     */
    private long today, earlier;
    private Uri betaUri, gammaUri;
    private MainActivity activity;
    private HomeFragment home;
    private SaveAudioFragment saved;

    @Before
    public void setUp() throws Exception {
        Host.install();
        dir.mkdirs();
        // Only files are deleted, so leftovers from earlier runs add no rows while the folder
        // itself stays.
        for (File f : dir.listFiles(File::isFile)) f.delete();
        tone(gamma, 7, 0); tone(beta, 5, 0); tone(alpha, 3, 0);
        Calendar noon = Calendar.getInstance();
        // Noon keeps the timestamps away from midnight: alpha, 60 s before beta two days earlier,
        // still falls at 11:59 on the same day and shares beta's header.
        noon.set(Calendar.HOUR_OF_DAY, 12);
        today = noon.getTimeInMillis() / 1000;
        earlier = today - 2 * 86400;
        // One minute older than beta, so newest-first order on the earlier day puts beta before
        // alpha.
        Host.addMediaFile(alpha, earlier - 60);
        betaUri = Host.addMediaFile(beta, earlier);
        gammaUri = Host.addMediaFile(gamma, today);
        activity = start().get();
        home = (HomeFragment) top(activity);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        idle();
        saved = (SaveAudioFragment) home.getPageFragment(0);
    }

    @Test
    public void listShowsDayHeadersNewestFirstAndNumbersRowsWithoutHeaders() {
        SimpleDateFormat day = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.getDefault());
        RecyclerView list = rows();
        // Five laid-out children: two headers and three files.
        assertEquals(5, list.getChildCount());
        assertEquals(day.format(today * 1000), text(list.getChildAt(0), R.id.section_title));
        assertEquals(day.format(earlier * 1000), text(list.getChildAt(2), R.id.section_title));
        // Numbers count files only, so gamma, beta and alpha get 1, 2 and 3 while sitting at
        // positions 1, 3 and 4.
        String[][] expected = {{"1", "gamma.wav", "00:07"}, {"2", "beta.wav", "00:05"}, {"3", "alpha.wav", "00:03"}};
        int[] at = {1, 3, 4};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(at[i]);
            assertEquals(expected[i][0], text(row, R.id.tvNumberAudio));
            assertEquals(expected[i][1], text(row, R.id.tvNameAudio));
            // Length, then a size in kB that may hold separators, then the extension, with spaces
            // between.
            assertTrue(text(row, R.id.tvTimeAudio), text(row, R.id.tvTimeAudio).matches(expected[i][2] + " +[0-9.,]+ kB +wav"));
        }
        assertEquals(View.GONE, saved.getView().findViewById(R.id.tv_no_file).getVisibility());

        PlaybackInfo lone = new PlaybackInfo(); // a header whose date has no rows binds blank
        lone.isHeader = true;
        lone.sectionDate = day.format(0L);
        // Appended to the shared list the adapter reads, so it binds at position 5 after
        // notifyDataSetChanged.
        MediaFiles.recordings.add(lone);
        list.getAdapter().notifyDataSetChanged();
        assertEquals("", text(rows().getChildAt(5), R.id.section_title));
    }

    @Test
    public void addingRecordingsKeepsEveryDaysHeaderAndOneStoreRowPerFileDatedInSeconds() throws Exception {
        sheet(3, R.id.viewdele); // beta: alpha is left alone on the earlier day, last in the list
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File delta = tone(new File(dir, "delta.wav"), 2, 0);
        // true means a new store row was inserted; for a path already present the call returns
        // false and updates that row.
        assertTrue(MediaFiles.addRecording(activity, delta.getPath()));
        rows().getAdapter().notifyDataSetChanged(); // as coming back to home does
        RecyclerView list = rows();
        // Delta is dated today and joins gamma under today's header; alpha keeps its own header at
        // position 3.
        assertEquals(5, list.getAdapter().getItemCount()); // H delta gamma H alpha
        assertEquals("alpha.wav", text(list.getChildAt(4), R.id.tvNameAudio));
        assertNotNull(list.getChildAt(3).findViewById(R.id.section_title));

        assertFalse(MediaFiles.addRecording(activity, gamma.getPath())); // already in the store: updated
        try (Cursor c = app.getContentResolver().query(MediaFiles.getAudioUri(), new String[]{MediaStore.MediaColumns.DATE_ADDED},
                MediaStore.MediaColumns.DATA + "=?", new String[]{gamma.getPath()}, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            // DATE_ADDED must be within 60 s of the current time in seconds, so the update rewrote
            // the date in seconds, not milliseconds.
            assertEquals(System.currentTimeMillis() / 1000, c.getLong(0), 60);
        }
    }

    @Test
    public void tapPlaysPausesResumesSeeksAndNextPreviousSkipHeaders() {
        tapRow(1);
        View bar = bar();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("00:07", text(bar, R.id.tvEnd));
        assertTrue(saved.getMediaPlayer().isPlaying());
        assertEquals(View.VISIBLE, rows().getChildAt(1).findViewById(R.id.viewWave).getVisibility());
        // Two seconds of clock move playback on; the seek bar counts whole seconds, so progress 2
        // of max 7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", text(bar, R.id.tvTimeCurrent));
        SeekBar seek = bar.findViewById(R.id.sbPlay);
        assertEquals(2, seek.getProgress());
        assertEquals(7, seek.getMax());

        bar.findViewById(R.id.ivPlayAudio).performClick(); // pause
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(saved.getMediaPlayer().isPlaying());
        assertEquals("00:02", text(bar, R.id.tvTimeCurrent));
        bar.findViewById(R.id.ivPlayAudio).performClick(); // resume where it was
        assertTrue(saved.getMediaPlayer().isPlaying());
        assertEquals(2000, saved.getMediaPlayer().getCurrentPosition(), 300);
        // The listener is called directly with fromUser true, as a drag would; progress 5 seeks to
        // about 5000 ms.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 5, true); // drag
        idle();
        assertEquals(5000, saved.getMediaPlayer().getCurrentPosition(), 300);
        assertEquals("00:05", text(bar, R.id.tvTimeCurrent));

        String[] ends = {"00:05", "00:03", "00:03", "00:05", "00:07"}; // next over the header, next, last: stays; back, back over the header
        int[] buttons = {R.id.ivNextAudio, R.id.ivNextAudio, R.id.ivNextAudio, R.id.ivBackAudio, R.id.ivBackAudio};
        for (int i = 0; i < ends.length; i++) {
            bar.findViewById(buttons[i]).performClick();
            idle();
            assertEquals("step " + i, ends[i], text(bar, R.id.tvEnd));
            assertTrue(saved.getMediaPlayer().isPlaying());
        }
        // Tapping a row while another plays switches playback to that row.
        tapRow(3);
        assertEquals("00:05", text(bar, R.id.tvEnd));
        assertTrue(saved.getMediaPlayer().isPlaying());

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        assertFalse(saved.getMediaPlayer().isPlaying());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void renameRefusesEmptyExistingAndSpecialNamesAndRenamesKeepingExtension() {
        // Each name pairs with its toast; only the last, trimmed to delta, renames gamma, keeping
        // the .wav extension.
        String[] names = {"  ", "beta", "a#b", " delta "};
        int[] messages = {R.string.file_name_empty, R.string.file_name_is_exist,
                R.string.file_can_not_contain_special_character, R.string.rename_file_successfully};
        for (int i = 0; i < names.length; i++) {
            sheet(1, R.id.viewRename);
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.edtName)).setText(names[i]);
            d.findViewById(R.id.viewOK).performClick();
            idle();
            assertEquals(app.getString(messages[i]), toast());
            // Gamma exists for the three refused names and is gone after the rename.
            assertEquals(i < 3, gamma.exists());
        }
        File delta = new File(dir, "delta.wav");
        assertTrue(delta.exists());
        assertEquals("delta.wav", text(rows().getChildAt(1), R.id.tvNameAudio));
        // The rename updates the existing store row under gamma's uri instead of adding a new one.
        try (Cursor c = app.getContentResolver().query(gammaUri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(delta.getAbsolutePath(), c.getString(0));
        }
    }

    @Test
    public void deleteOfDaysLastFileDropsFileStoreRowHeaderAndOpenAudioRow() {
        tapRow(4); // alpha plays below the deleted row
        RecyclerView open = home.getPageFragment(2).getView().findViewById(R.id.listAvaiableAudio);
        // The open-audio page lists the same three files before the delete.
        assertEquals(3, open.getAdapter().getItemCount());
        sheet(1, R.id.viewdele);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.delete_succes), toast());
        assertFalse(gamma.exists());
        try (Cursor c = app.getContentResolver().query(gammaUri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        RecyclerView list = rows();
        // Only a header, beta and alpha remain: gamma was the only file of today, so today's
        // header goes with it.
        assertEquals(3, list.getAdapter().getItemCount());
        assertNotNull(list.getChildAt(0).findViewById(R.id.section_title));
        assertEquals("1", text(list.getChildAt(1), R.id.tvNumberAudio));
        assertEquals("beta.wav", text(list.getChildAt(1), R.id.tvNameAudio));
        assertEquals(2, open.getAdapter().getItemCount());
        // The shared track list used by the open-audio page drops the deleted path too.
        assertFalse(AudioLibrary.tracks.stream().anyMatch(t -> t.path.equals(gamma.getAbsolutePath())));
        bar().findViewById(R.id.ivBackAudio).performClick(); // previous of alpha: beta
        idle();
        assertEquals("00:05", text(bar(), R.id.tvEnd));
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenSetsItOnTheAnswerOrAtOnceWithTheGrant() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // An errored write-settings mode makes the ringtone action ask for the permission instead
        // of setting it.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        sheet(3, R.id.viewSetDefaultRingtones);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals(323, asked.requestCode);
        assertNull(ringtone());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The mode is allowed before the result arrives, so handling it sets beta, the file that
        // asked.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(betaUri.toString(), ringtone());
        assertEquals(app.getString(R.string.setting_ringtone_successful), toast());

        // With the grant already held, gamma is set at once and no new request starts.
        sheet(1, R.id.viewSetDefaultRingtones);
        assertEquals(gammaUri.toString(), ringtone());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void openShareAndCutSendTheirIntentsAndOpenIsRefusedWithoutAppOrWhileRecording() {
        sheet(1, R.id.viewOpenFile);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().getPath().endsWith("/gamma.wav"));
        sheet(1, R.id.viewShare);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(view.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
        sheet(1, R.id.viewCutAudio);
        assertEquals("market://details?id=" + IntentHelper.cutAudioPackage, shadowOf(app).getNextStartedActivity().getDataString());

        // When activities are checked, an intent nothing resolves fails, so open shows the no-app
        // toast.
        shadowOf(app).checkActivities(true);
        sheet(1, R.id.viewOpenFile);
        assertEquals(app.getString(R.string.dont_have_any_app), toast());
        shadowOf(app).checkActivities(false);
        shadowOf(app).clearNextStartedActivities();
        // The recording flag lives in shared preferences; while it is true, open is refused before
        // any intent is sent.
        app.getSharedPreferences("my_shareprefer", 0).edit().putBoolean("key_running_record", true).commit();
        sheet(1, R.id.viewOpenFile);
        assertEquals(app.getString(R.string.please_stop_recording), toast());
        assertNull(shadowOf(app).getNextStartedActivity());

        app.getSharedPreferences("my_shareprefer", 0).edit().putBoolean("key_running_record", false).commit();
        // key_pos_audio picks the row the sheet acts on; 1 is gamma.
        AudioFileSheet alone = AudioFileSheet.newInstance(null); // a sheet with no callback still opens
        Bundle row = new Bundle();
        row.putInt("key_pos_audio", 1);
        alone.setArguments(row);
        alone.show(activity.getSupportFragmentManager(), null);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.viewOpenFile).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    private RecyclerView rows() {
        RecyclerView list = saved.getView().findViewById(R.id.listSaveAudio);
        // Exact 1000 × 4000 bounds give every row a view, because the host draws no frames.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** The fragment's bottom bar (rows hold views with the same id). */
    private View bar() {
        // Child 1 of the fragment's root; looking up the bar's ids from the root could return a
        // row's views instead.
        return ((ViewGroup) saved.getView()).getChildAt(1);
    }

    private void tapRow(int index) {
        rows().getChildAt(index).findViewById(R.id.viewCenter).performClick();
        idle();
    }

    private void sheet(int row, int action) {
        rows().getChildAt(row).findViewById(R.id.viewShowBottomSheet).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        idle();
    }

    private String ringtone() {
        return Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE);
    }
}
