/*
 * Captures the values a settings row needs and forwards every check change, together with the
 * button and its new state, to SettingsUi.applyFlagPrefCheckPublic; the listener holds no other
 * state and does not touch the preferences itself.
 */
package app.archive;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.caltania.diablo2.SettingsUi;

/** Passes a check change, together with the captured preference values, to the settings UI. */
public final class PrefsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final boolean flag; public final SharedPreferences prefs; public final String key;
    public final int value;
    public final Context context; public final String name;
    public final Runnable onChange; public PrefsCheckListener(boolean flag, SharedPreferences prefs, String key,
            int value, Context context, String name, Runnable onChange) {
        this.flag = flag;
        this.prefs = prefs;
        this.key = key;
        this.value = value;
        this.context = context;
        this.name = name;
        this.onChange = onChange;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // All seven captured values are passed unchanged, in constructor order, before the button
        // and its state.
        SettingsUi.applyFlagPrefCheckPublic(flag, prefs, key, value, context, name, onChange, button, isChecked);
    }
}
