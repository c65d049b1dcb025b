package app.usage;

/**
 * Two callbacks, one for a string event and one for a timeout. NullStatusListener ignores both.
 */
public interface NotificationActions {
    void onEvent(String value);

    void onTimeout();
}
