package com.caltania.diablo2;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The inventory part of the "would items be lost" check before the big inventory is switched
 * off: lists the characters that carry items below the four rows of the normal inventory. Items
 * are found the way {@link SaveScanner} finds stash items, by their "JM" records.
 */
public abstract class InventoryStashReader {
    /** Rows of the normal inventory; the big one holds more, which are lost without it. */
    static final int INVENTORY_ROWS = 4;

    public static final class InventoryEntry {
        public final String name;
        /** Items at least partly below the normal rows. */
        public final int items;
        public final boolean unreadable;

        InventoryEntry(String name, int items, boolean unreadable) {
            this.name = name;
            this.items = items;
            this.unreadable = unreadable;
        }
    }

    /** The characters of the target's save folder (null: the game's own) with items at risk. */
    public static List<InventoryEntry> listInventory(File gameDir, ModIds.ModEntry target) {
        File saveDir = target != null ? target.saveDir() : D2SaveFiles.findSaveDir(gameDir);
        SaveScanner.ShareTable table = target != null ? ShareTableReader.readShareTableFor(gameDir, target)
                : ShareTableReader.readShareTable(gameDir);
        List<InventoryEntry> out = new ArrayList<>();
        File[] files = saveDir.listFiles();
        if (files == null) return out;
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.toLowerCase(Locale.ROOT).endsWith(".d2s")) continue;
            int items = countItemsBelow(SaveScanner.readFileBytes(file), table);
            if (items != 0) out.add(new InventoryEntry(name.substring(0, name.length() - 4), Math.max(0, items), items < 0));
        }
        return out;
    }

    /** Inventory items reaching below the normal rows; -1 when the file is not a readable .d2s. */
    static int countItemsBelow(byte[] b, SaveScanner.ShareTable table) {
        if (b == null || b.length < 768 || readInt32LE(b, 0) != 0xaa55aa55 || readInt32LE(b, 4) != 0x60) return -1;
        // The item list starts at the first "JM" 32 bytes after the "if" of the header.
        int start = -1;
        for (int i = 765; i + 36 <= b.length; i++) {
            if (b[i] == 'i' && b[i + 1] == 'f' && b[i + 32] == 'J' && b[i + 33] == 'M') { start = i + 32; break; }
        }
        if (start < 0) return -1;
        int n = 0;
        for (int i = start + 4; i + 13 < b.length; i++) {
            if (b[i] != 'J' || b[i + 1] != 'M') continue;
            // A list header ("JM" + count, followed by the next list's mark) is no item.
            if (i + 5 < b.length && (b[i + 4] == 'J' && b[i + 5] == 'M' || b[i + 4] == 'j' && b[i + 5] == 'f'
                    || b[i + 4] == 'k' && b[i + 5] == 'f')) continue;
            long bit = (long) i * 8;
            if (SaveScanner.readBits(b, bit + 39, 1) != 1) continue;
            int version = SaveScanner.readBits(b, bit + 48, 10);
            if (version != 0 && version != 1 && version != 2 && version != 100 && version != 101) continue;
            int storage = SaveScanner.readBits(b, bit + 58, 3);
            int column = SaveScanner.readBits(b, bit + 65, 4);
            int row = SaveScanner.readBits(b, bit + 69, 4);
            int panel = SaveScanner.readBits(b, bit + 73, 3);
            // Stored (not worn or in the belt), in the inventory panel.
            if (storage != 0 || panel != 1) continue;
            int[] dims = SaveScanner.readBits(b, bit + 32, 1) == 1 ? new int[]{1, 1} : table.find(readName(b, bit + 76));
            // An item of unknown size counts at the largest size, 4 rows high.
            int height = dims != null ? dims[1] : 4;
            if (column < 10 && row < 10 && row + height > INVENTORY_ROWS) n++;
        }
        return n;
    }

    private static String readName(byte[] b, long bit) {
        if (bit + 32 > (long) b.length * 8) return null;
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int c = SaveScanner.readBits(b, bit + i * 8L, 8);
            if (c == 0x20 || c == 0) break;
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z')) return null;
            name.append((char) c);
        }
        return name.length() >= 3 ? name.toString() : null;
    }

    private static int readInt32LE(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    /** One line per character: its name and how many items would be lost, or that it is unreadable. */
    public static String describeInventory(Context context, List found) {
        StringBuilder out = new StringBuilder();
        for (Object value : found) {
            InventoryEntry entry = (InventoryEntry) value;
            if (out.length() > 0) out.append('\n');
            out.append(entry.unreadable ? context.getString(R.string.saves_unreadable, entry.name)
                    : context.getResources().getQuantityString(R.plurals.saves_inventory_items, entry.items,
                    entry.name, entry.items));
        }
        return out.toString();
    }
}
