package com.gallanex.util;

import android.app.Activity;

public class PermissionUtil {
    /**
     * True when recording and storage permissions are held; otherwise asks for them and gives
     * false. The answer reaches the activity's onRequestPermissionsResult.
     */
    public static boolean checkRecordPermissions(Activity activity) {
        if (PermissionHelper.hasRecordPermissions(activity)) {
            return true;
        }
        PermissionHelper.requestRecordPermissions(activity, AppConstants.REQUEST_CODE_RECORD);
        return false;
    }
}
