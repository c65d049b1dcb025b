/*
 * Manages the Xposed-mode filter notification without routing any traffic itself. A start intent
 * queries purchases and publishes starting, then running or unavailable, on app.xposedState,
 * depending on whether XposedModuleChecker reports the module enabled. While running, the state
 * listener follows foreground-app changes into applyFilter. Billing results choose between a
 * CoreXposedNotifier and a NullStatusListener. A networkSwitch intent flips the same per-network
 * permissions as the VPN service but queues no reload.
 */
package dev.ZallaNix.XposedFirewall;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import dev.ZallaNix.Support.Billing;

import app.firewall.PrefsKeys;
import app.usage.AppUtils;
import app.usage.ForegroundAppMonitor;
import app.usage.NotificationActions;
import app.usage.NullStatusListener;

public class CoreXposedService extends Service {
    private static String actionStart = "start";
    private static String actionStop = "stop";
    private static String extraPackageName = "extraPackageName";
    private static String actionNetworkSwitch = "networkSwitch";
    CoreApplication app;
    NotificationActions filterNotifier;
    SharedPreferences prefs;
    ConnectivityManager connectivityManager;
    XposedModuleChecker moduleChecker;
    /**
     * Reapplies the filter when either of the two preferences that applyFilter reads changes.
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
     * Attaches the package listener only on running and detaches it on unavailable or stopped, so
     * foreground changes drive applyFilter only while the module is active.
     */
    private StateDispatcher.StateListener stateListener = new StateDispatcher.StateListener() {
        @Override
        public void onStarting() {
        }

        @Override
        public void onRunning() {
            app.foregroundAppMonitor.addListener(packageChangeListener);
            applyFilter(app.foregroundAppMonitor.getCurrentPackage());
        }

        @Override
        public void onUnavailable() {
            app.foregroundAppMonitor.removeListener(packageChangeListener);
        }

        @Override
        public void onStopped() {
            app.foregroundAppMonitor.removeListener(packageChangeListener);
        }
    };
    /**
     * A loaded result picks the real or null notifier and reapplies the filter. A changed result
     * acts only when the purchase is lost: it hides the notification and falls back to the null
     * notifier. A new purchase keeps the current notifier.
     */
    private Billing.PurchaseListener billingListener = new Billing.PurchaseListener() {
        @Override
        public void onPurchasesLoaded(boolean isPurchased) {
            filterNotifier = (isPurchased ? new CoreXposedNotifier(CoreXposedService.this) : new NullStatusListener(CoreXposedService.this));
            applyFilter(app.foregroundAppMonitor.getCurrentPackage());
        }

        @Override
        public void onPurchaseChanged(boolean isPurchased) {
            if (!isPurchased) {
                filterNotifier.hideNotification();
                filterNotifier = new NullStatusListener(CoreXposedService.this);
            }
        }
    };
    private ForegroundAppMonitor.PackageChangeListener packageChangeListener = new ForegroundAppMonitor.PackageChangeListener() {
        @Override
        public void onPackageChanged(String packageName) {
            applyFilter(packageName);
        }
    };

    /**
     * Only builds the intent; it does not start the service.
     */
    public static Intent networkSwitchIntent(Context context, String packageName) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(context.getPackageName(), CoreXposedService.class.getName()));
        intent.setAction(actionNetworkSwitch);
        intent.putExtra(extraPackageName, packageName);
        return intent;
    }

    /**
     * Sends starting, then running if the module is enabled or unavailable if it is not, matching
     * the VPN service's order of signals.
     */
    private void refreshXposedState() {
        app.xposedState.notifyStarting();

        if (new XposedModuleChecker().isModuleEnable()) {
            app.xposedState.notifyRunning();
        } else {
            app.xposedState.notifyUnavailable();
        }
    }

    /**
     * stopSelf only requests the stop, so onDestroy runs later and the state listener is still
     * registered to receive stopped.
     */
    private void shutdown() {
        stopSelf();

        app.xposedState.notifyStopped();
        filterNotifier.hideNotification();
    }

    /**
     * The per-network toggle matches the VPN service's, but no reload is sent because this service
     * has no tunnel to rebuild.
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

        applyFilter(packageName);

        if (packageName.equals(getPackageName())) {
            app.statsManager.scheduleNotify();
        }
    }

    public static void sendStart(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(context.getPackageName(), CoreXposedService.class.getName()));
        intent.setAction(actionStart);

        AppUtils.startServiceSafely(context, intent);
    }

    public static void sendStop(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(context.getPackageName(), CoreXposedService.class.getName()));
        intent.setAction(actionStop);

        AppUtils.startServiceSafely(context, intent);
    }

    /**
     * Shows the notification only when usage-stats permission, an enabled module, an enabled
     * filter and a true default policy all hold. Each failing check hides it.
     */
    private void applyFilter(String packageName) {
        if (AppUtils.hasUsageStatsPermission(this)) {
            if (moduleChecker.isModuleEnable()) {
                if (AppListManager.isFilterEnabled(this)) {
                    if (AppListManager.getDefaultPolicy(this)) {
                        filterNotifier.showNotification(packageName);
                    } else {
                        filterNotifier.hideNotification();
                    }
                } else {
                    filterNotifier.hideNotification();
                }
            } else {
                filterNotifier.hideNotification();
            }
        } else {
            filterNotifier.hideNotification();
        }
    }

    /**
     * Returning null makes the service start-only, so it is driven entirely through the intents
     * built above.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * filterNotifier starts as a NullStatusListener so applyFilter and onDestroy can call it
     * before billing answers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        app = (CoreApplication) getApplication();

        moduleChecker = new XposedModuleChecker();

        prefs = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        filterNotifier = new NullStatusListener(this);

        app.billing.addPurchaseListener(billingListener);
        app.xposedState.addListener(stateListener);
    }

    /**
     * Removes the listeners from the application-wide dispatchers and billing, because they
     * outlive this service.
     */
    @Override
    public void onDestroy() {
        app.xposedState.removeListener(stateListener);
        app.foregroundAppMonitor.removeListener(packageChangeListener);

        filterNotifier.hideNotification();
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

        app.billing.removePurchaseListener(billingListener);

        super.onDestroy();
    }

    /**
     * Handles start, stop and networkSwitch. Any other action, or a restart with a null intent, is
     * ignored and the service stays sticky.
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
                refreshXposedState();
            } else if (action.equals(actionStop)) {
                shutdown();
            } else if (action.equals(actionNetworkSwitch)) {
                handleNetworkSwitch(packageName);
            }
        }

        return Service.START_STICKY;
    }
}
