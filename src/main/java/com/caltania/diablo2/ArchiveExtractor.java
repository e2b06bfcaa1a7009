/*
 * Turns a zip or 7z game package into an extraction plan and then writes the planned files to
 * disk. listEntries detects the format from its magic bytes and reads each directory record into
 * an EntryInfo, with a whole-archive ratio check for 7z. buildPlan validates and normalizes those
 * records, unifies path casing, picks the game root with findRootPrefix and maps original entry
 * names to root-relative paths. extract then reopens the archive and copies only mapped entries
 * through copyEntry. Library and read failures are turned into ArchiveException carrying an
 * ErrorCode, so a bad archive can be told apart from other IO errors.
 */
package com.caltania.diablo2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.MemoryLimitException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZFileOptions;

/**
 * Reads a game package — zip or 7z — off its embedded directory, validates every
 * entry against a conservative path policy, locates the D2 root, and extracts only
 * that subtree.
 */
public abstract class ArchiveExtractor {

    public enum ErrorCode {
        NOT_AN_ARCHIVE, BROKEN, UNSAFE_PATH, LINK, DUPLICATE, TOO_MANY, TOO_LARGE,
        BOMB, NO_GAME_FILES, AMBIGUOUS, CODE, NO_SPACE,
    }

    /**
     * Subclass of IOException so it passes through the same throws clauses; the catch blocks in
     * listEntries and extract rethrow it first so it is not rewrapped as BROKEN.
     */
    public static final class ArchiveException extends IOException {
        public final ErrorCode code;
        public final String detail;

        public ArchiveException(ErrorCode code, String detail) {
            // The message is the code name, followed by ": detail" only when a detail is given,
            // e.g. "LINK: dir/file".
            super(code + (detail != null ? ": " + detail : ""));
            this.code = code;
            this.detail = detail;
        }
    }

    /** One embedded directory record, reduced to what validation needs. */
    public static final class EntryInfo {
        final String path;
        final boolean directory;
        final boolean link;
        /**
         * Uncompressed size as reported by the archive; ZipEntry reports -1 when unknown, which
         * buildPlan rejects as TOO_LARGE.
         */
        final long size;
        /**
         * For 7z this is not a real packed size: listEntries sets it to the size itself above
         * 1,000,000 bytes and to 1 otherwise, so the per-entry ratio check in buildPlan always
         * passes for 7z.
         */
        final long packedSize;

        public EntryInfo(String path, long size, long packedSize, boolean directory, boolean symlink) {
            this.path = path;
            this.size = size;
            this.packedSize = packedSize;
            this.directory = directory;
            this.link = symlink;
        }
    }

    /**
     * Matched as lowercase suffixes of root-relative paths; a single match anywhere inside the
     * root aborts the whole plan with CODE.
     */
    static final String[] EXECUTABLE_EXTENSIONS = new String[] {
        ".dll", ".exe", ".asi", ".bat", ".cmd", ".com", ".scr", ".ps1", ".vbs",
        ".js", ".msi", ".sys", ".drv", ".ocx", ".cpl",
    };

    /** Result of inspecting the archive. */
    public static final class ExtractionPlan {
        public final String rootPrefix;
        /**
         * Keys are the archive's original entry names and values are case-unified paths relative
         * to the root; insertion order is kept, so zip extraction follows the plan order.
         */
        public final Map<String, String> pathMap;
        /**
         * Counts only files inside the root, not the whole archive.
         */
        public final long totalSize;
        public final boolean hasDataDir;
        public final boolean hasExcelTxt;
        public final boolean hasInventory;
        /**
         * Number of files that fall outside the root and are left out.
         */
        public final int skippedCount;

        ExtractionPlan(String rootPrefix, Map<String, String> map, long totalSize, boolean hasExcelTxt, boolean hasDataDir, boolean hasInventory, int skippedCount) {
            this.rootPrefix = rootPrefix;
            this.pathMap = Collections.unmodifiableMap(map);
            this.totalSize = totalSize;
            this.hasExcelTxt = hasExcelTxt;
            this.hasDataDir = hasDataDir;
            this.hasInventory = hasInventory;
            this.skippedCount = skippedCount;
        }
    }

    /** Validates all entries and computes the extraction plan. Throws on any policy violation. */
    public static ExtractionPlan buildPlan(List<EntryInfo> entries) throws ArchiveException {
        // Keyed by lowercase path, with a trailing "/" for directories, so a file and a directory
        // of the same name use different keys.
        Map<String, String> planned = new HashMap<>();
        List<String[]> normalized = new ArrayList<>();
        long total = 0;

        for (EntryInfo entry : entries) {
            if (entry.link) throw new ArchiveException(ErrorCode.LINK, entry.path);
            String clean = normalizePath(entry.path);
            String key = clean.toLowerCase(Locale.ROOT) + (entry.directory ? "/" : "");
            // Repeated directory records are tolerated; only a repeated file key (after case
            // folding) is a duplicate.
            String collision = planned.put(key, clean);
            if (collision != null && !entry.directory) throw new ArchiveException(ErrorCode.DUPLICATE, entry.path);
            if (entry.directory) continue;
            // A file must not share its path with a directory listed before it.
            if (planned.containsKey(clean.toLowerCase(Locale.ROOT) + "/")) {
                throw new ArchiveException(ErrorCode.DUPLICATE, entry.path);
            }

            // Caps the plan at 50,000 files; directories are not counted.
            if (normalized.size() >= 50_000) throw new ArchiveException(ErrorCode.TOO_MANY, null);
            if (entry.size < 0 || entry.size > 2_000_000_000L)
                throw new ArchiveException(ErrorCode.TOO_LARGE, entry.path);
            // Each size is at most 2,000,000,000, so the running total cannot overflow before the
            // 4,000,000,000 limit stops it.
            total += entry.size;
            if (total > 4_000_000_000L) throw new ArchiveException(ErrorCode.TOO_LARGE, null);
            // Only entries over 1,000,000 bytes are ratio-checked, e.g. 300,000,000 bytes packed
            // into 1,000,000 gives 300 > 200 and is rejected as BOMB.
            if (entry.size > 1_000_000 && (entry.packedSize <= 0 || entry.size / entry.packedSize > 200))
                throw new ArchiveException(ErrorCode.BOMB, entry.path);
            // Pairs the original entry name with its cleaned path; the second slot is rewritten to
            // the case-unified form below.
            normalized.add(new String[] {entry.path, clean});
        }

        Set<String> lowerPaths = new HashSet<>();
        for (String[] e : normalized) lowerPaths.add(e[1].toLowerCase(Locale.ROOT));
        for (String[] e : normalized) {
            String lower = e[1].toLowerCase(Locale.ROOT);
            // A file nested under a path that is itself a file cannot be extracted.
            for (int slash = lower.indexOf('/'); slash > 0; slash = lower.indexOf('/', slash + 1)) {
                if (lowerPaths.contains(lower.substring(0, slash))) {
                    throw new ArchiveException(ErrorCode.DUPLICATE, e[0]);
                }
            }
        }

        // Unify the on-disk casing to the first spelling seen, so a mixed-case
        // archive like "Data/Global/..." lands in one directory on disk.
        Map<String, String> casingTree = new HashMap<>();
        for (String[] e : normalized) {
            String[] segments = e[1].split("/");
            StringBuilder lower = new StringBuilder();
            StringBuilder canonical = new StringBuilder();
            for (int i = 0; i < segments.length; i++) {
                if (i > 0) {
                    lower.append('/');
                    canonical.append('/');
                }
                lower.append(segments[i].toLowerCase(Locale.ROOT));
                if (i == segments.length - 1) {
                    // The last segment keeps its own spelling; only parent directories are
                    // unified.
                    canonical.append(segments[i]);
                    continue;
                }
                String first = casingTree.get(lower.toString());
                if (first == null) {
                    first = segments[i];
                    casingTree.put(lower.toString(), first);
                }
                // E.g. after "Data/Global/a.txt", a later "data/global/b.txt" becomes
                // "Data/Global/b.txt".
                canonical.append(first);
            }
            e[1] = canonical.toString();
        }

        String root = findRootPrefix(normalized);
        Map<String, String> pathMap = new LinkedHashMap<>();
        boolean hasData = false;
        boolean hasExcel = false;
        boolean hasInventory = false;
        int skipped = 0;
        // Sizes are looked up by original entry name, because pathMap keys are original names too.
        Map<String, Long> planSize = new HashMap<>();
        for (EntryInfo e : entries) {
            if (!e.directory) planSize.put(e.path, e.size);
        }
        long planTotal = 0;
        for (String[] e : normalized) {
            // Compared case-insensitively; an empty root, from game files at the top level,
            // accepts every entry.
            if (!e[1].toLowerCase(Locale.ROOT).startsWith(root.toLowerCase(Locale.ROOT))) {
                skipped++;
                continue;
            }
            // Cuts by length: the root's characters match this path's prefix after casing
            // unification, so only the root itself is removed.
            String relative = e[1].substring(root.length());
            if (hasExecutableExtension(relative)) throw new ArchiveException(ErrorCode.CODE, relative);
            pathMap.put(e[0], relative);
            planTotal += planSize.get(e[0]);
            String lower = relative.toLowerCase(Locale.ROOT);
            if (lower.startsWith("data/")) hasData = true;
            if (lower.startsWith("data/global/excel/") && lower.endsWith(".txt")) hasExcel = true;
            if (lower.equals("data/global/excel/inventory.txt") || lower.equals("data/global/excel/inventory.bin")) hasInventory = true;
        }
        return new ExtractionPlan(root, pathMap, planTotal, hasExcel, hasData, hasInventory, skipped);
    }

    /** Zip-slip guard: rejects absolute paths, drive letters, reserved characters and traversal. */
    static String normalizePath(String raw) throws ArchiveException {
        // A null or empty name is rejected outright rather than resolved to the destination
        // directory itself.
        if (raw == null || raw.isEmpty()) throw new ArchiveException(ErrorCode.UNSAFE_PATH, String.valueOf(raw));
        // Backslashes count as separators, so a Windows-style "..\\x" is caught by the traversal
        // check.
        String path = raw.replace('\\', '/');
        // Rejects a leading slash and any drive-letter form such as "C:x" or "C:/x".
        if (path.startsWith("/") || (path.length() > 1 && path.charAt(1) == ':')) {
            throw new ArchiveException(ErrorCode.UNSAFE_PATH, raw);
        }
        StringBuilder clean = new StringBuilder();
        for (String segment : path.split("/")) {
            // Empty and "." segments are dropped, so "a//./b" becomes "a/b".
            if (segment.isEmpty() || segment.equals(".")) continue;
            if (segment.equals("..")) throw new ArchiveException(ErrorCode.UNSAFE_PATH, raw);
            for (int i = 0; i < segment.length(); i++) {
                char c = segment.charAt(i);
                // Rejects control characters, DEL and the characters Windows forbids in file
                // names.
                if (c < 0x20 || c == 0x7F || c == ':' || c == '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|') {
                    throw new ArchiveException(ErrorCode.UNSAFE_PATH, raw);
                }
            }
            // Windows strips trailing dots and spaces from names, which could merge two distinct
            // entries on disk.
            if (segment.endsWith(".") || segment.endsWith(" ")) {
                throw new ArchiveException(ErrorCode.UNSAFE_PATH, raw);
            }
            if (clean.length() > 0) clean.append('/');
            clean.append(segment);
        }
        // A name made only of separators and dots, such as "./", leaves nothing to extract.
        if (clean.length() == 0) throw new ArchiveException(ErrorCode.UNSAFE_PATH, raw);
        return clean.toString();
    }

    static boolean hasExecutableExtension(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        for (String ext : EXECUTABLE_EXTENSIONS) {
            if (lower.endsWith(ext)) return true;
        }
        return false;
    }

    // Detects the format from the file's magic bytes; null if it is neither zip nor 7z.
    public static String detectFormat(File file) throws IOException {
        // Six bytes cover the longer of the two signatures; a file shorter than that is treated as
        // neither format.
        byte[] head = new byte[6];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.length() < head.length) return null;
            in.readFully(head);
        }
        // Zip local file header signature, "PK" followed by bytes 3 and 4.
        if (head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) return "zip";
        // The six-byte 7z signature.
        if (head[0] == '7' && head[1] == 'z' && (head[2] & 0xFF) == 0xBC
                && (head[3] & 0xFF) == 0xAF && head[4] == 0x27 && head[5] == 0x1C) return "7z";
        return null;
    }

    /**
     * Reads only the archive directory; no entry data is decompressed here.
     */
    public static List<EntryInfo> listEntries(File file) throws IOException {
        String format = detectFormat(file);
        if (format == null) throw new ArchiveException(ErrorCode.NOT_AN_ARCHIVE, null);
        List<EntryInfo> entries = new ArrayList<>();
        try {
            if (format.equals("zip")) {
                try (ZipFile zip = new ZipFile(file)) {
                    Enumeration<? extends ZipEntry> it = zip.entries();
                    while (it.hasMoreElements()) {
                        ZipEntry entry = it.nextElement();
                        entries.add(new EntryInfo(entry.getName(), entry.getSize(), entry.getCompressedSize(), entry.isDirectory(), false));
                    }
                }
            } else {
                try (SevenZFile sevenZ = new SevenZFile(file, sevenZOptions())) {
                    long unpacked = 0;
                    for (SevenZArchiveEntry entry : sevenZ.getEntries()) {
                        // A link is either a Windows reparse point (attribute 0x400) or a record
                        // whose high 16 attribute bits hold a Unix mode of type symbolic link
                        // (0xA000).
                        boolean link = entry.getHasWindowsAttributes()
                            && (entry.getWindowsAttributes() & 0x400) != 0
                            || entry.getHasWindowsAttributes() && (entry.getWindowsAttributes() >>> 16 & 0xF000) == 0xA000;
                        // 7z has no per-entry packed size here; the whole-archive ratio below covers it.
                        entries.add(new EntryInfo(entry.getName(), entry.getSize(), entry.getSize() > 1_000_000 ? entry.getSize() : 1, entry.isDirectory(), link));
                        // Negative, unknown sizes add nothing to the total.
                        if (!entry.isDirectory()) unpacked += Math.max(0, entry.getSize());
                    }
                    // E.g. 500,000,000 unpacked bytes from a 2,000,000-byte file is a ratio of 250
                    // > 200, so BOMB; the max guards against dividing by zero.
                    if (unpacked > 1_000_000 && unpacked / Math.max(1, file.length()) > 200) {
                        throw new ArchiveException(ErrorCode.BOMB, null);
                    }
                }
            }
        } catch (ArchiveException e) {
            throw e;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            throw wrapException(e);
        }
        return entries;
    }

    /**
     * Collects, within the first three path levels, every directory holding a "data"
     * folder or an .mpq file, and returns the shortest of them. Every other such
     * directory must lie below it.
     */
    static String findRootPrefix(List<String[]> entries) throws ArchiveException {
        Set<String> rootedDirs = new HashSet<>();
        for (String[] e : entries) {
            String lower = e[1].toLowerCase(Locale.ROOT);
            String[] parts = lower.split("/");
            for (int i = 0; i < parts.length && i <= 2; i++) {
                // A "data" segment counts only when something lies beneath it; an .mpq counts only
                // as the final, file segment.
                boolean atMpqDir = (parts.length > i + 1 && parts[i].equals("data"))
                    || (parts.length == i + 1 && parts[i].endsWith(".mpq"));
                if (atMpqDir) {
                    StringBuilder prefix = new StringBuilder();
                    // The prefix is rebuilt from the original-case segments, e.g.
                    // "Game/Data/x.txt" yields "Game/" and "d2.mpq" yields "".
                    String[] orig = e[1].split("/");
                    for (int j = 0; j < i; j++) {
                        prefix.append(orig[j]);
                        prefix.append('/');
                    }
                    rootedDirs.add(prefix.toString());
                    // Only the first qualifying level of each path counts, so "Game/data/data/x"
                    // contributes "Game/" alone.
                    break;
                }
            }
        }
        if (rootedDirs.isEmpty()) throw new ArchiveException(ErrorCode.NO_GAME_FILES, null);
        String shallowest = null;
        for (String dir : rootedDirs) {
            // Equal-length candidates are tied; whichever comes first in set order wins, and the
            // others then fail the check below unless they are identical.
            if (shallowest == null || dir.length() < shallowest.length()) shallowest = dir;
        }
        for (String dir : rootedDirs) {
            // E.g. "A/" and "B/" both holding data folders give AMBIGUOUS, while "" and "A/"
            // resolve to "".
            if (!dir.toLowerCase(Locale.ROOT).startsWith(shallowest.toLowerCase(Locale.ROOT)))
                throw new ArchiveException(ErrorCode.AMBIGUOUS, dir);
        }
        return shallowest;
    }

    private static ArchiveException wrapException(Throwable e) {
        // Hitting the memory limit counts as too large; anything else as a broken archive.
        ArchiveException result = new ArchiveException(e instanceof MemoryLimitException ? ErrorCode.TOO_LARGE : ErrorCode.BROKEN, null);
        // The fresh exception has no cause yet, so initCause can attach the original failure.
        result.initCause(e);
        return result;
    }

    private static SevenZFileOptions sevenZOptions() {
        // Caps 7z decoder memory at 81,920 KB; going over it raises MemoryLimitException, which
        // wrapException maps to TOO_LARGE.
        return SevenZFileOptions.builder().withMaxMemoryLimitInKb(81920).build();
    }

    public interface ProgressListener {
        void onProgress(long writtenBytes);
    }

    /** Extracts the planned subtree into destDir. destDir must not already exist. */
    public static void extract(File file, ExtractionPlan plan, File destDir, ProgressListener progress) throws IOException {
        // Refusing an existing directory means files from an earlier run are never mixed with or
        // overwritten by this one.
        if (destDir.exists()) {
            throw new IOException("exists: " + destDir);
        }
        if (!destDir.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        // A one-element array so copyEntry can add to a running byte count shared across all
        // entries.
        long[] written = {0};
        try {
            // The format is detected again from the file, so the plan must come from this same
            // file; anything other than zip is opened as 7z.
            if ("zip".equals(detectFormat(file))) {
                try (ZipFile zip = new ZipFile(file)) {
                    for (Map.Entry<String, String> mapping : plan.pathMap.entrySet()) {
                        ZipEntry entry = zip.getEntry(mapping.getKey());
                        // An entry present when the plan was built but missing now counts as a
                        // broken archive.
                        if (entry == null) throw new ArchiveException(ErrorCode.BROKEN, mapping.getKey());
                        CRC32 crc = new CRC32();
                        try (InputStream in = new CheckedInputStream(zip.getInputStream(entry), crc)) {
                            copyEntry(in, new File(destDir, mapping.getValue()), entry.getSize(), written, progress);
                        }
                        // The checksum is compared only after the stream is fully read and closed;
                        // -1 means the zip stored no CRC.
                        if (entry.getCrc() != -1 && crc.getValue() != entry.getCrc()) throw new ArchiveException(ErrorCode.BROKEN, mapping.getKey());
                    }
                }
            } else {
                try (SevenZFile sevenZ = new SevenZFile(file, sevenZOptions())) {
                    SevenZArchiveEntry entry;
                    // 7z is read in archive order, one entry after another, and only entries named
                    // in the plan are written.
                    while ((entry = sevenZ.getNextEntry()) != null) {
                        if (entry.isDirectory()) continue;
                        String target = plan.pathMap.get(entry.getName());
                        if (target == null) continue;
                        copyEntry(new ArchiveStream(sevenZ), new File(destDir, target), entry.getSize(), written, progress);
                    }
                }
            }
        } catch (ArchiveException e) {
            throw e;
        } catch (MemoryLimitException | RuntimeException | OutOfMemoryError e) {
            throw wrapException(e);
        }
    }

    /**
     * Copies one entry and requires exactly size bytes, adding each chunk to written[0] and
     * reporting that running total.
     */
    private static void copyEntry(InputStream in, File destFile, long size, long[] written, ProgressListener progress) throws IOException {
        File parent = destFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        byte[] buf = new byte[65536];
        try (FileOutputStream out = new FileOutputStream(destFile)) {
            int n;
            while ((n = read(in, buf)) > 0) {
                // More bytes than declared, e.g. a 100,000-byte entry that still yields data after
                // 65,536 + 34,464 bytes, is BROKEN because the remaining size is then 0.
                if (n > size) throw new ArchiveException(ErrorCode.BROKEN, destFile.getName());
                out.write(buf, 0, n);
                size -= n;
                written[0] += n;
                if (progress != null) progress.onProgress(written[0]);
            }
        }
        // Fewer bytes than declared means truncated data.
        if (size != 0) throw new ArchiveException(ErrorCode.BROKEN, destFile.getName());
    }

    /** A read of the archive data that fails, such as corrupt data or a failed checksum, is BROKEN. */
    private static int read(InputStream in, byte[] buf) throws ArchiveException {
        // Only reads are wrapped; write failures on the output file stay plain IOExceptions.
        try {
            return in.read(buf);
        } catch (IOException e) {
            throw wrapException(e);
        }
    }

    /** Exposes reads of the current 7z entry as an InputStream. */
    private static final class ArchiveStream extends InputStream {
        private final SevenZFile archive;

        ArchiveStream(SevenZFile archive) { this.archive = archive; }
        /**
         * Reads from SevenZFile return data of the entry most recently opened by getNextEntry, so
         * this stream is valid only until the next call.
         */
        @Override public int read() throws IOException { return archive.read(); }
        @Override public int read(byte[] b, int off, int len) throws IOException { return archive.read(b, off, len); }
    }
}
