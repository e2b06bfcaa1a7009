/*
 * Times how long an active, positive value stays unchanged and returns the elapsed milliseconds
 * once, after five seconds. Any other call returns -1, and going inactive restarts the timing.
 */
package com.caltania.diablo2;

final class HoldTimer {
    private long lastValue = -1;
    private long startTime;
    private boolean fired;

    long updateHold(long now, boolean active, long value) {
        if (!active || value != lastValue) {
            if (value != lastValue) fired = false;
            lastValue = value;
            startTime = now;
            return -1;
        }
        if (value <= 0 || fired || now - startTime < 5000) return -1;
        fired = true;
        return now - startTime;
    }
}
