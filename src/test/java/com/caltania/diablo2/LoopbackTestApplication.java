package com.caltania.diablo2;

import android.app.Application;

/**
 * The application of every Robolectric run (robolectric.properties): points the update check at this machine, where
 * nothing listens unless a test starts its own server and sets the address, so no run reaches an outside host.
 */
public class LoopbackTestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        getSharedPreferences("d2_updates", MODE_PRIVATE).edit()
                .putString(UpdateChecker.KEY_RELEASES_URL, "http://127.0.0.1:9/releases/latest").commit();
    }
}
