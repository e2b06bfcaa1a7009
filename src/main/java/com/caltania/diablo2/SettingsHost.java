package com.caltania.diablo2;

/** What the settings dialog asks of the screen that opens it. */
public interface SettingsHost {
    /** Back on the first page. */
    void onBack();

    /** A page was chosen. */
    void onSelect(String tag);

    /** The page to open first, or null for the first page. */
    String currentTag();

    /** The done action of the page. */
    void onDone();
}
