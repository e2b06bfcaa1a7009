/*
 * Small numeric helpers: an int difference returned as a float, and a length that becomes zero
 * unless enabled and positive.
 */
package com.caltania.diablo2;

abstract class MathHelpers {
    static float difference(int current, int saved) {
        return current - saved;
    }

    static int positiveIfEnabled(boolean enabled, int length) {
        return enabled && length > 0 ? length : 0;
    }
}
