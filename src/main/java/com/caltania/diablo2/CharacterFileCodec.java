/*
 * Converts between a binary file of 288-byte records and a compact serialized table. parseEntries
 * filters each record by flag bytes at offsets 132 and 133. It skips any record with a non-zero
 * word among three slots at offset 150, counts the positive 32-bit stats at offset 156, and
 * collects up to six 16-bit ids from offset 138. serialize writes an 80-byte header from the
 * static tables, then the id and count pairs in the same shape that parseEntries returns. The
 * static tables are filled once, when the class is initialized.
 */
package com.caltania.diablo2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class CharacterFileCodec {
    /**
     * Reads a 4-byte record count followed by 288-byte records; every kept
     * record yields its non-zero ids paired with its count of positive stats.
     * Returns null when the data does not have that shape.
     */
    public static int[][] parseEntries(byte[] bytes, boolean includeHirelings) {
        if (bytes == null || bytes.length < 4)
            return null;
        int count = BinaryRuleTable.readInt32(bytes, 0);
        // Multiplying by 288L keeps the size check in long arithmetic, so a huge count cannot
        // overflow into a false match; for example, a count of 2 needs exactly 580 bytes.
        if (count <= 0 || count * 288L + 4 != bytes.length)
            return null;

        // A LinkedHashSet of packed id and count values drops exact duplicates and keeps
        // first-seen order; the same id seen with two different counts stays twice.
        Set<Long> entries = new LinkedHashSet<>();
        for (int i = 0; i < count; ++i) {
            int record = i * 288;
            // Byte 132 must be non-zero; a non-zero byte 133 excludes the record unless
            // includeHirelings is set.
            if (bytes[record + 132] == 0 || !includeHirelings && bytes[record + 133] != 0)
                continue;
            boolean createdItem = false;
            for (int slot = 0; slot < 3; ++slot)
                createdItem |= BinaryRuleTable.readUInt16(bytes, record + 150 + slot * 2) != 0;
            if (createdItem)
                continue;
            // statSum ranges from 0 to 6, so it always fits in the low 8 bits of the packed key.
            int statSum = 0;
            for (int stat = 0; stat < 6; ++stat)
                if (BinaryRuleTable.readInt32(bytes, record + 156 + stat * 4) > 0)
                    ++statSum;
            if (statSum == 0)
                continue;
            for (int slot = 0; slot < 6; ++slot) {
                int index = BinaryRuleTable.readUInt16(bytes, record + 138 + slot * 2);
                // Ids 0 and 0xffff are treated as empty slots.
                if (index > 0 && index < 0xffff)
                    entries.add(((long) index << 8) | statSum);
            }
        }

        List<int[]> result = new ArrayList<>();
        for (long entry : entries)
            result.add(new int[]{(int) (entry >> 8), (int) (entry & 0xff)});
        return result.toArray(new int[0][]);
    }

    /**
     * Writes the fixed tables followed by at most 56 entries of three bytes
     * each (16-bit little-endian id, then its count).
     */
    public static byte[] serialize(int[][] entries) {
        int count = entries == null ? 0 : Math.min(entries.length, 56);
        // The 80 covers every header byte, including the trailing count byte:
        // 2+33+5+1+8+8+3+3+8+8+1.
        byte[] bytes = new byte[80 + count * 3];
        int index = 0;
        bytes[index++] = 1;
        bytes[index++] = 8;
        for (int value : pointsPerLevel)
            bytes[index++] = (byte) value;
        for (int value : prefixBytes)
            bytes[index++] = (byte) value;
        bytes[index++] = 1;
        for (int value : blockAValues)
            bytes[index++] = (byte) value;
        for (int value : blockBValues)
            bytes[index++] = (byte) value;
        for (int value : trailerCounts)
            bytes[index++] = (byte) value;
        bytes[index++] = 2;
        bytes[index++] = 2;
        bytes[index++] = 8;
        for (int value : experienceThresholds) {
            bytes[index++] = (byte) value;
            bytes[index++] = (byte) (value >> 8);
        }
        for (int value : blockCValues)
            bytes[index++] = (byte) value;
        bytes[index++] = (byte) count;
        for (int i = 0; i < count; ++i) {
            // Only the low 16 bits of each id and the low 8 bits of each count are kept.
            bytes[index++] = (byte) entries[i][0];
            bytes[index++] = (byte) (entries[i][0] >> 8);
            bytes[index++] = (byte) entries[i][1];
        }
        return bytes;
    }

    static final int[] pointsPerLevel = new int[33];
    static final int[] prefixBytes = {1, 1, 2, 4, 6};
    static final int[] blockAValues = {0, 0, 0, 6, 8, 6, 8, 6};
    static final int[] blockBValues = {0, 0, 0, 2, 8, 4, 8, 4};
    static final int[] trailerCounts = {3, 5, 7};
    static final int[] experienceThresholds = {100, 500, 2000, 5000};
    static final int[] blockCValues = {0, 0, 0, 4, 0, 8, 0, 8};

    static {
        // Levels 1-8 give 3, 9-19 give 5, 20-23 give 7, 24-25 give 8, 26-29 give 9 and 30-33 give
        // 10; for example, level 22 yields 7.
        for (int level = 1; level <= 33; ++level)
            pointsPerLevel[level - 1] = level >= 30 ? 10 : level >= 26 ? 9
                : level >= 24 ? 8 : level >= 20 ? 7 : level >= 9 ? 5 : 3;
    }
}
