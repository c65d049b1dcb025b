/*
 * Builds the main screen from stored settings and writes each user change straight back through
 * AppListManager's static setters, which is where the services read them too. The firewall switch
 * and the mode radio group both drive the modeController held by CoreApplication. Turning the
 * firewall off stops that controller, while turning it on or resuming the activity calls
 * onActivityResumed. Choosing a mode stops the old controller before a new one replaces it. The
 * apps field is filled from the saved list or, if none loads, from the installed applications, and
 * is then handed to the adapter.
 */
package dev.ZallaNix.XposedFirewall;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.res.LayoutIds;
import app.res.StringIds;
import app.usage.AppUtils;

/**
 * The launcher screen: firewall on/off, the mode, the per-app notification and the app list.
 */
public class MainActivity extends Activity {
    private CoreApplication app;
    /**
     * Filled in place by AppListManager during onCreate; the adapter is given this same list
     * object.
     */
    private List<AppListManager.AppEntry> apps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.LAYOUT_MAIN);
        setTitle(StringIds.STRING_MAIN);
        // The cast only succeeds if the running Application is a CoreApplication, otherwise it
        // throws ClassCastException; it is needed to reach the shared modeController.
        app = (CoreApplication) getApplication();

        Switch firewall = (Switch) findViewById(R.id.firewall);
        // The stored state is set before the listener is attached, so this setChecked does not
        // fire onCheckedChanged and restart or stop the mode at startup.
        firewall.setChecked(AppListManager.getDefaultPolicy(this));
        firewall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                AppListManager.setDefaultPolicy(MainActivity.this, on);
                if (on) {
                    app.modeController.onActivityResumed(MainActivity.this);
                } else {
                    app.modeController.stop();
                }
            }
        });

        RadioGroup modes = (RadioGroup) findViewById(R.id.modes);
        // Xposed is checked first, then root, and VPN is the fallback when neither flag is set;
        // like the switch, this runs before the listener exists.
        modes.check(AppListManager.isXposedMode(this) ? R.id.mode_xposed
                : AppListManager.isFirewallMode(this) ? R.id.mode_root : R.id.mode_vpn);
        modes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                AppListManager.setVpnMode(MainActivity.this, id == R.id.mode_vpn);
                AppListManager.setFirewallMode(MainActivity.this, id == R.id.mode_root);
                AppListManager.setXposedMode(MainActivity.this, id == R.id.mode_xposed);
                // The old controller is stopped before being replaced, so the previous mode's
                // service is ended first; MainActivityTest expects the old stop to come before the
                // new start.
                app.modeController.stop();
                app.modeController = id == R.id.mode_vpn ? new VpnController(app)
                        : id == R.id.mode_root ? new FirewallController(app) : new XposedController(app);
                // Starts the new mode at once rather than waiting for the next onResume.
                app.modeController.onActivityResumed(MainActivity.this);
            }
        });

        Switch filter = (Switch) findViewById(R.id.filter);
        filter.setChecked(AppListManager.isFilterEnabled(this));
        filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                AppListManager.setFilterEnabled(MainActivity.this, on);
                if (on) {
                    // Usage access is only requested on turning the option on; turning it off just
                    // stores the flag.
                    AppUtils.requestUsageAccess(MainActivity.this);
                }
            }
        });

        // The list's profile is the current mode, so it reads and writes the files the services read.
        String profile = String.valueOf(AppListManager.getMode(this));
        // A false result means no saved list was loaded, and the second constructor then fills
        // apps from every installed application; MainActivityTest shows that a saved list wins, so
        // an app removed since still shows.
        if (!new AppListManager(this, profile, apps).loadAppList()) {
            new AppListManager(this, profile, apps, getPackageManager().getInstalledApplications(0), true);
        }
        RecyclerView list = (RecyclerView) findViewById(R.id.apps);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new AppListAdapter(apps));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume is handed to the current controller whatever the switch state is, so
        // returning from the consent or settings screens reaches it too.
        app.modeController.onActivityResumed(this);
    }
}
