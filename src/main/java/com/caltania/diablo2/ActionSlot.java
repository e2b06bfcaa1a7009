/*
 * Wraps a single clickable face in a FrameLayout and rebuilds that face whenever its label or
 * theme source really changes. The constructor takes the source from ThemeCache.getInstance() and
 * builds the first face. setLabel, setLabelRes and setSource call rebuild only on a change.
 * setEnabled forwards the state to the current face, and rebuild copies it onto each new face.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import app.archive.ThemeStyler;

/**
 * A slot holding one button: a plain {@link Button}, or a themed
 * {@link DialogButtons} button when a theme source is available.
 */
final class ActionSlot extends FrameLayout {

    private final int slotIndex;
    private final Runnable onClick;
    private String label;
    private ThemeCache source;

    ActionSlot(Context context, int slotIndex, String label, Runnable onClick) {
        super(context);
        this.slotIndex = slotIndex;
        this.label = label;
        this.onClick = onClick;
        source = ThemeCache.getInstance();
        // 3 dp of vertical padding converted to pixels, rounded to the nearest integer; at density
        // 2.0 this is 6 px.
        int pad = Math.round(3 * context.getResources().getDisplayMetrics().density);
        setPadding(0, pad, 0, pad);
        rebuild();
    }

    private void rebuild() {
        // Removing the old face first keeps at most one child, which setEnabled relies on when it
        // addresses child 0.
        removeAllViews();
        View face;
        if (source == null) {
            Button button = new Button(getContext());
            button.setText(label);
            ThemeStyler.styleButton(button, getResources().getDisplayMetrics().density);
            face = button;
            button.setOnClickListener(v -> onClick.run());
            addView(face, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        } else {
            face = DialogButtons.createButton(getContext(), source, slotIndex, label, onClick);
            addView(face, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        }
        // Carries the slot's current enabled state over to the new face, so a rebuild does not
        // re-enable a disabled slot.
        face.setEnabled(isEnabled());
    }

    void setLabelRes(int labelRes) { setLabel(getContext().getString(labelRes)); }

    void setLabel(String text) {
        // text must be non-null; an equal label skips the rebuild entirely.
        if (text.equals(label)) return;
        label = text;
        rebuild();
    }

    void setSource(ThemeCache newSource) {
        // A null source is ignored, so once a theme source is set the slot never goes back to the
        // plain button.
        if (newSource == null || newSource == source) return;
        source = newSource;
        rebuild();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (getChildCount() > 0) getChildAt(0).setEnabled(enabled);
    }
}
