package com.caltania.diablo2;

import android.content.Context;

import java.io.File;

/**
 * The game installer. Its flow (language, download, installer run, CD key) belongs to the
 * installer issue; the launcher and the settings start it and ask whether an install can go on.
 */
public class D2InstallActivity extends BaseActivity {
    /** An install in this folder was begun and holds no saves, so it can be continued. */
    static boolean hasResumableInstall(Context context, File dir) {
        return Diablo2Installs.isResumable(dir);
    }
}
