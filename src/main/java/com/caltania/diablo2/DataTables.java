package com.caltania.diablo2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parses two binary tables of fixed-size rows: 288-byte rows into {@link MapRecord}s and
 * 192-byte rows into {@link SetRecord}s.
 */
public final class DataTables {

    /** One 288-byte row of the first table. */
    public static final class MapRecord {
        public final int id;
        public final String name;
        public final boolean isEnabled; // byte 132 of the row
        public final boolean isHidden;  // byte 133 of the row
        public final int[] primaryValues; // six 16-bit values
        public final int[] secondaryValues; // three 16-bit values
        /** positive ids from the row's six 32-bit value cells */
        public final int[] valueIds;
        /** up to seven {@link StatTables.Entry} items */
        public final List entries;

        MapRecord(int id, String name, boolean enabled, boolean hidden, int[] primary, int[] secondary,
                  int[] valueIds, List entries) {
            this.id = id;
            this.name = name;
            this.isEnabled = enabled;
            this.isHidden = hidden;
            this.primaryValues = primary;
            this.secondaryValues = secondary;
            this.valueIds = valueIds;
            this.entries = entries;
        }
    }

    /** One 192-byte row of the second table, looked up by its id. */
    public static final class SetRecord {
        public final int id;
        public final List primary;
        public final List secondary;
        public final List tertiary;
        SetRecord(int id, List primary, List secondary, List tertiary) {
            this.id = id;
            this.primary = primary;
            this.secondary = secondary;
            this.tertiary = tertiary;
        }
    }

    private final List units; // List<MapRecord>
    private final List groups; // List<SetRecord>

    private DataTables(List units, List groups) {
        // Only the outer lists are read-only; the records' arrays and entry lists can still be
        // changed.
        this.units = Collections.unmodifiableList(units);
        this.groups = Collections.unmodifiableList(groups);
    }

    public List getUnits() {
        return units;
    }

    public SetRecord getGroup(int id) {
        // This is a linear scan. With duplicate ids the first row wins, and an unknown id gives
        // null.
        for (SetRecord record : (List<SetRecord>) groups) {
            if (record.id == id) {
                return record;
            }
        }
        return null;
    }

    /** Parses both tables; null when the first one has no valid row count. */
    public static DataTables parse(byte[] unitsBin, byte[] groupsBin) {
        // -- units (288-byte rows) --
        int unitCount = StatTables.rowCount(unitsBin, 288);
        // A negative count marks an unusable first table, and then the whole parse yields null,
        // even when the second table is readable.
        if (unitCount < 0) {
            return null;
        }
        List units = new ArrayList(unitCount);
        for (int i = 0; i < unitCount; i++) {
            // Row i starts at i * 288. Row 2, for example, starts at byte 576, has its name at 580
            // and its first primary value at 714.
            int base = i * 288;
            int nameOffset = base + 4;
            int[] prim = new int[6];
            int[] sec = new int[3];
            for (int k = 0; k < 6; k++) {
                prim[k] = BinaryRuleTable.readUInt16(unitsBin, base + 138 + k * 2);
            }
            for (int k = 0; k < 3; k++) {
                sec[k] = BinaryRuleTable.readUInt16(unitsBin, base + 150 + k * 2);
            }
            // only the positive ids of the six cells are kept
            List explicitValues = new ArrayList();
            for (int k = 0; k < 6; k++) {
                int valueId = BinaryRuleTable.readInt32(unitsBin, base + 156 + k * 4);
                // Zero and negative ids are dropped, so valueIds keeps the cells' order but can
                // hold fewer than six ids, or none.
                if (valueId > 0) {
                    explicitValues.add(valueId);
                }
            }
            int[] valueIds = new int[explicitValues.size()];
            for (int k = 0; k < valueIds.length; k++) {
                valueIds[k] = (Integer) explicitValues.get(k);
            }
            // The record id is the row index, not a value read from the row. The name is a C
            // string of at most 64 bytes.
            units.add(new MapRecord(i, ItemTable.readCString(unitsBin, nameOffset, 64),
                    unitsBin[base + 132] != 0, unitsBin[base + 133] != 0, prim, sec, valueIds,
                    readEntries(unitsBin, base + 180, 7)));
        }
        // -- groups (192-byte rows) --
        List groups = new ArrayList();
        // A negative count is not an error here: the loop just yields no groups.
        int groupCount = StatTables.rowCount(groupsBin, 192);
        for (int i = 0; i < groupCount; i++) {
            int base = i * 192;
            // Unlike MapRecord, a group's id comes from the row's bytes 44 to 47.
            groups.add(new SetRecord(
                    BinaryRuleTable.readInt32(groupsBin, base + 44),
                    readEntries(groupsBin, base + 52, 3),
                    readEntries(groupsBin, base + 100, 3),
                    readEntries(groupsBin, base + 148, 3)));
        }
        return new DataTables(units, groups);
    }

    /** Reads {@code count} 16-byte entries of four ints, skipping those whose first int is negative. */
    private static List readEntries(byte[] bytes, int base, int count) {
        List entries = new ArrayList();
        for (int k = 0; k < count; k++) {
            // Three entries take 48 bytes, so the group blocks at 52 and 100 sit back to back.
            int offset = base + k * 16;
            int id = BinaryRuleTable.readInt32(bytes, offset);
            // A negative first int marks an empty slot. Later slots are still read, so a gap does
            // not end the list and the result can be shorter than count.
            if (id < 0) {
                continue;
            }
            entries.add(new StatTables.Entry(id,
                    BinaryRuleTable.readInt32(bytes, offset + 4),
                    BinaryRuleTable.readInt32(bytes, offset + 8),
                    BinaryRuleTable.readInt32(bytes, offset + 12)));
        }
        return entries;
    }
}
