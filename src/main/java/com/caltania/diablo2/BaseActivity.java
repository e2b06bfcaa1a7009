package com.caltania.diablo2;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: gamepad and D-pad navigation through a {@link KeyNavigator}, the app
 * language, the app bar and the title music that plays while a launcher screen is in front.
 */
public class BaseActivity extends AppCompatActivity {
    private KeyNavigator navigator;
    /** LocaleUtils revision this screen was built with; a newer one rebuilds it on resume. */
    private int localeRevision;

    /** The view host that receives the navigator's keys; null lets the framework move focus alone. */
    KeyNavigator.FocusHost getControllerTarget() {
        return createInputListener();
    }

    /** A fixed key host for screens that have one; see {@link #getControllerTarget()}. */
    KeyNavigator.FocusHost createInputListener() {
        return null;
    }

    /** While false, gamepad and D-pad keys are dropped. */
    protected boolean isInputEnabled() {
        return true;
    }

    /**
     * False for the game screen, which handles the title music itself (its loading picture):
     * only the other screens hold it while they are in front.
     */
    protected boolean isDirectStartAllowed() {
        return true;
    }

    /** False for the game screen, which runs without the app bar. */
    protected boolean usesAppBar() {
        return true;
    }

    /** False for screens that paint their own background, so the window's is not drawn under it. */
    protected boolean allowsBackground() {
        return true;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleUtils.localizedContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localeRevision = LocaleUtils.getRevision();
        if (!usesAppBar()) supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!allowsBackground()) getWindow().setBackgroundDrawable(null);
        // An unconsumed B/Back (code 6) goes back like the system's back key.
        navigator = new KeyNavigator(this, this::getWindow, this::getControllerTarget, this::onBackPressed);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Held before a possible rebuild, whose onPause releases it again.
        if (isDirectStartAllowed()) TitleMusic.beginHold(this);
        if (needsRebuild()) {
            recreate();
            return;
        }
        navigator.requestNavigation();
    }

    /** True once the app language changed since this screen was built: its resume rebuilds it. */
    protected boolean needsRebuild() {
        return localeRevision != LocaleUtils.getRevision();
    }

    @Override
    protected void onPause() {
        navigator.reset();
        if (isDirectStartAllowed()) TitleMusic.endHold();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        navigator.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (navigator != null) {
            if (!isInputEnabled()) {
                // Controller keys are dropped; other keys (volume, a phone's back key) still pass.
                if (InputKeyMapper.resolveKey(event.getKeyCode(), event.getSource(), event.getFlags()) != 0) {
                    navigator.cancelPress();
                    return true;
                }
            } else if (navigator.onKeyEvent(event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
