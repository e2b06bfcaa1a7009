/*
 * Static helpers for the HUD. Rectangles come as {left, top, right, bottom}, centred on the
 * screen's horizontal middle. Index lookups fall back to fixed tables for out-of-range values.
 * Counts become compact k/M text, and pixel grids keep a border band while repeating the inner
 * band.
 */
package com.caltania.diablo2;

/** Overlay geometry (hit rects, edge-preserving tiling and stretching) and number formatting helpers. */
abstract class HudLayout {

    /**
     * Fallback values for pickLevel, indexed by its first argument (0..3); an index outside that
     * range throws.
     */
    static final int[] FIRST_TIERS = {1, 2, 3, 5};
    static final int[] SECOND_TIERS = {4, 6, 7};
    /**
     * One entry per index 0..7, the range pickTier and pickLevel pass through unchanged; index 0
     * has no name.
     */
    static final String[] HI_NAMES = {null, "hiFps", "hiBattery", "hiPlayers", "hiClock", "hiLevel", "hiDps", "hiGold"};

    /**
     * Example: w 1000 and h 600 give {354, 561, 478, 594}; the right edge is one pixel past cx -
     * 23.
     */
    static float[] bottomRect(int w, int h) {
        float cx = w / 2f;
        return new float[]{cx - 146, h - 39, cx - 23 + 1, h - 6};
    }

    static float[] topRect(int w, int h) {
        float cx = w / 2f;
        return new float[]{cx - 12, h - 48, cx + 12, h - 14};
    }

    /**
     * Values 0..7 pass through; anything else, such as -1 or 8, is replaced by
     * SECOND_TIERS[second], so second must be 0..2.
     */
    static int pickTier(int t, int second) {
        return (t < 0 || t >= 8) ? SECOND_TIERS[second] : t;
    }

    static boolean isTierFour(int t) {
        return t == 4;
    }

    /**
     * The row is power pixels wide, centred and 18 high, with its bottom 53 (bold) or 47 pixels
     * above the screen bottom; w 800, h 600, power 100 and bold give {350, 529, 450, 547}.
     */
    static float[] rowRect(int w, int h, float power, boolean bold) {
        float cx = w / 2f;
        float bottom = h - (bold ? 53 : 47);
        float half = power / 2f;
        return new float[]{cx - half, bottom - 18, cx + half, bottom};
    }

    /**
     * Zero-pads each part below ten, so 9 and 5 give "09:05"; larger values are not clipped.
     */
    static String formatClock(int h, int m) {
        return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
    }

    // --- compact counts (k / M): one decimal digit only below ten units ---------------
    private static String formatScaled(long n, long scale, boolean fmt) {
        String suffix = fmt ? "," : ".";
        long whole = n / scale;
        // Keeps one truncated decimal digit: 1560 at scale 1000 gives whole 1 and tenth 5, so
        // "1.5" (or "1,5" with fmt); 12345 gives "12" and 2040 gives "2".
        long tenth = (n % scale) / (scale / 10);
        return (whole >= 10 || tenth == 0) ? Long.toString(whole) : whole + suffix + tenth;
    }

    static String formatCount(long n, boolean fmt) {
        // Negative counts print as 0.
        if (n < 1000) return Long.toString(Math.max(0, n));
        if (n < 1000000) return formatScaled(n, 1000, fmt) + "k";
        return formatScaled(n, 1000000, fmt) + "M";
    }

    /**
     * With b >= 0 the upper value is at least a, so 1500 and 900 give "1.5k/1.5k"; a negative b
     * switches to the single-value " DPS" form.
     */
    static String formatDpsRange(int a, int b, boolean fmt) {
        return (b >= 0) ? formatCount(a, fmt) + "/" + formatCount(Math.max(a, b), fmt)
                : formatCount(a, fmt) + " DPS";
    }

    static String formatDpsPair(int a, int b, boolean fmt) {
        return formatCount(a, fmt) + (b >= 0 ? " / " + formatCount(Math.max(a, b), fmt) : "") + " DPS";
    }

    static int pickLevel(int l, int first) {
        return (l < 0 || l >= 8) ? FIRST_TIERS[first] : l;
    }

    /**
     * Bounds are inclusive on all four sides; a null rect contains nothing.
     */
    static boolean contains(float[] rect, float x, float y) {
        return rect != null && x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
    }

    static boolean inBottomRect(float x, float y, int w, int h) {
        return w > 0 && h > 0 && contains(bottomRect(w, h), x, y);
    }

    static boolean isPreferred(boolean trusted, boolean isFile, boolean isEmpty, boolean exists, boolean currentPath, boolean isGameFile) {
        return trusted && isFile && !isEmpty && !exists && !currentPath && isGameFile;
    }

    static boolean containsSix(int[] indices) {
        for (int i : indices) if (i == 6) return true;
        return false;
    }

    /**
     * Returns -1 when no fraction applies and clamps the rest to 0..1; cur 150, lo 100 and hi 300
     * give 0.25.
     */
    static float progressFraction(long cur, long lo, long hi) {
        if (lo == 0xFFFFFFFFL) return -1f;
        if (hi == 0xFFFFFFFFL) return 1f;
        if (hi <= lo) return -1f;
        return Math.max(0f, Math.min(1f, (cur - lo) / (float) (hi - lo)));
    }

    /**
     * Builds a tw x th tile from a cw x ch source. Rows and columns within edge of a side copy the
     * matching source border, and the rest repeat the source's inner band, which is at least one
     * pixel wide.
     */
    static int[] tileGrid(int[] src, int cw, int ch, int edge, int tw, int th, int speckY) {
        int[] tile = new int[tw * th];
        int innerW = Math.max(1, cw - 2 * edge);
        int innerH = Math.max(1, ch - 2 * edge);
        for (int y = 0; y < th; y++) {
            boolean top = y < edge;
            boolean bot = y >= th - edge;
            int sy = top ? y : bot ? ch - (th - y) : (y - edge) % innerH + edge;
            for (int x = 0; x < tw; x++) {
                boolean left = x < edge;
                boolean right = x >= tw - edge;
                // With a positive edge, every pixel outside the border band takes speckY rather
                // than a source pixel; with edge 0 the whole tile repeats the source.
                boolean edgeOpaque = edge > 0 && !top && !bot && !left && !right;
                tile[y * tw + x] = edgeOpaque ? speckY
                        : src[sy * cw + (left ? x : right ? cw - (tw - x) : (x - edge) % innerW + edge)];
            }
        }
        return tile;
    }

    /**
     * Widens each row to newW while keeping edge columns at both ends; w 10, edge 2 and newW 14
     * map columns 12 and 13 to 8 and 9, and columns 2..11 to 2..7, then 2..5.
     */
    static int[] stretchGrid(int[] src, int w, int h, int edge, int newW) {
        int[] dst = new int[newW * h];
        int innerW = Math.max(1, w - 2 * edge);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < newW; x++)
                dst[y * newW + x] = src[y * w + (x < edge ? x : x >= newW - edge ? w - (newW - x) : (x - edge) % innerW + edge)];
        return dst;
    }
}
