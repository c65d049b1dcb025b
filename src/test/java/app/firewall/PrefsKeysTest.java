/*
 * Checks PrefsKeys.isNetworkAllowed against the active network that Robolectric reports. allowedOn
 * installs a connected NetworkInfo of a given type and roaming flag, then asks about one package.
 * With roaming and Wi-Fi denied and mobile left unchanged, the expected answers are: denied for
 * roaming mobile and for Wi-Fi, and allowed for plain mobile, Ethernet and no active network.
 */
package app.firewall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import dev.ZallaNix.XposedFirewall.AppListManager;

@RunWith(RobolectricTestRunner.class)
public class PrefsKeysTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    private boolean allowedOn(int type, boolean roaming) {
        // The subtype is 0 and the network is available; only the type and the roaming flag vary
        // between calls.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        info.setRoaming(roaming);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        return PrefsKeys.isNetworkAllowed(app, connectivity, "com.example.mail");
    }

    @Test
    public void theActiveNetworkPicksTheListThatDecides() {
        AppListManager.setRoamingAllowed(app, "com.example.mail", false);
        AppListManager.setWifiAllowed(app, "com.example.mail", false);

        // Roaming on mobile is denied even though mobile itself is not, so the roaming setting
        // decides first.
        assertFalse(allowedOn(ConnectivityManager.TYPE_MOBILE, true));
        assertTrue(allowedOn(ConnectivityManager.TYPE_MOBILE, false));
        assertFalse(allowedOn(ConnectivityManager.TYPE_WIFI, false));
        // A type that is neither mobile nor Wi-Fi is expected to be allowed even with both denials
        // set.
        assertTrue(allowedOn(ConnectivityManager.TYPE_ETHERNET, false));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(PrefsKeys.isNetworkAllowed(app, connectivity, "com.example.mail"));
    }
}
