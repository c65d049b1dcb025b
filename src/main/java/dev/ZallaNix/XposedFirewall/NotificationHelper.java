/*
 * Posts and cancels the warning notification for a service. showNotification builds a pending
 * intent that opens MainActivity, creates the channel on API 26 and later, and posts under a fixed
 * id, so repeated calls replace one notification. cancelNotification removes it by that same id.
 */
package dev.ZallaNix.XposedFirewall;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.firewall.PrefsKeys;

/**
 * Shows and cancels a single notification under PrefsKeys.NOTIFICATION_ID_WARNING that opens MainActivity.
 */
public class NotificationHelper {
    private NotificationManager notificationManager;
    private Service service;

    NotificationHelper(Service service) {
        this.service = service;
        this.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Intent createIntent() {
        Intent intent = new Intent();
        // NEW_TASK is needed because the activity is started from a service context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An explicit component built from the app's own package name targets MainActivity
        // directly.
        intent.setComponent(new ComponentName(this.service.getPackageName(), MainActivity.class.getName()));
        return intent;
    }

    public void cancelNotification() {
        this.notificationManager.cancel(PrefsKeys.NOTIFICATION_ID_WARNING);
    }

    public void showNotification() {
        // API 31 and later require a mutability flag, so IMMUTABLE is added there. UPDATE_CURRENT
        // reuses any existing pending intent with request code 0 and refreshes its contents.
        PendingIntent contentIntent = PendingIntent.getActivity(this.service, 0, createIntent(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = PrefsKeys.CHANNEL_WARNING;
        // Auto-cancel dismisses the notification on tap, and not being ongoing lets the user swipe
        // it away.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.service, channelId).setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle(this.service.getString(R.string.prompt)).setOngoing(false).setAutoCancel(true).setContentIntent(contentIntent).setContentText(this.service.getString(R.string.click_to_open_x_firewall));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.notificationManager != null) {
                // Re-creating an existing channel leaves the user's settings for it unchanged, so
                // it is done on every show. The channel id doubles as its visible name.
                this.notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW));
            }
        }
        this.notificationManager.notify(PrefsKeys.NOTIFICATION_ID_WARNING, notificationBuilder.build());
    }
}
