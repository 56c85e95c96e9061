/*
 * Checks the start: after Host.install, the app opens on home with three tabs, tab 1 selected and
 * the voice changer title shown.
 */
package com.gallanex.activity;

import static host.Jobs.start;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.showhappy.audio.music.voicechanger.R;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsToHomeWithRecordTabSelected() throws InterruptedException {
        Host.install();
        MainActivity activity = start().get(); // waits for home: the lists load on a background thread first
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        // Tabs count from 0, so index 1 is the middle tab, the record tab.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(activity.getString(R.string.voice_changer),
                ((TextView) activity.findViewById(R.id.tvTitleHome)).getText().toString());
    }
}
