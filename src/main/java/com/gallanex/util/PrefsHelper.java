/*
 * Opens the private SharedPreferences file named by prefsName. prefsName is a mutable static, so
 * changing it changes which file later calls open.
 */
package com.gallanex.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    public static String prefsName = "my_shareprefer";
    public static final String KEY_RUNNING_RECORD = "key_running_record";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }
}
