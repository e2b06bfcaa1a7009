package com.caltania.diablo2;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Der Rezeptkatalog des Würfels: die Rezepte aus cubemain.bin und die Runenwörter aus runes.bin,
 * mit Zutaten, Ergebnis, Grafiknamen und den Texten der Eigenschaften (gems.bin, StatTables).
 *
 * <p>cubemain.bin (RecordSet): Byte 0 aktiv, 1 nur Ladder, 18 Textschlüssel der Beschreibung;
 * sieben Eingänge (Bits 0x01 = Kennung ist ein Itemtyp, sonst ein Basisitem; 0x04..0x400 = die
 * Bedingungen aus {@link ItemRules#matches}; Kennung 0xFFFF = beliebiges Item; Stufe, Art, Anzahl);
 * drei Ausgänge, der erste zählt (Art 1 = Basisitem {@code id}, 2 = das erste Eingangsitem,
 * 3 = Unikat {@code id} aus uniqueitems.bin; Qualität, Sockel, bis zu fünf Eigenschaften).
 */
public final class ItemData {

    /** Looks names up in the game's string tables. */
    public interface NameResolver {
        String getString(int key);

        String findStringByText(String text);
    }

    /** The app's own texts by key (100-104 categories, 200+i item types, 300-338 the book). */
    public interface StringTable {
        String get(int key, Object... args);
    }

    /**
     * Itemtypen (Code aus itemtypes.bin, als vier Bytes little-endian), deren Name aus den Texten
     * der App kommt: Eintrag i hat den Schlüssel 200 + i.
     */
    static final int[] itemStringIds = {
        code("weap"), code("armo"), code("helm"), code("tors"), code("shld"), code("glov"), code("boot"),
        code("belt"), code("ring"), code("amul"), code("rune"), code("gem"), code("jewl"), code("misc"),
        code("axe"), code("swor"), code("knif"), code("mace"), code("hamm"), code("club"), code("scep"),
        code("wand"), code("staf"), code("bow"), code("xbow"), code("spea"), code("pole"), code("jave"),
        code("tkni"), code("taxe"), code("h2h"), code("orb"), code("circ"), code("pelt"), code("head"),
    };

    /** Text colours of the game font by item quality (normal white, magic blue, set green, ...). */
    private static final int[] QUALITY_COLORS = {0, 0, 0, 0, 3, 2, 9, 4, 8};

    static int code(String text) {
        int v = 0;
        for (int i = 0; i < Math.min(4, text.length()); i++) v |= (text.charAt(i) & 0xFF) << (8 * i);
        return v;
    }

    /** One line of a recipe's description. */
    public static final class ItemLine {
        public final String text;
        public final boolean large;
        public final int color;

        ItemLine(String text, boolean large, int color) {
            this.text = text;
            this.large = large;
            this.color = color;
        }
    }

    /** One ingredient of a recipe. */
    public static final class ItemRequirement {
        /** Display name. */
        public final String name;
        /** Item codes that serve, or null when a type link, a group or any item decides. */
        public final String[] codes;
        public final String icon;
        public final int count;
        public final int kind;
        public final int flags;
        public final int level;
        /** itemtypes row the item must be linked to, or -1. */
        public final int linkIndex;
        /** itemtypes rows of which one must be linked (runeword bases), or empty. */
        public final int[] groups;
        private final boolean fixedName;

        ItemRequirement(String name, String[] codes, String icon, int count, int kind, int flags, int level,
                        int linkIndex, int[] groups, boolean fixedName) {
            this.name = name;
            this.codes = codes;
            this.icon = icon;
            this.count = count;
            this.kind = kind;
            this.flags = flags;
            this.level = level;
            this.linkIndex = linkIndex;
            this.groups = groups;
            this.fixedName = fixedName;
        }

        /** The single item code of this ingredient, or null. */
        public String name() {
            return codes != null && codes.length == 1 ? codes[0] : null;
        }

        public boolean isGroup() {
            return groups.length > 0;
        }

        /** The name is one of the app's own texts and is shown as it is. */
        public boolean hasFixedName() {
            return fixedName;
        }
    }

    /** One recipe of the cube, or a runeword. */
    public static final class ItemRecord {
        public final String name;
        /** Code of the resulting item, or null. */
        public final String code;
        public final String icon;
        public final String description;
        /** 0 runes, 1 gems, 2 crafted items, 3 item changes, 4 others, 5 runewords. */
        public final int category;
        /** 0 makes a material, 1 another named item, 2 nothing named (not chained). */
        public final int type;
        public final int color;
        public final boolean listed;
        public final boolean hidden;
        public final List<ItemRequirement> requirements;
        public final List<ItemLine> lines;
        private final boolean special;
        private final boolean enabled;
        final String searchKey;

        ItemRecord(String name, String code, String icon, String description, int category, int type, int color,
                   boolean listed, boolean hidden, boolean special, boolean enabled,
                   List<ItemRequirement> requirements, List<ItemLine> lines, String searchKey) {
            this.name = name;
            this.code = code;
            this.icon = icon;
            this.description = description;
            this.category = category;
            this.type = type;
            this.color = color;
            this.listed = listed;
            this.hidden = hidden;
            this.special = special;
            this.enabled = enabled;
            this.requirements = Collections.unmodifiableList(requirements);
            this.lines = Collections.unmodifiableList(lines);
            this.searchKey = searchKey;
        }

        /** Runewords: made by socketing, listed on the third tab. */
        public boolean isSpecial() {
            return special;
        }

        public boolean isDisabled() {
            return !enabled;
        }

        /** Cannot be put into the cube from the book. */
        public boolean isLocked() {
            return special || !enabled;
        }

        /** An ingredient no item can serve (flag 0x40): the recipe is not inserted. */
        public boolean hasAltArt() {
            for (ItemRequirement r : requirements) if ((r.flags & 0x40) != 0) return true;
            return false;
        }
    }

    private final List<ItemRecord> records;

    private ItemData(List<ItemRecord> records) {
        this.records = Collections.unmodifiableList(records);
    }

    public List<ItemRecord> getRecords() {
        return records;
    }

    /** Without colour codes and line breaks, trimmed; "" for null. */
    public static String formatName(String name) {
        if (name == null) return "";
        return name.replaceAll("\u00ffc.", "").replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }

    /** Lower case, without accents and colour codes, for searching; null for null. */
    public static String normalizeName(String name) {
        if (name == null) return null;
        String plain = Normalizer.normalize(formatName(name), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        plain = plain.replace("\u00df", "ss").toLowerCase(Locale.ROOT);
        return plain.isEmpty() ? null : plain;
    }

    /** Every word of the search text occurs in the recipe's names (blank text matches all). */
    public static boolean matchesSearch(ItemRecord record, String text) {
        String query = normalizeName(text);
        if (query == null) return true;
        for (String word : query.split(" ")) {
            if (!word.isEmpty() && !record.searchKey.contains(word)) return false;
        }
        return true;
    }

    /**
     * Builds the catalogue; {@code null} when the cube table or the base items are missing.
     *
     * @param searchNames further names (English and German) the search also finds
     * @param uniqueNames names of uniqueitems.bin rows, or null
     */
    public static ItemData load(RecordSet cube, ItemTable base, DataTables runesGems, StatTables stats,
                                NameResolver names, NameResolver searchNames, StringTable text,
                                String[] uniqueNames) {
        if (cube == null || base == null || names == null) return null;
        Builder b = new Builder(base, runesGems, stats, names, searchNames, text, uniqueNames);
        List<ItemRecord> out = new ArrayList<>();
        for (RecordSet.Section section : cube.getRecords()) {
            ItemRecord r = b.recipe(section);
            if (r != null) out.add(r);
        }
        if (runesGems != null) {
            for (Object unit : runesGems.getUnits()) {
                ItemRecord r = b.runeword((DataTables.MapRecord) unit);
                if (r != null) out.add(r);
            }
        }
        return new ItemData(out);
    }

    private static final class Builder {
        final ItemTable base;
        final DataTables gems;
        final StatTables stats;
        final NameResolver names;
        final NameResolver searchNames;
        final StringTable text;
        final String[] uniqueNames;

        Builder(ItemTable base, DataTables gems, StatTables stats, NameResolver names, NameResolver searchNames,
                StringTable text, String[] uniqueNames) {
            this.base = base;
            this.gems = gems;
            this.stats = stats;
            this.names = names;
            this.searchNames = searchNames;
            this.text = text;
            this.uniqueNames = uniqueNames;
        }

        String itemName(String code) {
            String n = code != null ? names.findStringByText(code) : null;
            return n != null ? formatName(n) : code;
        }

        /** The app's name of an itemtypes row, else its code. */
        String typeName(int index) {
            String code = base.getName(index);
            if (code == null) return "?";
            int packed = code(code.trim());
            for (int i = 0; i < itemStringIds.length; i++) {
                if (itemStringIds[i] == packed && text != null) {
                    String t = text.get(200 + i);
                    if (t != null && !t.isEmpty()) return t;
                }
            }
            return code.trim();
        }

        boolean isType(ItemTable.ItemRecord rec, String type) {
            return rec != null && (base.canReachName(rec.linkA, type) || base.canReachName(rec.linkB, type));
        }

        ItemRequirement ingredient(RecordSet.ItemSlot slot) {
            int flags = slot.flags & ~0x03;
            if (slot.isEmptyId()) {
                return new ItemRequirement(text != null ? text.get(200 + 13) : "?", null, "invbox",
                        slot.count, slot.kind, flags, slot.level, -1, new int[0], true);
            }
            if (slot.hasFlag(1)) {
                return new ItemRequirement(typeName(slot.id), null, null, slot.count, slot.kind, flags,
                        slot.level, slot.id, new int[0], true);
            }
            ItemTable.ItemRecord rec = base.getRecord(slot.id);
            if (rec == null) return null;
            return new ItemRequirement(itemName(rec.name), new String[] {rec.name}, emptyToNull(rec.title),
                    slot.count, slot.kind, flags, slot.level, -1, new int[0], false);
        }

        void addStatLines(List<ItemLine> lines, List entries, String prefix, int color) {
            if (stats == null || entries == null) return;
            for (Object o : entries) {
                String t = stats.describe((StatTables.Entry) o);
                if (t != null) lines.add(new ItemLine(prefix != null ? prefix + t : t, false, color));
            }
        }

        /** Socket effects of a rune or gem: weapons, helms and armour, shields. */
        void addSocketLines(List<ItemLine> lines, ItemTable.ItemRecord rec) {
            if (gems == null || rec == null) return;
            DataTables.SetRecord g = gems.getGroup(rec.index);
            if (g == null) return;
            String[] where = {typeName(typeIndex("weap")), typeName(typeIndex("helm")), typeName(typeIndex("shld"))};
            List[] parts = {g.primary, g.secondary, g.tertiary};
            for (int i = 0; i < 3; i++) addStatLines(lines, parts[i], where[i] + ": ", 5);
        }

        int typeIndex(String code) {
            for (int i = 0; ; i++) {
                String n = base.getName(i);
                if (n == null) return -1;
                if (n.trim().equals(code)) return i;
            }
        }

        ItemRecord recipe(RecordSet.Section section) {
            RecordSet.Item out = section.firstItem();
            if (out == null || section.slots.isEmpty()) return null;
            List<ItemRequirement> reqs = new ArrayList<>();
            for (RecordSet.ItemSlot slot : section.slots) {
                ItemRequirement r = ingredient(slot);
                if (r == null) return null;
                reqs.add(r);
            }
            String code = null, icon = null, name;
            ItemTable.ItemRecord rec = null;
            int category, type;
            if (out.type == 1) {
                rec = base.getRecord(out.id);
                if (rec == null) return null;
                code = rec.name;
                icon = emptyToNull(rec.title);
                name = itemName(code);
            } else if (out.type == 3 && uniqueNames != null && out.id < uniqueNames.length) {
                name = itemName(uniqueNames[out.id]);
            } else {
                ItemRequirement first = reqs.get(0);
                name = first.name;
                icon = first.icon;
            }
            if (out.rarity == 8) {
                category = 2;
            } else if (isType(rec, "rune")) {
                category = 0;
            } else if (isType(rec, "gem")) {
                category = 1;
            } else if (out.type == 2) {
                category = 3;
            } else {
                category = 4;
            }
            type = code == null || out.rarity == 8 ? 2 : category <= 1 ? 0 : 1;
            int color = out.rarity < QUALITY_COLORS.length ? QUALITY_COLORS[out.rarity] : 0;
            String description = section.descriptionKey != 0 ? formatName(names.getString(section.descriptionKey)) : null;
            if (description == null || description.isEmpty()) description = describe(reqs, name);
            List<ItemLine> lines = new ArrayList<>();
            lines.add(new ItemLine(name, true, color));
            lines.add(new ItemLine(description, false, 0));
            if (out.sockets > 0) lines.add(new ItemLine(out.sockets + " Sockel", false, 5));
            addStatLines(lines, out.affixes == null ? null : toEntries(out.affixes), null, 3);
            addSocketLines(lines, rec);
            return new ItemRecord(name, code, icon, description, category, type, color, section.enabled,
                    section.ladder, false, section.enabled, reqs, lines, searchKey(name, code, reqs, description));
        }

        List toEntries(List<RecordSet.Affix> affixes) {
            List<StatTables.Entry> entries = new ArrayList<>();
            for (RecordSet.Affix a : affixes) entries.add(new StatTables.Entry(a.affixId, a.param, a.min, a.max));
            return entries;
        }

        ItemRecord runeword(DataTables.MapRecord unit) {
            if (unit.valueIds.length == 0) return null;
            List<ItemRequirement> reqs = new ArrayList<>();
            StringBuilder sequence = new StringBuilder();
            List<Integer> groups = new ArrayList<>();
            for (int t : unit.primaryValues) if (t > 0) groups.add(t);
            StringBuilder bases = new StringBuilder();
            for (int g : groups) {
                if (bases.length() > 0) bases.append(" / ");
                bases.append(typeName(g));
            }
            int[] groupArr = new int[groups.size()];
            for (int i = 0; i < groupArr.length; i++) groupArr[i] = groups.get(i);
            if (groupArr.length > 0) {
                reqs.add(new ItemRequirement(bases.toString(), null, null, 1, 0, 0, unit.valueIds.length, -1,
                        groupArr, true));
            }
            for (int id : unit.valueIds) {
                ItemTable.ItemRecord rec = base.getRecord(id);
                if (rec == null) return null;
                String runeName = itemName(rec.name);
                if (sequence.length() > 0) sequence.append(" ");
                sequence.append(runeName);
                reqs.add(new ItemRequirement(runeName, new String[] {rec.name}, emptyToNull(rec.title), 1, 0, 0, 0,
                        -1, new int[0], false));
            }
            String key = names.findStringByText(unit.name);
            String name = key != null ? formatName(key) : unit.name;
            List<ItemLine> lines = new ArrayList<>();
            lines.add(new ItemLine(name, true, 4));
            lines.add(new ItemLine(sequence.toString(), false, 4));
            if (bases.length() > 0) lines.add(new ItemLine(bases.toString(), false, 5));
            addStatLines(lines, unit.entries, null, 3);
            String description = sequence.toString();
            return new ItemRecord(name, null, null, description, 5, 2, 4, unit.isEnabled, unit.isHidden, true,
                    unit.isEnabled, reqs, lines, searchKey(name, null, reqs, description));
        }

        static String describe(List<ItemRequirement> reqs, String result) {
            StringBuilder sb = new StringBuilder();
            for (ItemRequirement r : reqs) {
                if (sb.length() > 0) sb.append(" + ");
                if (r.count > 1) sb.append(r.count).append("x ");
                sb.append(r.name);
            }
            return sb.append(" = ").append(result).toString();
        }

        /** Display names plus the English and German names of the codes involved. */
        String searchKey(String name, String code, List<ItemRequirement> reqs, String description) {
            StringBuilder sb = new StringBuilder();
            append(sb, normalizeName(name));
            append(sb, normalizeName(description));
            appendSearchName(sb, code);
            for (ItemRequirement r : reqs) {
                append(sb, normalizeName(r.name));
                if (r.codes != null) for (String c : r.codes) appendSearchName(sb, c);
            }
            return sb.toString();
        }

        void appendSearchName(StringBuilder sb, String code) {
            if (code == null) return;
            append(sb, code.toLowerCase(Locale.ROOT));
            if (searchNames != null) append(sb, normalizeName(searchNames.findStringByText(code)));
        }

        static void append(StringBuilder sb, String part) {
            if (part != null) sb.append(part).append(" | ");
        }
    }

    static String emptyToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
