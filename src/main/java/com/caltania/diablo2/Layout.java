/*
 * Builds a box border from 22 sprite frames: four corners, six top tiles, six bottom tiles, three
 * left tiles and three right tiles, each cropped to its opaque bounding box when loaded. Both
 * output paths go through drawBorder. renderBox copies pixels into a new int array. paintBox hands
 * clipped rectangles, given in original frame coordinates, to a PixelFiller. sampleStrips renders
 * a narrow box and reads colour columns from its left edge, and renderRadial wraps such strips
 * around a ring; stepOffset stands alone.
 */
package com.caltania.diablo2;

import java.io.IOException;
import java.util.Arrays;

public final class Layout {
    private final Piece topLeft;
    private final Piece topRight;
    private final Piece bottomLeft;
    private final Piece bottomRight;
    /**
     * Edge tiles come from frames 2–7 (top), 16–21 (bottom), 10–12 (left) and 13–15 (right);
     * corners are frames 0, 1, 8 and 9.
     */
    private final Piece[] topEdges = new Piece[6];
    private final Piece[] bottomEdges = new Piece[6];
    private final Piece[] leftEdges = new Piece[3];
    private final Piece[] rightEdges = new Piece[3];

    /**
     * Each Piece keeps its frame number so paintBox can report which frame to sample; frames must
     * hold at least 22 entries, which create checks.
     */
    private Layout(Archive.Dc6Frame[] frames) {
        topLeft = new Piece(frames[0], 0);
        topRight = new Piece(frames[1], 1);
        bottomLeft = new Piece(frames[8], 8);
        bottomRight = new Piece(frames[9], 9);
        for (int i = 0; i < 6; i++) {
            topEdges[i] = new Piece(frames[2 + i], 2 + i);
            bottomEdges[i] = new Piece(frames[16 + i], 16 + i);
        }
        for (int i = 0; i < 3; i++) {
            leftEdges[i] = new Piece(frames[10 + i], 10 + i);
            rightEdges[i] = new Piece(frames[13 + i], 13 + i);
        }
    }

    /**
     * Returns 0 unless value has reached max and both limits are positive; an even step is halved
     * first, e.g. value 25, max 10, step 4 gives step 2, then 25 % 10 = 5, 5 / 2 = 2, 2 / 2 = 1,
     * times 2 = 2.
     */
    public static int stepOffset(int value, int max, int step) {
        if (max <= 0 || step <= 0 || value < max) return 0;
        if (step % 2 == 0) step /= 2;
        return (value % max / 2 / step) * step;
    }

    /**
     * The source x and y are in the uncropped frame's coordinates, not the cropped Piece's.
     */
    public interface PixelFiller {
        void fill(int frame, int sx, int sy, int copyW, int copyH, int x, int y);
    }

    public static Layout load(Archive data) throws IOException {
        return create(data.readFrames("data\\global\\ui\\MENU\\boxpieces.dc6"));
    }

    static Layout create(Archive.Dc6Frame[] frames) {
        // Yields null rather than throwing when the frame list is missing or short, so callers
        // must check the result.
        return frames != null && frames.length >= 22 ? new Layout(frames) : null;
    }

    // Deterministic hash so edge tiles vary along the border but stay stable between draws.
    private static Piece pickPiece(Piece[] pieces, int y, int salt) {
        // The unsigned shift makes the value non-negative before floorMod picks an index, e.g. the
        // first top tile (y 0, salt 1) gives 34283, so topEdges[5].
        return pieces[Math.floorMod(y * -1640531535 + salt * -2048144789 >>> 16, pieces.length)];
    }

    private static void blit(int[] pixels, int width, int height, Piece piece, int sx, int sy,
                             int copyW, int copyH, int x, int y) {
        // Serves as the target of renderBox's drawer lambda.
        copyPixels(pixels, width, height, piece, sx, sy, copyW, copyH, x, y);
    }

    // Copies non-transparent pixels, skipping any that fall outside the piece or the target.
    private static void copyPixels(int[] pixels, int width, int height, Piece piece, int sx, int sy,
                                   int copyW, int copyH, int x, int y) {
        // sx and sy are relative to the cropped piece, and colour 0 counts as transparent, so the
        // target keeps its pixel there.
        for (int dy = 0; dy < copyH; dy++) {
            int srcY = sy + dy;
            int dstY = y + dy;
            if (srcY >= 0 && srcY < piece.height && dstY >= 0 && dstY < height) {
                for (int dx = 0; dx < copyW; dx++) {
                    int srcX = sx + dx;
                    int dstX = x + dx;
                    if (srcX >= 0 && srcX < piece.width && dstX >= 0 && dstX < width) {
                        int color = piece.pixels[piece.width * srcY + srcX];
                        if (color != 0) pixels[dstY * width + dstX] = color;
                    }
                }
            }
        }
    }

    private static void fillClipped(int clipW, int clipH, PixelFiller filler, Piece piece,
                                    int sx, int sy, int copyW, int copyH, int x, int y) {
        // Clips the request against the piece bounds and the clipW by clipH area, e.g. piece width
        // 10, sx 0, copyW 12, x 100 and clipW 105 give right = min(12, 10, 5) = 5 columns.
        int left = Math.max(0, Math.max(-sx, -x));
        int top = Math.max(0, Math.max(-sy, -y));
        int right = Math.min(copyW, Math.min(piece.width - sx, clipW - x));
        int bottom = Math.min(copyH, Math.min(piece.height - sy, clipH - y));
        // When clipping leaves nothing, the filler is not called.
        if (right <= left || bottom <= top) return;
        // Adding piece.left and piece.top turns cropped coordinates back into positions in the
        // original frame.
        filler.fill(piece.index, piece.left + sx + left, piece.top + sy + top,
                right - left, bottom - top, x + left, y + top);
    }

    /**
     * Paints a ring three pixels deep just inside a circle of diameter size, which is raised to at
     * least 8; all other pixels stay 0.
     */
    public static int[] renderRadial(int size, int[][] strips) {
        size = Math.max(8, size);
        int[] pixels = new int[size * size];
        double c = size / 2.0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double d = Math.hypot(x + .5 - c, y + .5 - c);
                // width is the distance inward from the circle's edge, so it picks strip 0 for the
                // outermost ring.
                double width = c - d;
                if (width < 0 || width >= 3) continue;
                // strips must be non-empty; with fewer than three strips the deeper rings reuse
                // the last one.
                int[] strip = strips[Math.min(strips.length - 1, (int) width)];
                // Shifting the angle to 0..2π and multiplying by the radius gives the arc length,
                // so strip colours run along the circumference; e.g. size 8, pixel (0,3) has depth
                // about 0.46 (strip 0) and frame 0.
                int frame = (int) ((Math.atan2(y + .5 - c, x + .5 - c) + Math.PI) * c);
                pixels[y * size + x] = strip[frame % strip.length];
            }
        }
        return pixels;
    }

    private void drawBorder(int w, int h, PieceDrawer draw) {
        // ix is the corner size, kept within 3..12 and within half the smaller side; e.g. 8 by 60
        // gives ix 4.
        int ix = Math.max(3, Math.min(12, Math.min(w / 2, h / 2)));
        // Edge tiles are 12 long and 3 thick; the last one is shortened to end where the far
        // corner starts.
        for (int x = ix, i = 0; x < w - ix; x += 12, i++) {
            int width = Math.min(12, w - ix - x);
            draw.draw(pickPiece(topEdges, i, 1), 0, 0, width, 3, x, 0);
            draw.draw(pickPiece(bottomEdges, i, 2), 0, 0, width, 3, x, h - 3);
        }
        for (int y = ix, i = 0; y < h - ix; y += 12, i++) {
            int height = Math.min(12, h - ix - y);
            draw.draw(pickPiece(leftEdges, i, 3), 0, 0, 3, height, 0, y);
            draw.draw(pickPiece(rightEdges, i, 4), 0, 0, 3, height, w - 3, y);
        }
        // Corners are drawn last so they cover any edge tile ends.
        draw.draw(topLeft, 0, 0, ix, ix, 0, 0);
        // For corners smaller than 12, the offset 12 - ix takes the far columns or rows of a
        // 12-pixel corner area.
        draw.draw(topRight, 12 - ix, 0, ix, ix, w - ix, 0);
        draw.draw(bottomLeft, 0, 12 - ix, ix, ix, 0, h - ix);
        draw.draw(bottomRight, 12 - ix, 12 - ix, ix, ix, w - ix, h - ix);
    }

    public int[] renderBox(int width, int height, int fill) {
        // Sizes under 6 are raised to 6.
        width = Math.max(6, width);
        height = Math.max(6, height);
        int[] pixels = new int[width * height];
        // A fill of 0 leaves the interior transparent; the one-pixel outer ring is never filled
        // and is left for the border.
        if (fill != 0) {
            for (int y = 1; y < height - 1; y++) {
                for (int x = 1; x < width - 1; x++) pixels[y * width + x] = fill;
            }
        }
        int finalWidth = width;
        int finalHeight = height;
        drawBorder(width, height, (piece, sx, sy, w, h, x, y) ->
                blit(pixels, finalWidth, finalHeight, piece, sx, sy, w, h, x, y));
        return pixels;
    }

    public int[][] sampleStrips() {
        // In an 8 by 60 box ix is 4, so rows 12–47 cross only left edge tiles, and columns 0–2 are
        // that edge's three-pixel thickness.
        int[] pixels = renderBox(8, 60, 0);
        int[][] strips = new int[3][];
        for (int col = 0; col < 3; col++) {
            int[] strip = new int[60];
            int count = 0;
            for (int y = 12; y < 48; y++) {
                int color = pixels[y * 8 + col];
                if (color != 0) strip[count++] = color;
            }
            // A column with no opaque pixel makes the whole result null.
            if (count == 0) return null;
            strips[col] = Arrays.copyOf(strip, count);
        }
        return strips;
    }

    /**
     * Applies the same size clamp as renderBox but allocates nothing; every drawn rectangle is
     * clipped to the box first.
     */
    public void paintBox(int width, int height, PixelFiller filler) {
        width = Math.max(6, width);
        height = Math.max(6, height);
        int finalWidth = width;
        int finalHeight = height;
        drawBorder(width, height, (piece, sx, sy, copyW, copyH, x, y) ->
                fillClipped(finalWidth, finalHeight, filler, piece, sx, sy, copyW, copyH, x, y));
    }

    /**
     * Coordinates here are relative to the cropped Piece.
     */
    private interface PieceDrawer {
        void draw(Piece piece, int sx, int sy, int copyW, int copyH, int x, int y);
    }

    // A sprite frame cropped to the bounding box of its non-transparent pixels.
    private static final class Piece {
        final int[] pixels;
        final int width;
        final int height;
        final int index;
        final int left;
        final int top;

        Piece(Archive.Dc6Frame frame, int index) {
            this.index = index;
            // Bounds start inverted so that the first opaque pixel sets them.
            int left = frame.width;
            int top = frame.height;
            int right = -1;
            int bottom = -1;
            for (int y = 0; y < frame.height; y++) {
                for (int x = 0; x < frame.width; x++) {
                    if (frame.pixels[y * frame.width + x] != 0) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            // A fully transparent frame becomes a 1 by 1 piece taken at (0,0).
            if (right < 0) left = top = right = bottom = 0;
            this.left = left;
            this.top = top;
            width = right - left + 1;
            height = bottom - top + 1;
            pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                // Copies each cropped row out of the frame's row-major pixels.
                System.arraycopy(frame.pixels, (y + top) * frame.width + left, pixels, y * width, width);
            }
        }
    }
}
