package com.caltania.diablo2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The start page's hero animation: the character's class from the save, its standing animation
 * from the game's COF file and the DCC layers that file names, drawn over each other frame by
 * frame in the act 1 palette.
 */
final class HeroRenderer {
    /** Token codes by the save's class byte (0 Ama, 1 Sor, 2 Nec, 3 Pal, 4 Bar, 5 Dru, 6 Ass). */
    private static final String[] CLASS_TOKENS = {"AM", "SO", "NE", "PA", "BA", "DZ", "AI"};
    /** Neutral mode, hand-to-hand: the pose the character select shows. */
    private static final String MODE = "NU";
    private static final String WEAPON_CLASS = "HTH";
    /** Armour type of every component: the plain light look. */
    private static final String ARMOR = "LIT";

    private HeroRenderer() {}

    static final class Assets {
        final Archive archive;
        private final Map<String, CofFile> cofs = new HashMap<>();
        private final Map<String, DccDecoder.DccFile> layers = new HashMap<>();

        Assets(Archive archive) {
            this.archive = archive;
        }

        /** Null when the file is absent; a broken file throws. */
        CofFile cof(String path) throws IOException {
            if (!cofs.containsKey(path)) {
                byte[] data = archive.readFile(path);
                cofs.put(path, data != null ? CofFile.parse(data) : null);
            }
            return cofs.get(path);
        }

        DccDecoder.DccFile dcc(String path) throws IOException {
            if (!layers.containsKey(path)) {
                layers.put(path, archive.loadDcc(path));
            }
            return layers.get(path);
        }
    }

    static final class Animation {
        final int[][] frames;
        final int width;
        final int height;
        final int frameDelay;

        Animation(int[][] frames, int width, int height, int frameDelay) {
            this.frames = frames;
            this.width = width;
            this.height = height;
            this.frameDelay = frameDelay;
        }
    }

    /** The palettes the heroes are drawn in, by name; empty when the archive has none. */
    static Map<String, int[]> loadPalettes(Archive archive) {
        Map<String, int[]> palettes = new HashMap<>();
        int[] act1 = archive.getPalette();
        if (act1 != null) {
            palettes.put("act1", act1);
        }
        return palettes;
    }

    static Assets loadAssets(Archive archive) {
        return new Assets(archive);
    }

    /**
     * Null when the save is too short, its class is unknown, or the game has no COF, no palette
     * or no drawable layer for it.
     */
    static Animation compose(byte[] save, Assets assets, Map<String, int[]> palettes) throws IOException {
        int[] palette = palettes.get("act1");
        if (save == null || save.length <= 40 || palette == null) {
            return null;
        }
        int classId = save[40] & 0xFF;
        if (classId >= CLASS_TOKENS.length) {
            return null;
        }
        String token = CLASS_TOKENS[classId];
        String base = "data\\global\\chars\\" + token + "\\";
        CofFile cof = assets.cof(base + "cof\\" + token + MODE + WEAPON_CLASS + ".cof");
        if (cof == null) {
            return null;
        }
        // The first direction the files hold is drawn.
        int direction = 0;
        DccDecoder.DccFrame[][] layerFrames = new DccDecoder.DccFrame[cof.layers.length][];
        boolean any = false;
        for (int l = 0; l < cof.layers.length; l++) {
            CofFile.CofLayer layer = cof.layers[l];
            if (layer.layerIndex >= CofFile.COMPONENT_CODES.length) {
                continue;
            }
            String component = CofFile.COMPONENT_CODES[layer.layerIndex];
            String weapon = layer.layerCode.isEmpty() ? WEAPON_CLASS : layer.layerCode;
            DccDecoder.DccFile dcc = assets.dcc(base + component + "\\" + token + component + ARMOR + MODE + weapon + ".dcc");
            if (dcc != null && direction < dcc.directions.length && dcc.directions[direction].length > 0) {
                layerFrames[l] = dcc.directions[direction];
                any = true;
            }
        }
        if (!any) {
            return null;
        }
        // One canvas for every frame: the union of all layer frames, so the hero does not jump.
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (DccDecoder.DccFrame[] frames : layerFrames) {
            if (frames == null) continue;
            for (DccDecoder.DccFrame f : frames) {
                left = Math.min(left, f.left);
                top = Math.min(top, f.top);
                right = Math.max(right, f.left + f.width);
                bottom = Math.max(bottom, f.top + f.height);
            }
        }
        int width = right - left, height = bottom - top;
        if (width <= 0 || height <= 0) {
            return null;
        }
        int[][] out = new int[cof.frameCount][];
        for (int frame = 0; frame < cof.frameCount; frame++) {
            int[] canvas = new int[width * height];
            int[] order = cof.frameLayerIndices[frame][Math.min(direction, cof.directionCount - 1)];
            for (int slot : order) {
                if (slot >= layerFrames.length || layerFrames[slot] == null) continue;
                DccDecoder.DccFrame[] frames = layerFrames[slot];
                DccDecoder.DccFrame f = frames[frame % frames.length];
                int[] argb = DccDecoder.applyPalette(f, palette);
                for (int y = 0; y < f.height; y++) {
                    int row = (f.top - top + y) * width + (f.left - left);
                    for (int x = 0; x < f.width; x++) {
                        int c = argb[y * f.width + x];
                        if (c != 0) canvas[row + x] = c | 0xFF000000;
                    }
                }
            }
            out[frame] = canvas;
        }
        // The game steps speed/256 frames per 40 ms tick.
        int delay = cof.speed > 0 ? 40 * 256 / cof.speed : 40;
        return new Animation(out, width, height, delay);
    }
}
