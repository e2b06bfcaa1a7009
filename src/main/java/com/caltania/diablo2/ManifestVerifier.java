/*
 * Checks game files against a torrent manifest stored at the end of a file, whose info-hash must
 * equal a pinned value. readManifest reads the file's tail and parseManifest runs the private
 * bencode reader over it, building a Manifest whose files lie end to end in one byte stream; the
 * reader records the raw byte range of the root "info" value, and its SHA-1 becomes the info-hash.
 * verifyPinned ties the steps together: pin lookup, hash and locale checks, then verifyFiles
 * hashes every piece that touches each required file, reading across file borders through
 * readPieceData. Failed checks throw ChecksumDownloader.VerificationException with a short label.
 */
package com.caltania.diablo2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Verifies game files against the piece hashes of a pinned .torrent manifest.
 */
public abstract class ManifestVerifier {
    /**
     * Names matched exactly against ManifestFile.path by verifyPinned; being single names, they
     * must sit directly in the manifest's content directory.
     */
    static final List<String> requiredFiles =
            Collections.unmodifiableList(Arrays.asList("Installer.exe", "Installer Tome.mpq"));

    /**
     * Wraps NoSuchAlgorithmException so callers only have to declare IOException.
     */
    private static MessageDigest newSha1() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Formats each byte as two lowercase digits, negative bytes included, so a 20-byte SHA-1 gives
     * the 40 characters parsePins stores.
     */
    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    // start of the torrent's root dictionary, searched for from the end of the buffer.
    private static final byte[] announceMarker = "d8:announce".getBytes(StandardCharsets.US_ASCII);

    /**
     * Scans backwards from the last possible start, so the last occurrence wins; a needle longer
     * than the haystack gives -1 because the loop never runs.
     */
    private static int indexOfBytes(byte[] haystack, byte[] needle) {
        outer:
        for (int i = haystack.length - needle.length; i >= 0; i--) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    public static final class Manifest {
        public final String name;
        public final String locale;
        public final String infoHash;
        public final int pieceLength;
        /**
         * Concatenated 20-byte SHA-1 hashes, one per piece, in content order.
         */
        final byte[] pieces;
        public final List<ManifestFile> files;
        public final long totalLength;

        Manifest(String name, String locale, String infoHash, int pieceLength, byte[] pieces,
                 List<ManifestFile> files, long totalLength) {
            this.name = name;
            this.locale = locale;
            this.infoHash = infoHash;
            this.pieceLength = pieceLength;
            this.pieces = pieces;
            this.files = files;
            this.totalLength = totalLength;
        }

        /**
         * Linear search returning the first exact match of the '/'-joined path, or null.
         */
        public ManifestFile findFile(String path) {
            for (ManifestFile file : files) if (file.path.equals(path)) return file;
            return null;
        }
    }

    public static final class ManifestFile {
        public final String path;
        public final long length;
        /** Byte offset of the file in the concatenated content of the torrent. */
        public final long offset;

        ManifestFile(String path, long length, long offset) {
            this.path = path;
            this.length = length;
            this.offset = offset;
        }
    }

    /**
     * Parses the root dictionary that starts at the last "d8:announce" in the buffer and ignores
     * any bytes before it. Every structural problem ends as a VerificationException.
     */
    public static Manifest parseManifest(byte[] torrent) throws IOException {
        // Only the last marker counts, so bytes before it, and any earlier copy of the marker, are
        // ignored.
        int start = indexOfBytes(torrent, announceMarker);
        if (start < 0) throw new ChecksumDownloader.VerificationException("no manifest in the downloader");

        BencodeReader reader = new BencodeReader(torrent);
        Object value;
        try {
            // parseAt reads one value and leaves any bytes after it unread; reader errors are
            // RuntimeExceptions and are turned into the same label here.
            value = reader.parseAt(start);
        } catch (RuntimeException e) {
            throw new ChecksumDownloader.VerificationException("broken manifest");
        }
        // infoStart stays -1 unless the root dictionary itself has an "info" key.
        if (!(value instanceof Map) || reader.infoStart < 0) {
            throw new ChecksumDownloader.VerificationException("broken manifest");
        }
        Map<?, ?> root = (Map<?, ?>) value;
        Object infoObj = root.get("info");
        if (!(infoObj instanceof Map)) throw new ChecksumDownloader.VerificationException("broken manifest");
        Map<?, ?> info = (Map<?, ?>) infoObj;

        // utf8Of gives null for a missing or non-string value, so a missing name fails below; a
        // missing locale stays null and only fails later against a requested language.
        String name = utf8Of(info.get("name"));
        String locale = utf8Of(root.get("locale"));
        Object plLong = info.get("piece length");
        Object pieces = info.get("pieces");
        Object filesObj = info.get("files");
        if (name == null || !(plLong instanceof Long) || !(pieces instanceof byte[]) ||
                !(filesObj instanceof List)) {
            throw new ChecksumDownloader.VerificationException("broken manifest");
        }
        long pieceLengthValue = (Long) plLong;
        // Keeps the length between 16 KiB and 16 MiB, so the int cast holds and the piece buffer
        // in verifyFiles stays bounded.
        if (pieceLengthValue < 16384 || pieceLengthValue > 16 * 1024 * 1024) {
            throw new ChecksumDownloader.VerificationException("broken manifest");
        }
        int pieceLength = (int) pieceLengthValue;
        byte[] pieceHashes = (byte[]) pieces;
        // Each piece needs a whole 20-byte hash.
        if (pieceHashes.length % 20 != 0) throw new ChecksumDownloader.VerificationException("broken manifest");

        List<ManifestFile> files = new ArrayList<>();
        // Running sum of earlier file lengths, which becomes each file's offset in the content
        // stream.
        long cursor = 0;
        for (Object fileObj : (List<?>) filesObj) {
            if (!(fileObj instanceof Map)) throw new ChecksumDownloader.VerificationException("broken manifest");
            Map<?, ?> fileMap = (Map<?, ?>) fileObj;
            Object lenObj = fileMap.get("length");
            Object pathObj = fileMap.get("path");
            // A file needs a non-negative length and at least one path segment.
            if (!(lenObj instanceof Long) || (Long) lenObj < 0 || !(pathObj instanceof List) ||
                    ((List<?>) pathObj).isEmpty()) {
                throw new ChecksumDownloader.VerificationException("broken manifest");
            }
            long length = (Long) lenObj;
            StringBuilder relativePath = new StringBuilder();
            for (Object segment : (List<?>) pathObj) {
                String name2 = utf8Of(segment);
                // Rejecting empty, dot and separator segments keeps every joined path below the
                // content root.
                if (name2 == null || name2.isEmpty() || name2.equals(".") || name2.equals("..") ||
                        name2.contains("/") || name2.contains("\\")) {
                    throw new ChecksumDownloader.VerificationException("broken manifest");
                }
                if (relativePath.length() > 0) relativePath.append('/');
                relativePath.append(name2);
            }
            files.add(new ManifestFile(relativePath.toString(), length, cursor));
            cursor += length;
        }
        // the number of piece hashes has to match the total length of the content.
        long totalLength = cursor;
        // Ceiling division: a total of 40000 bytes with 16384-byte pieces gives (40000 + 16383) /
        // 16384 = 3 pieces, so exactly 60 hash bytes are needed; an empty content needs none.
        if ((totalLength + pieceLength - 1) / pieceLength != pieceHashes.length / 20) {
            throw new ChecksumDownloader.VerificationException("broken manifest");
        }

        int infoStart = reader.infoStart;
        // Hashes the exact bencoded bytes of the info value as they appear in the buffer, not a
        // re-encoding.
        String infoHash = toHex(digestRange(torrent, infoStart, reader.infoEnd - infoStart));
        return new Manifest(name, locale, infoHash, pieceLength, pieceHashes,
                Collections.unmodifiableList(files), totalLength);
    }

    /** Parses pin lines of the form "&lt;40 hex digits&gt;  &lt;key&gt;"; other lines are skipped. */
    public static Map<String, String> parsePins(String text) {
        Map<String, String> pins = new LinkedHashMap<>();
        // Trimming also drops a trailing carriage return; a repeated key keeps the later hash at
        // the earlier position.
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int sep = line.indexOf("  ");
            // The hash must be followed by exactly two spaces, so a single-space line finds no
            // separator (or one at another index) and is skipped.
            if (sep != 40 || !line.substring(0, 40).matches("[0-9a-fA-F]{40}")) continue;
            pins.put(line.substring(42).trim(), line.substring(0, 40).toLowerCase(Locale.ROOT));
        }
        return pins;
    }

    public static Manifest readManifest(File torrent) throws IOException {
        long size = torrent.length();
        // Reads at most the last 4 MiB, or the whole file when it is smaller, since the manifest
        // sits at the end.
        byte[] buffer = new byte[(int) Math.min(size, 4 * 1024 * 1024)];
        try (RandomAccessFile raf = new RandomAccessFile(torrent, "r")) {
            raf.seek(size - buffer.length);
            raf.readFully(buffer);
        }
        return parseManifest(buffer);
    }

    /** Fills the buffer with the content bytes in [from, until) from the files that overlap it. */
    private static int readPieceData(File rootDirectory, Manifest manifest, long from, long until,
                                     byte[] buffer, String display) throws IOException {
        int filled = 0;
        // A piece can span several files; for the range 65536..81920 a file at offset 60000 of
        // length 10000 gives 65536..70000, copied to buffer[0..4464), and the next file continues
        // at buffer[4464].
        for (ManifestFile file : manifest.files) {
            long start = Math.max(from, file.offset);
            long end = Math.min(until, file.offset + file.length);
            if (start >= end) continue;
            File candidate = new File(rootDirectory, file.path);
            // Neighbouring files that share a piece must also be present at full length, or that
            // piece cannot be hashed.
            if (!candidate.isFile() || candidate.length() != file.length) {
                throw new ChecksumDownloader.VerificationException("missing " + file.path + " (next to " + display + ")");
            }
            try (RandomAccessFile raf = new RandomAccessFile(candidate, "r")) {
                raf.seek(start - file.offset);
                raf.readFully(buffer, (int) (start - from), (int) (end - start));
            }
            filled += (int) (end - start);
        }
        // Rejects a range that the listed files do not fully cover.
        if (filled != until - from) throw new ChecksumDownloader.VerificationException("broken manifest");
        return filled;
    }

    /** rootDirectory is the directory the manifest names for the content. */
    static void verifyFiles(File rootDirectory, Manifest manifest, List<String> paths)
            throws IOException {
        // The name becomes a directory under the caller's root, so it must be a single plain
        // segment.
        if (manifest.name.contains("/") || manifest.name.contains("\\") || manifest.name.equals("..") ||
                manifest.name.equals(".")) {
            throw new ChecksumDownloader.VerificationException("broken manifest");
        }
        MessageDigest sha = newSha1();
        // One buffer sized to a full piece; the last piece of the content may be shorter and only
        // its filled part is hashed.
        byte[] piece = new byte[manifest.pieceLength];
        for (String path : paths) {
            ManifestFile wanted = manifest.findFile(path);
            if (wanted == null) throw new ChecksumDownloader.VerificationException("not in the manifest: " + path);
            File found = new File(rootDirectory, wanted.path);
            if (!found.isFile()) throw new ChecksumDownloader.VerificationException("missing " + wanted.path);
            if (found.length() != wanted.length) {
                throw new ChecksumDownloader.VerificationException("size differs: " + wanted.path);
            }
            // An empty file touches no piece, and the last-index formula below would otherwise go
            // below its first.
            if (wanted.length == 0) continue;
            long first = wanted.offset / manifest.pieceLength;
            // Offset 40000 and length 30000 with 16384-byte pieces give first 2 and last 69999 /
            // 16384 = 4, so pieces 2 to 4 are checked.
            long last = (wanted.offset + wanted.length - 1) / manifest.pieceLength;
            for (long index = first; index <= last; index++) {
                long pieceStart = index * manifest.pieceLength;
                // Clamped to the total length so the final piece is read only as far as the
                // content goes.
                long pieceEnd = Math.min(pieceStart + manifest.pieceLength, manifest.totalLength);
                int size = readPieceData(rootDirectory, manifest, pieceStart, pieceEnd, piece, wanted.path);
                sha.reset();
                sha.update(piece, 0, size);
                byte[] actual = sha.digest();
                // The piece count check in parseManifest guarantees this slice lies inside the
                // hash array.
                byte[] expected = Arrays.copyOfRange(manifest.pieces, (int) index * 20, (int) index * 20 + 20);
                if (!MessageDigest.isEqual(actual, expected)) {
                    throw new ChecksumDownloader.VerificationException("checksum differs: " + wanted.path);
                }
            }
        }
    }

    /**
     * Checks the manifest against its pin and language, then the required files against the manifest.
     * @throws ChecksumDownloader.VerificationException A short label, like all failures in this class.
     */
    public static void verifyPinned(File rootDirectory, File torrent, Map<String, String> pins,
                                    String setKey, String language) throws IOException {
        // Order matters: pin, then torrent presence, then hash equality before anything in the
        // manifest is trusted for locale or layout.
        String pin = pins.get(setKey);
        if (pin == null) throw new ChecksumDownloader.VerificationException("no manifest pin for " + setKey);
        if (!torrent.isFile()) throw new ChecksumDownloader.VerificationException("missing " + torrent.getName());
        Manifest manifest = readManifest(torrent);
        if (!pin.equals(manifest.infoHash)) throw new ChecksumDownloader.VerificationException("manifest differs: " + setKey);
        if (language != null && !language.equals(manifest.locale)) {
            throw new ChecksumDownloader.VerificationException("manifest of another language: " + manifest.locale);
        }
        // The manifest's own name picks the subdirectory whose files are verified.
        File contentRoot = new File(rootDirectory, manifest.name);
        verifyFiles(contentRoot, manifest, requiredFiles);
        // each required file that is found must be the one just checked, not another copy.
        for (String file : requiredFiles) {
            // Compares absolute paths so a differently written path to the same checked file still
            // matches.
            File resolved = ChecksumDownloader.findFile(rootDirectory, file, 1, language);
            if (resolved == null || !resolved.getAbsoluteFile().equals(new File(contentRoot, file).getAbsoluteFile())) {
                throw new ChecksumDownloader.VerificationException("another " + file + " beside the checked one");
            }
        }
    }

    /**
     * Bencode strings arrive as byte arrays; anything else yields null.
     */
    private static String utf8Of(Object bencoded) {
        return bencoded instanceof byte[] ? new String((byte[]) bencoded, StandardCharsets.UTF_8) : null;
    }

    /**
     * Hashes only the given slice of the buffer.
     */
    private static byte[] digestRange(byte[] buffer, int start, int length) throws IOException {
        MessageDigest sha = newSha1();
        sha.update(buffer, start, length);
        return sha.digest();
    }

    private static final class BencodeReader {
        private final byte[] buffer;
        /**
         * Cursor into buffer; each parse step moves it past the value it read.
         */
        private int offset;
        /**
         * Nesting level of open lists and dictionaries, 1 inside the root dictionary.
         */
        private int depth;
        int infoStart = -1;
        int infoEnd = -1;

        BencodeReader(byte[] buffer) {
            this.buffer = buffer;
        }

        Object parseAt(int position) {
            offset = position;
            return parseValue();
        }

        /**
         * Looks at most 24 bytes ahead, so integers and string length prefixes longer than that
         * are rejected.
         */
        private int indexOfChar(char target) {
            for (int i = offset; i < buffer.length && i < offset + 24; i++) {
                if (buffer[i] == target) return i;
            }
            throw new IllegalStateException("no " + target);
        }

        private byte peekByte() {
            if (offset >= buffer.length) throw new IllegalStateException("end");
            return buffer[offset];
        }

        private Object parseValue() {
            if (offset >= buffer.length) throw new IllegalStateException("end");
            byte token = buffer[offset];
            if (token == 'i') {
                // For "i42e" the digits between 'i' and 'e' are parsed and the cursor moves past
                // the 'e'; a non-number such as "ie" throws NumberFormatException.
                int end = indexOfChar('e');
                long value = Long.parseLong(new String(buffer, offset + 1, end - offset - 1,
                        StandardCharsets.US_ASCII));
                offset = end + 1;
                return value;
            }
            if (token == 'l' || token == 'd') {
                // bencode has no depth limit of its own, and this input comes from the torrent.
                if (++depth > 16) throw new IllegalStateException("too deep");
                offset++;
                boolean isList = token == 'l';
                List<Object> list = isList ? new ArrayList<>() : null;
                Map<String, Object> map = isList ? null : new LinkedHashMap<>();
                // peekByte throws at the buffer's end, so an unterminated list or dictionary fails
                // instead of looping.
                while (peekByte() != 'e') {
                    if (isList) {
                        list.add(parseValue());
                    } else {
                        Object key = parseValue();
                        // Dictionary keys must be byte strings; key order and duplicates are not
                        // checked.
                        if (!(key instanceof byte[])) throw new IllegalStateException("key");
                        String keyString = new String((byte[]) key, StandardCharsets.UTF_8);
                        int startOfValue = offset;
                        map.put(keyString, parseValue());
                        // Depth 1 restricts this to the root dictionary, so a nested "info" key
                        // cannot move the hashed range.
                        if (depth == 1 && keyString.equals("info")) {
                            // the info-hash has to be computed over exactly these bytes.
                            infoStart = startOfValue;
                            infoEnd = offset;
                        }
                    }
                }
                offset++;
                depth--;
                return isList ? list : map;
            }
            if (token >= '0' && token <= '9') {
                // For "4:spam" the digits before the colon give the length, the next 4 bytes are
                // copied, and the cursor lands after them.
                int colon = indexOfChar(':');
                int length = Integer.parseInt(new String(buffer, offset, colon - offset,
                        StandardCharsets.US_ASCII));
                // A negative length or one past the buffer's end is rejected before copying.
                if (length < 0 || colon + 1 + length > buffer.length) throw new IllegalStateException("length");
                byte[] data = Arrays.copyOfRange(buffer, colon + 1, colon + 1 + length);
                offset = colon + 1 + length;
                return data;
            }
            throw new IllegalStateException("byte " + token);
        }
    }
}
