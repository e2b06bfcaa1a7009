/*
 * Loads character build plans from JSON and answers questions about them at a given character
 * level: which skill gets the next point, which attribute to raise, and how the build's key
 * bindings split into combat roles. parseBuilds produces Build records with unmodifiable lists.
 * findBuild picks one of them by id and class. nextSkillToLearn walks a build's skill list and
 * checks each candidate against a SkillTable through resolvePrerequisite and canLearn, with the
 * current points per skill supplied by the caller as an IntUnaryOperator. toCombatProfile turns
 * the KeyBinding roles into the arrays of a CombatController.SkillSet, and no state is kept
 * between calls.
 */
package com.caltania.diablo2;

import app.assist.CombatController;
import app.assist.SkillTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntUnaryOperator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SkillBuilds {
    /**
     * An exact id and class match wins; otherwise this falls back to the first build of the same
     * class, or null when that class has no build at all.
     */
    public static Build findBuild(List<Build> builds, String id, int classId) {
        for (Build build : builds) {
            if (build.id.equals(id) && build.classId == classId) {
                return build;
            }
        }
        return findBuildForClass(builds, classId);
    }

    public static Build findBuildForClass(List<Build> builds, int classId) {
        for (Build build : builds) {
            if (build.classId == classId) {
                return build;
            }
        }
        return null;
    }

    /**
     * Unboxes element by element, so every element must be non-null; the lists built in
     * toCombatProfile only ever hold Integer.valueOf results.
     */
    private static int[] toIntArray(List<Integer> list) {
        int size = list.size();
        int[] values = new int[size];
        for (int i = 0; i < size; i++) {
            values[i] = list.get(i);
        }
        return values;
    }

    /**
     * Entries are tried in list order, and an entry qualifies once the character level reaches
     * entry.level and the skill is still below entry.maxLevel. For a qualifying entry the
     * candidate is its first unlearned prerequisite, or the skill itself. The candidate is
     * returned only if canLearn allows it now; otherwise the scan moves on to the next entry.
     * Example: level 12, entry (6, skill 10, max 20), skill 10 at 0 points and its prerequisite 5
     * unlearned gives 5, if 5 itself is learnable.
     */
    public static int nextSkillToLearn(Build build, SkillTable table, int level, IntUnaryOperator skillLevel) {
        if (build != null && table != null) {
            for (SkillEntry entry : build.skills) {
                if (entry.level <= level && skillLevel.applyAsInt(entry.skillId) < entry.maxLevel) {
                    int target = resolvePrerequisite(table, entry.skillId, skillLevel, 0);
                    if (target >= 0 && canLearn(table, target, build.classId, level, skillLevel)) {
                        return target;
                    }
                }
            }
        }
        return -1;
    }

    // 0 = Staerke fehlt, 2 = Geschick fehlt, 3 = sonst; -1 bei ungueltigen Werten.
    public static int statToRaise(Build build, int level, int[] stats) {
        if (build != null && stats != null && stats.length >= 4) {
            if (stats[0] < build.strAt(level)) {
                return 0;
            }
            if (stats[2] < build.dexAt(level)) {
                return 2;
            }
            return 3;
        }
        return -1;
    }

    /**
     * Expects an object with a "builds" array, and each build needs "id", "class" and a "skills"
     * array of [level, skillId, maxLevel] triples. Any JSONException, such as a missing required
     * field or a wrong type, discards all builds parsed so far and returns an empty list rather
     * than a partial one.
     */
    public static List<Build> parseBuilds(String json) {
        List<Build> builds = new ArrayList<>();
        try {
            JSONArray buildArray = new JSONObject(json).getJSONArray("builds");
            for (int i = 0; i < buildArray.length(); i++) {
                JSONObject buildObject = buildArray.getJSONObject(i);
                List<SkillEntry> skills = new ArrayList<>();
                JSONArray skillArray = buildObject.getJSONArray("skills");
                for (int j = 0; j < skillArray.length(); j++) {
                    JSONArray skill = skillArray.getJSONArray(j);
                    skills.add(new SkillEntry(skill.getInt(0), skill.getInt(1), skill.getInt(2)));
                }
                List<KeyBinding> keys = new ArrayList<>();
                JSONArray keyArray = buildObject.optJSONArray("keys");
                // "keys" is optional and leaves an empty list when missing; a missing "mainFrom"
                // becomes 0, so the key is never promoted.
                for (int j = 0; keyArray != null && j < keyArray.length(); j++) {
                    JSONObject key = keyArray.getJSONObject(j);
                    keys.add(new KeyBinding(key.getInt("skill"), key.getString("role"),
                            key.optInt("mainFrom", 0)));
                }
                List<String> sources = new ArrayList<>();
                JSONArray sourceArray = buildObject.optJSONArray("sources");
                for (int j = 0; sourceArray != null && j < sourceArray.length(); j++) {
                    sources.add(sourceArray.getString(j));
                }
                // A missing "idle" defaults to "ja", while the reason and weapon texts default to
                // empty strings.
                builds.add(new Build(buildObject.getString("id"), buildObject.getInt("class"),
                        Collections.unmodifiableList(skills), Collections.unmodifiableList(keys),
                        parseRequirements(buildObject.optJSONArray("str")), parseRequirements(buildObject.optJSONArray("dex")),
                        Collections.unmodifiableList(sources), buildObject.optString("idle", "ja"),
                        buildObject.optString("idleGrund", ""), buildObject.optString("waffe", "")));
            }
            return builds;
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    // Steigt bis zu 8 Stufen zur ersten noch nicht gelernten Voraussetzung ab.
    static int resolvePrerequisite(SkillTable table, int skillId, IntUnaryOperator skillLevel, int depth) {
        // Only the first unlearned prerequisite in layout order is followed, so a chain A needs B
        // needs C, with B and C unlearned, resolves to C. The skill itself is returned when all
        // its prerequisites have points, and -1 when the id is not in the table or the depth limit
        // is passed.
        SkillTable.SkillEntry node = table.skill(skillId);
        if (node != null && depth <= 8) {
            for (int prerequisite : node.layout) {
                if (skillLevel.applyAsInt(prerequisite) <= 0) {
                    return resolvePrerequisite(table, prerequisite, skillLevel, depth + 1);
                }
            }
            return skillId;
        }
        return -1;
    }

    /**
     * Each key lands in the bucket for its role at this level, and unknown roles are dropped. Keys
     * promoted by mainFrom are inserted at the front of main in their own order, ahead of keys
     * stored as "haupt". Example at level 12: A(haupt), B(stark, mainFrom 10) and C(haupt,
     * mainFrom 5) give main [B, C, A]. At level 8, B stays in strong and main is [C, A].
     */
    public static CombatController.SkillSet toCombatProfile(Build build, int level) {
        List<Integer> main = new ArrayList<>();
        List<Integer> strong = new ArrayList<>();
        List<Integer> nova = new ArrayList<>();
        List<Integer> buffer = new ArrayList<>();
        int mainInsert = 0;
        for (KeyBinding key : build.keys) {
            String role = key.roleAt(level);
            if (role.equals("haupt")) {
                int mainFrom = key.mainFrom;
                if (mainFrom > 0 && level >= mainFrom) {
                    main.add(mainInsert, Integer.valueOf(key.skill));
                    mainInsert++;
                    continue;
                }
            }
            // Reached by "haupt" keys without active promotion, which are appended after all
            // promoted ones.
            if (role.equals("haupt")) {
                main.add(Integer.valueOf(key.skill));
                continue;
            }
            if (role.equals("stark")) {
                strong.add(Integer.valueOf(key.skill));
                continue;
            }
            if (role.equals("nova")) {
                nova.add(Integer.valueOf(key.skill));
                continue;
            }
            if (role.equals("puffer")) {
                buffer.add(Integer.valueOf(key.skill));
            }
        }
        return new CombatController.SkillSet(build.classId, toIntArray(main), toIntArray(strong), toIntArray(nova),
                toIntArray(buffer));
    }

    /**
     * Each element must be a [level, value] array, and extra items in an element are ignored. A
     * missing array gives an empty table, so strAt and dexAt then return 0.
     */
    private static int[][] parseRequirements(JSONArray array) throws JSONException {
        if (array == null) {
            return new int[0][];
        }
        int length = array.length();
        int[][] requirements = new int[length][];
        for (int i = 0; i < length; i++) {
            requirements[i] = new int[]{array.getJSONArray(i).getInt(0), array.getJSONArray(i).getInt(1)};
        }
        return requirements;
    }

    /**
     * Requires the skill to exist in the table and belong to the given class, have fewer than 20
     * points and have a point in every prerequisite. The needed character level rises with each
     * point: requiredLevel 6 with 3 points already spent needs level 9.
     */
    static boolean canLearn(SkillTable table, int skillId, int classId, int level, IntUnaryOperator skillLevel) {
        SkillTable.SkillEntry node = table.skill(skillId);
        if (node != null && node.classId == classId) {
            int current = skillLevel.applyAsInt(skillId);
            if (current < 20 && level >= node.requiredLevel + current) {
                for (int prerequisite : node.layout) {
                    if (skillLevel.applyAsInt(prerequisite) <= 0) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * One planned step: from character level `level`, raise skillId up to maxLevel.
     */
    public static final class SkillEntry {
        public final int level;
        public final int skillId;
        public final int maxLevel;

        SkillEntry(int level, int skillId, int maxLevel) {
            this.level = level;
            this.skillId = skillId;
            // The cap of 20 matches the 20-point limit in canLearn.
            this.maxLevel = Math.min(maxLevel, 20);
        }
    }

    public static final class KeyBinding {
        public final int skill;
        /** "haupt" | "stark" | "nova" | "puffer" */
        public final String role;
        // Ab diesem Level gilt die Rolle "haupt"; 0 = nie.
        public final int mainFrom;

        KeyBinding(int skill, String role, int mainFrom) {
            this.skill = skill;
            this.role = role;
            this.mainFrom = mainFrom;
        }

        /**
         * Example with mainFrom 10: level 9 returns the stored role and level 10 returns "haupt".
         */
        public String roleAt(int level) {
            int mainFrom = this.mainFrom;
            return mainFrom > 0 && level >= mainFrom ? "haupt" : role;
        }
    }

    /**
     * Built only by parseBuilds; the requirement tables hold [level, value] rows in JSON order.
     */
    public static final class Build {
        public final String id;
        public final int classId;
        public final List<SkillEntry> skills;
        public final List<KeyBinding> keys;
        final int[][] strRequirements;
        final int[][] dexRequirements;
        public final List<String> sources;
        public final String idle;
        public final String idleReason;
        public final String weapon;

        Build(String id, int classId, List<SkillEntry> skills, List<KeyBinding> keys, int[][] strRequirements,
              int[][] dexRequirements, List<String> sources, String idle, String idleReason, String weapon) {
            this.id = id;
            this.classId = classId;
            this.skills = skills;
            this.keys = keys;
            this.strRequirements = strRequirements;
            this.dexRequirements = dexRequirements;
            this.sources = sources;
            this.idle = idle;
            this.idleReason = idleReason;
            this.weapon = weapon;
        }

        // Wert des letzten Eintrags [Level, Wert], dessen Level erreicht ist.
        private static int valueAtLevel(int[][] table, int level) {
            // Rows are scanned in stored order and a later matching row overrides an earlier one,
            // so rows [[1,20],[10,40]] give 0 at level 0, 20 at level 5 and 40 at level 10.
            int value = 0;
            for (int[] row : table) {
                if (level >= row[0]) {
                    value = row[1];
                }
            }
            return value;
        }

        public int dexAt(int level) {
            return valueAtLevel(dexRequirements, level);
        }

        public int strAt(int level) {
            return valueAtLevel(strRequirements, level);
        }
    }
}
