/*
 * Root-firewall variant of app.firewall.FirewallController that sends requests to FirewallService.
 * Each hook except stop acts only when AppListManager reports firewall mode. On start it reloads
 * if root is available, a package event loads that package, and resume starts the service when the
 * default policy is on. stop always sends a stop request.
 */
package dev.ZallaNix.XposedFirewall;

import android.app.Activity;
import android.content.Context;


public class FirewallController implements app.firewall.FirewallController {
    Context context;
    CoreApplication app;

    FirewallController(Context context) {
        this.context = context;
        this.app = (CoreApplication) context.getApplicationContext();
    }

    public static void startIfEnabled(Context context) {
        if (AppListManager.isFirewallMode(context)) {
            // The root request is sent only when firewall mode is on.
            FirewallService.sendRequestRoot(context);
        }
    }

    @Override
    public void onStart() {
        if (AppListManager.isFirewallMode(this.context) && this.app.rootUtils.hasRoot()) {
            FirewallService.sendReload(this.context);
        }
    }

    @Override
    public void onPackageEvent(String packageName) {
        if (AppListManager.isFirewallMode(this.context)) {
            FirewallService.sendLoadApp(this.context, packageName);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The firewall state is marked unavailable on every resume, before the service may be
        // started again.
        this.app.firewallState.notifyUnavailable();
        if (AppListManager.getDefaultPolicy(this.context) && AppListManager.isFirewallMode(this.context)) {
            FirewallService.sendStartService(this.context);
        }
    }

    @Override
    public void stop() {
        FirewallService.sendStopService(this.context);
    }
}
