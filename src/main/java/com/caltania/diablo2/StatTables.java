package com.caltania.diablo2;

/**
 * Texte der Eigenschaften aus itemstatcost.bin und properties.bin: eine Eigenschaft (Zeile in
 * properties.bin) nennt ihren Wert (Zeile in itemstatcost.bin), der seinen Textschlüssel, die
 * Art der Darstellung und, für Fertigkeitswerte, den Namen aus skills.bin/skilldesc.bin trägt.
 */
public final class StatTables {

    /** Zeilengröße von properties.bin; der erste Wert steht bei 22 (0xFFFF: keiner). */
    static final int PROPERTY_SIZE = 46;
    static final int PROPERTY_STAT = 22;
    /** Zeilengröße von itemstatcost.bin: Darstellung bei 6/7, Textschlüssel bei 8 und 10. */
    static final int STAT_SIZE = 324;
    static final int STAT_FUNC = 6, STAT_VALUE = 7, STAT_POS = 8, STAT_NEG = 10;
    /** skills.bin: Beschreibungszeile (skilldesc) bei 140; skilldesc.bin: Namensschlüssel bei 16. */
    static final int SKILL_DESC = 140, DESC_NAME = 16;

    /** Looks game strings up by key or by key name. */
    public interface StringLookup {
        String findStringByText(String text);

        String get(int key);
    }

    /** One property of a rune, gem or recipe row: property code, parameter, minimum and maximum. */
    public static final class Entry {
        public final int code;
        public final int param;
        public final int min;
        public final int max;

        public Entry(int code, int param, int min, int max) {
            this.code = code;
            this.param = param;
            this.min = min;
            this.max = max;
        }
    }

    private final byte[] properties;
    private final byte[] stats;
    private final byte[] skills;
    private final byte[] skillDesc;
    private final StringLookup strings;

    private StatTables(byte[] properties, byte[] stats, byte[] skills, byte[] skillDesc, StringLookup strings) {
        this.properties = properties;
        this.stats = stats;
        this.skills = skills;
        this.skillDesc = skillDesc;
        this.strings = strings;
    }

    /**
     * Row count of a table of a 4-byte count and fixed rows; -1 unless the length is exactly
     * 4 + count * recSize.
     */
    static int rowCount(byte[] data, int recSize) {
        if (data == null || data.length < 4) return -1;
        int count = BinaryRuleTable.readInt32(data, 0);
        return count >= 0 && 4L + (long) count * recSize == data.length ? count : -1;
    }

    /**
     * Builds the tables; {@code null} when properties.bin or itemstatcost.bin is missing or has the
     * wrong size. charstats.bin and monstats.bin are not needed for the texts shown.
     */
    public static StatTables load(byte[] itemStatCost, byte[] properties, byte[] skills, byte[] skillDesc,
                                  byte[] charStats, byte[] monStats, StringLookup strings) {
        if (rowCount(itemStatCost, STAT_SIZE) < 0 || rowCount(properties, PROPERTY_SIZE) < 0 || strings == null) {
            return null;
        }
        boolean skillNames = rowCount(skills, 572) >= 0 && rowCount(skillDesc, 288) >= 0;
        return new StatTables(properties, itemStatCost, skillNames ? skills : null,
                skillNames ? skillDesc : null, strings);
    }

    /** The stat row of a property code, or -1. */
    int statOf(int property) {
        if (property < 0 || property >= rowCount(properties, PROPERTY_SIZE)) return -1;
        int stat = BinaryRuleTable.readUInt16(properties, 4 + property * PROPERTY_SIZE + PROPERTY_STAT);
        return stat == 0xFFFF || stat >= rowCount(stats, STAT_SIZE) ? -1 : stat;
    }

    /** The name of a skill row, or null. */
    String skillName(int skill) {
        if (skills == null || skill < 0 || skill >= rowCount(skills, 572)) return null;
        int desc = BinaryRuleTable.readUInt16(skills, 4 + skill * 572 + SKILL_DESC);
        if (desc >= rowCount(skillDesc, 288)) return null;
        return strings.get(BinaryRuleTable.readUInt16(skillDesc, 4 + desc * 288 + DESC_NAME));
    }

    /**
     * Text of one property, e.g. "+10 zu Stärke" or "+1 zu Feuerball"; null when the property or its
     * text is unknown.
     */
    public String describe(Entry entry) {
        int stat = statOf(entry.code);
        if (stat < 0) return null;
        int at = 4 + stat * STAT_SIZE;
        int func = stats[at + STAT_FUNC] & 0xFF;
        int valuePos = stats[at + STAT_VALUE] & 0xFF;
        int key = BinaryRuleTable.readUInt16(stats, at + (entry.max < 0 ? STAT_NEG : STAT_POS));
        String text = strings.get(key);
        if (text == null) return null;
        // A skill parameter names the skill: "+1 zu %s".
        if (entry.param > 0 && text.contains("%s")) {
            String skill = skillName(entry.param);
            text = text.replace("%s", skill != null ? skill : "#" + entry.param);
        }
        String value = entry.min == entry.max ? String.valueOf(Math.abs(entry.min))
                : Math.abs(entry.min) + "-" + Math.abs(entry.max);
        String sign = entry.max < 0 ? "-" : "+";
        switch (func) {
            case 1: value = sign + value; break;
            case 2: value = value + "%"; break;
            case 3: return text;
            case 4: value = sign + value + "%"; break;
            default: break;
        }
        return valuePos == 2 ? text + " " + value : valuePos == 0 ? text : value + " " + text;
    }
}
