package app.firewall;

import android.app.Activity;

/**
 * Declares attach, setPackage, start and stop. No call order is enforced here.
 */
public interface FirewallController {
    void attach(Activity activity);
    void setPackage(String pckName);

    public void start();

    public void stop();
}
