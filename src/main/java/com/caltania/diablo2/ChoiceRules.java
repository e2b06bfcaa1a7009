package com.caltania.diablo2;

abstract class ChoiceRules {
    /**
     * 0 when {@code sortableStash} is negative; 3 when the stash is open,
     * {@code downInv} is at most 28 and both stash values match; otherwise 1.
     */
    static int resolveState(
            boolean stashOpen, float downInv, long hoverStash, long sortableStash) {
        // A negative sortableStash returns 0 whatever the other inputs are. Only otherwise are the
        // stash checks made.
        if (sortableStash < 0) return 0;
        return stashOpen && downInv <= 28f && hoverStash == sortableStash ? 3 : 1;
    }

    /** True for levels 2 through 5. */
    static boolean isMiddleLevel(int level) {
        return level == 2 || level == 3 || level == 4 || level == 5;
    }
}
