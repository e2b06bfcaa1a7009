/*
 * Index helpers for paged or cycled selection, plus Cycler, which keeps its own copy of a slot
 * list and a position. A non-empty list gets one extra position past its last item, so the
 * position wraps over length plus one. Cycler.update resets the position and the unset flag
 * whenever the list changes, and markSeen clears unset only when the current position holds the
 * given slot.
 */
package com.caltania.diablo2;

import java.util.Arrays;

public abstract class IndexMath {
    public static int wrapIndex(final int start, final int step, final int length) {
        if (length <= 0) {
            return 0;
        }
        // Double modulo keeps the result in 0 to length-1 for negative sums: start 0, step -1,
        // length 4 gives (-1 % 4 + 4) % 4 = 3.
        return ((step + start) % length + length) % length;
    }

    public static int displayCount(final int itemCount) {
        return itemCount > 0 ? itemCount + 1 : 0;
    }

    public static boolean either(final boolean a, final boolean b) {
        return a || b;
    }

    /**
     * Null for 0 or 1 pages; otherwise 1-based, so index 2 of 5 with wrap gives "< 3/5 >".
     */
    public static String pageLabel(final int index, final int total, final boolean wrap) {
        if (total <= 1) return null;
        String base = (index + 1) + "/" + total;
        return wrap ? "< " + base + " >" : base;
    }

    public static final class Cycler {
        private int[] items;
        private int index;
        private boolean unset = true;

        public int size() {
            return IndexMath.displayCount(items == null ? 0 : items.length);
        }

        public void advance(final int deltaY) {
            int length = size();
            // An empty or absent list has size 0, for which wrapIndex always returns 0.
            int pos = IndexMath.wrapIndex(index, deltaY, length);
            index = pos;
        }

        public void update(final boolean available, final int[] next, final boolean preferPrimary) {
            if (!available) {
                setItems(null);
                return;
            }
            // The same content keeps the position and unset flag; preferPrimary only rewinds the
            // position to 0.
            if (items != null && Arrays.equals(items, next)) {
                if (preferPrimary) {
                    index = 0;
                }
                return;
            }
            setItems(next);
        }

        /**
         * Cloning means later changes to the caller's array do not alter the stored list or the
         * equality check in update.
         */
        private void setItems(final int[] next) {
            index = 0;
            unset = true;
            items = next == null ? null : next.clone();
        }

        public void markSeen(final int slot) {
            // The extra position past the last item never matches, so unset stays true there.
            if (items != null && index < items.length && items[index] == slot) {
                unset = false;
            }
        }

        public boolean isUnset() {
            return unset;
        }

        public int getIndex() {
            return index;
        }
    }
}
