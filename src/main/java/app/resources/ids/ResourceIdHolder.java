/*
 * One fixed integer resource identifier, held as a compile-time constant.
 */
package app.resources.ids;

public abstract class ResourceIdHolder {
    public static final int resourceId = 2131755772;
}
