/*
 * Pure predicates that AND gesture conditions, plus a per-instance rate limiter whose two fields
 * are shared by tryFire and markFired, which both record the latest accepted time.
 */
package com.caltania.diablo2;

final class Debouncer {
    private boolean armed;
    private long lastTime;

    static boolean isFlingReady(boolean slotItemChanged, boolean inReturnSlot,
                                long flingDX, boolean screenReady) {
        return slotItemChanged && inReturnSlot && flingDX < 0 && screenReady;
    }

    static boolean bothSet(boolean p0InBox, boolean p1InBox) {
        return p0InBox && p1InBox;
    }

    static boolean isActiveOrForced(long gestureId, boolean scroll) {
        return gestureId > 0 || scroll;
    }

    static boolean allSet(boolean leftX, boolean leftY, boolean rightX,
                          boolean rightY, boolean down, boolean up) {
        return leftX && leftY && rightX && rightY && down && up;
    }

    /** Fires at most once per 100 ms while on and not muted. */
    boolean tryFire(long now, boolean on, boolean muted) {
        if (!on || muted) return false;
        // Before the first fire, armed is false, so the first call passes whatever now is; with
        // lastTime 1000, now 1099 is rejected and now 1100 passes.
        if (armed && now - lastTime < 100) return false;
        lastTime = now;
        armed = true;
        return true;
    }

    void markFired(long now) {
        lastTime = now;
        armed = true;
    }
}
