/*
 * Keeps a list of installed apps with per-app wifi, mobile and roaming permissions, and stores
 * both global switches and per-app flags in SharedPreferences. The five-argument constructor fills
 * the list from ApplicationInfo objects: it loads each label, starts a background icon task for
 * each entry, reads each app's flags and writes them back, and can also cache package names and
 * labels. loadAppList rebuilds the list from that cache instead. Global settings live in the
 * preference file named after this app's package, and per-app flags live in files named
 * "package@key". For the instance methods the key is the profile string; for the static accessors
 * it is the stored mode number. After each commit, refreshPrefsPermissions widens file permissions
 * so the stored values can be read from other processes.
 */
package dev.ZallaNix.XposedFirewall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.graphics.drawable.DrawableCompat;

import java.io.File;
import java.util.List;
import java.util.Locale;

import app.firewall.PrefsKeys;

public class AppListManager
{
    /**
     * Entries are appended to this caller-supplied list, and loadAppList clears the whole list
     * when the cache proves incomplete.
     */
    private List<AppEntry> apps;
    private Context context;
    private PackageManager packageManager;
    /**
     * Suffix after "@" in the per-app file names used by readPackageFlag and writePackageFlag. The
     * static accessors use getMode instead, so both address the same file only when this string
     * equals the mode number as text, e.g. "1" and mode 1 both give "pkg@1".
     */
    private String profileKey;

    /**
     * Leaves the list untouched but sets packageManager, which loadAppList copies into every entry
     * it builds.
     */
    public AppListManager(Context context, String profile, List<AppEntry> apps)
    {
        this.context = context;
        this.apps = apps;
        this.packageManager = context.getPackageManager();
        this.profileKey = profile;
    }

    /**
     * packageManager is not assigned here; populateApps sets it before building any entry.
     */
    public AppListManager(Context context, String profile, List<AppEntry> apps, List<ApplicationInfo> info, boolean save)
    {
        this.context = context;
        this.apps = apps;
        this.profileKey = profile;

        populateApps(context.getPackageManager(), apps, info, save);
    }

    /**
     * One row of the app list. It is an inner class rather than a static one so that its icon task
     * can reach the enclosing manager's context.
     */
    public class AppEntry
    {
        AppListManager owner;
        String label;
        String packageName;
        /**
         * Every builder in this class sets this to the same value as packageName.
         */
        String packageKey;
        ApplicationInfo appInfo;

        Drawable icon;
        /**
         * Stays 0 when loadAppList cannot find the package on the device.
         */
        int uid;
        PackageManager packageManager;

        boolean allowWifi;
        boolean allowMobile;
        boolean allowRoam;
        boolean systemApp;

        boolean iconLoaded;
        boolean checked;
        /**
         * Created together with the entry. An AsyncTask can be executed only once, so each entry
         * may start its icon load a single time, as both list builders do.
         */
        public IconLoadTask iconTask = new IconLoadTask();

        /**
         * Synchronous counterpart to the icon task. It refetches ApplicationInfo and loads the
         * full-size icon on the calling thread, returning false if anything throws, including a
         * missing package.
         */
        public boolean tryLoadIcon()
        {
            boolean loaded=true;
            try {
                this.appInfo = packageManager.getApplicationInfo(packageName, 0);
                this.icon=appInfo.loadIcon(packageManager);
            } catch (Throwable e) {
                loaded=false;
            }

            return loaded;
        }

        /**
         * Loads and shrinks the icon off the main thread. It hands the result to the entry in
         * onPostExecute, which runs on the main thread.
         */
        public class IconLoadTask extends AsyncTask<Void, Void, Void>
        {
            Drawable loadedIcon=null;

            @Override
            protected Void doInBackground(Void... params)
            {
                // Entries rebuilt by loadAppList carry no ApplicationInfo, so it is fetched here.
                // An uninstalled package ends the task with no icon.
                if(appInfo ==null)
                {
                    try {
                        appInfo = packageManager.getApplicationInfo(packageName, 0);
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        loadedIcon = null;
                        return null;
                    }
                }

                loadedIcon = appInfo.loadIcon(packageManager);

                if(loadedIcon==null)
                    return null;

                // Draws the icon at its intrinsic size and then scales it with filtering, so a
                // 192x192 launcher icon and a 48x48 one both end up 32x32 px.
                Bitmap bm = drawableToBitmap(context, loadedIcon);
                bm = Bitmap.createScaledBitmap(bm,32,32,true);
                loadedIcon = new BitmapDrawable(context.getResources(), bm);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                // Only a non-null result replaces icon, so a failed load keeps the previous value,
                // which is null for freshly built entries.
                if(loadedIcon!=null)icon=loadedIcon;
            }
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    /**
     * commit writes synchronously, so the XML file on disk is current before
     * refreshPrefsPermissions changes its mode bits.
     */
    public static void setGlobalEnabled(Context context, boolean enabled)
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PrefsKeys.GLOBAL_ENABLED, enabled);
        editor.commit();
        refreshPrefsPermissions(context, context.getPackageName());
    }

    /**
     * The mode number also names the per-app files read and written by the static allow accessors
     * ("package@mode"), so changing it switches to a different set of per-app flags.
     */
    public static void setMode(Context context, int mode)
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(PrefsKeys.MODE, mode);
        editor.commit();
        refreshPrefsPermissions(context, context.getPackageName());
    }

    /**
     * Reads back through getDefaultPolicy, which defaults to true, unlike the other global
     * switches here, which default to false.
     */
    public static void setDefaultPolicy(Context context, boolean enabled)
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PrefsKeys.PREF_ENABLE_FUNCTION, enabled);
        editor.commit();
        refreshPrefsPermissions(context, context.getPackageName());
    }

    /**
     * Targets the file package@getMode(), not the profile-keyed file written by saveAllowMobile.
     */
    public static void setMobileAllowed(Context context, String pkg, boolean allowed)
    {
        writePackageDenyFlag(context, pkg, PrefsKeys.ALLOWED_MOBILE, allowed);
    }

    public static void setWifiAllowed(Context context, String pkg, boolean allowed)
    {
        writePackageDenyFlag(context, pkg, PrefsKeys.ALLOWED_WIFI, allowed);
    }

    public static void setXposedMode(Context context, boolean enable)
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PrefsKeys.FILTER_XPOSED, enable);
        editor.commit();
        refreshPrefsPermissions(context, context.getPackageName());
    }

    // Makes the data directories traversable and the prefs file world-readable so other processes can read it.
    private static void refreshPrefsPermissions(Context context, String pkg)
    {
        // Example: a files dir of /data/data/pkg/files gives a data dir of /data/data/pkg and,
        // further down, a prefs dir of /data/data/pkg/shared_prefs.
        String shared = context.getApplicationContext().getFilesDir().getAbsoluteFile()+"";
        String data = shared.replace("/files", "");

        File file=new File(shared);
        // setExecutable(true, false) grants search permission to every user, which other processes
        // need in order to walk each directory down to the XML file.
        file.setExecutable(true, false);
        file=new File(data);
        file.setExecutable(true, false);

        shared= shared.replace("files", "shared_prefs");
        file=new File(shared);
        file.setExecutable(true, false);

        // pkg is the preference file's base name: this app's package for global settings, or
        // "package@key" for per-app flags.
        file=new File(shared+"/"+pkg+".xml");
        // Makes the XML readable by every user. The boolean results of these File calls are not
        // checked.
        file.setReadable(true, false);
    }

    public static void setVpnMode(Context context, boolean enable)
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PrefsKeys.FILTER_VPN, enable);
        editor.commit();
        refreshPrefsPermissions(context, context.getPackageName());
    }

    /**
     * Writes the PREF_SHOW_HELPER key, which isFilterEnabled reads back.
     */
    public static void setFilterEnabled(Context context, boolean enable)
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PrefsKeys.PREF_SHOW_HELPER, enable);
        editor.commit();
        refreshPrefsPermissions(context, context.getPackageName());
    }

    public static void setRoamingAllowed(Context context, String pkg, boolean allowed)
    {
        writePackageDenyFlag(context, pkg, PrefsKeys.ALLOWED_ROAMING, allowed);
    }

    /**
     * Writes the FILTER_ROOT_ONLY key, which isFirewallMode reads back.
     */
    public static void setFirewallMode(Context context, boolean enable)
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PrefsKeys.FILTER_ROOT_ONLY, enable);
        editor.commit();
        refreshPrefsPermissions(context, context.getPackageName());
    }

    /**
     * Builds one AppEntry for each ApplicationInfo in input order and appends it to apps.
     */
    private void populateApps(PackageManager packageManager, List<AppEntry> apps, List<ApplicationInfo> packages, boolean saveInPrefs)
    {
        this.packageManager = packageManager;


        ApplicationInfo info;
        AppEntry app;
        for(int cnt=0;cnt<packages.size();cnt++)
        {
            info=packages.get(cnt);
            app=new AppEntry();
            app.owner=this;
            app.appInfo=info;

            app.packageManager=packageManager;
            app.packageKey=app.packageName=info.packageName;
            app.uid=info.uid;

            app.label=info.loadLabel(packageManager).toString();
            if(app.label==null)app.label=app.packageName;

            app.icon=null;
            // The icon arrives asynchronously, so icon stays null until the task's onPostExecute
            // runs.
            app.iconTask.execute();
            app.iconLoaded=false;

            int flags = info.flags;
            // Apps marked as system or as updated system apps both count as system apps; only apps
            // with neither bit set are user apps.
            if((flags & ApplicationInfo.FLAG_SYSTEM)==0 && (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)==0)app.systemApp=false;
            else app.systemApp=true;

            // Reads the stored flags (false when absent) and writes them straight back. This
            // creates the per-app file holding all three keys and refreshes its permissions.
            loadAppFlags(app);
            saveAppFlags(app);

            apps.add(app);
        }

        // Done after the loop so the cached list contains exactly the entries in apps, including
        // any the caller had already put there.
        if(saveInPrefs)
            saveAppList(apps);
    }

    /**
     * Caches the list as one space-separated string, plus a system flag and a label for each
     * package. Example: "com.a com.b " with keys "com.a_sys" and "com.a_name_en_US".
     */
    private void saveAppList(List<AppEntry> apps)
    {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        String packageList="";

        for(AppEntry app:apps)
        {
            packageList+= app.packageName +" ";

            editor.putBoolean(app.packageName +"_sys", app.systemApp);

            // The label key carries the current locale, so after a locale change loadAppList finds
            // no label and treats the cache as stale.
            editor.putString(app.packageName +"_name_"+ Locale.getDefault().toString(), app.label);
        }

        editor.putString("PKG_NAMES", packageList);
        editor.commit();
    }


    /**
     * Reads a flag as stored, without inversion, from the file "pkg@profileKey"; a missing key
     * reads as false.
     */
    private boolean readPackageFlag(String pkg, String name) {
        Context c = context.getApplicationContext();
        String filename = pkg + "@" + profileKey;
        return c.getSharedPreferences(filename, Context.MODE_PRIVATE).getBoolean(name, false);
    }

    private void writePackageFlag(String pkg, String name, boolean value)
    {
        Context c= context.getApplicationContext();
        String filename = pkg + "@" + profileKey;
        SharedPreferences sp = c.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(name, value);
        editor.commit();
        // Widens permissions on the same file that was just committed.
        refreshPrefsPermissions(context, pkg + "@" + profileKey);
    }



    /**
     * Inverts the stored value, so a key that was never written reads as allowed (true).
     */
    private static boolean readPackageDenyFlag(Context context, String pkg, String name)
    {
        Context c= context.getApplicationContext();
        String filename = pkg + "@" + getMode(context);
        return !c.getSharedPreferences(filename, Context.MODE_PRIVATE).getBoolean(name, false);
    }

    // The flag is stored inverted: the file holds true when the package is not allowed.
    private static void writePackageDenyFlag(Context context, String pkg, String name, boolean value)
    {
        Context c= context.getApplicationContext();
        String filename = pkg + "@" + getMode(context);
        SharedPreferences sp = c.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(name, !value);
        editor.commit();
        refreshPrefsPermissions(context, pkg+"@"+getMode(context));
    }

    /**
     * Removes only the package list; the per-package _sys and _name_ keys stay, but loadAppList
     * returns false without the list.
     */
    void clearAppList()
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("PKG_NAMES");
        editor.commit();
    }

    /**
     * Rebuilds entries from the cache written by saveAppList. Returns false when no list is
     * stored, or when any package lacks a label for the current locale.
     */
    boolean loadAppList()
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        String names = sp.getString("PKG_NAMES", null);
        if(names==null)return false;

        // String.split drops trailing empty strings, so the trailing space adds no extra element.
        // An empty stored string still yields one empty name, whose label lookup fails, so the
        // method returns false.
        String[] packages = names.split(" ");

        AppEntry app;
        for(String p : packages)
        {
            app=new AppEntry();
            app.label = sp.getString(p +"_name_"+ Locale.getDefault().toString(), null);
            // Clears the entire list, including entries added before this call, so an incomplete
            // cache never leaves a partial list behind.
            if(app.label==null){
            	apps.clear();
                return false;
            }

            app.owner=this;
            app.packageManager=packageManager;
            app.packageKey=app.packageName=p;
            // If the package is gone, uid stays 0 and the entry is still added.
            try {
                ApplicationInfo app_info = context.getPackageManager().getApplicationInfo(p, 0);
                app.uid = app_info.uid;
            } catch (PackageManager.NameNotFoundException e) {
            }
            // appInfo is null here, so the task looks up the ApplicationInfo itself.
            app.iconTask.execute();
            app.iconLoaded=false;
            app.systemApp = sp.getBoolean(p +"_sys", false);

            loadAppFlags(app);
            saveAppFlags(app);

            apps.add(app);
        }

        return true;
    }

    private void loadAppFlags(AppEntry app)
    {
        app.allowRoam = readPackageFlag(app.packageName, PrefsKeys.ALLOWED_ROAMING);
        app.allowWifi = readPackageFlag(app.packageName, PrefsKeys.ALLOWED_WIFI);
        app.allowMobile = readPackageFlag(app.packageName, PrefsKeys.ALLOWED_MOBILE);
    }

    /**
     * Defaults to 1 when no mode has been stored.
     */
    public static int getMode(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getInt(PrefsKeys.MODE, 1);
    }

    public static boolean isGlobalEnabled(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(PrefsKeys.GLOBAL_ENABLED, false);
    }
    public static boolean getDefaultPolicy(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(PrefsKeys.PREF_ENABLE_FUNCTION, true);
    }

    public static boolean isMobileAllowed(Context context, String pkg)
    {
        return readPackageDenyFlag(context, pkg, PrefsKeys.ALLOWED_MOBILE);
    }

    public static boolean isWifiAllowed(Context context, String pkg)
    {
        return readPackageDenyFlag(context, pkg, PrefsKeys.ALLOWED_WIFI);
    }

    public static boolean isXposedMode(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(PrefsKeys.FILTER_XPOSED, false);
    }

    public static boolean isVpnMode(Context context)
    {
       return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
               .getBoolean(PrefsKeys.FILTER_VPN, false);
    }

    public static boolean isFilterEnabled(Context context)
    {
       return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
               .getBoolean(PrefsKeys.PREF_SHOW_HELPER, false);
    }

    public static boolean isRoamingAllowed(Context context, String pkg)
    {
        return readPackageDenyFlag(context, pkg, PrefsKeys.ALLOWED_ROAMING);
    }

    public static boolean isFirewallMode(Context context)
    {
       return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
               .getBoolean(PrefsKeys.FILTER_ROOT_ONLY, false);
    }

    /**
     * Each save commits separately, so this makes three commits and three permission refreshes on
     * the same file.
     */
    public void saveAppFlags(AppEntry app)
    {
        saveAllowMobile(app);
        saveAllowWifi(app);
        saveAllowRoam(app);
    }

    public void saveAllowMobile(AppEntry app)
    {
        writePackageFlag(app.packageName, PrefsKeys.ALLOWED_MOBILE, app.allowMobile);
    }

    public void saveAllowWifi(AppEntry app)
    {
        writePackageFlag(app.packageName, PrefsKeys.ALLOWED_WIFI, app.allowWifi);
    }

    public void saveAllowRoam(AppEntry app)
    {
        writePackageFlag(app.packageName, PrefsKeys.ALLOWED_ROAMING, app.allowRoam);
    }

    /**
     * Renders any Drawable into an ARGB_8888 bitmap at its intrinsic width and height.
     */
    private static Bitmap drawableToBitmap (Context context, Drawable drawable) {

        // Below API 21 the drawable is wrapped and mutated first, so setBounds changes a private
        // copy instead of state shared with other users of the same drawable.
        if (Build.VERSION.SDK_INT < 21)drawable = DrawableCompat.wrap(drawable).mutate();

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
