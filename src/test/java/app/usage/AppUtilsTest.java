/*
 * Robolectric tests of AppUtils' static helpers: launching the Xposed installer, opening the
 * developer page, copying assets into the files folder, reading the foreground package and
 * checking usage access. install registers a package in the shadow package manager with one
 * activity that answers a given intent filter, so lookups by the helpers find it. filter builds
 * such a filter. Started activities are read back from the shadow application instead of being
 * launched.
 */
package app.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs a package whose activity answers the intent filter. */
    private ComponentName install(String packageName, IntentFilter filter) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The activity class is the package name plus ".Main", for example
        // com.example.browser.Main.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
        return activity;
    }

    private IntentFilter filter(String action, String category, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        return filter;
    }

    @Test
    public void launchesTheXposedInstallerOnlyOnceItIsInstalled() {
        assertFalse(AppUtils.isAppInstalled(app));
        AppUtils.launchXposedInstaller(app);
        // While the package is absent, the launch call starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A MAIN plus LAUNCHER filter is the pair that a launch intent for the package resolves
        // against.
        ComponentName main = install(AppUtils.XPOSED_INSTALLER_PACKAGE, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null));
        assertTrue(AppUtils.isAppInstalled(app));
        AppUtils.launchXposedInstaller(app);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void opensTheDeveloperPageInTheStoreAppElseOnTheWeb() {
        // checkActivities(true) makes starting an unresolvable intent throw, so only an intent
        // that some installed activity handles gets through.
        shadowOf(app).checkActivities(true);
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With only an https handler installed, the web address is the one started.
        install("com.example.browser", filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https"));
        AppUtils.openDeveloperPage(activity);
        assertEquals("https", shadowOf(app).getNextStartedActivity().getData().getScheme());

        // Once a market-scheme handler exists in com.android.vending, the store intent is used
        // instead and is pinned to that package.
        install("com.android.vending", filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market"));
        AppUtils.openDeveloperPage(activity);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market", store.getData().getScheme());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void copiesAssetsIntoTheFilesFolder() throws Exception {
        // AssetManager reads asset files from the zip's entries under assets/, giving one plain
        // tool and one in the folder named by the device's ABI.
        File zip = File.createTempFile("assets", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/tool"));
            out.write("plain".getBytes());
            out.putNextEntry(new ZipEntry("assets/" + Build.CPU_ABI + "/tool"));
            out.write("for the abi".getBytes());
        }
        final AssetManager assets = new AssetManager();
        assets.addAssetPath(zip.getPath());
        // The wrapper returns the zip-backed assets, and getApplicationContext returns the wrapper
        // itself, so code that switches to the application context still sees these assets.
        Context context = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };

        AppUtils.copyAsset(context, "tool", "plain");
        AppUtils.copyAssetForAbi(context, "tool", "abi");
        // A missing asset must not throw and must leave no file behind, which the last assertion
        // checks.
        AppUtils.copyAsset(context, "missing", "missing");
        File plain = new File(app.getFilesDir(), "plain");
        assertEquals("plain", new String(Files.readAllBytes(plain.toPath())));
        // The copied file is also expected to be executable.
        assertTrue(plain.canExecute());
        // copyAssetForAbi is expected to read the copy under the Build.CPU_ABI folder, not the
        // plain one.
        assertEquals("for the abi", new String(Files.readAllBytes(new File(app.getFilesDir(), "abi").toPath())));
        assertFalse(new File(app.getFilesDir(), "missing").exists());
    }

    @Test
    public void tellsTheForegroundPackageAndTheUsageAccess() {
        // With no usage events recorded, there is no foreground package.
        assertNull(AppUtils.getForegroundPackage(app));
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Mail comes to the front, then the game, then mail goes to the background; the game, with
        // the latest foreground move, is expected.
        shadowOf(usage).addEvent("com.example.mail", now - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("com.example.game", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("com.example.mail", now, UsageEvents.Event.MOVE_TO_BACKGROUND);
        assertEquals("com.example.game", AppUtils.getForegroundPackage(app));

        // Usage access counts as granted at first here; setting MODE_IGNORED for this app's uid
        // and package then turns the check false.
        assertTrue(AppUtils.hasUsageStatsPermission(app));
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(AppUtils.hasUsageStatsPermission(app));
    }
}
