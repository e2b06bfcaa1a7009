/*
 * Decodes fixed-size item records from three byte blocks, and a separate name table whose entries
 * each carry two link indices used for bounded reachability searches. load checks every block with
 * countRecords before building anything, then decodes records in block order and numbers them
 * continuously across all three blocks. The constructor indexes records by name for findByName.
 * loadNames fills names and links, and canReach, canReachName and isLinked all return false until
 * it has succeeded.
 */
package com.caltania.diablo2;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class ItemTable {
    private final ItemRecord[] records;
    private final Map<String, ItemRecord> byName = new HashMap<>();
    private String[] names;
    private int[][] links;

    private ItemTable(ItemRecord[] records) {
        this.records = records;
        // putIfAbsent keeps the earliest record when a name repeats, and empty names are never
        // indexed.
        for (ItemRecord record : records) if (!record.name.isEmpty()) byName.putIfAbsent(record.name, record);
    }

    static String readCString(byte[] bytes, int offset, int limit) {
        int end = offset;
        // Scanning stops at the first zero byte, after limit bytes, or at the array end, whichever
        // comes first; ISO-8859-1 turns each byte into exactly one char.
        int max = Math.min(offset + limit, bytes.length);
        while (end < max && bytes[end] != 0) end++;
        return new String(bytes, offset, end - offset, StandardCharsets.ISO_8859_1);
    }

    static int countRecords(byte[] bytes) {
        if (bytes == null || bytes.length < 4) return -1;
        int count = BinaryRuleTable.readInt32(bytes, 0);
        // The size is computed in long so a large count can't overflow; for example, count 2 needs
        // exactly 4 + 2 * 424 = 852 bytes, and a negative count or any extra or missing byte gives
        // -1.
        long expected = 4L + (long) count * ItemRecord.SIZE;
        return count >= 0 && expected == bytes.length ? count : -1;
    }

    /** True when target is reachable from start through the loaded links, within a bounded depth. */
    public boolean canReach(int start, int target) {
        // links is null until loadNames succeeds.
        return links != null && reaches(start, target, 0);
    }

    /** Looks up name in the loaded name table and checks whether start reaches its index. */
    public boolean canReachName(int start, String name) {
        if (names == null) return false;
        for (int i = 0; i < names.length; i++) {
            // Only the first entry with a matching name is tried.
            if (names[i].equals(name)) return canReach(start, i);
        }
        return false;
    }

    /** True when either link of the record reaches the target. */
    public boolean isLinked(ItemRecord r, int bonusRule) {
        return r != null && (canReach(r.linkA, bonusRule) || canReach(r.linkB, bonusRule));
    }

    /** Loads the name table and its link pairs; false if the data size doesn't match the count. */
    public boolean loadNames(byte[] item) {
        if (item == null || item.length < 4) return false;
        int count = BinaryRuleTable.readInt32(item, 0);
        // Each name entry is 228 bytes; for example, count 3 requires exactly 688 bytes. Unlike
        // countRecords, a count of 0 is rejected here.
        long expected = 4L + (long) count * 228;
        if (count <= 0 || expected != item.length) return false;
        String[] nextNames = new String[count];
        int[][] nextLinks = new int[count][];
        for (int i = 0; i < count; i++) {
            int offset = i * 228;
            nextNames[i] = RecordSet.readShortName(item, offset + 4);
            // The name starts at entry byte 0 and the two links are unsigned 16-bit values at
            // entry bytes 4 and 6, past the 4-byte count header.
            nextLinks[i] = new int[]{BinaryRuleTable.readUInt16(item, offset + 8), BinaryRuleTable.readUInt16(item, offset + 10)};
        }
        // Both arrays are assigned only after every entry is read, so they always have the same
        // length.
        names = nextNames;
        links = nextLinks;
        return true;
    }

    /** Returns the loaded name at index, or null. */
    public String getName(int index) {
        return names != null && index >= 0 && index < names.length ? names[index] : null;
    }

    /** Depth-limited search through both links of each entry. */
    private boolean reaches(int source, int target, int depth) {
        // A source of 0 or out of range ends that path, even when it equals target, so canReach(0,
        // 0) is false. The depth cap allows nine levels and also stops cycles.
        if (links == null || source <= 0 || source >= links.length || depth > 8) return false;
        if (source == target) return true;
        return reaches(links[source][0], target, depth + 1) || reaches(links[source][1], target, depth + 1);
    }

    /** Builds a table from three record blocks; null if any block is malformed. */
    public static ItemTable load(byte[] unique, byte[] rare, byte[] normal) {
        byte[][] parts = {unique, rare, normal};
        int total = 0;
        for (byte[] part : parts) {
            // Every block is validated before allocation, so one malformed block returns null.
            int n = countRecords(part);
            if (n < 0) return null;
            total += n;
        }
        ItemRecord[] out = new ItemRecord[total];
        int at = 0;
        for (byte[] part : parts) {
            int n = countRecords(part);
            // at++ runs before the constructor call, so at - 1 is the slot being filled; for
            // example, the first rare record after 5 unique ones gets index 5.
            for (int i = 0; i < n; i++) out[at++] = new ItemRecord(part, 4 + i * ItemRecord.SIZE, at - 1);
        }
        return new ItemTable(out);
    }

    public ItemRecord getRecord(int index) {
        return index >= 0 && index < records.length ? records[index] : null;
    }

    public ItemRecord findByName(String name) {
        // Only the query is trimmed; stored names are used as read.
        return name == null ? null : byName.get(name.trim());
    }

    /** One fixed-size record of an item table. */
    public static final class ItemRecord {
        public static final int SIZE = 424;
        public final int index;
        public final String name;
        public final String title;
        public final String pathPrimary;
        public final String pathSecondary;
        public final String pathTertiary;
        public final int level;
        public final int kindA;
        public final int kindB;
        public final int linkA;
        public final int linkB;
        public final int tier;
        public final int category;

        ItemRecord(byte[] bytes, int offset, int index) {
            this.index = index;
            // All offsets are relative to the start of the 424-byte record.
            name = RecordSet.readShortName(bytes, offset + 128);
            pathPrimary = RecordSet.readShortName(bytes, offset + 132);
            pathSecondary = RecordSet.readShortName(bytes, offset + 136);
            pathTertiary = RecordSet.readShortName(bytes, offset + 140);
            title = readCString(bytes, offset + 32, 32);
            level = BinaryRuleTable.readUInt16(bytes, offset + 244);
            kindA = bytes[offset + 271] & 0xff;
            kindB = bytes[offset + 272] & 0xff;
            linkA = BinaryRuleTable.readUInt16(bytes, offset + 286);
            linkB = BinaryRuleTable.readUInt16(bytes, offset + 288);
            tier = bytes[offset + 312] & 0xff;
            category = bytes[offset + 319] & 0xff;
        }

        /** Returns 0, 1 or 2 for the alias field this record's name uniquely matches, else 255. */
        public int resolveKind() {
            // An empty alias field always gives 255.
            if (pathPrimary.isEmpty() || pathSecondary.isEmpty() || pathTertiary.isEmpty()) return 255;
            if (name.equals(pathPrimary) && (!name.equals(pathSecondary) && !name.equals(pathTertiary))) return 0;
            if (name.equals(pathSecondary) && !name.equals(pathPrimary) && !name.equals(pathTertiary)) return 1;
            if (name.equals(pathTertiary) && !name.equals(pathPrimary) && !name.equals(pathSecondary)) return 2;
            return 255;
        }
    }
}
