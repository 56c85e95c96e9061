/*
 * Broadcast receiver that only writes a fixed message to the error log on each broadcast it
 * receives, whatever the intent holds.
 */
package com.gallanex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallanex.util.AppLogger;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.logErrorMessage("xxx alarmmmmmmmmmmmmmm");
    }
}
