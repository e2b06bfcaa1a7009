package com.caltania.diablo2;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordering and cycling helpers for the settings dialog rows.
 */
abstract class OptionCycler {
    /**
     * Raw list; callers pass a List<Integer>.
     */
    private static void addToPair(List list, int a, int b) { list.add(Integer.valueOf(a)); list.add(Integer.valueOf(b)); }

    /**
     * Cycles through {@code values} starting from {@code current}, moving
     * forward ({@code +1}) or backward ({@code -1}). An empty list yields null;
     * a current value not in the list (or null) snaps to the first/last entry.
     */
    static String cycleValue(List<String> values, String current, int direction) {
        if (values.isEmpty()) return null;
        int idx = current == null ? -1 : values.indexOf(current);
        if (idx < 0) return direction > 0 ? values.get(0) : values.get(values.size() - 1);
        // The double modulo keeps the index non-negative when stepping back: idx 0, size 3,
        // direction -1 gives 2.
        int next = ((idx + direction) % values.size() + values.size()) % values.size();
        return values.get(next);
    }

    /**
     * Builds the row order as a flat list of (row kind, parameter) pairs;
     * three of the rows are included only when their flag is set.
     */
    static int[] buildOptionOrder(boolean include3, boolean includeGfx, boolean includeTouch) {
        // Length is 6 plus 2 per set flag (6 to 12); optional pairs keep their fixed place
        // relative to the others.
        List<Integer> r = new ArrayList<>();
        if (include3) addToPair(r, 8, 1);
        if (includeGfx) addToPair(r, 1, 2);
        addToPair(r, 5, 0);
        addToPair(r, 6, 3);
        addToPair(r, 2, 4);
        if (includeTouch) addToPair(r, 7, 5);
        int[] out = new int[r.size()];
        for (int i = 0; i < out.length; i++) out[i] = r.get(i).intValue();
        return out;
    }
}
