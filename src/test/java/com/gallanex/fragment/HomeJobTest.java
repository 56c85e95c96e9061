/*
 * Checks the home screen: tab selection with its titles and icons, the open-audio preview player,
 * reloading after a storage grant, the navigation drawer and the back stack. Each test starts
 * MainActivity through the shared start helper, sometimes with one mp3 of given length placed
 * first. player reads a fragment's preview MediaPlayer by reflection, and shadow states show
 * whether it was stopped or released. Host.install in setUp must run before any start.
 */
package com.gallanex.fragment;

import static host.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cody.supads.activity.AboutActivity;
import com.fennero.voicechanger.ResultActivity;
import com.gallanex.activity.MainActivity;
import com.gallanex.adapter.VoicePagerAdapter;
import com.gallanex.util.AudioLibrary;
import com.gallanex.util.MyApplication;
import com.google.android.material.tabs.TabLayout;
import com.showhappy.audio.music.voicechanger.R;

import java.io.File;
import java.time.Duration;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * Reads the private field by its name, so renaming mediaPlayer in a fragment breaks these
     * tests without a compile error.
     */
    static MediaPlayer player(Fragment f) {
        return ReflectionHelpers.getField(f, "mediaPlayer");
    }

    @Test
    public void tabsFollowSelectionStopOtherPagesAndHideKeyboard() throws Exception {
        MainActivity a = start(mp3("voice memo.mp3", 120)).get();
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        int[] titles = {R.string.save_audio, R.string.voice_changer, R.string.open_audio};
        // The order 2, 0, 1 reaches each tab from a different previous tab; the selected index
        // must show ICONS_PRESSED and the other two ICONS_NORMAL.
        for (int i : new int[]{2, 0, 1}) {
            tab(a, i);
            assertEquals(a.getString(titles[i]), text(a.getWindow().getDecorView(), R.id.tvTitleHome));
            for (int j = 0; j < 3; j++) {
                assertEquals((i == j ? VoicePagerAdapter.ICONS_PRESSED : VoicePagerAdapter.ICONS_NORMAL)[j],
                        shadowOf(tabs.getTabAt(j).getIcon()).getCreatedFromResId());
            }
        }
        InputMethodManager imm = a.getSystemService(InputMethodManager.class);
        // Repeated for tabs 0 and 1: leaving the open-audio page while a preview plays must stop
        // the player, hide the keyboard and hide that row's wave view.
        for (int to : new int[]{0, 1}) {
            RecyclerView list = tab(a, 2);
            list.getChildAt(0).findViewById(R.id.viewCenter).performClick();
            MediaPlayer p = player(((HomeFragment) top(a)).getPageFragment(2));
            assertTrue(p.isPlaying());
            imm.showSoftInput(a.findViewById(R.id.edtSearch), 0);
            tab(a, to);
            assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(p).getState());
            assertFalse(shadowOf(imm).isSoftInputVisible());
            assertEquals(View.INVISIBLE, tab(a, 2).getChildAt(0).findViewById(R.id.viewWave).getVisibility());
        }
    }

    @Test
    public void closingTheAppReleasesThePreviewPlayer() throws Exception {
        ActivityController<MainActivity> c = start(mp3("voice memo.mp3", 120));
        MediaPlayer p = player(((HomeFragment) top(c.get())).getPageFragment(2));
        // Running the full pause, stop and destroy sequence must leave the preview player in the
        // END state, meaning it was released.
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
    }

    @Test
    public void storageGrantReloadsHomeWithLists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        shadowOf(app).denyPermissions(perms);
        // Clearing the cached lists forces a fresh scan, so with storage denied the open-audio
        // list starts empty.
        AudioLibrary.tracks = AudioLibrary.checkedTracks = null; // a fresh process
        MainActivity a = start(mp3("voice memo.mp3", 120)).get();
        assertEquals(0, tab(a, 2).getAdapter().getItemCount());
        tab(a, 1);
        a.findViewById(R.id.ivRecord).performClick();
        // Tapping record without permissions makes the activity request them; that request is
        // replayed below once granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        shadowOf(app).grantPermissions(perms);
        Fragment old = top(a);
        // An all-zero result array marks every permission as granted, since PERMISSION_GRANTED is
        // 0.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // Waiting for a home other than the old one proves the grant rebuilt home; the new list
        // then holds the one mp3.
        awaitHome(a, old);
        assertEquals(1, tab(a, 2).getAdapter().getItemCount());
    }

    @Test
    public void drawerEntriesAndAbsentAds() throws Exception {
        MainActivity a = start().get();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        for (boolean open : new boolean[]{true, false}) {
            a.findViewById(R.id.ivNavi).performClick();
            // One second lets the drawer start moving; computeScroll and a final idle finish the
            // slide so isDrawerOpen reads the end state.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            drawer.computeScroll(); // the host draws no frames: settle the slide as the next frame would
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(open, drawer.isDrawerOpen(GravityCompat.START));
        }
        a.findViewById(R.id.viewRate).performClick();
        assertEquals("market://details?id=com.showhappy.audio.music.voicechanger",
                shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.viewInfo).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.viewFeedback).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        a.findViewById(R.id.viewTryMoreApp).performClick();
        a.findViewById(R.id.ivStar).performClick();

        // Only the log line under the AppOpenManager tag is checked, and no ad is shown.
        MyApplication.getAppOpenManager().showAdIfAvailable(); // what the process start runs
        assertTrue(ShadowLog.getLogsForTag("AppOpenManager").stream().anyMatch(l -> l.msg.equals("Ad load failed")));
    }

    @Test
    public void backReturnsFromEachPushedScreenAndLeavesHome() throws Exception {
        File memo = mp3("voice memo.mp3", 120);
        MainActivity a = start(memo).get();
        // The effect button on the first open-audio row pushes the effect screen.
        tab(a, 2).getChildAt(0).findViewById(R.id.viewEffectAudio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ResultActivity effects = (ResultActivity) top(a);
        RecyclerView list = effects.getView().findViewById(R.id.listTypeVoice);
        // Manual measure and layout create the effect rows, since the host draws no frames.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        list.getChildAt(0).performClick(); // effect 0: the custom editor
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(a) instanceof CustomFragment);
        back(a);
        assertSame(effects, top(a));

        effects.addFragment(PlayFileFragment.newInstance(memo.getPath())); // as a finished save does
        shadowOf(Looper.getMainLooper()).idle();
        Fragment play = top(a);
        play.getView().findViewById(R.id.ivPlayPlay).performClick();
        MediaPlayer p = player(play);
        assertTrue(p.isPlaying());
        back(a);
        assertSame(effects, top(a));
        // Going back from the play screen must release its player, not just pause it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());

        home(a);
        back(a);
        // From home, back finishes the activity instead of popping a screen.
        assertTrue(a.isFinishing());
    }
}
