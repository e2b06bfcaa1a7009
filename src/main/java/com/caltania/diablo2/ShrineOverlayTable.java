package com.caltania.diablo2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Resolves the shrine overlay animation file names from states.txt and
 * overlay.txt and decodes their frames. Missing or malformed tables fall
 * back to the built-in names.
 */
abstract class ShrineOverlayTable {

    /** Default animation file names per shrine slot (id - 128). */
    static final String[] SHRINE_NAMES = {
            "ShrineArmor", "ShrineCombat", "ShrineResistLightning", "ShrineResistFire",
            "ShrineResistCold", "ShrineResistPoison", "ShrineSkill", "ShrineManaRegen",
            "ShrineStamina", "ShrineExperience"};

    /** Decoded overlay frame: its size and pixels. */
    static final class OverlayInfo {
        final int width;
        final int height;
        final int[] palette;

        OverlayInfo(int width, int height, int[] palette) {
            this.width = width;
            this.height = height;
            this.palette = palette;
        }
    }

    /**
     * Joins the state ids 128-137 (id → overlay1) with overlay.txt
     * (overlay → filename) into per-slot file names, keeping the defaults
     * for anything missing.
     */
    static String[] loadOverlayNames(byte[] statesBytes, byte[] overlayBytes) {
        // Cloned so that callers never change the shared defaults.
        String[] names = SHRINE_NAMES.clone();
        if (statesBytes == null || overlayBytes == null) return names;
        String[][] states = parseTable(statesBytes);
        String[][] global = parseTable(overlayBytes);

        int idCol = columnIndex(states, "id");
        int localCol = columnIndex(states, "overlay1");
        int overlayCol = columnIndex(global, "overlay");
        int fileCol = columnIndex(global, "filename");
        if (idCol < 0 || localCol < 0 || overlayCol < 0 || fileCol < 0) return names;

        // Row 0 holds the column titles.
        for (int row = 1; row < states.length; row++) {
            int id;
            try {
                id = Integer.parseInt(cellOrEmpty(states[row], idCol).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            // Only ids 128 to 137 map to the ten slots. For example, id 130 becomes slot 2
            // (ShrineResistLightning).
            if (id < 128 || id > 137) continue;
            String localOverlay = cellOrEmpty(states[row], localCol);
            // An empty overlay1 skips the search. When several overlay rows match, the last
            // non-empty filename wins.
            for (int g = 1; g < global.length && !localOverlay.isEmpty(); g++) {
                if (!cellOrEmpty(global[g], overlayCol).equalsIgnoreCase(localOverlay)) continue;
                String file = cellOrEmpty(global[g], fileCol);
                if (!file.isEmpty()) names[id - 128] = file;
            }
        }
        return names;
    }

    /** One decoded overlay frame per slot; null where a DCC is missing. */
    static OverlayInfo[] loadOverlays(Archive archive) {
        String[] names = loadOverlayNames(
                archive.readBytes("data\\global\\excel\\states.txt"),
                archive.readBytes("data\\global\\excel\\overlay.txt"));
        int[] gamePalette = archive.getPalette();
        OverlayInfo[] infos = new OverlayInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                DccDecoder.DccFile dcc = archive.loadDcc("data\\global\\overlays\\"
                        + names[i] + ".dcc");
                if (dcc == null) continue;
                // The color index is capped at both 8 and colorCount - 1. For example, 5 colors
                // give index 4 and 20 colors give index 8.
                int color = Math.min(8, dcc.colorCount - 1);
                DccDecoder.DccFrame frame = dcc.directions[0][color];
                infos[i] = new OverlayInfo(frame.width, frame.height,
                        DccDecoder.applyPalette(frame, gamePalette));
            } catch (IOException e) {
                // slot stays null
            }
        }
        return infos;
    }

    /** Column titles are matched case-insensitively. */
    private static int columnIndex(String[][] table, String name) {
        if (table.length == 0) return -1;
        for (int i = 0; i < table[0].length; i++) {
            if (table[0][i].trim().equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    private static String cellOrEmpty(String[] row, int column) {
        // Rows shorter than the header yield "" for the missing columns.
        return column < row.length ? row[column].trim() : "";
    }

    /** Splits tab-separated text into rows of cells. */
    private static String[][] parseTable(byte[] bytes) {
        // ISO-8859-1 maps every byte to exactly one char, so decoding never fails.
        String[] lines = new String(bytes, StandardCharsets.ISO_8859_1).split("\r?\n");
        String[][] rows = new String[lines.length][];
        // The -1 limit keeps trailing empty cells, so column positions stay aligned with the
        // header.
        for (int i = 0; i < lines.length; i++) rows[i] = lines[i].split("\t", -1);
        return rows;
    }
}
