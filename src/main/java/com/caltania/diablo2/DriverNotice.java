package com.caltania.diablo2;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A note before the start when the game folder or the mod brings its own graphics driver
 * (glide3x.dll, ddraw.dll, d2dx.cfg): the run folder always takes the app's D2DX, so those files
 * stay unused.
 */
final class DriverNotice {
    private static final String[] DRIVER_FILES = {"glide3x.dll", "ddraw.dll", "d2dx.cfg"};

    private DriverNotice() {}

    /** The note's text, or null when neither folder holds such a file. */
    static String check(Context context, File gameDir, ModIds.ModEntry mod) {
        List<String> found = new ArrayList<>();
        collect(gameDir, found);
        if (mod != null && mod.root != null) {
            collect(mod.filesDir(), found);
        }
        return found.isEmpty() ? null : context.getString(R.string.launcher_driver_notice, String.join(", ", found));
    }

    private static void collect(File dir, List<String> found) {
        String[] names = dir != null ? dir.list() : null;
        if (names == null) return;
        for (String name : names) {
            String lower = name.toLowerCase(Locale.ROOT);
            for (String driver : DRIVER_FILES) {
                if (lower.equals(driver) && !found.contains(name)) found.add(name);
            }
        }
    }
}
