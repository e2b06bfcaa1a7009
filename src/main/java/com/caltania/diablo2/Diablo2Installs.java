/*
 * Manages the on-disk state of game installs and the shared installer downloads: choosing a
 * directory, starting, resuming, finishing and deleting installs, and reading the language
 * recorded for each. Most decisions rest on the two marker files and on hasSaves, which keeps any
 * directory holding saves from being emptied or reused. An install starts with beginInstall. Once
 * markInstalled has written its marker and both data archives exist, isInstallComplete holds, and
 * markPassed then clears the in-progress state so isGameInstalled and findGameInstall accept it.
 * It also turns the downloader's window title and the helper's log lines into progress and error
 * results.
 */
package com.caltania.diablo2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs live under rootDir/D2Android/Diablo2 or rootDir/D2Android/Diablo2-N,
 * with the downloaded installers shared under rootDir/D2Android/Installer/{D2,LoD}.
 *
 * An install directory is in progress while it holds a .d2android-installing
 * marker that does not read "passed", and is installed once
 * .d2android-installed exists. The Installer dir keeps a `language` file with
 * the language chosen for the download.
 */
public abstract class Diablo2Installs {
    /**
     * Each code is the locale tag sent in the download URL and stored in language files;
     * languageForLocale matches its leading letters against a Locale's language, and every
     * constant is marked installable.
     */
    public enum Language {
        EN_US("enUS", true),
        DE_DE("deDE", true),
        FR_FR("frFR", true),
        ES_ES("esES", true),
        IT_IT("itIT", true);

        public final String code;
        public final boolean installable;

        Language(String code, boolean installable) {
            this.code = code;
            this.installable = installable;
        }
    }

    /**
     * code is the product value in the download URL; name is the subdirectory under Installer that
     * holds that product's files.
     */
    public enum Product {
        CLASSIC("D2DV", "D2"),
        LOD("D2XP", "LoD");

        public final String code;
        public final String name;

        Product(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    /**
     * The excluded directory, normally the pending install, counts as free only while it can be
     * resumed. Any other path is free if it is missing, is an empty directory, or is an
     * in-progress install without saves; a plain file or an unlistable directory is never free.
     */
    private static boolean isFreeForInstall(File d2, File excluded) {
        if (excluded != null && d2.getAbsoluteFile().equals(excluded.getAbsoluteFile()))
            return isResumable(d2);
        if (!d2.exists())
            return true;
        String[] entries = d2.list();
        return d2.isDirectory() && entries != null &&
            (entries.length == 0 || isInstalling(d2) && !hasSaves(d2));
    }

    /**
     * A null directory or a missing marker means not installing, and a marker that reads exactly
     * passed is treated the same as no marker.
     */
    private static boolean isInstalling(File d2) {
        File marker = d2 != null ? new File(d2, ".d2android-installing") : null;
        return marker != null && marker.isFile() && !isPassedMarker(marker);
    }

    /**
     * Only writes the installed marker with the language code; the in-progress marker stays until
     * markPassed, so isGameInstalled still rejects the directory in between.
     */
    public static void markInstalled(File d2, Language language) throws IOException {
        writeLanguageFile(new File(d2, ".d2android-installed"), language);
    }

    /**
     * Counts the whole tree only while an install is in progress; finished or untouched
     * directories report 0.
     */
    public static long getInstallingSize(File d2) {
        return isInstalling(d2) ? sizeOf(d2) : 0;
    }

    /**
     * Creates D2Android/Installer when needed and overwrites any earlier language file.
     */
    public static void writeInstallerLanguage(File d2Root, Language language) throws IOException {
        File installer = new File(getD2Dir(d2Root), "Installer");
        if (!installer.isDirectory() && !installer.mkdirs())
            throw new IOException("cannot create " + installer);
        writeLanguageFile(new File(installer, "language"), language);
    }

    private static boolean isPassedMarker(File marker) {
        // The length check comes first, so only a six-byte file is read; any other size, or a read
        // error, leaves the directory in progress.
        if (marker.length() != 6)
            return false;
        try {
            return "passed".equals(new String(
                Files.readAllBytes(marker.toPath()), StandardCharsets.US_ASCII));
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Surrounding whitespace is trimmed before the code is matched; a missing file, an unknown
     * code or a read error gives null.
     */
    private static Language readLanguage(File file) {
        if (!file.isFile())
            return null;
        try {
            String code = new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.US_ASCII).trim();
            for (Language language : Language.values())
                if (language.code.equals(code))
                    return language;
        } catch (IOException ignored) {
        }
        return null;
    }

    public static File getD2Dir(File rootDir) {
        return new File(rootDir, "D2Android");
    }

    public static boolean isInstallingWithSaves(File d2) {
        return isInstalling(d2) && hasSaves(d2);
    }

    /**
     * Symbolic links to directories are not descended and count as 0, which keeps the walk inside
     * the tree; unlistable directories also add nothing.
     */
    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        } else if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            long size = 0;
            if (children != null)
                for (File child : children)
                    size += sizeOf(child);
            return size;
        } else {
            return 0;
        }
    }

    public static boolean hasPendingInstall(File rootDir) {
        return isInstalling(rootDir);
    }

    /**
     * Creates or truncates the file; a null language leaves it empty, which readLanguage reads as
     * null while the file still counts as a marker.
     */
    private static void writeLanguageFile(File file, Language language) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file),
                StandardCharsets.US_ASCII)) {
            if (language != null)
                writer.write(language.code);
        }
    }

    private static boolean hasInstalledGame(File rootDir) {
        File[] dirs = getD2Dir(rootDir).listFiles();
        if (dirs != null)
            for (File dir : dirs)
                if (dir.getName().startsWith("Diablo2") && isGameInstalled(dir))
                    return true;
        return false;
    }

    public static boolean isInstallComplete(File d2) {
        // Needs both markers at once, so it holds only between markInstalled and markPassed;
        // Game.exe is not checked here, unlike in isGameInstalled.
        return isInstalling(d2) && new File(d2, ".d2android-installed").isFile() &&
            new File(d2, "d2data.mpq").isFile() && new File(d2, "d2exp.mpq").isFile();
    }

    public static void beginInstall(File d2, Language language) throws IOException {
        // Saves stop the restart with an exception instead of being deleted.
        if (isInstalling(d2) && hasSaves(d2))
            throw new IOException("saves in " + d2 + ", not emptied");
        // Leftover files from an earlier attempt are wiped first, and the new marker is written
        // last so the wipe cannot remove it.
        if (isInstalling(d2))
            deleteContents(d2);
        if (!d2.isDirectory() && !d2.mkdirs())
            throw new IOException("cannot create " + d2);
        writeLanguageFile(new File(d2, ".d2android-installing"), language);
    }

    public static boolean isResumable(File d2) {
        return isInstalling(d2) && !hasSaves(d2);
    }

    /**
     * Example: a German locale has the language de, and deDE starts with de, so DE_DE is chosen.
     * The isEmpty guard matters because every code starts with the empty string; with no language
     * or no match, the first installable constant, EN_US, is returned.
     */
    public static Language languageForLocale(Locale locale) {
        String language = locale != null ? locale.getLanguage() : "";
        for (Language candidate : Language.values())
            if (candidate.installable && candidate.code.startsWith(language) && !language.isEmpty())
                return candidate;
        for (Language candidate : Language.values())
            if (candidate.installable)
                return candidate;
        throw new IllegalStateException("no installable language");
    }

    /**
     * Deletes depth first so that directories are empty before their own delete. Symbolic links
     * are removed as links without touching their targets, failed deletes are ignored, and dir
     * itself is kept.
     */
    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null)
            return;

        for (File child : children) {
            if (child.isDirectory() && !Files.isSymbolicLink(child.toPath()))
                deleteContents(child);
            child.delete();
        }
    }

    public static void deleteAllInstalls(File rootDir) {
        // deleteInstall removes only in-progress installs without saves, so finished games and
        // directories with saves stay; the shared Installer directory is emptied and then removed.
        File[] dirs = getD2Dir(rootDir).listFiles();
        if (dirs != null)
            for (File dir : dirs)
                if (dir.getName().startsWith("Diablo2"))
                    deleteInstall(dir);
        File installer = new File(getD2Dir(rootDir), "Installer");
        deleteContents(installer);
        installer.delete();
    }

    public static boolean deleteInstall(File d2) {
        // Returns false without touching anything for a finished install or one with saves; true
        // means the directory itself was removed.
        if (!isInstalling(d2) || hasSaves(d2))
            return false;
        deleteContents(d2);
        return d2.delete();
    }

    /**
     * Matches titles made of a one- to three-digit number, a percent sign, a hyphen, en dash or em
     * dash, and Blizzard Downloader, with optional spaces between them.
     */
    private static final Pattern PROGRESS_PATTERN =
        Pattern.compile("^\\s*(\\d{1,3})\\s*%\\s*[-\u2013\u2014]\\s*Blizzard Downloader.*");

    public static int parseProgress(String title) {
        if (title == null)
            return -1;
        Matcher matcher = PROGRESS_PATTERN.matcher(title);
        if (!matcher.matches())
            return -1;
        int progress = Integer.parseInt(matcher.group(1));
        // Three digits allow up to 999, so values above 100 give -1, the same result as a title
        // that does not match.
        return progress <= 100 ? progress : -1;
    }

    /** The download host; the installer's setting "installerBaseUrl" replaces it. */
    public static final String DOWNLOAD_BASE = "https://downloader.battle.net";

    public static String buildDownloadUrl(Language language, Product product) {
        return buildDownloadUrl(DOWNLOAD_BASE, language, product);
    }

    /**
     * Example: DE_DE with LOD appends the query os=win&locale=deDE&product=D2XP to base;
     * Locale.ROOT keeps the formatting independent of the device locale.
     */
    public static String buildDownloadUrl(String base, Language language, Product product) {
        if (!language.installable)
            throw new IllegalArgumentException(language.code + " is not available yet");
        return String.format(Locale.ROOT,
            "%s/download/getLegacy?os=win&locale=%s&product=%s",
            base, language.code, product.code);
    }

    /**
     * Returns the first Diablo2 directory, in path order, that has both markers and both data
     * archives and no saves; the excluded directory is allowed only while it can be resumed. Path
     * order compares characters, so Diablo2-10 is checked before Diablo2-2.
     */
    public static File findCompleteInstall(File rootDir, File excluded) {
        File[] dirs = getD2Dir(rootDir).listFiles();
        if (dirs == null)
            return null;
        Arrays.sort(dirs);
        for (File dir : dirs)
            if (dir.getName().startsWith("Diablo2") && (excluded == null ||
                    !dir.getAbsoluteFile().equals(excluded.getAbsoluteFile()) || isResumable(dir)) &&
                    !hasSaves(dir) && isInstallComplete(dir))
                return dir;
        return null;
    }

    /**
     * Same scan as findCompleteInstall, but the excluded directory is skipped outright and only
     * fully finished games count.
     */
    public static File findGameInstall(File rootDir, File excluded) {
        File[] dirs = getD2Dir(rootDir).listFiles();
        if (dirs == null)
            return null;
        Arrays.sort(dirs);
        for (File dir : dirs)
            if (dir.getName().startsWith("Diablo2") &&
                (excluded == null || !dir.getAbsoluteFile().equals(excluded.getAbsoluteFile())) &&
                isGameInstalled(dir))
                return dir;
        return null;
    }

    static boolean isGameInstalled(File d2) {
        // The in-progress marker must be gone or read passed, and the installed marker, Game.exe
        // and both archives must all be regular files.
        return !isInstalling(d2) && new File(d2, ".d2android-installed").isFile() &&
            new File(d2, "Game.exe").isFile() &&
            new File(d2, "d2data.mpq").isFile() && new File(d2, "d2exp.mpq").isFile();
    }

    public static Language readInstalledLanguage(File d2) {
        if (d2 == null)
            return null;
        // The installed marker wins; during an install, the language comes from the in-progress
        // marker instead.
        Language language = readLanguage(new File(d2, ".d2android-installed"));
        return language != null ? language : readLanguage(new File(d2, ".d2android-installing"));
    }

    public static String formatGigabytes(long bytes, Locale locale) {
        // Uses binary gigabytes and truncates instead of rounding: about 1.99 GiB shows as 1.9, a
        // negative size shows as 0.0, and the decimal separator follows locale.
        double gb = Math.max(0, bytes) / (1024.0 * 1024 * 1024);
        return String.format(locale, "%.1f", Math.floor(gb * 10) / 10);
    }

    /**
     * Prefers Diablo2, then tries Diablo2-2, Diablo2-3 and upward, never Diablo2-1, and returns
     * the first free one; the loop stops at the latest at the first missing name other than
     * pending.
     */
    public static File chooseInstallDir(File rootDir, File pending) {
        File defaultDir = getDefaultInstallDir(rootDir);
        if (isFreeForInstall(defaultDir, pending))
            return defaultDir;
        int ordinal = 2;
        while (true) {
            File dir = new File(getD2Dir(rootDir), "Diablo2-" + ordinal);
            if (isFreeForInstall(dir, pending))
                return dir;
            ordinal++;
        }
    }

    public static File getDefaultInstallDir(File rootDir) {
        return new File(getD2Dir(rootDir), "Diablo2");
    }

    public static boolean hasSaves(File d2) {
        // Leans toward having saves: a path that exists but cannot be listed counts, while null or
        // a missing directory does not.
        File[] entries = d2 != null ? d2.listFiles() : null;
        if (entries == null)
            return d2 != null && d2.exists();
        for (File entry : entries)
            if (entry.getName().equalsIgnoreCase("save")) {
                if (!entry.isDirectory() || Files.isSymbolicLink(entry.toPath()))
                    return true;
                String[] saves = entry.list();
                if (saves == null || saves.length > 0)
                    return true;
            }
        return false;
    }

    /**
     * Splits each line on single spaces and uses the second field as the event and the third as
     * its value. wrong-key ends the scan at once; otherwise the last child-ended, pipe- or
     * start-failed line decides. For example, a pipe- event followed by child-ended 0 gives null,
     * while child-ended 3 gives child-ended 3. With no such line, the default message is returned.
     */
    public static String parseHelperLogError(List<String> logLines) {
        String error = "no end in the helper log";
        for (String line : logLines) {
            String[] fields = line.trim().split(" ");
            if (fields.length < 3)
                continue;
            String event = fields[1];
            String value = fields[2];
            if (event.equals("wrong-key"))
                return event;
            else if (event.equals("child-ended"))
                error = value.equals("0") ? null : event + " " + value;
            else if (event.startsWith("pipe-") || event.equals("start-failed"))
                error = event + " " + value;
        }
        return error;
    }

    /**
     * Any progress line returns progress at once. Otherwise the last no-progress or start-menu
     * line is kept, except that dialog-unknown sticks once it appears; the result is null when
     * none of these occur.
     */
    public static String parseHelperProgress(List<String> logLines) {
        String dialog = null;
        for (String line : logLines) {
            String[] fields = line.trim().split(" ");
            if (fields.length < 3)
                continue;
            if (fields[1].equals("progress"))
                return "progress";
            else if (!"dialog-unknown".equals(dialog) &&
                (fields[1].equals("no-progress") || fields[1].equals("start-menu") ||
                    fields[1].equals("dialog-unknown")))
                dialog = fields[1];
        }
        return dialog;
    }

    // When the marker cannot be deleted it is overwritten with "passed",
    // which isInstalling treats like a missing marker.
    public static boolean markPassed(File d2) {
        File marker = new File(d2, ".d2android-installing");
        // A missing marker or a successful delete already counts as success.
        if (!marker.exists() || marker.delete())
            return true;
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(marker),
                StandardCharsets.US_ASCII)) {
            writer.write("passed");
        } catch (IOException ignored) {
            return false;
        }
        // Checks again through isInstalling, so the result is true only if the file now reads
        // passed.
        return !isInstalling(d2);
    }

    public static long getInstallerSize(File d2Root) {
        return sizeOf(new File(getD2Dir(d2Root), "Installer"));
    }

    public static File getInstallerFile(File d2Root, Product product) {
        return new File(new File(getD2Dir(d2Root), "Installer"), product.name);
    }

    /**
     * Files whose lowercased name starts with downloader_ do not count; any other entry in the D2
     * or LoD directory does.
     */
    private static boolean hasDownloadedFiles(File d2Root) {
        for (Product product : Product.values()) {
            String[] installerFiles = getInstallerFile(d2Root, product).list();
            if (installerFiles != null)
                for (String file : installerFiles)
                    if (!file.toLowerCase(Locale.ROOT).startsWith("downloader_"))
                        return true;
        }
        return false;
    }

    public static Language readInstallerLanguage(File d2Root) {
        // The stored language is reported only when downloaded files exist, so a language file
        // alone gives null.
        if (!hasDownloadedFiles(d2Root))
            return null;
        return readLanguage(new File(new File(getD2Dir(d2Root), "Installer"), "language"));
    }

    /**
     * True when any Diablo2 directory can be resumed, or when downloads exist but no directory
     * holds a finished game.
     */
    public static boolean needsInstallOrResume(File rootDir) {
        File[] dirs = getD2Dir(rootDir).listFiles();
        if (dirs != null)
            for (File dir : dirs)
                if (dir.getName().startsWith("Diablo2") && isInstalling(dir) && !hasSaves(dir))
                    return true;
        return hasDownloadedFiles(rootDir) && !hasInstalledGame(rootDir);
    }
}
