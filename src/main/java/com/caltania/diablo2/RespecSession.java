/*
 * Drives one respec spend for a single slot and character through integer states. start sets 1,
 * update moves 1 to 2 once free points show while active, and update sets 3 when it stops with a
 * reason. fail sets 4 only while active, and reset returns to 0 only when not active. update must
 * be called repeatedly after start, and it delegates the spending itself to SkillPoints.
 */
package com.caltania.diablo2;

import app.archive.SaveRecord;
import app.assist.SkillTable;

public final class RespecSession {
    private String characterName;
    private String failReason;
    private int failPoints;
    /**
     * States: 0 idle, 1 waiting for free points, 2 spending, 3 stopped by update, 4 stopped by
     * fail.
     */
    private int state = 0, slot = -1; private long startTime = -1; private SkillPoints spend = new SkillPoints();
    public boolean isActive() { return state == 1 || state == 2; }
    public void fail(String reason) { if (isActive()) { state = 4; failReason = reason; } }
    public void reset() { if (!isActive()) state = 0; }
    public int getFailPoints() { return failPoints; }
    public int getSpendPoints() { return spend.spendPoints(); }
    /**
     * Clears every earlier result, even when a run is active.
     */
    public void start(int slot, String characterName) { this.slot = slot; this.characterName = characterName; state = 1; startTime = -1; spend = new SkillPoints(); failReason = null; failPoints = 0; }
    public int getState() { return state; } public int getSpentPoints() { return spend.spentPoints(); }
    public void update(SkillBuilds.Build build, SkillTable skills, SaveRecord record, int slot, String name, boolean active, long now, SkillPoints.PointsListener listener) {
        // A different slot or character name ends the run through fail, which sets state 4.
        if (!isActive()) return; if (slot != this.slot || name == null || !name.equals(characterName)) { fail("another character"); return; }
        // A missing record or negative firstIndex waits without changing state; free means skill
        // or stat points remain.
        if (build == null) { state = 3; failReason = "no build"; return; } if (record == null || record.firstIndex < 0) return; boolean free = record.maxPoints > 0 || record.points > 0;
        // The 20000 ms wait counts only while active, and going inactive resets it; active from
        // 1000 with still nothing free at 21001 stops with "nothing free".
        if (state == 1) { if (!active) { startTime = -1; return; } if (startTime < 0) startTime = now; if (!free) { if (now - startTime > 20000) { state = 3; failReason = "nothing free"; } return; } state = 2; }
        // Before the spender completes, a skill or a stat must be placeable; otherwise the run
        // stops with the leftover points, and failReason is set only if some remain.
        if (!spend.isComplete()) { boolean skillReady = record.maxPoints > 0 && record.hasFeature(1) && SkillBuilds.nextSkillToLearn(build, skills, record.flags, id -> record.valueAt(id)) >= 0; boolean statReady = record.points > 0 && record.hasFeature(0) && record.isAvailable() && SkillBuilds.statToRaise(build, record.flags, record.baseStats) >= 0; if (!skillReady && !statReady) { state = 3; failPoints = record.maxPoints + record.points; if (failPoints > 0) failReason = "the plan takes no more"; return; } }
        // Only the spender's "no effect" reason stops the session here; the remaining points are
        // recorded with it.
        spend.update(build, skills, record, active, now, listener); if ("no effect".equals(spend.getFailReason())) { state = 3; failPoints = record.maxPoints + record.points; failReason = "no effect"; }
    }
    public String getFailReason() { return failReason; }
    @Override public String toString() { return "respec spend " + state + " " + spend + (failReason != null ? " (" + failReason + ")" : ""); }
}
