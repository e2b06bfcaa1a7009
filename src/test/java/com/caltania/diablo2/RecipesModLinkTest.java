package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GameFolderMaker;
import standin.ModLink;

/**
 * The recipe book over the mod link: the stand-in mod reports the cube contents and the materials,
 * the book picks a recipe, and the move into the cube (or the withdrawal from the materials) goes
 * back to the mod as an order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecipesModLinkTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private GameSession session;

    @After
    public void tearDown() {
        if (session != null) session.close();
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue("condition not met within 5 s", condition.getAsBoolean());
    }

    /** An items report body: no 11-byte records, then 16-byte entries (id, code, kind, flags, category, x, y, size). */
    private static byte[] itemsBody(Object... entries) {
        int n = entries.length / 4;
        byte[] b = new byte[47 + 1 + 5 + 1 + n * 16];
        b[47 + 6] = (byte) n;
        for (int i = 0; i < n; i++) {
            int at = 54 + i * 16;
            int id = (Integer) entries[i * 4];
            b[at] = (byte) id;
            byte[] code = ((String) entries[i * 4 + 1] + "    ").getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(code, 0, b, at + 4, 4);
            b[at + 9] = 2;
            b[at + 11] = (byte) (int) (Integer) entries[i * 4 + 2];
            b[at + 13] = (byte) (int) (Integer) entries[i * 4 + 3];
            b[at + 15] = 0x11;
        }
        return b;
    }

    /** A materials report body (type 10 from byte 8): flags, then code, stock, convertible; then the panel tail. */
    private static byte[] materialsBody(String code, int stock) {
        byte[] b = new byte[4 + 7 + 6];
        b[0] = 1 | 4;
        b[3] = 1;
        System.arraycopy((code + " ").getBytes(StandardCharsets.ISO_8859_1), 0, b, 4, 4);
        b[8] = (byte) stock;
        return b;
    }

    @Test
    public void recipeMaterialsGoIntoTheCubeOrAreFetchedFirst() throws Exception {
        File game = tmp.newFolder("game");
        GameFolderMaker.make(game);
        ItemDatabase db = ItemDatabase.loadFrom(game, (key, args) -> "T" + key);
        assertNotNull(db);
        session = new GameSession();
        session.start();
        File record = new File(tmp.getRoot(), "orders.txt");
        ModLink mod = new ModLink(session.getPort(), record, tmp.newFolder("save"));
        mod.startReceiving();
        // two El in the cube (category 3), one in the inventory (category 0); four more in the materials
        File scenario = new File(tmp.getRoot(), "scenario.txt");
        Files.write(scenario.toPath(), ("report 5 " + hex(itemsBody(21, "r01", 3, 0, 22, "r01", 3, 1, 23, "r01", 0, 0))
                + "\nreport 10 " + hex(materialsBody("r01", 4)) + "\n").getBytes(StandardCharsets.UTF_8));
        mod.play(scenario);
        await(() -> session.getRecipeData() != null && session.getSkills() != null);

        byte[] data = session.getRecipeData();
        List<ItemRules.Item> items = ItemRules.parseEntries(data, data.length);
        assertEquals(3, items.size());
        SkillGrid.Snapshot stock = session.getSkills();
        Map<String, Integer> pool = new HashMap<>();
        for (int i = 0; i < SkillGrid.SKILL_COUNT; i++) if (stock.points[i] > 0) pool.put(SkillGrid.skillName(i), stock.points[i]);
        ItemRules rules = new ItemRules(items, pool, db.baseItems, null);
        ItemData.ItemRecord eld = db.tables.getRecords().get(0);
        assertEquals("r02", eld.code);
        assertEquals(4, rules.getResult(eld).status);

        PlacementSolver.PlacementResult place = PlacementSolver.solvePlacement(eld, rules, 10, 4);
        assertEquals(0, place.status);
        assertTrue(session.setFetchSlots(place.slots));

        // with only the two in the cube, the third El comes out of the materials first
        ItemRules fewer = new ItemRules(items.subList(0, 2), pool, db.baseItems, null);
        PlacementSolver.PlacementResult fetch = PlacementSolver.solvePlacement(eld, fewer, 10, 4);
        assertEquals(7, fetch.status);
        int material = SkillGrid.indexOfName("r01");
        assertTrue(session.queueFetch(2, material, fetch.usedCounts.get("r01")));

        await(() -> {
            try {
                return Files.readAllLines(record.toPath()).size() >= 2;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        List<String> orders = Files.readAllLines(record.toPath());
        assertEquals(GameSession.CMD_FETCH_SLOTS + " 44324143" + "01200000"
                + hex(PlacementSolver.encodeHeader(place.slots, 0)), orders.get(0));
        assertEquals(GameSession.CMD_MATERIALS + " 44324143" + "01210000" + "02000100", orders.get(1));
    }
}
