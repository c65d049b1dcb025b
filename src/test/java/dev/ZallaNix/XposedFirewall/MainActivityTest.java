/*
 * Drives MainActivity through a Phone whose install and launch calls set up apps and open the
 * screen, then checks what was stored and what was started. nextService takes the next started
 * service intent from the shadow application. assertStarted checks that intent's class and action.
 * Each call consumes one start, so consecutive calls check the order. The tests cover the list
 * rows, a ticked box, the icon, the firewall switch, VPN consent, the mode radio group and the
 * filter switch.
 */
package dev.ZallaNix.XposedFirewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import app.firewall.PrefsKeys;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Phone phone = new Phone();
    private final CoreApplication app = phone.app;

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    private void assertStarted(Class<?> service, String action) {
        Intent intent = nextService();
        // If no start is left, the intent is null and this fails with NullPointerException rather
        // than an assertion message.
        assertEquals(service.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
    }

    @Test
    public void listsTheInstalledAppsAndReadsTheSavedListBack() {
        phone.install("com.example.mail", "Mail", 10101, 0);
        // FLAG_SYSTEM marks the phone app as a system app, whose row is expected to use a
        // different name color from a user app's.
        phone.install("com.android.phone", "Phone", 1001, ApplicationInfo.FLAG_SYSTEM);
        MainActivity activity = phone.launch();

        View mail = Phone.row(activity, "com.example.mail");
        assertEquals("Mail", ((TextView) mail.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, mail.findViewById(R.id.pkg_name).getVisibility());
        assertEquals(-1, ((TextView) mail.findViewById(R.id.name)).getCurrentTextColor());
        assertEquals(-220905, ((TextView) Phone.row(activity, "com.android.phone").findViewById(R.id.name)).getCurrentTextColor());
        assertTrue(((CheckBox) mail.findViewById(R.id.roam)).isChecked());
        assertTrue(((CheckBox) mail.findViewById(R.id.mobile)).isChecked());
        assertTrue(((CheckBox) mail.findViewById(R.id.wifi)).isChecked());
        // The trailing space keeps a longer name that merely starts with com.example.mail from
        // passing.
        assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getString("PKG_NAMES", "").contains("com.example.mail "));

        // The next start reads the saved list, so an app removed since still shows.
        shadowOf(app.getPackageManager()).deletePackage("com.example.mail");
        assertNotNull(Phone.row(phone.launch(), "com.example.mail"));
    }

    @Test
    public void aTickedBoxIsStoredForTheServicesAndTellsTheMode() {
        phone.install("com.example.mail", "Mail", 10101, 0);
        View mail = Phone.row(phone.launch(), "com.example.mail");
        // Drains the service starts made during launch, so the check at the end sees only the one
        // caused by the click.
        while (nextService() != null) {
        }

        mail.findViewById(R.id.mobile).performClick();

        assertFalse(((CheckBox) mail.findViewById(R.id.mobile)).isChecked());
        assertFalse(AppListManager.isMobileAllowed(app, "com.example.mail"));
        assertTrue(AppListManager.isWifiAllowed(app, "com.example.mail"));
        // The per-app file is named package@mode; after the box is cleared it is expected to hold
        // ALLOWED_MOBILE as true, and the default of false makes a missing key fail.
        assertTrue(app.getSharedPreferences("com.example.mail@" + AppListManager.getMode(app), 0)
                .getBoolean(PrefsKeys.ALLOWED_MOBILE, false));
        // The change reaches the running VPN service as a start with action reload.
        assertStarted(CoreVpnService.class, "reload");
    }

    @Test
    public void theIconOpensTheAppInfoPage() {
        phone.install("com.example.mail", "Mail", 10101, 0);
        Phone.row(phone.launch(), "com.example.mail").findViewById(R.id.pkg_icon).performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.example.mail", intent.getDataString());
    }

    @Test
    public void theFirewallSwitchStoresThePolicyAndStopsOrStartsTheMode() {
        // A null prepare result means VPN consent is already given, so launching can start the
        // service directly.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = phone.launch();
        // At launch the policy is on and the mode is VPN, so CoreVpnService gets a start action.
        assertStarted(CoreVpnService.class, "start");

        activity.findViewById(R.id.firewall).performClick();
        assertFalse(AppListManager.getDefaultPolicy(app));
        assertStarted(CoreVpnService.class, "stop");

        activity.findViewById(R.id.firewall).performClick();
        assertTrue(AppListManager.getDefaultPolicy(app));
        assertStarted(CoreVpnService.class, "start");
    }

    @Test
    public void vpnModeAsksForConsentBeforeItStarts() {
        Intent consent = new Intent("consent");
        // A non-null prepare result is the consent intent: the activity must start it for a result
        // and start no service yet.
        ShadowVpnService.setPrepareResult(consent);
        MainActivity activity = phone.launch();

        assertEquals(consent, shadowOf(activity).getNextStartedActivityForResult().intent);
        assertNull(nextService());
    }

    @Test
    public void theModeChoiceIsStoredAndSwitchesTheRunningMode() {
        // VPN is the stored mode before any choice is made.
        assertTrue(AppListManager.isVpnMode(app));
        MainActivity activity = phone.launch();

        activity.findViewById(R.id.mode_root).performClick();
        assertTrue(AppListManager.isFirewallMode(app));
        assertFalse(AppListManager.isVpnMode(app));
        assertTrue(app.modeController instanceof FirewallController);
        // The old mode's stop comes before the new mode's start, in the same order as in the radio
        // listener.
        assertStarted(CoreVpnService.class, "stop");
        assertStarted(FirewallService.class, "startService");

        activity.findViewById(R.id.mode_xposed).performClick();
        assertTrue(AppListManager.isXposedMode(app));
        assertFalse(AppListManager.isFirewallMode(app));
        assertStarted(FirewallService.class, "stopService");
        assertStarted(CoreXposedService.class, "start");
    }

    @Test
    public void theFilterSwitchStoresTheOptionAndAsksForUsageAccess() {
        MainActivity activity = phone.launch();
        activity.findViewById(R.id.filter).performClick();

        assertTrue(AppListManager.isFilterEnabled(app));
        // Turning the filter on opens the usage access settings for a result.
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
