package com.caltania.diablo2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Item code tables and helpers that map item codes to their graphics and rank them.
 */
abstract class ItemTables {

    /** Specific codes that mean something other than "the graphic for the category". */
    static final int[] specialCodes = { 100,106,180,178,179};

    static int findRangeIndex(final int code) {
        for (int i=0;i<codeRanges.length; i++) {
            if (codeRanges[i][0] == code) return i;
        }
        return -1;
    }
    /**
     * Code and its substitute graphic; -1 means no substitute.
     */
    static final int[][] codeRanges = { { 1, -1 }, { 2, -1 }, { 11, 44 },
            { 21, 139 },{ 24, 87 }, { 52, 82 }, { 62, 67 },};

    /** Sprite keys by {@link #codeRanges} position. */
    static final String[] vendorNames = { "wms", "yps", null, null, null, null, null };

    /** Graphic codes classified as 4. */
    static final int[] potionCodes = { 0x42, 0x47, 0x48, 0x4C, 0x4D, 0x51, 0x52, 0x56, 0x57, 0x5B};
    /** Codes handed out by {@link NameSlots}. */
    static final int[] gemCodes = {  0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 0x55, 0x56, 0x57 };

    static final int CELL_W = 55;
    static final int CELL_H = 66;

    static float remainingRatio(final int idleTicks, final int cooldownTicks){
        if(cooldownTicks<=0) return 0f;
        return 1f - Math.min(1f, (float) Math.max(0, idleTicks) / (float) cooldownTicks);
    }

    /**
	 * @return item class, -1 when the code has no graphic
    */
    static int classifyItem(int code, int[][] itemIndex, int category, boolean potionBelt) {
        if (code >= 0x80 && code <= 0x89) return 0;
        for (int special : specialCodes) if (special == code) return 1;

        if (findRangeIndex(code) >= 0) return 3;

        int graphic = lookupCode(code, itemIndex);
        if (graphic < 0) return -1;
        for (int p : potionCodes) if (p == graphic) return 4;

        if (category == 3 && !potionBelt) return 5;
        return 2;
    }

    /** Orders by rank, then by last-seen time, then by code. */
    private static int compareSlots(int[] ranks, Map lastSeen, int[] codes, Integer first, Integer second) {
        if (ranks[first] != ranks[second]) return Integer.compare(ranks[first], ranks[second]);
        long firstSeen = (Long) lastSeen.getOrDefault(codes[first], 0L);
        long secondSeen = (Long) lastSeen.getOrDefault(codes[second], 0L);
        return firstSeen != secondSeen ? Long.compare(firstSeen, secondSeen)
                : Integer.compare(codes[first], codes[second]);
    }

    /** Up to 12 codes whose rank is not -1, best first. */
    static int[] rankCodes(int[] codes, int[] ranks, Map lastSeen) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            if (ranks[i] != -1) order.add(i);
        }
        order.sort((first, second) -> compareSlots(ranks, lastSeen, codes, first, second));
        int count = Math.min(12, order.size());
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = codes[order.get(i)];
        }
        return result;
    }

    static int lookupCode(int code, int[][] itemIndex) {
        if (itemIndex == null || code < 0 || code >= 256) return -1;
        int range = findRangeIndex(code);
        if (range >= 0) return codeRanges[range][1];
        int graphic = itemIndex[0][code];
        if (graphic < 0) graphic = itemIndex[1][code];
        return graphic;
    }

    /**
     * Maps both 16-bit code fields of each record (at 132 and 134) to the record index,
     * preferring records whose byte 16 is 3. The record size is the data after the
     * 4-byte header divided by the record count.
     */
    static int[][] buildIndex(byte[] itemsTxt) {
        if (itemsTxt == null || itemsTxt.length < 8) return null;
        int count = readU16(itemsTxt, 0);
        if (count <= 0) return null;
        int record = (itemsTxt.length - 4) / count;
        if (record < 132) return null;

        int[][] index = new int[2][256];
        Arrays.fill(index[0], -1);
        Arrays.fill(index[1], -1);
        for (int i = 0; i < count; i++) {
            int at = i * record;
            int first = readU16(itemsTxt, at + 132);
            int second = readU16(itemsTxt, at + 134);
            boolean icon = itemsTxt[at + 16] == 3;
            if (first < 256 && (index[0][first] < 0 || (icon && !hasFlagSet(itemsTxt, record, index[0][first])))) index[0][first] = i;
            if (second < 256 && (index[1][second] < 0 || (icon && !hasFlagSet(itemsTxt, record, index[1][second])))) index[1][second] = i;
        }
        return index;
    }

    private static boolean hasFlagSet(byte[] itemsTxt, int record, int graphic) {
        return itemsTxt[graphic * record + 16] == 3;
    }

    private static int readU16(byte[] itemsTxt, int at) {
        return (itemsTxt[at] & 0xFF) | ((itemsTxt[at + 1] & 0xFF) << 8);
    }

    static int percentOf(int nums, int denoms) {
        return denoms <= 0 ? 0 : Math.round(Math.min(nums, denoms) * 100f / denoms);
    }

    static int[] cellPosition(int index) {
        int row = index / 6, col = index % 6;
        return new int[] { 15 + CELL_W * row, 82 + CELL_H * col };
    }

    /** Hands out {@link #gemCodes} to names, reusing the least recently used slot. */
    static final class NameSlots {
        private final String[] names = new String[gemCodes.length];
        private final long[] lastUsed = new long[names.length];
        private long clock;

        void tick() { clock++; }

        int lookup(String name) {
            if (name == null) return -1;
            int matched = -1, victim = -1;
            for (int i = 0; i < names.length; i++) {
                if (name.equals(names[i])) { matched = i; break; }
                if (lastUsed[i] < clock && (victim < 0 || lastUsed[i] < lastUsed[victim])) victim = i;
            }
            int slot = matched >= 0 ? matched : victim;

            if (slot < 0) return -1;
            names[slot] = name;
            lastUsed[slot] = clock;
            return gemCodes[slot];
        }
    }

}
