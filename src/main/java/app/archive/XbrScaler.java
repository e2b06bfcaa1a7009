/*
 * Enlarges a packed ARGB image by a whole-number factor with per-corner, luma-driven edge
 * blending, and picks a factor for fitting an image into a box. xbrScale turns each pixel into
 * premultiplied float RGBA and a luma. For every source pixel it then reads lumas up to two pixels
 * away and derives four corner strengths. Each output sub-pixel is colored by blending the center
 * toward orthogonal neighbours. The private helpers are stateless arithmetic on these floats.
 */
package app.archive;

import java.util.Arrays;

public abstract class XbrScaler {
    /**
     * Per-corner coefficients indexed by ch in the sub-pixel loop: DX_OFFSETS pairs with
     * DY_OFFSETS, CORNER_OFFSETS_B or CORNER_OFFSETS_D to weight the sub-pixel position, and A, C
     * and E are subtracted before each ramp is clamped.
     */
    private static final float[] DX_OFFSETS = {1.0F, -1.0F, -1.0F, 1.0F};
    private static final float[] DY_OFFSETS = {1.0F, 1.0F, -1.0F, -1.0F};
    private static final float[] CORNER_OFFSETS_A = {1.5F, 0.5F, -0.5F, 0.5F};
    private static final float[] CORNER_OFFSETS_B = {0.5F, 2.0F, -0.5F, -2.0F};
    private static final float[] CORNER_OFFSETS_C = {1.0F, 1.0F, -0.5F, 0.0F};
    private static final float[] CORNER_OFFSETS_D = {2.0F, 0.5F, -2.0F, -0.5F};
    private static final float[] CORNER_OFFSETS_E = {2.0F, 0.0F, -1.0F, 0.5F};

    /**
     * Clamps both coordinates into the image, so neighbours past an edge reuse the border pixel;
     * (-1, 0) reads index 0.
     */
    private static int clampedPixelIndex(int x, int y, int w, int h) {
        return (Math.max(0, Math.min(h - 1, y)) * w) + Math.max(0, Math.min(w - 1, x));
    }

    private static float colorDistance(float[] c1, float[] c2) {
        return Math.abs(c1[0] - c2[0]) + Math.abs(c1[1] - c2[1]) + Math.abs(c1[2] - c2[2]) + Math.abs(c1[3] - c2[3]);
    }

    private static float clamp01(float x) {
        if (x < 0.0F) return 0.0F;
        if (x > 1.0F) return 1.0F;
        return x;
    }

    private static float absDifference(float a, float b) {
        return Math.abs(a - b);
    }

    private static float differs(float a, float b) {
        return a != b ? 1.0F : 0.0F;
    }

    /**
     * Luma tops out at 14.352+28.176+5.472 = 48 for opaque white, so a tolerance of 15 spans a bit
     * under a third of the range.
     */
    private static float withinTolerance(float a, float b) {
        return Math.abs(a - b) <= 15.0F ? 1.0F : 0.0F;
    }

    /**
     * Returns {factor, width, height}. When the integer part of the exact scale is 0 or under 90%
     * of it, the factor is rounded up and the box is sized by the exact scale. For example, 100x50
     * into 350x400 has raw scale 3.5 and gives {4, 350, 175}, while a raw scale of 3.2 gives {3,
     * 300, 150}.
     */
    public static int[] fitScale(int sourceWidth, int sourceHeight, float maxWidth, float maxHeight) {
        float rawScale = Math.min(maxWidth / sourceWidth, maxHeight / sourceHeight);
        int floorScale = (int) rawScale;
        if (floorScale < 1 || floorScale < rawScale * 0.9F) {
            return new int[]{floorScale + 1, Math.max(1, Math.round(sourceWidth * rawScale)), Math.max(1, Math.round(sourceHeight * rawScale))};
        }
        return new int[]{floorScale, sourceWidth * floorScale, sourceHeight * floorScale};
    }

    private static void blendInto(float[] target, float[] overlay, float factor) {
        for (int i = 0; i < 4; i++) {
            target[i] = target[i] + (overlay[i] - target[i]) * factor;
        }
    }

    private static float notWithinTolerance(float a, float b) {
        return 1.0F - withinTolerance(a, b);
    }

    /**
     * Undoes premultiplication by dividing color by alpha and clamps each channel to 1; {0.25, 0,
     * 0, 0.5} packs to alpha 128 and red 128.
     */
    private static int packArgb(float[] argb) {
        float alpha = argb[3];
        // Near-zero alpha returns fully transparent 0, which also keeps the divisions below away
        // from tiny denominators.
        if (alpha <= 0.0019607844F) return 0;
        int a = Math.round(Math.min(1.0F, alpha) * 255.0F);
        int r = Math.round(Math.min(1.0F, argb[0] / alpha) * 255.0F);
        int g = Math.round(Math.min(1.0F, argb[1] / alpha) * 255.0F);
        int b = Math.round(Math.min(1.0F, argb[2] / alpha) * 255.0F);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Returns a new row-major array of (width*factor) by (height*factor) packed ARGB pixels; the
     * input array is only read.
     */
    public static int[] xbrScale(int[] pixels, int width, int height, int factor) {
        if (width <= 0 || height <= 0 || factor < 1 || pixels.length < width * height) throw new IllegalArgumentException("bad picture or factor");
        // Factor 1 skips all processing and returns a copy of the first width*height pixels.
        if (factor == 1) return Arrays.copyOf(pixels, width * height);

        // Premultiplied RGBA and a luma value per source pixel
        int size = width * height;
        float[][] pixelColors = new float[size][4];
        float[] lumaValues = new float[size];
        for (int i = 0; i < size; i++) {
            int pixel = pixels[i];
            // >>> keeps the alpha byte unsigned; multiplying color by alpha means transparent
            // neighbours contribute no color when blended.
            float srcAlpha = (pixel >>> 24) / 255.0F;
            float r = ((pixel >> 16) & 0xFF) / 255.0F * srcAlpha;
            float g = ((pixel >> 8) & 0xFF) / 255.0F * srcAlpha;
            float b = (pixel & 0xFF) / 255.0F * srcAlpha;
            pixelColors[i][0] = r;
            pixelColors[i][1] = g;
            pixelColors[i][2] = b;
            pixelColors[i][3] = srcAlpha;
            // Luma comes from premultiplied channels, so a fully transparent pixel has luma 0
            // whatever its color bytes.
            lumaValues[i] = r * 14.352F + g * 28.176F + b * 5.472F;
        }

        int scaledWidth = width * factor;
        int scaledHeight = height * factor;
        int[] output = new int[scaledWidth * scaledHeight];
        float invFactor = 1.0F / factor;
        float halfInvFactor = 0.5F * invFactor;
        float[] cornerFillScaleA = {halfInvFactor, invFactor, halfInvFactor, invFactor};
        float[] cornerFillScaleB = {invFactor, halfInvFactor, invFactor, halfInvFactor};

        // Scratch arrays reused for every source pixel; each pixel rewrites all four entries
        // before they are read, so nothing carries over between pixels.
        float[] fillABLUDownOrRight = new float[4];
        float[] fillAGLWROrUp = new float[4];
        float[] fillC = new float[4];
        float[] fillD = new float[4];
        float[] fillE = new float[4];
        float[] fillF = new float[4];
        float[] fillG = new float[4];
        float[] fillH = new float[4];
        float[] fillI = new float[4];
        float[] fillJ = new float[4];
        float[] fillK = new float[4];
        float[] blendStrengthA = new float[4];
        float[] blendStrengthB = new float[4];
        float[] edgeStrengthA = new float[4];
        float[] edgeStrengthB = new float[4];
        boolean[] dominantSideIsDownOrRight = new boolean[4];
        float[] scanlineMixX = new float[4];
        float[] scanlineMixY = new float[4];
        float[] interpWeights = new float[4];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cIdx = clampedPixelIndex(x, y, width, height);
                int uIdx = clampedPixelIndex(x, y - 1, width, height);
                int lIdx = clampedPixelIndex(x - 1, y, width, height);
                int rIdx = clampedPixelIndex(x + 1, y, width, height);
                int dIdx = clampedPixelIndex(x, y + 1, width, height);
                int ulIdx = clampedPixelIndex(x - 1, y - 1, width, height);
                int urIdx = clampedPixelIndex(x + 1, y - 1, width, height);
                int dlIdx = clampedPixelIndex(x - 1, y + 1, width, height);
                int drIdx = clampedPixelIndex(x + 1, y + 1, width, height);

                float centerLuma = lumaValues[cIdx];
                // Indexes 0..3 of the first array hold up, left, down and right lumas; the second
                // holds up-right, up-left, down-left and down-right.
                fitCorner(fillABLUDownOrRight, lumaValues[uIdx], lumaValues[lIdx], lumaValues[dIdx], lumaValues[rIdx]);
                fitCorner(fillAGLWROrUp, lumaValues[urIdx], lumaValues[ulIdx], lumaValues[dlIdx], lumaValues[drIdx]);
                // fitCorner only copies its arguments, so these are rotations: for corner i, fillC
                // is orthogonal neighbour (i+1)%4, fillD (i+3)%4, fillF (i+2)%4, fillE diagonal
                // (i+2)%4 and fillG (i+3)%4, letting one formula serve every corner.
                fitCorner(fillC, fillABLUDownOrRight[1], fillABLUDownOrRight[2], fillABLUDownOrRight[3], fillABLUDownOrRight[0]);
                fitCorner(fillD, fillABLUDownOrRight[3], fillABLUDownOrRight[0], fillABLUDownOrRight[1], fillABLUDownOrRight[2]);
                fitCorner(fillE, fillAGLWROrUp[2], fillAGLWROrUp[3], fillAGLWROrUp[0], fillAGLWROrUp[1]);
                fitCorner(fillF, fillABLUDownOrRight[2], fillABLUDownOrRight[3], fillABLUDownOrRight[0], fillABLUDownOrRight[1]);
                fitCorner(fillG, fillAGLWROrUp[3], fillAGLWROrUp[0], fillAGLWROrUp[1], fillAGLWROrUp[2]);

                // Ring of pixels two away, clamped at the borders; fillH, fillI and fillJ each
                // take four of its points, and fillK rotates fillJ by one as fillC does.
                float farRight = lumaValues[clampedPixelIndex(x + 2, y + 1, width, height)];
                float farDown = lumaValues[clampedPixelIndex(x + 1, y - 2, width, height)];
                float farLeft = lumaValues[clampedPixelIndex(x - 2, y - 1, width, height)];
                float farUp = lumaValues[clampedPixelIndex(x - 1, y + 2, width, height)];
                fitCorner(fillH, farRight, farDown, farLeft, farUp);
                fitCorner(fillI, lumaValues[clampedPixelIndex(x + 1, y + 2, width, height)], lumaValues[clampedPixelIndex(x + 2, y - 1, width, height)], lumaValues[clampedPixelIndex(x - 1, y - 2, width, height)], lumaValues[clampedPixelIndex(x - 2, y + 1, width, height)]);
                fitCorner(fillJ, lumaValues[clampedPixelIndex(x, y + 2, width, height)], lumaValues[clampedPixelIndex(x + 2, y, width, height)], lumaValues[clampedPixelIndex(x, y - 2, width, height)], lumaValues[clampedPixelIndex(x - 2, y, width, height)]);
                fitCorner(fillK, fillJ[1], fillJ[2], fillJ[3], fillJ[0]);

                // Edge detection for each of the four corners
                for (int i = 0; i < 4; i++) {
                    float fillA = fillABLUDownOrRight[i];
                    float fillB = fillAGLWROrUp[i];
                    float bgDiffD = differs(centerLuma, fillD[i]);
                    float bgDiffF = differs(centerLuma, fillF[i]);
                    // Every term is 0 or 1, so interp is a whole count. The leading product zeroes
                    // it unless the center luma differs from both fillD and fillF. The later test
                    // interp >= 0.5 therefore means at least one term is 1.
                    float interp = bgDiffD * bgDiffF * (notWithinTolerance(fillD[i], fillA) * notWithinTolerance(fillD[i], fillB)
                            + notWithinTolerance(fillF[i], fillC[i]) * notWithinTolerance(fillF[i], fillE[i])
                            + withinTolerance(centerLuma, fillG[i]) * (notWithinTolerance(fillD[i], fillK[i]) * notWithinTolerance(fillD[i], fillH[i]) + notWithinTolerance(fillF[i], fillJ[i]) * notWithinTolerance(fillF[i], fillI[i]))
                            + withinTolerance(centerLuma, fillE[i]) + withinTolerance(centerLuma, fillB));

                    float edgeValE = differs(centerLuma, fillE[i]) * differs(fillC[i], fillE[i]);
                    float edgeValB = differs(centerLuma, fillB) * differs(fillA, fillB);
                    float isol1 = absDifference(centerLuma, fillB) + absDifference(centerLuma, fillE[i]) + absDifference(fillG[i], fillJ[i]) + absDifference(fillG[i], fillK[i]) + absDifference(fillF[i], fillD[i]) * 4.0F;
                    float isol2 = absDifference(fillF[i], fillC[i]) + absDifference(fillF[i], fillI[i]) + absDifference(fillD[i], fillH[i]) + absDifference(fillD[i], fillA) + absDifference(centerLuma, fillG[i]) * 4.0F;
                    // greaterOrEqual(low, high) tests high >= low. blendStrengthB needs isol2 >=
                    // isol1. blendStrengthA needs isol2 >= isol1 + 0.1 and interp >= 0.5.
                    blendStrengthB[i] = bgDiffD * bgDiffF * greaterOrEqual(isol1, isol2);
                    blendStrengthA[i] = greaterOrEqual(isol1 + 0.1F, isol2) * greaterOrEqual(0.5F, interp);
                    // Edge strengths also need one luma gap to be at least twice the other:
                    // edgeStrengthA needs |F-B| >= 2|D-E| and edgeStrengthB the reverse. Both need
                    // blendStrengthA.
                    edgeStrengthA[i] = greaterOrEqual(absDifference(fillD[i], fillE[i]) * 2.0F, absDifference(fillF[i], fillB)) * edgeValE * blendStrengthA[i];
                    edgeStrengthB[i] = greaterOrEqual(absDifference(fillF[i], fillB) * 2.0F, absDifference(fillD[i], fillE[i])) * edgeValB * blendStrengthA[i];
                    // Ties count as true; this flag picks which orthogonal neighbour's color the
                    // corner blends toward.
                    dominantSideIsDownOrRight[i] = absDifference(centerLuma, fillD[i]) <= absDifference(centerLuma, fillF[i]);
                }

                float[] centerPixelColor = pixelColors[cIdx];
                float[] topColor = pixelColors[uIdx];
                float[] leftColor = pixelColors[lIdx];
                float[] rightColor = pixelColors[rIdx];
                float[] bottomColor = pixelColors[dIdx];

                for (int subY = 0; subY < factor; subY++) {
                    // subFx is the center of sub-row subY and subFy the center of sub-column subX,
                    // as fractions of the source pixel; factor 4 gives 0.125, 0.375, 0.625 and
                    // 0.875.
                    float subFx = (subY + 0.5F) / factor;
                    for (int subX = 0; subX < factor; subX++) {
                        float subFy = (subX + 0.5F) / factor;
                        for (int ch = 0; ch < 4; ch++) {
                            float angleX1 = DX_OFFSETS[ch] * subFx + DY_OFFSETS[ch] * subFy;
                            float angleX2 = DX_OFFSETS[ch] * subFx + CORNER_OFFSETS_B[ch] * subFy;
                            float angleX3 = DX_OFFSETS[ch] * subFx + CORNER_OFFSETS_D[ch] * subFy;
                            // angle1 and angle3 rise linearly over two sub-pixel widths and are
                            // clamped to 0..1. For ch 0 with factor 2, angle3 =
                            // (subFx+subFy+0.5-1.5)/1, which is 0.5 at sub-pixel (1,1) and 0 at
                            // (0,0), so that ramp only reaches the lower-right sub-pixel.
                            float angle1 = (angleX1 + invFactor - CORNER_OFFSETS_A[ch] - 0.25F) / (2.0F * invFactor);
                            angle1 = clamp01(angle1);
                            float angle2 = blendStrengthB[ch] * angle1;
                            float angle3 = (angleX1 + invFactor - CORNER_OFFSETS_A[ch]) / (2.0F * invFactor);
                            angle3 = clamp01(angle3);
                            float angle4 = blendStrengthA[ch] * angle3;
                            float angle5 = (angleX2 + cornerFillScaleA[ch] - CORNER_OFFSETS_C[ch]) / (2.0F * cornerFillScaleA[ch]);
                            angle5 = clamp01(angle5);
                            float angle6 = edgeStrengthA[ch] * angle5;
                            float angle7 = (angleX3 + cornerFillScaleB[ch] - CORNER_OFFSETS_E[ch]) / (2.0F * cornerFillScaleB[ch]);
                            angle7 = clamp01(angle7);
                            float angle8 = angle7 * edgeStrengthB[ch];
                            // The corner's weight is the strongest of its four gated ramps; zero
                            // strengths leave it at 0.
                            interpWeights[ch] = Math.max(Math.max(angle6, angle8), Math.max(angle4, angle2));
                        }

                        // Corners 0 and 2 blend into one copy of the center color and corners 1
                        // and 3 into another; the second blend in each pair acts on the result of
                        // the first.
                        System.arraycopy(centerPixelColor, 0, scanlineMixX, 0, 4);
                        blendInto(scanlineMixX, dominantSideIsDownOrRight[0] ? rightColor : bottomColor, interpWeights[0]);
                        blendInto(scanlineMixX, dominantSideIsDownOrRight[2] ? leftColor : topColor, interpWeights[2]);
                        System.arraycopy(centerPixelColor, 0, scanlineMixY, 0, 4);
                        blendInto(scanlineMixY, dominantSideIsDownOrRight[1] ? topColor : rightColor, interpWeights[1]);
                        blendInto(scanlineMixY, dominantSideIsDownOrRight[3] ? bottomColor : leftColor, interpWeights[3]);

                        // Keeps whichever mix moved farther from the center color, preferring
                        // scanlineMixY on a tie.
                        boolean chooseVertical = colorDistance(centerPixelColor, scanlineMixY) >= colorDistance(centerPixelColor, scanlineMixX);
                        float[] blendedColor = chooseVertical ? scanlineMixY : scanlineMixX;
                        output[(y * factor + subY) * scaledWidth + x * factor + subX] = packArgb(blendedColor);
                    }
                }
            }
        }

        return output;
    }

    /**
     * Writes a, b, c and d to dst[0..3] in argument order; callers rotate neighbour sets by
     * reordering the arguments.
     */
    private static void fitCorner(float[] dst, float a, float b, float c, float d) {
        dst[0] = a;
        dst[1] = b;
        dst[2] = c;
        dst[3] = d;
    }

    private static float greaterOrEqual(float low, float high) {
        return high >= low ? 1.0F : 0.0F;
    }
}
