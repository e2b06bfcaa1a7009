/*
 * Parses a length-prefixed binary record into an immutable SaveRecord and offers static readers
 * for fields beyond the base layout, each guarded by the record's size byte. Every reader treats
 * data[offset] as the payload length, refuses records that would run past length, decodes
 * little-endian 16- and 32-bit values, and reports absence with -1 or null. The instance methods
 * interpret the feature bits and the value window that starts at firstIndex, which ItemPicker and
 * hasValue rely on. buildHeader separately assembles a 12-byte header from a version, a point
 * count and flags.
 */
package app.archive;

import java.util.Arrays;

public final class SaveRecord {
    public final int caps;
    public final int counter;
    public final int features;
    public final int flags;
    public final int points;
    public final int maxPoints;
    /**
     * Four 16-bit values from offsets 9 to 16.
     */
    public final int[] baseStats;
    /**
     * -1 when the stored 16-bit value is 65535; otherwise the index that values[0] belongs to.
     */
    public final int firstIndex;
    /**
     * Thirty unsigned bytes; valueAt maps index firstIndex + i to values[i].
     */
    public final int[] values;
    /**
     * 1 to 3, or 0 when the stored byte lies outside that range.
     */
    public final int tab;
    /**
     * Signed 16-bit entries: the short cast sign-extends, so bytes FF FF become -1 rather than
     * 65535.
     */
    public final int[] tableA;
    public final int[] tableB;
    /**
     * This and the extra fields are -1 when the record is too short to hold them.
     */
    public final int cap2;
    public final int extra1;
    public final int extra2;
    public final int extra3;
    public final int extra4;
    /**
     * Taken from the top bit of byte 71, whose low seven bits form extra3.
     */
    public final boolean flagged;
    /**
     * -1 when the page is absent or stored as 255.
     */
    public final int statsPage;

    private SaveRecord(
            int caps,
            int counter,
            int features,
            int flags,
            int points,
            int maxPoints,
            int[] baseStats,
            int firstIndex,
            int[] values,
            int tab,
            int[] tableA,
            int[] tableB,
            int cap2,
            int extra1,
            int extra2,
            int extra3,
            int extra4,
            boolean flagged,
            int statsPage) {
        this.caps = caps;
        this.counter = counter;
        this.features = features;
        this.flags = flags;
        this.points = points;
        this.maxPoints = maxPoints;
        this.baseStats = baseStats;
        this.firstIndex = firstIndex;
        this.values = values;
        this.tab = tab;
        this.tableA = tableA;
        this.tableB = tableB;
        this.cap2 = cap2;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.extra4 = extra4;
        this.flagged = flagged;
        this.statsPage = statsPage;
    }

    /**
     * Flags are kept only for version 2, and points are stored little-endian in two bytes, keeping
     * only their low 16 bits: points 300 gives bytes 44 and 1.
     */
    public static byte[] buildHeader(int version, int points, int flags) {
        int selectedFlags = version == 2 ? flags : 0;
        return new byte[] {
                'D',
                '2',
                'A',
                'C',
                1,
                (byte) 19,
                0,
                0,
                (byte) version,
                (byte) points,
                (byte) (points >> 8),
                (byte) selectedFlags
        };
    }

    public static byte[] buildHeaderWithExtra(
            int version, int points, int flags, boolean extra) {
        byte[] header = buildHeader(version, points, flags);
        // Appends a single byte 1 only when extra is set and version is 2; otherwise the plain
        // 12-byte header is returned.
        if (!extra || version != 2) return header;
        byte[] out = Arrays.copyOf(header, header.length + 1);
        out[header.length] = 1;
        return out;
    }

    private static int readUnsignedInt(byte[] data, int offset) {
        // All ones means absent and maps to -1; other values above Integer.MAX_VALUE are clamped
        // to it, so -1 is the only negative result.
        long value = readInt32(data, offset) & 0xFFFFFFFFL;
        return value == 0xFFFFFFFFL ? -1 : (int) Math.min(value, Integer.MAX_VALUE);
    }

    public static boolean inRange(
            float x, float y, float scale, float offsetX, float offsetY, int width, int height) {
        // Maps a screen point into an 800x600 viewport centred in a width by height area and
        // accepts only its right half. Width 1000, height 700, scale 1 and zero offsets give
        // margins 100 and 50, so x from 500 to below 900 and y from 50 to below 650 qualify.
        if (scale <= 0.0f || width <= 0 || height <= 0) return false;
        float viewportX = (x - offsetX) / scale;
        float viewportY = (y - offsetY) / scale;
        float marginX = (width - 800) / 2.0f;
        float marginY = (height - 600) / 2.0f;
        return viewportX >= 400.0f + marginX
                && viewportX < 800.0f + marginX
                && viewportY >= marginY
                && viewportY < 600.0f + marginY;
    }

    public static boolean hasValue(SaveRecord record, int level) {
        // Level 0 always counts as present; any other level needs a record with a value window and
        // a positive value at that index.
        return level == 0
                || (record != null && record.firstIndex >= 0 && record.valueAt(level) > 0);
    }

    // Reads a length-prefixed record; the byte at offset holds the record size.
    public static SaveRecord parse(byte[] data, int length, int offset) {
        if (offset < 0 || length <= offset) return null;
        int size = data[offset] & 255;
        // A size of at least 67 covers tableB, whose last byte sits at offset + 67.
        if (size < 67 || length < offset + 1 + size) return null;
        int caps = data[offset + 1] & 255;
        int counter = data[offset + 2] & 255;
        int features = data[offset + 3] & 255;
        int flags = data[offset + 4] & 255;
        int points = readShort(data, offset + 5);
        int maxPoints = readShort(data, offset + 7);
        int[] baseStats = new int[4];
        for (int i = 0; i < 4; i++) {
            baseStats[i] = readShort(data, offset + 9 + (i * 2));
        }
        int firstIndex = readShort(data, offset + 17);
        int[] values = new int[30];
        for (int i = 0; i < 30; i++) {
            values[i] = data[offset + 19 + i] & 255;
        }
        int tab = data[offset + 49] & 255;
        int[] tableA = new int[3];
        int[] tableB = new int[6];
        for (int i = 0; i < 3; i++) {
            tableA[i] = (short) readShort(data, offset + 50 + (i * 2));
        }
        for (int i = 0; i < 6; i++) {
            tableB[i] = (short) readShort(data, offset + 56 + (i * 2));
        }
        int statsPage = 255;
        // The stats page is read only when feature bit 32 is set and the payload reaches offset +
        // 73.
        if (size >= 73 && (features & 32) != 0) {
            statsPage = data[offset + 73] & 255;
        }
        // Tail bytes are read only when size covers them: bytes 68 and 69 need size 69 and bytes
        // 70 to 72 need size 72; otherwise they become -1 and flagged false.
        return new SaveRecord(
                caps,
                counter,
                features,
                flags,
                points,
                maxPoints,
                baseStats,
                firstIndex == 65535 ? -1 : firstIndex,
                values,
                (tab < 1 || tab > 3) ? 0 : tab,
                tableA,
                tableB,
                size >= 69 ? data[offset + 68] & 255 : -1,
                size >= 69 ? data[offset + 69] & 255 : -1,
                size >= 72 ? data[offset + 70] & 255 : -1,
                size >= 72 ? data[offset + 71] & 127 : -1,
                size >= 72 ? data[offset + 72] & 255 : -1,
                size >= 72 && (data[offset + 71] & 128) != 0,
                statsPage == 255 ? -1 : statsPage);
    }

    /**
     * Accepts only 0 or 1 at offset + 98; any other byte, or a record shorter than 98, gives -1.
     */
    public static int readTabFlag(byte[] data, int length, int offset) {
        if (offset < 0 || length <= offset) return -1;
        int size = data[offset] & 0xFF;
        if (size < 98 || length < offset + 1 + size) return -1;
        int value = data[offset + 98] & 0xFF;
        return value == 0 || value == 1 ? value : -1;
    }

    public static int readClassId(byte[] data, int length, int offset) {
        // Checks that offset + 1 is inside length before reading the size; any non-zero size then
        // returns the first payload byte.
        if (offset < 0 || length <= offset + 1) return -1;
        int size = data[offset] & 0xFF;
        if (size < 1 || length < offset + 1 + size) return -1;
        return data[offset + 1] & 0xFF;
    }

    public static int readField74(byte[] data, int length, int offset) {
        if (offset < 0 || length <= offset) return -1;
        int size = data[offset] & 0xFF;
        if (size < 74 || length < offset + 1 + size) return -1;
        return data[offset + 74] & 0xFF;
    }

    public static int readField125(byte[] data, int length, int offset) {
        if (offset < 0 || length <= offset) return -1;
        int size = data[offset] & 0xFF;
        if (size < 125 || length < offset + 1 + size) return -1;
        return data[offset + 125] & 0xFF;
    }

    /**
     * Three unsigned 32-bit counters from offsets 109, 113 and 117, held in longs so values above
     * Integer.MAX_VALUE stay positive.
     */
    public static long[] readCounters(byte[] data, int length, int offset) {
        if (offset < 0 || length <= offset) return null;
        int size = data[offset] & 0xFF;
        if (size < 120 || length < offset + 1 + size) return null;
        return new long[] {
                readInt32(data, offset + 109) & 0xFFFFFFFFL,
                readInt32(data, offset + 113) & 0xFFFFFFFFL,
                readInt32(data, offset + 117) & 0xFFFFFFFFL
        };
    }

    /**
     * Layout depends on size: from 108, result[0] is the 16-bit value at 99 (65535 becomes -1) and
     * result[1] and result[2] the signed 32-bit values at 101 and 105; from 141, result[0] is
     * replaced by the 32-bit value at 134, and result[3] is read from 138 only when that value is
     * not -1.
     */
    public static int[] readShortArray(byte[] data, int length, int offset) {
        if (offset < 0 || length <= offset) return null;
        int size = data[offset] & 0xFF;
        if (size < 108 || length < offset + 1 + size) return null;
        int raw = data[offset + 99] & 0xFF | ((data[offset + 100] & 0xFF) << 8);
        int[] result = new int[4];
        result[0] = raw == 65535 ? -1 : raw;
        result[1] = readInt32(data, offset + 101);
        result[2] = readInt32(data, offset + 105);
        result[3] = -1;
        if (size >= 141) {
            result[0] = readUnsignedInt(data, offset + 134);
            result[3] = result[0] >= 0 ? readUnsignedInt(data, offset + 138) : -1;
        }
        return result;
    }

    /**
     * Eight unsigned bytes from offsets 126 to 133.
     */
    public static int[] readBytes8(byte[] data, int length, int offset) {
        if (offset < 0 || length <= offset) return null;
        int size = data[offset] & 0xFF;
        if (size < 133 || length < offset + 1 + size) return null;
        int[] result = new int[8];
        for (int i = 0; i < 8; i++) {
            result[i] = data[offset + 126 + i] & 0xFF;
        }
        return result;
    }

    /**
     * Unsigned 32-bit value at offset 142, with all ones mapped to -1.
     */
    public static long readField142(byte[] data, int length, int offset) {
        if (offset < 0 || length <= offset) return -1L;
        int size = data[offset] & 0xFF;
        if (size < 145 || length < offset + 1 + size) return -1L;
        long value = (readInt32(data, offset + 142)) & 0xFFFFFFFFL;
        return value == 0xFFFFFFFFL ? -1L : value;
    }

    /**
     * Little-endian; the shift of the top byte makes the result negative when its high bit is set.
     */
    private static int readInt32(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    private static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Returns 0 rather than failing for a missing window or an index outside it: firstIndex 10
     * maps index 12 to values[2] and index 40 to 0.
     */
    public int valueAt(int index) {
        int slot = index - firstIndex;
        return firstIndex < 0 || slot < 0 || slot >= values.length ? 0 : values[slot];
    }

    public boolean isAvailable() {
        // Feature bit 2 marks availability, bit 1 marks stats, and bits 4, 8 and 16 are reached
        // through hasFeature.
        return (features & 2) != 0;
    }

    public boolean hasFeature(int bit) {
        // Bit numbers 0 to 2 select masks 4, 8 and 16; any other number returns false.
        return bit >= 0 && bit <= 2 && (features & (4 << bit)) != 0;
    }

    public boolean hasStats() {
        return (features & 1) != 0;
    }

    public boolean isReady() {
        // A record shorter than 72 has extra2 set to -1, so it is never ready.
        return extra2 >= 0 && extra3 != 0 && !flagged;
    }

    @Override
    public String toString() {
        // The flags value is printed under the label points level.
        return "points level "
                + flags
                + ", free "
                + points
                + "/"
                + maxPoints
                + ", base "
                + java.util.Arrays.toString(baseStats)
                + ", first "
                + firstIndex
                + ", tab "
                + tab
                + ", counter "
                + counter
                + ", features "
                + features
                + ", caps "
                + caps
                + ", stats page "
                + statsPage;
    }
}
