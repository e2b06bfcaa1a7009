/*
 * Holds a fixed table of SkillSetting rows, each with a config number, a value limit, classic and
 * enhanced defaults and an optional plugin key. Stored values live in a loose Map keyed by
 * storageKey, with the preset under swPreset; resolveValue turns any stored object into a valid
 * value for that preset, and hasCustomSettings and buildGlaubeConfig apply it across ALL. Missing
 * or out-of-range values become the preset default.
 */
package com.caltania.diablo2;

import java.util.Map;

/**
 * Spielweise-Einstellungen: Tabelle der Schalter, Defaults je Preset und
 * Erzeugung der Konfigurationsdatei.
 */
public abstract class SkillSettings {

    /**
     * Einstellungszeile. Gueltige Werte liegen zwischen 0 und limit-1.
     */
    public static final class SkillSetting {
        public final String name;
        /**
         * Number written left of '=' in the config text; the rows that use 0 here are all unsaved.
         */
        public final int steps;
        public final int defaultClassicStep;
        public final int defaultEnhancedStep;
        public final int limit;
        public final String pluginKey;
        public final boolean saved;
        public final boolean perPreset;
        final int[] cycle;
        SkillSetting prerequisite;

        SkillSetting(String name, int steps, int limit, int defClassic, int defEnhanced, String pluginKey, boolean saved) {
            this(name, steps, limit, defClassic, defEnhanced, pluginKey, saved, true);
        }

        SkillSetting(String name, int steps, int limit, int defClassic, int defEnhanced, String pluginKey, boolean saved, boolean perPreset) {
            this(name, steps, limit, defClassic, defEnhanced, pluginKey, saved, perPreset, null);
        }

        SkillSetting(String name, int steps, int limit, int defClassic, int defEnhanced, String pluginKey, boolean saved, boolean perPreset, int[] cycle) {
            this.name = name;
            this.steps = steps;
            this.limit = limit;
            this.cycle = cycle;
            this.defaultClassicStep = defClassic;
            // Settings not kept per preset use the classic default for both presets.
            this.defaultEnhancedStep = perPreset ? defEnhanced : defClassic;
            this.pluginKey = pluginKey;
            this.saved = saved;
            this.perPreset = perPreset;
        }

        /** Nachfolger eines Werts; mit eigener Reihenfolge, falls eine gesetzt ist. */
        public int nextValue(int v) {
            // Without a cycle values count up and wrap, e.g. limit 3 takes 2 to 0. With DENSITY's
            // cycle 0,4,1,2,3, value 4 goes to 1 and 3 wraps to 0; a value missing from the cycle
            // restarts at its first entry.
            if (cycle == null) return (v + 1) % limit;
            for (int i = 0; i < cycle.length; i++) {
                if (cycle[i] == v) return cycle[(i + 1) % cycle.length];
            }
            return cycle[0];
        }

        /** Default fuer ein Preset, ungueltig faellt auf Enhanced zurueck. */
        public int defaultFor(String preset) {
            // Any preset other than "classic", null included, gets the enhanced default.
            return "classic".equals(preset) ? defaultClassicStep : defaultEnhancedStep;
        }
    }

    /**
     * Arguments are name, config number, limit, classic default, enhanced default, plugin key,
     * saved; QUALITY takes values 0 to 2 and defaults to 0 classic, 2 enhanced.
     */
    public static final SkillSetting QUALITY = new SkillSetting("swQuality", 1, 3, 0, 2, null, true);

    public static final SkillSetting NO_DROP = new SkillSetting("swNoDrop", 2, 4, 0, 1, null, true);

    public static final SkillSetting RUNES = new SkillSetting("swRunes", 3, 4, 0, 2, null, true);

    public static final SkillSetting BOSS = new SkillSetting("swBoss", 9, 3, 0, 2, null, true);

    // Eigene Umschaltreihenfolge der Werte
    public static final SkillSetting DENSITY = new SkillSetting("swDensity", 6, 5, 0, 4, null, true, true, new int[]{0, 4, 1, 2, 3});

    public static final SkillSetting UNIQUES = new SkillSetting("swUniques", 10, 2, 0, 1, null, true);

    public static final SkillSetting GAMBLE = new SkillSetting("swGamble", 4, 3, 0, 1, null, true);

    public static final SkillSetting EXP = new SkillSetting("swExp", 5, 3, 0, 2, null, true);

    // Plugin-Schalter
    public static final SkillSetting LADDER = new SkillSetting("swLadder", 7, 2, 0, 1, "ActiveLadderRunewords", true);

    /**
     * Plugin switches with saved false, like this one, are stored under the plugy-prefixed key but
     * never written to the config text.
     */
    public static final SkillSetting COW = new SkillSetting("swCow", 8, 2, 0, 1, "ActiveCowPortalWhenCowKingWasKilled", false);

    public static final SkillSetting UBER = new SkillSetting("swUber", 11, 2, 0, 1, "ActiveUberQuest", false);

    public static final SkillSetting WORLD = new SkillSetting("swWorld", 12, 2, 0, 0, "ActiveWorldEvent", false);

    public static final SkillSetting BIG_INVENTORY = new SkillSetting("bigInventory", 0, 2, 0, 1, null, false);

    public static final SkillSetting SHARED = new SkillSetting("swShared", 0, 2, 0, 1, null, false);

    public static final SkillSetting SORT = new SkillSetting("swSort", 0, 2, 0, 1, null, false);

    public static final SkillSetting RESPEC = new SkillSetting("respec", 0, 2, 0, 1, null, false);

    /** Alle Einstellungen; die Reihenfolge bestimmt auch die Ausgabe der Konfiguration. */
    public static final SkillSetting[] ALL = {
        QUALITY, NO_DROP, RUNES, BOSS, UNIQUES, GAMBLE, EXP, DENSITY, BIG_INVENTORY, SHARED, SORT, RESPEC,
        LADDER, COW, UBER, WORLD,
    };

    public static SkillSetting findByName(String name) {
        for (SkillSetting f : ALL) if (f.name.equals(name)) return f;
        return null;
    }

    public static SkillSetting findByKey(String pluginKey) {
        // equals is called on the argument, so rows without a plugin key never match.
        for (SkillSetting f : ALL) if (pluginKey.equals(f.pluginKey)) return f;
        return null;
    }

    /** Speicherschluessel; Plugin-Schalter bekommen das Praefix "plugy". */
    public static String storageKey(SkillSetting f) {
        // E.g. LADDER is stored as plugyActiveLadderRunewords, QUALITY as swQuality.
        return f.pluginKey != null ? "plugy" + f.pluginKey : f.name;
    }

    /** Wahr fuer Plugin-Schalter und fuer Einstellungen mit Nummer 0. */
    public static boolean isPerCharacter(SkillSetting f) {
        return f.pluginKey != null || f.steps == 0;
    }

    /** Ob die Voraussetzung (rekursiv) auf 1 steht; ohne Voraussetzung immer wahr. */
    public static boolean prerequisitesMet(SkillSetting setting, Map loadoutContext) {
        SkillSetting required = setting.prerequisite;
        if (required == null) return true;
        String preset = normalizePreset((String) loadoutContext.get("swPreset"));
        // The requirement is resolved under the current preset and must equal 1; the recursion
        // then walks the requirement's own prerequisite chain until a row without one.
        return resolveValue(required, loadoutContext.get(storageKey(required)), preset) == 1
            && prerequisitesMet(setting.prerequisite, loadoutContext);
    }

    public static String normalizePreset(String preset) {
        return "classic".equals(preset) ? "classic" : "enhanced";
    }

    /** Der zu schreibende Wert; ungueltige Werte fallen auf den Default des Presets zurueck. */
    public static int resolveValue(SkillSetting setting, Object value, String preset) {
        // Booleans map to 1 or 0 without a range check; Integers within 0 to limit-1 pass through;
        // anything else, null included, falls back to the default. Example: QUALITY with stored 3
        // under enhanced gives 2.
        if (value instanceof Boolean) return ((Boolean) value) ? 1 : 0;
        if (value instanceof Integer) {
            int step = (Integer) value;
            if (step >= 0 && step < setting.limit) return step;
        }
        return setting.defaultFor(normalizePreset(preset));
    }

    /** Andere Spielweise, nur zweiseitig umschaltbar. */
    public static String otherPreset(String preset) {
        // null normalizes to enhanced, so it yields classic.
        return "classic".equals(normalizePreset(preset)) ? "enhanced" : "classic";
    }

    /** Ob vom Default der gewaehlten Spielweise abgewichen wurde. */
    public static boolean hasCustomSettings(Map loadoutContext) {
        String preset = normalizePreset((String) loadoutContext.get("swPreset"));
        for (SkillSetting setting : ALL) {
            if (!setting.perPreset) continue;
            // The first per-preset row whose resolved value differs from the preset default
            // returns true; an empty map gives false, since every row then resolves to its
            // default.
            if (resolveValue(setting, loadoutContext.get(storageKey(setting)), preset) != setting.defaultFor(preset)) return true;
        }
        return false;
    }

    /** Konfigurationstext: je gespeicherter Einstellung eine Zeile "Nummer=Wert". */
    public static String buildGlaubeConfig(Map loadoutContext) {
        StringBuilder s = new StringBuilder();
        String preset = normalizePreset((String) loadoutContext.get("swPreset"));
        // Lines end in CR LF; the two header lines come before the settings.
        s.append("# D2Android Spielweise").append("\r\n");
        s.append("version=1").append("\r\n");
        // Output follows ALL order, not config numbers: with an empty map under enhanced the first
        // setting lines are 1=2, 2=1, 3=2, 9=2.
        for (SkillSetting setting : ALL) {
            if (!setting.saved) continue;
            int value = resolveValue(setting, loadoutContext.get(storageKey(setting)), preset);
            s.append(setting.steps).append('=').append(value).append("\r\n");
        }
        return s.toString();
    }
}
