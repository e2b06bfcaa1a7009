package app.assist;

/**
 * Sorts ground items into the filter categories and decides what to do with them.
 */
public final class LootFilter{
    /** Display names of the filter categories, by category index. */
    public static final String[] categoryNames = {
            "Runen", "Edelsteine", "Juwelen", "Zauber", "Ringe/Amulette",
            "Einzigartig/Set", "Selten", "Magisch", "Basen mit Sockeln", "Weiß", "Quest"
    };

    /**
     * Indexed by category; every decision table must have one entry per name in categoryNames
     * (11).
     */
    private static final Decision[] baseDecisions = {
            Decision.BEHALTEN, Decision.BEHALTEN, Decision.BEHALTEN, Decision.BEHALTEN,
            Decision.BEHALTEN, Decision.BEHALTEN, Decision.BEHALTEN, Decision.VERKAUFEN,
            Decision.LIEGEN, Decision.LIEGEN, Decision.BEHALTEN
    };
    private static final Decision[] strictDecisions = {
            Decision.BEHALTEN, Decision.BEHALTEN, Decision.BEHALTEN, Decision.BEHALTEN,
            Decision.BEHALTEN, Decision.BEHALTEN, Decision.BEHALTEN, Decision.BEHALTEN,
            Decision.BEHALTEN, Decision.BEHALTEN, Decision.BEHALTEN
    };

    public static final LootFilter DEFAULT = new LootFilter(baseDecisions, true);
    public static final LootFilter STRICT = new LootFilter(strictDecisions, true);

    /** Category of a ground item; {@code -1}: category not in filter. */
    public static int categoryOf(int baseCode, int quality, int socketed) {
        switch (baseCode) {
            case 10:
                return 0;
            case 11:
                return 1;
            case 12:
                return 2;
            case 15:
                return 3;
            case 13:
                return 4;
            case 14:
                return 4;
            case 16:
            case 17:
                // Quality 7 or 5 gives category 5, 6 or 8 gives 6, and 4 gives 7. Otherwise
                // socketed items get 8 and the rest 9.
                return quality == 7 || quality == 5
                        ? 5 : quality == 6 || quality == 8
                        ? 6 : quality == 4 ? 7 : socketed > 0 ? 8 : 9;
            case 20:
                return 10;
            default:
                return -1;
        }
    }

    /** Per-category minimum count; -1 means none. */
    private final int[] minCounts = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Cloned per instance, so no filter shares the preset arrays.
     */
    private final Decision[] decisions;

    private final boolean fromPreset;
    
    public LootFilter() {
        this(baseDecisions, false);
    }

    private LootFilter(final Decision[] decisions, final boolean fromPreset) {
        this.decisions = decisions.clone();
        this.fromPreset= fromPreset;
    }

    /** True if a free width x height area exists in a 4-row, 10-column mask. */
    public static boolean fitsMask(long mask, int width, int height) {
        // With 4 rows only bits 0..39 are used, so maskHigh is 0.
        return containsRectangle(mask, 0, 4, width, height);
    }

    /**
     * True if a free width x height area exists in a mask of {@code rows} rows of
     * 10 columns; bits 0..63 are in {@code maskLow}, the rest in {@code maskHigh}.
     */
    public static boolean containsRectangle(final long maskLow, final long maskHigh,
                                                      final int rows, final int width, final int height) {
        // Empty shapes always fit.
        if (width <= 0 || height <= 0) return true;
        for (int rowOrigin = 0; rowOrigin + height <= rows; rowOrigin++) {
            // A width over 10 or a height over rows never fits and returns false.
            for (int columnOrigin = 0; columnOrigin + width <= 10;
                 columnOrigin++) {
                boolean free = true;
                for (int row = 0; row < height && free; row++) {
                    for (int column = 0; column < width && free; column++) {
                        // Bits are row-major, 10 per row: row 6, column 5 is bit 65, which is bit
                        // 1 of maskHigh.
                        int bit = (rowOrigin + row) * 10 + columnOrigin + column;
                        long word = bit < 64 ? maskLow >> bit : maskHigh >> (bit - 64);
                        // A set bit is an occupied cell.
                        free = (word & 1L) == 0;
                    }
                }
                if (free) return true;
            }
        }
        return false;
    }

    static boolean isMagicTier(int index) {
        return index == 4 || index == 5 || index == 6 || index == 7
                || index == 8 || index == 9;
    }

    /**
     * Decision for a ground item, or null if it is in no category. With a minimum
     * count set for the category and a known count, reaching it keeps the item
     * (a stash decision stays); below it the item is sold if its category is a
     * {@link #isMagicTier} one, else left lying.
     */
    public Decision decide(int baseCode, int quality, int socketed, int count) {
        int category = categoryOf(baseCode, quality, socketed);
        if (category < 0) return null;
        Decision decision = decisions[category];
        int minCount = minCounts[category];
        // A negative count means unknown, and the category's plain decision applies.
        if (minCount >= 0 && count >= 0) {
            // TRUHE stays TRUHE; any other decision becomes BEHALTEN once the minimum is reached.
            if (count >= minCount) return decision != Decision.TRUHE ? Decision.BEHALTEN : decision;
            if (decision == Decision.LIEGEN) return decision;
            return isMagicTier(category) ? Decision.VERKAUFEN : Decision.LIEGEN;
        }
        return decision;
    }

    /** Possible decisions of the item filter. */
    public enum Decision {
        LIEGEN, VERKAUFEN, BEHALTEN, TRUHE
    }
}
