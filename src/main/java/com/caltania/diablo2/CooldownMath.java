package com.caltania.diablo2;

/** Shared cooldown checks for touch states. */
abstract class CooldownMath {

    /** Global touch-action cooldown. */
    private static final long TOUCH_COOLDOWN_MS = 700L;

    /**
     * Delay before the next move: 150 ms in absolute mode, 120 ms otherwise,
     * the full delay when no action was recorded yet.
     */
    static long remainingDelay(long lastActionMs, long now,
            boolean absoluteMode) {
        long delay = absoluteMode ? 150L : 120L;
        if (lastActionMs < 0) return delay;
        // For example, relative mode with the last action at 1000 and now 1050 leaves 70 ms. A
        // negative result is clamped to 0.
        return Math.max(0, delay - (now - lastActionMs));
    }

    /** Returns the remaining global touch-action cooldown in milliseconds. */
    static long remainingLockMillis(long lastTouchActionMs, long now) {
        // With no recorded touch there is no lock at all, whereas remainingDelay returns the full
        // delay in that case.
        if (lastTouchActionMs < 0) return 0;
        return Math.max(0, TOUCH_COOLDOWN_MS - (now - lastTouchActionMs));
    }

    /** True when the first flag is set and the second is not. */
    static boolean isFirstOnlyFlag(boolean oneButtonOnly,
                                   boolean secondButtonAlreadyDown) {
        return oneButtonOnly && !secondButtonAlreadyDown;
    }
}
