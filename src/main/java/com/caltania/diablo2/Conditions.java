/*
 * True only when id700, id707 and id710 are set and the other four flags are clear.
 */
package com.caltania.diablo2;

abstract class Conditions {
    static boolean isPatternMatch(boolean id700, boolean id704, boolean id707, boolean id710, boolean notFocused, boolean popup, boolean bgLoaded) {
        return id700 && !id704 && id707 && id710 && !notFocused && !popup && !bgLoaded;
    }
}
