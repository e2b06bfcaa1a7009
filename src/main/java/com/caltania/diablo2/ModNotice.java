package com.caltania.diablo2;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A note before the start when the chosen mod was imported as needing -direct or -txt and that
 * start parameter is switched off for it in the settings.
 */
final class ModNotice {
    private ModNotice() {}

    /** The note's text, or null without a mod or when its parameters are on. */
    static String check(Context context, File gameDir, ModIds.ModEntry mod) {
        if (mod == null) return null;
        List<String> args = Arrays.asList(LaunchSettings.buildArgs(context, mod).trim().split("\\s+"));
        List<String> off = new ArrayList<>();
        if (mod.direct && !args.contains("-direct")) off.add("-direct");
        if (mod.txt && !args.contains("-txt")) off.add("-txt");
        return off.isEmpty() ? null : context.getString(R.string.launcher_mod_notice, mod.name, String.join(" ", off));
    }
}
