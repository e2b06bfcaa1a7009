package com.caltania.diablo2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

abstract class DialogHelper {
    /**
     * Creates a key navigator for the dialog: its cancel button is the
     * dialog's negative button, and back sends a back key down/up pair to
     * the dialog (see sendBackKey).
     */
    static KeyNavigator createController(final Dialog dialog, final Window window) {
        final KeyNavigator.FocusHost host =
                new KeyNavigator.FocusHost() {
                    @Override public View getFocusedView() {
                        return findCancelButton(dialog);
                    }
                    @Override public boolean consumeKey(int keyCode, View view) {
                        // Returns false for every key, so the host consumes none.
                        return false;
                    }
                    @Override public void setFocusMode(boolean enabled) {}
                };

        return new KeyNavigator(dialog.getContext(), () -> window, () -> host,
                () -> sendBackKey(dialog));
    }

    /**
     * Both events are needed: a dialog acts on back only at the key-up that follows a tracked
     * key-down.
     */
    private static void sendBackKey(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The dialog's visible negative button, or the view kept in the
     * button's tag when the button itself is hidden; null if none is shown.
     */
    static View findCancelButton(Dialog dialog) {
        View button = null;
        if (dialog instanceof AlertDialog) {
            button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
        } else if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            // The platform constant works here too; both dialog classes use DialogInterface's
            // value.
            button = ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
        }
        // A hidden button may keep a replacement view in its tag; that view is checked instead.
        if (button != null && button.getVisibility() != View.VISIBLE
                && button.getTag() instanceof View) {
            button = (View) button.getTag();
        }
        // isShown also requires every ancestor to be visible and the view to be attached to a
        // window.
        return button != null && button.getVisibility() == View.VISIBLE
                && button.isShown() ? button : null;
    }

    /** Ties a controller to the window's touch-mode changes + decor hookup. */
    static void attachTouchListener(Window window, final KeyNavigator controller) {
        View decor = window.peekDecorView();
        // Until the window has a decor view, nothing is attached and navigation is not started.
        if (decor == null) return;
        ViewTreeObserver tree = decor.getViewTreeObserver();
        tree.addOnTouchModeChangeListener(inTouchMode -> controller.onWindowFocusChanged(!inTouchMode));
        FocusHighlighter.decorateOnLayout(decor);
        // Navigation is requested only after the listener and the highlighting are in place.
        controller.requestNavigation();
    }
}
