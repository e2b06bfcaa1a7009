/*
 * Drives a right-skill restore as a small state machine: setSkill records skill, class, name and a
 * matching hotkey slot, arm starts a run, and the caller then calls tick with the current game
 * state until it returns DONE or FAILED or goes inactive. setSkill must come before arm, since arm
 * does nothing while skillId is negative, and setSkill also ends any running restore.
 */
package com.caltania.diablo2;

/**
 * Stellt die rechte Fertigkeit wieder her: zuerst ueber eine F-Taste, die sie
 * traegt; sonst, oder wenn die Taste nach 600 ms nicht gegriffen hat, per
 * Befehl 13, sofern die Fertigkeit zur eigenen Klasse gehoert.
 */
final class SkillRestorer {

    private static final long PATIENCE_MS = 600;
    private static final int COMMAND_SKILL = 13;
    private static final int CHARSKILL_BYTES = 30;

    /**
     * Time budget from arm; it becomes the deadline only when a tick first sees watched skills,
     * e.g. ticks 5000 and that tick at now 1000 give deadline 6000.
     */
    private long offset;
    private long startTime;
    private boolean active;
    /**
     * attempted marks that the first try was made; usedHotkey and usedCommand record which paths
     * ran, for the fallback rule and the final log text.
     */
    private boolean attempted;
    private boolean usedHotkey;
    private boolean usedCommand;

    private int skillId = -1;
    private int hotkeySlot = -1;
    private int classId = -1;
    private String characterName;
    private long deadline;

    enum RestoreResult { NONE, DONE, FAILED }

    /** Schnittstelle zum Spiel. */
    interface RestoreHost {
        boolean hasHotkey(int slot);
        void sendCommand(int skill);
        void log(String message);
    }

    /** Ob die Fertigkeit zur Klasse gehoert; Fertigkeit 0 gilt fuer jede Klasse. */
    static boolean isClassSkill(int cls, int id) {
        if (id == 0) return true;
        int base;
        switch (cls) {
            case 0: base = 0x06; break;   case 1: base = 0x24; break;
            case 2: base = 0x42; break;   case 3: base = 0x60; break;
            case 4: base = 0x7E; break;   case 5: base = 0xDD; break;
            case 6: base = 0xFB; break;
            default: return false;
        }
        // Each class accepts a window of CHARSKILL_BYTES ids from its base; for class 1 the base
        // 0x24 is 36, so ids 36 to 65 pass and 66 does not.
        return id >= base && id < base + CHARSKILL_BYTES;
    }

    /** Startet die Wiederherstellung; ticks ist die Zeit, die sie ab dem ersten Spielzustand hat. */
    void arm(long now, long ticks) {
        if (skillId < 0) return;
        active = true;
        attempted = false;
        usedHotkey = false;
        usedCommand = false;
        offset = ticks;
        deadline = -1;
    }

    boolean isActive() {
        return active;
    }

    /** Merkt die wiederherzustellende Fertigkeit und sucht eine F-Taste, die sie traegt. */
    void setSkill(int skill, int classId, String charName, int[] hotkeys, boolean[] isMouseBound) {
        active = false;
        skillId = skill;
        this.classId = classId;
        characterName = charName;
        hotkeySlot = -1;
        // erste passende F-Taste, die nicht ausgeschlossen ist
        for (int i = 0; i < 16 && skill >= 0; i++) {
            // Keeps the lowest matching slot among the first 16 that is not mouse-bound; a
            // negative skill skips the scan and leaves hotkeySlot at -1.
            if (hotkeys[i] == skill && !isMouseBound[i]) {
                hotkeySlot = i;
                break;
            }
        }
    }

    RestoreResult tick(long now, boolean hasWatchedSkills, boolean hasCharacterSelect,
                       int currentSkill, int currentClass, String charName,
                       int[] hotkeys, boolean[] isMouseBound, RestoreHost host) {
        if (!active) return RestoreResult.NONE;

        // The deadline check runs before the readiness checks below, so once a deadline is set the
        // run can time out even in ticks without watched skills or character selection.
        if (hasWatchedSkills && deadline < 0) deadline = offset + now;
        if (deadline >= 0 && now > deadline) {
            active = false;
            host.log("right skill: not restored, time up");
            return RestoreResult.NONE;
        }
        if (!hasWatchedSkills) return RestoreResult.NONE;
        if (!hasCharacterSelect) return RestoreResult.NONE;
        if (currentClass != classId) {
            active = false; host.log("right skill: another character, nothing restored");
            return RestoreResult.NONE;
        }
        if (characterName != null && charName != null && !characterName.equals(charName)) {
            active = false; host.log("right skill: another character, nothing restored");
            return RestoreResult.NONE;
        }
        // If the skill is already current the run succeeds; the log says unchanged when no attempt
        // was made, and names the F key only when the hotkey alone worked.
        if (currentSkill == skillId) {
            active = false;
            host.log("right skill " + skillId + (attempted
                    ? " restored" + (usedHotkey && !usedCommand ? " (F" + (hotkeySlot + 1) + ")" : " (command 13)")
                    : " unchanged"));
            return RestoreResult.DONE;
        }

        // Fertigkeit ist nicht aktiv
        boolean ownClass = isClassSkill(classId, skillId);
        if (!attempted) {
            attempted = true;
            startTime = now;
            // The hotkey is rechecked against this tick's arrays and confirmed by the host; this
            // path only logs and sets usedHotkey, and the outcome is judged after PATIENCE_MS.
            if (hotkeySlot >= 0 && hotkeys[hotkeySlot] == skillId && !isMouseBound[hotkeySlot]
                    && host.hasHotkey(hotkeySlot)) {
                usedHotkey = true;
                host.log("right skill " + skillId + ": F" + (hotkeySlot + 1));
                return RestoreResult.NONE;
            }
            if (ownClass) {
                usedCommand = true;
                host.sendCommand(skillId);
                host.log("right skill " + skillId + ": command " + COMMAND_SKILL);
                return RestoreResult.NONE;
            }
            active = false;
            host.log("right skill " + skillId + ": no hotkey and not the class's own, not restored");
            return RestoreResult.FAILED;
        }
        // Wartezeit nach dem letzten Versuch
        if (now - startTime < PATIENCE_MS) return RestoreResult.NONE;
        // The fallback happens at most once and only for an own-class skill. Example: F key at
        // 1000, ticks at 1500 wait, at 1600 the command goes out, and if the skill still differs
        // at 2200 the run fails.
        if (usedHotkey && !usedCommand && ownClass) {
            usedCommand = true;
            startTime = now;
            host.sendCommand(skillId);
            host.log("right skill " + skillId + ": F" + (hotkeySlot + 1) + " not taken, command " + COMMAND_SKILL);
            return RestoreResult.NONE;
        }
        active = false;
        host.log("right skill " + skillId + ": not taken, not restored (now " + currentSkill + ")");
        return RestoreResult.FAILED;
    }

    /** Der Spieler hat selbst eingegriffen; die Wiederherstellung endet. */
    void cancel(RestoreHost host) {
        // An inactive restorer ignores the call, so nothing is logged.
        if (!active) return;
        active = false;
        host.log("right skill: not restored, the player took over");
    }
}
