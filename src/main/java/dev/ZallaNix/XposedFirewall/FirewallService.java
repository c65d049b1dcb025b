/*
 * Runs a long-lived Android service that receives command intents from its static send helpers and
 * turns them into TaskService work, root checks and firewall state updates. onCreate registers
 * listeners for root retry results, purchase state, connectivity changes and the foreground
 * package, and onDestroy removes them. Each of these listeners ends in applyRules, which shows or
 * hides the filter notification for the current package. The notifier fields start as
 * NullStatusListener placeholders and are swapped for real notifiers when root or purchase state
 * allows, and the old notifier is hidden before each swap. onStartCommand dispatches on the intent
 * action string.
 */
package dev.ZallaNix.XposedFirewall;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import dev.ZallaNix.Support.Billing;
import dev.ZallaNix.Support.RootUtils;

import app.firewall.PrefsKeys;
import app.usage.AppUtils;
import app.usage.ForegroundAppMonitor;
import app.usage.NotificationActions;
import app.usage.NullStatusListener;
import network.ConnectivityReceiver;

public class FirewallService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Each action string selects one branch of onStartCommand and is set by the matching send
	 * helper or by networkSwitchIntent.
	 */
	private static String stopAction = "stopService";
	private static String startAction = "startService";
	private static String reloadAction = "reload";
	private static String loadAppAction = "load";
	private static String requestRootAction = "requestRoot";
	private static String networkChangedAction = "networkChanged";
	private static String networkSwitchAction = "networkSwitch";

	/**
	 * Extra that carries the package name for the load and networkSwitch actions; the other
	 * intents built here leave it absent, so getStringExtra yields null.
	 */
	private static String extraPackageNameKey = "extraPackageName";

	private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	private ConnectivityManager connectivityManager;
	private NotificationManager notificationManager;
	private CoreApplication app;
	/**
	 * Both callbacks replace filterNotifier: FirewallServiceNotifier when purchased,
	 * NullStatusListener otherwise. The old notifier is hidden first so its notification does not
	 * linger once the reference is dropped. applyRules then runs with the new notifier for the
	 * current foreground package.
	 */
	private Billing.PurchaseListener billingListener = new Billing.PurchaseListener() {
		@Override
		public void onPurchasesLoaded(boolean isPurchased) {
			filterNotifier.hideNotification();
			filterNotifier = isPurchased ? new FirewallServiceNotifier(FirewallService.this) : new NullStatusListener(
					FirewallService.this);
			applyRules(app.foregroundAppMonitor.getCurrentPackage());
		}

		@Override
		public void onPurchaseChanged(boolean isPurchased) {
			filterNotifier.hideNotification();
			filterNotifier = isPurchased ? new FirewallServiceNotifier(FirewallService.this) : new NullStatusListener(
					FirewallService.this);
			applyRules(app.foregroundAppMonitor.getCurrentPackage());
		}

	};

	/**
	 * Re-evaluates the filter notification whenever the foreground monitor reports a different
	 * package.
	 */
	private ForegroundAppMonitor.PackageChangeListener packageChangeListener = new ForegroundAppMonitor.PackageChangeListener() {

		@Override
		public void onPackageChanged(String packageName) {
			applyRules(packageName);
		}
	};
	/**
	 * Shown by stopFirewall when root is unavailable, and cancelled on firewall start, on the stop
	 * action and in onDestroy.
	 */
	private NotificationHelper warningNotifier;
	/**
	 * Replaced by billingListener; applyRules decides whether it is shown.
	 */
	private NotificationActions filterNotifier;
	/**
	 * Becomes a RunningNotifier on root success and a NullStatusListener on root failure.
	 */
	private NotificationActions runningNotifier;

	/**
	 * The connected flag is ignored; rules are reapplied for the current package on every change.
	 */
	private ConnectivityPoller.ConnectivityListener connectivityListener = new ConnectivityPoller.ConnectivityListener() {

		@Override
		public void onConnectivityChanged(boolean connected) {
			applyRules(app.foregroundAppMonitor.getCurrentPackage());
		}
	};

	/**
	 * Preferences file named after the package, listened to from onCreate until onDestroy.
	 */
	SharedPreferences prefs;

	/**
	 * Builds the networkSwitch intent without sending it, so the caller decides how to deliver it;
	 * the package name extra selects the app whose access is toggled.
	 */
	public static Intent networkSwitchIntent(Context context, String packageName) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(context.getPackageName(), FirewallService.class.getName()));
		intent.setAction(networkSwitchAction);
		intent.putExtra(extraPackageNameKey, packageName);
		return intent;
	}

	/**
	 * Wi-Fi maps to NETWORK_WIFI, and mobile maps to NETWORK_ROAMING or NETWORK_MOBILE by roaming
	 * state. With no active network, or any other network type, it returns and leaves the stored
	 * type as it was.
	 */
	private void updateNetworkType() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return;
		}

		String networkType;

		switch (networkInfo.getType()) {
		case (ConnectivityManager.TYPE_WIFI):
			networkType = PrefsKeys.NETWORK_WIFI;
			break;
		case (ConnectivityManager.TYPE_MOBILE):
			networkType = networkInfo.isRoaming() ? PrefsKeys.NETWORK_ROAMING : PrefsKeys.NETWORK_MOBILE;
			break;
		default:
			return;
		}

		// A changed type restarts the mode controller before the new type is stored; moving from
		// Wi-Fi to mobile data clears state, then records NETWORK_MOBILE.
		if (networkType != app.getNetworkType()) {
			clearNetworkState();
		}
		app.setNetworkType(networkType);

	}

	/**
	 * Flips the allow flag only for the active network. On a roaming mobile connection where
	 * roaming is allowed, the roaming flag becomes false and the Wi-Fi and mobile flags stay as
	 * they are.
	 */
	private void toggleAppAccess(String packageName) {
		// Returns without toggling when root is absent and firewall mode is on.
		if (!app.rootUtils.hasRoot() && AppListManager.isFirewallMode(this)) {
			return;
		}

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return;
		}

		switch (networkInfo.getType()) {
		case (ConnectivityManager.TYPE_WIFI):
			boolean wifiAllowed = AppListManager.isWifiAllowed(this, packageName);
			AppListManager.setWifiAllowed(this, packageName, !wifiAllowed);
			break;
		case (ConnectivityManager.TYPE_MOBILE):
			if (networkInfo.isRoaming()) {
				boolean roamingAllowed = AppListManager.isRoamingAllowed(this, packageName);
				AppListManager.setRoamingAllowed(this, packageName, !roamingAllowed);
			} else {
				boolean mobileAllowed = AppListManager.isMobileAllowed(this, packageName);
				AppListManager.setMobileAllowed(this, packageName, !mobileAllowed);
			}
			break;
		default:
			return;
		}

		// After the flip, the mode controller hears about the package and the filter notification
		// is refreshed for it.
		app.modeController.onPackageEvent(packageName);
		applyRules(packageName);
	}

	/**
	 * Root failure path: the state becomes unavailable, the warning is shown, and the running
	 * notifier is hidden and then replaced with a placeholder.
	 */
	private void stopFirewall() {
		app.firewallState.notifyUnavailable();
		warningNotifier.showNotification();
		runningNotifier.hideNotification();
		runningNotifier = new NullStatusListener(this);
	}

	/**
	 * Root success path: the old running notifier is hidden before the RunningNotifier replaces
	 * it, and the mode controller is restarted before the state becomes running.
	 */
	private void startFirewall() {
		runningNotifier.hideNotification();
		runningNotifier = new RunningNotifier(this);
		runningNotifier.showNotification(null);
		clearNetworkState();
		warningNotifier.cancelNotification();
		app.firewallState.notifyRunning();
	}

	/**
	 * Used both at firewall start and on a network type change.
	 */
	private void clearNetworkState() {

		app.modeController.onStart();

	}

	/**
	 * Builds an explicit intent for this service and starts it via AppUtils.startServiceSafely;
	 * the other send helpers follow the same pattern without the package extra.
	 */
	public static void sendLoadApp(Context context, String packageName) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(context.getPackageName(), FirewallService.class.getName()));
		intent.setAction(loadAppAction);
		intent.putExtra(extraPackageNameKey, packageName);
		AppUtils.startServiceSafely(context, intent);
	}

	public static void sendNetworkChanged(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(context.getPackageName(), FirewallService.class.getName()));
		intent.setAction(networkChangedAction);
		AppUtils.startServiceSafely(context, intent);
	}

	public static void sendReload(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(context.getPackageName(), FirewallService.class.getName()));
		intent.setAction(reloadAction);
		AppUtils.startServiceSafely(context, intent);
	}

	public static void sendRequestRoot(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(context.getPackageName(), FirewallService.class.getName()));
		intent.setAction(requestRootAction);
		AppUtils.startServiceSafely(context, intent);
	}

	public static void sendStartService(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(context.getPackageName(), FirewallService.class.getName()));
		intent.setAction(startAction);
		AppUtils.startServiceSafely(context, intent);
	}

	public static void sendStopService(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(context.getPackageName(), FirewallService.class.getName()));
		intent.setAction(stopAction);
		AppUtils.startServiceSafely(context, intent);
	}

	/**
	 * With root only, turns the OUTPUT jump on or off in TaskService according to the default
	 * policy.
	 */
	private void refreshTasks() {
		if (!app.rootUtils.hasRoot()) {
			return;
		}
		if (AppListManager.getDefaultPolicy(this)) {
			TaskService.sendEnableFunction(this);
		} else {
			TaskService.sendDisableFunction(this);
		}
	}

	/**
	 * Shows the filter notification only when root, usage-stats permission, the filter setting and
	 * the default policy all hold, and hides it otherwise. Which notification appears depends on
	 * the notifier current at the call.
	 */
	private void applyRules(String packageName) {

		if (app.rootUtils.hasRoot() && AppUtils.hasUsageStatsPermission(this) && AppListManager.isFilterEnabled(this)
				&& AppListManager.getDefaultPolicy(this)) {

			filterNotifier.showNotification(packageName);

		} else {
			filterNotifier.hideNotification();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started service only; binding returns no binder.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.prefs = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// app must be set before the listeners below are registered, because each listener
		// callback dereferences it.
		app = (CoreApplication) getApplication();
		app.rootUtils.addRetryListener(rootListener);
		app.billing.addPurchaseListener(billingListener);
		// Placeholders give the hide and show calls a non-null target before any root or billing
		// result arrives.
		filterNotifier = new NullStatusListener(this);
		runningNotifier = new NullStatusListener(this);
		warningNotifier = new NotificationHelper(this);
		app.connectivityPoller.addListener(connectivityListener);
		app.foregroundAppMonitor.addListener(packageChangeListener);
		// ConnectivityReceiver gets connectivity broadcasts until onDestroy unregisters it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		// Undoes each registration made in onCreate and hides all three notifications.
		app.rootUtils.removeRetryListener(rootListener);
		app.connectivityPoller.removeListener(connectivityListener);
		app.foregroundAppMonitor.removeListener(packageChangeListener);
		filterNotifier.hideNotification();
		warningNotifier.cancelNotification();
		runningNotifier.hideNotification();
		unregisterReceiver(connectivityReceiver);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		app.billing.removePurchaseListener(billingListener);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only the helper and enable-function keys affect applyRules, so changes to other keys are
		// ignored.
		if (key.equals(PrefsKeys.PREF_SHOW_HELPER) || key.equals(PrefsKeys.PREF_ENABLE_FUNCTION))
			applyRules(app.foregroundAppMonitor.getCurrentPackage());
	}

	/**
	 * A root retry result starts or stops the firewall, then the filter notification is
	 * recalculated because applyRules also depends on root.
	 */
	private RootUtils.RootRetryListener rootListener = new RootUtils.RootRetryListener() {

		@Override
		public void onRootResult(boolean result) {
			if (result)
				startFirewall();
			else
				stopFirewall();

			applyRules(app.foregroundAppMonitor.getCurrentPackage());

		}

		// Countdown ticks between retries are ignored.
		@Override
		public void onRetryTick(long untilNextTrial) {

		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or a missing action does nothing and keeps the service sticky.
		if (intent == null || intent.getAction() == null) {
			return START_STICKY;
		}
		String action = intent.getAction();
		String packageName = intent.getStringExtra(extraPackageNameKey);
		if (action == null) {
			return START_STICKY;
		}

		if (networkChangedAction.equals(action)) {
			updateNetworkType();
			return START_STICKY;
		}

		// Queues a root check in TaskService, then toggles access right away using the root state
		// known at this point.
		if (networkSwitchAction.equals(action)) {
			TaskService.sendCheckRootAccess(this);
			toggleAppAccess(packageName);

			// When the toggled package is this app itself, a stats notification is scheduled.
			if (packageName.equals(getPackageName())) {
				app.statsManager.scheduleNotify();
			}

			return START_STICKY;
		}

		// Removes the foreground notification, stops the service and drops the OUTPUT jump;
		// START_NOT_STICKY keeps the system from recreating the service after this stop.
		if (stopAction.equals(action)) {
			stopForeground(true);
			this.stopSelf();
			TaskService.sendDisableFunction(this);
			app.firewallState.notifyStopped();
			filterNotifier.hideNotification();
			warningNotifier.cancelNotification();
			return START_NOT_STICKY;
		}

		// This branch has no return, but the later checks cannot match because each action string
		// differs. Without root, the state goes to unavailable and the root daemon is launched;
		// with root, the state goes to running and the OUTPUT jump is refreshed from the default
		// policy.
		if (startAction.equals(action)) {
			TaskService.sendCheckRootAccess(this);
			app.billing.queryPurchases();
			app.firewallState.notifyStarting();
			if (!app.rootUtils.hasRoot()) {
				app.firewallState.notifyUnavailable();
				app.rootUtils.prepareShell();
				app.startRootDaemon();
			} else {
				app.firewallState.notifyRunning();
					app.rootUtils.prepareShell();
					refreshTasks();
			}

		}

		// Without root, the root daemon is launched; with root, access is requested again and the
		// state becomes running.
		if (requestRootAction.equals(action)) {
			if (!app.rootUtils.hasRoot()) {
				app.firewallState.notifyUnavailable();
				app.startRootDaemon();
			} else {
				app.rootUtils.requestRootAccess(true);
				app.firewallState.notifyRunning();
			}
		}

		// The root check is queued ahead of the reload, so TaskService handles it first.
		if (reloadAction.equals(action)) {
			TaskService.sendCheckRootAccess(this);
			TaskService.sendReload(this);
		}

		// Applies the rule for one package after a queued root check.
		if (loadAppAction.equals(action)) {
			TaskService.sendCheckRootAccess(this);
			TaskService.sendLoadApp(this, packageName);
		}

		return START_STICKY;
	}

}
