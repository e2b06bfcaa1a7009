package com.caltania.diablo2;

import java.util.Arrays;

// Pure predicates and small plain classes.
abstract class D2 {

    /**
     * Blocked always wins: (true, true) gives false.
     */
    static boolean isEnabledUnlessBlocked(boolean requested, boolean blocked) {
        return requested && !blocked;
    }

    // True only when the new values or names differ from the previous ones.
    static boolean differs(int[] values, String[] names, int[] previousValues, String[] previousNames) {
        // Null values never count as a change, even when the previous values are non-null. Two
        // null arrays are equal under Arrays.equals.
        return values != null && (!Arrays.equals(values, previousValues) || !Arrays.equals(names, previousNames));
    }

    // Passes only the known entry types; anything else becomes null.
    static Object filterKnown(Object stat) {
        return isCooldownOrWatch(stat) ? stat : null;
    }

    static boolean isSpecialCode(int code) {
        return code == 5383;
    }

    static boolean startsWithZero(int[] values) {
        return values != null && values.length > 0 && values[0] == 0;
    }

    static boolean isCooldownOrWatch(Object stat) {
        return stat instanceof BlobHeader.RecordEntry || stat instanceof BlobHeader.TableEntry;
    }

    // One-shot window of 1500 ms after arm(): fires once for non-empty values that do not start with 0.
    static final class Cooldown {
        private long expiresAt;

        boolean tryConsume(boolean enabled, int[] values, long now) {
            // An expiresAt of 0 means disarmed, so nothing fires until arm() is called.
            if (expiresAt == 0L) return false;
            if (now > expiresAt || !enabled) {
                expiresAt = 0;
                return false;
            }
            // Empty or zero-leading values leave the window open, so a later call within the
            // window can still fire.
            if (values == null || values.length == 0 || startsWithZero(values)) return false;
            expiresAt = 0;
            return true;
        }

        void arm(long now) {
            expiresAt = now + 1500;
        }
    }

    // Fires once when the values differ from the snapshot within 1500 ms of taking it.
    static final class StateWatch {
        private int[] savedState;
        private long expiresAt;

        void snapshot(int[] values, long now) {
            // The clone keeps later writes to the caller's array out of the snapshot. Null is
            // stored as an empty array.
            savedState = values == null ? new int[0] : values.clone();
            expiresAt = now + 1500;
        }

        boolean hasChanged(boolean enabled, boolean blocked, int[] values, long now) {
            if (expiresAt == 0L) return false;
            // The window is inclusive. A snapshot at 1000 expires at 2500, so a differing array
            // fires at 2500, but at 2501 the watch disarms.
            if (now > expiresAt || blocked || !enabled) {
                expiresAt = 0;
                return false;
            }
            if (values == null || values.length == 0) return false;
            if (Arrays.equals(savedState, values)) return false;
            expiresAt = 0;
            return true;
        }
    }
}
