/*
 * Moves the service into the foreground with a low-importance notification that opens MainActivity
 * when tapped. hideNotification takes the service out of the foreground and removes that
 * notification.
 */
package dev.ZallaNix.XposedFirewall;

import android.app.Notification;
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
import app.usage.NotificationActions;

public class RunningNotifier implements NotificationActions
{
    private Service service;
    private NotificationManager notificationManager;

    RunningNotifier(Service service)
    {
        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Names MainActivity explicitly. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
     * started from outside any existing activity task.
     */
    private Intent createLaunchIntent()
    {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(service.getPackageName(), MainActivity.class.getName()));
        return intent;
    }

    @Override
    public void showNotification(String title)
    {
        PendingIntent pendingIntent;

        Intent notificationIntent = createLaunchIntent();

        // From Android 12 (S), PendingIntents must declare mutability; older versions get only
        // FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pendingIntent = PendingIntent.getActivity(service, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else pendingIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId=PrefsKeys.CHANNEL_FOREGROUND;
        NotificationChannel channel;

        int NOTIFICATION_ID = PrefsKeys.NOTIFICATION_ID_FOREGROUND;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.drawable.app)
                .setContentTitle(service.getString(R.string.x_firewall_is_running))
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Channels exist only from API 26 on, and the channel must exist before the notification
        // is posted on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = builder.build();
        // Promotes the service and posts the notification under the fixed ID; calling it again
        // replaces the notification.
        service.startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void hideNotification()
    {
        // true also removes the notification posted by startForeground.
        service.stopForeground(true);
    }
}
