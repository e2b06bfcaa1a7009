// Stand-in for the drawable class of the maker's X server library (com.caltania.xserver, minified name):
// a rectangle of 32-bit pixels (0xAARRGGBB) that PutImage writes and the view draws.
package com.caltania.xserver;

import app.input.XResource;

public class a_2 extends XResource {
    public final int width;
    public final int height;
    public final int depth;
    public final int[] pixels;
    private volatile int version;

    public a_2(int id, int width, int height, int depth) {
        super(id);
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.pixels = new int[Math.max(0, width) * Math.max(0, height)];
    }

    /**
     * Copies rows of packed pixels into the rectangle at (x, y), clipped to its bounds; the
     * source rows are srcWidth pixels long.
     */
    public synchronized void putPixels(int x, int y, int srcWidth, int srcHeight, int[] src) {
        for (int row = 0; row < srcHeight; row++) {
            int ty = y + row;
            if (ty < 0 || ty >= height) {
                continue;
            }
            for (int col = 0; col < srcWidth; col++) {
                int tx = x + col;
                if (tx >= 0 && tx < width) {
                    pixels[ty * width + tx] = src[row * srcWidth + col];
                }
            }
        }
        version++;
    }

    /** Fills the whole rectangle with one colour. */
    public synchronized void fill(int argb) {
        java.util.Arrays.fill(pixels, argb);
        version++;
    }

    /** Grows with every change, so a viewer knows when to copy the pixels again. */
    public int getVersion() {
        return version;
    }
}
