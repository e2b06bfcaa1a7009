package com.caltania.diablo2;

/**
 * Retry delays and the retry rule for a launch step.
 */
abstract class RetryTimings {
    static final long[] DELAYS_MS = {300, 1000, 2500};

    /** Extra delays when both flags are set, none otherwise. */
    static long[] getBonusDelays(boolean isWeborb, boolean useD2DX) {
        return isWeborb && useD2DX ? new long[]{0, 400, 1200} : new long[0];
    }

    static boolean shouldRetry(boolean useD2DX, boolean stillStarting, int attempt, boolean allowNonR) {
        // Retries only attempts 0 and 1, and only while still starting under D2DX or allowNonR.
        return (useD2DX || allowNonR) && stillStarting && attempt < 2;
    }
}
