/*
 * Static helpers: a first-match rank, a window class built on isEligible plus a position check,
 * and a search for free space in a grid filled by a profile's items of one category. Further
 * helpers find an item at one cell and pack three ranks and an int into 8 bytes.
 */
package com.caltania.diablo2;

import app.assist.SaveState;

abstract class GuestStateUtils {
    // Der erste zutreffende Fall bestimmt den Rang 1..3, sonst 0
    static int selectRank(boolean slotPlayable, boolean sliderPlayable, boolean friendEnough) {
        // For example, selectRank(false, true, true) returns 2, since the slider check comes
        // before friendEnough.
        return slotPlayable ? 1 : sliderPlayable ? 2 : friendEnough ? 3 : 0;
    }

    // 0: nicht zulaessig, 1: zulaessig; bei passender Lage und boxSize <= 28 je nach border 4, 5 oder 2
    static int classifyWindow(int border, boolean aligns, float boxSize, int playerKey, int targetX,
            int targetY, int mkeyDev, int mkeyType, int partyKey, int mapKey, boolean usableA,
            boolean usableB) {
        // The arguments map to isEligible as routes = border, dev = mkeyDev, type = mkeyType,
        // direction = partyKey and mapType = mapKey.
        boolean eligible = isEligible(border, mkeyDev, mkeyType, partyKey, mapKey, usableA, usableB);
        // Eligible windows get 1 as soon as alignment, size or any of the three key/target pairs
        // fail.
        if (!(aligns && eligible && boxSize <= 28
                && mkeyType == playerKey && partyKey == targetX && mapKey == targetY))
            return eligible ? 1 : 0;
        // Reached only when eligible, so border is 0, 1 or 3 here: 0 gives 2, 1 gives 4 and 3
        // gives 5.
        return border == 1 ? 4 : border == 3 ? 5 : 2;
    }

    // Prueft, ob im Raster width x height ein freies Feld w x h bleibt, wenn die Eintraege der Kategorie
    // ihre Felder belegen; durability=Spalte, charges=Zeile
    static boolean hasFreeRegion(SaveState.Profile profile, int encoding, int width, int height, int w, int h) {
        // A null profile, an empty grid or bit 2 set in full count as space available.
        if (profile == null || width <= 0 || height <= 0 || (profile.full & 2) != 0) return true;
        // Row-major grid; cell (x, y) is at index y * width + x.
        boolean[] occupied = new boolean[width * height];
        for (SaveState.Profile.Item item : profile.carried) {
            if (item.category != encoding) continue;
            // Sizes below 1 count as 1. For example, value 2 and extra 0 cover two columns of one
            // row.
            int h2 = Math.max(1, item.extra), w2 = Math.max(1, item.value);
            // Cells past the grid or at negative coordinates are left out.
            for (int y = item.charges; y < item.charges + h2 && y < height; y++)
                for (int x = item.durability; x < item.durability + w2 && x < width; x++)
                    if (x >= 0 && y >= 0) occupied[y * width + x] = true;
        }
        // Every top-left position is tried. If w > width or h > height, no position exists and the
        // result is false. For example, in a 4x2 grid whose columns 0-1 are full, a 2x2 block fits
        // at x = 2.
        for (int y = 0; y + h <= height; y++)
            for (int x = 0; x + w <= width; x++) {
                boolean fits = true;
                for (int yy = 0; yy < h && fits; yy++)
                    for (int xx = 0; xx < w && fits; xx++)
                        if (occupied[(y + yy) * width + x + xx]) fits = false;
                if (fits) return true;
            }
        return false;
    }

    // Eintrag der Kategorie an Spalte col und Zeile row, sonst null
    static SaveState.Profile.Item findRegionBlock(SaveState.Profile profile, int encoding, int col, int row) {
        // Returns the first matching item in carried order.
        if (profile != null)
            for (SaveState.Profile.Item item : profile.carried)
                if (item.category == encoding && item.durability == col && item.charges == row) return item;
        return null;
    }

    // Drei Rang-Bytes + 0 + little-endian Wert
    static byte[] toBytes(int rank1, int rank2, int rank3, int echo) {
        // For example, echo 0x01020304 fills bytes 4 to 7 with 04 03 02 01.
        return new byte[]{(byte) rank1, (byte) rank2, (byte) rank3, 0,
                (byte) echo, (byte) (echo >> 8), (byte) (echo >> 16), (byte) (echo >> 24)};
    }

    static boolean isEligible(int routes, int dev, int type, int direction, int mapType, boolean routeFull, boolean archiveFull) {
        // Any negative direction, mapType or dev is never eligible, whatever routes is.
        if (direction < 0 || mapType < 0 || dev < 0) return false;
        // Only routes 0, 1 and 3 can be eligible. Routes 1 and 3 also need their full flag and
        // exclude dev 20, and route 3 accepts type 4 as well as 0.
        switch (routes) {
            case 0: return ChoiceRules.isMiddleLevel(dev) && type == 0;
            case 1: return routeFull && type == 0 && dev != 20;
            case 3: return archiveFull && (type == 0 || type == 4) && dev != 20;
            default: return false;
        }
    }
}
