package com.caltania.diablo2;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of android.os.Environment for the launcher tests: Robolectric keeps no list of
 * external storage volumes, so asking whether the app manages all files fails there. Here the
 * answer is the one a phone gives an app without that special access: no.
 */
@Implements(Environment.class)
public class LauncherHostEnvironment extends ShadowEnvironment {
    @Implementation
    protected static boolean isExternalStorageManager() {
        return false;
    }
}
