package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The catalogue rules the settings page is drawn from: search, column split, row counts, placement. */
public class SettingsCatalogRulesTest {
    private static final SettingsCatalog.StringResolver KEYS = key -> key;

    private static List<String> hitKeys(String query) {
        List<String> keys = new ArrayList<>();
        for (SettingsCatalog.SearchHit hit : SettingsCatalog.search(query, SettingsCatalog.buildAllItems(KEYS), KEYS)) {
            keys.add(SettingsCatalog.itemKey(hit.item));
        }
        return keys;
    }

    @Test
    public void searchMatchesWordStartsOfEveryWordAndFoldsUmlauts() {
        assertTrue(hitKeys("zie").contains("aimAssist"));
        // "hilfe" starts no word of the aim rows: "zielhilfe" only contains it.
        assertFalse(hitKeys("hilfe").contains("aimAssist"));
        assertTrue(hitKeys("hilfe").contains("intro"));
        // Every word must match.
        assertEquals(List.of("aimBlind"), hitKeys("toter winkel"));
        // "Tränke" is folded to "traenke", the potion group's key.
        assertTrue(hitKeys("Tränke").contains("potions"));
        assertTrue(hitKeys("  ").isEmpty());
        assertTrue(hitKeys(null).isEmpty());
    }

    @Test
    public void searchHitsFollowTheGroupOrder() {
        List<SettingsCatalog.SearchHit> hits = SettingsCatalog.search("gold",
                SettingsCatalog.buildAllItems(KEYS), KEYS);
        assertTrue(hits.size() > 3);
        int last = -1;
        for (SettingsCatalog.SearchHit hit : hits) {
            int index = SettingsCatalog.groupKeys.indexOf(hit.groupKey);
            assertTrue(hit.groupKey + " after group " + last, index >= last);
            last = index;
        }
    }

    @Test
    public void bestSplitGivesTheFirstColumnTheExtraHeight() {
        assertEquals(0, SettingsCatalog.bestSplit(new int[0]));
        assertEquals(1, SettingsCatalog.bestSplit(new int[]{5}));
        assertEquals(2, SettingsCatalog.bestSplit(new int[]{2, 2, 2}));
        assertEquals(2, SettingsCatalog.bestSplit(new int[]{3, 1, 1, 3}));
        assertEquals(2, SettingsCatalog.bestSplit(new int[]{1, 1, 10}));
    }

    @Test
    public void everyRowIsPlacedAndCountsItsLines() {
        for (SettingsCatalog.SettingsItem item : SettingsCatalog.buildAllItems(KEYS)) {
            assertNotNull(SettingsCatalog.itemKey(item) + " has no group",
                    SettingsCatalog.groupOf(SettingsCatalog.itemKey(item)));
            switch (item.kind) {
                case PINS:
                case TRIGGERS:
                    assertEquals(0, item.options.length % 2);
                    break;
                default:
                    break;
            }
        }
        for (SettingsCatalog.SettingsItem item : SettingsCatalog.buildItems()) {
            if ("menuPinned".equals(item.key)) assertEquals(8, SettingsCatalog.rowCount(item));
            if ("hud".equals(item.key)) assertEquals(3, SettingsCatalog.rowCount(item));
            if ("aimRange".equals(item.key)) assertEquals(2, SettingsCatalog.rowCount(item));
            if ("padMap".equals(item.key)) {
                assertEquals(3 + GamepadMapper.BUTTON_ORDER.length, SettingsCatalog.rowCount(item));
            }
            if ("report".equals(item.buttonKey)) {
                assertFalse(SettingsCatalog.isAvailableFor(item, true));
                assertTrue(SettingsCatalog.isAvailableFor(item, false));
            }
        }
    }
}
