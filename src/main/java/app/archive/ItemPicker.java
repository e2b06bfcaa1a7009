/*
 * Hit-tests touch points against panel rectangles that PanelRects lays out for a SaveRecord, and
 * rations picks through a budget that refills after more than 3000 ms without use. slotAt,
 * sectionAt and findMatchingIndex all reuse the slotBounds scratch array, which hitsRect reads as
 * left, top, width and height, so each layout call overwrites the previous one. claim and refill
 * both draw on takeBudget, and claim detects repeats from the lastSlot, lastPickTime and wasActive
 * values left by the previous claim.
 */
package app.archive;

import java.util.function.IntUnaryOperator;

public final class ItemPicker {
    private final int[] slotBounds = new int[4];
    private int lastSlot = -1;
    private long lastPickTime;
    private boolean wasActive;
    private int budget = -1;
    private int usedCount;
    private long lastStamp;

    /**
     * Right and bottom edges are exclusive, and margin widens every side: left 100, width 50,
     * margin 4 accepts x from 96 up to but not including 154.
     */
    private static boolean hitsRect(int[] rect, float x, float y, int margin) {
        int left = rect[0];
        if (!(x >= left - margin && x < left + rect[2] + margin)) return false;
        int top = rect[1];
        return y >= top - margin && y < top + rect[3] + margin;
    }

    private int takeBudget(int requested, int maxPerTick, long now) {
        // The first call (budget still -1) or a gap above 3000 ms since the last stamp starts a
        // new window with a full allowance of maxPerTick.
        if (budget < 0 || now - lastStamp > 3000L) {
            budget = maxPerTick;
            usedCount = 0;
        }
        // Grants the smallest of the request, maxPerTick and what is left, never below 0:
        // maxPerTick 5 with 3 already used grants at most 2.
        int amount = Math.min(requested, Math.max(0, Math.min(maxPerTick, budget - usedCount)));
        usedCount += amount;
        lastStamp = now;
        return amount;
    }

    public static boolean isPickable(SaveRecord record, boolean requireMatchingPage) {
        return record != null && record.hasStats() && record.hasFeature(0)
                && (!requireMatchingPage || record.statsPage >= 0);
    }

    public int refill(int maxPerTick, long now) {
        // Clearing wasActive makes the next claim a fresh hover; requesting Integer.MAX_VALUE uses
        // up whatever remains, so claims get 0 until the window restarts.
        wasActive = false;
        return takeBudget(Integer.MAX_VALUE, maxPerTick, now);
    }

    public int slotAt(SaveRecord record, boolean requireMatchingPage, int page, float x, float y) {
        if (!isPickable(record, requireMatchingPage)) return -1;
        // Only records whose statsPage is -1 or 0 are laid out; a positive page always yields -1.
        if (record.statsPage <= 0) {
            for (int slot = 0; slot < 4; slot++)
                if (PanelRects.layoutSmall(record, page, slot, slotBounds)
                        && hitsRect(slotBounds, x, y, 4))
                    return slot;
        }
        return -1;
    }

    public int sectionAt(SaveRecord record, float x, float y) {
        if (record == null || !record.hasStats()) return -1;
        // Slot rectangles win over headers: 1 means a slot hit, 2 a page header hit, 0 neither,
        // and -1 only a missing record or one without stats.
        for (int page = 1; page <= 3; page++)
            for (int slot = 1; slot <= 6; slot++)
                if (PanelRects.layoutSlot(record, page, slot, slotBounds)
                        && hitsRect(slotBounds, x, y, 0)) return 1;
        for (int page = 1; page <= 3; page++)
            if (PanelRects.layoutHeader(record, page, slotBounds)
                    && hitsRect(slotBounds, x, y, 0)) return 2;
        return 0;
    }

    public int claim(int slot, int maxPerTick, long pickTime, long now, long pickWindowMs) {
        // A repeat needs the previous claim to have started a hover on the same slot with now
        // within pickWindowMs after its pick time; a repeat asks for 4 units, a new hover for 1.
        boolean sameHover = wasActive && slot == lastSlot
                && now >= lastPickTime && now - lastPickTime <= pickWindowMs;
        lastSlot = slot;
        lastPickTime = pickTime;
        // After a repeat wasActive is cleared, so the next claim on that slot starts over, and
        // repeats alternate with single picks.
        wasActive = !sameHover;
        // The budget window is stamped with pickTime rather than now.
        return takeBudget(sameHover ? 4 : 1, maxPerTick, pickTime);
    }

    public int findMatchingIndex(SaveRecord record, IntUnaryOperator sectionAt, float x, float y) {
        if (record == null || !record.hasStats() || record.firstIndex < 0 || sectionAt == null)
            return -1;
        for (int page = 1; page <= 3; page++)
            for (int slot = 1; slot <= 6; slot++)
                if (PanelRects.layoutSlot(record, page, slot, slotBounds)
                        && hitsRect(slotBounds, x, y, 0)) {
                    // Packs tab, slot and page into one key, for example tab 2, slot 3, page 1
                    // gives 0x20301; sectionAt must return keys in this form.
                    int section = (record.tab << 16) | (slot << 8) | page;
                    // Only the first slot rectangle holding the point is used; if no index in the
                    // record's value window maps to its key the search ends with -1.
                    for (int i = 0; i < record.values.length; i++)
                        if (sectionAt.applyAsInt(record.firstIndex + i) == section)
                            return record.firstIndex + i;
                    return -1;
                }
        return -1;
    }
}
