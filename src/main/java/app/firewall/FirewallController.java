package app.firewall;

import android.app.Activity;

/**
 * Declares onActivityResumed, onPackageEvent, onStart and stop. No call order is enforced here.
 */
public interface FirewallController {
    void onActivityResumed(Activity activity);
    void onPackageEvent(String pckName);

    public void onStart();

    public void stop();
}
