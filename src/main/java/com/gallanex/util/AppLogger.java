/*
 * Static wrappers over android.util.Log that write at error or info level, under the fixed tag
 * VoiceChanger or a tag the caller gives, and do nothing while enabled is false.
 */
package com.gallanex.util;

import android.util.Log;

public class AppLogger {
    private static String TAG = "VoiceChanger";
    /**
     * The single switch every method checks; nothing in this class changes it.
     */
    private static boolean enabled = true;


    public static void logError(String message) {
        if (enabled) Log.e(TAG, message);
    }

    /**
     * The parameter TAG hides the class field, so the caller's tag is the one used.
     */
    public static void logErrorWithTag(String TAG, String message) {
        if (enabled) Log.e(TAG, message);
    }

    public static void logErrorMessage(String message) {
        if (enabled) Log.e(TAG, message);
    }

    public static void logErrorTaggedMessage(String TAG, String message) {
        if (enabled) Log.e(TAG, message);
    }


    public static void logInfo(String message) {
        if (enabled) Log.i(TAG, message);
    }

    public static void logInfoWithTag(String TAG, String message) {
        if (enabled) Log.i(TAG, message);
    }
}
