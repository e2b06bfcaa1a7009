package com.caltania.diablo2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Scans Diablo II save files (.d2s with their .d2x, and shared .sss) and
 * reports, per file, which stash sections hold pages that pass the size checks.
 */
public abstract class SaveScanner {
    public static final class SaveEntry {
        public final String name;          /* file name without extension, or null for shared .sss */
        public final boolean hardcore;
        public final TreeSet pages = new TreeSet();
        public final boolean unreadable;

        SaveEntry(String name, boolean hardcore, boolean unreadable) {
            this.name = name;
            this.hardcore = hardcore;
            this.unreadable = unreadable;
        }

        @Override
        public String toString() {
            String label = name != null ? name : hardcore ? "shared (hardcore)" : "shared";
            return label + (unreadable ? " unreadable" : "")
                    + (pages.isEmpty() ? "" : " pages " + pages);
        }
    }

    /** Lists saves with matching pages; .d2x and .sss files are only read when d2lodLoaded is set. */
    public static List listSaves(File dir, ShareTable table, boolean d2lodLoaded) {
        List out = new ArrayList();
        File[] all = dir != null ? dir.listFiles() : null;
        if (all == null) return out;
        // Sorting gives file-name order within each group, and all .d2s entries come before the
        // .sss ones.
        Arrays.sort(all);

        Map expBySave = new HashMap();
        for (File f : all) {
            // Lowercased keys pair a .d2x with its .d2s regardless of case.
            String n = f.getName().toLowerCase(Locale.ROOT);
            if (f.isFile() && n.endsWith(".d2x"))
                expBySave.put(n.substring(0, n.length() - 4), f);
        }

        Set saveNames = new HashSet();
        for (File f : all) {
            String n = f.getName();
            String l = n.toLowerCase(Locale.ROOT);
            if (f.isFile() && l.endsWith(".d2s")) {
                String name = n.substring(0, n.length() - 4);
                saveNames.add(name.toLowerCase(Locale.ROOT));
                byte[] d2s = readFileBytes(f);
                int[] hdr = readHeaderFlags(d2s, table);
                if (hdr == null) {
                    out.add(new SaveEntry(name, false, true));
                } else {
                    SaveEntry e = new SaveEntry(name, false, false);
                    // crossing decides whether the save is listed; passing .d2s pages set it, and
                    // so does any .d2x section that has pages.
                    boolean crossing = hdr[1] > 0;
                    File d2x = (File) expBySave.get(name.toLowerCase(Locale.ROOT));
                    if (d2x != null && d2lodLoaded) {
                        // hdr[0] == 1 marks hardcore, which uses item format 8, otherwise 4.
                        int[] perSec = countPagesPerSection(readFileBytes(d2x), hdr[0] == 1 ? 8 : 4, table);
                        if (perSec == null) {
                            /* .d2x we can't parse: report the save as unreadable */
                            out.add(new SaveEntry(name, false, true));
                            continue;
                        } else for (int i = 0; i < perSec.length; i++)
                            if (perSec[i] > 0) { e.pages.add(i + 1); crossing = true; }
                    } else if (d2lodLoaded && hdr[1] > 0) {
                        e.pages.add(1);   /* no .d2x: the .d2s pages count as page 1 */
                    }
                    if (crossing) out.add(e);
                }
            }
        }

        /* shared stash files */
        for (File f : all) {
            String n = f.getName().toLowerCase(Locale.ROOT);
            if (d2lodLoaded && f.isFile() && n.endsWith(".sss")) {
                // _hc_ in the lowercased name marks the hardcore shared stash.
                boolean hc = n.contains("_hc_");
                int[] perSec = countPagesPerSection(readFileBytes(f), 8, table);
                SaveEntry e = new SaveEntry(null, hc, perSec == null);
                if (perSec != null) for (int i = 0; i < perSec.length; i++)
                    if (perSec[i] > 0) e.pages.add(i + 1);
                // A shared stash is listed only when it is unreadable or has passing pages.
                if (e.unreadable || !e.pages.isEmpty()) out.add(e);
            }
        }
        return out;
    }

    /** Reads a whole file; null if missing, unreadable, short or over 8 MiB. */
    static byte[] readFileBytes(File f) {
        // 8 << 20 is 8 MiB, and the cap keeps the (int) cast below in range.
        final int MAX_SAVE = 8 << 20;
        long len = f.length();
        if (len > MAX_SAVE) return null;
        byte[] b = new byte[(int) len];
        try (InputStream in = new FileInputStream(f)) {
            int off = 0;
            while (off < b.length) {
                int n = in.read(b, off, b.length - off);
                // A short read leaves off below b.length, and null is returned; a missing file
                // fails on open and also gives null.
                if (n <= 0) break;
                off += n;
            }
            return off == b.length ? b : null;
        } catch (IOException e) { return null; }
    }

    /** Returns {hardcore ? 1 : 0, number of pages passing the check after the
     * "if"..."JM" block}; null when b is not a valid .d2s. */
    static int[] readHeaderFlags(byte[] b, ShareTable table) {
        // Anything under 768 bytes is rejected before the fixed-offset reads and the marker search
        // that starts at 765.
        if (b == null || b.length < 768) return null;
        // The first two 32-bit little-endian words must equal these exact values, or the file is
        // not treated as a save.
        if (readInt32LE(b, 0) != 0xaa55aa55 || readInt32LE(b, 4) != 0x60) return null;
        int status = b[0x24] & 0xFF;
        boolean hardcore = (status & 0x20) != 0;
        int end = -1;
        // i + 36 <= b.length keeps the JM at i + 32 and the bytes after it in range; end is the
        // offset of that JM.
        for (int i = 765; i + 36 <= b.length; i++)
            if (b[i] == 'i' && b[i + 1] == 'f' && b[i + 32] == 'J' && b[i + 33] == 'M') { end = i + 32; break; }
        if (end < 0) return null;
        Set header_marks = new HashSet();
        header_marks.add(end);
        // A JM followed four bytes later by JM, jf or kf is a header mark, and header marks are
        // never counted as pages; i + 5 < b.length keeps that lookahead in range.
        for (int i = end + 1; i + 5 < b.length; i++)
            if (b[i] == 'J' && b[i + 1] == 'M'
                    && ((b[i + 4] == 'J' && b[i + 5] == 'M') || (b[i + 4] == 'j' && b[i + 5] == 'f') || (b[i + 4] == 'k' && b[i + 5] == 'f')))
                header_marks.add(i);
        // Counting starts four bytes past the first JM; hardcore saves use item format 8, the
        // others 4.
        return new int[] { hardcore ? 1 : 0, countValidPages(b, end + 4, b.length, hardcore ? 8 : 4, table, header_marks) };
    }

    /** Reads n bits LSB-first from an absolute bit offset; bits past the end read as 0. */
    static int readBits(byte[] b, long bit, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            long p = bit + i;
            long byteIdx = p >> 3;
            if (byteIdx >= b.length) break;   /* truncated header/stash */
            // Bit i of the result is bit p & 7 of its byte, so a 10-bit read from bit 48 spans
            // bytes 6 and 7.
            v |= ((b[(int) byteIdx] >> (int) (p & 7)) & 1) << i;
        }
        return v;
    }

    /** True when both sums stay within 10 but exceed 6 or stashFmt respectively. */
    static boolean isSharedPage(int version, int itemFmt, int count,
                                        int storage, int stashFmt) {
        // Example: 3 + 4 = 7 stays within 10 and exceeds 6, so the page passes whatever the second
        // sum is, as long as that sum is also within 10.
        return !(version + count > 10 || itemFmt + storage > 10)
                && (version + count > 6 || itemFmt + storage > stashFmt);
    }

    /** The same check for a page whose size is unknown, taking 2 and 4 as its size. */
    static boolean isUnsharedPage(int version, int itemFmt, int stashFmt) {
        // With the size taken as 2 and 4, a version of 5 gives 7 > 6 and passes, while 4 gives 6
        // and then depends on itemFmt + 4 > stashFmt.
        return version < 10 && itemFmt < 10 && (version + 2 > 6 || itemFmt + 4 > stashFmt);
    }

    /** Counts "JM" pages in [from, end) that pass the size check, skipping the offsets in excluded. */
    static int countValidPages(byte[] b, int from, int end, int itemFmt, ShareTable table, Set excluded) {
        int n = 0;
        end = Math.min(end, b.length);
        // i + 13 < end keeps the bytes i to i + 13 before end, which covers every field read
        // below, the name at bit 76 included.
        for (int i = Math.max(0, from); i + 13 < end; i++) {
            if (b[i] != 'J' || b[i + 1] != 'M' || excluded.contains(i)) continue;
            long bit = (long) i * 8;
            if (readBits(b, bit + 39, 1) != 1) continue;
            int version = readBits(b, bit + 48, 10);
            // Only these five values pass; any other page is skipped without being counted.
            if (version != 0 && version != 1 && version != 2 && version != 100 && version != 101) continue;
            int storage = readBits(b, bit + 58, 3);
            int count = readBits(b, bit + 65, 4);
            int row = readBits(b, bit + 69, 4);
            int sectionType = readBits(b, bit + 73, 3);
            if (storage != 0 || sectionType != 5) continue;
            /* bit 32 set means a 1x1 size; otherwise the size is looked up by name */
            int[] dims = readBits(b, bit + 32, 1) == 1 ? new int[]{1, 1} : table.find(readNameAt(b, bit + 76));
            // A size found by name goes through the full check, and an unknown name falls back to
            // isUnsharedPage.
            if (dims != null ? isSharedPage(count, row, dims[0], dims[1], itemFmt) : isUnsharedPage(count, row, itemFmt))
                n++;
        }
        return n;
    }

    /** Reads a 4-byte name at a bit offset, LSB-first; null when out of range
     * or not a valid name. */
    private static String readNameAt(byte[] b, long bit) {
        // The 32 name bits must lie entirely inside the buffer.
        if (bit + 32 > (long) b.length * 8) return null;
        byte[] nm = new byte[4];
        for (int i = 0; i < 4; i++) nm[i] = (byte) readBits(b, bit + (long) i * 8, 8);
        return readName(nm, 0);
    }

    static boolean not(boolean b) { return !b; }

    /** Counts passing pages per section of a CSTM- or SSS-tagged file; null
     * when b is null or has neither tag, an empty array when b is empty. */
    static int[] countPagesPerSection(byte[] b, int itemFmt, ShareTable table) {
        if (b == null) return null;
        if (b.length == 0) return new int[0];   /* empty file: no sections, no stash */
        /* anything without one of the two tags is reported as unreadable */
        boolean isD2x = b.length >= 6 && b[0] == 'C' && b[1] == 'S' && b[2] == 'T' && b[3] == 'M';
        // Both tags require at least 6 bytes because section scanning starts at offset 6.
        boolean isD2s = b.length >= 6 && b[0] == 'S' && b[1] == 'S' && b[2] == 'S' && b[3] == 0;
        if (!isD2x && !isD2s) return null;
        List starts = new ArrayList();    /* offset of each "ST" tag */
        List bodies = new ArrayList();    /* offset of the "JM" that follows it */
        int pos = 6;
        // A found tag moves pos past its JM so that body is not matched twice; otherwise pos
        // advances one byte.
        while (pos + 4 < b.length) {
            int jm = findSectionMarker(b, pos);
            if (jm >= 0) { starts.add(pos); bodies.add(jm); pos = jm + 4; } else pos++;
        }
        // Every section-body JM is excluded so that no section marker is counted as a page.
        HashSet excluded = new HashSet(bodies);
        int[] counts = new int[starts.size()];
        for (int s = 0; s < counts.length; s++) {
            // A section runs from just past its body JM to the next ST tag, and the last one runs
            // to the end of the file; tags at 6 and 100 with bodies at 20 and 114 give [24, 100)
            // and [118, length).
            int end = s + 1 < starts.size() ? (Integer) starts.get(s + 1) : b.length;
            counts[s] = countValidPages(b, (Integer) bodies.get(s) + 4, end, itemFmt, table, excluded);
        }
        return counts;
    }

    /** Sizes by name, read from tables of 424-byte records. */
    public static final class ShareTable {
        /** name -> {width, height} */
        final Map byName = new HashMap();

        public static ShareTable fromBuffers(byte[]... markerPages) {
            ShareTable t = new ShareTable();
            for (byte[] b : markerPages) {
                if (b == null || b.length < 4) continue;
                int n = readInt32LE(b, 0);
                // n * 424L is computed in long so that a large n cannot overflow; a buffer that is
                // not exactly the count word plus n records is skipped whole.
                if (n <= 0 || b.length != 4 + n * 424L) continue;
                for (int i = 0; i < n; i++) {
                    int off = i * 424;
                    String name = readName(b, off + 0x84);
                    // Bytes are signed, so values above 127 read as negative and fail the 1 to 4
                    // range check.
                    int w = b[off + 0x113], h = b[off + 0x114];
                    if (name != null && w >= 1 && w <= 4 && h >= 1 && h <= 4)
                        t.byName.putIfAbsent(name, new int[]{w, h});   /* first record wins */
                }
            }
            return t;
        }

        int[] find(String name) { return name != null ? (int[]) byName.get(name) : null; }
    }

    /** Looks for an "ST" tag whose name at +2 or +6 ends within 32 bytes in a
     * NUL followed by "JM"; returns the offset of that "JM", or -1. */
    static int findSectionMarker(byte[] b, int pos) {
        if (b[pos] != 'S' || b[pos + 1] != 'T') return -1;
        // The name is tried 2 bytes and then 6 bytes after ST, and the first position that matches
        // wins.
        for (int head : new int[]{pos + 2, pos + 6})
            for (int p = head, limit = head + 32; p < b.length && p <= limit; p++) {
                int c = b[p] & 0xFF;
                if (c == 0) {
                    // The name must end in a NUL within 32 bytes, and a control byte before that
                    // rejects this position.
                    if (p + 3 < b.length && b[p + 1] == 'J' && b[p + 2] == 'M') return p + 1;
                    break;
                }
                if (c < 0x20) break;
            }
        return -1;
    }

    /** Reads a 3- or 4-character lowercase alphanumeric name ending at a
     * space, NUL or the fourth byte; null otherwise. */
    private static String readName(byte[] page, int at) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (at + i >= page.length) break;
            int c = page[at + i] & 0xFF;
            if (c == 0x20 || c == 0) break;
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z'))) return null;
            sb.append((char) c);
        }
        // A name of 0, 1 or 2 characters gives null.
        return sb.length() == 3 || sb.length() == 4 ? sb.toString() : null;
    }

    private static int readInt32LE(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8
                | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }
}
