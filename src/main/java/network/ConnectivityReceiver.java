package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dev.ZallaNix.XposedFirewall.FirewallService;

/**
 * Hands every connectivity broadcast on to FirewallService, which compares the network type.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast is forwarded unfiltered. Deciding whether the network really changed is
        // left to the service.
        FirewallService.sendNetworkChanged(context);
    }
}
