/*
 * Builds the silent foreground notification shown while recording, and sends start and stop action
 * intents to RecordService. On Android 8.0 and later, the record channel is registered before the
 * notification is built, because a notification there needs one. Tapping the notification opens
 * MainActivity. Both service helpers use startService, so a stop request is handled in
 * onStartCommand just like a start.
 */
package com.gallanex.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.qq.e.R;
import com.gallanex.activity.MainActivity;
import com.gallanex.service.RecordService;

public class NotificationHelper {

    private static final String CHANNEL_ID = "record_chanel_id";
    private static final String CHANNEL_NAME = "record";
    private static final String CHANNEL_DESCRIPTION = "record_description";

    public static Notification buildForegroundNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager != null) {
                // IMPORTANCE_NONE keeps the channel silent; registering the same id again on later
                // builds does not create a second channel.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
                channel.setDescription(CHANNEL_DESCRIPTION);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        Intent openAppIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across calls, updating
        // its extras.
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        } else {
            // Builder without a channel id, for versions before O.
            builder = new NotificationCompat.Builder(context);
        }
        // The title string comes from a different R class than the text and icon do.
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(com.showhappy.audio.music.voicechanger.R.string.running_record));
        builder.setContentIntent(openAppPendingIntent);
        builder.setSmallIcon(com.showhappy.audio.music.voicechanger.R.mipmap.ic_launcher);
        notification = builder.build();
        return notification;
    }

    public static void startRecordService(Context context) {
        Intent intent = new Intent(context, RecordService.class);
        intent.setAction(RecordService.ACTION_START_RECORD);
        context.startService(intent);
    }

    public static void stopRecordService(Context context) {
        Intent intent = new Intent(context, RecordService.class);
        intent.setAction(RecordService.ACTION_STOP_RECORD);
        context.startService(intent);
    }
}
