/*
 * Starts each of the three modes from MainActivity and checks the effects through shadows and
 * recorded state lists. In VPN mode these are the builder's addresses, routes and left-out
 * packages. In root mode they are the iptables rules queried through rootUtils. The notifications
 * and the sequences from vpnState, xposedState and firewallState are checked too.
 * mailAndGameOnWifi gives two apps opposite denials, so the rules show which network was used.
 * rejected returns the exit code of an iptables check, where 0 means the rule exists and 1 means
 * it does not.
 */
package dev.ZallaNix.XposedFirewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;
import java.util.List;

import app.firewall.PrefsKeys;

/** The three modes' services, started from the main screen as a person would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class ModesTest {
    private static final String MAIL = "com.example.mail";
    private static final String GAME = "com.example.game";
    private final Phone phone = new Phone();
    private final CoreApplication app = phone.app;
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private ShadowVpnBuilder tunnel() {
        // Called afresh after each change, so it reads the builder that the running service holds
        // at that moment.
        return Shadow.extract(phone.service(CoreVpnService.class).builder);
    }

    private int rejected(String uid) {
        // iptables -C tests for a rule without adding it: 0 if this uid has a REJECT rule in the
        // XFIREWALL chain, 1 otherwise.
        return app.rootUtils.exec("iptables -C XFIREWALL -m owner --uid-owner " + uid + " -j REJECT");
    }

    /** Mail is denied on mobile and the game on Wi-Fi; the phone is on Wi-Fi. */
    private void mailAndGameOnWifi() {
        phone.install(MAIL, "Mail", 10101, 0);
        phone.install(GAME, "Game", 10102, 0);
        phone.network(ConnectivityManager.TYPE_WIFI, false);
        AppListManager.setWifiAllowed(app, GAME, false);
        AppListManager.setMobileAllowed(app, MAIL, false);
    }

    @Test
    public void vpnModeBuildsTheTunnelWithTheAllowedAppsLeftOut() throws Exception {
        mailAndGameOnWifi();
        List<String> states = Phone.states(app.vpnState);
        // A null prepare result skips the VPN consent screen.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = phone.launch();
        phone.run();

        ShadowVpnBuilder tunnel = tunnel();
        // One IPv4 /32 and one IPv6 /128 address, plus default routes for both families, send all
        // traffic into the tunnel.
        assertEquals(Arrays.asList("10.1.10.1/32", "fd00:1:fd00:1:fd00:1:fd00:1/128"), tunnel.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), tunnel.routes);
        assertEquals(app.getPackageName(), tunnel.session);
        // Left-out packages bypass the tunnel: this app, and on Wi-Fi also mail, which is only
        // denied on mobile; the game, denied on Wi-Fi, stays inside.
        assertTrue(tunnel.disallowed.contains(app.getPackageName()));
        assertTrue(tunnel.disallowed.contains(MAIL));
        assertFalse(tunnel.disallowed.contains(GAME));
        assertEquals(Arrays.asList("starting", "running"), states);
        assertEquals(PrefsKeys.NOTIFICATION_ID_FOREGROUND,
                shadowOf(phone.service(CoreVpnService.class)).getLastForegroundNotificationId());

        AppListManager.setWifiAllowed(app, GAME, true);
        // Once the game is allowed on Wi-Fi, a reload rebuilds the tunnel with the game left out
        // as well.
        CoreVpnService.sendReload(app);
        phone.run();
        assertTrue(tunnel().disallowed.contains(GAME));

        // The network monitor polls every 3 s and rebuilds the tunnel for the new network.
        phone.network(ConnectivityManager.TYPE_MOBILE, false);
        phone.wait(3);
        // On mobile, mail (denied there) goes back into the tunnel and the game is left out.
        assertFalse(tunnel().disallowed.contains(MAIL));
        assertTrue(tunnel().disallowed.contains(GAME));

        ShadowVpnBuilder last = tunnel();
        activity.findViewById(R.id.firewall).performClick();
        phone.run();
        // Stopping closes the old tunnel's descriptor, removes the service and its notification,
        // and leaves stopped as the last state.
        assertFalse(last.tun.getFileDescriptor().valid());
        assertNull(phone.service(CoreVpnService.class));
        assertEquals(0, notifications.size());
        assertEquals("stopped", states.get(states.size() - 1));
    }

    @Test
    public void theVpnServiceDestroyedByThePhoneClosesTheTunnel() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        phone.launch();
        phone.run();
        ShadowVpnBuilder last = tunnel();

        // Calling onDestroy directly, as when the system ends the service, must still close the
        // tunnel.
        phone.service(CoreVpnService.class).onDestroy();
        assertFalse(last.tun.getFileDescriptor().valid());
    }

    @Test
    public void xposedModeTellsThatTheModuleIsNotActive() throws Exception {
        List<String> states = Phone.states(app.xposedState);
        MainActivity activity = phone.launch();
        activity.findViewById(R.id.mode_xposed).performClick();
        phone.run();
        // Without an active module, Xposed mode goes from starting to unavailable but keeps its
        // service alive; only turning the firewall off ends it with stopped.
        assertEquals(Arrays.asList("starting", "unavailable"), states);
        assertNotNull(phone.service(CoreXposedService.class));

        activity.findViewById(R.id.firewall).performClick();
        phone.run();
        assertEquals(Arrays.asList("starting", "unavailable", "stopped"), states);
        assertNull(phone.service(CoreXposedService.class));
    }

    @Test
    public void rootModeWithoutRootWarnsAndCouldNotRun() throws Exception {
        List<String> states = Phone.states(app.firewallState);
        phone.launch().findViewById(R.id.mode_root).performClick();
        phone.run();

        // Without root, a warning notification is posted whose tap opens MainActivity, and the
        // last state is unavailable.
        Notification warning = notifications.getNotification(PrefsKeys.NOTIFICATION_ID_WARNING);
        assertEquals(MainActivity.class.getName(),
                shadowOf(warning.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("unavailable", states.get(states.size() - 1));
        assertFalse(app.rootUtils.hasRoot());
    }

    @Test
    public void rootModeRejectsTheAppsDeniedOnTheCurrentNetwork() throws Exception {
        mailAndGameOnWifi();
        app.rootUtils.setRootGranted(true);
        List<String> states = Phone.states(app.firewallState);
        MainActivity activity = phone.launch();
        activity.findViewById(R.id.mode_root).performClick();
        phone.run();

        // On Wi-Fi the game, denied there, has a REJECT rule, and mail has none.
        assertEquals(0, rejected("10102"));
        assertEquals(1, rejected("10101"));
        // The jump from OUTPUT to XFIREWALL makes the chain's rules apply to outgoing traffic.
        assertEquals(0, app.rootUtils.exec("iptables -C OUTPUT -j XFIREWALL"));
        assertEquals("running", states.get(states.size() - 1));
        assertNotNull(notifications.getNotification(PrefsKeys.NOTIFICATION_ID_FOREGROUND));
        assertNull(notifications.getNotification(PrefsKeys.NOTIFICATION_ID_WARNING));

        Phone.row(activity, MAIL).findViewById(R.id.wifi).performClick();
        phone.run();
        // Clearing mail's Wi-Fi box adds mail's rule once the queued work has run.
        assertEquals(0, rejected("10101"));
        assertEquals(0, rejected("10102"));

        phone.network(ConnectivityManager.TYPE_MOBILE, false);
        // After the move to mobile, the broadcast leads root mode to redo the rules: mail, denied
        // on mobile, keeps its rule, and the game loses its rule.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.run();
        assertEquals(0, rejected("10101"));
        assertEquals(1, rejected("10102"));

        activity.findViewById(R.id.firewall).performClick();
        phone.run();
        // Turning the firewall off removes the OUTPUT jump, so the check now returns 1.
        assertEquals(1, app.rootUtils.exec("iptables -C OUTPUT -j XFIREWALL"));
        assertEquals("stopped", states.get(states.size() - 1));
    }
}
