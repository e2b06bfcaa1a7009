package com.caltania.diablo2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.GameFolderMaker;

/** The recipe catalogue from the stand-in folder's cubemain.bin/runes.bin, and what the book offers for an inventory. */
public class RecipesCatalogueTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final ItemData.StringTable TEXT = (key, args) -> "T" + key;

    private ItemDatabase load() throws Exception {
        File dir = tmp.newFolder("game");
        GameFolderMaker.make(dir);
        ItemDatabase db = ItemDatabase.loadFrom(dir, TEXT);
        assertNotNull(db);
        return db;
    }

    private static ItemData.ItemRecord find(ItemDatabase db, String name) {
        for (ItemData.ItemRecord r : db.tables.getRecords()) if (r.name.equals(name)) return r;
        throw new AssertionError(name);
    }

    /** A cube entry (category 3) as the mod reports it. */
    private static ItemRules.Item cube(int id, String code, int x, int y) {
        return new ItemRules.Item(id, code, 2, 0, 3, x, y, 1, 1, 0, 0, -1, -1);
    }

    @Test
    public void catalogueIsBuiltFromTheGameTables() throws Exception {
        ItemDatabase db = load();
        assertEquals(8, db.tables.getRecords().size());
        ItemData.ItemRecord eld = find(db, "Eld-Rune");
        assertEquals("r02", eld.code);
        assertEquals("invr02", eld.icon);
        assertEquals(0, eld.category);
        assertEquals(0, eld.type);
        ItemData.ItemRequirement el = eld.requirements.get(0);
        assertEquals("r01", el.name());
        assertEquals("El-Rune", el.name);
        assertEquals(3, el.count);
        // socket effects from gems.bin, texts from itemstatcost.bin through the game's strings
        assertEquals("T200: +15% Erh\u00f6hter Schaden", eld.lines.get(2).text);
        ItemData.ItemRecord axe = find(db, "Handaxt");
        assertEquals(2, axe.category);
        assertEquals(3, axe.requirements.size());
        assertEquals("+5-10 zu St\u00e4rke", axe.lines.get(2).text);
        // the socket recipe takes a normal helm without sockets: a type link with its conditions
        ItemData.ItemRequirement helm = find(db, "T202").requirements.get(0);
        assertEquals(6, helm.linkIndex);
        assertNull(helm.name());
        assertEquals(0x104, helm.flags);
        assertFalse(find(db, "Splittriger Rubin").listed);
        ItemData.ItemRecord steel = find(db, "Stahl");
        assertTrue(steel.isSpecial() && steel.hidden && steel.isLocked());
        assertEquals(2, steel.requirements.get(0).level);
        assertTrue(steel.requirements.get(0).isGroup());
        // the item graphics the book draws come along
        assertNotNull(db.getSpriteFrames("invr01"));
        // German and English names are searched, without accents
        assertTrue(ItemData.matchesSearch(eld, "el rune"));
        assertTrue(ItemData.matchesSearch(axe, "hand axe"));
        assertTrue(ItemData.matchesSearch(axe, "SPLITTRIGER  rubin"));
        assertFalse(ItemData.matchesSearch(eld, "amethyst"));
    }

    @Test
    public void missingCubeTableGivesNoBook() throws Exception {
        File dir = tmp.newFolder("only-exp");
        GameFolderMaker.make(dir);
        assertTrue(new File(dir, "d2data.mpq").delete());
        assertNull(ItemDatabase.loadFrom(dir, TEXT));
    }

    @Test
    public void bookListsWhatCanBeMadeAndNamesWhatIsMissing() throws Exception {
        ItemDatabase db = load();
        List<ItemRules.Item> items = new ArrayList<>();
        items.add(cube(11, "r01", 0, 0));
        items.add(cube(12, "r01", 1, 0));
        items.add(cube(13, "r01", 2, 0));
        Map<String, Integer> stash = new HashMap<>();
        stash.put("r01", 6);
        TradeScreen book = new TradeScreen(db.tables, TEXT, name -> db.getSpriteFrames(name));
        book.setRules(new ItemRules(items, stash, db.baseItems, null), true);
        book.show();
        List visible = book.getVisibleItems();
        // Eld from the three in the cube (4), Tir after making Eld from nine El (2), the amethyst
        // short of one material (1); Heimlichkeit lacks Tir and a base (not listed)
        assertEquals(3, visible.size());
        ItemData.ItemRecord eld = (ItemData.ItemRecord) visible.get(0);
        assertEquals("Eld-Rune", eld.name);
        assertEquals(4, book.getRules().getResult(eld).status);
        ItemData.ItemRecord tir = (ItemData.ItemRecord) visible.get(1);
        ItemRules.MatchResult chain = book.getRules().getResult(tir);
        assertEquals(2, chain.status);
        assertEquals("r01", chain.transmuteName);
        assertEquals(9, chain.transmuteSize);
        assertArrayEquals(new int[] {3, 1, 2}, book.countItems());

        // one El short and nothing in the stash: the book names the missing material
        items.remove(2);
        PlacementSolver.PlacementResult none = PlacementSolver.solvePlacement(eld,
                new ItemRules(items, new HashMap<>(), db.baseItems, null), 10, 4);
        assertEquals(2, none.status);
        assertEquals(1, none.count);
    }

    @Test
    public void searchAndFilterNarrowTheList() throws Exception {
        ItemDatabase db = load();
        TradeScreen book = new TradeScreen(db.tables, TEXT, name -> db.getSpriteFrames(name));
        book.setRules(new ItemRules(null, null, db.baseItems), false);
        book.show();
        book.handleKey(11); // second tab: by category
        book.setSearchText("rubin");
        List found = book.getVisibleItems();
        assertEquals(2, found.size()); // the crafted axe and the disabled ruby recipe
        book.setSearchText("");
        book.openWith("r01");
        // first tab: only what is within reach (El alone is one material short of Eld)
        assertEquals(1, book.getVisibleItems().size());
        book.handleKey(11);
        List uses = book.getVisibleItems();
        for (Object o : uses) {
            boolean usesEl = false;
            for (ItemData.ItemRequirement q : ((ItemData.ItemRecord) o).requirements) usesEl |= "r01".equals(q.name());
            assertTrue(usesEl);
        }
        assertEquals(2, uses.size()); // Eld and the axe; runewords stay on their own tab
        book.handleKey(12); // runewords: the ladder-only one is locked and last
        List words = book.getVisibleItems();
        assertEquals("Stahl", ((ItemData.ItemRecord) words.get(words.size() - 1)).name);
    }
}
