package com.caltania.diablo2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;
import java.util.function.UnaryOperator;

/**
 * Locale selection for the app UI.
 */
public abstract class LocaleUtils {

    /**
     * Keyed on the configuration too, so a configuration change yields a separate overlay instead
     * of a stale one.
     */
    private static final ReferenceCache resourceCache =
            new ReferenceCache((UnaryOperator<Configuration>) Configuration::new);
    // Bumped on every language change; see getRevision().
    private static volatile int revision;
    // Single listener, run on the caller's thread after a language change.
    private static volatile Runnable changeListener;

    public static void setLanguage(Context context, String tag) {
        // Stored first, so everything notified below resolves the new tag through getLocaleTag().
        LaunchSettings.setAppLanguage(context, tag);
        revision++;
        D2KeepAliveService.recreateChannels(context);
        D2KeepAliveService.restartIfRunning(context);
        // Read once into a local, so a concurrent setChangeListener(null) cannot slip in between
        // the check and the call.
        Runnable listener = changeListener;
        if (listener != null) listener.run();
    }

    /**
     * Same notifications as setLanguage without storing a value; only acts
     * when the app language is "auto".
     */
    public static void refreshIfAuto(Context context) {
        // With an explicit language stored, system locale changes are ignored here.
        if (!"auto".equals(LaunchSettings.getAppLanguage(context))) return;
        revision++;
        D2KeepAliveService.recreateChannels(context);
        D2KeepAliveService.restartIfRunning(context);
        Runnable listener = changeListener;
        if (listener != null) listener.run();
    }

    /** Locale-change revision (see field comment above). */
    public static int getRevision() {
        return revision;
    }

    /**
     * Localized string for resId; without args the string is returned
     * unformatted.
     */
    public static String getString(Context context, int resId, Object... args) {
        Resources res = localizedResources(context);
        // Without args the raw text is returned without formatting, so a literal '%' is left as
        // is.
        if (args.length == 0) return res.getString(resId);
        return res.getString(resId, args);
    }

    /** Resources of a context overlaid with languageTag. */
    private static Resources getLocalizedResources(Context context, String languageTag) {
        return createLocaleContext(context, languageTag).getResources();
    }

    public static String getLocaleTag(Context context) {
        return LanguageCodes.resolveLanguage(LaunchSettings.getAppLanguage(context),
                LaunchSettings.getGameLanguage(context), Locale.getDefault().getLanguage());
    }

    public static Resources localizedResources(Context context) {
        // Resolved from the app setting, the game setting and the system default language.
        String languageTag = getLocaleTag(context);
        Resources base = context.getResources();
        // Overlays are cached by base Resources, language tag and configuration.
        return (Resources) resourceCache.getOrCompute(base, languageTag,
                base.getConfiguration(), () -> getLocalizedResources(context, languageTag));
    }

    /** Last write wins. */
    public static void setChangeListener(Runnable listener) {
        changeListener = listener;
    }

    /** Context whose Resources use the resolved app locale. */
    public static Context localizedContext(Context context) {
        return createLocaleContext(context, getLocaleTag(context));
    }

    /** One locale overlay. Callers cache whatever repeated use warrants. */
    private static Context createLocaleContext(Context context, String languageTag) {
        // Copied, so setLocale() does not alter the base context's configuration.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(languageTag));
        return context.createConfigurationContext(config);
    }
}
