/*
 * Loads item data from the Excel tables of an archive and pairs it with cropped inventory sprites.
 * load reads cube, base item, type, rune/gem and stat tables and builds localized name resolvers
 * for the default, "eng" and "deu" strings. It returns null if a required table is missing or no
 * records result. It then reads the first DC6 frame of every icon the records name. loadFrom wraps
 * this in opening and closing the archive.
 */
package com.caltania.diablo2;

import app.archive.LocalizedStrings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/** Itemdaten aus den Exceltabellen eines Spielarchivs samt Inventargrafiken. */
public final class ItemDatabase {
    public final ItemData tables;
    public final ItemTable baseItems;
    /**
     * Holds entries only for icons whose DC6 file yielded at least one frame.
     */
    private final Map<String, int[]> sprites; // Grafikname → Daten aus dem ersten DC6-Bild

    private ItemDatabase(ItemData tables, ItemTable baseItems,
                         Map<String, int[]> sprites) {
        this.tables = tables;
        this.baseItems = baseItems;
        this.sprites = sprites;
    }

    /** Lädt Exceltabellen aus dem Archiv; {@code null}, wenn sie fehlen oder unbrauchbar sind. */
    public static ItemDatabase load(Archive archive, ItemData.StringTable expansionTable) throws IOException {
        RecordSet cubeTable = RecordSet.parse(archive.readFile("data\\global\\excel\\cubemain.bin"));
        ItemTable baseTable = ItemTable.load(
                archive.readFile("data\\global\\excel\\weapons.bin"),
                archive.readFile("data\\global\\excel\\armor.bin"),
                archive.readFile("data\\global\\excel\\misc.bin"));
        // itemtypes.bin is read only once both tables exist, because the short-circuit skips
        // loadNames otherwise.
        if (cubeTable == null || baseTable == null
                || !baseTable.loadNames(archive.readFile("data\\global\\excel\\itemtypes.bin")))
            return null;
        DataTables tables = DataTables.parse(
                archive.readFile("data\\global\\excel\\runes.bin"),
                archive.readFile("data\\global\\excel\\gems.bin"));
        // The default-language strings feed the stat texts and the primary names. The "eng" and
        // "deu" strings are joined into one secondary name.
        LocalizedStrings englishName = new LocalizedStrings(archive);
        LocalizedStrings baseName = new LocalizedStrings(archive, "eng");
        LocalizedStrings linkedName = new LocalizedStrings(archive, "deu");
        StatTables statTables = StatTables.load(
                archive.readFile("data\\global\\excel\\itemstatcost.bin"),
                archive.readFile("data\\global\\excel\\properties.bin"),
                archive.readFile("data\\global\\excel\\skills.bin"),
                archive.readFile("data\\global\\excel\\skilldesc.bin"),
                archive.readFile("data\\global\\excel\\charstats.bin"),
                archive.readFile("data\\global\\excel\\monstats.bin"),
                toStatResolver(englishName));
        ItemData data = ItemData.load(cubeTable, baseTable, tables, statTables,
                toNameResolver(englishName), combineResolvers(toNameResolver(baseName),
                toNameResolver(linkedName)), expansionTable, readStringTable(
                        archive.readFile("data\\global\\excel\\uniqueitems.bin")));
        if (data == null || data.getRecords().isEmpty()) return null;
        // Grafiknamen aller Items sammeln, "invbox" immer dazu
        TreeSet<String> profilePaths = new TreeSet<>();
        profilePaths.add("invbox");
        for (ItemData.ItemRecord item : data.getRecords()) {
            if (item.icon != null) profilePaths.add(item.icon);
            for (ItemData.ItemRequirement recipe : item.requirements)
                if (recipe.icon != null) profilePaths.add(recipe.icon);
        }
        Map<String, int[]> sprites = new HashMap<>();
        for (String profilePath : profilePaths) {
            Archive.Dc6Frame[] frames = archive.readDc6Frames("data\\global\\items\\" + profilePath + ".dc6");
            // Icons without a readable first frame are skipped, so getSpriteFrames returns null
            // for them.
            if (frames != null && frames.length > 0)
                sprites.put(profilePath, GameAssets.cropBounds(frames[0]));
        }
        return new ItemDatabase(data, baseTable, sprites);
    }

    /** Öffnet das Archiv, lädt daraus und schließt es wieder; {@code null} bei Fehlern. */
    public static ItemDatabase loadFrom(File file, ItemData.StringTable expansionTable) {
        try (Archive archive = new Archive(file)) {
            return load(archive, expansionTable);
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    /**
     * Forwards both lookups unchanged to the localized strings.
     */
    static ItemData.NameResolver toNameResolver(final LocalizedStrings strings) {
        return new ItemData.NameResolver() {
            @Override
            public String getString(int key) {
                return strings.getString(key);
            }

            @Override
            public String findStringByText(final String text) {
                return strings.findStringByText(text);
            }
        };
    }

    /**
     * Same forwarding, but StatTables expects get instead of getString.
     */
    static StatTables.StringLookup toStatResolver(final LocalizedStrings strings) {
        return new StatTables.StringLookup() {
            @Override
            public String findStringByText(final String text) {
                return strings.findStringByText(text);
            }

            @Override
            public String get(int key) {
                return strings.getString(key);
            }
        };
    }

    static ItemData.NameResolver combineResolvers(final ItemData.NameResolver a, final ItemData.NameResolver b) {
        return new ItemData.NameResolver() {
            @Override
            public String getString(int key) {
                // Both names are normalized before joining, so a result identical in both
                // languages appears once.
                return joinNames(ItemData.normalizeName(a.getString(key)), ItemData.normalizeName(b.getString(key)));
            }

            @Override
            public String findStringByText(final String h) {
                return joinNames(ItemData.normalizeName(a.findStringByText(h)), ItemData.normalizeName(b.findStringByText(h)));
            }
        };
    }

    /**
     * For example, "Sword" and "Schwert" give "Sword Schwert", while "Sword" twice gives "Sword".
     * A null first value yields the second as is, possibly null.
     */
    private static String joinNames(String first, String second) {
        if (first == null) return second;
        return second == null || second.equals(first) ? first : first + " " + second;
    }

    /** @return Namen aus uniqueitems.bin (je Datensatz 332 Bytes), {@code null} bei unpassender Größe. */
    static String[] readStringTable(byte[] data) {
        if (data == null || data.length < 4) return null;
        int expectedSize = BinaryRuleTable.readInt32(data, 0);
        // The file must be exactly a 4-byte count plus 332 bytes per record; 10 records means 3324
        // bytes. The long arithmetic keeps a huge count from overflowing, and a count of 0 also
        // returns null.
        if (expectedSize <= 0 || 4L + (long) expectedSize * 332L != data.length) return null;
        String[] result = new String[expectedSize];
        for (int i = 0; i < expectedSize; i++)
            result[i] = ItemTable.readCString(data, 4 + i * 332 + 2, 32);
        return result;
    }

    /** @return Bilddaten zur Grafik, {@code null} ohne Grafik. */
    public int[] getSpriteFrames(String baseCode) {
        // Keys are the icon names collected in load, including "invbox".
        return sprites.get(baseCode);
    }
}
