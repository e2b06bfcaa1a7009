package com.caltania.diablo2;

/**
 * Helpers for choosing a target frame rate against the display's supported refresh rates.
 */
public abstract class RefreshRates {
    /**
     * The selectable target rates; 0 stands for no target.
     */
    public static final int[] SUPPORTED_RATES = {0, 144, 120, 90, 60, 40, 30};

    /**
     * The normalised target if the display can reach it, otherwise {@code 0}.
     */
    public static int nearestSupported(int targetFps, float[] supportedRates) {
        // An unlisted target such as 75 becomes 0.
        int target = normalizeRate(targetFps);
        return isSupported(target, supportedRates) ? target : 0;
    }

    /**
     * Text of the normalised rate, or {@code null} when there is no target.
     */
    public static String formatRate(int targetFps) {
        int s = normalizeRate(targetFps);
        return s == 0 ? null : Integer.toString(s);
    }

    /**
     * Highest of the given rates, 0 when there are none.
     */
    static float maxValue(float[] rates) {
        float max = 0;
        if (rates != null) for (float r : rates) max = Math.max(max, r);
        return max;
    }

    /**
     * Picks the display rate to use for {@code targetFps}: the lowest rate that is within tolerance
     * of a whole multiple of the target, else the lowest rate not below the target, else the highest
     * rate.  Returns -1 for no target or no rates.
     */
    public static float pickRate(int targetFps, float[] supportedRates) {
        float best = -1.0f;
        if (targetFps == 0 || supportedRates == null || supportedRates.length == 0) return best;
        for (float r : supportedRates) {
            // The 0.6 tolerance lets 59.94 count as 60.
            if (r < targetFps - 0.6f) continue;
            // Example: target 30 and rate 90 give fold 3; target 60 and rate 144 give fold 2 but
            // miss 120 by 24, so 144 is skipped.
            float fold = Math.round(r / targetFps);
            if (fold < 1) continue;
            // The allowed error grows with the multiple: 1.2 at fold 2.
            if (Math.abs(r - targetFps * fold) > fold * 0.6f) continue;
            if (best < 0 || r < best) best = r;
        }
        // Only a positive rate counts as found.
        if (best > 0) return best;
        // no multiple found: the lowest rate that still reaches the target.
        for (float r : supportedRates) {
            if (r >= targetFps - 0.6f && (best < 0 || r < best)) best = r;
        }
        if (best > 0) return best;
        // No rate reaches the target, so the highest is used.
        return maxValue(supportedRates);
    }

    /**
     * {@code targetFps} if it is one of {@link #SUPPORTED_RATES}, otherwise {@code 0}.
     */
    public static int normalizeRate(int targetFps) {
        for (int s : SUPPORTED_RATES) if (s == targetFps) return targetFps;
        return 0;
    }

    // no target and targets up to 60 are always reachable; higher ones need a display rate close enough.
    public static boolean isSupported(int targetFps, float[] supportedRates) {
        // Any target of 60 or less, including negatives, passes without looking at the rates.
        return targetFps == 0 || targetFps <= 60 || maxValue(supportedRates) >= targetFps - 0.6f;
    }

    /**
     * With {@code autoMatch} returns {@link #nearestSupported}; otherwise the first non-zero rate up to
     * 120 that the display supports, or 60.
     */
    public static int chooseRate(boolean autoMatch, int whitelistedRate, float[] supportedRates) {
        if (autoMatch) return nearestSupported(whitelistedRate, supportedRates);
        // The rates are listed highest first, so this yields 120, then 90, then 60, which always
        // passes.
        for (int r : SUPPORTED_RATES)
            if (r != 0 && r <= 120 && isSupported(r, supportedRates)) return r;
        return 60;
    }
}
