/*
 * Exposes one layout resource id as a constant set in a static initializer.
 */
package app.res;

public final class LayoutIds {
    public static final int LAYOUT_MAIN;

    static {
        LAYOUT_MAIN = 2130903266;
    }
}
