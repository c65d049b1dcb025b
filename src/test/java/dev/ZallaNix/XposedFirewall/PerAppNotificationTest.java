/*
 * Checks the per-app notification that names the app in front and flips its network access when
 * tapped, in each of the three modes. The setup installs mail, puts the phone on Wi-Fi, turns the
 * filter on, skips VPN consent and records mail moving to the front. start launches MainActivity
 * and switches the mode unless it is VPN. It then runs phone.run and waits 3 s before reading the
 * notification with the given id. tap sends the content intent. The notification is expected only
 * after app.billing reports a purchase.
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
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVpnService;

import app.firewall.PrefsKeys;

/** The paid notification for the app in front, with its action that flips the app's network. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class PerAppNotificationTest {
    private static final String MAIL = "com.example.mail";
    private final Phone phone = new Phone();
    private final CoreApplication app = phone.app;
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    /**
     * Set by start so that a test can click the main screen afterwards.
     */
    private MainActivity activity;

    @Before
    public void mailInFront() {
        phone.install(MAIL, "Mail", 10101, 0);
        phone.network(ConnectivityManager.TYPE_WIFI, false);
        AppListManager.setFilterEnabled(app, true);
        ShadowVpnService.setPrepareResult(null);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(MAIL, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** Starts the mode, and waits for the 3 s poll to find the app in front. */
    private Notification start(int mode, int id) throws Exception {
        activity = phone.launch();
        // VPN is already the stored mode at launch, and clicking its checked button would not fire
        // the listener.
        if (mode != R.id.mode_vpn) {
            activity.findViewById(mode).performClick();
        }
        phone.run();
        phone.wait(3);
        return notifications.getNotification(id);
    }

    private void tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        phone.run();
    }

    @Test
    public void unpaidThereIsNoneUntilAPurchaseIsMade() throws Exception {
        // Unpaid, the VPN per-app notification is absent while the foreground one is shown.
        assertNull(start(R.id.mode_vpn, PrefsKeys.NOTIFICATION_ID_VPN));
        assertNotNull(notifications.getNotification(PrefsKeys.NOTIFICATION_ID_FOREGROUND));

        app.billing.setPurchased(true);
        // A purchase made while the mode runs shows the notification without waiting for another
        // poll.
        assertNotNull(notifications.getNotification(PrefsKeys.NOTIFICATION_ID_VPN));
    }

    @Test
    public void inRootModeAPurchaseMadeWhileRunningShowsIt() throws Exception {
        app.rootUtils.setRootGranted(true);
        assertNull(start(R.id.mode_root, PrefsKeys.NOTIFICATION_ID_ROOT));

        app.billing.setPurchased(true);
        assertNotNull(notifications.getNotification(PrefsKeys.NOTIFICATION_ID_ROOT));
    }

    @Test
    public void inVpnModeItsActionFlipsTheAppAndRebuildsTheTunnel() throws Exception {
        app.billing.setPurchased(true);
        Notification notification = start(R.id.mode_vpn, PrefsKeys.NOTIFICATION_ID_VPN);
        assertEquals("Mail", notification.extras.getString(Notification.EXTRA_TITLE));
        // Before the tap, the text offers to disable the network, and mail is left out of the
        // tunnel, which means it is allowed.
        assertEquals(app.getString(R.string.text_disable_network), notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(((ShadowVpnBuilder) Shadow.extract(phone.service(CoreVpnService.class).builder)).disallowed.contains(MAIL));

        tap(notification);
        // The tap denies mail on Wi-Fi, the tunnel is rebuilt with mail inside, and the text flips
        // to the enable offer.
        assertFalse(AppListManager.isWifiAllowed(app, MAIL));
        assertFalse(((ShadowVpnBuilder) Shadow.extract(phone.service(CoreVpnService.class).builder)).disallowed.contains(MAIL));
        assertEquals(app.getString(R.string.text_enable_network), notifications.getNotification(PrefsKeys.NOTIFICATION_ID_VPN)
                .extras.getString(Notification.EXTRA_TEXT));

        // Turning the option off on the main screen reaches the service through the preferences.
        activity.findViewById(R.id.filter).performClick();
        phone.run();
        assertNull(notifications.getNotification(PrefsKeys.NOTIFICATION_ID_VPN));
    }

    @Test
    public void inRootModeItsActionFlipsTheAppAndAppliesItsRule() throws Exception {
        app.billing.setPurchased(true);
        app.rootUtils.setRootGranted(true);
        Notification notification = start(R.id.mode_root, PrefsKeys.NOTIFICATION_ID_ROOT);
        assertEquals("Mail", notification.extras.getString(Notification.EXTRA_TITLE));

        tap(notification);
        assertFalse(AppListManager.isWifiAllowed(app, MAIL));
        // In root mode the tap also adds mail's REJECT rule, where exit code 0 means the rule
        // exists.
        assertEquals(0, app.rootUtils.exec("iptables -C XFIREWALL -m owner --uid-owner 10101 -j REJECT"));
    }

    @Test
    public void inXposedModeWithNoModuleItsActionStillFlipsTheApp() throws Exception {
        app.billing.setPurchased(true);
        assertNull(start(R.id.mode_xposed, PrefsKeys.NOTIFICATION_ID_XPOSED));

        // No notification appears without the module, yet the switch intent sent straight to the
        // service still denies mail on Wi-Fi.
        app.startService(CoreXposedService.networkSwitchIntent(app, MAIL));
        phone.run();
        assertFalse(AppListManager.isWifiAllowed(app, MAIL));
        assertNull(notifications.getNotification(PrefsKeys.NOTIFICATION_ID_XPOSED));
    }

    @Test
    public void theConnectivityPollTellsTheRootService() throws Exception {
        app.billing.setPurchased(true);
        app.rootUtils.setRootGranted(true);
        assertNotNull(start(R.id.mode_root, PrefsKeys.NOTIFICATION_ID_ROOT));
        // Cancelling first means that only a new post can make the notification appear again.
        manager.cancel(PrefsKeys.NOTIFICATION_ID_ROOT);

        // Leaving Wi-Fi gives the next poll a network change to report, after which the root
        // service is expected to post the notification again.
        phone.network(-1, false);
        phone.wait(3);
        assertNotNull(notifications.getNotification(PrefsKeys.NOTIFICATION_ID_ROOT));
    }
}
