/*
 * Exercises the device-tracks list on home's tab 2 and AudioLibrary's loading of tracks from the
 * host's media store. One test lists, searches, previews and opens tracks, one checks which store
 * rows the library keeps, and one checks the effect button's refusals. registerDuration gives a
 * file with no real audio a 3000 ms duration through ShadowMediaMetadataRetriever; the global
 * retriever shadow prefers registered metadata over reading the file. Host.install in setUp runs
 * before every test.
 */
package com.gallanex.fragment;

import static host.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fennero.voicechanger.ResultActivity;
import com.gallanex.activity.MainActivity;
import com.gallanex.util.AudioLibrary;
import com.showhappy.audio.music.voicechanger.R;

import java.io.File;
import java.time.Duration;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class AudioListJobTest {
    @Before
    public void setUp() {
        Host.install();
    }

    @Test
    public void listsSearchesPreviewsAndOpensDeviceTracks() throws Exception {
        // A hundred zero bytes hold no readable audio, so its duration comes only from
        // registerDuration.
        File m4a = write("clip.m4a", new byte[100]);
        registerDuration(m4a);
        // Of the four files only two reach the list; short.wav is half a second long.
        MainActivity a = start(tone(music("song.wav"), 2, 0), mp3("voice memo.mp3", 120), tone(music("short.wav"), 0.5, 0), m4a).get();
        RecyclerView list = tab(a, 2);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("1", text(row, R.id.tvNumberAudio));
        assertEquals("voice memo", text(row, R.id.tvNameAudio));
        // The regex allows any run of spaces between the time, size and type columns.
        assertTrue(text(row, R.id.tvTimeAudio), text(row, R.id.tvTimeAudio).matches("00:03 +48\\.9 kB +mp3"));
        assertEquals("song", text(list.getChildAt(1), R.id.tvNameAudio));

        View page = ((HomeFragment) top(a)).getPageFragment(2).getView();
        EditText search = page.findViewById(R.id.edtSearch);
        // "VO" matching "voice memo" shows the search ignores case.
        search.setText("VO");
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("zz");
        // A search with no match shows the empty-list message instead of rows.
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_no_file).getVisibility());
        search.setText("");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, page.findViewById(R.id.tv_no_file).getVisibility());

        list.getChildAt(0).findViewById(R.id.viewCenter).performClick();
        tab(a, 2);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.viewWave).getVisibility());
        // Four seconds of main-looper time is past the end of the roughly 3 s track, after which
        // the row's wave is hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // past the end of the file
        tab(a, 2);
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.viewWave).getVisibility());

        // The effect button opens ResultActivity on that row's track, named without its extension.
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
        // one.wav at 1.0 s is kept and under.wav at 0.999 s is dropped, which puts the cut-off at
        // one second.
        Host.addMediaFile(tone(music("one.wav"), 1.0, 0), 10);
        Host.addMediaFile(tone(music("under.wav"), 0.999, 0), 20);
        File gone = mp3("gone.mp3", 80);
        Host.addMediaFile(gone, 30);
        // Deleted after being added, so its store row names a file that no longer exists.
        gone.delete();
        File flac = write("unread.flac", new byte[100]); // no duration in the store: read again from the file
        registerDuration(flac);
        Host.addMediaFile(flac, 40);
        // Inserted straight into the store with the application/ogg type and a 5000 ms duration,
        // and not kept by the library.
        ContentValues v = new ContentValues();
        v.put("_data", write("game.ogg", new byte[100]).getPath());
        v.put("mime_type", "application/ogg");
        v.put("duration", 5000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);

        AudioLibrary.loadTracks(RuntimeEnvironment.getApplication());
        // Of the six rows only unread (added with 40) and one (added with 10) are kept, in that
        // order.
        assertEquals(2, AudioLibrary.tracks.size());
        assertEquals("unread", AudioLibrary.tracks.get(0).title);
        assertEquals("one", AudioLibrary.tracks.get(1).title);
    }

    @Test
    public void effectButtonRefusals() throws Exception {
        MainActivity a = start(tone(music("song.wav"), 2, 0)).get();
        RecyclerView list = tab(a, 2);
        View effect = list.getChildAt(0).findViewById(R.id.viewEffectAudio);
        // The static flag is set only around the click and always cleared in finally, so the
        // refusal comes from the busy state and later tests see it off.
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
        // Tab 1's record button starts recording, and runStartedServices delivers the queued start
        // so the recording service is actually running.
        a.findViewById(R.id.ivRecord).performClick();
        Host.runStartedServices();
        tab(a, 2);
        Thread.sleep(600);
        effect.performClick();
        assertEquals(a.getString(R.string.please_stop_recording), toast());
        tab(a, 1);
        a.findViewById(R.id.ivRecord).performClick();
        // The second tap stops recording, and the test waits for the service to be gone so it does
        // not outlive the test.
        assertTrue(Host.awaitServicesStopped(20_000));
        Thread.sleep(500);
        home(a);
    }
}
