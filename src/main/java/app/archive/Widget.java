package app.archive;

/**
 * Geometry for placing a rectangle so that it stays clear of obstacle rectangles.
 * <p>
 * Pure geometry - no Swing, no state.
 */
public abstract class Widget
{
    /** What a CD-key entry is: a Diablo II or Lord of Destruction key, or why it is none. */
    public enum KeyStatus
    {
        CLASSIC, LOD, BAD_CHARACTER, BAD_CHECKSUM, EMPTY, BAD_LENGTH
    }

    /**
     * Moves a proposed rectangle center out of the obstacles: for every obstacle the four positions
     * left, right, above and below it are tried, and the valid one closest (Manhattan distance) to
     * the proposed center wins.
     *
     * @param x target-center x
     * @param y target-center y
     * @param halfW widget half-width
     * @param halfH widget half-height
     * @param primaryObstacles rectangles that must not be penetrated (may be null)
     * @param maxX width of the available area
     * @param maxY height of the available area
     * @param avoidanceSize safety distance per avoidance area
     * @param secondaryObstacles additional rectangles (without safety distance) that a candidate
     *                              must not overlap (may be null)
     * @return the chosen [x, y] - unchanged, if already valid or no valid candidate exists
     */
    public static float[] adjustPosition(final float x, final float y, final float halfW, final float halfH,
                                         final float[][] primaryObstacles, final float maxX, final float maxY,
                                         final float avoidanceSize, final float[][] secondaryObstacles)
    {
        // A null obstacle list means nothing to avoid, so the proposed center is returned as is.
        if (primaryObstacles == null
                || isClearOfObstacles(x, y, halfW, halfH, primaryObstacles, avoidanceSize))
        {
            return new float[]
            {
                x, y
            };
        }
        final float resultX;
        final float resultY;

        // Clamp into the area only when the widget fits. Example: maxX 100, halfW 10, x 95 gives
        // 90. The up and down candidates use this clamped x, so they start inside the area.
        if (maxX >= halfW * 2)
            resultX = Math.max(halfW, Math.min(maxX - halfW, x));
        else
            resultX = x;

        if (maxY >= halfH * 2)
            resultY = Math.max(halfH, Math.min(maxY - halfH, y));
        else
            resultY = y;

        final int count = primaryObstacles.length;
        // Starting at the proposed center means it is returned unchanged when no candidate passes
        // every check.
        float bestCost = Float.MAX_VALUE;
        float bestX = x;
        float bestY = y;

        for (int i = 0; i < count; ++i)
        {
            final float[] obstacle = primaryObstacles[i];
            final float minX = obstacle[0] - avoidanceSize;
            final float minY = obstacle[1] - avoidanceSize;
            final float maxObsX = obstacle[2] + avoidanceSize;
            final float maxObsY = obstacle[3] + avoidanceSize;

            // Each candidate touches the padded obstacle edge exactly. Example: obstacle minX 10,
            // avoidanceSize 5, halfW 4 gives a left center of 1. Touching counts as clear because
            // the overlap test uses strict comparisons.
            final float[][] candidates = new float[][]
            {
                {
                    minX - halfW, resultY
                },              // overshoot to the left
                {
                    maxObsX + halfW, resultY
                },            // overshoot to the right
                {
                    resultX, minY - halfH
                },             // overshoot upward
                {
                    resultX, maxObsY + halfH
                }             // overshoot downward
            };

            for (final float[] candidate : candidates)
            {
                // The cost is measured from the unclamped proposal, so clamping itself adds to the
                // cost.
                final float cost = Math.abs(candidate[0] - x) + Math.abs(candidate[1] - y);

                // candidate must lie inside the area, be cheaper than the best so far and be
                // clear of the primary and (if given) the secondary obstacles
                if (candidate[0] - halfW >= 0 && candidate[0] + halfW <= maxX
                        && candidate[1] - halfH >= 0 && candidate[1] + halfH <= maxY
                        && cost < bestCost
                        && isClearOfObstacles(candidate[0], candidate[1], halfW, halfH, primaryObstacles, avoidanceSize)
                        && (secondaryObstacles == null
                        || isClearOfObstacles(candidate[0], candidate[1], halfW, halfH, secondaryObstacles, 0)))
                {
                    // Strict "<" lets the first candidate win a tie, in the order left, right, up,
                    // down, and by obstacle order.
                    bestCost = cost;
                    bestX = candidate[0];
                    bestY = candidate[1];
                }
            }
        }
        return new float[]
        {
            bestX, bestY
        };
    }

    /**
     * Is the rectangle cleanly outside all obstacles - with safety distance.
     */
    private static boolean isClearOfObstacles(final float x, final float y, final float halfW, final float halfH,
                                              final float[][] obstacles, final float avoidanceSize)
    {
        for (final float[] obstacle : obstacles)
        {
            // Obstacles are [minX, minY, maxX, maxY]. Strict comparisons mean edges that only
            // touch do not overlap.
            if (x + halfW > obstacle[0] - avoidanceSize && x - halfW < obstacle[2] + avoidanceSize
                    && y + halfH > obstacle[1] - avoidanceSize && y - halfH < obstacle[3] + avoidanceSize)
                return false;
        }
        return true;
    }
}
