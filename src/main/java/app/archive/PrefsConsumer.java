/*
 * Captures the values a settings row needs and forwards each received value to
 * SettingsUi.applyFlagPrefPublic, like PrefsCheckListener but through the Consumer interface.
 */
package app.archive;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltania.diablo2.SettingsUi;

import java.util.function.Consumer;

/** Passes a received Boolean, together with the captured preference values, to the settings UI. */
public final class PrefsConsumer implements Consumer {
    public final boolean flag; public final SharedPreferences prefs; public final String key;
    public final int value;
    public final Context context; public final String name;
    public final Runnable onChange; public PrefsConsumer(boolean flag, SharedPreferences prefs, String key,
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
    public final void accept(Object o) {
        // The raw Consumer accepts any Object, so a non-Boolean argument throws ClassCastException
        // at this cast, while null passes through as a null Boolean.
        SettingsUi.applyFlagPrefPublic(flag, prefs, key, value, context, name, onChange, (Boolean) o);
    }
}
