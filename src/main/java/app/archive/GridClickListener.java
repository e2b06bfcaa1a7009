/*
 * Click listener that captures a radio-button grid, one slot position, a context, a mode and a
 * callback when it is built, and forwards all of them plus the clicked view to
 * SettingsUi.selectRadioButton on every click. It has no logic of its own, so selection behaviour
 * lives entirely in that static method.
 */
package app.archive;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;

import com.caltania.diablo2.SettingsUi;

public final class GridClickListener implements View.OnClickListener {
    public final RadioButton[][] buttons;
    public final int slotX;
    public final int slotY;
    public final Context context;
    public final int mode;
    public final Runnable action;

    public GridClickListener(
            RadioButton[][] buttons,
            int slotX,
            int slotY,
            Context context,
            int mode,
            Runnable action) {
        this.buttons = buttons;
        this.slotX = slotX;
        this.slotY = slotY;
        this.context = context;
        this.mode = mode;
        this.action = action;
    }

    /**
     * All captured fields are final, so each instance always reports the same slot and grid.
     */
    @Override
    public final void onClick(View view) {
        SettingsUi.selectRadioButton(
                buttons, slotX, slotY, context, mode, action, view);
    }
}
