package com.caltania.diablo2;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Runnable that passes its captured views and state to
 * SettingsUi.rebuildLayoutPublic().
 */
public final class LayoutUpdateTask implements Runnable {

    /**
     * Arrays are held by reference, so changes made to them before run() are what the rebuild
     * sees.
     */
    public final LinearLayout container;
    public final View[] views;
    public final TextView label;
    public final boolean enabled;
    public final Context context;
    public final BitmapTextView[] items;
    public final EditText input;
    public final FrameLayout frame;
    public final ScrollView scrollTop;
    public final ScrollView scrollBottom;
    public final LinearLayout buttonRow;
    public final SettingsUi.OptionViewFactory callbacks;
    public final boolean[] checkStates;

    /**
     * Parameter order mirrors SettingsUi.rebuildLayoutPublic(). Keep both in step, since several
     * neighbours share a type and a swap would still compile.
     */
    public LayoutUpdateTask(LinearLayout container, View[] views, TextView label,
                            boolean enabled, Context context, BitmapTextView[] items,
                            EditText input, FrameLayout frame, ScrollView scrollTop,
                            ScrollView scrollBottom, LinearLayout buttonRow,
                            SettingsUi.OptionViewFactory callbacks, boolean[] checkStates) {
        this.container = container;
        this.views = views;
        this.label = label;
        this.enabled = enabled;
        this.context = context;
        this.items = items;
        this.input = input;
        this.frame = frame;
        this.scrollTop = scrollTop;
        this.scrollBottom = scrollBottom;
        this.buttonRow = buttonRow;
        this.callbacks = callbacks;
        this.checkStates = checkStates;
    }

    @Override
    public void run() {
        // Plain forwarding with no checks, so it runs on whatever thread executes this Runnable.
        SettingsUi.rebuildLayoutPublic(container, views, label, enabled, context, items,
                input, frame, scrollTop, scrollBottom, buttonRow, callbacks, checkStates);
    }
}
