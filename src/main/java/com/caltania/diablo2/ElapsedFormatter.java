/*
 * Turns an elapsed span into a pair of unit code and count, from code 0 for under a minute up to
 * code 6 for 30-day blocks; a negative span counts as zero.
 */
package com.caltania.diablo2;

abstract class ElapsedFormatter {
    static int[] format(final long currentMs, final long startMs) {
        long elapsedMs = Math.max(0L, currentMs - startMs);
        long mins = elapsedMs / 60000L;
        if (mins < 1L) {
            return new int[]{0, 0};
        }
        if (mins < 60L) {
            return new int[]{1, (int) mins};
        }
        long hours = mins / 60L;
        if (hours < 24L) {
            return new int[]{2, (int) hours};
        }
        long days = hours / 24L;
        // Days equal to 1, that is 24 to 47 hours, always give code 3 with a fixed count of 1.
        if (days < 2L) {
            return new int[]{3, 1};
        }
        if (days < 7L) {
            return new int[]{4, (int) days};
        }
        if (days < 30L) {
            return new int[]{5, (int) (days / 7L)};
        }
        return new int[]{6, (int) Math.max(1L, days / 30L)};
    }
}
