/*
 * Supplies the three home tabs, saved audio, recording and folder, and builds a new fragment each
 * time the pager asks for a position. The icon arrays are indexed by the same tab constants, so
 * the order of the constants and the icons must match.
 */
package com.gallanex.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.showhappy.audio.music.voicechanger.R;
import com.gallanex.fragment.AudioListFragment;
import com.gallanex.fragment.RecordFragment;
import com.gallanex.fragment.SaveAudioFragment;

public class VoicePagerAdapter extends FragmentPagerAdapter {

    /**
     * Holds the fragment created last, which need not be the one on screen.
     */
    private Fragment currentFragment = null;
    public static final int TAB_COUNT = 3;
    public static final int TAB_SAVED = 0;
    public static final int TAB_RECORD = 1;
    public static final int TAB_FOLDER = 2;

    public static final int[] ICONS_NORMAL = {
            R.drawable.ic_saved_audios,
            R.drawable.ic_record,
            R.drawable.ic_open_folder
    };

    public static final int[] ICONS_PRESSED = {
            R.drawable.ic_saved_audios_press,
            R.drawable.ic_record_press,
            R.drawable.ic_open_folder_press
    };

    public VoicePagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        // A position other than 0, 1 or 2 creates nothing and returns the previous fragment, or
        // null if none was created yet.
        if (position != TAB_SAVED) {
            if (position == TAB_RECORD) {
                currentFragment = RecordFragment.newInstance();
            } else if (position == TAB_FOLDER) {
                currentFragment = AudioListFragment.newInstance();
            }
        } else {
            currentFragment = SaveAudioFragment.newInstance();
        }
        return currentFragment;
    }

    @Override
    public int getCount() {
        return TAB_COUNT;
    }
}
