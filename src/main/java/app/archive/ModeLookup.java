/*
 * Static helpers that test a current mode against a stored one and read the melee value of the
 * skill-table entry found under a key.
 */
package app.archive;

import app.assist.SkillTable;

abstract public class ModeLookup {

    // Mode 1 always matches; mode 3 matches only a stored 0.
    public static boolean matchesMode(int current, int stored) {
        if (current == 1) return true;
        if (current == 3 && stored == 0) return true;
        return false;
    }

    public static int lookupValue(SkillTable table, int key) {
        SkillTable.SkillEntry se = table != null ? table.skill(key) : null;
        // A null table or a missing entry gives -1.
        return se != null ? se.melee : -1;
    }
}
