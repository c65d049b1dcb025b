/*
 * Builds the process-wide objects that the services reach by casting getApplication(), so these
 * fields are only set once onCreate has run. Three StateDispatchers carry VPN, firewall and Xposed
 * state signals. A PeriodicNotifier drives both the connectivity poller and the foreground-app
 * monitor on each tick. onCreate then picks one mode controller from the stored mode flags and
 * saves that choice. It also stores the default policy and copies bundled native libraries.
 */
package dev.ZallaNix.XposedFirewall;

import android.app.Application;
import android.os.Build;

import app.firewall.PrefsKeys;
import app.usage.AppUtils;
import app.usage.ForegroundAppMonitor;
import app.usage.PeriodicNotifier;
import dev.ZallaNix.Support.Billing;
import dev.ZallaNix.Support.RootUtils;

public class CoreApplication extends Application {
    /**
     * Runs on every watchdog tick and polls connectivity before the foreground package; both
     * targets must already exist when the watchdog starts.
     */
    private PeriodicNotifier.UpdateListener m_mainTimerHandler = new PeriodicNotifier.UpdateListener() {
        @Override
        public void onUpdate() {
            CoreApplication.this.connectivityPoller.checkConnectivity();
            CoreApplication.this.foregroundAppMonitor.checkForegroundPackage();
        }
    };

    /**
     * Stays -1 until setUid is called.
     */
    private int uid = -1;
    private String networkType;

    public RootUtils rootUtils;
    public ForegroundAppMonitor foregroundAppMonitor;
    public PeriodicNotifier watchdog;
    public ConnectivityPoller connectivityPoller;
    public app.firewall.FirewallController modeController;
    public Billing billing;
    public CallbackDispatcher statsManager;
    public StateDispatcher vpnState;
    public StateDispatcher firewallState;
    public StateDispatcher xposedState;

    public int getUid() {
        return uid;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    /**
     * The asset must be copied before startDaemon, because rootUtils was built in onCreate with a
     * path to this same versioned file name.
     */
    public void startRootDaemon() {
        AppUtils.copyAssetForAbi(this, "root-daemon", "xfirewall-daemon-" + PrefsKeys.VERSION);
        rootUtils.startDaemon();
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        vpnState = new StateDispatcher();
        firewallState = new StateDispatcher();
        xposedState = new StateDispatcher();
        foregroundAppMonitor = new ForegroundAppMonitor(this);
        connectivityPoller = new ConnectivityPoller(this);
        watchdog = new PeriodicNotifier();
        watchdog.addListener(m_mainTimerHandler);
        // Ticks start only after connectivityPoller and foregroundAppMonitor are assigned, so the
        // tick listener never sees them null.
        watchdog.start(3000L);
        billing = new Billing(this);
        // The daemon path joins the files directory with the same PrefsKeys.VERSION name that
        // startRootDaemon copies to.
        rootUtils = new RootUtils(getPackageCodePath(),
                getFilesDir().getAbsolutePath() + "/xfirewall-daemon-" + PrefsKeys.VERSION);
        statsManager = new CallbackDispatcher();

        // The Xposed flag wins over the firewall flag. With neither set, VPN mode needs SDK 21 or
        // later, because CoreVpnService excludes apps with addDisallowedApplication. Older devices
        // fall back to firewall mode, and the chosen flag is saved.
        if (AppListManager.isXposedMode(this)) {
            modeController = new XposedController(this);
        } else if (AppListManager.isFirewallMode(this)) {
            modeController = new FirewallController(this);
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                modeController = new VpnController(this);
                AppListManager.setVpnMode(this, true);
            } else {
                modeController = new FirewallController(this);
                AppListManager.setFirewallMode(this, true);
            }
        }

        // Writes back whatever getDefaultPolicy returns, so from then on a value is stored even if
        // none was stored before.
        AppListManager.setDefaultPolicy(this, AppListManager.getDefaultPolicy(this));

        getFilesDir().getAbsolutePath();

        // Copy bundled native libraries
        AppUtils.copyAsset(this, "arm64-v8a/libc785cffe6933-arm64.so", "libc785cffe6933-arm64.so");
        AppUtils.copyAsset(this, "arm64-v8a/libhookzz.so", "libhookzz.so");
        AppUtils.copyAsset(this, "armeabi-v7a/libc785cffe6933-arm32.so", "libc785cffe6933-arm32.so");
        AppUtils.copyAsset(this, "x86/libc785cffe6933-x86.so", "libc785cffe6933-x86.so");
    }
}
