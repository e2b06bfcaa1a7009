/*
 * Parses a binary table of fixed-size records into Sections, each with up to seven ItemSlots and
 * up to three Items carrying up to five Affixes. parse checks the count against the exact array
 * length, then rejects the whole input with null if any record has a byte out of range. Empty slot
 * and item entries are skipped, so the lists can be shorter than their fixed tables. Multi-byte
 * fields come from BinaryRuleTable; only the outer record list is made unmodifiable.
 */
package com.caltania.diablo2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RecordSet {
    private final List<Section> records;

    public List<Section> getRecords() {
        return records;
    }

    /**
     * Reads up to 4 bytes as ISO-8859-1, stopping early at a 0 or space byte; bytes 'A', 'B', 0
     * give a two-character string.
     */
    static String readShortName(final byte[] bytes, final int offset) {
        int end = offset;
        while (end < offset + 4) {
            byte value = bytes[end];
            if (value == 0 || value == 0x20) break;
            end++;
        }
        return new String(bytes, offset, end - offset, StandardCharsets.ISO_8859_1);
    }

    public static RecordSet parse(final byte[] bytes) {
        // Fewer than 4 bytes cannot hold the count, so null.
        if (bytes == null || bytes.length < 4) {
            return null;
        }
        // A 4-byte record count followed by fixed-size records of 328 bytes each.
        int recordCount = BinaryRuleTable.readInt32(bytes, 0);
        // Long arithmetic keeps a large count from overflowing; 2 records need exactly 4 + 656 =
        // 660 bytes, and any extra or missing byte rejects the input.
        if (recordCount <= 0 || 4L + recordCount * 328L != bytes.length) {
            return null;
        }
        List<Section> recordList = new ArrayList<>(recordCount);
        for (int i = 0; i < recordCount; i++) {
            // Offsets are counted from i*328, so they include the 4-byte count; the highest read,
            // the last affix word at +330 and +331, ends exactly on the final byte for the last
            // record.
            int recordOffset = i * 328;
            // A value above 7 rejects the input; the byte is not kept in the Section.
            int bodyCmd = bytes[recordOffset + 20] & 0xFF;
            if (bodyCmd > 7) return null;
            int menuPage = bytes[recordOffset + 4] & 0xFF;
            // The byte at +4 must be 0 or 1. The same byte is stored later as the Section's
            // enabled value.
            if (menuPage > 1) return null;
            List<ItemSlot> slots = new ArrayList<>();
            for (int slot = 0; slot < 7; slot++) {
                // The slot table starts at +24 with seven 8-byte entries.
                int entry = recordOffset + 24 + slot * 8;
                int slotFlags = BinaryRuleTable.readUInt16(bytes, entry);
                int itemId = BinaryRuleTable.readUInt16(bytes, entry + 2);
                // An entry whose first two words are both zero is empty and skipped.
                if (slotFlags != 0 || itemId != 0) {
                    slots.add(new ItemSlot(
                            slotFlags,
                            itemId,
                            BinaryRuleTable.readUInt16(bytes, entry + 4),
                            bytes[entry + 6] & 0xFF,
                            bytes[entry + 7] & 0xFF
                    ));
                }
            }
            List<Item> items = new ArrayList<>();
            for (int slot = 0; slot < 3; slot++) {
                // The item table starts at +80 with three 84-byte entries; a type byte of 0 at +8
                // marks an empty entry.
                int entry = recordOffset + 80 + slot * 84;
                int itemType = bytes[entry + 8] & 0xFF;
                if (itemType == 0) continue;
                List<Affix> affixes = new ArrayList<>();
                for (int x = 0; x < 5; x++) {
                    // Five 12-byte affix entries start at entry+24; a negative code marks an
                    // unused entry.
                    int affix = entry + 24 + x * 0xC;
                    int affixCode = BinaryRuleTable.readInt32(bytes, affix);
                    if (affixCode >= 0) {
                        // min and max pass through short casts, so they are sign-extended: 0xFFFF
                        // becomes -1.
                        affixes.add(new Affix(affixCode, BinaryRuleTable.readUInt16(bytes, affix + 4), (short) BinaryRuleTable.readUInt16(bytes, affix + 6), (short) BinaryRuleTable.readUInt16(bytes, affix + 8), BinaryRuleTable.readUInt16(bytes, affix + 10)));
                    }
                }
                // Arguments follow the constructor order: flags +0, width +2, height +4, kind +6,
                // sockets +7, type +8, subtype +9, rarity +10, tier +11, id +12, set bonus +18.
                items.add(new Item(BinaryRuleTable.readUInt16(bytes, entry), BinaryRuleTable.readUInt16(bytes, entry + 2), BinaryRuleTable.readUInt16(bytes, entry + 4), bytes[entry + 6] & 0xFF, bytes[entry + 7] & 0xFF, itemType, bytes[entry + 9] & 0xFF, bytes[entry + 10] & 0xFF, bytes[entry + 11] & 0xFF, BinaryRuleTable.readUInt16(bytes, entry + 12), BinaryRuleTable.readUInt16(bytes, entry + 18), affixes));
            }
            // The Section takes enabled from +4, ladder from +5, columns from +6 and
            // descriptionKey from +22, with i as its index.
            recordList.add(new Section(
                    i,
                    bytes[recordOffset + 4] != 0,
                    bytes[recordOffset + 5] != 0,
                    bytes[recordOffset + 6] & 0xFF,
                    BinaryRuleTable.readUInt16(bytes, recordOffset + 22),
                    slots,
                    items
            ));
        }
        return new RecordSet(recordList);
    }

    private RecordSet(final List<Section> list) {
        // Only this outer list is read-only; each Section keeps the ArrayLists built during
        // parsing.
        records = Collections.unmodifiableList(list);
    }

    public static final class Affix {
        public final int affixId;
        public final int param;
        public final int min;
        public final int max;
        public final int param2;

        Affix(
                final int code,
                final int param,
                final int min,
                final int max,
                final int param2
        ) {
            affixId = code;
            this.param = param;
            this.min = min;
            this.max = max;
            this.param2 = param2;
        }
    }

    public static final class ItemSlot {
        public final int flags;
        public final int id;
        public final int level;
        public final int kind;
        public final int count;

        ItemSlot(
                final int bits,
                final int idValue,
                final int level,
                final int kind,
                final int count
        ) {
            flags = bits;
            id = idValue;
            this.level = level;
            this.kind = kind;
            // The count is clamped to at least 1, so a stored 0 reads as 1.
            this.count = Math.max(1, count);
        }

        public boolean hasFlag(final int value) {
            return (flags & value) != 0;
        }

        /**
         * 0xFFFF in the id field is the empty marker.
         */
        public boolean isEmptyId() {
            return id == 0xFFFF;
        }

        /**
         * Same test as hasFlag(2).
         */
        public boolean isSocketed() {
            return (flags & 2) != 0;
        }
    }

    public static final class Item {
        public final List<Affix> affixes;
        public final int id;
        public final int setBonus;
        public final int flags;
        public final int width;
        public final int height;
        public final int kind;
        public final int sockets;
        public final int type;
        public final int subtype;
        public final int rarity;
        public final int tier;

        Item(
                final int bits,
                final int width,
                final int height,
                final int kind,
                final int sockets,
                final int typeOfItem,
                final int subtypeOfItem,
                final int rarityValue,
                final int tier,
                final int id,
                final int setBonusValue,
                final List<Affix> affixes
        ) {
            this.id = id;
            setBonus = setBonusValue;
            flags = bits;
            this.width = width;
            this.height = height;
            this.kind = kind;
            this.sockets = sockets;
            type = typeOfItem;
            subtype = subtypeOfItem;
            rarity = rarityValue;
            this.tier = tier;
            this.affixes = affixes;
        }

        public boolean hasFlag(final int value) {
            return (flags & value) != 0;
        }

        public boolean isWeaponType() {
            // Types 1, 2 and 3 count as weapon types.
            return type == 3 || type == 2 || type == 1;
        }
    }

    public static final class Section {
        public final int index;
        public final boolean enabled;
        public final boolean ladder;
        public final int columns;
        public final int descriptionKey;
        public final List<ItemSlot> slots;
        public final List<Item> items;

        Section(
                final int index,
                final boolean enabled,
                final boolean ladder,
                final int columns,
                final int descriptionKey,
                final List<ItemSlot> itemSlots,
                final List<Item> items
        ) {
            this.index = index;
            this.enabled = enabled;
            this.ladder = ladder;
            this.columns = columns;
            this.descriptionKey = descriptionKey;
            slots = itemSlots;
            this.items = items;
        }

        public Item firstItem() {
            // Null when the record had no non-empty item entry.
            return items.isEmpty() ? null : items.get(0);
        }
    }
}
