package com.caltania.diablo2;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Item sizes for the save scan: the game's item tables (armor, weapons, misc .bin records) read
 * from the game folder's MPQs, or a mod's own tables laid over them, and the report of the saves
 * whose stash pages would not fit.
 */
public abstract class ShareTableReader {
    /** The item tables whose records carry a code and a width and height. */
    static final String[] ITEM_TABLES = {"armor.bin", "weapons.bin", "misc.bin"};

    /** The game's own sizes; an unreadable game folder gives an empty table. */
    public static SaveScanner.ShareTable readShareTable(File gameDir) {
        return SaveScanner.ShareTable.fromBuffers(readGameTables(gameDir).toArray(new byte[0][]));
    }

    /** A mod's sizes: its own tables (unpacked files, then its cache) win over the game's. */
    public static SaveScanner.ShareTable readShareTableFor(File gameDir, ModIds.ModEntry mod) {
        List<byte[]> buffers = new ArrayList<>();
        for (File dir : new File[]{mod.filesDir(), mod.cacheDir()}) {
            for (String name : ITEM_TABLES) buffers.add(readModTable(new File(dir, "data/global/excel"), name));
        }
        buffers.addAll(readGameTables(gameDir));
        return SaveScanner.ShareTable.fromBuffers(buffers.toArray(new byte[0][]));
    }

    private static List<byte[]> readGameTables(File gameDir) {
        List<byte[]> buffers = new ArrayList<>();
        try (Archive archive = new Archive(gameDir)) {
            for (String name : ITEM_TABLES) buffers.add(archive.readFile("data\\global\\excel\\" + name));
        } catch (IOException noArchives) {
            // Without MPQs every size is unknown, and the scan takes the largest size instead.
        }
        return buffers;
    }

    /** A table file of a mod folder, its name matched in any case; null when absent. */
    private static byte[] readModTable(File dir, String name) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File file : files) {
            if (!file.isFile() || !file.getName().equalsIgnoreCase(name)) continue;
            try {
                return Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /** One line per save of {@link SaveScanner#listSaves}: its name and the stash pages at risk, if any. */
    public static String describeShareTables(Context context, List found) {
        StringBuilder out = new StringBuilder();
        for (Object value : found) {
            SaveScanner.SaveEntry entry = (SaveScanner.SaveEntry) value;
            String name = entry.name != null ? entry.name
                    : context.getString(entry.hardcore ? R.string.saves_shared_stash_hc : R.string.saves_shared_stash);
            if (out.length() > 0) out.append('\n');
            StringBuilder pages = new StringBuilder();
            for (Object page : entry.pages) {
                if (pages.length() > 0) pages.append(", ");
                pages.append(page);
            }
            // The character's own chest has no page number: the name alone.
            out.append(entry.unreadable ? context.getString(R.string.saves_unreadable, name)
                    : pages.length() == 0 ? name : context.getString(R.string.saves_stash_pages, name, pages.toString()));
        }
        return out.toString();
    }
}
