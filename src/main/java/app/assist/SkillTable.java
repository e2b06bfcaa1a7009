/*
 * Turns a flat little-endian byte block into immutable skill records and emits the records of one
 * class as JSON. parse reads a count header, requires the length to match exactly, decodes each
 * fixed 572-byte record through the read helpers, and keeps the table only if entry 36 matches
 * fixed sample values. Otherwise it returns null. Each entry computes its own mana cost. skill
 * gives bounds-checked access, and toJson filters by class.
 */
package app.assist;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eine Tabelle aller Fertigkeiten mit ihren Kennwerten, gelesen aus Rohbytes.
 */
public final class SkillTable {

    /**
     * One decoded record. All fields are final, and index is the record's position in the byte
     * block.
     */
    public static final class SkillEntry {
        public final int index;
        /**
         * Read as a signed byte without masking, so a byte of 0xFF becomes -1, which toJson treats
         * as matching every class.
         */
        public final int classId;
        public final int melee;
        /** Geschoss der Fertigkeit, -1 wenn keines. */
        public final int projectileId;
        /** Zustand der Fertigkeit, -1 ist keiner. */
        public final int stateId;
        public final int secondaryId;
        public final int baseMana;
        public final int shift;
        /**
         * baseCost and perLevel are cast through short, so they are signed and can be negative.
         */
        public final int baseCost;
        public final int perLevel;
        /**
         * True when bit 0x10 of record byte 11 is set.
         */
        public final boolean attackNoMana;
        /** Bis zu drei positive Werte, leere weggelassen. */
        public final int[] layout;
        /**
         * First positive of three signed shorts at record offsets 34, 36 and 38, or 0.
         */
        public final int twoWeapons;
        /** Figurenstufe, ab der die Fertigkeit gelernt werden kann. */
        public final int requiredLevel;

        SkillEntry(int index, int classId, int melee, int projectileId, int stateId,
                   int secondaryId, int baseMana, int shift, int baseCost, int perLevel,
                   boolean attackNoMana, int[] skillLayout, int twoWeapons, int requiredLevel) {
            this.index = index;
            this.classId = classId;
            this.melee = melee;
            this.projectileId = projectileId;
            this.stateId = stateId;
            this.secondaryId = secondaryId;
            this.baseMana = baseMana;
            this.shift = shift;
            this.baseCost = baseCost;
            this.perLevel = perLevel;
            this.attackNoMana = attackNoMana;
            this.layout = skillLayout;
            this.twoWeapons = twoWeapons;
            this.requiredLevel = requiredLevel;
        }

        public boolean hasProjectile() { return projectileId >= 0; }
        public boolean hasState() { return stateId >= 0; }

        /** Mana bei gegebener Stufe. */
        public double manaCost(int level) {
            // Converts the 1/256 fixed-point cost to mana, e.g. 896 becomes 3.5.
            return scaledCost(level) / 256.0;
        }

        /** Kosten in 1/256, mindestens das Grundmana. */
        public int scaledCost(int level) {
            // Levels below 1 are costed as level 1.
            int lvl = Math.max(1, level);
            int cost = baseCost + perLevel * (lvl - 1);
            // Example: baseCost 10, perLevel 2, level 3 gives 14, and a shift of 6 makes 896.
            cost <<= shift;
            // The floor is baseMana scaled to 1/256. With baseMana 3 it is 768, so 896 stands.
            cost = Math.max(cost, baseMana << 8);
            return cost;
        }

        public boolean hasNoLevelScaling() { return perLevel <= 0; }

        public boolean isMelee() { return melee == 1; }

        public boolean usesTwoWeapons() { return twoWeapons != 0; }

        @Override
        public String toString() {
            return "Fertigkeit " + index + " (Klasse " + classId +
                    ", Mana " + manaCost(1) + (hasNoLevelScaling() ? "" : " +je Stufe") +
                    (hasState() ? ", Zustand " + stateId : "") +
                    (hasProjectile() ? ", Geschoss " + projectileId : "") +
                    (isMelee() ? ", Nahkampf" : "") +
                    (attackNoMana ? ", AttackNoMana" : "") +
                    (usesTwoWeapons() ? ", zwei Waffen" : "") + ")";
        }
    }

    /**
     * Indexed by record position. parse fills every slot, so no entry is null.
     */
    private final SkillEntry[] skills;

    private SkillTable(SkillEntry[] skills) {
        this.skills = skills;
    }

    /**
     * Liest eine vollständige Tabelle aus Rohbytes.
     * @return null, wenn die Bytes nicht wie eine Fertigkeitstabelle aussehen.
     */
    public static SkillTable parse(byte[] b) {
        // Too short to hold the 4-byte count header.
        if (b == null || b.length < 4) return null;
        int count = readInt(b, 0);
        // Nur eine vollständige Tabelle wird angenommen.
        if (count <= 36 || 4L + (long) count * 572 != b.length) return null;
        SkillEntry[] list = new SkillEntry[count];
        for (int i = 0; i < count; i++) {
            // Records start right after the header. Every offset below is relative to base plus 4,
            // which is why the header's 4 bytes never collide with record data.
            int base = i * 572;
            list[i] = new SkillEntry(i,
                    b[base + 16],
                    b[base + 24] & 0xFF,
                    readSkillId(b, base + 74),
                    readSkillId(b, base + 132),
                    readShort(b, base + 376),
                    readShort(b, base + 394),
                    b[base + 396] & 0xFF,
                    (short) readShort(b, base + 398),
                    (short) readShort(b, base + 400),
                    (b[base + 11] & 0x10) != 0,
                    positives((short) readShort(b, base + 386),
                            (short) readShort(b, base + 388),
                            (short) readShort(b, base + 390)),
                    readFirstPositive(b, base + 4),
                    readShort(b, base + 374));
        }
        // Stichprobe an Eintrag 36.
        SkillTable table = new SkillTable(list);
        SkillEntry probe = table.skill(36);
        // All three sample values must match. Otherwise the whole table is rejected.
        return probe.projectileId == 58 && probe.scaledCost(1) == 640 && probe.classId == 1 ? table : null;
    }

    private static int readInt(byte[] a, int o) {
        // Little-endian 32-bit read. Masking each byte stops sign extension from leaking into the
        // higher bits.
        return (a[o] & 0xFF) | (a[o + 1] & 0xFF) << 8
                | (a[o + 2] & 0xFF) << 16 | (a[o + 3] & 0xFF) << 24;
    }

    /**
     * Unsigned little-endian 16-bit read in the range 0 to 65535. Callers cast to short where they
     * need a signed value.
     */
    private static int readShort(byte[] a, int o) {
        return (a[o] & 0xFF) | (a[o + 1] & 0xFF) << 8;
    }

    /** -1 kommt als 65535 an und muss wieder negativ werden. */
    private static int readSkillId(byte[] a, int o) {
        int v = readShort(a, o);
        return v == 0xFFFF ? -1 : v;
    }

    /**
     * Keeps the positive values in their original order and drops the others, e.g. (0, 5, -2)
     * gives [5].
     */
    private static int[] positives(int a, int b, int c) {
        int n = (a > 0 ? 1 : 0) + (b > 0 ? 1 : 0) + (c > 0 ? 1 : 0);
        int[] out = new int[n];
        int i = 0;
        for (int v : new int[]{a, b, c}) {
            if (v > 0) out[i++] = v;
        }
        return out;
    }

    private static int readFirstPositive(byte[] a, int o) {
        for (int k = 0; k < 3; k++) {
            // The cast makes values of 0x8000 and above negative, so they are skipped.
            short v = (short) readShort(a, o + 30 + k * 2);
            if (v > 0) return v;
        }
        return 0;
    }

    /**
     * Each matching entry becomes a fixed 15-column array. The layout is padded with -1 to three
     * columns, so readers can rely on positions.
     */
    public JSONObject toJson(int klasse, long ms) {
        try {
            JSONArray liste = new JSONArray();
            for (SkillEntry e : skills) {
                // Entries with class -1 are included for every requested class.
                if (e != null && (e.classId == klasse || e.classId == -1))
                    liste.put(new JSONArray()
                            .put(e.index)
                            .put(e.classId)
                            .put(e.melee)
                            .put(e.projectileId)
                            .put(e.stateId)
                            .put(e.secondaryId)
                            .put(e.baseMana)
                            .put(e.shift)
                            .put(e.baseCost)
                            .put(e.perLevel)
                            .put(e.attackNoMana ? 1 : 0)
                            .put(e.layout.length > 0 ? e.layout[0] : -1)
                            .put(e.layout.length > 1 ? e.layout[1] : -1)
                            .put(e.layout.length > 2 ? e.layout[2] : -1)
                            .put(e.twoWeapons));
            }
            return new JSONObject()
                    .put("t", "fertigkeiten")
                    .put("ms", ms)
                    .put("klasse", klasse)
                    .put("liste", liste);
        } catch (JSONException e) {
            // A JSON failure yields null instead of a partial object.
            return null;
        }
    }

    /** Eintrag zum Index, null außerhalb der Tabelle. */
    public SkillEntry skill(int index) {
        // Negative or too-large indices give null instead of throwing.
        return index < 0 || index >= skills.length ? null : skills[index];
    }
}
