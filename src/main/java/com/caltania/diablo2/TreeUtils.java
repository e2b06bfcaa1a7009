package com.caltania.diablo2;

import app.archive.SaveRecord;
import app.assist.SkillTable;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntUnaryOperator;

/**
 * Skill reachability and level-up helpers for a build and a character save.
 */
public abstract class TreeUtils {

    /**
     * Adds rootId and every skill reached through the layout links to output,
     * descending at most 8 levels.
     */
    private static void markReachable(SkillTable skillTable, int rootId, Set output, int depth) {
        // A failed add stops cycles and repeat visits. Nodes at depth 9 are still added but not
        // expanded.
        if (!output.add(rootId) || depth > 8) return;
        SkillTable.SkillEntry skill = skillTable.skill(rootId);
        if (skill != null) {
            for (int childId : skill.layout) {
                markReachable(skillTable, childId, output, depth + 1);
            }
        }
    }

    /**
     * Finds the skill the build picks next for the save.
     *
     * @param build             picked allocation
     * @param skillTable        skill data
     * @param save              character data
     * @return                  the next skill, or -1 if the inputs are missing
     */
    public static int computeLevelGain(SkillBuilds.Build build, SkillTable skillTable, SaveRecord save) {
        // A negative firstIndex means the save has no skill data.
        if (build == null || skillTable == null || save == null || save.firstIndex < 0) return -1;
        return SkillBuilds.nextSkillToLearn(build, skillTable, save.flags, save::valueAt);
    }

    /**
     * Counts points the save has spent on skills not reachable from any skill of the build.
     *
     * @param build         the player's current build, or null
     * @param skillTable    skill data
     * @param save          character data
     * @return              count of off-plan skill points
     */
    public static int sumUnlockedPoints(SkillBuilds.Build build, SkillTable skillTable, SaveRecord save) {
        if (build == null || skillTable == null || save == null || save.firstIndex < 0) return 0;

        Set reachable = new HashSet<>();
        for (SkillBuilds.SkillEntry e : build.skills) {
            // Each entry's skill is a root; its prerequisites are reachable from it.
            markReachable(skillTable, e.skillId, reachable, 0);
        }

        int result = 0;
        for (int i = 0; i < save.values.length; i++) {
            // values[i] belongs to skill id firstIndex + i. With firstIndex 6, values[2] = 3 adds
            // 3 when skill 8 is unreachable.
            if (save.values[i] > 0 && !reachable.contains(save.firstIndex + i)) {
                result += save.values[i];
            }
        }
        return result;
    }

    /**
     * Classifies every skill in the build.
     *
     * <p>Categories:
     * <ul>
     *   <li>0 = the save already has the planned points in it
     *   <li>1 = the first skill that resolves to the next pick
     *   <li>2 = any other skill
     * </ul>
     *
     * @param build    the player's plan
     * @param skillTable skill data
     * @param save     character data
     * @return         array of classifications, one per build.skills, or null if the inputs are missing
     */
    public static int[] classifyNodes(SkillBuilds.Build build, SkillTable skillTable, SaveRecord save) {
        if (build == null || skillTable == null || save == null || save.firstIndex < 0) return null;

        IntUnaryOperator tgtToCur = save::valueAt;

        // The next pick is computed once and shared by every entry.
        int next = SkillBuilds.nextSkillToLearn(build, skillTable, save.flags, tgtToCur);

        int[] result = new int[build.skills.size()];
        boolean nextUsed = false;
        for (int i = 0; i < build.skills.size(); i++) {
            SkillBuilds.SkillEntry e = build.skills.get(i);
            // The cap check comes first, so a capped entry is never marked as the next pick.
            if (tgtToCur.applyAsInt(e.skillId) >= e.maxLevel) result[i] = 0;        // cap reached
            else if (!nextUsed && next >= 0 && e.level <= save.flags
                    && SkillBuilds.resolvePrerequisite(skillTable, e.skillId, tgtToCur, 0) == next) {
                nextUsed = true;
                result[i] = 1;  // Next ready skill
            } else {
                result[i] = 2;  // Not yet picked
            }
        }
        return result;
    }

    /**
     * Gets the build's requirement paths for a character class.
     *
     * @param build   the build, or null
     * @param classId character class (0 and 2 have paths; others empty)
     * @return        an array of dependency arrays, or an empty array if build is null
     */
    public static int[][] getPathsFor(SkillBuilds.Build build, int classId) {
        if (build == null) return new int[0][];
        return classId == 0 ? build.strRequirements
                : classId == 2 ? build.dexRequirements : new int[0][];
    }
}
