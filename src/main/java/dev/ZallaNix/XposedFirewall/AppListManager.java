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

import java.io.File;
import java.util.List;
import java.util.Locale;

public class AppListManager
{
    private List<AppEntry> apps;
    private Context context;
    private PackageManager packageManager;
    private String profileKey;

    public AppListManager(Context context, String profile, List<AppEntry> apps)
    {
        this.context = context;
        this.apps = apps;
        this.packageManager = context.getPackageManager();
        this.profileKey = profile;
    }

    public AppListManager(Context context, String profile, List<AppEntry> apps, List<ApplicationInfo> info, boolean save)
    {
        this.context = context;
        this.apps = apps;
        this.profileKey = profile;

        populateApps(context.getPackageManager(), apps, info, save);
    }

    public class AppEntry
    {
        AppListManager owner;
        String label;
        String packageName;
        String packageKey;
        ApplicationInfo appInfo;

        Drawable icon;
        int uid;
        PackageManager packageManager;

        boolean allowedM;
        boolean allowedL;
        boolean allowedK;
        boolean systemApp;

        boolean iconLoaded;
        boolean checked;
        public IconLoadTask iconTask = new IconLoadTask();

        public boolean tryLoadIcon()
        {
            boolean needNext=true;
            try {
                this.appInfo = packageManager.getApplicationInfo(packageName, 0);
                this.icon=appInfo.loadIcon(packageManager);
            } catch (Throwable e) {
                needNext=false;
            }

            return needNext;
        }

        public class IconLoadTask extends AsyncTask<Void, Void, Void>
        {
            Drawable loadedIcon=null;

            @Override
            protected Void doInBackground(Void... params)
            {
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

                Bitmap bm = drawableToBitmap(context, loadedIcon);
                bm = Bitmap.createScaledBitmap(bm,32,32,true);
                loadedIcon = new BitmapDrawable(context.getResources(), bm);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                if(loadedIcon!=null)icon=loadedIcon;
            }
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    public static void setGlobalEnabled(Context context, boolean enabled)
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(ServiceModes.PrefsKeys.GLOBAL_ENABLED, enabled);
        editor.commit();
        refreshPrefsPermissions(context, context.getPackageName());
    }

    public static void setMode(Context context, int mode)
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(ServiceModes.PrefsKeys.MODE, mode);
        editor.commit();
        refreshPrefsPermissions(context, context.getPackageName());
    }

    public static void setDefaultPolicy(Context context, boolean mode)
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(ServiceModes.PrefsKeys.DEFAULT_POLICY, mode);
        editor.commit();
        refreshPrefsPermissions(context, context.getPackageName());
    }

    public static void setPackageAllowedL(Context context, String pkg, boolean allowed)
    {
        writePackageDenyFlag(context, pkg, ServiceModes.PrefsKeys.ALLOWED_L, allowed);
    }

    public static void setPackageAllowedM(Context context, String pkg, boolean allowed)
    {
        writePackageDenyFlag(context, pkg, ServiceModes.PrefsKeys.ALLOWED_M, allowed);
    }

    public static void setOptionI(Context context, boolean enable)
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(ServiceModes.PrefsKeys.OPTION_I, enable);
        editor.commit();
        refreshPrefsPermissions(context, context.getPackageName());
    }

    // Makes the data directories traversable and the prefs file world-readable so other processes can read it.
    private static void refreshPrefsPermissions(Context context, String pkg)
    {
        String shared = context.getApplicationContext().getFilesDir().getAbsoluteFile()+"";
        String data = shared.replace("/files", "");

        File file=new File(shared);
        file.setExecutable(true, false);
        file=new File(data);
        file.setExecutable(true, false);

        shared= shared.replace("files", "shared_prefs");
        file=new File(shared);
        file.setExecutable(true, false);

        file=new File(shared+"/"+pkg+".xml");
        file.setReadable(true, false);
    }

    public static void setOptionE(Context context, boolean enable)
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(ServiceModes.PrefsKeys.OPTION_E, enable);
        editor.commit();
        refreshPrefsPermissions(context, context.getPackageName());
    }

    public static void setOptionJ(Context context, boolean enable)
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(ServiceModes.PrefsKeys.OPTION_J, enable);
        editor.commit();
        refreshPrefsPermissions(context, context.getPackageName());
    }

    public static void setPackageAllowedK(Context context, String pkg, boolean allowed)
    {
        writePackageDenyFlag(context, pkg, ServiceModes.PrefsKeys.ALLOWED_K, allowed);
    }

    public static void setOptionH(Context context, boolean enable)
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(ServiceModes.PrefsKeys.OPTION_H, enable);
        editor.commit();
        refreshPrefsPermissions(context, context.getPackageName());
    }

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
            app.iconTask.execute();
            app.iconLoaded=false;

            int flags = info.flags;
            if((flags & ApplicationInfo.FLAG_SYSTEM)==0 && (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)==0)app.systemApp=false;
            else app.systemApp=true;

            loadAppFlags(app);
            saveAppFlags(app);

            apps.add(app);
        }

        if(saveInPrefs)
            saveAppList(apps);
    }

    private void saveAppList(List<AppEntry> apps)
    {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        String packageList="";

        for(AppEntry app:apps)
        {
            packageList+= app.packageName +" ";

            editor.putBoolean(app.packageName +"_sys", app.systemApp);

            editor.putString(app.packageName +"_name_"+ Locale.getDefault().toString(), app.label);
        }

        editor.putString("PKG_NAMES", packageList);
        editor.commit();
    }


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
        refreshPrefsPermissions(context, pkg + "@" + profileKey);
    }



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

    void clearAppList()
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("PKG_NAMES");
        editor.commit();
    }

    boolean loadAppList()
    {
        Context c= context.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        String names = sp.getString("PKG_NAMES", null);
        if(names==null)return false;

        String[] packages = names.split(" ");

        AppEntry app;
        for(String p : packages)
        {
            app=new AppEntry();
            app.label = sp.getString(p +"_name_"+ Locale.getDefault().toString(), null);
            if(app.label==null){
            	apps.clear();
                return false;
            }

            app.owner=this;
            app.packageManager=packageManager;
            app.packageKey=app.packageName=p;
            try {
                ApplicationInfo app_info = context.getPackageManager().getApplicationInfo(p, 0);
                app.uid = app_info.uid;
            } catch (PackageManager.NameNotFoundException e) {
            }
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
        app.allowedK = readPackageFlag(app.packageName, ServiceModes.PrefsKeys.ALLOWED_K);
        app.allowedM = readPackageFlag(app.packageName, ServiceModes.PrefsKeys.ALLOWED_M);
        app.allowedL = readPackageFlag(app.packageName, ServiceModes.PrefsKeys.ALLOWED_L);
    }

    public static int getMode(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getInt(ServiceModes.PrefsKeys.MODE, 1);
    }

    public static boolean isGlobalEnabled(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(ServiceModes.PrefsKeys.GLOBAL_ENABLED, false);
    }
    public static boolean getDefaultPolicy(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(ServiceModes.PrefsKeys.DEFAULT_POLICY, true);
    }

    public static boolean isPackageAllowedL(Context context, String pkg)
    {
        return readPackageDenyFlag(context, pkg, ServiceModes.PrefsKeys.ALLOWED_L);
    }

    public static boolean isPackageAllowedM(Context context, String pkg)
    {
        return readPackageDenyFlag(context, pkg, ServiceModes.PrefsKeys.ALLOWED_M);
    }

    public static boolean isOptionI(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(ServiceModes.PrefsKeys.OPTION_I, false);
    }

    public static boolean isOptionE(Context context)
    {
       return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
               .getBoolean(ServiceModes.PrefsKeys.OPTION_E, false);
    }

    public static boolean isOptionJ(Context context)
    {
       return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
               .getBoolean(ServiceModes.PrefsKeys.OPTION_J, false);
    }

    public static boolean isPackageAllowedK(Context context, String pkg)
    {
        return readPackageDenyFlag(context, pkg, ServiceModes.PrefsKeys.ALLOWED_K);
    }

    public static boolean isOptionH(Context context)
    {
       return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
               .getBoolean(ServiceModes.PrefsKeys.OPTION_H, false);
    }

    public void saveAppFlags(AppEntry app)
    {
        saveAllowedL(app);
        saveAllowedM(app);
        saveAllowedK(app);
    }

    public void saveAllowedL(AppEntry app)
    {
        writePackageFlag(app.packageName, ServiceModes.PrefsKeys.ALLOWED_L, app.allowedL);
    }

    public void saveAllowedM(AppEntry app)
    {
        writePackageFlag(app.packageName, ServiceModes.PrefsKeys.ALLOWED_M, app.allowedM);
    }

    public void saveAllowedK(AppEntry app)
    {
        writePackageFlag(app.packageName, ServiceModes.PrefsKeys.ALLOWED_K, app.allowedK);
    }

    private static Bitmap drawableToBitmap (Context context, Drawable drawable) {

        if (Build.VERSION.SDK_INT < 21)drawable = y.a_2.r(drawable).mutate();

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
