package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The "would items be lost" check before the big stash or the big inventory is switched off. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SavesDryRunTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    private static void bits(byte[] b, long bit, int n, int v) {
        for (int i = 0; i < n; i++) {
            long p = bit + i;
            if (((v >> i) & 1) != 0) b[(int) (p >> 3)] |= (byte) (1 << (p & 7));
        }
    }

    /** One 16-byte item record: panel 1 inventory, 5 stash; a null code makes it a 1x1 item. */
    private static byte[] item(int panel, int x, int y, String code) {
        byte[] b = new byte[16];
        b[0] = 'J';
        b[1] = 'M';
        bits(b, 32, 1, code == null ? 1 : 0);
        bits(b, 39, 1, 1);
        bits(b, 48, 10, 101);
        bits(b, 65, 4, x);
        bits(b, 69, 4, y);
        bits(b, 73, 3, panel);
        if (code != null) for (int i = 0; i < 4; i++) bits(b, 76 + 8 * i, 8, i < code.length() ? code.charAt(i) : ' ');
        return b;
    }

    /** A .d2s with the item list after the header's "if" mark. */
    private static byte[] save(int flags, byte[]... items) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = new byte[800];
        head[0] = 0x55; head[1] = (byte) 0xAA; head[2] = 0x55; head[3] = (byte) 0xAA;
        head[4] = 0x60;
        head[0x24] = (byte) flags;
        head[765] = 'i';
        head[766] = 'f';
        head[797] = 'J';
        head[798] = 'M';
        out.write(head);
        out.write(new byte[]{(byte) items.length, 0});
        out.write(new byte[]{0, 0});
        for (byte[] item : items) out.write(item);
        out.write(new byte[]{'j', 'f', 0, 0});
        return out.toByteArray();
    }

    /** An item table: a count, then 424-byte records (code at 0x80, width and height at 0x10F/0x110). */
    private static byte[] table(String code, int w, int h) {
        byte[] b = new byte[4 + 424];
        b[0] = 1;
        for (int i = 0; i < code.length(); i++) b[0x84 + i] = (byte) code.charAt(i);
        b[0x113] = (byte) w;
        b[0x114] = (byte) h;
        return b;
    }

    @Test
    public void listsCharactersWhoseItemsWouldNotFit() throws Exception {
        File game = tmp.newFolder("game");
        File saves = D2SaveFiles.findSaveDir(game);
        saves.mkdirs();
        // Classic character: a stash item in row 5 lies outside the small 6x4 chest.
        Files.write(new File(saves, "Hero.d2s").toPath(), save(0, item(5, 0, 5, null), item(1, 0, 1, null)));
        // Inventory item in row 6 is lost without the big inventory; one in row 2 stays.
        Files.write(new File(saves, "Pack.d2s").toPath(), save(0x20, item(1, 3, 6, null), item(1, 0, 2, null)));
        Files.write(new File(saves, "Fine.d2s").toPath(), save(0x20, item(5, 1, 1, null)));

        List stash = SaveScanner.listSaves(saves, ShareTableReader.readShareTable(game), false);
        assertEquals(1, stash.size());
        assertEquals("Hero", ((SaveScanner.SaveEntry) stash.get(0)).name);
        // The own chest has no page: the name alone.
        assertEquals("Hero", ShareTableReader.describeShareTables(context, stash));

        List inventory = InventoryStashReader.listInventory(game, null);
        assertEquals(1, inventory.size());
        assertEquals("Pack: 1 Gegenstand unterhalb der vierten Inventarreihe",
                InventoryStashReader.describeInventory(context, inventory));
    }

    @Test
    public void takesItemSizesFromTheModsOwnTables() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("data/global/excel/misc.bin"));
            out.write(table("abc", 2, 3));
        }
        ModIds.ModEntry mod = StoragePaths.importArchive(new ByteArrayInputStream(zip.toByteArray()), "Sizes.zip",
                (phase, done, total) -> { });
        File game = tmp.newFolder("game");
        // A 2x3 "abc" from row 1 ends in row 3 and fits; unknown, it would count as 4 rows high.
        Files.write(new File(mod.saveDir(), "Mule.d2s").toPath(), save(0x20, item(1, 0, 1, "abc")));
        assertTrue(InventoryStashReader.listInventory(game, mod).isEmpty());
        Files.write(new File(mod.saveDir(), "Mule.d2s").toPath(), save(0x20, item(1, 0, 1, "xyz")));
        assertEquals(1, InventoryStashReader.listInventory(game, mod).size());
    }
}
