package dev.ZallaNix.XposedFirewall;

import android.app.Application;
import android.os.Build;

import dev.ZallaNix.Support.Billing;
import dev.ZallaNix.Support.RootUtils;

/**
 * Process-wide holder for the shared dispatchers, trackers and the active service mode, built once
 * in onCreate before any service reads them.
 */
public class CoreApplication extends Application {
    /**
     * Every timer tick polls connectivity first and then refreshes the package tracker.
     */
    private SystemNav.PeriodicTimer.TickListener m_mainTimerHandler = new SystemNav.PeriodicTimer.TickListener() {
        @Override
        public void onTick() {
            CoreApplication.this.appManager.checkConnectivity();
            CoreApplication.this.stateManager.refresh();
        }
    };

    /**
     * Stays -1 until setUid is called.
     */
    private int uid = -1;

    public RootUtils m_rootUtils;
    public SystemNav.PackageTracker stateManager;
    public SystemNav.PeriodicTimer watchdog;
    public ConnectivityPoller appManager;
    public ServiceModes.ServiceMode hookMode;
    public Billing billing;
    public CallbackDispatcher statsManager;
    public StateDispatcher vpnState;
    public StateDispatcher appState;
    public StateDispatcher xposedState;

    public int getUid() {
        return uid;
    }

    /**
     * The daemon file is installed before startDaemon, under the same versioned name RootUtils is
     * given in onCreate.
     */
    public void startRootDaemon() {
        SystemNav.Navigator.installExecutable(this, "root-daemon", "xfirewall-daemon-" + ServiceModes.PrefsKeys.version);
        m_rootUtils.startDaemon();
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        vpnState = new StateDispatcher();
        appState = new StateDispatcher();
        xposedState = new StateDispatcher();
        stateManager = new SystemNav.PackageTracker(this);
        appManager = new ConnectivityPoller(this);
        watchdog = new SystemNav.PeriodicTimer();
        watchdog.addListener(m_mainTimerHandler);
        // The timer ticks every 3000 ms, so connectivity and package state are polled at most
        // about every 3 seconds.
        watchdog.start(3000L);
        billing = new Billing(this);
        // This path must match the name used in startRootDaemon, or the daemon is looked for in
        // the wrong file.
        m_rootUtils = new RootUtils(getPackageCodePath(),
                getFilesDir().getAbsolutePath() + "/xfirewall-daemon-" + ServiceModes.PrefsKeys.version);
        statsManager = new CallbackDispatcher();

        // Xposed mode is checked before firewall mode. If neither is set, the mode is chosen by
        // API level and saved, so later launches take one of the first two branches.
        if (AppListManager.isXposedMode(this)) {
            hookMode = new XposedController(this);
        } else if (AppListManager.isFirewallMode(this)) {
            hookMode = new FirewallController(this);
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                hookMode = new VpnController(this);
                AppListManager.setVpnMode(this, true);
            } else {
                hookMode = new FirewallController(this);
                AppListManager.setFirewallMode(this, true);
            }
        }

        // Writes back the current default policy so the stored value is present from now on.
        AppListManager.setDefaultPolicy(this, AppListManager.getDefaultPolicy(this));

        getFilesDir().getAbsolutePath();

        // Copy bundled native libraries
        SystemNav.Navigator.copyAsset(this, "arm64-v8a/libc785cffe6933-arm64.so", "libc785cffe6933-arm64.so");
        SystemNav.Navigator.copyAsset(this, "arm64-v8a/libhookzz.so", "libhookzz.so");
        SystemNav.Navigator.copyAsset(this, "armeabi-v7a/libc785cffe6933-arm32.so", "libc785cffe6933-arm32.so");
        SystemNav.Navigator.copyAsset(this, "x86/libc785cffe6933-x86.so", "libc785cffe6933-x86.so");
    }
}
