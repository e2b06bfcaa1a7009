/*
 * Three fixed integer resource identifiers, held as compile-time constants.
 */
package app.resources.attrs;

public abstract class ResourceIds {
    public static final int primaryResId = 2130968624;
    public static final int secondaryResId = 2130969059;
    public static final int tertiaryResId = 2130969234;
}
