/*
 * Xposed-mode FirewallController. Start and package events do nothing. Resume starts
 * CoreXposedService when Xposed mode and the default policy are both on, and stop always sends a
 * stop request.
 */
package dev.ZallaNix.XposedFirewall;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;


public class XposedController implements app.firewall.FirewallController {
    Context context;
    CoreApplication app;
    private Handler handler = new Handler();
    private Runnable idleRunnable = new Runnable() {
        public void run() {
        }
    };

    XposedController(Context context) {
        this.context = context;
        this.app = (CoreApplication) context.getApplicationContext();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPackageEvent(String packageName) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (AppListManager.isXposedMode(this.context) && AppListManager.getDefaultPolicy(this.context)) {
            // The resumed activity serves as the context for the start request.
            CoreXposedService.sendStart(activity);
        }
    }

    @Override
    public void stop() {
        CoreXposedService.sendStop(this.context);
    }
}
