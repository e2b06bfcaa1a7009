/*
 * Size arithmetic for tiled panels, and padTiles, which widens a 32-pixel-square tile by repeating
 * its middle columns.
 */
package app.archive;

public abstract class TileUtils {
    /**
     * Steps down from panelPadding until srcWidth*factor <= (maxPanelWidth-32)*panelPadding,
     * stopping at 1; inputs 100, 332, 2 give 2 because 200 <= 600.
     */
    public static int maxScaleFactor(int srcWidth, int maxPanelWidth, int panelPadding) {
        int factor = Math.max(1, panelPadding);
        int availableWidth = maxPanelWidth - 32;
        while (factor > 1 && srcWidth * factor > availableWidth * panelPadding) factor--;
        return factor;
    }

    public static int paddingSteps(int screenshotWidth) {
        // (width+23)/16 clamped to 7..16; width 200 gives 13.
        return Math.max(7, Math.min(16, (Math.max(0, screenshotWidth) + 23) / 16));
    }

    public static int paddedSize(int sourceHeight) {
        // Matches padTiles' row stride when steps equals sourceHeight.
        return sourceHeight * 16 + 16;
    }

    public static int roundedDivision(float numerator, int denominator) {
        // Rounds to at least 1, and gives 1 if either input is not positive.
        return denominator > 0 && numerator > 0.0F ? Math.max(1, Math.round(numerator / denominator)) : 1;
    }

    public static int[] computeRect(float centerX, float centerY, int scaledWidth, int scaledHeight, int orientationId) {
        int[] rect = new int[4];
        int rotatedWidth = scaledWidth * orientationId;
        int rotatedHeight = scaledHeight * orientationId;
        rect[0] = Math.round(centerX - rotatedWidth / 2.0F);
        rect[1] = Math.round(centerY - rotatedHeight / 2.0F);
        rect[2] = rotatedWidth;
        rect[3] = rotatedHeight;
        return rect;
    }

    public static int[] padTiles(int[] src, int steps, int height) {
        if (src == null || height != 32 || src.length < height * height || steps < 1) return null;
        // Each row keeps its first and last 8 pixels and repeats columns 8..23 steps times, so
        // steps 3 gives rows of 8+48+8=64 pixels.
        int dstStride = steps * 16 + 16;
        int[] dst = new int[dstStride * height];
        for (int row = 0; row < height; row++) {
            int srcOff = row * height;
            int dstOff = row * dstStride;
            System.arraycopy(src, srcOff, dst, dstOff, 8);
            for (int step = 0; step < steps; step++) {
                System.arraycopy(src, srcOff + 8, dst, dstOff + 8 + step * 16, 16);
            }
            System.arraycopy(src, srcOff + 24, dst, dstOff + dstStride - 8, 8);
        }
        return dst;
    }
}
