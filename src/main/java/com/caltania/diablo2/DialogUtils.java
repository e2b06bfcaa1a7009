/*
 * Builds and shows the settings menu as a right-hand panel. The page comes from SettingsUi and is
 * wired to the host. The title and close button use the bitmap-font look when ThemeCache is
 * loaded, and plain views with the dialog's own positive button when it is not. The dialog
 * reference sits in a one-element array so that callbacks created before create() can dismiss it.
 * A Back release is routed to the page's tag action, and the window is resized and repositioned
 * only after show().
 */
package com.caltania.diablo2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.caltania.R;

import app.archive.ThemeStyler;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Shows the settings menu as a dialog on the right side of the screen, drawn
 * with the Diablo II look once {@link ThemeCache} is loaded.
 */
public abstract class DialogUtils {
    /**
     * Dismisses only if the holder has been filled, but calls host.onDone in every case, so the
     * host is told even if the callback fires before the dialog exists.
     */
    private static void dismissAndCallback(AlertDialog[] dialogHolder, SettingsHost host) {
        if (dialogHolder[0] != null) dialogHolder[0].dismiss();
        host.onDone();
    }

    /**
     * Used by the themed close button; unlike dismissAndCallback it does not notify the host.
     */
    private static void dismissDialog(AlertDialog[] dialogHolder) {
        if (dialogHolder[0] != null) dialogHolder[0].dismiss();
    }

    /**
     * Only the release of Back reaches runTagAction; the press and all other keys return false and
     * stay with the dialog, as does Back whenever runTagAction returns false.
     */
    private static boolean onBackKey(LinearLayout page, DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() != KeyEvent.ACTION_UP) return false;
        return SettingsUi.runTagAction(page);
    }
    /** Builds and shows the settings menu. */
    public static void showSettingsDialog(Activity activity, final SettingsHost host) {
        Resources resources = activity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float density = metrics.density;
        // 16 dp converted to pixels, for example 44 px at density 2.75.
        int padding = Math.round(16 * density);
        // Filled in once the dialog is created, so the callbacks can dismiss it.
        final AlertDialog[] dialog = new AlertDialog[1];

        // The done action reads the holder when it runs, not now, so it works once the dialog has
        // been created.
        LinearLayout page = SettingsUi.createSettingsPage(activity,
                host::onBack, (Consumer<String>) tag -> host.onSelect(tag), true, host.currentTag(),
                () -> dismissAndCallback(dialog, host));
        page.setPadding(padding, 0, padding, padding);

        ThemeCache cache = ThemeCache.getInstance();
        View titleView;
        // The cache is null while the load is still running or after it failed, and then the plain
        // TextView title is used.
        if (cache != null) {
            titleView = new BitmapTextView(activity, cache, cache.font30, 0xC8B074,
                    LocaleUtils.getString(activity, R.string.settings_title));
        } else {
            TextView plainTitle = new TextView(activity);
            titleView = plainTitle;
            plainTitle.setText(LocaleUtils.getString(activity, R.string.settings_title));
            plainTitle.setTextSize(20);
            ThemeStyler.styleTitle(plainTitle);
        }
        titleView.setPadding(padding, padding, padding, Math.round(4 * density));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCustomTitle(titleView);
        // In the themed layout the page takes the remaining height with weight 1, and the close
        // button sits right-aligned below it.
        if (cache != null) {
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(page, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            View close = SettingsUi.createActionButton(activity, cache,
                    LocaleUtils.getString(activity, R.string.close).toUpperCase(Locale.ROOT),
                    () -> dismissDialog(dialog));
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            closeParams.gravity = Gravity.END;
            closeParams.setMargins(padding, Math.round(6 * density), padding, padding);
            root.addView(close, closeParams);
            builder.setView(root);
        } else {
            // A positive button with a null listener still closes the dialog, because AlertDialog
            // buttons dismiss by default.
            builder.setView(page).setPositiveButton(LocaleUtils.getString(activity, R.string.close), null);
        }
        AlertDialog settingsDialog = builder.create();
        // Filled before show(), so no callback can run while the holder is empty.
        dialog[0] = settingsDialog;
        settingsDialog.setOnKeyListener((dlg, keyCode, event) -> onBackKey(page, dlg, keyCode, event));

        SoundFeedback.installTouchHandler(settingsDialog);
        settingsDialog.show();

        // getButton returns a view only after show(), and in the themed layout there is no
        // positive button, so the result is null there.
        TextView close = settingsDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (close != null) close.setTextColor(0xFFC7B377);

        Window window = settingsDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(ThemeStyler.createBackground(density));
            // Right-hand panel that does not dim the game behind it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.END);
            // 42 percent of the width and 94 percent of the height, for example 1008 by 1015 px on
            // a 2400 by 1080 screen.
            window.setLayout(
                    Math.round(metrics.widthPixels * 0.42f),
                    Math.round(metrics.heightPixels * 0.94f));
        }
    }

}
