package app.usage;

/**
 * Two calls, one to show the notification for a package and one to hide it. NullStatusListener
 * ignores both.
 */
public interface NotificationActions {
    void showNotification(String value);

    void hideNotification();
}
