/*
 * Fills static effect data: a table of icon resources and one PlaylistItem for each name in the
 * voice_arrays string array, in array order. loadEffects must run before any of the three fields
 * is read, because all three start null, and each call rebuilds them.
 */
package com.gallanex.util;

import android.content.Context;

import com.showhappy.audio.music.voicechanger.R;
import com.gallanex.model.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

public class VoiceEffects {
    public static List<PlaylistItem> effects;
    public static String[] effectNames;

    public static int[] effectIcons;

    public static void loadEffects(Context context) {
        // Icons pair with names by position, so this table's order must match voice_arrays entry
        // for entry. The table has 26 entries, and nothing here compares that with the array's
        // length.
        effectIcons = new int[]{
                R.drawable.ic_change_normal, R.drawable.ic_change_robot, R.drawable.ic_change_chipmunk, R.drawable.ic_change_child,
                R.drawable.ic_change_oldman, R.drawable.ic_change_martian, R.drawable.ic_change_chorus, R.drawable.ic_change_bee,
                R.drawable.ic_change_foreigner, R.drawable.ic_change_nervous, R.drawable.ic_change_drunk, R.drawable.ic_change_valley,
                R.drawable.ic_change_church, R.drawable.ic_change_telephone, R.drawable.ic_change_underwater, R.drawable.ic_change_twisted_tongue,
                R.drawable.ic_change_duck, R.drawable.ic_change_creepy_movie, R.drawable.ic_change_devil, R.drawable.ic_change_big_robot,
                R.drawable.ic_change_small_robot, R.drawable.ic_change_alien, R.drawable.ic_change_giant, R.drawable.ic_change_fan,
                R.drawable.ic_change_big__alien, R.drawable.ic_change_hoarse};

        // An existing list is reused, so references held elsewhere see the new contents.
        if (effects == null) {
            effects = new ArrayList<>();
        } else {
            effects.clear();
        }

        effectNames = context.getResources().getStringArray(R.array.voice_arrays);
        for (String name : effectNames) {
            effects.add(new PlaylistItem(name));
        }
    }
}
