package com.caltania.diablo2;

/** Pure timing checks. */
abstract class TimerChecks {

    /** True once the first interval exceeds 600 ms or the second reaches 40 ms. */
    static boolean shouldRefresh(long sinceNoSocketMillis, long sinceLastLineMillis) {
        // Either condition is enough. The 600 ms bound is strict and the 40 ms bound is inclusive,
        // so 600 and 39 give false.
        if (sinceNoSocketMillis > 600L) return true;
        return sinceLastLineMillis >= 40L;
    }

    /** True when no attempt was recorded yet or at least 120 ms have passed since it. */
    static boolean isTimedOut(long lastAttemptElapsedMs, long nowElapsedMs) {
        // A negative value means no attempt yet. For example, last attempt 1000 and now 1120 gives
        // true.
        return lastAttemptElapsedMs < 0 || nowElapsedMs - lastAttemptElapsedMs >= 120L;
    }

    /** True when the first flag is set and the second is not. */
    static boolean isFirstOnly(boolean firstRefresh, boolean freshValue) {
        return firstRefresh && !freshValue;
    }
}
