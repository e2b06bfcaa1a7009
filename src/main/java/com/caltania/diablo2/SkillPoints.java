package com.caltania.diablo2;

import app.archive.SaveRecord;
import app.assist.SkillTable;

/**
 * Verteilt freie Fertigkeits- und Attributpunkte nach einem Bauplan, einen Punkt nach dem anderen:
 * nach jedem Auftrag wird gewartet, bis der Punktebericht des Spiels ihn zeigt. Dient der Neuverteilung
 * (RespecSession) und dem Leerlauf (IdleController).
 */
public final class SkillPoints {
    /** How long a point may take to show in the record. */
    static final long CONFIRM_MS = 2000;

    /** Gets each point to spend (kind 1 a skill, else a stat) and the log lines. */
    public interface PointsListener {
        void onChange(int kind, int value);

        void log(String msg);
    }

    private int sent;
    private int confirmed;
    private int pendingSkills;
    private int pendingStats;
    private boolean complete;
    private String failReason;
    private String problem;
    /** Free points (skills + stats) when the last point was sent, -1 while none is waiting. */
    private int waitingFrom = -1;
    private long waitingSince;

    /**
     * Takes the latest points record: confirms a waiting point once the free points dropped, or
     * gives up after {@link #CONFIRM_MS}; otherwise sends the next point the plan wants while
     * {@code active}.
     */
    public void update(SkillBuilds.Build build, SkillTable table, SaveRecord record, boolean active, long now,
                       PointsListener listener) {
        if (build == null) {
            problem = "no build";
            return;
        }
        if (table == null) {
            problem = "no skill table";
            return;
        }
        problem = null;
        if (record == null || record.firstIndex < 0) return;
        pendingSkills = record.maxPoints;
        pendingStats = record.points;
        int free = record.maxPoints + record.points;
        if (waitingFrom >= 0) {
            if (free < waitingFrom) {
                confirmed++;
                waitingFrom = -1;
            } else if (now - waitingSince > CONFIRM_MS) {
                waitingFrom = -1;
                failReason = "no effect";
                listener.log("points: the last point did not show (" + record + ")");
                return;
            } else {
                return;
            }
        }
        int level = record.flags;
        int skill = record.maxPoints > 0 && record.hasFeature(1)
                ? SkillBuilds.nextSkillToLearn(build, table, level, record::valueAt) : -1;
        int stat = record.points > 0 && record.hasFeature(0) && record.isAvailable()
                ? SkillBuilds.statToRaise(build, level, record.baseStats) : -1;
        complete = skill < 0 && stat < 0;
        if (complete || !active) return;
        failReason = null;
        waitingFrom = free;
        waitingSince = now;
        sent++;
        if (skill >= 0) {
            listener.onChange(1, skill);
        } else {
            listener.onChange(0, stat);
        }
    }

    /** Points sent so far. */
    public int spendPoints() {
        return sent;
    }

    /** Points the record has shown as spent. */
    public int spentPoints() {
        return confirmed;
    }

    /** Free skill points in the last record. */
    public int pendingSkills() {
        return pendingSkills;
    }

    /** Free stat points in the last record. */
    public int pendingStats() {
        return pendingStats;
    }

    /** The plan takes none of the free points of the last record. */
    public boolean isComplete() {
        return complete;
    }

    public String getFailReason() {
        return failReason;
    }

    /** Why nothing can be spent at all ("no build", "no skill table"), else null. */
    public String problem() {
        return problem;
    }

    @Override
    public String toString() {
        return "sent " + sent + ", shown " + confirmed + ", free " + pendingSkills + "/" + pendingStats
                + (waitingFrom >= 0 ? ", waiting" : "") + (complete ? ", complete" : "");
    }
}
