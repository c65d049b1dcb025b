/*
 * Static Android helpers whose only shared state is the XPOSED_INSTALLER_PACKAGE name. They copy
 * bundled assets into the app's files directory and mark the copies executable, and find the most
 * recent foreground package from usage events. They also check and request usage access, and start
 * activities or services while swallowing the failures those calls can throw.
 * hasUsageStatsPermission and requestUsageAccess deal with the usage access that the event query
 * depends on.
 */
package app.usage;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppUtils {
    public static String XPOSED_INSTALLER_PACKAGE = "de.robv.android.xposed.installer";

    /**
     * Copies an ABI-specific asset to fileName in the files directory; an IOException, such as a
     * missing asset, is dropped silently and can leave a partly written file.
     */
    public static void copyAssetForAbi(Context context, String assetName, String fileName) {
        try {
            // The asset is read from a subfolder named after the device's primary ABI, e.g.
            // assetName a is read from x86/a on an x86 device.
            String assetPath = Build.CPU_ABI + File.separator + assetName;
            String targetPath = context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + fileName;
            if (!new File(targetPath).exists()) {
            }
            // FileOutputStream truncates any existing target, so every call rewrites the file from
            // the asset.
            try (InputStream input = context.getApplicationContext().getAssets().open(assetPath);
                 OutputStream fileOutputStream = new FileOutputStream(targetPath)) {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = input.read(buffer);
                    // Reads 1024 bytes at a time; the -1 returned at end of stream ends the copy.
                    if (read > 0) {
                        fileOutputStream.write(buffer, 0, read);
                    } else {
                        File file = new File(targetPath);
                        // The single-argument setters apply to the owner only; copyAsset passes
                        // false to widen them to all users.
                        file.setExecutable(true);
                        file.setReadable(true);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        input.close();
                        return;
                    }
                }
            }
        } catch (IOException e) {
        }
    }


    /**
     * Same copy as copyAssetForAbi, but from the asset root, with the execute and read bits
     * granted to all users; failures are likewise swallowed.
     */
    public static void copyAsset(Context context, String assetName, String fileName) {
        try {
            String targetPath = context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + fileName;
            if (!new File(targetPath).exists()) {
            }
            try (InputStream input = context.getApplicationContext().getAssets().open(assetName);
                 OutputStream fileOutputStream = new FileOutputStream(targetPath)) {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = input.read(buffer);
                    if (read > 0) {
                        fileOutputStream.write(buffer, 0, read);
                    } else {
                        File file = new File(targetPath);
                        file.setExecutable(true, false);
                        file.setReadable(true, false);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        input.close();
                        return;
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Returns null when the system service is missing or no foreground move happened in the
     * window, e.g. when the user stayed in one app for over 30 seconds.
     */
    public static String getForegroundPackage(Context context) {
        String processName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager ussm = (UsageStatsManager) context.getSystemService("usagestats");
            long time = System.currentTimeMillis();
            if (ussm == null) {
                return null;
            }
            // Last app moved to the foreground within the past 30 seconds
            UsageEvents uEvents = ussm.queryEvents(time - 30000L, time);
            UsageEvents.Event event = new UsageEvents.Event();
            // Every event is scanned and processName is overwritten each time, so the last
            // foreground move in the window wins.
            while (uEvents.hasNextEvent()) {
                uEvents.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    processName = event.getPackageName();
                }
            }
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService("activity");
            if (am == null) {
                return null;
            }
            // Within this branch only API 20 passes the check and uses the first running process;
            // older releases read the top task's activity.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                processName = am.getRunningAppProcesses().get(0).processName;
            } else {
                processName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
            }
        }
        return processName;
    }

    /**
     * Before API 21 there is no usage access to grant, so true is returned; otherwise only
     * MODE_ALLOWED counts, so a default or ignored mode gives false.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOps = (AppOpsManager) context.getSystemService("appops");
            return appOps == null ? false : appOps.checkOpNoThrow("android:get_usage_stats", applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Ignores the context's own package and tests only XPOSED_INSTALLER_PACKAGE; any lookup
     * failure means not installed.
     */
    public static boolean isAppInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo(XPOSED_INSTALLER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the usage-access settings screen with request code 99, so the result reaches the
     * activity's onActivityResult with that code; nothing happens before API 21 or when permission
     * is already granted.
     */
    public static void requestUsageAccess(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ContextCompat.checkSelfPermission(activity, "android.permission.PACKAGE_USAGE_STATS") != PackageManager.PERMISSION_GRANTED) {
            activity.startActivityForResult(new Intent("android.settings.USAGE_ACCESS_SETTINGS"), 99);
        }
    }

    /**
     * Tries the store app first, then the same developer page in a browser; if neither can be
     * opened, the call does nothing.
     */
    public static void openDeveloperPage(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=SampleDev"));
            intent.setPackage("com.android.vending");
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=SampleDev")));
            } catch (ActivityNotFoundException e1) {
            }
        }
    }

    /**
     * Resolves the package's MAIN/LAUNCHER activity and starts it explicitly; NEW_TASK lets a
     * non-activity context start it, and a package with no launcher activity is ignored.
     */
    public static void launchApp(Context context, String pckName) {
        Intent launchIntent = new Intent();
        launchIntent.addCategory("android.intent.category.LAUNCHER");
        launchIntent.setAction("android.intent.action.MAIN");
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.setPackage(pckName);
        ResolveInfo resolved = context.getPackageManager().resolveActivity(launchIntent, 0);
        if (resolved != null) {
            launchIntent.setComponent(new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name));
            try {
                context.startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    /**
     * Catching Throwable also hides the IllegalStateException thrown when background service
     * starts are refused on newer releases.
     */
    public static void startServiceSafely(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (Throwable e) {
        }
    }

    /**
     * Builds a package: URI so the settings screen opens on that app; a missing screen is ignored.
     */
    public static void openAppInfo(Context context, String pckName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pckName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * False when there is no active network or it is not connected.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo active = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    public static void launchXposedInstaller(Context context) {
        launchApp(context, XPOSED_INSTALLER_PACKAGE);
    }
}
