package com.caltania.diablo2;

import android.app.Application;

/**
 * The application of every Robolectric run (robolectric.properties): points the update check and the installer's
 * download base and patch address at this machine, where nothing listens unless a test starts its own server and
 * sets the address, so no run reaches an outside host.
 */
public class LoopbackTestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        getSharedPreferences("d2_updates", MODE_PRIVATE).edit()
                .putString(UpdateChecker.KEY_RELEASES_URL, "http://127.0.0.1:9/releases/latest").commit();
        getSharedPreferences("d2launch", MODE_PRIVATE).edit()
                .putString(Downloader.KEY_BASE_URL, "http://127.0.0.1:9")
                .putString(D2InstallActivity.KEY_PATCH_URL, "http://127.0.0.1:9/patch").commit();
    }
}
