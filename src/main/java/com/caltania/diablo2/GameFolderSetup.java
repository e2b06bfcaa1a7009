package com.caltania.diablo2;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import app.util.FileUtils;

import app.archive.DebugLog;

import app.archive.LocalizedText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Builds the symlinked game directory for a launch: the D2DX glide3x.dll, the D2Android
 * mod files (assets/d2/mod/), PlugY, a registered mod's files, a written d2dx.cfg — and
 * every other game file as a symlink to the real install.
 */
public abstract class GameFolderSetup {
    /* The files copied from assets/d2/mod/. */
    private static final String[] MOD_EXECUTABLES = {"D2Android.exe", "d2android-mod.dll"};

    /** d2dx.cfg content for a "WIDTHxHEIGHT" game size (null = [-1,-1]) and a filtering mode. */
    public static String buildConfig(String sizeKey, int filtering) {
        String sizeTuple = "[-1,-1]";
        if (sizeKey != null) {
            String[] parts = sizeKey.split("x");
            // The key must be "WIDTHxHEIGHT" with two integers, or parseInt or the index throws.
            // "1280x720" gives "[1280,720]"; any parts after the second are ignored.
            sizeTuple = "[" + Integer.parseInt(parts[0]) + "," + Integer.parseInt(parts[1]) + "]";
        }
        // Every line ends in CRLF.
        return "# Written by D2Android (D2LaunchActivity)\r\n"
                + "[window]\r\n"
                + "scale=1\r\n"
                + "position=[-1,-1]\r\n"
                + "frameless=true\r\n"
                + "\r\n"
                + "[game]\r\n"
                + "size=" + sizeTuple + "\r\n"
                + "filtering=" + filtering + "\r\n"
                + "\r\n"
                + "[optouts]\r\n"
                + "nologo=true\r\n"
                + "nocompatmodefix=true\r\n";
    }

    public static String defaultConfig() {
        return buildConfig(null, 0);
    }


    /** Is the D2DX glide3x.dll bundled in the assets? */
    public static boolean hasGlide3xAsset(Context context) {
        try {
            InputStream input = context.getAssets().open("d2/d2dx/glide3x.dll");
            // The stream is opened only to test that the asset exists, and it is closed at once.
            if (input != null) input.close();
            return true;
        } catch (IOException missing) {
            return false;
        }
    }

    /** Is the D2Android executable bundled in the assets? */
    public static boolean hasModExecutable(Context context) {
        // Only D2Android.exe is probed; the DLL is copied on the strength of that one check.
        try {
            InputStream input = context.getAssets().open("d2/mod/D2Android.exe");
            if (input != null) input.close();
            return true;
        } catch (IOException missing) {
            return false;
        }
    }

    /** Files the app provides itself; they are never symlinked from the game install. */
    private static boolean isManagedFile(String name) {
        // Locale.ROOT keeps the case folding the same whatever the device language is.
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.equals("glide3x.dll")
                || lower.equals("d2dx.cfg")
                || lower.equals("ddraw.dll")
                || lower.startsWith("d2dx_sgd2freeres")
                || lower.startsWith("_d2test")
                || lower.startsWith("d2android")
                || lower.equals("plugy.dll")
                || lower.equals("plugy.ini")
                || lower.equals("plugy");
    }

    /** A registered mod's cache dir, if its id is valid and the mod is still installed. */
    private static File getSavedCacheDir(String modId) {
        // The id is checked before it becomes a directory name under the mods dir.
        if (!ModIds.isValidId(modId)) {
            return null;
        }
        File modDir = new File(StoragePaths.getModsDir(), modId);
        if (!modDir.isDirectory()) {
            return null;
        }
        // Only the mod dir has to exist; the cache dir is returned even if it is absent.
        return new File(modDir, "cache");
    }

    /**
     * Patches PlugY's LocalizedStrings.ini with the German and English versions of one app
     * string; a failure is only logged.
     */
    static void localizePlugyStrings(Context context, File stringsFile) {
        if (!stringsFile.isFile()) {
            return;
        }
        try {
            byte[] patched = LocalizedText.localizeUtf16Bytes(
                    Files.readAllBytes(stringsFile.toPath()),
                    getLocalizedString(context, Locale.GERMAN, 2131690555),
                    getLocalizedString(context, Locale.ENGLISH, 2131690555));
            // A null result leaves the file as it was.
            if (patched != null) {
                Files.write(stringsFile.toPath(), patched);
            }
        } catch (IOException exception) {
            Log.w("D2PlugY", "PlugY's strings not changed", exception);
        }
    }

    /**
     * Fills the D2Android-Game dir with the current game files and config.
     *
     * @param gameDir   real game install (source of the symlinks)
     * @param config    ready-made d2dx.cfg content, or null for the default
     * @param mod       overlaid registered mod (or null)
     * @throws IOException when the saves can't be prepared, the folder can't be built or a
     *                     runtime asset is missing
     */
    public static File prepareGameFolder(Context context, File rootFiles, File gameDir,
                                         String config, ModIds.ModEntry mod) throws IOException {
        File saveDir;
        if (mod != null) {
            saveDir = mod.saveDir();
        } else {
            saveDir = D2SaveFiles.findSaveDir(gameDir);
        }
        // Save recovery must succeed before the folder is touched. A failure aborts the launch
        // with a message naming the backup folder.
        if (!D2SaveFiles.recoverImport(saveDir)) {
            throw new IOException(LocaleUtils.getString(context, 2131690738, "D2Android/Sicherungen"));
        }
        // This runs after recovery, so the scan sees the recovered saves.
        SaveRepairer.scanSaves(saveDir);
        File gameFolder = new File(rootFiles, "D2Android-Game");
        if (!gameFolder.isDirectory() && !gameFolder.mkdirs()) {
            throw new IOException("Cannot create " + gameFolder);
        }

        /* old symlinks are removed so every launch links afresh */
        File[] childFiles = gameFolder.listFiles();
        if (childFiles != null) {
            for (File child : childFiles) {
                // Only links are removed. Real files such as copied assets, the cfg and mod files
                // stay and are rewritten below.
                if (FileUtils.isSymlink(child)) {
                    child.delete();
                }
            }
        }
        /* mod ids resolve to their cache folders */
        ModOverlay.applyOverlay(gameFolder, (Function<String, File>) entryName -> getSavedCacheDir(entryName));

        File glide3xAsset = new File(gameFolder, "glide3x.dll");
        FileUtils.copyAssets(context, "d2/d2dx/glide3x.dll", glide3xAsset);
        // The file's presence is the check that the copy worked.
        if (!glide3xAsset.isFile()) {
            throw new IOException("D2DX fehlt in dieser App-Version");
        }
        if (hasModExecutable(context)) {
            for (String executable : MOD_EXECUTABLES) {
                FileUtils.copyAssets(context, "d2/mod/" + executable, new File(gameFolder, executable));
            }
        }

        // PlugY needs the bundled executable and both settings. install is still called when the
        // flag is false.
        boolean plugy = hasModExecutable(context) && LaunchSettings.isMod(context) && LaunchSettings.isPlugy(context);
        PlugYConfig.install(context, gameFolder, plugy);
        if (plugy) {
            localizePlugyStrings(context, new File(new File(gameFolder, "PlugY"), "LocalizedStrings.ini"));
        }
        // The cfg is rewritten on every launch.
        FileUtils.writeString(new File(gameFolder, "d2dx.cfg"), config != null ? config : defaultConfig());

        /* files taken from the mod are not symlinked from the install below */
        List modFiles = mod == null ? Collections.emptyList() :
                ModOverlay.mergeMod(gameFolder, mod.filesDir(), gameDir, mod.cacheDir(), mod.modId,
                        entryName -> isManagedFile(entryName));
        if (mod != null) {
            DebugLog.log("mod " + mod.modId + " laid over the game folder: " + modFiles);
        }
        File[] gameChildren = gameDir.listFiles();
        // null means the install dir is unreadable or is not a directory.
        if (gameChildren == null) {
            throw new IOException("Spielordner nicht lesbar: " + gameDir);
        }
        for (File source : gameChildren) {
            String name = source.getName();
            // Managed names are supplied by the app, so the install's files never shadow them.
            if (isManagedFile(name)) {
                continue;
            }
            // Mod files are matched by lowercased name, so a mod's file hides the install's file
            // whatever its case.
            if (ModOverlay.findIgnoreCase(modFiles, name.toLowerCase(Locale.ROOT)) != null) {
                continue;
            }
            File link = new File(gameFolder, name);
            // exists() follows links, so the isSymlink test is what skips a dangling link. Any
            // existing entry is left in place.
            if (!link.exists() && !FileUtils.isSymlink(link)) {
                FileUtils.symlink(source, link);
            }
        }
        return gameFolder;
    }

    private static String getLocalizedString(Context context, Locale locale, int id) {
        // The configuration is copied so that the app's own resources keep their locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        Context localized = context.createConfigurationContext(configuration);
        return localized.getString(id);
    }
}
