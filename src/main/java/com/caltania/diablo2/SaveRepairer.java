package com.caltania.diablo2;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Repairs a save folder: finishes or discards repairs that were cut off,
 * renames .d2~/.ss~ stashes to .d2x/.sss when no such file exists, and
 * restores characters whose .d2s is invalid from the newest matching
 * backup\&lt;name&gt;_&lt;timestamp&gt; entry. A file that gets replaced is
 * first copied aside as &lt;name&gt;.unterbrochen-&lt;timestamp&gt;, and the
 * new content is renamed in from a copy.
 */
public abstract class SaveRepairer {
    /** Logged outcomes; also kept until taken with takePendingResults. */
    public enum ResultStatus {
        STASH_RENAMED,
        SHARED_STASH_RENAMED,
        /** source: the backup folder timestamp. */
        CHARACTER_RESTORED,
        CHARACTER_BROKEN,
        /** The backup is, or may be, hardcore; nothing was restored. */
        CHARACTER_HARDCORE
    }

    /**
     * For the stash outcomes, character holds the renamed file's name, such as "<stem>.d2x".
     */
    public static final class SaveResult {
        public final ResultStatus status;
        public final String character;
        /** Backup folder timestamp, else null. */
        public final String source;
        /** Absolute path of the backup entry left untouched for CHARACTER_HARDCORE, else null. */
        public final String path;

        SaveResult(ResultStatus status, String character, String source) {
            this(status, character, source, null);
        }

        SaveResult(ResultStatus status, String character, String source, String path) {
            this.status = status;
            this.character = character;
            this.source = source;
            this.path = path;
        }

        @Override
        public String toString() {
            return status + " " + character
                    + (source != null ? " from " + source : "")
                    + (path != null ? " (" + path + ")" : "");
        }
    }

    /**
     * Suffix of the copy kept of a file before it is replaced; the scan stamp follows it.
     */
    private static final String SHADOW_SUFFIX = ".unterbrochen-";
    /**
     * Name, underscore, 8 digits, underscore, 6 digits. The greedy first group keeps inner
     * underscores: "A_B_12345678_123456" gives "A_B" and "12345678_123456".
     */
    private static final Pattern backupPattern =
            Pattern.compile("(.+)_(\\d{8}_\\d{6})");

    /**
     * Guarded by the class lock; only the two static synchronized methods touch it.
     */
    private static List pendingResults = new ArrayList<>();

    /**
     * Flushed and synced before closing, so a later rename moves in data already on disk. The
     * modification time is copied too.
     */
    private static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
            out.getFD().sync();
        }
        target.setLastModified(source.lastModified());
    }

    /**
     * relative is compared with single names, so only a direct child is found regardless of case.
     * Null when nothing matches or dir cannot be listed.
     */
    private static File findFileIgnoreCase(File dir, String relative) {
        File exact = new File(dir, relative);
        if (exact.exists()) return exact;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().equalsIgnoreCase(relative)) return file;
            }
        }
        return null;
    }

    /**
     * A leftover repair copy is moved in when its target is missing and
     * either a shadow copy of the target exists or the copy is a valid
     * .d2s; otherwise it is deleted.
     */
    private static void resolveStaleRepair(File dir, File stale, String targetName) {
        File existing = findFileIgnoreCase(dir, targetName);
        boolean looksLikeRepairResult = false;
        String[] companionList = dir.list();
        if (companionList != null) {
            for (String companion : companionList) {
                // Case-insensitive prefix test for "<target>.unterbrochen-", a copy made before
                // the target was replaced.
                if (companion.regionMatches(
                        true,
                        0,
                        targetName + SHADOW_SUFFIX,
                        0,
                        targetName.length() + SHADOW_SUFFIX.length())) {
                    looksLikeRepairResult = true;
                }
            }
        }
        boolean isCharacterSave = targetName.toLowerCase(Locale.ROOT).endsWith(".d2s");
        // && binds tighter than ||, so a valid .d2s qualifies even without a copy. An existing
        // target always wins, and the leftover is deleted.
        if (existing == null
                && (looksLikeRepairResult || isCharacterSave && D2SaveFiles.isValidSaveFile(stale))) {
            File target = new File(dir, targetName);
            if (stale.renameTo(target)) {
                Log.w("D2Saves", "moved in " + targetName + " left by a repair cut off");
            } else {
                Log.w("D2Saves", "cannot move in " + stale.getName());
            }
        } else if (!stale.delete()) {
            Log.w("D2Saves", "cannot delete " + stale.getName());
        }
    }

    /**
     * Copies the repaired file to a .d2android-repair file beside its
     * target, copies an existing target aside with the shadow suffix, then
     * renames the copy over the target.
     */
    private static void moveRepairedIn(File savesRoot, File repaired, String stamp)
            throws IOException {
        // The live file's spelling is kept when it differs only in case.
        File liveFile = findFileIgnoreCase(savesRoot, repaired.getName());
        File target = liveFile != null ? liveFile : new File(savesRoot, repaired.getName());
        File shadow = new File(savesRoot, target.getName() + ".d2android-repair");
        // Copied, not moved, so the backup entry keeps its file.
        copyFile(repaired, shadow);
        if (liveFile != null) {
            // The current content is kept under the scan stamp before it is replaced.
            copyFile(liveFile, new File(savesRoot, liveFile.getName() + SHADOW_SUFFIX + stamp));
        }
        // A same-directory rename leaves the target with either the old content or all of the new.
        // If the retry fails after the delete, the .d2android-repair file stays for the next scan
        // to move in.
        if (!shadow.renameTo(target)) {
            // Rename failed: delete the target and try once more.
            if (!target.delete() || !shadow.renameTo(target)) {
                throw new IOException("cannot move in " + target.getName());
            }
        }
    }

    private static SaveResult restoreCharacter(File savesRoot, String character, String stamp) {
        File backupRoot = findFileIgnoreCase(savesRoot, "backup");
        File[] entries = backupRoot != null ? backupRoot.listFiles() : null;
        // A missing or unreadable backup folder is reported as broken.
        if (entries == null) return new SaveResult(ResultStatus.CHARACTER_BROKEN, character, null);

        List<String> candidates = new ArrayList<>();
        // Newest timestamp across all backup folders, of any character. The fixed-width digits
        // compare as strings in time order.
        String newestStamp = "";
        for (File entry : entries) {
            Matcher m = backupPattern.matcher(entry.getName());
            if (!entry.isDirectory() || !m.matches()) continue;
            if (m.group(2).compareTo(newestStamp) > 0) newestStamp = m.group(2);
            if (m.group(1).equalsIgnoreCase(character)) {
                // Kept as "timestamp\nfolder" so a plain string sort orders by timestamp. The
                // timestamp holds no '\n', so the first one splits the two parts.
                candidates.add(m.group(2) + "\n" + entry.getName());
            }
        }
        // Newest backup first: entries are keyed by their timestamp.
        Collections.sort(candidates, Collections.reverseOrder());

        for (String candidate : candidates) {
            String timestamp = candidate.substring(0, candidate.indexOf('\n'));
            File backupDir =
                    new File(backupRoot, candidate.substring(candidate.indexOf('\n') + 1));
            File backupSave = findFileIgnoreCase(backupDir, character + ".d2s");
            // Older backups are tried until one has a valid .d2s.
            if (backupSave == null || !D2SaveFiles.isValidSaveFile(backupSave)) continue;
            // Unless the backup is known not to be hardcore, it is left alone and reported.
            if (!Boolean.FALSE.equals(SaveFiles.readHardcoreFlag(backupDir, character))) {
                return new SaveResult(
                        ResultStatus.CHARACTER_HARDCORE, character, timestamp, backupDir.getAbsolutePath());
            }

            // Shared stash files are only taken from the newest backup overall.
            boolean isLatestBackup = timestamp.equals(newestStamp);
            try {
                File[] backupFiles = backupDir.listFiles();
                // An unlistable folder moves on to the next older candidate.
                if (backupFiles == null) continue;
                List<File> toRestore = new ArrayList<>();
                for (File backupFile : backupFiles) {
                    String lower = backupFile.getName().toLowerCase(Locale.ROOT);
                    boolean ownFile = lower.startsWith(character.toLowerCase(Locale.ROOT) + ".")
                            && D2SaveFiles.isSaveFileName(backupFile.getName());
                    // Own files are always taken, and .sss only from the newest backup. The .d2s
                    // is left out here and added below.
                    if (backupFile.isFile() && (ownFile || isLatestBackup && lower.endsWith(".sss"))
                            && !backupFile.getName().equalsIgnoreCase(backupSave.getName())) {
                        toRestore.add(backupFile);
                    }
                }
                // The .d2s itself goes in last.
                toRestore.add(backupSave);
                // The .d2s goes last so the character reads as valid only after its other files
                // are in. If a move fails midway, files already moved stay and no older backup is
                // tried.
                for (File restored : toRestore) {
                    moveRepairedIn(savesRoot, restored, stamp);
                }
                return new SaveResult(ResultStatus.CHARACTER_RESTORED, character, timestamp);
            } catch (IOException e) {
                Log.w("D2Saves", "restoring " + character + " from " + backupDir.getName() + " failed", e);
                return new SaveResult(ResultStatus.CHARACTER_BROKEN, character, null);
            }
        }
        return new SaveResult(ResultStatus.CHARACTER_BROKEN, character, null);
    }

    /** Entry point: leftover repairs first, then the stash renames, then
     *  invalid characters restored from backups. */
    public static synchronized List scanSaves(File base) {
        List<SaveResult> results = new ArrayList<>();
        File[] files = base != null ? base.listFiles() : null;
        if (files == null) return results;
        // Sorted so files are always handled in the same order.
        Arrays.sort(files);
        // One stamp per scan, so all copies made in one run share a suffix. The hyphen form
        // differs from the backup folders' underscore form.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());

        for (File file : files) {
            String atomicMoveName = file.getName();

            if (!file.isFile()
                    || !atomicMoveName.endsWith(".d2android-repair")) continue;
            // Leftovers of a cut-off moveRepairedIn are settled before anything else reads the
            // folder.
            resolveStaleRepair(
                    base,
                    file,
                    atomicMoveName.substring(
                            0,
                            atomicMoveName.length()
                                    - ".d2android-repair".length()));
        }

        // List again: leftover repairs may have been moved in or deleted.
        File[] current = base.listFiles();
        if (current == null) return results;
        Arrays.sort(current);

        for (File file : current) {
            String lower = file.getName().toLowerCase(Locale.ROOT);
            if (!file.isFile() || (!lower.endsWith(".d2~") && !lower.endsWith(".ss~"))) continue;
            // ".d2~" and ".ss~" are both 4 characters.
            String stem = file.getName().substring(0, file.getName().length() - 4);
            boolean shared = lower.endsWith(".ss~");
            // Any case variant of the target blocks the rename, so an existing stash is never
            // overwritten.
            if (findFileIgnoreCase(base, stem + (shared ? ".sss" : ".d2x")) != null) continue;
            File target = new File(base, stem + (shared ? ".sss" : ".d2x"));
            if (file.renameTo(target)) {
                results.add(new SaveResult(
                        shared ? ResultStatus.SHARED_STASH_RENAMED : ResultStatus.STASH_RENAMED,
                        target.getName(),
                        null));
            } else {
                Log.w("D2Saves", "cannot rename " + file.getName());
            }
        }

        for (File file : current) {
            String filename = file.getName();

            // Only .d2s files that fail the check; the name without ".d2s" is the character.
            if (!file.isFile()
                    || !filename.toLowerCase(Locale.ROOT).endsWith(".d2s")
                    || D2SaveFiles.isValidSaveFile(file)) continue;
            results.add(restoreCharacter(
                            base, filename.substring(0, filename.length() - 4), stamp));
        }

        for (SaveResult result : results) Log.w("D2Saves", String.valueOf(result));
        // Results are returned and also kept for takePendingResults.
        pendingResults.addAll(results);
        return results;
    }

    /**
     * Hands over everything collected and starts an empty list, so each result is taken once.
     */
    public static synchronized List takePendingResults() {
        List pending = pendingResults;
        pendingResults = new ArrayList<>();
        return pending;
    }
}
