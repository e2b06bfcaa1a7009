/*
 * Decides hold, release and cancel from the last markTime value, which counts as recent for under
 * 500 ms and never before the first markTime call.
 */
package com.caltania.diablo2;

final class ClickTimer {
    private long lastTimeMs;
    private boolean hasTime;

    private boolean isRecent(final long now) {
        return hasTime && (now - lastTimeMs) < 500L;
    }

    boolean shouldHold(final long now, final boolean completed) {
        return !isRecent(now) && completed;
    }

    boolean shouldRelease(
            final long startTime,
            final long now,
            final boolean submitted,
            final boolean completed
    ) {
        if (completed || submitted || !isRecent(now)) {
            return false;
        }
        // Release needs at least 120 ms since startTime: start 1000 gives false at now 1119 and
        // true at now 1120.
        return (now - startTime) >= 120L;
    }

    void markTime(final long now) {
        lastTimeMs = now;
        hasTime = true;
    }

    boolean shouldCancel(final long viewType, final long now, final boolean menuOpen) {
        if (!menuOpen) {
            return false;
        }
        return !isRecent(now) || (viewType - now) >= 120L;
    }
}
