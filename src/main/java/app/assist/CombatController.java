package app.assist;

import java.util.LinkedHashSet;
import java.util.Objects;

/**
 * Entscheidet zwischen normalem Angriff und einer Fertigkeitstaste (F1 bis F4)
 * anhand von Klasse, belegten Tasten, Mana und der aktuellen Monstergruppe; bei
 * starken Gruppen auch mit Zusatzfertigkeiten und Elementwechsel.
 */
public final class CombatController {

    /**
     * Fertigkeitsauswahl für eine Klasse.
     */
    public static final class SkillSet {

        public final int classId;

        /** Hauptfertigkeiten. */
        public final int[] primarySkills;

        /** Zusatzfertigkeiten für starke Gruppen. */
        public final int[] alternateSkills;

        /** Zusatzfertigkeiten, die nur bei mindestens drei nahen Monstern gewählt werden. */
        public final int[] excludedSkills;

        /** Wird an {@link BuffRenewer#configure} übergeben. */
        public final int[] sharedSkills;

        public SkillSet(int classId, int[] primarySkills, int[] alternateSkills, int[] excludedSkills, int[] sharedSkills) {
            this.classId = classId;
            this.primarySkills = primarySkills;
            this.alternateSkills = alternateSkills;
            this.excludedSkills = excludedSkills;
            this.sharedSkills = sharedSkills;
        }
    }

    /** Mana, das nach einer normalen Fertigkeit übrig bleiben soll. */
    public double manaReserve;

    /** Hauptfertigkeiten des geladenen SkillSets, ergänzt um die Standardliste der Klasse. */
    private int[] primarySkills = new int[0];

    /** Zusatzfertigkeiten des geladenen SkillSets, ergänzt um die Standardliste der Klasse. */
    private int[] secondarySkills = new int[0];

    /** Klasse des geladenen SkillSets, -2 ohne. */
    private int skillClassId = -2;

    /** Geladenes SkillSet. */
    private SkillSet skillSet;

    /** Fertigkeitstabelle; ohne sie wird nur angegriffen. */
    private SkillTable skillBook;

    /** Zeitpunkt des letzten Aktionswechsels. */
    private long lastChangeTime;

    /** Ob die letzte Entscheidung eine Fertigkeit für starke Gruppen war. */
    private boolean pendingStrong;

    /** Element nach dem letzten Wechsel, 0 ohne. */
    private int elementLock;

    /** Ereignis, für das zuletzt das Element gewechselt wurde. */
    private long elementSwitchTime = -1L;

    public final BuffRenewer cooldowns = new BuffRenewer();

    /** Ob eine Fertigkeit oder der Angriff am Mana scheiterte. */
    public boolean manaShortage;

    /** Mana für die erste passende Fertigkeit oder für den Angriff. */
    public double requiredMana;

    /** Ob in diesem Durchgang das Element gewechselt wurde. */
    public boolean elementSwitchFired;

    /** Zuletzt gewählte Aktion: "attack", eine Taste wie "F1" oder null. */
    private String lastAction = "attack";

    private boolean firstAction = true;

    /** Fertigkeit der letzten Aktion, -1 ohne. */
    private int lastSkillSlot = -1;

    /** Beschreibung der letzten Entscheidung. */
    public String status = "";

    /** Manakosten der Angriffsfertigkeit der Steuerung, 0 wenn keine oder ohne Manakosten. */
    static double attackCost(SaveState.ControlSettings availability, SkillTable skills) {
        double cost = 0.0;
        if (availability != null) {
            int attackSkill = availability.attackSkill;
            if (attackSkill > 0) {
                SkillTable.SkillEntry entry = skills.skill(attackSkill);
                if (entry != null && !entry.attackNoMana) {
                    cost = entry.manaCost(1);
                }
            }
        }
        return cost;
    }

    /** Ob die zuletzt gewählte Aktion noch ausführbar ist und beibehalten werden kann. */
    private boolean canKeepAction(SaveState state, SaveState.ControlSettings availability, int skillId, boolean strong, MonsterPacks.Pack pack, long now) {
        SkillTable skills = this.skillBook;
        if (skillId < 0) {
            return skills == null || state.mana >= attackCost(availability, skills);
        }
        int slot = skills == null ? -1 : findCastableSlot(state, availability, skills, skillId);
        if (slot < 0) {
            return false;
        }
        SkillTable.SkillEntry entry = skills.skill(skillId);
        double cdReserve = cooldowns.totalScore(state, availability, skills, now);
        if (strong && isUnavailable(skillId) && (pack == null || pack.countWithin(state, 200.0) < 3)) {
            return false;
        }
        if (entry.attackNoMana) {
            return !strong || state.mana - expectedDamage(state, slot, entry) >= cdReserve;
        }
        return state.mana - expectedDamage(state, slot, entry) >= (strong ? manaReserve : cdReserve);
    }

    private static boolean containsId(int[] ids, int skillId) {
        for (int id : ids) {
            if (id == skillId) {
                return true;
            }
        }
        return false;
    }

    /** Ob es für die Klasse eine Standardliste von Hauptfertigkeiten gibt. */
    public static boolean hasPrimarySkills(int classId) {
        return primarySkillIds(classId).length > 0;
    }

    /** Element einer Fertigkeit: 36 ergibt 1, 39 ergibt 2, sonst 0. */
    static int elementOf(int skillId) {
        return skillId == 36 ? 1 : skillId == 39 ? 2 : 0;
    }

    /** Ob eine Fertigkeit des gegebenen Elements auf einer Taste einsetzbar ist. */
    private static boolean hasCastableElement(SaveState state, SaveState.ControlSettings availability, SkillTable skills, int[] castable, int element) {
        for (int skillId : castable) {
            if (elementOf(skillId) == element && findCastableSlot(state, availability, skills, skillId) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Standardliste der Hauptfertigkeiten einer Klasse. */
    static int[] primarySkillIds(int classId) {
        switch(classId) {
            case 1:
                return new int[] { 36, 39 };
            case 2:
                return new int[] { 84, 67 };
            default:
                return new int[0];
        }
    }

    static boolean isSpecialClass(int classId) {
        return classId == 4;
    }

    /**
     * Die Hauptfertigkeiten, wenn eine davon einsetzbar ist; sonst (außer für Klasse 4)
     * die Zusatzfertigkeiten ohne die nur gegen dichte Gruppen erlaubten.
     */
    private int[] filterCastable(SaveState state, SaveState.ControlSettings availability, SkillTable skills, int[] primary, int[] secondary) {
        for (int skillId : primary) {
            if (findCastableSlot(state, availability, skills, skillId) >= 0) {
                return primary;
            }
        }
        if (isSpecialClass(state.classId)) {
            return new int[0];
        }
        int count = 0;
        for (int skillId : secondary) {
            if (!isUnavailable(skillId)) {
                count++;
            }
        }
        int[] result = new int[count];
        count = 0;
        for (int skillId : secondary) {
            if (!isUnavailable(skillId)) {
                result[count++] = skillId;
            }
        }
        return result;
    }

    /** Manakosten einer Fertigkeit auf der gegebenen Taste, nach deren Stufe (mindestens 1). */
    static double expectedDamage(SaveState state, int slot, SkillTable.SkillEntry entry) {
        int level = slot >= 0 && slot < 16 ? state.skillLevels[slot] : 0;
        return entry.manaCost(level > 0 ? level : 1);
    }

    /** Taste (0 bis 3), auf der die Fertigkeit einsetzbar ist, sonst -1. */
    static int findCastableSlot(SaveState state, SaveState.ControlSettings availability, SkillTable skills, int skillId) {
        SkillTable.SkillEntry entry = skills.skill(skillId);
        if (entry == null || entry.classId != state.classId) {
            return -1;
        }
        if (entry.usesTwoWeapons() && state.weapons < 2) {
            return -1;
        }
        for (int slot = 0; slot < 4; slot++) {
            if (state.skillKeys[slot] != skillId || state.skillKeyFlags[slot]) {
                continue;
            }
            boolean passive = entry.hasNoLevelScaling();
            if (passive || state.skillLevels[slot] > 0) {
                String buttonName = "F" + (slot + 1);
                if (availability == null || availability.buttons.containsKey(buttonName) && availability.isVisible(buttonName)) {
                    return slot;
                }
            }
        }
        return -1;
    }

    /** Standardliste der Zusatzfertigkeiten einer Klasse. */
    static int[] secondarySkillIds(int classId) {
        switch(classId) {
            case 1:
                return new int[] { 44, 47 };
            case 4:
                return new int[] { 133, 126 };
            default:
                return new int[0];
        }
    }

    static boolean isSpecialSkill(int skillId) {
        return skillId == 44;
    }

    /** Beide Listen in Reihenfolge zusammengeführt, ohne Doppelte. */
    private static int[] mergeIds(int[] first, int[] second) {
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        for (int skillId : first) {
            ids.add(skillId);
        }
        for (int skillId : second) {
            ids.add(skillId);
        }
        int[] merged = new int[ids.size()];
        int count = 0;
        for (int skillId : ids) {
            merged[count++] = skillId;
        }
        return merged;
    }

    public int getLastSkillSlot() {
        return lastSkillSlot;
    }

    public String getLastAction() {
        return lastAction;
    }

    /** Hauptfertigkeiten: die des SkillSets bei passender Klasse, sonst die Standardliste. */
    int[] primarySkillsFor(int classId) {
        return classId == skillClassId ? primarySkills : primarySkillIds(classId);
    }

    /**
     * Wählt die nächste Aktion: "attack", eine Taste wie "F1" oder null, wenn auf Mana
     * gewartet werden muss. {@code eventTime} kennzeichnet den laufenden Kampf (negativ:
     * keiner), {@code elapsed} seine Dauer in ms, {@code execSeq} die aktuelle Zeit in ms.
     */
    public String chooseAction(SaveState state, SaveState.ControlSettings availability, long eventTime, long elapsed, MonsterPacks.Pack frostFilter, long execSeq) {
        this.manaShortage = false;
        this.requiredMana = 0.0;
        this.elementSwitchFired = false;
        SkillTable skills = this.skillBook;
        this.manaReserve = 0.0;
        int bestSkill = -1;
        boolean bestFunnel;
        String requested;
        if (skills != null && state.hasSkillKeys && state.classId >= 0) {
            double cdReserve = cooldowns.totalScore(state, availability, skills, execSeq);
            int[] primary = primarySkillsFor(state.classId);
            int[] castable = filterCastable(state, availability, skills, primary, secondarySkillsFor(state.classId));
            // Reserve: Buff-Reserve plus viermal die billigste einsetzbare Fertigkeit
            double cheapest = Double.MAX_VALUE;
            for (int castableSkill : castable) {
                int castableSlot = findCastableSlot(state, availability, skills, castableSkill);
                if (castableSlot >= 0) {
                    cheapest = Math.min(cheapest, expectedDamage(state, castableSlot, skills.skill(castableSkill)));
                }
            }
            this.manaReserve = cdReserve + (cheapest == Double.MAX_VALUE ? 0.0 : 4.0 * cheapest);
            // Gegen starke Gruppen zuerst eine Zusatzfertigkeit versuchen
            int strongSkill = -1;
            requested = "attack";
            bestFunnel = false;
            if (frostFilter != null && frostFilter.isElite()) {
                for (int special : secondarySkillsFor(state.classId)) {
                    int specialSlot = findCastableSlot(state, availability, skills, special);
                    if (specialSlot < 0 || containsId(castable, special)) {
                        continue;
                    }
                    if (isUnavailable(special) && frostFilter.countWithin(state, 200.0) < 3) {
                        continue;
                    }
                    SkillTable.SkillEntry specialEntry = skills.skill(special);
                    double specialCost = expectedDamage(state, specialSlot, specialEntry);
                    if (state.mana - specialCost >= (specialEntry.attackNoMana ? cdReserve : this.manaReserve)) {
                        strongSkill = special;
                        requested = "F" + (specialSlot + 1);
                        bestFunnel = true;
                        break;
                    }
                }
            }
            // Elementwechsel einmal je Kampf nach mehr als 6 s, wenn das andere Element verfügbar ist
            if (eventTime >= 0L && elapsed > 6000L && eventTime != elementSwitchTime) {
                int mainElement = elementOf(lastSkillSlot);
                if (mainElement != 0 && hasCastableElement(state, availability, skills, castable, mainElement == 1 ? 2 : 1)) {
                    elementSwitchTime = eventTime;
                    elementLock = mainElement == 1 ? 2 : 1;
                    this.elementSwitchFired = true;
                    if (bestFunnel) {
                        requested = "attack";
                        bestFunnel = false;
                    } else {
                        bestSkill = strongSkill;
                    }
                } else {
                    bestSkill = strongSkill;
                }
            } else {
                bestSkill = strongSkill;
            }
            if (eventTime != elementSwitchTime) {
                elementLock = 0;
            }
            // Erste Runde nur Fertigkeiten des gewechselten Elements, zweite Runde alle
            boolean manaHint = true;
            for (int tier = 0; tier < 2 && bestSkill < 0; tier++) {
                for (int skillId : castable) {
                    if (tier == 0 && (elementLock == 0 || elementOf(skillId) != elementLock)) {
                        continue;
                    }
                    int slot = findCastableSlot(state, availability, skills, skillId);
                    if (slot < 0) {
                        continue;
                    }
                    SkillTable.SkillEntry entry = skills.skill(skillId);
                    double cost = expectedDamage(state, slot, entry);
                    if (manaHint) {
                        this.requiredMana = cost;
                        manaHint = false;
                    }
                    if (!entry.attackNoMana && !(state.mana - cost >= cdReserve)) {
                        manaShortage = true;
                        continue;
                    }
                    bestSkill = skillId;
                    requested = "F" + (slot + 1);
                    break;
                }
            }
            // Auch der normale Angriff kann Mana kosten
            double abilityCost = bestSkill < 0 ? attackCost(availability, skills) : 0.0;
            if (abilityCost > 0.0 && state.mana < abilityCost) {
                this.manaShortage = true;
                if (this.requiredMana == 0.0) {
                    this.requiredMana = abilityCost;
                }
                requested = null;
            }
        } else {
            requested = "attack";
            bestFunnel = false;
        }
        // Kurz nach einem Wechsel die bisherige Aktion beibehalten, solange sie ausführbar ist
        String line = "Angriff";
        if (!firstAction && !Objects.equals(requested, lastAction) && execSeq - lastChangeTime < 1500L && !elementSwitchFired
                && lastAction != null && canKeepAction(state, availability, lastSkillSlot, pendingStrong, frostFilter, execSeq)) {
            status = !lastAction.equals("attack") ? lastAction : line;
            return lastAction;
        }
        if (firstAction || !Objects.equals(requested, lastAction) || lastSkillSlot != bestSkill) {
            firstAction = false;
            lastAction = requested;
            lastSkillSlot = bestSkill;
            lastChangeTime = execSeq;
        }
        pendingStrong = bestFunnel;
        if (requested == null) {
            line = "Mana fehlt, Angriff kostet Mana: warten";
        } else if (requested.equals("attack")) {
            if (manaShortage) {
                line = "Mana fehlt: Angriff";
            }
        } else {
            line = requested + " (Fertigkeit " + bestSkill + (bestFunnel ? ", stark" : "") + (elementSwitchFired ? ", anderes Element" : "") + ")";
        }
        status = line;
        return requested;
    }

    public void setSkillBook(SkillTable skills) {
        this.skillBook = skills;
    }

    /** Lädt ein SkillSet und ergänzt seine Listen um die Standardlisten der Klasse. */
    public void setSkillSet(SkillSet config) {
        if (config == skillSet) {
            return;
        }
        this.skillSet = config;
        this.skillClassId = config != null ? config.classId : -2;
        this.primarySkills = config != null ? mergeIds(config.primarySkills, primarySkillIds(config.classId)) : new int[0];
        this.secondarySkills = config != null ? mergeIds(mergeIds(config.alternateSkills, config.excludedSkills), secondarySkillIds(config.classId)) : new int[0];
        if (config != null) {
            cooldowns.configure(config.classId, config.sharedSkills);
        } else {
            cooldowns.configure(-2, null);
        }
    }

    public boolean isPendingStrong() {
        return pendingStrong;
    }

    /** Zusatzfertigkeiten: die des SkillSets bei passender Klasse, sonst die Standardliste. */
    int[] secondarySkillsFor(int classId) {
        return classId == skillClassId ? secondarySkills : secondarySkillIds(classId);
    }

    public SkillTable getSkillBook() {
        return skillBook;
    }

    /** Ob die Fertigkeit nur gegen dichte Gruppen eingesetzt werden darf. */
    boolean isUnavailable(int skillId) {
        if (isSpecialSkill(skillId)) {
            return true;
        }
        if (skillSet != null) {
            for (int excluded : skillSet.excludedSkills) {
                if (excluded == skillId) {
                    return true;
                }
            }
        }
        return false;
    }
}
