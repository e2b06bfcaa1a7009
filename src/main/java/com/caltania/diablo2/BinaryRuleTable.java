/*
 * Parses two binary tables, each a little-endian 32-bit count followed by fixed-size records, into
 * an array of rule nodes and a map of record headers keyed by trimmed four-character name. load
 * builds both, then keeps the result only if the record named "hax" carries version 3.6 and its
 * target rule reaches a rule labelled "axe"; any failed check yields null rather than an
 * exception. Rules form a binary tree through left and right child indices. matchesName, getResult
 * and isBlocked walk that tree recursively with a depth cap, treating index 0 and out-of-range
 * indices as empty children.
 */
package com.caltania.diablo2;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class BinaryRuleTable {
    private static final int RULE_COUNT_OFFSET = 4;
    /**
     * Rule records start 4 bytes in, directly after the count that countRecords reads at offset 0.
     */
    private static final int RULE_PAYLOAD_OFFSET = RULE_COUNT_OFFSET;
    /**
     * Each rule record spans 228 bytes, though only bytes 0 to 7, 16 and 33 are read.
     */
    private static final int RULE_RECORD_SIZE = 228;
    private static final int RULE_LABEL_OFFSET = 0;
    private static final int RULE_LEFT_INDEX_OFFSET = 4;
    private static final int RULE_RIGHT_INDEX_OFFSET = 6;
    private static final int RULE_TERMINAL_OFFSET = 16;
    private static final int RULE_RESULT_OFFSET = 33;

    private static final int RECORD_COUNT_SIZE = 4;
    /**
     * Each header record spans 424 bytes; every field read lies between offsets 128 and 319, so it
     * fits inside its record.
     */
    private static final int RECORD_SIZE = 424;
    private static final int NAME_SIZE = 4;
    private static final int RECORD_VERSION_MAJOR_OFFSET = 254;
    private static final int RECORD_VERSION_MINOR_OFFSET = 255;
    private static final int RECORD_FLAGS_A_OFFSET = 258;
    private static final int RECORD_FLAGS_B_OFFSET = 259;
    private static final int RECORD_SIZE_OFFSET = 216;
    private static final int RECORD_PRIORITY_OFFSET = 262;
    private static final int RECORD_LEVEL_OFFSET = 264;
    private static final int RECORD_INDEX_OFFSET = 266;
    private static final int RECORD_COUNT_OFFSET = 268;
    private static final int RECORD_READ_ONLY_OFFSET = 317;
    private static final int RECORD_HIDDEN_OFFSET = 298;
    private static final int RECORD_TARGET_OFFSET = 286;
    private static final int RECORD_MODE_OFFSET = 319;
    private static final int RECORD_ENABLED_OFFSET = 284;
    private static final int RECORD_NAME_OFFSET = 128;
    private static final int RECORD_TABLE_OFFSET = RECORD_COUNT_SIZE;
    /**
     * A walk stops once depth exceeds 8, so at most nine levels are visited, which also ends any
     * cycle in the child links.
     */
    private static final int MAX_RULE_DEPTH = 8;

    /**
     * Node of the rule tree; a result of 255 means the node holds none and resolveResult defers to
     * its children.
     */
    public static final class RuleEntry {
        public final String label;
        public final boolean terminal;
        public final int leftIndex;
        public final int rightIndex;
        public final int result;

        RuleEntry(byte[] data, int offset) {
            this.label = readName(data, offset + RULE_LABEL_OFFSET);
            // Child indices are unsigned 16-bit, 0 to 65535; 0 acts as no child because the
            // walkers reject indices at or below 0.
            this.leftIndex = readUInt16(data, offset + RULE_LEFT_INDEX_OFFSET);
            this.rightIndex = readUInt16(data, offset + RULE_RIGHT_INDEX_OFFSET);
            this.terminal = data[offset + RULE_TERMINAL_OFFSET] != 0;
            this.result = data[offset + RULE_RESULT_OFFSET] & 0xFF;
        }
    }

    public static final class RecordHeader {
        public final String name;
        public final boolean readOnly;
        public final int size;
        public final int priority;
        public final int level;
        public final int index;
        public final int count;
        public final boolean enabled;
        public final int major;
        public final int minor;
        public final int flagsA;
        public final int flagsB;
        public final boolean hidden;
        public final int target;
        public final int mode;

        RecordHeader(byte[] data, int offset) {
            this.name = readName(data, offset + RECORD_NAME_OFFSET);
            this.enabled = data[offset + RECORD_ENABLED_OFFSET] != 0;
            this.major = data[offset + RECORD_VERSION_MAJOR_OFFSET] & 0xFF;
            this.minor = data[offset + RECORD_VERSION_MINOR_OFFSET] & 0xFF;
            this.flagsA = data[offset + RECORD_FLAGS_A_OFFSET] & 0xFF;
            this.flagsB = data[offset + RECORD_FLAGS_B_OFFSET] & 0xFF;
            this.size = readInt32(data, offset + RECORD_SIZE_OFFSET);
            // The cast to short sign-extends, so bytes FF FF give -1 for priority and level, while
            // index, count and target stay 0 to 65535.
            this.priority = (short) readUInt16(data, offset + RECORD_PRIORITY_OFFSET);
            this.level = (short) readUInt16(data, offset + RECORD_LEVEL_OFFSET);
            this.index = readUInt16(data, offset + RECORD_INDEX_OFFSET);
            this.count = readUInt16(data, offset + RECORD_COUNT_OFFSET);
            this.target = readUInt16(data, offset + RECORD_TARGET_OFFSET);
            this.mode = data[offset + RECORD_MODE_OFFSET] & 0xFF;
            this.readOnly = data[offset + RECORD_READ_ONLY_OFFSET] != 0;
            this.hidden = data[offset + RECORD_HIDDEN_OFFSET] != 0;
        }
    }

    private final RuleEntry[] rules;
    /**
     * Filled only inside load; a later record with the same trimmed name replaces the earlier one.
     */
    private final Map<String, RecordHeader> recordsByName = new HashMap<>();

    private BinaryRuleTable(RuleEntry[] rules) {
        this.rules = rules;
    }

    // Both tables start with a little-endian record count followed by fixed-size records.
    public static BinaryRuleTable load(byte[] recordData, byte[] ruleData) {
        final int recordCount = countRecords(recordData, RECORD_SIZE);
        final int ruleCount = countRecords(ruleData, RULE_RECORD_SIZE);
        // countRecords returns -1 for a missing, short or mismatched table, so either bad input
        // makes load return null.
        if (recordCount <= 0 || ruleCount <= 0) {
            return null;
        }

        final RuleEntry[] rules = new RuleEntry[ruleCount];
        for (int i = 0; i < ruleCount; i++) {
            // Rule i starts at 4 + i * 228, so rule 2 begins at byte 460.
            rules[i] = new RuleEntry(ruleData, RULE_PAYLOAD_OFFSET + i * RULE_RECORD_SIZE);
        }
        final BinaryRuleTable table = new BinaryRuleTable(rules);
        for (int i = 0; i < recordCount; i++) {
            final RecordHeader record = new RecordHeader(recordData, RECORD_TABLE_OFFSET + i * RECORD_SIZE);
            // Trimming strips padding such as spaces or NUL bytes from the four ISO-8859-1
            // characters; a name that is all padding is not indexed.
            final String recordName = record.name.trim();
            if (!recordName.isEmpty()) {
                table.recordsByName.put(recordName, record);
            }
        }
        final RecordHeader hax = table.getRecord("hax");
        // Depends on both tables: hax must be among the records, and its target index must lead,
        // within the depth cap, to a rule labelled axe.
        return hax != null && hax.major == 3 && hax.minor == 6 && table.matchesName(hax.target, "axe") ? table : null;
    }

    private static int countRecords(byte[] table, int recordSize) {
        if (table == null || table.length < RECORD_COUNT_SIZE) {
            return -1;
        }
        // The count is signed, so a top byte of 0x80 or more gives a negative value that the next
        // line rejects.
        final int count = readInt32(table, 0);
        // The length must match exactly, e.g. two rule records need 4 + 2 * 228 = 460 bytes; the
        // long product keeps large counts from overflowing int, and the exact match keeps every
        // constructor read inside the array.
        return count > 0 && (long) count * recordSize + RECORD_COUNT_SIZE == table.length ? count : -1;
    }

    static int readInt32(byte[] data, int offset) {
        // Little-endian: bytes 01 02 00 00 give 0x0201 = 513; a set top bit in the last byte makes
        // the result negative.
        return readUInt16(data, offset) | readUInt16(data, offset + 2) << 16;
    }

    static int readUInt16(byte[] data, int offset) {
        return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8;
    }

    static String readName(byte[] data, int offset) {
        return new String(data, offset, NAME_SIZE, StandardCharsets.ISO_8859_1);
    }

    public boolean isBlocked(int target) {
        if (matchesName(target, "miss") || matchesName(target, "thro")) {
            return true;
        }
        // The two labels are searched through the whole subtree, but the terminal flag is checked
        // on the target rule alone, and index 0 never counts.
        return target > 0 && target < this.rules.length && this.rules[target].terminal;
    }

    public boolean matchesName(int target, String label) {
        // Only the query is trimmed here; matchesRule trims each rule label before comparing.
        return matchesRule(target, label.trim(), 0);
    }

    public int getResult(int target) {
        return resolveResult(target, 0);
    }

    public RecordHeader getRecord(String name) {
        return name == null ? null : recordsByName.get(name.trim());
    }

    private boolean matchesRule(int target, String label, int depth) {
        if (target <= 0 || target >= this.rules.length || depth > MAX_RULE_DEPTH) {
            return false;
        }
        final RuleEntry rule = this.rules[target];
        if (rule.label.trim().equals(label)) {
            return true;
        }
        final int nextDepth = depth + 1;
        // Depth-first, left subtree before right; the right side is searched only when the left
        // finds nothing.
        return matchesRule(rule.leftIndex, label, nextDepth) || matchesRule(rule.rightIndex, label, nextDepth);
    }

    private int resolveResult(int target, int depth) {
        if (target <= 0 || target >= this.rules.length || depth > MAX_RULE_DEPTH) {
            // Index 0, out-of-range targets and exhausted depth all give 255, the same value a
            // rule holds when it defers to its children.
            return 255;
        }
        final RuleEntry rule = this.rules[target];
        if (rule.result != 255) {
            return rule.result;
        }
        final int nextDepth = depth + 1;
        final int leftResult = resolveResult(rule.leftIndex, nextDepth);
        // Example: if rule 5 holds 255, its left subtree yields only 255 and its right child holds
        // 7, the result is 7.
        return leftResult != 255 ? leftResult : resolveResult(rule.rightIndex, nextDepth);
    }
}
