/*
 * Forwards each checked change on a RadioGroup to BuildDialogs.handleBuildSelected, together with
 * the nine values captured at construction.
 */
package com.caltania.diablo2;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import app.archive.SaveRecord;

import java.util.List;

public final class RadioSelectionListener implements RadioGroup.OnCheckedChangeListener {
    /**
     * All fields are public, final and set once, so every change event reuses the same context.
     */
    public final List items;
    public final SkillPointsHighlighter character;
    public final int slot;
    public final String name;
    public final Activity activity;
    public final LinearLayout layout;
    public final HudRenderer holder;
    public final BlobHeader panel;
    public final SaveRecord binding;

    public RadioSelectionListener(List items, SkillPointsHighlighter character, int slot, String name,
                                Activity activity, LinearLayout layout, HudRenderer holder,
                                BlobHeader panel, SaveRecord binding) {
        this.items = items;
        this.character = character;
        this.slot = slot;
        this.name = name;
        this.activity = activity;
        this.layout = layout;
        this.holder = holder;
        this.panel = panel;
        this.binding = binding;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // The group and checked id are passed last, after the captured values, in the order
        // handleBuildSelected takes them.
        BuildDialogs.handleBuildSelected(items, character, slot, name, activity, layout, holder, panel, binding, group, checkedId);
    }
}
