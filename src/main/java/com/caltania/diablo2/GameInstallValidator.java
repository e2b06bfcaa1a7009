package com.caltania.diablo2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Verifies that a selected folder is a Diablo II 1.13d install.
 *
 *  - Game.exe must hash to a known SHA-256, or its PE file version must
 *    normalise to "1.13d".
 *  - Each known D2 file with a pinned SHA-256 must match it.
 *  - The skipped files (D2VidTst.exe, d2video.mpq) are not checked for presence.
 *  - The install dir must contain a writable save/ directory (optional).
 *
 * The PE file version is read from Game.exe's VS_FIXEDFILEINFO.
 */
public final class GameInstallValidator {

    /** D2 files whose hashes are compared, Game.exe first. */
    static final String[] KNOWN_FILES = {
        "Game.exe",      "Bnclient.dll", "D2CMP.dll",     "D2Client.dll",   "D2Common.dll",
        "D2DDraw.dll",   "D2Direct3D.dll", "D2Game.dll",  "D2Gdi.dll",      "D2Glide.dll",
        "D2Lang.dll",    "D2Launch.dll", "D2MCPClient.dll", "D2Multi.dll",  "D2Net.dll",
        "D2Win.dll",     "D2gfx.dll",    "D2sound.dll",   "Fog.dll",        "Storm.dll",
    };

    /** Files that are not required to be present. */
    static final String[] SKIPPED_FILES = {
        "D2VidTst.exe",
        "d2video.mpq",
    };

    /** Status of a folder validation. */
    public enum ValidationStatus {
        OK,
        NOT_A_GAME_DIR,
        WRONG_VERSION,   // Game.exe hash unknown and its version is not 1.13d
        MODIFIED,        // one or more known files differ from their pinned hash
        MISSING,         // one or more known files absent or empty
        NOT_WRITABLE,
    }

    /** Outcome of a folder validation. */
    public static final class ValidationResult {
        public final ValidationStatus status;
        public final File dir;
        /**
         * Human-readable label:
         * - OK: the normalised version ("1.13d").
         * - WRONG_VERSION: the normalised or raw PE file version (may be null)
         * - MODIFIED/MISSING: comma-separated file names (e.g. "D2Common.dll" / "D2sound.dll")
         * - NOT_A_GAME_DIR: null, or the message of an I/O error.
         * - NOT_WRITABLE detail is null.
         */
        public final String detail;

        ValidationResult(ValidationStatus status, File dir, String detail) {
            this.status = status;
            this.dir = dir;
            this.detail = detail;
        }

        public boolean isOk() { return status == ValidationStatus.OK; }

        @Override public String toString() {
            // Produces, for example, "MISSING (D2Net.dll, Fog.dll) /path/to/dir".
            return status + (detail != null ? " (" + detail + ")" : "") + " " + dir;
        }
    }

    // Known-good SHA-256 hashes, keyed by lower-case file name.
    private final Map expectedHashes;
    private final List originalKeys;

    /**
     * Constructs a validator seeded with the given hash table. File names are
     * stored lower-cased so lookups are case-insensitive.
     */
    public GameInstallValidator(Map hashes) {
        this.expectedHashes = new LinkedHashMap();
        this.originalKeys = new ArrayList();
        for (Object o : hashes.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // Hashes are lower-cased so they compare with sha256Hex output. Names differing only
            // in case collapse to one entry, with the last value winning. A null key or value
            // throws.
            expectedHashes.put(((String) e.getKey()).toLowerCase(Locale.ROOT), ((String) e.getValue()).toLowerCase(Locale.ROOT));
            // Original spellings are kept in table order, for the MISSING detail.
            originalKeys.add((String) e.getKey());
        }
    }

    /**
     * Loads a {@code sha256  filename} list (lines) from an InputStream. Blank lines
     * and lines starting with '#' are ignored. Only rows with a valid 64-hex sha256
     * are used.
     */
    public static Map parseHashList(InputStream in) throws IOException {
        Map m = new LinkedHashMap();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = br.readLine()) != null) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            // "<64hex> <name>" — hashes are exactly 64 hex chars; name is everything after whitespace.
            String[] p = t.split("\\s+", 2);
            if (p.length == 2 && p[0].matches("[0-9a-fA-F]{64}")) {
                // Case-sensitive file name preserved; hash stored as-is.
                m.put(p[1].trim(), p[0]);
            }
        }
        return m;
    }

    /**
     * Whether the name is one of the skipped files (case-insensitive).
     */
    private static boolean isSkipped(String name) {
        for (String s : SKIPPED_FILES) if (s.equalsIgnoreCase(name)) return true;
        return false;
    }

    private static int readLeInt(byte[] data, int off) {
        // Bytes BD 04 EF FE assemble to 0xFEEF04BD.
        return (data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8) | ((data[off + 2] & 0xFF) << 16) | ((data[off + 3] & 0xFF) << 24);
    }

    /** File listing keyed by lower-cased name -> File. */
    private static Map listFilesByName(File dir) {
        Map out = new LinkedHashMap();
        File[] arr = dir.listFiles();
        // listFiles returns null on I/O error, which yields an empty map and so no game.exe.
        if (arr == null) return out;
        // Sorting makes listing order deterministic. When names collide case-insensitively, the
        // one sorting last wins.
        Arrays.sort(arr);
        for (File f : arr) out.put(f.getName().toLowerCase(Locale.ROOT), f);
        return out;
    }

    /** Returns true iff file is non-null AND its sha-256 equals the expected hash for {@code expectedKey}. */
    private boolean matchesExpectedHash(File file, String expectedKey) throws IOException {
        String expected = (String) expectedHashes.get(expectedKey);
        if (expected == null || file == null) return false;
        return expected.equals(sha256Hex(file));
    }

    // -------------------------------------------------------------- Public API

    /**
     * Validates {@code folder}. On {@link ValidationStatus#OK}, {@link ValidationResult#detail}
     * carries the normalised version label (always {@code "1.13d"}).
     */
    public ValidationResult validate(File folder) {
        return validate(folder, true);
    }

    /**
     * Validates {@code folder} with an optional {@code save/} writability probe.
     *
     * <p>Also accepts a parent folder that holds exactly one direct child
     * directory containing Game.exe; that child is then validated and reported.
     * A folder matching neither shape is {@link ValidationStatus#NOT_A_GAME_DIR}.
     */
    public ValidationResult validate(File folder, boolean requireWritableSave) {
        if (folder == null || !folder.isDirectory()) {
            return new ValidationResult(ValidationStatus.NOT_A_GAME_DIR, folder, null);
        }
        Map listing = listFilesByName(folder);
        // No Game.exe here: accept exactly one direct child holding Game.exe instead.
        if (!listing.containsKey("game.exe")) {
            File inner = null;
            int hits = 0;
            for (Object child : listing.values()) {
                File c = (File) child;
                if (c.isDirectory() && listFilesByName(c).containsKey("game.exe")) { inner = c; hits++; }
            }
            // Zero or several candidate children are both rejected. Only one level down is
            // searched.
            if (hits != 1) {
                return new ValidationResult(ValidationStatus.NOT_A_GAME_DIR, folder, null);
            }
            // From here on, results report the inner folder, not the one passed in.
            folder = inner;
            listing = listFilesByName(folder);
        }
        try {
            File gameExe = (File) listing.get("game.exe");
            List modified = new ArrayList();
            // A Game.exe absent from the table also lands here and falls back to the PE version.
            if (!matchesExpectedHash(gameExe, "game.exe")) {
                String version = normalizeVersion(readGameVersion(gameExe));
                if (!"1.13d".equals(version)) {
                    return new ValidationResult(ValidationStatus.WRONG_VERSION, folder, version);
                }
                // A 1.13d Game.exe with an unknown hash is reported as modified.
                modified.add(gameExe.getName());
            }
            // Every hashed file (except the skipped ones) must be present and non-empty.
            List missing = new ArrayList();
            for (Object o : originalKeys) {
                String canonical = (String) o;
                // Skipped files are exempt even if the table pins a hash for them.
                if (isSkipped(canonical)) continue;
                File f = (File) listing.get(canonical.toLowerCase(Locale.ROOT));
                // A zero-length file counts as missing, not modified.
                if (f == null || !f.isFile() || f.length() == 0) {
                    missing.add(canonical);
                }
            }
            if (!missing.isEmpty()) {
                return new ValidationResult(ValidationStatus.MISSING, folder, String.join(", ", missing));
            }
            // Hash-compare every known file except Game.exe, which was checked above.
            for (String name : KNOWN_FILES) {
                String key = name.toLowerCase(Locale.ROOT);
                if (key.equals("game.exe")) continue;
                // Known files without a pinned hash are not compared. Table entries outside
                // KNOWN_FILES are only checked for presence.
                if (!expectedHashes.containsKey(key)) continue;
                // The presence loop already rejected any absent key from the table, so the lookup
                // is non-null here. The on-disk spelling of the name is reported.
                if (!matchesExpectedHash((File) listing.get(key), key)) modified.add(((File) listing.get(key)).getName());
            }
            // Writability is checked before modified files are reported.
            if (requireWritableSave && !canWriteSaveDir(folder)) {
                return new ValidationResult(ValidationStatus.NOT_WRITABLE, folder, null);
            }
            if (!modified.isEmpty()) {
                return new ValidationResult(ValidationStatus.MODIFIED, folder, String.join(", ", modified));
            }
        } catch (IOException e) {
            // Any read or hashing failure, including a missing SHA-256 provider, is reported as
            // NOT_A_GAME_DIR with the exception message.
            return new ValidationResult(ValidationStatus.NOT_A_GAME_DIR, folder, e.getMessage());
        }
        return new ValidationResult(ValidationStatus.OK, folder, "1.13d");
    }

    /** Reads Game.exe's VS_FIXEDFILEINFO fileVersionMS/LS via a bounded PE scan. Returns e.g. "1.0.13.64" or null. */
    static String readGameVersion(File gameExe) throws IOException {
        // The 16 MiB cap keeps the int cast below exact and bounds the buffer. A null here
        // normalises to null, so validate reports WRONG_VERSION with a null detail.
        if (gameExe.length() > (1L << 24)) return null;     // > 16 MiB: not scanned
        int len = (int) gameExe.length();
        byte[] data = new byte[len];
        try (InputStream in = new FileInputStream(gameExe)) {
            int off = 0;
            while (off < len) {
                int r = in.read(data, off, len - off);
                // A short read leaves the rest of the buffer zeroed, and the scan still runs over
                // it.
                if (r <= 0) break;
                off += r;
            }
        }
        return findVersionInPe(data);
    }

    // -------------------------------------------------------------- Crypto/IO

    /** Streams through SHA-256, returns a lower-case hex string. */
    public static String sha256Hex(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int r;
            while ((r = in.read(buf)) > 0) md.update(buf, 0, r);
            StringBuilder sb = new StringBuilder();
            // Two lower-case digits per byte give 64 characters, matching the lower-cased stored
            // hashes.
            for (byte b : md.digest()) sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Maps a raw PE file version to its patch label: known 1.14 and 1.13 builds to
     * their lettered name, any 1.0.12.x / 1.0.11.x / 1.0.10.x build to "1.12" /
     * "1.11" / "1.10". Anything else is returned as-is.
     */
    public static String normalizeVersion(String version) {
        if (version == null) return null;
        switch (version) {
            case "1.14.0.64":
                return "1.14a";
            case "1.14.1.68":
                return "1.14b";
            case "1.14.2.70":
                return "1.14c";
            case "1.14.3.71":
                return "1.14d";
            case "1.0.13.60":
                return "1.13c";
            case "1.0.13.64":
                return "1.13d";
            default:
                if (version.startsWith("1.0.12.")) return "1.12";
                if (version.startsWith("1.0.11.")) return "1.11";
                if (version.startsWith("1.0.10.")) return "1.10";
                return version;
        }
    }

    /**
     * Scans the PE buffer for the VS_FIXEDFILEINFO signature 0xFEEF04BD, follows it
     * with (dwStrucVersion, dwFileVersionMS, dwFileVersionLS), returns
     * {@code "MS_hi.MS_lo.LS_hi.LS_lo"}. Bounded scan, no PE parser, no StringFileInfo walk.
     */
    static String findVersionInPe(byte[] data) {
        final int SIG = 0xFEEF04BD;
        // Only 4-byte-aligned offsets are tried, and the first hit wins. The bound keeps the reads
        // at i+8 and i+12 inside the buffer, since the signature plus three ints needs 16 bytes.
        for (int i = 0; i + 16 <= data.length; i += 4) {
            if (readLeInt(data, i) == SIG) {
                int ms = readLeInt(data, i + 8);
                int ls = readLeInt(data, i + 12);
                return ((ms >>> 16) & 0xFFFF) + "." + (ms & 0xFFFF) + "." + ((ls >>> 16) & 0xFFFF) + "." + (ls & 0xFFFF);
            }
        }
        return null;
    }

    /**
     * Creates {@code <dir>/save}, then creates and deletes a tiny probe file. Returns false
     * if the directory or probe file can't be created or the probe can't be deleted.
     */
    static boolean canWriteSaveDir(File dir) {
        File save = new File(dir, "save");
        // mkdirs also creates missing parents, and an existing save/ is reused as is.
        if (!save.isDirectory() && !save.mkdirs()) return false;
        File probe = new File(save, ".d2android-probe");
        try {
            // A probe left by an earlier run is reused, and the outcome then rests on deleting it.
            if (!probe.exists() && !probe.createNewFile()) return false;
            return probe.delete();
        } catch (IOException | SecurityException e) {
            return false;
        }
    }
}
