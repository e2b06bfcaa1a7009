/*
 * Holds one snapshot of game state parsed from a JSON object, plus nested types for control
 * layout, profile and room data that each parse their own JSON. fromJson reads every field with
 * org.json opt calls, so absent keys fall back to 0, false, empty arrays, or the -1 and NaN
 * markers declared on the fields. Arrays that need a fixed length (repair and shop order times,
 * equipment, game slots) are only filled when enough values arrive, and otherwise stay null. The
 * query methods afterwards only read the fields: they measure unit positions against px and py,
 * decode bit masks and check the markers.
 */
package app.assist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SaveState {
    /**
     * Caller-supplied key passed to fromJson; it is not read from the JSON.
     */
    public String key;
    public long timeMs;
    public int seq;
    public int areaId;

    /**
     * These four flags are false whenever their key is missing, since optBoolean defaults to
     * false.
     */
    public boolean inTown;
    public boolean paused;
    public boolean panelOpen;
    public boolean npcNear;

    /** Haltbarkeit je Eintrag als Wertepaar; zweiter Wert 2 = defekt. */
    public int[][] durability = new int[0][];
    /**
     * Menu entries in the order they were reported; it stays empty when the menue key is absent,
     * so indexOfMenu then returns -1.
     */
    public int[] menu = new int[0];
    /**
     * Exactly five times when present; null if the array is missing or has fewer than five values,
     * and any extra values are ignored.
     */
    public long[] repairTimes;
    /**
     * Exactly six times when present, otherwise null, under the same rule as repairTimes.
     */
    public long[] shopOrderTimes;

    /**
     * Raw belt values as reported; empty, not null, when absent.
     */
    public int[] beltSlots = new int[0];
    /**
     * -1 means the row count was not reported.
     */
    public int beltRows = -1;

    /**
     * Each count below is -1 when its key is missing, so 0 means a reported empty stock.
     */
    public int healInventoryCount = -1;
    public int manaInventoryCount = -1;
    public int bookCount = -1;
    public int scrollCount = -1;
    public int portalCount = -1;

    /** Offene Fenster als Hex-Bitmaske; "0" = keines. */
    public String windowFlags = "0";

    public int hoverSlot = -1;
    public int weapons = -1;
    /**
     * Defaults to 0 rather than -1 when missing.
     */
    public long hoverId;

    /**
     * px and py are the reference point for distance and scaledDistance; both default to 0.
     */
    public int px;

    public int py;
    public int gridWidth;
    public int gridHeight;

    public boolean cellsEnabled;

    /** Belegte Inventarzellen als Bitmaske über 40 Zellen; -1 = unbekannt. */
    public long cells = -1L;

    /**
     * Second mask, 0 when missing; freeCellCount does not read it.
     */
    public long cells2;

    /** Rasterhöhe, auf 1 bis 8 begrenzt. */
    public int rasterHeight = 4;

    /**
     * Life and mana values default to 0; isDead treats a lifeMax of 0 as not reported.
     */
    public int lifePct;
    public int manaPct;
    public int life;
    public int lifeMax;
    public int healBelt;
    public boolean healActive;

    /** Klassennummer, -1 = unbekannt. */
    public int classId = -1;

    /**
     * Each side is -1 when its key is missing.
     */
    public int leftSkill = -1;
    public int rightSkill = -1;

    public int mana;
    public int manaMax;
    public int manaBelt;
    public boolean manaActive;

    /** Fertigkeit je Taste, -1 = keine. */
    public final int[] skillKeys = new int[16];
    /**
     * Per-key flag, true when the entry's second value is non-zero.
     */
    public final boolean[] skillKeyFlags = new boolean[16];
    /**
     * True as soon as an fk array exists, even an empty one.
     */
    public boolean hasSkillKeys;
    /**
     * -1 when not reported.
     */
    public long scoreId = -1L;
    /**
     * Decoded from hex text; null unless the text has an even length of at least two.
     */
    public byte[] scoreBytes;
    /** Stufe je Fertigkeitstaste, nie negativ. */
    public final int[] skillLevels = new int[16];

    /**
     * Null until a puffer array arrives, which lets hasPuffer tell an unreported buffer from an
     * empty one; missing entries read as -1.
     */
    public int[] buffer;
    /**
     * Null unless at least seven values arrive; only the first seven are kept, and missing ones
     * read as -1.
     */
    public int[] equipment;

    /** Weltposition; NaN, solange sie nicht bekannt ist. */
    public double worldX = Double.NaN;
    public double worldY = Double.NaN;

    /**
     * mode, level, experience and gold keep -1 unless the JSON carries wx.
     */
    public int mode = -1;
    public int level = -1;

    public long experience = -1L;

    public long gold = -1L;

    /**
     * Only monsters carry a quantity and a name; items, objects and corpses get quantity 0 and a
     * null name, and aliveMonsters reads only this list.
     */
    public final List<Unit> monsters = new ArrayList<>();
    public final List<Unit> items = new ArrayList<>();
    /**
     * A later loot entry with the same id replaces the earlier one.
     */
    public final Map<Long, Loot> lootById = new HashMap<>();

    /** Zwei Zusatzwerte je Objekt-ID. */
    public final Map<Long, int[]> objectDetails = new java.util.HashMap<>();
    public final List<Unit> objects = new ArrayList<>();

    /**
     * Missing entries read as -1; the array is empty when the key is absent.
     */
    public int[] shrines = new int[0];

    public final List<Unit> corpses = new ArrayList<>();

    /**
     * IDs from the ausgelassen array; duplicates collapse in the set, and isExcluded consults it.
     */
    public final Set<Long> skippedIds = new HashSet<>();

    /** Liest einen Zustand aus JSON. */
    public static SaveState fromJson(JSONObject obj, String key) {
        SaveState state = new SaveState();
        state.key = key;
        // The opt calls do not fail on a missing key; they return 0, false or the given default
        // instead.
        state.timeMs = obj.optLong("ms");
        state.seq = obj.optInt("seq");
        state.areaId = obj.optInt("gebiet");
        state.inTown = obj.optBoolean("stadt");
        state.paused = obj.optBoolean("pause");
        state.panelOpen = obj.optBoolean("panel");
        state.npcNear = obj.optBoolean("npc");
        JSONArray rawDurability = obj.optJSONArray("haltbarkeit");
        if (rawDurability != null) {
            // One pair per entry; a non-array entry becomes {0, 0}, so every entry has the two
            // values hasBrokenItem reads.
            state.durability = new int[rawDurability.length()][];
            for (int i = 0; i < rawDurability.length(); i++) {
                JSONArray entry = rawDurability.optJSONArray(i);
                state.durability[i] = new int[]{entry != null ? entry.optInt(0) : 0,
                    entry != null ? entry.optInt(1) : 0};
            }
        }
        JSONArray rawMenu = obj.optJSONArray("menue");
        if (rawMenu != null) {
            state.menu = new int[rawMenu.length()];
            for (int i = 0; i < rawMenu.length(); i++) {
                state.menu[i] = rawMenu.optInt(i);
            }
        }
        JSONArray rawRepair = obj.optJSONArray("reparatur");
        // Fewer than five values leaves repairTimes null; only the first five are copied.
        if (rawRepair != null && rawRepair.length() >= 5) {
            state.repairTimes = new long[5];
            for (int i = 0; i < 5; i++) {
                state.repairTimes[i] = rawRepair.optLong(i);
            }
        }
        JSONArray rawOrders = obj.optJSONArray("ladenAuftrag");
        if (rawOrders != null && rawOrders.length() >= 6) {
            state.shopOrderTimes = new long[6];
            for (int i = 0; i < 6; i++) {
                state.shopOrderTimes[i] = rawOrders.optLong(i);
            }
        }
        JSONArray rawBelt = obj.optJSONArray("guertel");
        if (rawBelt != null) {
            state.beltSlots = new int[rawBelt.length()];
            for (int i = 0; i < rawBelt.length(); i++) {
                state.beltSlots[i] = rawBelt.optInt(i);
            }
        }
        state.beltRows = obj.optInt("guertelReihen", -1);
        state.healInventoryCount = obj.optInt("heilInventar", -1);
        state.manaInventoryCount = obj.optInt("manaInventar", -1);
        state.portalCount = obj.optInt("portale", -1);
        state.bookCount = obj.optInt("foliant", -1);
        state.scrollCount = obj.optInt("rollen", -1);
        state.windowFlags = obj.optString("fenster", "0");
        state.hoverSlot = obj.optInt("hover", -1);
        state.weapons = obj.optInt("waffen", -1);
        state.hoverId = obj.optLong("hoverId", 0L);
        state.px = obj.optInt("px");
        state.py = obj.optInt("py");
        state.gridWidth = obj.optInt("gw");
        state.gridHeight = obj.optInt("gh");
        state.lifePct = obj.optInt("lebenPct");
        state.manaPct = obj.optInt("manaPct");
        state.life = obj.optInt("leben");
        state.lifeMax = obj.optInt("lebenMax");
        state.healBelt = obj.optInt("heilGuertel");
        state.healActive = obj.optBoolean("heilWirkt");
        state.classId = obj.optInt("klasse", -1);
        state.leftSkill = obj.optInt("links", -1);
        state.rightSkill = obj.optInt("rechts", -1);
        state.mana = obj.optInt("mana");
        state.manaMax = obj.optInt("manaMax");
        state.manaBelt = obj.optInt("manaGuertel");
        state.manaActive = obj.optBoolean("manaWirkt");
        // Reset to -1 first, so keys beyond the reported array and non-array entries read as no
        // skill; only the first 16 entries are used.
        Arrays.fill(state.skillKeys, -1);
        JSONArray rawSkillKeys = obj.optJSONArray("fk");
        if (rawSkillKeys != null) {
            state.hasSkillKeys = true;
            for (int i = 0; i < 16 && i < rawSkillKeys.length(); i++) {
                JSONArray entry = rawSkillKeys.optJSONArray(i);
                if (entry != null) {
                    state.skillKeys[i] = entry.optInt(0, -1);
                    state.skillKeyFlags[i] = entry.optInt(1) != 0;
                }
            }
        }
        JSONArray rawBuffer = obj.optJSONArray("puffer");
        if (rawBuffer != null) {
            state.buffer = new int[rawBuffer.length()];
            for (int i = 0; i < rawBuffer.length(); i++) {
                state.buffer[i] = rawBuffer.optInt(i, -1);
            }
        }
        JSONArray rawShrines = obj.optJSONArray("schreine");
        if (rawShrines != null) {
            state.shrines = new int[rawShrines.length()];
            for (int i = 0; i < rawShrines.length(); i++) {
                state.shrines[i] = rawShrines.optInt(i, -1);
            }
        }
        JSONArray rawEquipment = obj.optJSONArray("anlegen");
        if (rawEquipment != null && rawEquipment.length() >= 7) {
            state.equipment = new int[7];
            for (int i = 0; i < 7; i++) {
                state.equipment[i] = rawEquipment.optInt(i, -1);
            }
        }
        state.scoreId = obj.optLong("punkte6Nr", -1L);
        // Hex-Text, je zwei Zeichen ein Byte
        String hex = obj.optString("punkte6", "");
        // Example: "0aFF" gives two bytes, 10 and -1 after the byte cast; an odd length leaves
        // scoreBytes null, and a pair that is not hex makes parseInt throw NumberFormatException
        // out of fromJson.
        if (hex.length() >= 2 && hex.length() % 2 == 0) {
            state.scoreBytes = new byte[hex.length() / 2];
            for (int i = 0; i < state.scoreBytes.length; i++) {
                int start = i * 2;
                state.scoreBytes[i] = (byte) Integer.parseInt(hex.substring(start, start + 2), 16);
            }
        }
        JSONArray rawSkillLevels = obj.optJSONArray("fkStufe");
        if (rawSkillLevels != null) {
            for (int i = 0; i < 16 && i < rawSkillLevels.length(); i++) {
                // Negative levels are clamped to 0, and entries past the sixteenth are ignored.
                state.skillLevels[i] = Math.max(0, rawSkillLevels.optInt(i));
            }
        }
        // The whole position block depends on wx; without it worldX stays NaN and mode, level,
        // experience and gold stay -1. With wx but no wy, optDouble gives NaN for worldY.
        if (obj.has("wx")) {
            state.worldX = obj.optDouble("wx");
            state.worldY = obj.optDouble("wy");
            state.mode = obj.optInt("modus", -1);
            state.level = obj.optInt("stufe", -1);
            state.experience = obj.optLong("erfahrung", -1L);
            state.gold = obj.optLong("gold", -1L);
        }
        JSONArray rawMonsters = obj.optJSONArray("monster");
        if (rawMonsters != null) {
            for (int i = 0; i < rawMonsters.length(); i++) {
                JSONArray raw = rawMonsters.optJSONArray(i);
                // Positional layout: id, x and y, then index 4 becomes flags and index 3 quantity,
                // type is fixed to 0, and index 5 is the name.
                state.monsters.add(new Unit(raw.optLong(0), raw.optInt(1), raw.optInt(2), 0, raw.optInt(4),
                    raw.optInt(3), raw.optString(5)));
            }
        }
        readUnits(obj.optJSONArray("items"), state.items);
        JSONArray rawLoot = obj.optJSONArray("beute");
        // Entries that are not arrays are skipped, and chance defaults to -1 when the ninth value
        // is missing.
        for (int i = 0; rawLoot != null && i < rawLoot.length(); i++) {
            JSONArray raw = rawLoot.optJSONArray(i);
            if (raw != null) {
                Loot loot = new Loot();
                loot.id = raw.optLong(0);
                loot.kind = raw.optInt(1);
                loot.amount = raw.optInt(2);
                loot.rarity = raw.optInt(3);
                loot.minCount = raw.optInt(4);
                loot.maxCount = raw.optInt(5);
                loot.tag = raw.optInt(6);
                loot.group = raw.optInt(7);
                loot.chance = raw.optInt(8, -1);
                state.lootById.put(loot.id, loot);
            }
        }
        state.cells = obj.optLong("zellen", -1L);
        state.cells2 = obj.optLong("zellen2", 0L);
        // Clamped into 1 to 8, so 12 becomes 8 and 0 becomes 1; a missing value means 4.
        state.rasterHeight = Math.max(1, Math.min(8, obj.optInt("rasterHoehe", 4)));
        // Cell data counts as enabled only if zellen exists and either carries a mask other than
        // -1 or the raster is taller than 4; an explicit -1 with height 4 leaves it off.
        state.cellsEnabled = obj.has("zellen") && (state.cells != -1L || state.rasterHeight > 4);
        readUnits(obj.optJSONArray("objekte"), state.objects);
        JSONArray rawDetails = obj.optJSONArray("objektDetails");
        for (int i = 0; rawDetails != null && i < rawDetails.length(); i++) {
            JSONArray raw = rawDetails.optJSONArray(i);
            // Entries need an id plus two values; shorter ones are dropped, and a repeated id
            // overwrites the earlier pair.
            if (raw != null && raw.length() >= 3) {
                state.objectDetails.put(raw.optLong(0), new int[]{raw.optInt(1), raw.optInt(2)});
            }
        }
        readUnits(obj.optJSONArray("leichen"), state.corpses);
        JSONArray rawSkipped = obj.optJSONArray("ausgelassen");
        if (rawSkipped != null) {
            for (int i = 0; i < rawSkipped.length(); i++) {
                state.skippedIds.add(rawSkipped.optLong(i));
            }
        }
        return state;
    }

    /**
     * Reads units other than monsters: index 3 is the type and index 4 the flags, with quantity 0
     * and a null name; a null list adds nothing.
     */
    private static void readUnits(JSONArray rawList, List<Unit> out) {
        if (rawList == null) {
            return;
        }
        for (int i = 0; i < rawList.length(); i++) {
            JSONArray raw = rawList.optJSONArray(i);
            out.add(new Unit(raw.optLong(0), raw.optInt(1), raw.optInt(2), raw.optInt(3), raw.optInt(4),
                0, null));
        }
    }

    /**
     * Plain Euclidean distance from (px, py); a unit 3 to the right and 4 down is 5 away.
     */
    public double distance(Unit unit) {
        return Math.hypot(unit.x - px, unit.y - py);
    }

    // Senkrechter Abstand zählt doppelt.
    public double scaledDistance(Unit unit) {
        // With dx 3 and dy 2 this gives hypot(3, 4) = 5, where distance would give about 3.6.
        return Math.hypot(unit.x - px, (unit.y - py) * 2.0);
    }

    /**
     * A monster counts as alive when flag bit 0x10 is clear and its quantity is positive; the
     * result is a new list, and monsters is left unchanged.
     */
    public List<Unit> aliveMonsters() {
        List<Unit> out = new ArrayList<>();
        for (Unit unit : monsters) {
            if ((unit.flags & 0x10) == 0 && unit.quantity > 0) {
                out.add(unit);
            }
        }
        return out;
    }

    /** Freie Zellen, -1 ohne Messung. */
    public int freeCellCount() {
        // Any negative mask means unmeasured; otherwise only the low 40 bits count, so a mask of
        // 0xFF marks 8 cells occupied and leaves 32 free.
        return cells < 0 ? -1 : 40 - Long.bitCount(cells & 0xFFFFFFFFFFL);
    }

    public boolean hasDurability() {
        return durability.length > 0;
    }

    // Reicht das Gold für Stufe mal 10000?
    public boolean canAffordLevel() {
        // Gold or level still at their defaults never qualify, and the long cast keeps level times
        // 10000 from overflowing int; level 3 needs at least 30000 gold.
        return gold >= 0 && level > 0 && gold >= (long) level * 10_000L;
    }

    // Typen 6 und 7 gelten nie als ausgelassen.
    public boolean isExcluded(Unit unit) {
        // Units of other types are excluded only when their id is in skippedIds.
        return unit.type != 6 && unit.type != 7 && skippedIds.contains(unit.id);
    }

    /** Index des Menüpunkts, -1 wenn er nicht vorhanden ist. */
    public int indexOfMenu(int item) {
        // Returns the first matching position if the item appears more than once.
        for (int i = 0; i < menu.length; i++) {
            if (menu[i] == item) return i;
        }
        return -1;
    }

    /** Ist das Bit in der Hex-Maske der Fenster gesetzt? */
    public boolean isWindowFlagSet(int bit) {
        try {
            // Example: "5" sets bits 0 and 2; text that does not parse as hex is caught below and
            // reads as no flag set.
            long flags = Long.parseUnsignedLong(windowFlags, 16);
            return ((flags >> bit) & 1) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean hasBrokenItem() {
        // A second value of 2 marks a broken item; an empty durability array yields false.
        for (int[] entry : durability) if (entry[1] == 2) return true;
        return false;
    }

    public boolean isModeActive() {
        return mode == 1 || mode == 5;
    }

    public boolean isDead() {
        // lifeMax must be positive so that an unreported life of 0 is not taken as death, and mode
        // must be unknown, 0 or 17.
        return lifeMax > 0 && life <= 0 && (mode < 0 || mode == 0 || mode == 17);
    }

    public boolean hasWorldPos() {
        // Only worldX is checked, since fromJson sets both coordinates in the same block.
        return !Double.isNaN(worldX);
    }

    /** Liegt die ID im Puffer? False, solange kein Puffer gemeldet wurde. */
    public boolean hasPuffer(int id) {
        if (buffer == null) return false;
        for (int item : buffer) if (item == id) return true;
        return false;
    }

    /**
     * Layout and control preferences parsed from a separate JSON object; fields that the JSON
     * lacks keep the defaults declared here.
     */
    public static final class ControlSettings {
        /**
         * Five values per button name, hidden or not; hiddenButtons lists the names whose sixth
         * value was 0.
         */
        public final Map<String, int[]> buttons = new java.util.HashMap<>();
        public final Set<String> hiddenButtons = new java.util.HashSet<>();
        /**
         * Three values, replaced as a whole when a joystick array is present.
         */
        public int[] joystickPos = {370, 760, 180};

        public boolean buttonsVisible = true;
        /** Vom Benutzer gewollter Pausenzustand. */
        public boolean pauseRequested;
        public boolean editing;
        public boolean joystickEnabled;
        public int width = 2480;
        public int height = 1116;
        /**
         * Null unless exactly four values arrive.
         */
        public int[] gameSlots;
        public long timeMs;
        public boolean attackRight;
        public int attackSkill = -1;
        public String attackName = "";

        public String potionKeys = "";

        /** Zielhilfe; fehlt das Feld, bleibt sie an. */
        public boolean aimHelp = true;

        /**
         * The aim distances and cone default to 0 when missing.
         */
        public double aimRange;

        public double aimCone;
        public double aimRangeNear, aimRangeFar;

        public static ControlSettings fromJson(JSONObject obj) {
            ControlSettings settings = new ControlSettings();
            // Passing the current field as default keeps 2480 by 1116 when w or h is missing.
            settings.width = obj.optInt("w", settings.width);
            settings.height = obj.optInt("h", settings.height);
            settings.timeMs = obj.optLong("ms", 0);
            settings.buttonsVisible = obj.optBoolean("knoepfeSichtbar", true);
            settings.pauseRequested = obj.optBoolean("pauseGewollt");
            settings.potionKeys = obj.optString("traenke", "");
            settings.aimHelp = obj.optBoolean("zielhilfe", true);
            settings.aimRange = obj.optDouble("zielweite", 0);
            settings.aimCone = obj.optDouble("zielkegel", 0);
            settings.aimRangeNear = obj.optDouble("zielweiteNah", 0);
            settings.aimRangeFar = obj.optDouble("zielweiteFern", 0);
            settings.editing = obj.optBoolean("bearbeiten");
            settings.joystickEnabled = obj.optBoolean("joystickAktiv");
            JSONArray gameSlots = obj.optJSONArray("spiel");
            // Any length other than four leaves gameSlots null.
            if (gameSlots != null && gameSlots.length() == 4) {
                settings.gameSlots = new int[]{gameSlots.optInt(0), gameSlots.optInt(1),
                    gameSlots.optInt(2), gameSlots.optInt(3)};
            }
            JSONArray joystick = obj.optJSONArray("joystick");
            if (joystick != null) {
                // Missing values read as 0, and extra values are ignored.
                settings.joystickPos = new int[]{joystick.optInt(0), joystick.optInt(1),
                    joystick.optInt(2)};
            }
            JSONObject attack = obj.optJSONObject("angriff");
            if (attack != null) {
                // Only the exact side rechts selects the right attack; a missing side falls back
                // to links and so to the left.
                settings.attackRight = "rechts".equals(attack.optString("seite", "links"));
                settings.attackSkill = attack.optInt("fertigkeit", -1);
                settings.attackName = attack.optString("name", "");
            }
            JSONObject buttons = obj.optJSONObject("knoepfe");
            if (buttons != null) {
                for (Iterator<String> keys = buttons.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    JSONArray raw = buttons.optJSONArray(name);
                    // Missing values read as 0.
                    settings.buttons.put(name, new int[]{raw.optInt(0), raw.optInt(1),
                        raw.optInt(2), raw.optInt(3), raw.optInt(4)});
                    // Ein sechster Wert 0 blendet den Knopf aus.
                    if (raw.length() > 5 && raw.optInt(5, 1) == 0) settings.hiddenButtons.add(name);
                }
            }
            return settings;
        }

        /** Gespeicherte Größe des Knopfs, sonst die übergebene Vorgabe. */
        public int[] sizeOf(String name, int defaultW, int defaultH) {
            int[] rect = buttons.get(name);
            // Falls back unless the first two stored values are both positive; either way a new
            // two-element array is returned.
            return rect != null && rect[0] > 0 && rect[1] > 0
                ? new int[]{rect[0], rect[1]} : new int[]{defaultW, defaultH};
        }

        public boolean isVisible(String name) {
            return !hiddenButtons.contains(name);
        }

        /** Ob der Knopf im Layout steht und sichtbar ist. */
        public boolean has(String name) {
            return buttons.containsKey(name) && isVisible(name);
        }
    }

    /**
     * Player profile read from its own JSON object; the lists are empty and corpse is null when
     * their keys are missing.
     */
    public static final class Profile {
        public long timeMs;
        public int generation;
        public long modifiedMs;
        public String name = "";
        /**
         * Always four slots; values not reported stay 0.
         */
        public int[] values = new int[4];
        public int pointsA, pointsB;
        public int level;
        public long gold, chestGold;
        public long pointer;
        public int full;
        public final List<Location> locations = new ArrayList<>();
        /** Position der Leiche; null ohne Eintrag. */
        public int[] corpse;
        public final List<Item> carried = new ArrayList<>();
        public final List<Item> shopItems = new ArrayList<>();

        public static final class Location {
            public int x, y;
            public long timeMs;
            public int state;
            public int layer;

            /** Gesetzt, sobald eine Zeit eingetragen ist. */
            public boolean isActive() {
                return timeMs != 0;
            }
        }

        public static final class Item {
            public long id;
            public String label;
            public int kind, slot, flags, category, rank, durability;
            public int charges, value, extra;
        }

        public static Profile fromJson(JSONObject obj) {
            Profile profile = new Profile();
            profile.timeMs = obj.optLong("ms");
            profile.generation = obj.optInt("gen");
            profile.modifiedMs = obj.optLong("modMs");
            profile.name = obj.optString("name");
            JSONArray rawValues = obj.optJSONArray("werte");
            if (rawValues != null) {
                // Only the first four values are read; a shorter array leaves 0 in the rest.
                for (int i = 0; i < 4; i++) profile.values[i] = rawValues.optInt(i);
            }
            JSONArray rawPoints = obj.optJSONArray("punkte");
            if (rawPoints != null) {
                profile.pointsA = rawPoints.optInt(0);
                profile.pointsB = rawPoints.optInt(1);
            }
            profile.level = obj.optInt("stufe");
            profile.gold = obj.optLong("gold");
            profile.chestGold = obj.optLong("goldTruhe");
            profile.pointer = obj.optLong("zeiger");
            profile.full = obj.optInt("voll");
            JSONArray locations = obj.optJSONArray("orte");
            // Each location is five positional values: x, y, time, state and layer.
            for (int i = 0; locations != null && i < locations.length(); i++) {
                JSONArray raw = locations.optJSONArray(i);
                Location location = new Location();
                location.x = raw.optInt(0);
                location.y = raw.optInt(1);
                location.timeMs = raw.optLong(2);
                location.state = raw.optInt(3);
                location.layer = raw.optInt(4);
                profile.locations.add(location);
            }
            JSONArray corpse = obj.optJSONArray("leiche");
            // Only the first two values are kept; missing ones read as 0.
            if (corpse != null) profile.corpse = new int[]{corpse.optInt(0), corpse.optInt(1)};
            readItems(obj.optJSONArray("gegenstaende"), profile.carried);
            readItems(obj.optJSONArray("laden"), profile.shopItems);
            return profile;
        }

        /**
         * Each item is eleven positional values, id first and label second, read in field order; a
         * null list adds nothing.
         */
        private static void readItems(JSONArray rawList, List<Item> out) {
            for (int i = 0; rawList != null && i < rawList.length(); i++) {
                JSONArray raw = rawList.optJSONArray(i);
                Item item = new Item();
                item.id = raw.optLong(0);
                item.label = raw.optString(1);
                item.kind = raw.optInt(2);
                item.slot = raw.optInt(3);
                item.flags = raw.optInt(4);
                item.category = raw.optInt(5);
                item.rank = raw.optInt(6);
                item.durability = raw.optInt(7);
                item.charges = raw.optInt(8);
                item.value = raw.optInt(9);
                item.extra = raw.optInt(10);
                out.add(item);
            }
        }

        /** Zählt getragene Gegenstände mit Kategorie 2, Art 16 und Rang 4 oder 5. */
        public int countMarked() {
            int count = 0;
            for (Item item : carried) {
                if (item.category == 2 && item.kind == 0x10 && (item.rank == 4 || item.rank == 5))
                    count++;
            }
            return count;
        }
    }

    /**
     * Room data with a four-value bounding box and its exits, read from its own JSON object.
     */
    public static final class Room {
        public int areaId;
        public int ready;
        public int[] bounds = new int[4];
        public final List<Exit> exits = new ArrayList<>();

        public static final class Exit {
            /** 2 = Wegpunkt, 1 = Durchgang, sonst Eingang. */
            public final int kind;
            /** Zielgebiet. */
            public final int target;
            public final int x, y;

            public final int sizeA, sizeB;
            public final int lockA, lockB;
            public final int spawnA, spawnB;

            /**
             * Reads ten positional values in field order; missing ones become 0.
             */
            Exit(JSONArray raw) {
                kind = raw.optInt(0);
                target = raw.optInt(1);
                x = raw.optInt(2);
                y = raw.optInt(3);
                sizeA = raw.optInt(4);
                sizeB = raw.optInt(5);
                lockA = raw.optInt(6);
                lockB = raw.optInt(7);
                spawnA = raw.optInt(8);
                spawnB = raw.optInt(9);
            }

            @Override
            public String toString() {
                // Example: kind 1 with target 5 at 10,20 gives "Durchgang nach 5 bei 10,20"; kind
                // 2 leaves out the target, and any other kind reads as Eingang with its target.
                return (kind == 2 ? "Wegpunkt"
                    : kind == 1 ? ("Durchgang" + " nach " + target) : ("Eingang" + (kind == 2 ? "" : " nach " + target)))
                    + " bei " + x + "," + y;
            }
        }

        public static Room fromJson(JSONObject obj) {
            Room room = new Room();
            room.areaId = obj.optInt("gebiet");
            room.ready = obj.optInt("bereit");
            JSONArray bounds = obj.optJSONArray("box");
            if (bounds != null) {
                // Only four values are read; missing ones stay 0.
                for (int i = 0; i < 4; i++) room.bounds[i] = bounds.optInt(i);
            }
            JSONArray exits = obj.optJSONArray("ausgaenge");
            if (exits != null) {
                for (int i = 0; i < exits.length(); i++) {
                    room.exits.add(new Exit(exits.optJSONArray(i)));
                }
            }
            return room;
        }
    }

    /** Einheit (Monster, Gegenstand, Objekt oder Leiche) mit Position. */
    public static final class Unit {
        public final long id;
        public final int x;
        public final int y;
        public final int type;
        public final int flags;
        public final int quantity;
        public final String name;

        /**
         * Package-private constructor; the parsers in SaveState fill type, quantity and name
         * differently for monsters and for other units.
         */
        Unit(long id, int x, int y, int type, int flags, int quantity, String name) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.type = type;
            this.flags = flags;
            this.quantity = quantity;
            this.name = name;
        }
    }

    /** Beute-Eintrag, nach ID abgelegt. */
    public static final class Loot {
        public long id;
        public int kind;
        public int amount;
        public int rarity;
        public int minCount, maxCount;
        public int tag, group;
        /**
         * -1 means no chance was reported; fromJson applies the same default.
         */
        public int chance = -1;
    }
}
