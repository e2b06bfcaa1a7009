/*
 * Turns key and gamepad events into focus navigation, clicks, long-clicks and scrolls on native
 * views. onKeyEvent maps each event to a code through InputKeyMapper. Released non-arrow codes,
 * except code 5, are handed to the FocusHost on the main-thread handler. Code 5 presses the
 * focused view, and codes 3 and 4 scroll a Scrollable. The window and host are fetched from their
 * suppliers on each use, so either may be null at any moment. navigating records that focus mode
 * was switched on, so reset switches it off only then.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/** Key and gamepad navigation for native views. */
final class KeyNavigator {
    /**
     * Supplies the view to focus, toggles focus mode and may consume released codes; consumeKey
     * gets a null target when the key was released in touch mode.
     */
    interface FocusHost {
        View getFocusedView();

        void setFocusMode(boolean enabled);

        boolean consumeKey(int win32KeyCode, View target);
    }

    interface Scrollable {
        boolean canScroll();

        boolean scrollBy(int direction);
    }

    /** A focused view that takes typed text; the hint bar then offers the keyboard. */
    interface TextTarget {
        boolean wantsKeyboard();
    }

    private final Context context;
    private final Supplier windowSupplier;
    private final Supplier hostSupplier;
    private final Runnable unhandledAction;
    /**
     * Posted clicks, host deliveries and the long-press timer all run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable longPressRunnable = () -> onLongPressTimeout();
    /**
     * Android key codes of non-arrow keys whose first down was seen here; a release whose code is
     * not in the set is swallowed.
     */
    private final Set heldKeys = new HashSet();
    private boolean navigating;
    /**
     * The view armed by the first down of a press; cleared on release or by cancelPress.
     */
    private View pressedView;
    /**
     * True once performLongClick reported the press handled, which stops the release from also
     * clicking.
     */
    private boolean longPressed;

    KeyNavigator(Context context, Supplier windowSupplier, Supplier hostSupplier, Runnable unhandledAction) {
        this.context = context;
        this.windowSupplier = windowSupplier;
        this.hostSupplier = hostSupplier;
        this.unhandledAction = unhandledAction;
    }

    // A held press long-clicks its target after the long-press timeout, like a touch long-press.
    private boolean dispatchPress(View focused, boolean down, boolean isRepeat) {
        if (down) {
            if (isRepeat) {
                pressedView = focused;
                longPressed = false;
                focused.setPressed(true);
                handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
            }
            return true;
        }
        handler.removeCallbacks(longPressRunnable);
        View pressed = pressedView;
        pressedView = null;
        // A release with no armed press, for example after cancelPress, is still consumed.
        if (pressed == null) {
            return true;
        }
        pressed.setPressed(false);
        if (!longPressed && pressed == focused) {
            SoundFeedback.playClickSound(context);
            handler.post(() -> clickView(pressed));
        }
        return true;
    }

    /**
     * Tries the host's view first and falls back to the decor view when that view is null or
     * refuses touch focus.
     */
    private void requestTouchFocus(FocusHost host) {
        View focused = host.getFocusedView();
        if (focused != null && focused.requestFocusFromTouch()) {
            return;
        }
        Window window = (Window) windowSupplier.get();
        if (window != null) {
            window.getDecorView().requestFocusFromTouch();
        }
    }

    private View currentFocus() {
        Window window = (Window) windowSupplier.get();
        return window != null ? window.getCurrentFocus() : null;
    }

    // Views that take text input or cursor movement themselves.
    private static boolean isTextInput(View focused) {
        return focused instanceof EditText
                || (focused instanceof TextView && ((TextView) focused).getMovementMethod() != null);
    }

    /**
     * Runs later through the handler, so a view detached in between is skipped. For an AdapterView
     * the selected item is clicked, and nothing happens when no item is selected.
     */
    private static void clickView(View view) {
        if (!view.isAttachedToWindow()) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView adapterView = (AdapterView) view;
            int position = adapterView.getSelectedItemPosition();
            if (position != AdapterView.INVALID_POSITION) {
                adapterView.performItemClick(adapterView.getSelectedView(), position, adapterView.getItemIdAtPosition(position));
            }
        } else {
            view.performClick();
        }
    }

    // Offers a released key to the host; an unconsumed code 6 runs the fallback action.
    private void deliverUnhandled(FocusHost host, int key, View focused) {
        if (host.consumeKey(key, focused)) {
            return;
        }
        if (key == 6) {
            unhandledAction.run();
        }
    }

    /**
     * Does nothing in touch mode or without a host or window; otherwise it switches focus mode on
     * and moves focus to the host's view.
     */
    private void beginNavigation() {
        FocusHost host = (FocusHost) hostSupplier.get();
        Window window = (Window) windowSupplier.get();
        if (host == null || window == null || window.getDecorView().isInTouchMode()) {
            return;
        }
        navigating = true;
        host.setFocusMode(true);
        View focus = host.getFocusedView();
        if (focus != null) {
            focus.requestFocus();
        }
    }

    // Like beginNavigation, but only while the window has focus.
    private void beginNavigationWithFocus() {
        FocusHost host = (FocusHost) hostSupplier.get();
        Window window = (Window) windowSupplier.get();
        if (host == null || window == null || window.getDecorView().isInTouchMode()
                || !window.getDecorView().hasWindowFocus()) {
            return;
        }
        navigating = true;
        host.setFocusMode(true);
        View focus = host.getFocusedView();
        if (focus != null) {
            focus.requestFocus();
        }
    }

    /**
     * The press is dropped if the view was detached or lost focus or window focus while held. When
     * the view is not long-clickable, longPressed stays false, so the release still clicks.
     */
    private void onLongPressTimeout() {
        View pressed = pressedView;
        if (pressed == null || !pressed.isAttachedToWindow() || !pressed.isFocused() || !pressed.hasWindowFocus()) {
            cancelPress();
            return;
        }
        pressed.setPressed(false);
        if (pressed.isLongClickable()) {
            longPressed = pressed.performLongClick();
        }
    }

    void cancelPress() {
        handler.removeCallbacks(longPressRunnable);
        View pressed = pressedView;
        if (pressed != null) {
            pressed.setPressed(false);
        }
        pressedView = null;
    }

    /**
     * Returns true when the event is consumed; a code of 0 leaves it to the system.
     */
    boolean onKeyEvent(KeyEvent event) {
        int code = InputKeyMapper.resolveKey(event.getKeyCode(), event.getSource(), event.getFlags());
        if (code == 0) {
            return false;
        }
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // True only for the first ACTION_DOWN of a key, never for releases.
        boolean isRepeat = down && event.getRepeatCount() == 0;
        // True for every code that isArrowCode rejects.
        boolean navigationVk = !InputKeyMapper.isArrowCode(code);

        // Swallow a release whose press was never seen here.
        if (navigationVk && isRepeat) {
            heldKeys.add(event.getKeyCode());
        }
        if (navigationVk && !down && !heldKeys.remove(event.getKeyCode())) {
            return true;
        }
        FocusHost host = (FocusHost) hostSupplier.get();
        if (host == null) {
            return false;
        }
        // A canceled release aborts the press instead of clicking.
        if (!down && event.isCanceled()) {
            cancelPress();
            // A canceled release is consumed for non-arrow codes only.
            return navigationVk;
        }

        if (isRepeat) {
            navigating = true;
            host.setFocusMode(true);
        }
        View focused = currentFocus();
        View pressed = pressedView;
        // Focus moved away from the pressed view, so the pending press and its timer are dropped.
        if (pressed != null && pressed != focused) {
            cancelPress();
        }
        // A missing focus counts as touch mode.
        boolean touchMode = focused == null || focused.isInTouchMode();
        // Every non-arrow code but 5 goes to the host on release.
        if (navigationVk && code != 5) {
            if (!down) {
                View missed = touchMode ? null : focused;
                handler.post(() -> deliverUnhandled(host, code, missed));
            }
            return true;
        }
        // Reached by arrow codes and code 5; in touch mode their first down only pulls focus out
        // of touch mode, and the events are consumed.
        if (touchMode) {
            if (isRepeat) {
                requestTouchFocus(host);
            }
            return true;
        }
        // Text inputs keep the key for themselves.
        if (navigationVk && isTextInput(focused)) {
            return false;
        }
        if (navigationVk) {
            // Views without any click action don't take the press.
            if (!(focused instanceof AdapterView) && !focused.hasOnClickListeners() && !focused.isLongClickable()) {
                // Returning false lets the system handle the key on views that could not react to
                // a click.
                return false;
            }
            return dispatchPress(focused, down, isRepeat);
        }
        // Codes 3 and 4 scroll a scrollable view back or forward.
        if ((code == 3 || code == 4) && focused instanceof Scrollable && ((Scrollable) focused).canScroll()) {
            // Code 3 scrolls by -1 and code 4 by +1, on down only. The click sound plays only when
            // scrollBy reports movement, and the release is consumed as well.
            if (down && ((Scrollable) focused).scrollBy(code == 3 ? -1 : 1)) {
                SoundFeedback.playClickSound(context);
            }
            return true;
        }
        // Remaining arrow codes go back to the system.
        return false;
    }

    void requestNavigation() {
        handler.post(() -> beginNavigation());
    }

    /**
     * Losing focus changes nothing; regaining it posts the check, so it runs after the focus
     * change settles.
     */
    void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        // Resumes navigation later, if the window then has focus and is out of touch mode.
        handler.post(() -> beginNavigationWithFocus());
    }

    /**
     * Always drops a pending press, and switches the host's focus mode off only if navigation had
     * switched it on.
     */
    void reset() {
        cancelPress();
        if (!navigating) {
            return;
        }
        navigating = false;
        FocusHost host = (FocusHost) hostSupplier.get();
        if (host != null) {
            host.setFocusMode(false);
        }
    }
}
