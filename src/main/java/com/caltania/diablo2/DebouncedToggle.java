package com.caltania.diablo2;

/**
 * Toggles a target only when it is known to be off. When its state cannot
 * be read, the toggle is posted and also scheduled after 400 ms; whichever
 * runs first toggles, and only once.
 */
public abstract class DebouncedToggle {
    /** A toggleable target. */
    public interface ToggleTarget {
        /** Posts the action; false if it could not be posted. */
        boolean post(Runnable action);

        /** Posts the action after a delay. */
        void postDelayed(Runnable action, long delayMs);

        /** The current state, or null when it cannot be read. */
        Boolean getState();

        /** Flips the state. */
        void toggle();
    }

    /**
     * A target read as on is never toggled; with a readable state the toggle happens at most once,
     * right away.
     */
    public static void toggleSafely(ToggleTarget target) {
        Boolean state = target.getState();
        if (state != null) {
            if (!state) target.toggle();
            return; // already on
        }
        // State unknown: toggle once, from whichever of the two posts runs first.
        boolean[] didReadback = {false};
        Runnable readback = () -> {
            if (didReadback[0]) return;
            // Set before toggling, so whichever of the posted and delayed runs comes second does
            // nothing.
            didReadback[0] = true;
            target.toggle();
        };
        if (!target.post(readback)) {
            readback.run(); // could not post: toggle now
            return;
        }
        // Fallback in case the first post runs late or not at all.
        target.postDelayed(readback, 400);
    }
}
