/*
 * Renders strings as tinted bitmaps from a bitmap font. load reads a DC6 glyph sheet and an
 * optional .tbl advance table from an Archive, and the constructor derives the line height from
 * the tallest glyph. render and renderTinted draw each character's glyph at a running x offset
 * into a PixelGrid sized by textWidth. wrap breaks text into lines using the same width
 * measurement. findVisibleRows works on any PixelGrid to find its vertical text extent.
 */
package com.caltania.diablo2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class ImageFactory {
    /**
     * Indexed by character code; entries may be null, and the line-height scan and renderTinted
     * skip them.
     */
    private final Archive.Dc6Frame[] glyphs;
    private final int[] advances;
    final int lineHeight;

    private ImageFactory(Archive.Dc6Frame[] glyphs, int[] advances) {
        this.glyphs = glyphs;
        this.advances = advances;
        int lineHeight = 0;
        // Stays zero if every glyph is null, in which case renderTinted still allocates one row.
        for (Archive.Dc6Frame glyph : glyphs) if (glyph != null) lineHeight = Math.max(lineHeight, glyph.height);
        this.lineHeight = lineHeight;
    }

    /** Finds the first and one-past-last rows containing visible text, in source-pixel coordinates. */
    static int[] findVisibleRows(PixelGrid grid) {
        // A row counts as visible at its first pixel with non-zero alpha and a brightest channel
        // of at least 48. For example, visible rows 3 to 7 give {3, 8}, and a grid with no such
        // pixel gives {0, height}.
        int first = -1;
        int last = -1;
        for (int y = 0; y < grid.height; y++)
            for (int x = 0; x < grid.width; x++) {
                int pixel = grid.pixels[y * grid.width + x];
                if (pixel >>> 24 == 0) continue;
                int brightness = Math.max((pixel >> 16) & 0xFF, Math.max((pixel >> 8) & 0xFF, pixel & 0xFF));
                if (brightness < 48) continue;
                if (first < 0) first = y;
                last = y;
                break;
            }
        return first < 0 ? new int[]{0, grid.height} : new int[]{first, last + 1};
    }

    static ImageFactory load(Archive archive, String face) throws IOException {
        Archive.Dc6Frame[] glyphs = archive.loadDc6("data\\local\\font\\latin\\" + face + ".dc6");
        // Fewer than 256 frames cannot cover every character code that render indexes, so no
        // factory is built.
        if (glyphs == null || glyphs.length < 256) return null;
        byte[] table = archive.readBytes("data\\local\\font\\latin\\" + face + ".tbl");
        int[] advances = new int[256];
        // Each advance is read from the .tbl at byte 15 + 14*i when the table has at least 3596
        // bytes, and otherwise falls back to that glyph's width.
        for (int i = 0; i < advances.length; i++)
            advances[i] = table == null || table.length < 3596 ? glyphs[i].width : table[i * 14 + 15] & 0xFF;
        return new ImageFactory(glyphs, advances);
    }

    PixelGrid render(String text, int color) {
        return renderTinted(text, color, 100);
    }

    PixelGrid renderTinted(String text, int color, int opacity) {
        text = TextSanitizer.toAsciiSafe(text);
        // Both dimensions are at least 1, so empty text or a zero line height still yields a valid
        // grid.
        int width = Math.max(1, textWidth(text));
        int height = Math.max(1, lineHeight);
        int[] pixels = new int[width * height];
        int tr = (color >> 16) & 0xFF, tg = (color >> 8) & 0xFF, tb = color & 0xFF;
        int x = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Indexing by char requires the code to be below the glyph array length.
            Archive.Dc6Frame glyph = glyphs[c];
            for (int y = 0; glyph != null && y < glyph.height && y < height; y++)
                for (int gx = 0; gx < glyph.width; gx++) {
                    // Glyph pixels past the measured width are clipped one by one.
                    if (x + gx >= width || x + gx < 0) continue;
                    int src = glyph.pixels[y * glyph.width + gx];
                    if (src == 0) continue;
                    // Glyph brightness, scaled by the opacity percent and capped at 255, becomes
                    // coverage. Brightness 200 at opacity 50 gives 100, so a red channel of 255 is
                    // written as 255*100/255 = 100. The pixel is stored fully opaque, so it is
                    // darker rather than transparent.
                    int alpha = Math.min(255, Math.max((src >> 16) & 0xFF, Math.max((src >> 8) & 0xFF, src & 0xFF)) * opacity / 100);
                    int sr = tr * alpha / 255, sg = tg * alpha / 255, sb = tb * alpha / 255;
                    pixels[y * width + x + gx] = 0xFF000000 | (sr << 16) | (sg << 8) | sb;
                }
            x += advances[c];
        }
        return new PixelGrid(width, height, pixels);
    }

    int textWidth(String text) {
        return TextSanitizer.measureAsciiWidth(advances, text);
    }

    /**
     * Greedy wrap: a word joins the line unless the line is non-empty and the joined width exceeds
     * width, so one over-wide word still gets its own line. Each \n starts a new paragraph, and
     * String.split drops trailing empty paragraphs.
     */
    List<String> wrap(String text, float width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && textWidth(candidate) > width) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    static final class PixelGrid {
        final int width, height;
        final int[] pixels;

        PixelGrid(int width, int height, int[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }
}
