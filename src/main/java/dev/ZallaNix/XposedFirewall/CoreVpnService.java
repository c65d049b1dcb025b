/*
 * Runs a VpnService whose tunnel routes all IPv4 and IPv6 traffic. It excludes this app and every
 * installed app that PrefsKeys.isNetworkAllowed accepts for the current connection, so those apps
 * skip the tunnel. Commands arrive as intents from the static send methods and are handled in
 * onStartCommand. startVpn signals the outcome through app.vpnState, and the service's own state
 * listener reacts to it. On running, it follows foreground-app changes, shows the running
 * notification and starts network polling. Network changes come back as an intent that rebuilds
 * the tunnel. Billing results swap filterNotifier between a real notifier and a null one, and
 * applyFilter decides whether it shows.
 */
package dev.ZallaNix.XposedFirewall;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import dev.ZallaNix.Support.Billing;

import java.io.IOException;

import app.firewall.PrefsKeys;
import app.usage.AppUtils;
import app.usage.ForegroundAppMonitor;
import app.usage.NotificationActions;
import app.usage.NullStatusListener;

public class CoreVpnService extends VpnService {
    /**
     * These strings are the intent action values. Reload and networkChanged both lead to
     * rebuildVpn.
     */
    private static String actionStart = "start";
    private static String actionStop = "stop";
    private static String actionReload = "reload";
    private static String actionNetworkSwitch = "networkSwitch";
    private static String extraPackageName = "extraPackageName";
    private static String actionNetworkChanged = "networkChanged";
    private CoreApplication app;
    public Builder builder;
    private ConnectivityManager connectivityManager;
    private NotificationActions filterNotifier;
    private NotificationActions runningNotifier;
    private NetworkMonitor networkMonitor;
    /**
     * Null means no tunnel is up, and applyFilter then hides the filter notification.
     */
    private ParcelFileDescriptor tunInterface = null;
    SharedPreferences preferences;
    /**
     * Only the helper and enable-function keys matter, because they are the ones applyFilter's
     * result depends on.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(PrefsKeys.PREF_SHOW_HELPER) || key.equals(PrefsKeys.PREF_ENABLE_FUNCTION)) {
                applyFilter(app.foregroundAppMonitor.getCurrentPackage());
            }
        }
    };
    /**
     * The network code passed in is ignored. The change goes out as an intent, so the rebuild
     * happens later in onStartCommand rather than inside this callback.
     */
    private NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(int network) {
            sendNetworkChanged(CoreVpnService.this);
        }
    };
    private StateDispatcher.StateListener stateListener = new StateDispatcher.StateListener() {
        @Override
        public void onStarting() {
        }

        // Reached after a successful startVpn. The package listener is attached here and detached
        // on unavailable or stopped, so filter updates follow the foreground app only while the
        // tunnel is running.
        @Override
        public void onRunning() {
            app.foregroundAppMonitor.addListener(packageChangeListener);
            applyFilter(app.foregroundAppMonitor.getCurrentPackage());
            runningNotifier.showNotification(app.foregroundAppMonitor.getCurrentPackage());
            networkMonitor.startPolling();
        }

        @Override
        public void onUnavailable() {
            runningNotifier.hideNotification();
            app.foregroundAppMonitor.removeListener(packageChangeListener);
            networkMonitor.stopPolling();
        }

        @Override
        public void onStopped() {
            app.foregroundAppMonitor.removeListener(packageChangeListener);
            CoreVpnService.this.runningNotifier.hideNotification();
            networkMonitor.stopPolling();
        }
    };
    /**
     * The old notifier is hidden before it is replaced, so its notification does not stay on
     * screen after the swap. Both callbacks pick a CoreVpnNotifier when purchased and a
     * NullStatusListener otherwise, then reapply the filter.
     */
    private Billing.PurchaseListener billingListener = new Billing.PurchaseListener() {
        @Override
        public void onPurchasesLoaded(boolean isPurchased) {
            filterNotifier.hideNotification();
            filterNotifier = (isPurchased ? new CoreVpnNotifier(CoreVpnService.this) : new NullStatusListener(CoreVpnService.this));
            applyFilter(app.foregroundAppMonitor.getCurrentPackage());
        }

        @Override
        public void onPurchaseChanged(boolean isPurchased) {
            filterNotifier.hideNotification();
            filterNotifier = (isPurchased ? new CoreVpnNotifier(CoreVpnService.this) : new NullStatusListener(CoreVpnService.this));
            applyFilter(app.foregroundAppMonitor.getCurrentPackage());
        }
    };
    private ForegroundAppMonitor.PackageChangeListener packageChangeListener = new ForegroundAppMonitor.PackageChangeListener() {
        @Override
        public void onPackageChanged(String packageName) {
            applyFilter(packageName);
        }
    };

    /**
     * Only builds the intent; unlike the send methods, it does not start the service.
     */
    public static Intent networkSwitchIntent(Context context, String packageName) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(context.getPackageName(), CoreVpnService.class.getName()));
        intent.setAction(actionNetworkSwitch);
        intent.putExtra(extraPackageName, packageName);
        return intent;
    }

    /**
     * Builds the same tunnel as startVpn but sends no starting or running signal. Only a failed
     * establish reports unavailable, so a successful rebuild leaves the dispatcher state
     * unchanged. The exclusion list is worked out again for the current network, which is why
     * reloads and network changes come here.
     */
    private void rebuildVpn() {
        builder = new Builder();

        // VPN address
        builder.addAddress("10.1.10.1", 32);
        builder.addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128);

        // Route all traffic into the tunnel
        builder.addRoute("0.0.0.0", 0);
        builder.addRoute("0:0:0:0:0:0:0:0", 0);

        // Build VPN session
        builder.setSession(getPackageName());

        // Exclude us
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                builder.addDisallowedApplication(getPackageName());
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Exclude applications that bypass the tunnel
        for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
            if (PrefsKeys.isNetworkAllowed(this, connectivityManager, app.packageName)) {
                try {
                    if (Build.VERSION.SDK_INT >= 21) {
                        builder.addDisallowedApplication(app.packageName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }

        // Replace the previous interface with a new one
        closeTunnel();

        // establish returns null when the app is not prepared as the VPN, which is then reported
        // as unavailable.
        tunInterface = builder.establish();

        if (tunInterface == null) {
            app.vpnState.notifyUnavailable();
        }
    }

    /**
     * Listeners receive starting first, then running if establish gave an interface or unavailable
     * if it did not.
     */
    private void startVpn() {
        // Listeners get starting first, then exactly one of unavailable (no tunnel) or running
        // (tunnel up).
        app.vpnState.notifyStarting();

        builder = new Builder();

        // VPN address
        builder.addAddress("10.1.10.1", 32);
        builder.addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128);

        // Route all traffic into the tunnel
        builder.addRoute("0.0.0.0", 0);
        builder.addRoute("0:0:0:0:0:0:0:0", 0);

        // Build VPN session
        builder.setSession(getPackageName());

        // Exclude us
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                builder.addDisallowedApplication(getPackageName());
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Exclude applications that bypass the tunnel
        for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
            if (PrefsKeys.isNetworkAllowed(this, connectivityManager, app.packageName)) {
                try {
                    if (Build.VERSION.SDK_INT >= 21) {
                        builder.addDisallowedApplication(app.packageName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }

        // Replace the previous interface with a new one
        closeTunnel();

        tunInterface = builder.establish();

        if (tunInterface == null) {
            app.vpnState.notifyUnavailable();
        } else {
            app.vpnState.notifyRunning();
        }
    }

    /**
     * Stopped is sent first so the state listener detaches the package listener and stops polling
     * before the tunnel closes.
     */
    private void stopVpn() {
        app.vpnState.notifyStopped();

        filterNotifier.hideNotification();
        runningNotifier.hideNotification();

        closeTunnel();

        stopForeground(true);
        stopSelf();
    }

    /**
     * Flips one per-app permission for the active network kind. Roaming mobile flips the roaming
     * flag, other mobile flips the mobile flag, and Wi-Fi flips the Wi-Fi flag. With no active
     * network or any other type, nothing changes. Example: on Wi-Fi with Wi-Fi allowed true, the
     * flag becomes false, and after the reload the app is no longer excluded from the tunnel.
     */
    private void handleNetworkSwitch(String packageName) {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork == null) {
            return;
        }

        int networkType = activeNetwork.getType();

        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                if (activeNetwork.isRoaming()) {
                    AppListManager.setRoamingAllowed(this, packageName,
                            !AppListManager.isRoamingAllowed(this, packageName));
                } else {
                    AppListManager.setMobileAllowed(this, packageName,
                            !AppListManager.isMobileAllowed(this, packageName));
                }
                break;
            case ConnectivityManager.TYPE_WIFI:
                AppListManager.setWifiAllowed(this, packageName,
                        !AppListManager.isWifiAllowed(this, packageName));
                break;
            default:
                return;
        }

        // The reload is only queued as an intent, so applyFilter below still sees the current
        // tunnel.
        sendReload(this);

        applyFilter(packageName);

        // A switch for this app's own package also schedules a stats notification.
        if (packageName.equals(getPackageName())) {
            app.statsManager.scheduleNotify();
        }
    }

    public static void sendReload(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(context.getPackageName(), CoreVpnService.class.getName()));
        intent.setAction(actionReload);

        AppUtils.startServiceSafely(context, intent);
    }

    /**
     * Clears the reference even when close throws, so a failed close never leaves a stale
     * interface behind.
     */
    private void closeTunnel() {
        if (tunInterface != null) {
            try {
                tunInterface.close();
            } catch (IOException e) {
            }
            tunInterface = null;
        }
    }

    public static void sendNetworkChanged(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(context.getPackageName(), CoreVpnService.class.getName()));
        intent.setAction(actionNetworkChanged);

        AppUtils.startServiceSafely(context, intent);
    }

    public static void sendStart(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(context.getPackageName(), CoreVpnService.class.getName()));
        intent.setAction(actionStart);

        AppUtils.startServiceSafely(context, intent);
    }

    public static void sendStop(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(context.getPackageName(), CoreVpnService.class.getName()));
        intent.setAction(actionStop);

        AppUtils.startServiceSafely(context, intent);
    }

    /**
     * Shows the filter notification only when all four hold: usage-stats permission, filter
     * enabled, a true default policy and a live tunnel. Any other combination hides it.
     */
    private void applyFilter(String packageName) {
        if (AppUtils.hasUsageStatsPermission(this) && AppListManager.isFilterEnabled(this)
                && AppListManager.getDefaultPolicy(this) && tunInterface != null) {
            filterNotifier.showNotification(packageName);
        } else {
            filterNotifier.hideNotification();
        }
    }

    /**
     * filterNotifier starts as a NullStatusListener until billing reports a purchase result.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        app = (CoreApplication) getApplication();
        preferences = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(prefsListener);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        filterNotifier = new NullStatusListener(this);
        runningNotifier = new RunningNotifier(this);

        app.billing.addPurchaseListener(billingListener);
        app.vpnState.addListener(stateListener);

        networkMonitor = new NetworkMonitor(this);
        networkMonitor.addListener(networkListener);
    }

    /**
     * The dispatchers, billing and monitor live in the application and outlive this service, so
     * every listener added in onCreate or onRunning is removed here.
     */
    @Override
    public void onDestroy() {
        app.vpnState.removeListener(stateListener);
        app.foregroundAppMonitor.removeListener(packageChangeListener);

        filterNotifier.hideNotification();
        runningNotifier.hideNotification();
        networkMonitor.removeListener(networkListener);
        networkMonitor.stopPolling();
        closeTunnel();
        preferences.unregisterOnSharedPreferenceChangeListener(prefsListener);

        app.billing.removePurchaseListener(billingListener);

        super.onDestroy();
    }

    /**
     * Start also queries purchases, so billingListener later picks the notifier. Unknown actions
     * are ignored. START_STICKY restarts may pass a null intent, which the first check skips.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String packageName = intent.getStringExtra(extraPackageName);
            String action = intent.getAction();
            if (action == null) {
                return Service.START_STICKY;
            }
            if (action.equals(actionStart)) {
                app.billing.queryPurchases();
                startVpn();
            } else if (action.equals(actionStop)) {
                stopVpn();
            } else if (action.equals(actionReload)) {
                rebuildVpn();
            } else if (action.equals(actionNetworkSwitch)) {
                handleNetworkSwitch(packageName);
            } else if (action.equals(actionNetworkChanged)) {
                rebuildVpn();
            }
        }

        return Service.START_STICKY;
    }
}
