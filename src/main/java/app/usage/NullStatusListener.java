/*
 * Implements NotificationActions with empty bodies; the constructor ignores its Service argument.
 */
package app.usage;

import android.app.Service;

public class NullStatusListener implements NotificationActions {
    @Override
    public void showNotification(String value) {
    }

    @Override
    public void hideNotification() {
    }

    public NullStatusListener(Service service) {
    }
}
