/*
 * Shows an ongoing, low-importance notification for one package, titled with the app's label. The
 * text offers to disable or enable that package's network depending on PrefsKeys.isNetworkAllowed,
 * and a tap delivers FirewallService.networkSwitchIntent to the service. The notification ID never
 * changes, so each showNotification call replaces the earlier notification, and hideNotification
 * removes it.
 */
package dev.ZallaNix.XposedFirewall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.firewall.PrefsKeys;
import app.usage.NotificationActions;

public class FirewallServiceNotifier implements NotificationActions
{
    private Service service;

    private NotificationManager notificationManager;
    private ConnectivityManager connectivityManager;

    FirewallServiceNotifier(Service service)
    {
        this.service = service;

        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        connectivityManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Uses the package name as the title when no installed app matches it.
     */
    private String resolveAppLabel(String pkg)
    {
        try {
            ApplicationInfo package_info = service.getPackageManager().getApplicationInfo(pkg, 0);
            return package_info.loadLabel(service.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return pkg;
        }
    }

    @Override
    public void showNotification(String packageName)
    {
        String appLabel = resolveAppLabel(packageName);
        String channelId = PrefsKeys.CHANNEL_ROOT;
        NotificationChannel channel;

        int NOTIFICATION_ID = PrefsKeys.NOTIFICATION_ID_ROOT;

        // true means the network is currently allowed, so the text offers to disable it.
        boolean enabledOrDisabled=PrefsKeys.isNetworkAllowed(service, connectivityManager, packageName);
        PendingIntent pendingIntent;

        Intent notificationIntent= FirewallService.networkSwitchIntent(service, packageName);
        // Android 12 (S) and later demand a mutability flag. Every package uses request code 0, so
        // FLAG_UPDATE_CURRENT swaps the existing PendingIntent's extras for this package's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)pendingIntent=PendingIntent.getService(service, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        else pendingIntent=PendingIntent.getService(service, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, channelId).
                setSmallIcon(R.drawable.app).
                setContentTitle(appLabel).setOngoing(true).setAutoCancel(false).
                setContentIntent(pendingIntent).
                setContentText(service.getString(enabledOrDisabled ? R.string.text_disable_network : R.string.text_enable_network));

        // Notification channels exist only from API 26 on; a repeated create call leaves a single
        // channel, so it can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = builder.build();
        // Posting under the constant ID replaces any earlier notification from this class.
        notificationManager.notify(NOTIFICATION_ID,notification);
    }

    @Override
    public void hideNotification() {

        notificationManager.cancel(PrefsKeys.NOTIFICATION_ID_ROOT);

    }
}
