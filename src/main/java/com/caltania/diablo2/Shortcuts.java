package com.caltania.diablo2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

/**
 * The launcher's shortcut on the home screen ("Verknüpfung" row of the settings).
 */
final class Shortcuts {
    private Shortcuts() {
    }

    /**
     * Asks the home screen to pin a shortcut that opens the launcher. Returns the text the row
     * shows: asked, or why it could not be asked.
     */
    static String create(Context context) {
        if (Build.VERSION.SDK_INT < 26) return context.getString(R.string.shortcut_unsupported);
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null || !manager.isRequestPinShortcutSupported()) {
            return context.getString(R.string.shortcut_unsupported);
        }
        Intent open = new Intent(context, D2LaunchActivity.class).setAction(Intent.ACTION_MAIN);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "d2_launch")
                .setShortLabel(context.getString(R.string.shortcut_label))
                .setIcon(Icon.createWithResource(context, R.drawable.ic_game))
                .setIntent(open)
                .build();
        return context.getString(manager.requestPinShortcut(shortcut, null)
                ? R.string.shortcut_requested : R.string.shortcut_unsupported);
    }
}
