/*
 * Holds preference keys, filter and network labels, mode codes, notification ids and channel names
 * as public static fields. It also offers two lookups: an app's uid by package name, and whether
 * the active network type is allowed for a package, which defers to AppListManager's per-network
 * checks. None of the fields are final, so any code can reassign them.
 */
package app.firewall;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import dev.ZallaNix.XposedFirewall.AppListManager;

public class PrefsKeys {
    public static String VERSION = "30";
    public static String PREF_CONFIG = "Config";
    public static String PREF_SHOW_HELPER = "showHelper";
    public static String PREF_ENABLE_FUNCTION = "enableFuction";
    public static String PREF_BLACK_LIST = "blackList";
    public static String FILTER_XPOSED = "XPOSED";
    public static String FILTER_ROOT_ONLY = "ROOTONLY";
    public static String FILTER_VPN = "VPN";
    public static String GLOBAL_ENABLED = "globalEnabled";
    public static String MODE = "mode";
    public static String ALLOWED_ROAMING = "allowedRoaming";
    public static String ALLOWED_MOBILE = "allowedMobile";
    public static String ALLOWED_WIFI = "allowedWifi";
    public static int VPN_REQUEST_CODE = 1;
    public static int MODE_ALLOW = 1;
    public static int MODE_BLOCK = 2;
    /**
     * Starts at 0, which equals neither MODE_ALLOW nor MODE_BLOCK.
     */
    public static int currentMode = 0;
    public static String NETWORK_WIFI = "Wifi";
    public static String NETWORK_MOBILE = "Mobile";
    public static String NETWORK_ROAMING = "Roam";
    public static int NOTIFICATION_ID_VPN = 10001;
    public static String CHANNEL_VPN = "Channel VPN";
    public static int NOTIFICATION_ID_FOREGROUND = 10002;
    public static String CHANNEL_FOREGROUND = "Channel Foreground";
    public static int NOTIFICATION_ID_ROOT = 10003;
    public static String CHANNEL_ROOT = "Channel Root";
    public static int NOTIFICATION_ID_WARNING = 1004;
    public static String CHANNEL_WARNING = "Channel Warning";
    public static int NOTIFICATION_ID_XPOSED = 1005;
    public static String CHANNEL_XPOSED = "Channel Xposed";
    public static int NOTIFICATION_ID_FOREGROUND_ALT = 10002;

    public static int getUidForPackage(Context ctx, String packageName) {
        // Returns -1 when the package is not installed, since the lookup exception is swallowed
        // and the default stays.
        int value = -1;
        try {
            value = ctx.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return value;
    }

    // Type 0 is mobile (split by roaming), type 1 is Wi-Fi; anything else is allowed.
    public static boolean isNetworkAllowed(Context ctx, ConnectivityManager connManager, String packageName) {
        NetworkInfo active = connManager.getActiveNetworkInfo();
        // With no active network nothing is blocked and AppListManager is not consulted.
        if (active == null) {
            return true;
        }
        int type = active.getType();
        if (type == ConnectivityManager.TYPE_MOBILE) {
            // A roaming mobile network uses the roaming rule instead of the mobile one, so an app
            // allowed on mobile but not while roaming is refused while roaming.
            if (active.isRoaming()) {
                return AppListManager.isRoamingAllowed(ctx, packageName);
            }
            return AppListManager.isMobileAllowed(ctx, packageName);
        } else if (type != ConnectivityManager.TYPE_WIFI) {
            return true;
        } else {
            return AppListManager.isWifiAllowed(ctx, packageName);
        }
    }
}
