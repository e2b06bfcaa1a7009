package app.assist;

import com.caltania.diablo2.BinaryRuleTable;

import java.util.Set;

/**
 * Weapon rules: usability checks, damage score and the search for an upgrade
 * over the held weapon.
 */
public abstract class WeaponRules {
    public static final class Context {
        public int classId;
        public int level;
        public int originX;
        public int originY;
        public int strengthStat = -1;
        public int dexterityStat = -1;
        /** True when nothing is equipped in slot 5. */
        public boolean offHandFree;
    }

    /**
     * Builds the context for a class id from the profile's level and values
     * (indices 0 and 2) and, when given, the character's base values (indices 0
     * and 2).
     */
    public static Context createContext(SaveState.Profile profile, int classId, int[] characterValues) {
        Context context = new Context();
        context.classId = classId;
        context.level = profile.level;
        context.originX = profile.values[0];
        context.originY = profile.values[2];
        if (characterValues != null && characterValues.length >= 3) {
            context.strengthStat = characterValues[0];
            context.dexterityStat = characterValues[2];
        }
        // An empty slot 5 counts as a free off hand.
        context.offHandFree = findBySlot(profile, 5) == null;
        return context;
    }

    /** Multiplier for an item's class value. */
    static double classMultiplier(int classId) {
        // Checks run in order: 3 gives 1.1, 4 and above give 1.2, 1 gives 0.7, and everything
        // else, including 0, 2 and negatives, gives 1.0.
        if (classId == 3) return 1.1;
        if (classId >= 4) return 1.2;
        if (classId == 1) return 0.7;
        return 1.0;
    }

    /**
     * Damage score of an item: its average damage, scaled by the context's two
     * values weighted by the record, a size factor and {@link #classMultiplier}.
     */
    public static double score(BinaryRuleTable table, Context context, String label, int itemId) {
        BinaryRuleTable.RecordHeader record = table == null ? null : table.getRecord(label);
        if (record == null) return 0.0;
        boolean realEffect = record.enabled
                && (!record.readOnly || context.classId != 4 || context.offHandFree);
        // flagsA + flagsB is used only when realEffect holds and flagsB is positive; otherwise
        // major + minor.
        double attack = realEffect && record.flagsB > 0
                ? record.flagsA + record.flagsB
                : record.major + record.minor;
        double average = attack / 2.0;
        // For example, priority 100 with originX 50 and level 0 gives 5000 / 10000 + 1 = 1.5.
        double characterApprox = ((double) record.priority * context.originX + (double) record.level * context.originY) / 10000.0 + 1.0;
        // The divisor never drops below 50, so the size factor is at most 2. Size -100 gives 2, 0
        // gives 1, and 100 gives 0.5.
        double base = average * characterApprox * (100.0 / Math.max(50, record.size + 100));
        // The multiplier comes from itemId; findBestCandidate passes item.slot here.
        return base * classMultiplier(itemId);
    }

    /** Reason why the item cannot be used in the context, or null if it can. */
    public static String explainUnusable(BinaryRuleTable table, Context context, String label, boolean ethereal) {
        // Checks run in order and the first failing one is reported.
        BinaryRuleTable.RecordHeader record = table == null ? null : table.getRecord(label);
        if (record == null) return "keine Waffe";

        if (record.hidden) return "Quest-Gegenstand";
        if (ethereal) return "ätherisch (Haltbarkeit unbekannt)";
        if (table.isBlocked(record.target)) return "Wurf- oder Fernwaffe";
        int type = table.getResult(record.target);
        // 255 matches every class.
        if (type != 255 && type != context.classId) return "andere Klasse";
        // Unknown base values (the -1 default) make every item that passed the earlier checks
        // unusable.
        if (context.strengthStat < 0 || context.dexterityStat < 0) return "Grundwerte unbekannt";
        if (record.index > context.strengthStat) return "Stärke " + record.index + " nötig";
        if (record.count > context.dexterityStat) return "Geschick " + record.count + " nötig";
        if (record.mode > context.level) return "Stufe " + record.mode + " nötig";
        if (isTwoHanded(record, context) && !context.offHandFree) return "zweihändig, linke Hand belegt";
        return null;
    }

    /** First carried item with category 2 in the given slot, or null. */
    public static SaveState.Profile.Item findBySlot(SaveState.Profile profile, int slot) {
        for (SaveState.Profile.Item item : profile.carried) {
            if (item.category == 2 && item.rank == slot) return item;
        }
        return null;
    }

    /** Hand model (roughly): two-handed = not usable single-handed. */
    static boolean isTwoHanded(BinaryRuleTable.RecordHeader record, Context context) {
        return record.enabled && !(record.readOnly && context.classId == 4);
    }

    /**
     * Best-scoring stored weapon (category 0, kind 16) that is an upgrade over the
     * item in slot 4, skipping excluded ids. Null when the table is missing, the
     * profile's pointer is set or its flag 2 is set.
     */
    public static SaveState.Profile.Item findBestCandidate(BinaryRuleTable table,
                                                           SaveState.Profile profile,
                                                           Context context,
                                                           Set<Long> exclude) {
        // A null profile is not handled here; the caller must pass one.
        if (table == null || profile.pointer != 0 || (profile.full & 0x02) != 0) return null;

        SaveState.Profile.Item weapon = findBySlot(profile, 4);

        SaveState.Profile.Item best = null;
        // Starting at 0 admits only positive scores; on equal scores the first item found is kept.
        double bestScore = 0.0;

        for (SaveState.Profile.Item item : profile.carried) {
            if (item.category != 0 || item.kind != 16) continue;
            if (exclude.contains(item.id)) continue;
            boolean etherealCandidate= (item.flags & (1 << 0)) != 0;

            if (!isUpgrade(table, context, item.label, item.slot, etherealCandidate, weapon == null ? null : weapon.label,
                    weapon == null ? 0 : weapon.slot)) continue;
            
            double score = score(table, context, item.label, item.slot);
            if (score > bestScore) {
                bestScore = score;
                best = item;
            }
        }
        return best;
    }

    /**
     * True if the item is usable, scores above zero and scores at least 1.2 times
     * the held item.
     */
    public static boolean isUpgrade(BinaryRuleTable table,
                                    Context context,
                                    String itemLabel,
                                    int itemId,
                                    boolean itemEphemeral,
                                    String heldLabel,
                                    int heldId) {
        if (explainUnusable(table, context, itemLabel, itemEphemeral) != null) return false;
        double itemValue = score(table, context, itemLabel, itemId);

        double heldValue = heldLabel == null ? 0 : score(table, context, heldLabel, heldId);
        // With no held weapon heldValue is 0, so any positive score qualifies. With a held score
        // of 10, the item needs at least 12.
        return itemValue > 0 && itemValue >= heldValue * 1.20;
    }
}
