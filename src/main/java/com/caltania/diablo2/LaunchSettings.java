/*
 * Reads and writes the launcher's settings in the private SharedPreferences file "d2launch"
 * through static getters and setters keyed by string. Most getters supply a fixed default for an
 * absent key and clamp numbers into a range, so out-of-range stored values are bounded on read. A
 * few getters persist a computed default on their first read (bigStash, resume, the menuPinned
 * recipes migration), which makes the order of init and the first-start backup matter.
 * Launch-argument keys can be scoped to the active mod by appending "@" and its id. Skill override
 * states are resolved against the currently selected preset.
 */
package com.caltania.diablo2;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import app.archive.KeyCodeTable;
import app.archive.ChangelogParser;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class LaunchSettings {
    /**
     * Pinned tiles used while menuPinned has never been stored; getMenuPinned copies them into a
     * new set, so changes to the result never reach this array.
     */
    static final String[] defaultPinned = {"pause", "inv", "portal", "recipes"};

    /**
     * Bounds a value into low..high; clamp(95, 0, 90) gives 90 and clamp(-3, 0, 90) gives 0. If
     * low exceeds high, low is returned.
     */
    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Every accessor uses this one file, so all keys share one namespace and getAll yields every
     * setting together.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("d2launch", Context.MODE_PRIVATE);
    }

    /**
     * Called when the launcher starts: pins the defaults that the getters work out on their first
     * read ("bigStash" from the backup prefs, "resume"), before the first start's backup changes
     * what they are worked out from.
     */
    static void init(Context context) {
        isBigStash(context);
        // The regen flag is read first because resolveResume derives the stored resume default
        // from it.
        resolveResume(context, isAlwaysRegenMap(context));
    }

    /** Whether the app may read and write the shared storage that holds the game folder. */
    static boolean hasFullAccess(Context context) {
        // On API 30 and later, all-files access suffices; otherwise the legacy write-storage
        // permission decides.
        if (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager()) return true;
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    static void selectPreset(Context context, String str) {
        applyPreset(context, str);
    }

    static void setInt(Context context, String key, int value) {
        // apply updates the in-memory prefs at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        getPrefs(context).edit().putInt(key, value).apply();
    }

    static void setBool(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    static void setBigStash(Context context, boolean z) {
        // Once bigStash is stored, isBigStash stops computing its first-read default.
        getPrefs(context).edit().putBoolean("bigStash", z).apply();
    }

    public static int getTriggerLeft(Context context) {
        // findPrimary is applied on read as well as on write; 0 is passed when the key is absent.
        return KeyCodeTable.findPrimary(getPrefs(context).getInt("triggerLeft", 0));
    }

    public static int getTriggerRight(Context context) {
        return KeyCodeTable.findPrimary(getPrefs(context).getInt("triggerRight", 0));
    }

    public static void setTrigger(Context context, boolean z, int i) {
        // z selects the left trigger key; the code is normalized with findPrimary before storage.
        getPrefs(context).edit().putInt(z ? "triggerLeft" : "triggerRight", KeyCodeTable.findPrimary(i)).apply();
    }

    static void setValueCapable(Context context, boolean z) {
        setBool(context, "valueCapable", z);
    }

    static void setDamageCapable(Context context, boolean z) {
        setBool(context, "damageCapable", z);
    }

    static void setCompareCapable(Context context, boolean z) {
        setBool(context, "compareCapable", z);
    }

    static void setLootCapable(Context context, boolean z) {
        setBool(context, "lootCapable", z);
    }

    public static boolean isValueCapable(Context context) {
        return getPrefs(context).getBoolean("valueCapable", false);
    }

    public static boolean isDamageCapable(Context context) {
        return getPrefs(context).getBoolean("damageCapable", false);
    }

    public static boolean isCompareCapable(Context context) {
        return getPrefs(context).getBoolean("compareCapable", false);
    }

    public static boolean isCompareEquipped(Context context) {
        return getPrefs(context).getBoolean("compareEquipped", true);
    }

    public static boolean isLootCapable(Context context) {
        return getPrefs(context).getBoolean("lootCapable", false);
    }

    static void setDiffCapable(Context context, boolean z) {
        setBool(context, "diffCapable", z);
    }

    public static boolean isDiffCapable(Context context) {
        return getPrefs(context).getBoolean("diffCapable", false);
    }

    public static boolean isValueLine(Context context) {
        return getPrefs(context).getBoolean("valueLine", true);
    }

    public static boolean isDiffLines(Context context) {
        return getPrefs(context).getBoolean("diffLines", true);
    }

    public static int getGridSlot(Context context, int i) {
        // Callers pass 0-based slots but keys are 1-based: slot 0 reads "gridSlot1". -1 means
        // nothing stored.
        return getPrefs(context).getInt("gridSlot" + (i + 1), -1);
    }

    public static int getBoxSlot(Context context, int i) {
        return getPrefs(context).getInt("boxSlot" + (i + 1), -1);
    }

    public static boolean isMaterials(Context context) {
        return getPrefs(context).getBoolean("materials", true);
    }

    static void markMaterialsCapable(Context context) {
        setBool(context, "materialsCapable", true);
    }

    public static boolean isMaterialsCapable(Context context) {
        return getPrefs(context).getBoolean("materialsCapable", false);
    }

    public static boolean isDirBackedUp(Context context, File file) {
        // Directories are matched by absolute path string; a null file is never reported as backed
        // up.
        return file != null && getPrefs(context).getStringSet("materialsBackedUpDirs", Collections.emptySet()).contains(file.getAbsolutePath());
    }

    static void addBackedUpDir(Context context, File file) {
        // The set from getStringSet must not be modified in place, so it is copied first; putting
        // the fresh set is what gets the change saved. Adding a path already present leaves the
        // set unchanged.
        Set set = new HashSet(getPrefs(context).getStringSet("materialsBackedUpDirs", Collections.emptySet()));
        set.add(file.getAbsolutePath());
        getPrefs(context).edit().putStringSet("materialsBackedUpDirs", set).apply();
    }

    public static int getAutoLife(Context context) {
        // Stored values outside 0..90 are clamped, so 100 reads back as 90.
        return clamp(getPrefs(context).getInt("autoLife", 40), 0, 90);
    }

    public static int getAutoMana(Context context) {
        return clamp(getPrefs(context).getInt("autoMana", 20), 0, 90);
    }

    public static int getMercPotions(Context context) {
        return clamp(getPrefs(context).getInt("mercPotions", 0), 0, 90);
    }

    public static int getAutoRejuv(Context context) {
        return clamp(getPrefs(context).getInt("autoRejuv", 20), 0, 90);
    }

    public static int getPotions(Context context) {
        // Unlike the clamped getters, an out-of-range value falls back to the default instead of
        // the nearest bound: both 5 and -1 read as 2.
        int value = getPrefs(context).getInt("potions", 2);
        return (value < 0 || value > 2) ? 2 : value;
    }

    public static int getShopReserve(Context context, boolean mana) {
        // Heal and mana use separate keys with default 5; the upper bound comes from
        // ShopLimits.maxReserve for the current isModOverride state, so the same stored value can
        // read differently after that override changes.
        return clamp(getPrefs(context).getInt(mana ? "shopReserveMana" : "shopReserveHeal", 5), 0, ShopLimits.maxReserve(isModOverride(context)));
    }

    public static boolean isPotionShop(Context context) {
        return getPrefs(context).getBoolean("potionShop", true);
    }

    public static boolean isAutoTrade(Context context) {
        return getPrefs(context).getBoolean("autoTrade", true);
    }

    public static boolean isAutoGold(Context context) {
        return getPrefs(context).getBoolean("autoGold", true);
    }

    public static boolean isLargeStacks(Context context) {
        return getPrefs(context).getBoolean("largeStacks", true);
    }

    public static boolean isAutoPause(Context context) {
        return getPrefs(context).getBoolean("autoPause", true);
    }

    public static boolean isAutosave(Context context) {
        return getPrefs(context).getBoolean("autosave", true);
    }

    public static String getHintsSeen(Context context) {
        return getPrefs(context).getString("hintsSeen", "");
    }

    public static void setHintsSeen(Context context, String value) {
        getPrefs(context).edit().putString("hintsSeen", value).apply();
    }

    public static boolean isUpdateCheck(Context context) {
        return getPrefs(context).getBoolean("updateCheck", true);
    }

    public static boolean isSkillNames(Context context) {
        return getPrefs(context).getBoolean("skillNames", true);
    }

    public static boolean isInfoGrid(Context context) {
        return getPrefs(context).getBoolean("infoGrid", true);
    }

    public static boolean isWindowInfo(Context context) {
        return getPrefs(context).getBoolean("windowInfo", true);
    }

    public static boolean isItemLabels(Context context) {
        return getPrefs(context).getBoolean("itemLabels", true);
    }

    public static boolean isItemsNeedLabels(Context context) {
        return getPrefs(context).getBoolean("itemsNeedLabels", true);
    }

    public static boolean isOrbNumbers(Context context) {
        return getPrefs(context).getBoolean("orbNumbers", true);
    }

    public static boolean isXpBar(Context context) {
        return getPrefs(context).getBoolean("xpBar", true);
    }

    public static boolean isXpLevel(Context context) {
        return getPrefs(context).getBoolean("xpLevel", true);
    }

    public static boolean isStatsPages(Context context) {
        return getPrefs(context).getBoolean("statsPages", true);
    }

    public static boolean isMapHack(Context context) {
        return getPrefs(context).getBoolean("mapHack", true);
    }

    public static boolean isClockTop(Context context) {
        return getPrefs(context).getBoolean("clockTop", true);
    }

    public static boolean isHidePointer(Context context) {
        return getPrefs(context).getBoolean("hidePointer", true);
    }

    public static boolean isPadEnabled(Context context) {
        return getPrefs(context).getBoolean("padEnabled", true);
    }

    public static int getPadCursorSpeed(Context context) {
        // Clamped to 50..200 with default 80; the deadzone below uses 5..40 with default 15.
        return clamp(getPrefs(context).getInt("padCursorSpeed", 80), 50, 200);
    }

    public static int getPadDeadzone(Context context) {
        return clamp(getPrefs(context).getInt("padDeadzone", 15), 5, 40);
    }

    public static String getPadMap(Context context) {
        return getPrefs(context).getString("padMap", "");
    }

    public static void setPadMap(Context context, String value) {
        getPrefs(context).edit().putString("padMap", value).apply();
    }

    public static boolean isJoystickVisible(Context context) {
        return getPrefs(context).getBoolean("joystickVisible", true);
    }

    public static int getStaminaMode(Context context) {
        int value = getPrefs(context).getInt("staminaMode", 0);
        // Only 0, 1 and 2 are kept; anything else reads as 0.
        return (value < 0 || value > 2) ? 0 : value;
    }

    public static int getRingSort(Context context) {
        // Any stored value other than 1 reads as 0.
        return getPrefs(context).getInt("ringSort", 0) == 1 ? 1 : 0;
    }

    public static boolean isToggleOn(Context context, int index) {
        // Index 0, negative indices and those past the end of ToggleKeys.KEYS read as off; for the
        // rest an unset key falls back to ToggleKeys.isDefaultOn(index).
        if (index > 0) {
            String[] keys = ToggleKeys.KEYS;
            if (index < keys.length) {
                return getPrefs(context).getBoolean(keys[index], ToggleKeys.isDefaultOn(index));
            }
        }
        return false;
    }

    public static boolean isArgDirect(Context context) {
        return isArgFlag(context, "argDirect");
    }

    public static boolean isArgNs(Context context) {
        return isArgFlag(context, "argNs");
    }

    public static boolean isArgTxt(Context context) {
        return isArgFlag(context, "argTxt");
    }

    public static String getArgsFree(Context context) {
        // Scoped by the active mod, so each mod keeps its own free text; with no mod the plain key
        // is read.
        return getPrefs(context).getString(scopedKey(context, "argsFree"), "");
    }

    public static String getLaunchArgs(Context context) {
        // Built from the three flags and free text of whichever mod is active at the time of the
        // call.
        return buildArgs(context, StoragePaths.currentMod(context));
    }

    public static int getFrameRate(Context context, float[] modes) {
        SharedPreferences prefs = getPrefs(context);
        // Whether frameRate was ever stored is passed separately, so chooseRate can tell a stored
        // value from the 0 default.
        return RefreshRates.chooseRate(prefs.contains("frameRate"), prefs.getInt("frameRate", 0), modes);
    }

    public static void setFrameRate(Context context, int hz) {
        // Normalized before storage, so the getter reads back the normalized rate.
        getPrefs(context).edit().putInt("frameRate", RefreshRates.normalizeRate(hz)).apply();
    }

    public static boolean isMod(Context context) {
        return getPrefs(context).getBoolean("mod", true);
    }

    public static void setMod(Context context, boolean on) {
        getPrefs(context).edit().putBoolean("mod", on).apply();
    }

    public static boolean isBigStash(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Once stored, the value is returned as is; the computation below runs only while the key
        // is absent.
        if (prefs.contains("bigStash")) {
            return prefs.getBoolean("bigStash", false);
        }
        // The default comes from whether a first-start backup is recorded or any game directory is
        // listed as backed up, and it is persisted at once, so later backups no longer change it.
        boolean defaultOn = SaveScanner.not(prefs.getBoolean("firstStartBackupDone", false)
                || !prefs.getStringSet("backedUpGameDirs", Collections.emptySet()).isEmpty());
        prefs.edit().putBoolean("bigStash", defaultOn).apply();
        return defaultOn;
    }

    public static boolean isPlugy(Context context) {
        return getPrefs(context).getBoolean("plugy", true);
    }

    public static boolean isAlwaysRegenMap(Context context) {
        return getPlugy(context, "AlwaysRegenMapInSP", false);
    }

    public static boolean isResumeAllowed(Context context) {
        // The regen flag is read once and passed to both resolveResume and isActive, so both see
        // the same value.
        boolean alwaysRegen = isAlwaysRegenMap(context);
        return PlugYConfig.isActive(PlugYConfig.orDefault(resolveResume(context, alwaysRegen)),
                isPlugy(context), alwaysRegen);
    }

    public static boolean isResumeBlocked(Context context) {
        // true is passed for the resume preference, so only the plugy and AlwaysRegenMap
        // conditions decide the result.
        return !PlugYConfig.isActive(true, isPlugy(context), isAlwaysRegenMap(context));
    }

    static boolean isOverrideAllowed(Context context, String key, boolean fallback) {
        SkillSettings.SkillSetting skillSetting = SkillSettings.findByKey(key);
        // For a key known to SkillSettings this returns false while any mod is active.
        if (skillSetting != null && StoragePaths.currentMod(context) != null) {
            return false;
        }
        // A known setting counts as allowed only in state 1; unknown keys read "plugy" plus the
        // key, defaulting to the caller's fallback.
        return skillSetting != null ? getOverrideState(context, skillSetting) == 1
                : getPlugy(context, key, fallback);
    }

    static boolean consumeResume(Context context, String targetKey, boolean fallback) {
        // When the checked key is AlwaysRegenMapInSP itself, its regen value is taken as the
        // inverse of fallback instead of the stored flag.
        boolean alwaysRegen = "AlwaysRegenMapInSP".equals(targetKey) ? !fallback : isAlwaysRegenMap(context);
        if (!PlugYConfig.isEnabledKey(targetKey, fallback, resolveResume(context, alwaysRegen))) {
            return false;
        }
        // After a successful check the stored resume flag becomes false, so later resolveResume
        // calls hand fallbackOff a stored false instead of null.
        getPrefs(context).edit().putBoolean("resume", false).apply();
        return true;
    }

    private static boolean getArgFlag(Context context, String key, ModIds.ModEntry active) {
        // With no active mod the unscoped key defaults to false. With a mod, the key gets "@" plus
        // the mod id and defaults to the entry's direct or txt flag; argNs defaults to false.
        if (active == null) {
            return getPrefs(context).getBoolean(key, false);
        }
        boolean fallback = ("argDirect".equals(key) ? active.direct : "argTxt".equals(key) && active.txt);
        return getPrefs(context).getBoolean(key + "@" + active.modId, fallback);
    }

    private static boolean isArgFlag(Context context, String key) {
        return getArgFlag(context, key, StoragePaths.currentMod(context));
    }

    static String buildArgs(Context context, ModIds.ModEntry active) {
        // Builds the same scoped key as scopedKey, but from the given entry instead of the current
        // mod, so arguments can be built for any mod.
        String free = getPrefs(context).getString(active == null ? "argsFree" : "argsFree@" + active.modId, "");
        return LaunchArgs.buildArgs(getArgFlag(context, "argDirect", active),
                getArgFlag(context, "argTxt", active), getArgFlag(context, "argNs", active), free);
    }

    public static void setArgsFree(Context context, String args) {
        // null is stored as an empty string and other text is trimmed, under the active mod's
        // scoped key.
        getPrefs(context).edit().putString(scopedKey(context, "argsFree"), args == null ? "" : args.trim()).apply();
    }

    public static int getPlayers(Context context) {
        // Clamped to 1..8; default 1.
        return clamp(getPrefs(context).getInt("players", 1), 1, 8);
    }

    public static int getGameLines(Context context) {
        // Not clamped or checked, unlike most numeric getters here.
        return getPrefs(context).getInt("gameLines", 540);
    }

    public static void setGameLines(Context context, int value) {
        getPrefs(context).edit().putInt("gameLines", value).apply();
    }

    /** Builds a "WxH" size with height {@code lines} and the aspect of {@code size}; the width is made even. */
    public static String getSizeForLines(String size, int lines) {
        // Zero lines gives null. size must be "WxH" with integer parts, or split and parseInt
        // fail.
        if (lines == 0) {
            return null;
        }
        String[] parts = size.split("x");
        // Width keeps the aspect ratio and is truncated: "1920x1080" with 540 lines gives 960;
        // with 541 lines it gives 961.77, truncated to 961, and subtracting width % 2 makes it
        // 960.
        int width = (int) (lines * ((float) Integer.parseInt(parts[0]) / Integer.parseInt(parts[1])));
        return width - width % 2 + "x" + lines;
    }

    public static boolean isModOverride(Context context) {
        // True only when the BIG_INVENTORY setting resolves to state 1; getShopReserve uses this
        // for its upper bound.
        return getOverrideState(context, SkillSettings.BIG_INVENTORY) == 1;
    }

    public static String getGameLanguage(Context context) {
        return getPrefs(context).getString("gameLanguage", null);
    }

    public static void setGameLanguage(Context context, String value) {
        getPrefs(context).edit().putString("gameLanguage", value).apply();
    }

    public static String getAppLanguage(Context context) {
        return getPrefs(context).getString("appLanguage", "auto");
    }

    public static void setAppLanguage(Context context, String value) {
        getPrefs(context).edit().putString("appLanguage", value).apply();
    }

    public static int getAimRange(Context context) {
        return clamp(getPrefs(context).getInt("aimRange", 75), 25, 120);
    }

    public static int getAimRangeMelee(Context context) {
        // Melee range is clamped to 15..120 and then capped by the general range. With aimRange
        // stored as 20 (read as 25) and aimRangeMelee 40, this returns 25.
        return Math.min(clamp(getPrefs(context).getInt("aimRangeMelee", 25), 15, 120), getAimRange(context));
    }

    public static int getAimBlind(Context context) {
        return clamp(getPrefs(context).getInt("aimBlind", 60), 0, 180);
    }

    public static int getAimCone(Context context) {
        return clamp(getPrefs(context).getInt("aimCone", 55), 10, 90);
    }

    public static boolean isAimAssist(Context context) {
        return getPrefs(context).getBoolean("aimAssist", true);
    }

    public static boolean isTapMoves(Context context) {
        return getPrefs(context).getBoolean("tapMoves", false);
    }

    public static boolean isDirectWalk(Context context) {
        return getPrefs(context).getBoolean("directWalk", true);
    }

    public static boolean isAlwaysRun(Context context) {
        return getPrefs(context).getBoolean("alwaysRun", true);
    }

    public static boolean isSkipIntro(Context context) {
        return getPrefs(context).getBoolean("skipIntro", true);
    }

    public static boolean isTelemetry(Context context) {
        return getPrefs(context).getBoolean("telemetry", false);
    }

    public static boolean isHighlight(Context context) {
        return getPrefs(context).getBoolean("highlight", true);
    }

    public static int getMapFightDelay(Context context) {
        return clamp(getPrefs(context).getInt("mapFightDelay", 3), 1, 10);
    }

    public static boolean isMapFightHide(Context context) {
        return getPrefs(context).getBoolean("mapFightHide", true);
    }

    public static int getMinGoldTier(Context context) {
        // The stored step index is turned into a threshold by ShopLimits.goldThreshold.
        return ShopLimits.goldThreshold(getMinGold(context));
    }

    public static int getMinGold(Context context) {
        // minGold is an index into ShopLimits.GOLD_STEPS, clamped to its valid positions.
        return clamp(getPrefs(context).getInt("minGold", 0), 0, ShopLimits.GOLD_STEPS.length - 1);
    }

    public static boolean isSound(Context context) {
        return getPrefs(context).getBoolean("sound", true);
    }

    public static void setSound(Context context, boolean on) {
        getPrefs(context).edit().putBoolean("sound", on).apply();
    }

    public static int getHud(Context context) {
        // Any stored value other than 0 reads as 1.
        return getPrefs(context).getInt("hud", 1) == 0 ? 0 : 1;
    }

    /** Appends the active mod's id to the key, if a mod is active. */
    static String scopedKey(Context context, String key) {
        ModIds.ModEntry active = StoragePaths.currentMod(context);
        return active != null ? key + "@" + active.modId : key;
    }

    public static Set getMenuPinned(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // null means the set was never stored, which selects defaultPinned below.
        Set<String> pinned = prefs.getStringSet("menuPinned", null);
        // One-time migration: a set stored before the menuPinnedRecipes marker gets "recipes"
        // added, and the marker is written with it so this runs once.
        if (pinned != null && !prefs.getBoolean("menuPinnedRecipes", false)) {
            pinned = new HashSet(pinned);
            pinned.add("recipes");
            prefs.edit().putStringSet("menuPinned", pinned).putBoolean("menuPinnedRecipes", true).apply();
        }
        // A new set is returned in every case, so callers may change it without touching stored or
        // default data.
        return pinned != null ? new HashSet(pinned) : new HashSet(Arrays.asList(defaultPinned));
    }

    static void setMenuPinned(Context context, String tile, boolean pinned) {
        // Starting from getMenuPinned applies the defaults and the migration first; writing the
        // marker again keeps a later read from re-adding "recipes" after the user unpins it.
        Set<String> tiles = getMenuPinned(context);
        if (pinned) {
            tiles.add(tile);
        } else {
            tiles.remove(tile);
        }
        getPrefs(context).edit().putStringSet("menuPinned", tiles).putBoolean("menuPinnedRecipes", true).apply();
    }

    public static boolean isMenuOpen(Context context) {
        return getPrefs(context).getBoolean("menuOpen", true);
    }

    public static boolean isBoxOpen(Context context) {
        return getPrefs(context).getBoolean("boxOpen", false);
    }

    public static void setBoxOpen(Context context, boolean open) {
        getPrefs(context).edit().putBoolean("boxOpen", open).apply();
    }

    public static boolean isLadderStarted(Context context) {
        return getPrefs(context).getBoolean("ladderStarted", false);
    }

    static void setLadderStarted(Context context, boolean z) {
        getPrefs(context).edit().putBoolean("ladderStarted", z).apply();
    }

    public static int getOverrideState(Context context, SkillSettings.SkillSetting setting) {
        // The raw stored value, whether boolean, int or absent, comes from getAll so resolveValue
        // can interpret it against the current preset.
        return SkillSettings.resolveValue(setting, getPrefs(context).getAll().get(SkillSettings.storageKey(setting)), getSwPreset(context));
    }

    static void setOverride(Context context, SkillSettings.SkillSetting setting, int state) {
        String key = SkillSettings.storageKey(setting);
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // A state equal to the preset default removes the key, so the setting follows the preset
        // if it changes later. Per-character settings are stored as booleans (state 1 is true) and
        // the rest as ints.
        if (state == setting.defaultFor(getSwPreset(context))) {
            editor.remove(key);
        } else if (SkillSettings.isPerCharacter(setting)) {
            editor.putBoolean(key, state == 1);
        } else {
            editor.putInt(key, state);
        }
        editor.apply();
    }

    static void setPresetFlag(Context context, boolean on) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        SkillSettings.SkillSetting shared = SkillSettings.BIG_INVENTORY;
        // Same rule as setOverride for BIG_INVENTORY: a value matching the preset default removes
        // the key.
        if ((on ? 1 : 0) == shared.defaultFor(getSwPreset(context))) {
            editor.remove(SkillSettings.storageKey(shared));
        } else {
            editor.putBoolean(SkillSettings.storageKey(shared), on);
        }
        editor.apply();
    }

    public static String getSwPreset(Context context) {
        // normalizePreset receives null when no preset has ever been stored.
        return SkillSettings.normalizePreset(getPrefs(context).getString("swPreset", null));
    }

    public static boolean hasOverrides(Context context) {
        return SkillSettings.hasCustomSettings(getPrefs(context).getAll());
    }

    static Map getAllPrefs(Context context) {
        return getPrefs(context).getAll();
    }

    static void applyPreset(Context context, String preset) {
        // Choosing a preset also sets swChosen and drops the stored value of each per-preset
        // setting, so those resolve to the new preset's defaults; other overrides stay.
        SharedPreferences.Editor editor = getPrefs(context).edit()
                .putString("swPreset", SkillSettings.normalizePreset(preset)).putBoolean("swChosen", true);
        for (SkillSettings.SkillSetting setting : SkillSettings.ALL) {
            if (setting.perPreset) {
                editor.remove(SkillSettings.storageKey(setting));
            }
        }
        editor.apply();
    }

    static String getSettingsSummary(Context context) {
        return SkillSettings.buildGlaubeConfig(getPrefs(context).getAll());
    }

    public static boolean isSharedEnabled(Context context) {
        return getOverrideState(context, SkillSettings.SHARED) == 1;
    }

    public static boolean isRespecEnabled(Context context) {
        return getOverrideState(context, SkillSettings.RESPEC) == 1;
    }

    public static boolean isSortEnabled(Context context) {
        return getOverrideState(context, SkillSettings.SORT) == 1;
    }

    public static boolean isRespecStarted(Context context) {
        return getPrefs(context).getBoolean("respecStarted", false);
    }

    static void setRespecStarted(Context context, boolean on) {
        getPrefs(context).edit().putBoolean("respecStarted", on).apply();
    }

    static boolean getPlugy(Context context, String key, boolean fallback) {
        return getPrefs(context).getBoolean("plugy" + key, fallback);
    }

    private static Boolean resolveResume(Context context, boolean alwaysRegen) {
        SharedPreferences prefs = getPrefs(context);
        // null marks a resume flag never stored; contains is checked first because getBoolean
        // alone cannot tell an absent key from a stored true.
        Boolean stored = prefs.contains("resume") ? prefs.getBoolean("resume", true) : null;
        Boolean resume = PlugYConfig.fallbackOff(stored, alwaysRegen);
        // The computed default is written only on first resolution and only when non-null; after
        // that the stored flag is returned regardless of alwaysRegen.
        if (stored == null && resume != null) {
            prefs.edit().putBoolean("resume", resume).apply();
        }
        return resume;
    }

    public static int getDamageStyle(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Each key's presence is passed alongside its value so the resolver can tell unset keys
        // from stored ones; an absent damageStyle is passed as 0 and an absent damageNumbers as
        // false.
        boolean hasStyle = prefs.contains("damageStyle");
        boolean hasNums = prefs.contains("damageNumbers");
        return ChangelogParser.resolveTownWithoutPin(hasStyle, hasStyle ? prefs.getInt("damageStyle", 2) : 0,
                hasNums, hasNums && prefs.getBoolean("damageNumbers", true));
    }
}
