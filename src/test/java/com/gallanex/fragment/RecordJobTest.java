/*
 * Exercises recording from the record page. A tap starts RecordService, which posts a notification
 * and feeds the timer label and visualizer; a second tap stops it and either opens the new mp3 in
 * the effect screen or refuses with a toast. startHome starts the app once per test and returns
 * the current home fragment; record wraps a short recording between two taps.
 * ResultActivity.libIsRunning and RecordService.isRecording are static and outlive a test, so
 * tearDown clears them and waits for services to stop before closing the activity.
 */
package com.gallanex.fragment;

import static host.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fennero.voicechanger.ResultActivity;
import com.gallanex.activity.MainActivity;
import com.gallanex.service.RecordService;
import com.gallanex.util.AppConstants;
import com.gallanex.util.MediaFiles;
import com.gallanex.visualizer.VisualizerView;
import com.showhappy.audio.music.voicechanger.R;

import host.Host;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class RecordJobTest {
    /**
     * The same three permissions are denied and granted together; RECORD_AUDIO sits at index 2 and
     * is checked for in the request.
     */
    private static final String[] PERMS = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"};
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Host.install();
    }

    @After
    public void tearDown() throws Exception {
        ResultActivity.libIsRunning = false;
        RecordService.isRecording = false; // a failed test must not leave the next one "recording"
        Host.awaitServicesStopped(20_000);
        // Closing the app ends the effect screen's thread, which later recordings would see as busy.
        close(controller);
    }

    @Test
    public void recordsToneToMp3AndOpensEffectScreen() throws Exception {
        HomeFragment home = startHome(null);
        Fragment page = home.getPageFragment(1);
        TextView time = page.getView().findViewById(R.id.tvTimeRecord);
        VisualizerView visualizer = page.getView().findViewById(R.id.visualizer_full);
        ImageView button = page.getView().findViewById(R.id.ivRecord);
        // Wall-clock start bounds the polling loop and gives the elapsed time the decoded length
        // is compared with.
        long started = System.currentTimeMillis();
        button.performClick();
        // Runs the services the tap started, so isServiceRunning can see RecordService.
        Host.runStartedServices();
        assertTrue(Host.isServiceRunning(RecordService.class));
        // While recording, the button shows the ic_btn_play drawable.
        assertEquals(R.drawable.ic_btn_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        Notification note = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(activity.getString(com.qq.e.R.string.app_name), shadowOf(note).getContentTitle().toString());
        assertEquals(activity.getString(R.string.running_record), shadowOf(note).getContentText().toString());
        // Tapping the notification must lead back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

        Set<String> times = new HashSet<>();
        float loudest = 0;
        // Polls every 20 ms for up to 20 s, collecting timer labels until 00:02 appears and
        // keeping the loudest visualizer level seen.
        for (long end = started + 20_000; System.currentTimeMillis() < end && !times.contains("00:02"); Thread.sleep(20)) {
            idle();
            times.add(time.getText().toString());
            for (float level : visualizer.getLevels()) loudest = Math.max(loudest, level);
        }
        assertTrue(times.toString(), times.contains("00:01") && times.contains("00:02"));
        assertTrue("visualizer got no data", loudest > 0.5f);
        // Measured before the stop tap; a decoded length within -1.0 s to +0.8 s of it passes, so
        // 2.4 s elapsed accepts 1.4 to 3.2 s.
        double seconds = (System.currentTimeMillis() - started) / 1000.0;
        button.performClick();
        assertTrue(Host.awaitServicesStopped(20_000));
        idle();

        Fragment top = top(activity);
        assertTrue(String.valueOf(top), top instanceof ResultActivity);
        // The effect screen gets the recorded file's path from its arguments under this key.
        String path = top.getArguments().getString("key_path_file_change_voice");
        File file = new File(path);
        assertEquals(new File(AppConstants.audioFolder), file.getParentFile());
        // The name is four digits, five two-digit groups separated by underscores, and .mp3.
        assertTrue(path, file.getName().matches("\\d{4}(_\\d\\d){5}\\.mp3"));
        double[] durationAndHz = decode(file);
        assertTrue("duration " + durationAndHz[0] + " of " + seconds + " s",
                durationAndHz[0] > seconds - 1.0 && durationAndHz[0] < seconds + 0.8);
        assertEquals(440, durationAndHz[1], 20);

        assertEquals(path, MediaFiles.recordings.get(1).path); // [0] is its date header
        // Exactly one media store row must hold this path in its DATA column.
        try (Cursor row = activity.getContentResolver().query(MediaFiles.getAudioUri(), null,
                MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null)) {
            assertEquals(1, row.getCount());
        }
        // After stopping, the button returns to the ic_btn_pause drawable.
        assertEquals(R.drawable.ic_btn_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void busyEffectScreenOrTooSmallFileOpensNothing() throws Exception {
        HomeFragment home = startHome(null);
        // With the effect screen marked busy, the finished recording is not opened: a toast
        // appears and home stays on top.
        ResultActivity.libIsRunning = true;
        record(home);
        assertEquals(activity.getString(R.string.voice_change_is_busy), toast());
        assertTrue(top(activity) instanceof HomeFragment);

        ResultActivity.libIsRunning = false;
        // Every read sleeps 20 ms and returns no samples, so the recording holds no audio and is
        // refused as too small.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20); // a microphone that hears nothing
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        });
        record(home);
        assertEquals(activity.getString(R.string.file_is_too_small), toast());
        assertTrue(top(activity) instanceof HomeFragment);
    }

    @Test
    public void tapWithoutPermissionsAsksAndRecordsOnceGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(PERMS);
        HomeFragment home = startHome(null);
        home.getPageFragment(1).getView().findViewById(R.id.ivRecord).performClick();
        Host.runStartedServices();
        // Without permissions the tap requests them instead of starting the service.
        assertFalse(Host.isServiceRunning(RecordService.class));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(PERMS[2]));

        shadowOf(app).grantPermissions(PERMS);
        // An all-zero array reports every requested permission as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        // The grant rebuilds home, so the old fragment is passed to wait for its replacement
        // before tapping again.
        home = startHome(home);
        home.getPageFragment(1).getView().findViewById(R.id.ivRecord).performClick();
        Host.runStartedServices();
        assertTrue(Host.isServiceRunning(RecordService.class));
        home.getPageFragment(1).getView().findViewById(R.id.ivRecord).performClick();
        assertTrue(Host.awaitServicesStopped(20_000));
    }

    @Test
    public void fileThatCannotBeOpenedEndsTheRecordingWithAMessage() throws Exception {
        HomeFragment home = startHome(null);
        // The audio folder is moved aside and a plain file put at its path, so the recording
        // output cannot be created; finally restores the folder.
        File dir = new File(AppConstants.audioFolder), aside = new File(dir.getPath() + "_aside");
        dir.mkdirs();
        assertTrue(dir.renameTo(aside));
        try {
            assertTrue(dir.createNewFile()); // a file where the folder should be
            ImageView button = home.getPageFragment(1).getView().findViewById(R.id.ivRecord);
            button.performClick();
            // The service ends by itself, shows msg_error and resets the button without a second
            // tap.
            assertTrue(Host.awaitServicesStopped(20_000));
            assertEquals(activity.getString(R.string.msg_error), toast());
            assertEquals(R.drawable.ic_btn_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        } finally {
            dir.delete();
            aside.renameTo(dir);
        }
    }

    /** Starts the app (first call) and waits for a resumed home other than `old` with its pages. */
    private HomeFragment startHome(HomeFragment old) throws InterruptedException {
        // The controller is kept so tearDown can close the activity.
        if (activity == null) activity = (controller = start()).get();
        return awaitHome(activity, old);
    }

    /** Taps record, records for about 0.7 s, taps again and waits for the service to finish. */
    private void record(HomeFragment home) throws InterruptedException {
        home.getPageFragment(1).getView().findViewById(R.id.ivRecord).performClick();
        Host.runStartedServices();
        // 700 ms of recording, then idle so the UI handles the updates queued meanwhile.
        Thread.sleep(700);
        idle();
        home.getPageFragment(1).getView().findViewById(R.id.ivRecord).performClick();
        assertTrue(Host.awaitServicesStopped(20_000));
        idle();
    }
}
