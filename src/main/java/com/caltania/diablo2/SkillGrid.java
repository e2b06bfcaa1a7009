/*
 * Maps 68 item indices (runes 0 to 32, gems 33 to 62, skulls 63 to 67) onto two grid pages and
 * screen coordinates, hit-tests clicks against fixed panel rectangles, and parses two
 * little-endian byte formats: a name table and a Snapshot with per-item points and counts plus a
 * panel origin. canShowPanel combines a Snapshot with a flag word to decide whether the panel may
 * be drawn. ActionLog queues [kind, nsk, amount] actions: startNext moves the queue head into a
 * single pending slot when a valid snapshot is ready. poll then completes that action when the
 * snapshot's itemId changes, or after 3 s without change. buildCommand packs a type and two ints
 * into a 12-byte message.
 */
package com.caltania.diablo2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.ToIntFunction;

public abstract class SkillGrid {
    // Runen "r01".."r33", Gems "g.." und Schaedel "sk."; Index = Skill-Nummer.
    static final String[] SKILL_NAMES = {"r01", "r02", "r03", "r04", "r05", "r06", "r07", "r08", "r09", "r10", "r11", "r12",
            "r13", "r14", "r15", "r16", "r17", "r18", "r19", "r20", "r21", "r22", "r23", "r24", "r25", "r26", "r27",
            "r28", "r29", "r30", "r31", "r32", "r33", "gcv", "gfv", "gsv", "gzv", "gpv", "gcy", "gfy", "gsy", "gly",
            "gpy", "gcb", "gfb", "gsb", "glb", "gpb", "gcg", "gfg", "gsg", "glg", "gpg", "gcr", "gfr", "gsr", "glr",
            "gpr", "gcw", "gfw", "gsw", "glw", "gpw", "skc", "skf", "sku", "skl", "skz"};
    public static final int SKILL_COUNT = SkillGrid.SKILL_NAMES.length;
    // Status-Bits, bei denen das Panel nicht gezeigt wird.
    static final int[] BLOCKING_FLAG_BITS = {26, 2, 15, 22, 36, 23, 12, 14, 20, 16, 37};
    public static final int[] PANEL_RECT = {154, 142, 6, 8};
    public static final int[] BUTTON_RECT = {96, 142, 10, 10};
    public static final int[][] HIT_RECTS = {{350, 446, 36, 34}, {95, 445, 35, 34}, {178, 445, 128, 34}, {108, 86, 34, 34},
            {341, 86, 34, 34}, {150, 80, 182, 24}, {150, 106, 182, 24}};

    // Spalte/Zeile im Raster: Runen 6 je Zeile, Gems 5 je Spalte, Schaedel in Zeile 5.
    public static int[] gridPosition(int index) {
        // Runes fill page 0 row by row and gems fill page 1 column by column; mapCellIndex is the
        // inverse. Examples: 14 gives (2, 2), gem 40 gives gemIndex 7 and so (1, 2), and skull 65
        // gives (2, 5). Indices outside 0 to 67 give null.
        if (index >= 0 && index < SKILL_COUNT) {
            if (index < 33) {
                return new int[]{index % 6, index / 6};
            }
            if (index < 63) {
                int[] position = new int[2];
                int gemIndex = index - 33;
                position[0] = gemIndex / 5;
                position[1] = gemIndex % 5;
                return position;
            }
            return new int[]{index - 63, 5};
        }
        return null;
    }

    /**
     * Columns 0 to 3 put x at (col+1)*30+156, so column 3 gives 276 and a 114-pixel button row
     * ends at 390, the panel's right edge. Columns 4 and 5 would pass 390 and use col*30+38
     * instead, so column 4 gives 158. y is row*30+143. An out-of-range index fails, because
     * gridPosition returns null.
     */
    public static int[] cellPosition(int index) {
        int[] position = gridPosition(index);
        int col = position[0];
        int right = (col + 1) * 30;
        return new int[]{right + 270 > 390 ? col * 30 + 38 : right + 156, position[1] * 30 + 143};
    }

    /**
     * 0 maps to 1, 1 maps to 3, and every other value maps to 0.
     */
    public static int mapMode(int mode) {
        return mode != 0 ? mode == 1 ? 3 : 0 : 1;
    }

    // Knopf (0..2) in der Zeile neben der Zelle; Knopf 1 nur ab drei verfuegbaren.
    public static int cellButtonAt(int index, int available, float x, float y) {
        // The hit band spans from 4 pixels above the cell origin to 32 below it, and 114 pixels to
        // the right split into three 38-pixel buttons. Example: left 158 and x 200 give (42/38) =
        // 1, so button 1, returned only when available is at least 3; otherwise -1.
        int[] origin = cellPosition(index);
        int top = origin[1];
        int result = -1;
        if (!(y < top - 4)) {
            int bottom = top + 32;
            if (!(y >= bottom)) {
                int left = origin[0];
                if (!(x < left) && !(x >= left + 114)) {
                    int button = (int) ((x - left) / 38.0F);
                    if (button != 1 || available >= 3) {
                        result = button;
                    }
                }
            }
        }
        return result;
    }

    public static String skillName(int index) {
        return index >= 0 && index < SKILL_COUNT ? SKILL_NAMES[index] : null;
    }

    /**
     * Null strings and strings that already fit come back unchanged. Otherwise one character at a
     * time is cut from the end and trailing spaces are trimmed before "..." is added, and the
     * first fitting candidate is returned. If even one character plus "..." is too wide, the
     * result is the empty string.
     */
    public static String truncateToWidth(String s, ToIntFunction<String> widthOf, int maxPx) {
        if (s != null && widthOf.applyAsInt(s) > maxPx) {
            for (int i = s.length() - 1; i > 0; i--) {
                String candidate = s.substring(0, i).trim() + "...";
                if (widthOf.applyAsInt(candidate) <= maxPx) {
                    return candidate;
                }
            }
            s = "";
        }
        return s;
    }

    // Zellindex oder negativer Bereichscode (-1 = ausserhalb des Panels).
    public static int hitTest(int page, float x, float y) {
        // Inside the panel, the band y 96 to 126 yields -3 or -4 for its two spans, and -2
        // elsewhere. The 180 by 180 grid at (154, 142) is split into 30-pixel cells for
        // mapCellIndex, and empty cells give -2. Example, page 0 at (200, 180): column 1, row 1,
        // index 7. The region below the grid gives -5.
        if (!isInsidePanel(x, y)) {
            return -1;
        }
        int miss = -2;
        if (y >= 96.0F && y < 126.0F) {
            if (x >= 130.0F && x < 238.0F) {
                return -3;
            }
            if (x >= 244.0F && x < 352.0F) {
                return -4;
            }
            return -2;
        }
        if (x >= 154.0F && x < 334.0F && y >= 142.0F && y < 322.0F) {
            int index = mapCellIndex(page, (int) ((x - 154.0F) / 30.0F), (int) ((y - 142.0F) / 30.0F));
            return index >= 0 ? index : miss;
        }
        if (x >= 177.0F && x < 305.0F && y >= 383.0F && y < 418.0F) {
            return -5;
        }
        return -2;
    }

    public static boolean isInsidePanel(float x, float y) {
        return x >= 92.0F && x < 390.0F && y >= 70.0F && y < 434.0F;
    }

    // Eintraege zu 424 Bytes nach einem 4-Byte-Zaehler (LE).
    public static String[] parseSkillNames(byte[] data) {
        // Returns null unless the count is positive and the length is exactly 4 + 424 * count. For
        // record i it reads a 4-byte code at i*424+132 and a name of up to 32 bytes, ending at the
        // first zero, at i*424+36. The name is kept only if it is non-empty and made of letters,
        // digits or underscores, and the first accepted name per index wins. Indices without a
        // match stay null.
        String[] names = null;
        if (data != null && data.length >= 4) {
            // The count is read as an unsigned 32-bit value into a long, so it can't be negative,
            // and the length check in long arithmetic can't overflow.
            long count = data[0] & 0xffL | (data[1] & 0xffL) << 8 | (data[2] & 0xffL) << 16 | (0xffL & data[3]) << 24;
            if (count > 0L && 424L * count + 4L == data.length) {
                names = new String[SKILL_COUNT];
                for (int i = 0; i < count; i++) {
                    int base = i * 424;
                    int index = indexOfName(new String(data, base + 132, 4, StandardCharsets.ISO_8859_1));
                    if (index >= 0 && names[index] == null) {
                        int length;
                        for (length = 0; length < 32 && data[base + 36 + length] != 0; length++) {}
                        String name = new String(data, base + 36, length, StandardCharsets.ISO_8859_1);
                        if (name.matches("[A-Za-z0-9_]+")) {
                            names[index] = name;
                        }
                    }
                }
            }
        }
        return names;
    }

    /**
     * Page 0 is row-major, and its last three cells (row 5, columns 3 to 5) give -1. Any other
     * page shows gems in rows 0 to 4 at col*5+33+row, so column 2, row 3 gives 46, and skulls in
     * row 5, columns 0 to 4, give 63 to 67.
     */
    public static int mapCellIndex(int page, int col, int row) {
        int result = -1;
        if (col >= 0 && col <= 5 && row >= 0 && row <= 5) {
            if (page == 0) {
                int index = row * 6 + col;
                return index < 33 ? index : result;
            }
            if (row < 5) {
                return col * 5 + 33 + row;
            }
            if (col < 5) {
                result = col + 63;
            }
        }
        return result;
    }

    /**
     * Surrounding whitespace is trimmed first, then compared case-sensitively by linear search.
     */
    public static int indexOfName(String name) {
        if (name == null) {
            return -1;
        }
        String trimmed = name.trim();
        for (int i = 0; i < SKILL_COUNT; i++) {
            if (SKILL_NAMES[i].equals(trimmed)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Classes 1, 2, 3 and 6 have their own values; every other id, unknown ones included, gets 8.
     */
    public static int classToLevelCap(int classId) {
        switch (classId) {
            case 1:
                return 5;
            case 2:
                return 6;
            case 3:
                return 7;
            case 6:
                return 11;
            default:
                return 8;
        }
    }

    /**
     * An index outside the table gives null whatever customName is; otherwise a non-null result of
     * TextLayout.stripPrefix takes priority over the built-in name.
     */
    public static String localizedSkillName(int id, String customName) {
        String name = skillName(id);
        if (name == null) {
            return null;
        }
        String stripped = TextLayout.stripPrefix(customName);
        return stripped != null ? stripped : name;
    }

    /**
     * This rectangle is the second box included in the on-screen bounds check of canShowPanel.
     */
    public static boolean isOnActionButton(float x, float y) {
        return x >= 310.0F && x < 348.0F && y >= 444.0F && y < 482.0F;
    }

    public static boolean isOnInfoLine(float x, float y) {
        return x >= 102.0F && x < 380.0F && y >= 344.0F && y < 368.0F;
    }

    // Kopf 12 Bytes, dann Eintraege zu 7 Bytes (Name, LE-Wert, Anzahl), optional 6 Bytes Anhang.
    public static Snapshot parseSnapshot(byte[] buffer, int size, long nowMs) {
        if (buffer != null) {
            int offset = 12;
            if (size >= 12 && size <= buffer.length && (buffer[5] & 0xff) == 10) {
                int count = buffer[11] & 0xff;
                int base = count * 7;
                int tailOffset = base + 12;
                if (size < tailOffset) {
                    return null;
                }
                int n = 0;
                boolean valid = size >= base + 18;
                int flags = buffer[8] & 0xff;
                int level = buffer[9] & 0xff;
                int mode = buffer[10] & 0xff;
                // The unsigned word is cast to a signed short, so a raw value of 0x8000 equals the
                // -32768 that isUsable rejects.
                short originX = valid ? (short) readLeShort(buffer, tailOffset) : (short) -32768;
                short originY = valid ? (short) readLeShort(buffer, base + 14) : (short) -32768;
                int itemId = valid ? buffer[base + 16] & 0xff : 0;
                int subCount;
                if (valid) {
                    base += 17;
                    subCount = buffer[base] & 0xff;
                } else {
                    subCount = 0;
                }
                Snapshot snapshot = new Snapshot(flags, level, mode, valid, originX, originY, itemId, subCount, nowMs);
                while (n < count) {
                    // Entries with unknown codes are skipped, and a repeated code overwrites the
                    // earlier values.
                    int index = indexOfName(new String(buffer, offset, 4, StandardCharsets.ISO_8859_1));
                    if (index >= 0) {
                        snapshot.points[index] = readLeShort(buffer, offset + 4);
                        snapshot.counts[index] = buffer[offset + 6] & 0xff;
                    }
                    n++;
                    offset += 7;
                }
                return snapshot;
            }
        }
        return null;
    }

    /**
     * Byte 0 takes the low 8 bits of type and bytes 1 to 3 stay zero. first and second follow in
     * little-endian order at 4 and 8, so 0x01020304 is written as 04 03 02 01.
     */
    public static byte[] buildCommand(int type, int first, int second) {
        byte[] command = new byte[12];
        command[0] = (byte) type;
        for (int i = 0; i < 4; i++) {
            int shift = i * 8;
            command[i + 4] = (byte) (first >> shift);
            command[i + 8] = (byte) (second >> shift);
        }
        return command;
    }

    /**
     * Requires a usable snapshot, a positive screen size and bit 25 (0x2000000) set in flags, with
     * none of the blocking bits set; then the shifted panel box must fit the screen.
     */
    public static boolean canShowPanel(Snapshot snapshot, int width, int height, long flags) {
        boolean visible = false;
        if (snapshot != null && snapshot.isUsable() && width > 0 && height > 0) {
            if ((0x2000000L & flags) == 0L) {
                return false;
            }
            for (int bit : BLOCKING_FLAG_BITS) {
                if ((1L << bit & flags) != 0L) {
                    return false;
                }
            }
            // The min/max pairs span the union of the panel (92..390 × 70..434) and the action
            // button (310..348 × 444..482), giving x 92..390 and y 70..482. originX and originY
            // shift that box, which must then stay on screen. With width 800, originX may range
            // from -92 to 410.
            int left = Math.min(92, 310);
            int right = Math.max(390, 348);
            int top = Math.min(70, 444);
            int bottom = Math.max(434, 482);
            int x = snapshot.originX;
            if (left + x >= 0 && x + right <= width) {
                int y = snapshot.originY;
                if (top + y >= 0 && y + bottom <= height) {
                    visible = true;
                }
            }
        }
        return visible;
    }

    /**
     * Kind 2 depends on whether mode is 2, kind 4 defers to classToLevelCap, and unlisted kinds
     * give 0.
     */
    public static int sfxVolumeFor(int mode, int kind, int classId) {
        switch (kind) {
            case 2:
                return mode == 2 ? 1 : 2;
            case 3:
                return 3;
            case 4:
                return classToLevelCap(classId);
            case 5:
                return 4;
            case 7:
                return 12;
            default:
                return 0;
        }
    }

    /**
     * Mode 2 gives 9 and mode 3 gives 10; any other mode, or a null snapshot, gives 0.
     */
    public static int soundKindFor(Snapshot snapshot) {
        int kind = 0;
        if (snapshot == null) {
            return 0;
        }
        int mode = snapshot.mode;
        if (mode == 2) {
            kind = 9;
        } else if (mode == 3) {
            kind = 10;
        }
        return kind;
    }

    public static int recentSoundKind(Snapshot snapshot, long nowMs) {
        // Snapshots more than 3000 ms old give 0; a timestamp later than nowMs makes the
        // difference negative and also passes.
        if (snapshot != null && nowMs - snapshot.timestamp <= 3000L) {
            return soundKindFor(snapshot);
        }
        return 0;
    }

    public static String soundPathFor(int index) {
        if (index >= 0 && index < SKILL_COUNT) {
            // Runes, gems and skulls each share one sound path, chosen by index range.
            return index < 33 ? "item\\rune.wav" : index < 63 ? "item\\gem.wav" : "item\\skull.wav";
        }
        return null;
    }

    public static int pickTarget(int mode, int lastClickNsk, Snapshot snapshot) {
        // Mode 2 returns the last clicked index when it is in range. Mode 3 returns the lowest
        // index with a positive count in the snapshot, and everything else returns -1.
        if (mode == 2) {
            return lastClickNsk < 0 || lastClickNsk >= SKILL_COUNT ? -1 : lastClickNsk;
        }
        if (mode == 3 && snapshot != null) {
            for (int i = 0; i < SKILL_COUNT; i++) {
                if (snapshot.counts[i] > 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Vorzeichenloses 16-Bit-Wort, Little Endian.
    private static int readLeShort(byte[] data, int offset) {
        int low = data[offset] & 0xff;
        return (data[offset + 1] & 0xff) << 8 | low;
    }

    /**
     * points and counts are indexed by item index and sized SKILL_COUNT; parseSnapshot fills them
     * after construction.
     */
    public static final class Snapshot {
        public final int[] points;
        public final int[] counts;
        public final int flags;
        public final int level;
        public final int mode;
        public final boolean valid;
        public final int originX;
        public final int originY;
        public final int itemId;
        public final int subCount;
        public final long timestamp;

        Snapshot(int flags, int level, int mode, boolean valid, int originX, int originY, int itemId, int subCount,
                 long timestamp) {
            int count = SkillGrid.SKILL_COUNT;
            points = new int[count];
            counts = new int[count];
            this.flags = flags;
            this.level = level;
            this.mode = mode;
            this.valid = valid;
            this.originX = originX;
            this.originY = originY;
            this.itemId = itemId;
            this.subCount = subCount;
            this.timestamp = timestamp;
        }

        public boolean isReady() {
            // Needs the full tail, bit 4 of flags, and at least one of bits 1 and 8.
            return valid && hasFlag4() && (hasFlag1() || hasFlag8());
        }

        public boolean hasFlag8() {
            return (flags & 8) != 0;
        }

        public boolean hasFlag4() {
            return (flags & 4) != 0;
        }

        public boolean isUsable() {
            // Both origins must differ from -32768, the value parseSnapshot stores when the tail
            // is missing.
            return valid && originX != -32768 && originY != -32768;
        }

        public boolean hasFlag1() {
            return (flags & 1) != 0;
        }
    }

    /**
     * Holds at most one pending action at a time, and that entry is the same array that startNext
     * removed from the queue.
     */
    public static final class ActionLog {
        /**
         * The action in progress; null when nothing runs, which is what poll and startNext test.
         */
        private int[] pending;
        /**
         * Snapshot itemId at start; poll treats any later difference as completion.
         */
        private int pendingNsk;
        /**
         * Hash of points and counts at the last change seen; a new hash extends the timeout.
         */
        private int lastHash;
        private long lastQueued;
        /**
         * Latest time a change was seen, starting at the start time.
         */
        private long maxTs;
        private final ArrayDeque<int[]> queue = new ArrayDeque<>();

        private static int snapshotHash(Snapshot snapshot) {
            return Arrays.hashCode(snapshot.points) * 31 + Arrays.hashCode(snapshot.counts);
        }

        /**
         * Blocked pushes return 12 and queue nothing; others are queued and return 0.
         */
        public int pushOrBlock(int kind, int nsk, int amount, boolean blocked) {
            if (blocked) {
                return 12;
            }
            push(kind, nsk, amount);
            return 0;
        }

        // Eintrag [kind, nsk, amount]; kind 3 nur einmal, kind 2 wird mit dem letzten gleichen zusammengefasst.
        public void push(int kind, int nsk, int amount) {
            // A kind-3 push is dropped while another kind-3 entry waits in the queue; the pending
            // one has left the queue and does not count. A kind-2 push for the same nsk as the
            // tail entry merges into it. Example: tail [2, 5, 3] plus (2, 5, 4) becomes [2, 5, 7],
            // and then (2, 5, 0) sets 0, after which the amount stays 0.
            int[] last = queue.peekLast();
            if (kind == 3) {
                for (int[] entry : queue) {
                    if (entry[0] == 3) {
                        return;
                    }
                }
            } else if (last != null && last[0] == kind && last[1] == nsk && kind == 2) {
                int current = last[2];
                if (current != 0) {
                    last[2] = amount != 0 ? current + amount : 0;
                }
                return;
            }
            queue.addLast(new int[]{kind, nsk, amount});
        }

        /**
         * Unlike clearQueue, this also drops the pending action, so poll returns null until
         * startNext runs again.
         */
        public void reset() {
            queue.clear();
            pending = null;
        }

        public void clearQueue() {
            queue.clear();
        }

        /**
         * Returns true only when entries were actually removed.
         */
        public boolean clearIfFlagged(boolean flagged) {
            if (flagged && !queue.isEmpty()) {
                queue.clear();
                return true;
            }
            return false;
        }

        // Abschluss der laufenden Aktion, oder nach 3 s ohne Aenderung.
        public int[] poll(Snapshot snapshot, long nowMs) {
            // Completion returns [kind, snapshot.level]; a timeout returns [kind, 0]. In both
            // cases pending is cleared so startNext can take the next entry. Example: started at
            // 1000 ms with a change seen at 2500 ms times out at 5500 ms.
            int[] pending = this.pending;
            if (pending == null) {
                return null;
            }
            // Snapshots older than the start are ignored, so a stale itemId can't end the action
            // early.
            if (snapshot != null && snapshot.valid && snapshot.timestamp >= lastQueued && snapshot.itemId != pendingNsk) {
                int[] result = {pending[0], snapshot.level};
                this.pending = null;
                return result;
            }
            if (snapshot != null && snapshot.timestamp >= lastQueued && snapshotHash(snapshot) != lastHash) {
                lastHash = snapshotHash(snapshot);
                maxTs = Math.max(maxTs, snapshot.timestamp);
            }
            if (nowMs - Math.max(lastQueued, maxTs) >= 3000L) {
                int[] result = {this.pending[0], 0};
                this.pending = null;
                return result;
            }
            return null;
        }

        public boolean hasQueue() {
            return !queue.isEmpty();
        }

        public int[] startNext(Snapshot snapshot, long nowMs, boolean ready) {
            // Starts only when nothing is pending, the queue is non-empty, ready is true and the
            // snapshot is valid. The snapshot's itemId and hash become the baseline that poll
            // compares against.
            if (pending == null && !queue.isEmpty() && ready && snapshot != null && snapshot.valid) {
                pending = queue.pollFirst();
                pendingNsk = snapshot.itemId;
                lastHash = snapshotHash(snapshot);
                this.maxTs = nowMs;
                lastQueued = nowMs;
                return pending;
            }
            return null;
        }
    }
}
