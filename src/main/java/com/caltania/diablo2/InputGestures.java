package com.caltania.diablo2;

public abstract class InputGestures {
    /** Maps the current tap state to a press kind from 0 to 4. */
    public static int classifyPress(boolean continueMode, boolean menuActive, boolean quadTap, boolean tripleTap, boolean doubleTap, long windowRemaining, boolean awaitingFinalTap) {
        // Checked in priority order: continue or menu mode overrides everything, then the highest
        // tap count wins.
        if (continueMode || menuActive) return 0;
        if (quadTap) return 4;
        if (tripleTap) return 3;
        if (doubleTap) return 2;
        return windowRemaining == 0 && !awaitingFinalTap ? 0 : 1;
    }

    /** True when forced, or when a valid lastTime lies less than 350 ms before now. */
    public static boolean isQuickRepeat(long lastTime, long now, boolean forced) {
        // A negative lastTime means there was no earlier press. For example, lastTime 1000 and now
        // 1349 is a repeat, but 1350 is not.
        return forced || lastTime >= 0L && now - lastTime < 350L;
    }

    /**
     * Order-sensitive 31-based hash of the state. A null positions array hashes the same as an
     * empty one.
     */
    public static long hashState(boolean highlight, long seed, int[] positions) {
        long value = highlight ? 1L : 0L;
        value = value * 31L + seed;
        if (positions != null) for (int position : positions) value = value * 31L + position;
        return value;
    }

    /** Counts up to four quick taps within a two-second window. */
    public static final class TapTracker {
        /**
         * -1 means no window is open.
         */
        private long windowStart = -1;
        private long lastTap;
        private int taps;
        private boolean counted;
        private long lastSource;

        public boolean isActive() {
            return windowStart >= 0;
        }

        public boolean tryRegisterTap(boolean down, long source, long now) {
            if (windowStart < 0) return false;
            // A non-down event, a tap more than 2000 ms after the first, or a fifth tap closes the
            // window.
            if (!down || now - windowStart > 2_000 || taps >= 4) {
                windowStart = -1;
                return false;
            }
            // Ignore a tap while the last one is still held, too soon after it, or a quick repeat from the same source.
            if (counted || now - lastTap < 200 || source == lastSource && now - lastTap < 350) return false;
            taps++;
            lastTap = now;
            lastSource = source;
            counted = true;
            return true;
        }

        /**
         * The 200 ms and 350 ms gaps are measured from the release, not from the press.
         */
        public void releaseTap(long now) {
            if (!counted) return;
            counted = false;
            lastTap = now;
        }

        /** Starts a tap window with the first tap already counted. */
        public void startTracking(long now, long source) {
            windowStart = now;
            lastTap = now;
            taps = 1;
            lastSource = source;
            counted = true;
        }
    }
}
