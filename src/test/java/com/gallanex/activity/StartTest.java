package com.gallanex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.gallanex.fragment.HomeFragment;
import com.google.android.material.tabs.TabLayout;
import com.showhappy.audio.music.voicechanger.R;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsToHomeWithRecordTabSelected() throws InterruptedException {
        Host.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The lists load on a background thread before home is shown.
        long end = System.currentTimeMillis() + 20_000;
        while (!(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof HomeFragment)) {
            assertTrue("home not shown", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(activity.getString(R.string.voice_changer),
                ((TextView) activity.findViewById(R.id.tvTitleHome)).getText().toString());
    }
}
