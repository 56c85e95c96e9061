/*
 * Checks and requests runtime permissions in two sets: storage, which means external write and
 * read, and recording, which adds microphone access to those two. Each check is true only when
 * every permission in its set is granted. The request helpers pass the same sets, with the
 * caller's request code, to the system dialog, and the results come back to that activity's
 * permission callback.
 */
package com.gallanex.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {

    public static boolean hasStoragePermissions(Context context) {
        //check every permission in the list
        return (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);

    }

    /**
     * A superset of hasStoragePermissions: with storage granted but the microphone denied, this
     * returns false and that one returns true.
     */
    public static boolean hasRecordPermissions(Context context) {
        //check every permission in the list
        return (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED);

    }

    public static void requestStoragePermissions(Activity activity, int requestCode) {
        //request the permit list
        ActivityCompat.requestPermissions(activity,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, requestCode
        );
    }

    /**
     * Asks for all three even if some are already granted; the system only prompts for the missing
     * ones.
     */
    public static void requestRecordPermissions(Activity activity, int requestCode) {
        //request the permit list
        ActivityCompat.requestPermissions(activity,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"}, requestCode
        );
    }


}
