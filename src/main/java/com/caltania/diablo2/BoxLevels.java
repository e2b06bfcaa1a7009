package com.caltania.diablo2;

import java.util.List;

/** Picks a level from the "box" entries and the given flags. */
abstract class BoxLevels {
    static byte[] newFourByteBuffer() {
        return new byte[4];
    }

    /**
     * skipD2win wins over everything. Only box depth 4 without native d2win gives 2. Depths 0 and
     * -1 give 3.
     */
    static int levelFor(List<ItemRules.Item> itemBoxes, boolean skipD2win, boolean nativeD2win,
                        boolean d2winPresent) {
        if (skipD2win) return 0;
        if (!d2winPresent) return 1;
        int boxDepth = boxDepth(itemBoxes);
        return boxDepth == 4 && !nativeD2win ? 2 : 3;
    }

    /** 0 if a "box" entry has category 0, else 4 if one has category 4, else -1 (also for no list). */
    static int boxDepth(List<ItemRules.Item> itemBoxes) {
        // Category 0 returns at once. Category 4 counts only if no category 0 entry follows.
        int depth = -1;
        if (itemBoxes == null) return depth;
        for (ItemRules.Item box : itemBoxes) {
            if (!"box".equals(box.name)) continue;
            if (box.category == 0) return 0;
            if (box.category == 4) depth = 4;
        }
        return depth;
    }
}
