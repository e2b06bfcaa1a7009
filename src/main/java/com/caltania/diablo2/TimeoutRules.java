/*
 * Timing rules for a repeated key action. isExpired and priorityOf are pure checks. KeyPressState
 * is a per-frame state machine that the caller drives by calling shouldTrigger and then commit in
 * each frame, with markReleased and consumeFired used between frames. Stopwatch measures time from
 * a fixed start, leaving out paused spans.
 */
package com.caltania.diablo2;

public abstract class TimeoutRules {

    public static boolean isFirstAndFlagged(final int index, final boolean shown) {
        return index == 0 && shown;
    }

    public static boolean isExpired(
            final boolean infinite,
            final boolean odd,
            final boolean order,
            final long timeoutMs
    ) {
        // odd overrides everything; not infinite expires on order or 30 s, infinite only on 30 s,
        // so 30000 ms expires either way.
        if (odd) {
            return false;
        }
        if (!infinite) {
            return order || timeoutMs >= 30000L;
        }
        return timeoutMs >= 30000L;
    }

    public static int priorityOf(final boolean clear, final boolean noAct修饰) {
        if (clear) {
            return 0;
        }
        // Gives 0 for clear, else 1 or 2 depending on noAct修饰.
        return noAct修饰 ? 1 : 2;
    }

    public static final class KeyPressState {
        /**
         * armed means a debounce is running; pressStart and holdStart use -1 for not started.
         */
        private boolean armed;
        private boolean wasDown;
        private boolean pending;
        private boolean holdReported;
        private boolean fired;
        private long pressStart = -1;
        private long holdStart = -1;
        private boolean released;

        public void markReleased() {
            released = true;
            holdReported = false;
            holdStart = -1;
        }

        // Returns false while a press is still being debounced (700 ms) or held for up to 15 s.
        public boolean shouldTrigger(final long now, final boolean down, final boolean confirmed) {
            // A down but unconfirmed frame after a pending one clears the hold and pending flags
            // but keeps armed and pressStart.
            if (down && !confirmed && pending) {
                reset();
            }
            // Key up or hold already reported: fire at once when not armed, else only 700 ms after
            // the first such frame, so pressStart 1000 first fires at now 1700.
            if (!down || holdReported) {
                pending = down && confirmed;
                if (!armed) {
                    return true;
                }
                if (pressStart < 0L) {
                    pressStart = now;
                }
                if (now - pressStart < 700L) {
                    return false;
                }
                armed = false;
                return true;
            }
            // Down but unconfirmed: past 15 s the hold is reported once through fired and runs the
            // debounce; before that each frame rearms, clears wasDown, restarts pressStart and
            // returns false.
            if (!confirmed) {
                released = false;
                if (holdStart < 0L) {
                    holdStart = now;
                }
                if (now - holdStart > 15000L) {
                    fired = true;
                    holdReported = true;
                    pending = down && confirmed;
                    if (!armed) {
                        return true;
                    }
                    if (pressStart < 0L) {
                        pressStart = now;
                    }
                    if (now - pressStart < 700L) {
                        return false;
                    }
                    armed = false;
                    return true;
                }
                armed = true;
                wasDown = false;
                pressStart = -1;
                return false;
            }
            holdStart = -1;
            // The first confirmed frame after arming fires at once unless wasDown was committed or
            // markReleased was called since.
            if (armed && !wasDown && !released) {
                armed = false;
                pending = true;
                return true;
            }
            pending = down && confirmed;
            if (!armed) {
                return true;
            }
            if (pressStart < 0L) {
                pressStart = now;
            }
            if (now - pressStart < 700L) {
                return false;
            }
            armed = false;
            return true;
        }

        /**
         * Returns whether a 15 s hold was reported since the last call, and clears it.
         */
        public boolean consumeFired() {
            boolean result = fired;
            fired = false;
            return result;
        }

        private void releaseFrame() {
            armed = true;
            pressStart = -1;
            holdStart = -1;
        }

        public void reset() {
            released = false;
            holdReported = false;
            holdStart = -1;
            pending = false;
            wasDown = false;
        }

        /**
         * Call once per frame after shouldTrigger. After a frame that disarmed the state, pending is
         * copied into wasDown and the state is armed again with both timers cleared; otherwise the
         * running debounce and hold timers are kept.
         */
        public void commit() {
            if (!armed) {
                wasDown = pending;
                releaseFrame();
            }
        }
    }

    public static final class Stopwatch {
        private final long startMs;
        private long pausedAt = -1;
        private long pausedTotal;

        public Stopwatch(final long initialStart) {
            this.startMs = initialStart;
        }

        /**
         * Repeated inactive calls keep the first pause time; resuming adds the span once, so a
         * pause from 5000 to 8000 adds 3000.
         */
        public void update(final boolean active, final long now) {
            if (!active) {
                if (pausedAt < 0L) {
                    pausedAt = now;
                }
            } else if (pausedAt >= 0L) {
                pausedTotal += now - pausedAt;
                pausedAt = -1;
            }
        }

        public boolean isRunning() {
            return pausedAt < 0L;
        }

        public long elapsed(final long now) {
            // While paused the result stays fixed at pausedAt; start 0, paused total 3000 and now
            // 10000 give 7000.
            long endTime = pausedAt >= 0L ? pausedAt : now;
            return endTime - startMs - pausedTotal;
        }
    }
}
