package com.caltania.diablo2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Drop-label flags and loot filter settings, kept in the "d2launch"
 * preferences both globally and per profile. LOOT_KEYS and LOOT_FLAGS are
 * matched by position.
 */
final class LootFilterSettings {
    /**
     * Listed in label order, not bit order: white is 0x400 and inferior 0x200.
     */
    static final String[] LOOT_KEYS = {
        "ammo", "scrolls", "keys", "potionsSmall", "potions", "potionsOther", "rejuv",
        "gemsChipped", "gemsFlawed", "white", "inferior", "superior", "magic", "gold"
    };
    /**
     * The 14 bits together make 0x3FFF.
     */
    static final int[] LOOT_FLAGS = {
        0x1,  // ammo
        0x2,  // scrolls
        0x4,  // keys
        0x8,  // potionsSmall
        0x10, // potions
        0x20, // potionsOther
        0x40, // rejuv
        0x80, // gemsChipped
        0x100, // gemsFlawed
        0x400, // white
        0x200, // inferior
        0x2000, // superior
        0x800, // magic
        0x1000 // gold
    };

    boolean dropLabels;
    boolean labelsNearOnly;
    /**
     * Filter mode 0 to 3; lootHide holds LOOT_FLAGS bits and counts only in mode 3.
     */
    int lootFilter;
    int lootHide;

    /**
     * Gives the profile its own filter keys when it has none yet, seeded with
     * the global values. Global keys stay untouched.
     */
    static void copyDefaultsIfAbsent(SharedPreferences prefs, String configName) {
        // A profile counts as set up once its lootFilter key exists. Missing global keys seed 0.
        if (configName == null
                || prefs.contains("lootFilter" + configName)) return;
        prefs.edit()
                .putInt("lootFilter" + configName, prefs.getInt("lootFilter", 0))
                .putInt("lootHide" + configName, prefs.getInt("lootHide", 0))
                .apply();
    }

    /** True when not overridden and something is hidden. */
    static boolean isFilterActive(boolean globalOverridden, int effectiveHide) {
        return !globalOverridden && effectiveHide != 0;
    }

    static boolean getLaunchFlag(Context context, String key) {
        // Absent launch flags read as true.
        return context.getSharedPreferences("d2launch", Context.MODE_PRIVATE)
                .getBoolean(key, true);
    }

    /** Threshold per filter mode; 0 when the filter is off. */
    static int thresholdFor(int filter) {
        // Mode 1 gives 50, mode 2 gives 200 and mode 3 gives 100; any other value gives 0.
        return filter == 1 ? 50 : filter == 2 ? 200 : filter == 3 ? 100 : 0;
    }

    /** Hide mask per filter mode: fixed presets for 1 and 2, the user's flags for 3. */
    static int computeMask(int filter, int hideFlags) {
        switch (filter) {
            case 1: // ammo, scrolls, inferior, gold
                // 0x1 | 0x2 | 0x200 | 0x1000.
                return 0x1203;
            case 2: // ammo, scrolls, potionsSmall, gemsChipped, inferior, white, gold
                // 0x1 | 0x2 | 0x8 | 0x80 | 0x200 | 0x400 | 0x1000.
                return 0x168B;
            case 3: // all LOOT_FLAGS bits
                // Bits outside the 14 flags are dropped: 0x4001 gives 0x1.
                return hideFlags & 0x3FFF;
            default:
                return 0;
        }
    }

    /**
     * Bit 0 labels, bit 1 near only, bit 2 pet; labels plus pet gives 5.
     */
    int buildFlags(boolean pet) {
        return (dropLabels ? 1 : 0)
                | (labelsNearOnly ? 2 : 0)
                | (pet ? 4 : 0);
    }

    /** Populates all fields for one profile suffix (null = global values). */
    void load(Context context, String configName) {
        dropLabels = getLaunchFlag(context, "dropLabels");
        labelsNearOnly = getLaunchFlag(context, "labelsNearOnly");
        SharedPreferences launch =
                context.getSharedPreferences("d2launch", Context.MODE_PRIVATE);
        // Seeding before the reads means a new profile reads its own keys from the start.
        copyDefaultsIfAbsent(launch, configName);
        lootFilter = getLootFilter(launch, configName);
        lootHide = getLootHide(launch, configName);
    }

    int getThreshold() {
        return thresholdFor(lootFilter);
    }

    int getMask() {
        return computeMask(lootFilter, lootHide);
    }

    /** The profile's hide mask, falling back to the global one. */
    static int getLootHide(SharedPreferences launch, String configName) {
        // The profile key is used only when present; if neither key exists the result is 0.
        final String key = configName != null
                && launch.contains("lootHide" + configName)
                ? "lootHide" + configName : "lootHide";
        return launch.getInt(key, 0);
    }

    /** The profile's filter mode, falling back to the global one. */
    static int getLootFilter(SharedPreferences launch, String configName) {
        final String key = configName != null
                && launch.contains("lootFilter" + configName)
                ? "lootFilter" + configName : "lootFilter";
        return launch.getInt(key, 0);
    }

    /** Writes the global key and, with a profile, the profile's key too. */
    static void setLootHide(SharedPreferences launch, String configName, int mask) {
        final SharedPreferences.Editor edit = launch.edit();
        // The global key is always overwritten, so it holds the last value set from any profile.
        edit.putInt("lootHide", mask);
        if (configName != null) edit.putInt("lootHide" + configName, mask);
        edit.apply();
    }

    /** Writes the global key and, with a profile, the profile's key too. */
    static void setLootFilter(SharedPreferences launch, String configName, int filter) {
        final SharedPreferences.Editor edit = launch.edit();
        edit.putInt("lootFilter", filter);
        if (configName != null) edit.putInt("lootFilter" + configName, filter);
        edit.apply();
    }

    /** Profile key suffix ".<profile>.<info>"; null without info or with a
     *  negative profile. */
    static String profileKey(int profile, String info) {
        // Profile 2 with info "x" gives ".2.x", for keys such as "lootFilter.2.x". Empty info
        // counts as none.
        return info == null || info.isEmpty() || profile < 0
                ? null : "." + profile + "." + info;
    }

    /** True when labels are shown or something is hidden. */
    boolean isActive() {
        // Either label flag makes it active even when the filter is off.
        return dropLabels || labelsNearOnly || getMask() != 0;
    }
}
