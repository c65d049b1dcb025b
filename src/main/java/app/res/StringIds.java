/*
 * Exposes one string resource id as a constant set in a static initializer.
 */
package app.res;

public final class StringIds {
    public static final int STRING_MAIN;

    static {
        STRING_MAIN = 2131755731;
    }
}
