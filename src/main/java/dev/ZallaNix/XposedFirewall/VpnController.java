/*
 * VPN-mode FirewallController that forwards lifecycle events to CoreVpnService. Start and package
 * events both trigger a full reload. Resume first makes sure the app holds VPN consent, and stop
 * always sends a stop request.
 */
package dev.ZallaNix.XposedFirewall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import app.firewall.PrefsKeys;

public class VpnController implements app.firewall.FirewallController {
    Context context;

    VpnController(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        CoreVpnService.sendReload(this.context);
    }

    @Override
    public void onPackageEvent(String packageName) {
        CoreVpnService.sendReload(this.context);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // prepare returns null when consent is already granted. Otherwise the system consent
        // screen is launched and its result returns under VPN_REQUEST_CODE, and the service is
        // started only when consent exists, the default policy is on and VPN mode is on.
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            activity.startActivityForResult(intent, PrefsKeys.VPN_REQUEST_CODE);
        } else if (AppListManager.getDefaultPolicy(this.context) && AppListManager.isVpnMode(this.context)) {
            CoreVpnService.sendStart(this.context);
        }
    }

    @Override
    public void stop() {
        CoreVpnService.sendStop(this.context);
    }
}
