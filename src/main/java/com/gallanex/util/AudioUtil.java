/*
 * Static helpers for the audio screens: millisecond durations as text, file sizes, and whether a
 * given service class is running.
 */
package com.gallanex.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;

public class AudioUtil {

    /**
     * Milliseconds as "mm:ss", e.g. 83500 gives "01:23".
     */
    public static String formatDuration(long millis) {
        // Integer division drops the sub-second part before formatting, so 83999 also gives 83
        // seconds.
        return TimeFormatter.formatMinutesSeconds(millis / 1000);
    }

    /**
     * Size in bytes; 0 for a missing file.
     */
    public static long getFileSize(String path) {
        return new File(path).length();
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name across every running service the ActivityManager
        // reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
