package app.usage;

import android.app.Service;

/**
 * A no-op listener. Both callbacks ignore their input, and the service argument is unused.
 */
public class NullStatusListener implements NotificationActions {
    @Override
    public void onEvent(String value) {
    }

    @Override
    public void onTimeout() {
    }

    public NullStatusListener(Service service) {
    }
}
