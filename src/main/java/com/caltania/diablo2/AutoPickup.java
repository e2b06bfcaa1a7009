package com.caltania.diablo2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

/**
 * Automatisches Aufheben von Gegenstaenden und Nachfuellen der Gurtspalten.
 */
public final class AutoPickup {

    // Schalter (aus den Einstellungen)
    public boolean pickAll;
    public boolean pickPotions;
    public boolean pickScrolls;
    public boolean pickRunes;
    public boolean pickGems;
    public boolean pickJewelry;
    public boolean beltRefill;
    /**
     * Indexed by potion type 0 or 1; loadSettings replaces this array.
     */
    public int[] thresholds = {5, 5};  // Mindestvorrat je Trankart (Heil, Mana)

    // Zuletzt gesehener Inhalt je Gurtspalte (Trankart + 1, 0 = noch nichts gesehen)
    private final int[] slotTypes = new int[4];
    private long lastRefillTime;

    // Erfolgskontrolle je Trankart: sinkt der Vorrat innerhalb von 3 s nach dem
    // letzten Nachfuellen nicht, zaehlt das als Fehlversuch; nach zwei
    // Fehlversuchen wird die Trankart 1000 ms pausiert.
    private final long[] lastUseTime = new long[3];
    /**
     * These arrays are indexed by potion type 0..2.
     */
    private final long[] cooldownUntil = new long[3];   // Pause bis zu diesem Zeitpunkt
    private final int[] lastCount = new int[3];
    private final int[] failCount = new int[3];

    // Statustext des letzten Nachfuellens
    private String status = "\u2013";

    /** Kennung im Gurt fuer eine Trankart. */
    static int next(int potionType) {
        // Shifted by one so that 0 stays free for an empty slot; mana (1) becomes 2.
        return potionType + 1;
    }

    /** Wahr, wenn eine Gurtspalte leer ist oder eine Spalte dieser Trankart nicht voll ist. */
    static boolean needsFill(BlobHeader self, InventoryState save, int half) {
        // Rows are clamped to 1..4; the table is read as col + row * 4, so it needs at least 16
        // entries.
        int rows = Math.max(1, Math.min(4, save.beltRows));
        for (int col = 0; col < 4; col++) {       // Spalten
            int inSlot = 0;
            for (int row = 0; row < rows; row++) {
                if (self.beltCodes[col + row * 4] != 0) inSlot++;
            }
            if (inSlot == 0) return true;                     // leere Spalte
            // Only the bottom row (row 0) decides which potion type a column holds.
            if (self.beltCodes[col] == next(half) && inSlot < rows) return true;  // nicht voll
        }
        return false;
    }

    /** Liest einen Schalter aus den Launcher-Einstellungen, Default true. */
    public static boolean getPref(Context context, String key) {
        // Mode 0 is Context.MODE_PRIVATE; a missing key reads as true.
        return context.getSharedPreferences("d2launch", Context.MODE_PRIVATE).getBoolean(key, true);
    }

    /** Mindestens ein Aufnahme-Schalter aktiv? */
    public boolean anyPickEnabled() {
        return pickAll || pickPotions || pickScrolls || pickRunes
                || pickGems || pickJewelry;
    }

    /** Trankart, die jetzt in den Gurt nachgefuellt werden soll
     * (0 Heil, 1 Mana, 2 Verjuengung), oder -1. */
    public int autoUseBelt(BlobHeader self, InventoryState save, long now) {
        if (save == null) return -1;
        int rows = Math.max(1, Math.min(4, save.beltRows));
        // Gurtinhalt merken
        for (int c = 0; c < 4; c++) {
            int id = self.beltCodes[c];
            // An empty slot keeps its last type, so a column emptied by drinking is still refilled
            // with what it held.
            if (id != 0) slotTypes[c] = id;
        }
        if (!beltRefill || !save.beltFillable) return -1;
        // At most one refill every 700 ms across all potion types.
        if (now - lastRefillTime < 700) return -1;
        for (int c = 0; c < 4; c++) {
            int ptype = slotTypes[c] - 1;
            // A type of 0 (nothing seen yet) gives -1 and is skipped.
            if (ptype < 0 || ptype > 2) continue;  // keine Trankart
            if (now < cooldownUntil[ptype]) continue;
            int inSlot = 0;
            for (int r = 0; r < rows; r++) {
                if (self.beltCodes[c + r * 4] != 0) inSlot++;
            }
            if (inSlot >= rows) continue;          // Spalte voll
            int bonus = save.statBonus[ptype];
            if (bonus == 0) continue;              // kein Vorrat
            // Erfolgskontrolle: nach dem letzten Nachfuellen muss der Vorrat gesunken sein
            if (now - lastUseTime[ptype] < 3000 && bonus >= lastCount[ptype]) {
                // The first failure still returns the type as a retry. Example: refill at 1000 ms
                // with a stock of 5 and a stock still 5 at 2000 ms gives count 1; the next failure
                // pauses until now + 1000.
                if (++failCount[ptype] >= 2) {
                    failCount[ptype] = 0;
                    cooldownUntil[ptype] = now + 1000;
                    status = "G\u00fcrtel nimmt " + ptype + " nicht, 1000 ms Pause";
                    continue;
                }
            } else {
                failCount[ptype] = 0;
            }
            // These are recorded only when a type is actually returned, so the next call can check
            // success.
            lastUseTime[ptype] = now;
            lastRefillTime = now;
            lastCount[ptype] = bonus;
            status = "Spalte " + (c + 1) + " ← " + (ptype == 0 ? "Heil" : ptype == 1 ? "Mana" : "Verjüngung");
            return ptype;
        }
        return -1;
    }

    /** Kopie der gemerkten Gurtspalten. */
    public int[] getSlotTypes() {
        return slotTypes.clone();
    }



    public void loadSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("d2launch", Context.MODE_PRIVATE);
        pickAll = LaunchSettings.isAutoGold(context);
        pickPotions = prefs.getBoolean("pickPotions", true);
        pickScrolls = prefs.getBoolean("pickScrolls", true);
        pickRunes = prefs.getBoolean("pickRunes", true);
        pickGems = prefs.getBoolean("pickGems", true);
        pickJewelry = prefs.getBoolean("pickJewelry", true);
        beltRefill = prefs.getBoolean("beltRefill", true);
        thresholds = new int[]{
                LaunchSettings.getShopReserve(context, false),
                LaunchSettings.getShopReserve(context, true),
        };
    }

    /** Spielzustand zuruecksetzen (neue Sitzung). Schalter bleiben. */
    public void reset() {
        Arrays.fill(slotTypes, 0);
        lastRefillTime = 0;
        Arrays.fill(lastUseTime, 0); Arrays.fill(cooldownUntil, 0); Arrays.fill(lastCount, 0); Arrays.fill(failCount, 0);
        status = "\u2013";
    }

    public boolean shouldPick(BlobHeader self, BlobHeader.TableEntry entry, InventoryState save) {
        // Typ 1: ohne Platzpruefung, nur ueber pickAll
        if (entry.type == 1) return pickAll && !self.inTown;
        if (save == null) return false;
        InventoryState.Item item = save.findItemById(entry.id);
        if (item == null) return false;
        int cellW = Math.max(1, item.cellWidth);
        int cellH = Math.max(1, item.cellHeight);
        boolean fits = save.canFit(cellW, cellH);
        int kind = item.kind;
        if (kind == 4) {                       // Verjuengungstraenke
            return pickPotions && (needsFill(self, save, 2) || fits);
        }
        if (kind == 6) {                       // Schriftrollen
            if (!pickScrolls) return false;
            int portalIndex = save.portalIndex;
            // A portal index of 0 or more takes precedence, and free space is ignored then.
            if (portalIndex >= 0) return portalIndex < save.getLevelCap();
            return save.portalLevel < 3 && fits;
        }
        if (kind == 10) return pickRunes && fits;               // runes
        if (kind == 11) return pickGems && fits;                // gems
        if (kind == 12 || kind == 13 || kind == 14) return pickJewelry && fits;  // Schmuck
        if (kind == 2 || kind == 3) {          // Heil- und Manatraenke
            if (!pickPotions) return false;
            int potionType = InventoryState.difficultyFromCode(kind);
            // && binds tighter than ||, so a column that needs filling alone is enough, while a
            // stock below the threshold also needs space. potionType must be 0 or 1 for
            // thresholds.
            return needsFill(self, save, potionType) || save.statBonus[potionType] < thresholds[potionType] && fits;
        }
        return false;
    }


}
