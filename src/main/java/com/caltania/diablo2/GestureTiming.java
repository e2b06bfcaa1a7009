/*
 * A tap counts only on the right side at index 0 or below, with lastT set and at least 1000 ms
 * old, movesFirst exactly false, and no close previous tap.
 */
package com.caltania.diablo2;

/**
 * Timing checks that decide whether a tap is accepted.
 */
abstract class GestureTiming {
    static boolean isTapAccepted(boolean isRight, int index, Boolean movesFirst,
                                 long now, long lastT, long lastTap, long lastDown) {
        if (!isRight) return false;
        if (index > 0) return false;
        if (lastT == 0 || now - lastT < 1000) return false;
        if (!Boolean.FALSE.equals(movesFirst)) return false;
        if (lastTap != 0 && (now - lastTap < 1000 || lastDown - lastTap < 300)) return false;
        return true;
    }
}
