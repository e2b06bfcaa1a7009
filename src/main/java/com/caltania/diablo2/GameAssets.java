/*
 * Reads item sprite bounds, panel and menu-button sprite bounds, glyph widths for several fonts
 * and a palette from an Archive once, in the private constructor, and then answers PanelSkin
 * queries from those tables. The constructor must be reached through create, which returns null
 * when reading fails or a required font is missing. Colour matching and the darkest-colour search
 * run lazily on first request and memoise their results in colorCache and darkestIndex, the only
 * state that changes after construction.
 */
package com.caltania.diablo2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Item sprites, panel sprites, font widths and palette lookups read from the game's data archive.
 */
final class GameAssets implements PanelRenderer.PanelSkin {

    /**
     * True only when the control panel file has at least four frames and frames 1 to 3 each meet a
     * minimum width and height; hasAltArt returns it.
     */
    private final boolean panelFits;
	/** Per item: width, height, crop left, crop top, crop width, crop height. */
    private final int[][] itemSprites = new int[SkillGrid.SKILL_COUNT][];
    /** Item file name per index. */
	private final String[] itemNames = new String[SkillGrid.SKILL_COUNT];
    /** Glyph widths per font id. */
    private final Map fontGlyphs = new HashMap();
    /** Nearest palette index per color. */
    private final Map colorCache = new HashMap();
    /** Panel sprites per name: [file name, bounds]. */
    private final Map panelSprites = new HashMap();
    private final int[][] menuButtons;
    private final Layout fontInfo;
    private final int[] palette;
    /**
     * -1 marks the darkest palette index as not computed yet; getMaxRows fills it on its first
     * call.
     */
    private int darkestIndex = -1;
    private final Function nameResolver;

    private GameAssets(Archive archive, Function nameResolver) throws IOException {
        this.nameResolver = nameResolver;
        this.palette = archive.getPalette();

        String[] skillNames = SkillGrid.parseSkillNames(archive.readFile("data\\global\\excel\\misc.bin"));
        // A null name list skips the loop entirely. A slot with no name, or whose .dc6 file has no
        // frames, stays null in both arrays, so getItemSize and getItemImagePath return null for
        // it.
        for (int s = 0; skillNames != null && s < SkillGrid.SKILL_COUNT; s++) {
            Archive.Dc6Frame[] frames = skillNames[s] != null
                    ? archive.loadFrames("data\\global\\items\\" + skillNames[s] + ".dc6")
                    : null;
            if (frames == null || frames.length == 0) {
                continue;
            }
            itemSprites[s] = cropBounds(frames[0]);
            this.itemNames[s] = skillNames[s];
        }

        this.fontInfo = Layout.load(archive);
        // UI chrome.
        Archive.Dc6Frame[] ctrlPanel = archive.loadFrames("data\\global\\ui\\PANEL\\800ctrlpnl7.dc6");
        this.panelFits = ctrlPanel != null && ctrlPanel.length >= 4
                && ctrlPanel[1].width >= 125 && ctrlPanel[1].height >= 48
                && ctrlPanel[2].width >= 84 && ctrlPanel[2].height >= 20
                && ctrlPanel[3].width >= 124 && ctrlPanel[3].height >= 15;
        // [key, file name] of the inventory sprites.
        String[][] defs = {
                { "vps", "data\\global\\items\\invvps" },
                { "yps", "data\\global\\items\\invyps" },
                { "wms", "data\\global\\items\\invwms" },
                { "hp", "data\\global\\items\\invhp3" },
                { "mp", "data\\global\\items\\invmp3" } };
        for (String[] def : defs) {
            Archive.Dc6Frame[] sprite = archive.loadFrames(def[1] + ".dc6");
            if (sprite != null && sprite.length > 0) {
                panelSprites.put(def[0], new Object[] { def[1], cropBounds(sprite[0]) });
            }
        }
        // Level panel, kept uncropped.
        Archive.Dc6Frame[] levelDc6 = archive.loadFrames("data\\global\\ui\\PANEL\\level.dc6");
        if (levelDc6 != null && levelDc6.length > 0) {
            Archive.Dc6Frame m = levelDc6[0];
            panelSprites.put("level", new Object[] {
                "data\\global\\ui\\PANEL\\level",
                new int[] { m.width, m.height, 0, 0, m.width, m.height } });
        }
        // Menu button frames.
        Archive.Dc6Frame[] menuDc6 = archive.loadFrames("data\\global\\ui\\PANEL\\menubutton.dc6");
        this.menuButtons = new int[4][];
        // If the file has fewer than four frames, the trailing entries stay null; if the file is
        // missing, all four stay null.
        for (int i = 0; menuDc6 != null && i < Math.min(4, menuDc6.length); i++) {
            menuButtons[i] = cropBounds(menuDc6[i]);
        }

        // Glyph widths per font id; every font but fontformal12 is required.
        fontGlyphs.put(0, loadFontWidths(archive, "font8"));
        fontGlyphs.put(1, loadFontWidths(archive, "font16"));
        fontGlyphs.put(6, loadFontWidths(archive, "font6"));
        fontGlyphs.put(9, loadFontWidths(archive, "fontexocet10"));
        fontGlyphs.put(11, loadFontWidths(archive, "fontexocet8"));
        int[] formalWidths = loadFontWidths(archive, "fontformal12");
        if (formalWidths != null) {
            fontGlyphs.put(5, formalWidths);
        }
    }

    /**
     * Bounds of the non-transparent pixels of a frame: width, height, left, top, crop width,
     * crop height. A fully transparent frame keeps its whole size.
     */
    static int[] cropBounds(Archive.Dc6Frame frame) {
        // left and top start past the last pixel, and right and bottom start at -1, so the first
        // opaque pixel sets all four. For example, a 4x3 frame with non-zero pixels at (1,0) and
        // (2,2) yields {4,3,1,0,2,3}.
        int left = frame.width;
        int top = frame.height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < frame.height; y++) {
            for (int x = 0; x < frame.width; x++) {
                if (frame.pixels[frame.width * y + x] != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // right is still -1 only when no pixel was non-zero.
        if (right < 0) {
            return new int[] { frame.width, frame.height, 0, 0, frame.width, frame.height };
        }
        return new int[] { frame.width, frame.height, left, top, right - left + 1, bottom - top + 1 };
    }

    /** Loads the assets; null when reading fails or a required font is missing. */
    static GameAssets create(Archive archive, Function nameResolver) {
        GameAssets assets;
        try {
            assets = new GameAssets(archive, nameResolver);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        // Only required fonts can hold null here, because the formal font is stored only when it
        // loaded.
        for (Object widths : assets.fontGlyphs.values()) {
            if (widths == null) {
                return null;
            }
        }
        return assets;
    }

    private static int[] loadFontWidths(Archive archive, String name) {
        byte[] font = archive.readFile("data\\local\\font\\latin\\" + name + ".tbl");
        // The highest index read is 14*255+15 = 3585, so this length check keeps every read in
        // range. Each width is the unsigned byte at offset 15 within a 14-byte stride per
        // character code.
        if (font == null || font.length < 3596) {
            return null;
        }
        int[] widths = new int[256];
        for (int c = 0; c < 256; c++) {
            widths[c] = font[14 * c + 15] & 0xff;
        }
        return widths;
    }

    @Override
    public boolean hasAltArt() {
        return panelFits;
    }

    @Override
    public Layout canvas() {
        return fontInfo;
    }

    @Override
    public int[] getItemSize(int code) {
        return code >= 0 && code < itemSprites.length ? itemSprites[code] : null;
    }

    @Override
    public int measureText(int fontId, String s) {
        // An unknown font id or a null string measures as 0.
        int[] widths = (int[]) fontGlyphs.get(fontId);
        return widths == null || s == null ? 0 : TextSanitizer.measureAsciiWidth(widths, s);
    }

    @Override
    public String getItemImagePath(int code) {
        return code < 0 || code >= itemNames.length ? null : itemNames[code];
    }

    @Override
    public int getColor(int argb) {
        Integer cached = (Integer) colorCache.get(argb);
        if (cached != null) {
            return cached.intValue();
        }
        // Alpha is dropped from the distance, but the full argb value, alpha included, is the
        // cache key. Two colours differing only in alpha therefore get separate entries with the
        // same result.
        int red = (argb >> 16) & 0xFF;
        int green = (argb >> 8) & 0xFF;
        int blue = argb & 0xFF;
        int bestIndex = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int pixel = palette[i];
            long r = ((pixel >> 16) & 0xFF) - red;
            long g = ((pixel >> 8) & 0xFF) - green;
            long b = (pixel & 0xFF) - blue;
            // Weighted squared distance: green counts most, then red, then blue. Because only a
            // strictly smaller distance replaces the best, ties keep the lower index. For example,
            // matching 0xFF0000 against a palette entry 0xF00000 gives r = -15 and a distance of
            // 3*225 = 675.
            long distance = 2 * b * b + 3 * r * r + 4 * g * g;
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = i;
            }
        }
        colorCache.put(argb, bestIndex);
        return bestIndex;
    }

    @Override
    public int getMaxRows() {
        // Returns the palette index with the smallest R+G+B sum, starting from index 1. Ties keep
        // the earliest index, and the result is computed once and reused.
        if (darkestIndex < 0) {
            // Palette index 0 is skipped.
            int best = 1;
            for (int i = 1; i < palette.length; i++) {
                int px = palette[i], bestPx = palette[best];
                if (((px >> 16) & 0xFF) + ((px >> 8) & 0xFF) + (px & 0xFF)
                        < ((bestPx >> 16) & 0xFF) + ((bestPx >> 8) & 0xFF) + (bestPx & 0xFF)) {
                    best = i;
                }
            }
            darkestIndex = best;
        }
        return darkestIndex;
    }


    @Override
    public int[] getFrameRect(int index) {
        return index >= 0 && index < menuButtons.length ? menuButtons[index] : null;
    }

    @Override
    public String localize(String wireText) {
        // With no resolver, every text maps to null.
        return nameResolver == null ? null : (String) nameResolver.apply(wireText);
    }
    /** Rect for a {@link #panelSprites} key, null when the file was missing. */
    int[] getPanelSprite(String key) {
        // Entries are [file name without the .dc6 extension, bounds array]. Keys are stored only
        // for sprites that loaded, so a null key or an absent key both give null.
        Object[] entry = key == null ? null : (Object[]) panelSprites.get(key);
        return entry == null ? null : (int[]) entry[1];
    }

    /** File name for a {@link #panelSprites} key, null when the file was missing. */
    String getPanelName(String key) {
        Object[] entry = key == null ? null : (Object[]) panelSprites.get(key);
        return entry == null ? null : (String) entry[0];
    }

}
