package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The materials panel: the grid of the mod's materials report, a tap takes one, the long-press popup 3 or all. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecipesMaterialsPanelTest {

    /** A type-10 report: flags, the materials {code, stock, convertible}, then panel x/y, item id, class. */
    static SkillGrid.Snapshot report(int flags, int itemId, long now, Object... materials) {
        int count = materials.length / 3;
        byte[] b = new byte[12 + count * 7 + 6];
        b[5] = 10;
        b[8] = (byte) flags;
        b[11] = (byte) count;
        for (int i = 0; i < count; i++) {
            int at = 12 + i * 7;
            byte[] code = ((String) materials[i * 3] + " ").getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(code, 0, b, at, 4);
            int stock = (Integer) materials[i * 3 + 1];
            b[at + 4] = (byte) stock;
            b[at + 5] = (byte) (stock >> 8);
            b[at + 6] = (byte) (int) (Integer) materials[i * 3 + 2];
        }
        int tail = 12 + count * 7;
        b[tail] = 100; // panel x offset
        b[tail + 4] = (byte) itemId;
        return SkillGrid.parseSnapshot(b, b.length, now);
    }

    static final class Host implements MaterialsPanel.Host {
        final List<int[]> sent = new ArrayList<>();
        final List<String> messages = new ArrayList<>();
        Runnable delayed;

        @Override public void showMessage(String text) { messages.add(text); }
        @Override public void setCursorText(String text) { }
        @Override public void refresh() { }
        @Override public void postDelayed(Runnable action, long delay) { delayed = action; }
        @Override public void removeCallbacks(Runnable action) { if (delayed == action) delayed = null; }
        @Override public void sendCraft(int slot, int recipe, int charges) { sent.add(new int[] {slot, recipe, charges}); }
        @Override public boolean isReady() { return true; }
        @Override public boolean isBusy() { return false; }
        @Override public void requestOpen() { }
        @Override public void useItem(int key) { }
        @Override public String getItemName(int key) { return null; }
        @Override public boolean hasItemOnCursor() { return false; }
        @Override public String getString(int id, Object... args) { return "s" + id; }
    }

    private static void tap(MaterialsPanel p, float x, float y) {
        p.onPress(x, y);
        p.onRelease(x, y, false);
    }

    @Test
    public void takesOneThreeOrAllOfAMaterial() {
        Host host = new Host();
        MaterialsPanel panel = new MaterialsPanel(host);
        long now = 10_000;
        SkillGrid.Snapshot snap = report(1 | 4, 0, now, "r01", 5, 1, "gcv", 2, 0);
        // the game's state flags: bit 25 = the stash is open
        panel.setGrid(snap, new float[] {1f, 0f, 0f}, 800, 600, 1L << 25);
        panel.update(snap, true, now);
        // the OK button opens the grid
        tap(panel, 100 + 320, 450);
        assertTrue(panel.isInteractive(true, now));
        // a tap on the El cell (grid 154/142, shifted by the panel's 100) takes one
        tap(panel, 100 + 160, 150);
        panel.update(snap, true, now);
        assertEquals(1, host.sent.size());
        assertEquals("[2, 0, 1]", java.util.Arrays.toString(host.sent.get(0)));
        // the mod reports the move done (another item id): the next order may start
        SkillGrid.Snapshot after = report(1 | 4, 1, now + 100, "r01", 4, 1, "gcv", 2, 0);
        panel.update(after, true, now + 100);

        // a long press opens the 1/3/all popup beside the cell, a tap on "all" takes all (amount 0)
        panel.onPress(100 + 160, 150);
        host.delayed.run();
        panel.onRelease(100 + 160, 150, false);
        tap(panel, 100 + 186 + 2 * 38 + 10, 150);
        panel.update(after, true, now + 200);
        assertEquals("[2, 0, 0]", java.util.Arrays.toString(host.sent.get(1)));
        SkillGrid.Snapshot later = report(1 | 4, 2, now + 300, "r01", 0, 0, "gcv", 2, 0);
        panel.update(later, true, now + 300);

        // "3" is offered only for a stock of three or more: the amethyst (2) gets nothing from it
        int gcv = SkillGrid.indexOfName("gcv");
        int[] cell = SkillGrid.gridPosition(gcv);
        tap(panel, 100 + 250, 110); // the second tab
        float cx = 100 + 154 + cell[0] * 30 + 5, cy = 142 + cell[1] * 30 + 5;
        panel.onPress(cx, cy);
        host.delayed.run();
        panel.onRelease(cx, cy, false);
        int[] pop = SkillGrid.cellPosition(gcv);
        tap(panel, 100 + pop[0] + 38 + 10, pop[1] + 5);
        panel.update(later, true, now + 400);
        assertEquals(2, host.sent.size());
    }

    @Test
    public void withoutTheStashOpenThePanelStaysHiddenAndDropsOrders() {
        Host host = new Host();
        MaterialsPanel panel = new MaterialsPanel(host);
        long now = 10_000;
        SkillGrid.Snapshot snap = report(1 | 4, 0, now, "r01", 5, 1);
        panel.setGrid(snap, new float[] {1f, 0f, 0f}, 800, 600, 0L);
        tap(panel, 100 + 320, 450);
        assertTrue(!panel.isInteractive(true, now));
        assertNull(panel.getActionRect(true, now));
        // a report older than 3 s also hides it
        panel.setGrid(snap, new float[] {1f, 0f, 0f}, 800, 600, 1L << 25);
        assertNull(panel.getActionRect(true, now + 3_000));
    }
}
