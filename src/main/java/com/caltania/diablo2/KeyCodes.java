package com.caltania.diablo2;

/** Key code checks. */
abstract class KeyCodes {
    /**
     * Matches exactly one code, 54; every other value gives false.
     */
    static boolean isKey54(int k) {
        return k == 54;
    }
}
