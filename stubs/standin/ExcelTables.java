// Stand-in: made-up excel tables of the user's Diablo II folder for the recipe book (cubemain.bin,
// weapons.bin, armor.bin, itemtypes.bin, runes.bin, gems.bin, itemstatcost.bin, properties.bin)
// and the item names and property texts they name (added to expansionstring.tbl). Small and
// made up, in the layouts ItemTable, BinaryRuleTable, RecordSet, DataTables and StatTables read.
// GameFolderMaker puts them into d2data.mpq.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ExcelTables {
    private ExcelTables() {
    }

    /** itemtypes.bin rows: code, first and second parent row (0 = none). */
    static final Object[][] TYPES = {
        {"", 0, 0}, {"weap", 0, 0}, {"armo", 0, 0}, {"misc", 0, 0}, {"axe", 1, 0}, {"swor", 1, 0},
        {"helm", 2, 0}, {"tors", 2, 0}, {"shld", 2, 0}, {"rune", 3, 0}, {"gem", 3, 0},
    };
    static final int TYPE_RUNE = 9, TYPE_GEM = 10;

    /** Base items: code, inventory graphic, type row, normal/exceptional/elite codes. */
    static final String[][] WEAPONS = {
        {"ssd", "invssd", "5", "ssd", "9ss", "7ss"}, {"hax", "invhax", "4", "hax", "9ha", "7ha"},
        {"9ha", "invhax", "4", "hax", "9ha", "7ha"},
    };
    static final String[][] ARMOR = {
        {"cap", "invcap", "6", "cap", "xap", "uap"}, {"qui", "invqui", "7", "qui", "xui", "uui"},
        {"buc", "invbuc", "8", "buc", "xuc", "uuc"},
    };

    /** Row of a code in weapons + armor + misc (the order ItemTable numbers them). */
    public static int itemIndex(String code) {
        for (int i = 0; i < WEAPONS.length; i++) if (WEAPONS[i][0].equals(code)) return i;
        for (int i = 0; i < ARMOR.length; i++) if (ARMOR[i][0].equals(code)) return WEAPONS.length + i;
        int m = Arrays.asList(GameFolderMaker.MATERIALS).indexOf(code);
        if (m < 0) throw new IllegalArgumentException(code);
        return WEAPONS.length + ARMOR.length + m;
    }

    /** The type row of a misc.bin material (runes, gems and skulls). */
    static int materialType(String code) {
        return code.startsWith("r") ? TYPE_RUNE : TYPE_GEM;
    }

    /** English and German names and texts (key, eng, deu); their keys are 20000 + position. */
    static final String[][] TEXTS = {
        {"strExpansion", "Lord of Destruction", "Lord of Destruction"},
        {"r01", "El Rune", "El-Rune"}, {"r02", "Eld Rune", "Eld-Rune"}, {"r03", "Tir Rune", "Tir-Rune"},
        {"gcv", "Chipped Amethyst", "Splittriger Amethyst"}, {"gfv", "Flawed Amethyst", "Makelbehafteter Amethyst"},
        {"gcr", "Chipped Ruby", "Splittriger Rubin"},
        {"hax", "Hand Axe", "Handaxt"}, {"9ha", "Hatchet", "Beil"}, {"ssd", "Short Sword", "Kurzschwert"},
        {"cap", "Cap", "Kappe"}, {"qui", "Quilted Armor", "Steppr\u00fcstung"}, {"buc", "Buckler", "Faustschild"},
        {"Runeword1", "Stealth", "Heimlichkeit"}, {"Runeword2", "Steel", "Stahl"},
        {"ModStr1a", "to Strength", "zu St\u00e4rke"}, {"ModStr1b", "to Dexterity", "zu Geschicklichkeit"},
        {"ModStr1c", "Fire Resist", "Feuerwiderstand"}, {"ModStr1d", "Enhanced Damage", "Erh\u00f6hter Schaden"},
    };

    static int textKey(String key) {
        for (int i = 0; i < TEXTS.length; i++) if (TEXTS[i][0].equals(key)) return 20000 + i;
        throw new IllegalArgumentException(key);
    }

    /** Key/value pairs of expansionstring.tbl in one language (0 English, 1 German). */
    static String[] expansionStrings(int language) {
        String[] out = new String[TEXTS.length * 2];
        for (int i = 0; i < TEXTS.length; i++) {
            out[i * 2] = TEXTS[i][0];
            out[i * 2 + 1] = TEXTS[i][1 + language];
        }
        return out;
    }

    static void addTo(MpqWriter mpq) {
        String x = "data\\global\\excel\\";
        mpq.add(x + "itemtypes.bin", itemTypes());
        mpq.add(x + "weapons.bin", baseItems(WEAPONS, true));
        mpq.add(x + "armor.bin", baseItems(ARMOR, false));
        mpq.add(x + "cubemain.bin", cubeMain());
        mpq.add(x + "runes.bin", runes());
        mpq.add(x + "gems.bin", gems());
        mpq.add(x + "itemstatcost.bin", itemStatCost());
        mpq.add(x + "properties.bin", properties());
        String items = "data\\global\\items\\";
        for (String g : new String[] {"invhax", "invssd", "invcap", "invqui", "invbuc"}) {
            mpq.add(items + g + ".dc6", GameFolderMaker.sprite(1, 28, 56, GameFolderMaker.GREY, 20));
        }
    }

    private static void put(byte[] b, int at, String s, int max) {
        byte[] t = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(t, 0, b, at, Math.min(max, t.length));
    }

    private static void u16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void i32(byte[] b, int at, int v) {
        u16(b, at, v);
        u16(b, at + 2, v >>> 16);
    }

    private static byte[] table(int rows, int size) {
        byte[] b = new byte[4 + rows * size];
        i32(b, 0, rows);
        return b;
    }

    /** itemtypes.bin: 228-byte rows, code at 0, parents at 4 and 6, no result (255) at 33. */
    static byte[] itemTypes() {
        byte[] b = table(TYPES.length, 228);
        for (int i = 0; i < TYPES.length; i++) {
            int at = 4 + i * 228;
            put(b, at, (String) TYPES[i][0], 4);
            u16(b, at + 4, (Integer) TYPES[i][1]);
            u16(b, at + 6, (Integer) TYPES[i][2]);
            b[at + 33] = (byte) 0xFF;
        }
        return b;
    }

    /**
     * weapons.bin/armor.bin: 424-byte rows, inventory graphic at 32, code at 128, the normal,
     * exceptional and elite codes at 132/136/140, type at 286; weapons carry the table version 3.6
     * at 254/255.
     */
    static byte[] baseItems(String[][] items, boolean weapons) {
        byte[] b = table(items.length, 424);
        for (int i = 0; i < items.length; i++) {
            int at = 4 + i * 424;
            put(b, at + 32, items[i][1], 32);
            put(b, at + 128, items[i][0] + "    ", 4);
            put(b, at + 132, items[i][3] + "    ", 4);
            put(b, at + 136, items[i][4] + "    ", 4);
            put(b, at + 140, items[i][5] + "    ", 4);
            u16(b, at + 286, Integer.parseInt(items[i][2]));
            if (weapons) {
                b[at + 254] = 3;
                b[at + 255] = 6;
            }
        }
        return b;
    }

    /** One cube recipe: inputs {flags, id, level, kind, count}, output {type, id, quality, sockets}, mods {property, min, max}. */
    private static final class Recipe {
        boolean enabled = true, ladder;
        final List<int[]> inputs = new ArrayList<>();
        int[] output;
        final List<int[]> mods = new ArrayList<>();
    }

    private static Recipe recipe(int[] output, int[]... inputs) {
        Recipe r = new Recipe();
        r.output = output;
        r.inputs.addAll(Arrays.asList(inputs));
        return r;
    }

    private static int[] in(String code, int count) {
        return new int[] {0, itemIndex(code), 0, 0, count};
    }

    /** The recipes: rune and gem upgrades, a socket recipe, a crafted axe, a disabled one. */
    static List<Recipe> recipes() {
        List<Recipe> list = new ArrayList<>();
        list.add(recipe(new int[] {1, itemIndex("r02"), 2, 0}, in("r01", 3)));
        list.add(recipe(new int[] {1, itemIndex("r03"), 2, 0}, in("r02", 3)));
        list.add(recipe(new int[] {1, itemIndex("gfv"), 2, 0}, in("gcv", 3)));
        // a helm (type row 6, flag 0x01) that is normal (0x100) and has no sockets (0x04), plus a Tir
        list.add(recipe(new int[] {2, 0, 2, 1}, new int[] {0x01 | 0x04 | 0x100, 6, 0, 0, 1}, in("r03", 1)));
        Recipe craft = recipe(new int[] {1, itemIndex("hax"), 8, 0}, in("hax", 1), in("r01", 1), in("gcr", 1));
        craft.mods.add(new int[] {0, 5, 10});
        list.add(craft);
        Recipe off = recipe(new int[] {1, itemIndex("gcr"), 2, 0}, in("gcv", 2));
        off.enabled = false;
        list.add(off);
        return list;
    }

    /**
     * cubemain.bin: 328-byte rows: 0 enabled, 1 ladder, 18 description key; seven 8-byte inputs at
     * 20 (flags, id, level, kind, count); three 84-byte outputs at 76 (type at 8, quality at 10,
     * sockets at 7, id at 12, five 12-byte properties at 24: property, parameter, min, max at 0/4/6/8).
     */
    static byte[] cubeMain() {
        List<Recipe> list = recipes();
        byte[] b = table(list.size(), 328);
        for (int i = 0; i < list.size(); i++) {
            Recipe r = list.get(i);
            int at = 4 + i * 328;
            b[at] = (byte) (r.enabled ? 1 : 0);
            b[at + 1] = (byte) (r.ladder ? 1 : 0);
            for (int k = 0; k < r.inputs.size(); k++) {
                int[] input = r.inputs.get(k);
                int s = at + 20 + k * 8;
                u16(b, s, input[0]);
                u16(b, s + 2, input[1]);
                u16(b, s + 4, input[2]);
                b[s + 6] = (byte) input[3];
                b[s + 7] = (byte) input[4];
            }
            for (int k = 0; k < 3; k++) {
                int o = at + 76 + k * 84;
                for (int m = 0; m < 5; m++) i32(b, o + 24 + m * 12, -1);
            }
            int o = at + 76;
            b[o + 8] = (byte) r.output[0];
            u16(b, o + 12, r.output[1]);
            b[o + 10] = (byte) r.output[2];
            b[o + 7] = (byte) r.output[3];
            for (int m = 0; m < r.mods.size(); m++) {
                int[] mod = r.mods.get(m);
                int a = o + 24 + m * 12;
                i32(b, a, mod[0]);
                u16(b, a + 6, mod[1]);
                u16(b, a + 8, mod[2]);
            }
        }
        return b;
    }

    /**
     * runes.bin: 288-byte rows: name key at 0, complete at 128, ladder at 129, six base types at
     * 134, six runes (item rows) at 152, seven properties at 176 (property, param, min, max).
     */
    static byte[] runes() {
        Object[][] words = {
            {"Runeword1", false, TYPES_TORS, new String[] {"r03", "r01"}, new int[] {1, 0, 6, 6}},
            {"Runeword2", true, 1, new String[] {"r02", "r01"}, new int[] {3, 0, 20, 20}},
        };
        byte[] b = table(words.length, 288);
        for (int i = 0; i < words.length; i++) {
            int at = 4 + i * 288;
            put(b, at, (String) words[i][0], 64);
            b[at + 128] = 1;
            b[at + 129] = (byte) ((Boolean) words[i][1] ? 1 : 0);
            u16(b, at + 134, (Integer) words[i][2]);
            String[] runes = (String[]) words[i][3];
            for (int k = 0; k < 6; k++) i32(b, at + 152 + k * 4, k < runes.length ? itemIndex(runes[k]) : -1);
            for (int k = 0; k < 7; k++) i32(b, at + 176 + k * 16, -1);
            int[] mod = (int[]) words[i][4];
            for (int k = 0; k < 4; k++) i32(b, at + 176 + k * 4, mod[k]);
        }
        return b;
    }

    static final int TYPES_TORS = 7;

    /** gems.bin: 192-byte rows: item row at 40, three properties each for weapons (48), helms (96), shields (144). */
    static byte[] gems() {
        String[] codes = {"r01", "r02", "r03", "gcv", "gfv"};
        byte[] b = table(codes.length, 192);
        for (int i = 0; i < codes.length; i++) {
            int at = 4 + i * 192;
            i32(b, at + 40, itemIndex(codes[i]));
            for (int k = 0; k < 9; k++) i32(b, at + 48 + k * 16, -1);
            int[][] mods = {{3, 0, 15, 15}, {1, 0, 2, 2}, {2, 0, 5, 5}};
            for (int p = 0; p < 3; p++) for (int k = 0; k < 4; k++) i32(b, at + 48 + p * 48 + k * 4, mods[p][k]);
        }
        return b;
    }

    /** itemstatcost.bin: 324-byte rows: text style at 6, value position at 7, text keys at 8 and 10. */
    static byte[] itemStatCost() {
        Object[][] stats = {{"ModStr1a", 1, 1}, {"ModStr1b", 1, 1}, {"ModStr1c", 4, 2}, {"ModStr1d", 4, 1}};
        byte[] b = table(stats.length, 324);
        for (int i = 0; i < stats.length; i++) {
            int at = 4 + i * 324;
            b[at + 6] = (byte) (int) (Integer) stats[i][1];
            b[at + 7] = (byte) (int) (Integer) stats[i][2];
            u16(b, at + 8, textKey((String) stats[i][0]));
            u16(b, at + 10, textKey((String) stats[i][0]));
        }
        return b;
    }

    /** properties.bin: 46-byte rows, the stat row at 22; property i sets stat i. */
    static byte[] properties() {
        byte[] b = table(4, 46);
        for (int i = 0; i < 4; i++) u16(b, 4 + i * 46 + 22, i);
        return b;
    }
}
