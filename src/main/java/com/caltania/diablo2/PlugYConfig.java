/*
 * Puts the PlugY plugin into the game directory and writes a generated PlugY.ini there, or removes
 * PlugY.dll when the plugin is off or not bundled. install first clears the stored respec and
 * ladder "started" flags. It then copies the DLL and the PlugY asset folder and renders the INI
 * with buildIni. applySettings then overwrites each KEYS value with the stored setting, and
 * fixSharedStash may force shared stash and gold off. Only after the file is written are the
 * values actually used stored back. KEYS and DEFAULTS are parallel arrays matched by index, and
 * both rewriting helpers find keys by a preceding CRLF.
 */
package com.caltania.diablo2;

import android.content.Context;

import app.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Installs the bundled PlugY files into the game directory and renders
 * {@code PlugY.ini} from the launch settings on every start.
 */
public abstract class PlugYConfig {

    /** INI keys whose values are taken from the launch settings. */
    static final String[] KEYS = {
        "ActiveSharedGold", "ActiveLadderRunewords", "ActiveDisplayItemLevel",
        "ActiveDisplayBaseStatsValue", "ActiveWorldEvent", "ActiveUberQuest",
        "ActiveCowPortalWhenCowKingWasKilled", "ActiveDoNotCloseNihlathakPortal",
        "MoveCainNearHarrogathWaypoint", "AlwaysRegenMapInSP"};
    /** Default value for each entry of {@link #KEYS}. */
    static final boolean[] DEFAULTS = {
        true, true, true, false, false,
        false, false, false, false, false};

    /** Reads the setting for each of {@link #KEYS}, falling back to {@link #DEFAULTS}. */
    static boolean[] readSettings(Context context) {
        // One entry per KEYS index; DEFAULTS must be at least as long as KEYS, and both hold ten
        // entries.
        boolean[] values = new boolean[KEYS.length];
        for (int i = 0; i < values.length; i++) {
            // DEFAULTS[i] is the fallback used when KEYS[i] has no stored setting.
            values[i] = LaunchSettings.isOverrideAllowed(context, KEYS[i], DEFAULTS[i]);
        }
        return values;
    }

    /** Renders the complete PlugY.ini for the chosen initial state. */
    static String buildIni(boolean bigStash, boolean statsUnassign, boolean newStats) {
        // One flag drives both ActiveStatsUnassignment and ActiveSkillsUnassignment below.
        String statsFlag = statsUnassign ? "1" : "0";
        // Every key line, including the last one, ends in CRLF, and the first line is a comment.
        // The rewriters rely on this: each finds "\r\n" + key + "=" and then the next "\r\n".
        // Without a trailing CRLF that second search returns -1 and substring fails. Template
        // values for KEYS entries, such as AlwaysRegenMapInSP=0, are placeholders that
        // applySettings replaces.
        return "; Written by D2Android (D2PlugY) - changes are overwritten at every start\r\n"
            + "[LAUNCHING]\r\n"
            + "Param=\r\n"
            + "Library=PlugY.dll\r\n\r\n"
            + "[GENERAL]\r\n"
            + "ActivePlugin=1\r\n"
            + "DisableBattleNet=1\r\n"
            + "ActiveLogFile=1\r\n"
            + "DllToLoad=\r\n"
            + "DllToLoad2=\r\n"
            + "ActiveCommands=1\r\n"
            + "ActiveCheckMemory=1\r\n\r\n"
            + "[WINDOWED]\r\n"
            + "ActiveWindowed=0\r\n"
            + "RemoveBorder=0\r\n"
            + "WindowOnTop=0\r\n"
            + "Maximized=0\r\n"
            + "SetWindowPos=0\r\n"
            + "X=0\r\n"
            + "Y=0\r\n"
            + "Width=0\r\n"
            + "Height=0\r\n"
            + "LockMouseOnStartup=0\r\n\r\n"
            + "[LANGUAGE]\r\n"
            + "ActiveChangeLanguage=0\r\n"
            + "SelectedLanguage=ENG\r\n\r\n"
            + "[SAVEPATH]\r\n"
            + "ActiveSavePathChange=0\r\n"
            + "SavePath=Mod PlugY\r\n"
            + "ActiveAutoBackup=1\r\n"
            + "MaxBackupPerCharacter=10\r\n\r\n"
            + "[MAIN SCREEN]\r\n"
            + "ActiveVersionTextChange=0\r\n"
            + "VersionText=\r\n"
            + "ColorOfVersionText=0\r\n"
            + "ActivePrintPlugYVersion=1\r\n"
            + "ColorOfPlugYVersion=4\r\n\r\n"
            + "[STASH]\r\n"
            + "ActiveBigStash=" + (bigStash ? 1 : 0) + "\r\n"
            + "ActiveMultiPageStash=1\r\n"
            + "NbPagesPerIndex=10\r\n"
            + "NbPagesPerIndex2=100\r\n"
            + "MaxPersonnalPages=0\r\n"
            + "AutoRenameStashPage=1\r\n"
            + "PersonalNormalPageColor=0\r\n"
            + "PersonalIndexPageColor=12\r\n"
            + "PersonalMainIndexPageColor=9\r\n"
            + "SharedNormalPageColor=4\r\n"
            + "SharedIndexPageColor=8\r\n"
            + "SharedMainIndexPageColor=1\r\n"
            + "ActiveSharedStash=1\r\n"
            + "ActiveSharedStashInMultiPlayer=0\r\n"
            + "SeparateHardcoreStash=1\r\n"
            + "OpenSharedStashOnLoading=0\r\n"
            + "DisplaySharedSetItemNameInGreen=1\r\n"
            + "MaxSharedPages=5\r\n"
            + "ActiveSharedGold=1\r\n\r\n"
            + "[STATS POINTS]\r\n"
            + "ActiveStatsUnassignment=" + statsFlag + "\r\n"
            + "KeyUsed=135\r\n"
            + "ActiveShiftClickLimit=0\r\n"
            + "LimitValueToShiftClick=10\r\n\r\n"
            + "[SKILLS POINTS]\r\n"
            + "ActiveSkillsUnassignment=" + statsFlag + "\r\n"
            + "ActiveSkillsUnassignmentOneForOne=0\r\n\r\n"
            + "[WORLD EVENT]\r\n"
            + "ActiveWorldEvent=0\r\n"
            + "ShowCounterInAllDifficulty=0\r\n"
            + "ItemsToSell=The Stone of Jordan\r\n"
            + "MonsterID=333\r\n"
            + "OwnSOJSoldChargeFor=100\r\n"
            + "InititalSOJSoldMin=200\r\n"
            + "InititalSOJSoldMax=3000\r\n"
            + "TriggerAtEachSOJSoldMin=75\r\n"
            + "TriggerAtEachSOJSoldMax=125\r\n"
            + "ActiveAutoSell=1\r\n"
            + "TimeBeforeAutoSellMin=0\r\n"
            + "TimeBeforeAutoSellMax=1200\r\n\r\n"
            + "[UBER QUEST]\r\n"
            + "ActiveUberQuest=0\r\n"
            + "UberMephistoX=25130\r\n"
            + "UberMephistoY=5143\r\n"
            + "UberDiabloX=25139\r\n"
            + "UberDiabloY=5139\r\n"
            + "UberBaalX=25139\r\n"
            + "UberBaalY=5135\r\n"
            + "ActiveUberMinions=1\r\n"
            + "UberMephistoSpawnPercent=80\r\n"
            + "UberMephistoSpawnRadius=30\r\n"
            + "UberBaalSpawnPercent=30\r\n"
            + "UberBaalSpawnRadius=30\r\n"
            + "UberDiabloSpawnPercent=30\r\n"
            + "UberDiabloSpawnRadius=30\r\n"
            + "ActiveUberDiabloRushTweekAI=1\r\n"
            + "ActiveUberBaalTeleportTweekAI=1\r\n"
            + "ActiveUberBaalChillingArmorTweekAI=1\r\n"
            + "UberBaalChillingArmorTimer=6000\r\n\r\n"
            + "[INTERFACE]\r\n"
            + "ActiveNewStatsInterface=" + (newStats ? 1 : 0) + "\r\n"
            + "SelectMainPageOnOpenning=1\r\n"
            + "PrintButtonsBackgroundOnMainStatsPage=1\r\n\r\n"
            + "[EXTRA]\r\n"
            + "ActiveLaunchAnyNumberOfLOD=0\r\n"
            + "AlwaysRegenMapInSP=0\r\n"
            + "NBPlayersByDefault=0\r\n"
            + "ActiveDisplayItemLevel=1\r\n"
            + "AlwaysDisplayLifeAndManaValues=0\r\n"
            + "EnabledTXTFilesWhenMSExcelOpenIt=0\r\n"
            + "ActiveDisplayBaseStatsValue=0\r\n"
            + "ActiveLadderRunewords=1\r\n"
            + "ActiveCowPortalWhenCowKingWasKilled=0\r\n"
            + "ActiveDoNotCloseNihlathakPortal=0\r\n"
            + "MoveCainNearHarrogathWaypoint=0\r\n";
    }

    /**
     * Renders the INI and replaces every KEYS value with the given flags. Lookup is
     * global over the whole text; a missing key is an error.
     */
    static String applySettings(boolean bigStash, boolean statsUnassign, boolean newStats,
            boolean[] values) {
        // values must have at least KEYS.length entries. Each replacement builds a new string, so
        // offsets are searched again on the current text every pass.
        String ini = buildIni(bigStash, statsUnassign, newStats);
        for (int i = 0; i < KEYS.length; i++) {
            // The leading CRLF keeps a key from matching inside a longer key or a value. Only the
            // first occurrence is rewritten.
            String marker = "\r\n" + KEYS[i] + "=";
            int start = ini.indexOf(marker);
            if (start < 0) {
                throw new IllegalStateException("PlugY.ini without " + KEYS[i]);
            }
            // The value runs from after "=" to the next CRLF, so any old value of any length is
            // replaced. For example, "\r\nActiveUberQuest=0\r\n" becomes
            // "\r\nActiveUberQuest=1\r\n" when values[i] is true.
            int lineEnd = ini.indexOf("\r\n", start + marker.length());
            ini = ini.substring(0, start + marker.length())
                + (values[i] ? "1" : "0")
                + ini.substring(lineEnd);
        }
        return ini;
    }

    /**
     * Writes the PlugY files into the game directory when {@code active} is set and the
     * plugin is bundled; otherwise removes a present {@code PlugY.dll}.
     */
    public static void install(Context context, File gameDir, boolean active)
            throws IOException {
        File dll = new File(gameDir, "PlugY.dll");
        // Resetting both flags before any file work means an IOException part-way leaves them
        // false rather than claiming a state that was never written.
        LaunchSettings.setRespecStarted(context, false);
        LaunchSettings.setLadderStarted(context, false);
        if (active && isPluginBundled(context)) {
            FileUtils.copyAssets(context, "d2/plugy/PlugY.dll", dll);
            File pluginDir = new File(gameDir, "PlugY");
            // The isDirectory check comes first because mkdirs returns false for a directory that
            // already exists.
            if (!pluginDir.isDirectory() && !pluginDir.mkdirs()) {
                throw new IOException("Cannot create " + pluginDir);
            }
            // Only the names listed directly under d2/plugy/PlugY are copied, each to a same-named
            // file in pluginDir; a null listing copies nothing.
            String[] assets = context.getAssets().list("d2/plugy/PlugY");
            if (assets != null) {
                for (String asset : assets) {
                    FileUtils.copyAssets(context, "d2/plugy/PlugY/" + asset,
                            new File(pluginDir, asset));
                }
            }
            // The respec setting becomes the statsUnassign flag, and the same value is recorded as
            // "respec started" once the INI is written.
            boolean puzzle = LaunchSettings.isRespecEnabled(context);
            boolean[] keys = readSettings(context);
            String ini = applySettings(LaunchSettings.isBigStash(context),
                    puzzle, LaunchSettings.isStatsPages(context), keys);
            // fixSharedStash runs after applySettings, so without shared mode ActiveSharedGold
            // ends up 0 even when the stored setting asked for 1.
            FileUtils.writeString(new File(gameDir, "PlugY.ini"),
                    fixSharedStash(ini, LaunchSettings.isSharedEnabled(context)));
            LaunchSettings.setRespecStarted(context, puzzle);
            // The ladder flag stores the value actually written for ActiveLadderRunewords, found
            // by its index in KEYS (index 1).
            LaunchSettings.setLadderStarted(context,
                    keys[Arrays.asList(KEYS).indexOf("ActiveLadderRunewords")]);
        } else if (dll.exists() && !dll.delete()) {
            throw new IOException("PlugY.dll lässt sich nicht entfernen");
        }
    }

    /** True when the optional PlugY.dll is bundled in the assets. */
    public static boolean isPluginBundled(Context context) {
        try {
            // Only the asset's existence matters: open throws IOException when it is absent, and
            // the stream is closed at once.
            InputStream in = context.getAssets().open("d2/plugy/PlugY.dll");
            if (in != null) in.close();
            return true;
        } catch (IOException notBundled) {
            return false;
        }
    }

    /** A key is enabled when {@link #isRegenInSp(String, boolean)} holds and the plugin is active. */
    static boolean isEnabledKey(String key, boolean want, Boolean active) {
        // Both conditions must hold. ("AlwaysRegenMapInSP", true, null) gives true, since null
        // counts as active, while Boolean.FALSE for active gives false.
        return isRegenInSp(key, want) && orDefault(active);
    }

    /** True when {@code sound} is set and not both other flags are set. */
    static boolean isActive(boolean sound, boolean statsUnassign, boolean statsPages) {
        // With sound on, unassign on and pages on, the result is false; with sound on, unassign on
        // and pages off, it is true.
        return sound && (!statsUnassign || !statsPages);
    }

    /** A null value counts as true. */
    static boolean orDefault(Boolean loaded) {
        return loaded != null ? loaded : Boolean.TRUE;
    }

    /** Rewrites one key's value in a rendered INI; a missing key is an error. */
    private static String replaceIniValue(String ini, String key, String value) {
        // The same search rule as applySettings: the key must follow a CRLF, and only its first
        // occurrence changes.
        String marker = "\r\n" + key + "=";
        int start = ini.indexOf(marker);
        if (start < 0) {
            throw new IllegalStateException("PlugY.ini without " + key);
        }
        int lineEnd = ini.indexOf("\r\n", start + marker.length());
        return ini.substring(0, start + marker.length()) + value + ini.substring(lineEnd);
    }

    /** A missing value becomes false when {@code offWhenMissing} is set. */
    static Boolean fallbackOff(Boolean value, boolean offWhenMissing) {
        // (null, true) gives FALSE, (null, false) stays null, and any non-null value is returned
        // unchanged.
        return value == null && offWhenMissing ? Boolean.FALSE : value;
    }

    /** True only for {@code AlwaysRegenMapInSP} with {@code want} set. */
    static boolean isRegenInSp(String key, boolean want) {
        return want && "AlwaysRegenMapInSP".equals(key);
    }

    /** Unless {@code npnMode} is set, switches the shared stash and shared gold off. */
    static String fixSharedStash(String iniText, boolean npnMode) {
        if (npnMode) {
            return iniText;
        }
        // Both keys sit on CRLF-terminated lines of the template, so neither call throws on output
        // from buildIni.
        iniText = replaceIniValue(iniText, "ActiveSharedStash", "0");
        return replaceIniValue(iniText, "ActiveSharedGold", "0");
    }
}
