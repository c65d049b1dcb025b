/*
 * Applies iptables rules through root shell commands on an IntentService worker, which handles
 * queued intents one at a time in arrival order. Per-app REJECT rules live in a custom XFIREWALL
 * chain keyed by app uid. A single jump from OUTPUT into that chain switches the whole firewall on
 * or off. Each rule change first runs an iptables -C check, so inserts and deletes happen only
 * when needed and rules are not duplicated. The static send helpers build explicit intents for
 * this service.
 */
package dev.ZallaNix.XposedFirewall;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import dev.ZallaNix.Support.RootUtils;

import app.firewall.PrefsKeys;
import app.usage.AppUtils;

import java.util.List;

public class TaskService extends IntentService {

	/**
	 * Matched in onHandleIntent; the extra key holds the package name for loadAppAction.
	 */
	private static String reloadAction = "reload";
	private static String loadAppAction = "loadApp";
	private static String enableAction = "enableFuction";
	private static String disableAction = "disableFuction";
	private static String checkRootAction = "checkRootAccess";
	private static String requestRootAction = "requestRootAccess";
	private static String extraPackageNameKey = "extraPackageName";

	public TaskService() {
		// Worker thread name passed to IntentService.
		super("debug");
	}

	/**
	 * Deletes the OUTPUT jump only when the check returns 0, which is taken to mean the jump
	 * exists, so a repeated disable changes nothing.
	 */
	private void removeRootRule() {

		RootUtils root = ((CoreApplication) getApplication()).rootUtils;

		if (root.exec("iptables -C OUTPUT -j XFIREWALL") == 0)
			root.exec("iptables -D OUTPUT -j XFIREWALL");

	}

	/**
	 * Inserts the jump at the head of OUTPUT only when the check returns 1, which is taken to mean
	 * it is absent; any other result leaves OUTPUT unchanged.
	 */
	private void addRootRule() {

		RootUtils root = ((CoreApplication) getApplication()).rootUtils;

		if (root.exec("iptables -C OUTPUT -j XFIREWALL") == 1)
			root.exec("iptables -I OUTPUT -j XFIREWALL");

	}

	/**
	 * Makes sure the chain exists, updates the rule for each installed app, then sets the OUTPUT
	 * jump from the default policy. If root is lost mid-loop it returns at once, leaving only some
	 * apps updated and the jump untouched.
	 */
	private void applyAllRules() {

		PackageManager packageManager = getPackageManager();

		List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);

		createRootChain();

		for (ApplicationInfo info : packages) {

			if (!((CoreApplication) getApplication()).rootUtils.hasRoot())
				return;

			applyAppRule(info.packageName);

		}

		if (AppListManager.getDefaultPolicy(this)) {
			addRootRule();
		} else {
			removeRootRule();
		}

	}

	/**
	 * Builds check, insert and delete commands for a REJECT rule on the package's uid. For uid
	 * 10123 the check is "iptables -C XFIREWALL -m owner --uid-owner 10123 -j REJECT". An allowed
	 * network deletes the rule if it exists, and a disallowed one inserts it only when the check
	 * reports it absent.
	 */
	private void applyAppRule(String packageName) {

		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		RootUtils root = ((CoreApplication) getApplication()).rootUtils;

		final int uid = PrefsKeys.getUidForPackage(this, packageName);

		final String removeCommand = "iptables -D XFIREWALL -m owner --uid-owner " + uid + " -j REJECT";
		final String insertCommand = "iptables -I XFIREWALL -m owner --uid-owner " + uid + " -j REJECT";
		final String testCommand = "iptables -C XFIREWALL -m owner --uid-owner " + uid + " -j REJECT";

		if (PrefsKeys.isNetworkAllowed(this, manager, packageName)) {

			if (root.exec(testCommand) == 0)
				root.exec(removeCommand);

		} else {

			if (root.exec(testCommand) == 1)
				root.exec(insertCommand);
		}

	}

	/**
	 * The exit status is ignored, so an existing chain, which makes iptables -N fail, does not
	 * stop applyAllRules.
	 */
	private void createRootChain() {

		RootUtils root = ((CoreApplication) getApplication()).rootUtils;

		root.exec("iptables -N XFIREWALL");

	}

	/**
	 * Targets TaskService by explicit component; of the send helpers, only sendLoadApp carries a
	 * package name.
	 */
	public static void sendCheckRootAccess(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(context.getPackageName(), TaskService.class.getName()));
		intent.setAction(checkRootAction);
		AppUtils.startServiceSafely(context, intent);
	}

	public static void sendDisableFunction(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(context.getPackageName(), TaskService.class.getName()));
		intent.setAction(disableAction);
		AppUtils.startServiceSafely(context, intent);
	}

	public static void sendEnableFunction(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(context.getPackageName(), TaskService.class.getName()));
		intent.setAction(enableAction);
		AppUtils.startServiceSafely(context, intent);
	}

	public static void sendLoadApp(Context context, String packageName) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(context.getPackageName(), TaskService.class.getName()));
		intent.setAction(loadAppAction);
		intent.putExtra(extraPackageNameKey, packageName);
		AppUtils.startServiceSafely(context, intent);
	}

	public static void sendReload(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(context.getPackageName(), TaskService.class.getName()));
		intent.setAction(reloadAction);
		AppUtils.startServiceSafely(context, intent);

	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	/**
	 * Runs on the worker thread in queue order. The action checks are separate ifs, but at most
	 * one matches because the strings differ.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getAction() == null)
			return;

		RootUtils root = ((CoreApplication) getApplication()).rootUtils;

		String action = intent.getAction();
		String packageName = intent.getStringExtra(extraPackageNameKey);

		if (reloadAction.equals(action)) {
			applyAllRules();
		}

		if (loadAppAction.equals(action)) {
			applyAppRule(packageName);
		}

		if (enableAction.equals(action)) {
			addRootRule();
		}

		if (disableAction.equals(action)) {
			removeRootRule();
		}

		if (checkRootAction.equals(action)) {
			root.checkRootAccess();
		}

		if (requestRootAction.equals(action)) {
			root.requestRoot();
		}

	}

}
