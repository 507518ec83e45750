/*
 * Hands callers a Notification.Builder already tied to the plug-in's low-importance channel, and
 * registers that channel with the system NotificationManager on every call before the builder is
 * created against it.
 */
package com.lorvimex.androidplugin.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Builds notifications on the plug-in's own channel (API 26 and later).
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationUtils {

    private static final String ANDROID_CHANNEL_ID = "aup_pedometer_channel";
    private static final String ANDROID_CHANNEL_NAME = "Pedometer";

    private Context context;

    public NotificationUtils(Context context) {
        this.context = context;
    }

    /* Creates the channel when it does not exist yet. */
    public Notification.Builder getAndroidChannelNotification(String title, String body) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registering a channel whose ID already exists does not reset the importance or settings
        // the user has changed, so this can run on every call.
        manager.createNotificationChannel(new NotificationChannel(ANDROID_CHANNEL_ID,
                ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(context, ANDROID_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.ic_menu_directions);
    }
}
