package com.caltania.diablo2;

/**
 * The "hervorgehoben" (white) display toggles of the HUD, by index as the HUD reads them.
 */
public abstract class ToggleKeys {
    /** Pref keys; index 0 is unused. The same table as the HUD's. */
    static final String[] KEYS = HudLayout.HI_NAMES;

    /** Every highlight starts switched off, as the settings catalogue shows them. */
    static boolean isDefaultOn(int index) {
        return false;
    }
}
