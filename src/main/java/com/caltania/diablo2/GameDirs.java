package com.caltania.diablo2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import app.archive.DocumentPaths;
import app.archive.LocalizedStrings;

import com.caltania.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;

/**
 * Tracks the Diablo II install directory in the d2launch prefs and
 * validates picked folders.
 */
public abstract class GameDirs {
    /**
     * Parsed checksums, shared by all callers in the process once loaded.
     */
    private static Map checksumCache;

    /** Remembers that the user accepted this validation result. */
    public static void saveAccepted(Context context, GameInstallValidator.ValidationResult result) {
        context.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit()
                .putString("gameDirAccepted", acceptKey(result)).apply();
    }

    private static String acceptKey(GameInstallValidator.ValidationResult result) {
        // The key ties acceptance to both the path and the detail, so a different result for the
        // same folder has to be accepted again.
        return result.dir.getAbsolutePath() + "|" + result.detail;
    }

    public static boolean isAccepted(Context context, GameInstallValidator.ValidationResult result) {
        return acceptKey(result).equals(context.getSharedPreferences("d2launch",
                Context.MODE_PRIVATE).getString("gameDirAccepted", null));
    }

    /** Sets the gameDirAdopted flag once. */
    private static void markAdopted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("d2launch",
                Context.MODE_PRIVATE);
        if (prefs.getBoolean("gameDirAdopted", false)) return;
        prefs.edit().putBoolean("gameDirAdopted", true).apply();
    }

    /** Validate a game directory without accepting it. */
    public static GameInstallValidator.ValidationResult checkGameDir(Context context,
                                                                     File folder) {
        try {
            // A failure to load the checksum list lands in the catch below, the same as a read
            // error during validation.
            return new GameInstallValidator(loadChecksums(context)).validate(folder);
        } catch (IOException error) {
            /* read errors report the folder as not a game dir */
            return new GameInstallValidator.ValidationResult(
                    GameInstallValidator.ValidationStatus.NOT_A_GAME_DIR, folder, error.getMessage());
        }
    }

    /** Validate the folder and save it when it is usable; returns the result. */
    public static GameInstallValidator.ValidationResult selectGameDir(Context context,
                                                                      File folder) {
        GameInstallValidator.ValidationResult result = checkGameDir(context, folder);
        // Both OK and MODIFIED are stored; any other status leaves the saved gameDir unchanged.
        if (result.status == GameInstallValidator.ValidationStatus.OK
                || result.status == GameInstallValidator.ValidationStatus.MODIFIED) {
            context.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit()
                    .putString("gameDir", result.dir.getAbsolutePath()).apply();
            /* refresh the locale when the new install changed the game language */
            String before = LaunchSettings.getGameLanguage(context);
            LocalizedStrings.applyLanguageFromFile(context, result.dir);
            if (!Objects.equals(before, LaunchSettings.getGameLanguage(context)))
                LocaleUtils.refreshIfAuto(context);
        }
        return result;
    }

    /** Saved game directory path, or null. */
    public static String getGameDir(Context context) {
        return context.getSharedPreferences("d2launch", Context.MODE_PRIVATE)
                .getString("gameDir", null);
    }

    /** Saved game directory, or null when unset or no longer present on disk. */
    public static File resolveGameDir(Context context) {
        // Every lookup sets the adopted flag, even when no directory has been saved.
        markAdopted(context);
        String path = getGameDir(context);
        if (path == null) return null;
        File dir = new File(path);
        // A path that no longer names a directory gives null but stays stored in the prefs.
        return dir.isDirectory() ? dir : null;
    }

    /** The saved game directory path when it no longer names a directory on disk, else null. */
    public static String missingPath(Context context) {
        String path = getGameDir(context);
        return path != null && !new File(path).isDirectory() ? path : null;
    }

    /** True when the folder holds game.exe and d2data.mpq, regardless of version. */
    public static boolean hasGameFiles(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return false;
        boolean game_exe = false;
        boolean d2data = false;
        for (File child : children) {
            // Names are compared case-insensitively.
            String name = child.getName().toLowerCase();
            if (name.equals("game.exe")) game_exe = true;
            else if (name.equals("d2data.mpq")) d2data = true;
        }
        return game_exe && d2data;
    }

    /** Human-readable sentence describing a validation result, for toasts. */
    public static String describeStatus(Context context,
                                        GameInstallValidator.ValidationResult result) {
        String detail = result.detail;
        switch (result.status) {
            case OK:
                return context.getString(R.string.game_dir_status_ok);
            case WRONG_VERSION:
                return detail != null
                        ? context.getString(R.string.game_dir_status_wrongversion_detail, detail)
                        : context.getString(R.string.game_dir_status_wrongversion);
            case MODIFIED:
                return context.getString(R.string.game_dir_status_modified, detail);
            case MISSING:
                // A missing d2exp.mpq gets its own message; any other missing file is named
                // through the detail.
                if (detail != null && detail.toLowerCase(java.util.Locale.ROOT).contains("d2exp.mpq")) {
                    return context.getString(R.string.game_dir_status_missing_expansion);
                }
                return context.getString(R.string.game_dir_status_missing_detail, detail);
            case NOT_WRITABLE:
                return context.getString(R.string.game_dir_status_not_writable);
            case NOT_A_GAME_DIR:
            default:
                return context.getString(R.string.game_dir_status_not_a_game_dir);
        }
    }

    /**
     * Resolve a folder from an ACTION_OPEN_DOCUMENT_TREE result, or null
     * when the picked tree can't be mapped to a path.
     */
    public static File getDirFromIntent(Intent data) {
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) return null;
        try {
            // The tree document id is mapped to a path relative to the external storage root; a
            // tree that cannot be mapped gives null.
            String resolved = DocumentPaths.resolveDocumentPath(
                    uri.getAuthority(), DocumentsContract.getTreeDocumentId(uri),
                    Environment.getExternalStorageDirectory().getAbsolutePath());
            if (resolved == null) return null;
            return new File(resolved);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** Folder picker opened at Download/D2Android. */
    public static Intent createOpenTreeIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:Download/D2Android"));
        return intent;
    }

    /** Parses the bundled checksum list once per process. */
    static synchronized Map loadChecksums(Context context) throws IOException {
        // synchronized ensures the list is parsed only once; if opening fails the cache stays
        // null, so a later call tries again.
        if (checksumCache == null) {
            try (InputStream stream = context.getAssets().open("checksums-113d.txt")) {
                checksumCache = GameInstallValidator.parseHashList(stream);
            }
        }
        return checksumCache;
    }

    public static File findInDownloads(String fileName) {
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File d2Android = new File(download, fileName);
        // The folder is returned only when it is a directory that holds both game files.
        return d2Android.isDirectory() && hasGameFiles(d2Android) ? d2Android : null;
    }

}
