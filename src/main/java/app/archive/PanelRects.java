package app.archive;

/** Computes screen rectangles {x, y, width, height} for panel elements. */
public abstract class PanelRects {

    /** Vertical offsets of the four small-icon rows. */
    private static final int[] baseOffsets = {0x5C, 0x12E, 0x9A, 0xF0};

    /** Writes {@code rect} grown by 7 pixels on every side into {@code rect1}. */
    public static void computeRect(int[] rect, int[] rect1) {
        // For example, {10, 20, 30, 40} becomes {3, 13, 44, 54}.
        setRect(rect1, rect[0] - 7, rect[1] - 7, rect[2] + 14, rect[3] + 14);
    }

    private static boolean setRect(int[] rect, int fldA, int deltaB, int dimX, int dimY) {
        rect[0] = fldA; 
        rect[1] = deltaB;
        rect[2] = dimX; 
        rect[3] = dimY;
        // Always true, so the layout methods can return the result directly.
        return true;
    }

    /** A 48x48 cell at {@code column} (1..3) and {@code row} (1..6); false when the record
     * has no stats or an index is out of range. */
    public static boolean layoutSlot(SaveRecord record, int column, int row, int[] out) {
        if (record == null || !record.hasStats() || column < 1 || column > 3 || row < 1 || row > 6) return false;
        // x is tableA of the column, and y is tableB of the row less 48.
        return setRect(out, record.tableA[column - 1], record.tableB[row - 1] -48, 48, 48);
    }

    /** A 32x32 icon rect for {@code slot} (> 0) in row {@code slotN} (0..3). */
    public static boolean layoutSmall(SaveRecord record, int slot, int slotN, int[] out) {
        if (record == null || !record.hasStats() || slot <= 0 || slotN < 0 || slotN > 3) return false;
        // x works out to slot - tableA[0] - 180. For row 0, y is tableB[0] + 13.
        return setRect(out, slot - (record.tableA[0] + 305) + 125, record.tableB[0] - 63 + baseOffsets[slotN] - 16, 32, 32);
    }

    /** An 88x107 header rect for {@code index} (1..3), the rows 108 pixels apart with
     * index 3 at the top. */
    public static boolean layoutHeader(SaveRecord record, int index, int[] out) {
        if (record == null || !record.hasStats() || index < 1 || index > 3) return false;
        // x is tableA[0] + 217. Index 3 adds 0 to y and index 1 adds 216.
        return setRect(out, record.tableA[0] + 0xd9, record.tableB[0] + 0x2e + (3 - index) * 0x6c, 0x58, 0x6b);
    }
}
