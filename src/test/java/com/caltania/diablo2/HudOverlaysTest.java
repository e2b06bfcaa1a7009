package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.BatteryManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.GameFolderMaker;

/** The in-game overlays through their real classes, on the stand-in game folder and the real mod link. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudOverlaysTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    private static File gameDir;

    @BeforeClass
    public static void makeGame() throws Exception {
        gameDir = tmp.newFolder("game");
        GameFolderMaker.make(gameDir);
    }

    @Test
    public void hudChromeIsDrawnFromTheGameData() throws Exception {
        HudRenderer hud = HudRenderer.open(gameDir);
        assertTrue(hud.hasBelt());
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        hud.drawFrame(new Canvas(bitmap), 800, 600, 1f, 0f, 0f, 50, 100);
        int expected;
        try (Archive archive = new Archive(gameDir)) {
            Archive.Dc6Frame panel = archive.getFrames("data\\global\\ui\\PANEL\\800ctrlpnl7.dc6")[0];
            // the left panel is mirrored: its pixel 100 sits at frame column 127 - 100
            expected = panel.pixels[26 * panel.width + (panel.width - 1 - 100)];
        }
        // the left panel starts at centre - 352 = 48, its top at 600 - 104; right of the life globe (53-133)
        assertEquals(expected, bitmap.getPixel(48 + 100, 496 + 26));
        assertEquals(0, bitmap.getPixel(400, 100));
        // the skill icons of the stand-in data are absent, the font is there
        assertNull(hud.getSkillIcon(0));
        assertTrue(hud.measureSmallText("Blutmoor") > 0);
    }

    /** The number box: touch +, drawn by the mod when it says it draws layers, else on Canvas. */
    @Test
    public void numberBoxStepsAndIsDrawnByTheModOrOnCanvas() throws Exception {
        List<Runnable> posted = new ArrayList<>();
        int[] invalidated = {0};
        InputBoxController controller = new InputBoxController(new InputBoxController.Host() {
            @Override public void invalidate() { invalidated[0]++; }
            @Override public void resetHold() { }
            @Override public void setImeVisible(boolean visible) { }
            @Override public void postDelayed(Runnable r, long delayMs) { posted.add(r); }
            @Override public void removeCallbacks(Runnable r) { posted.remove(r); }
        });
        int[] confirmed = {-1};
        controller.open(InputBox.createNumeric("Anzahl", "Tränke", 1, 20, 5, new InputBox.Listener() {
            @Override public void onConfirm(int value, String text) { confirmed[0] = value; }
            @Override public void cancel() { }
        }));
        // cell size 2: the 800x600 game area on a 1600x1200 view
        controller.updateLayout(new float[] {2f, 0f, 0f}, 800, 600, 0f);
        // plus sits at box left 250 + 240, box top 222 + 47, 32 square
        controller.onTouchDown((250 + 256) * 2, (222 + 63) * 2);
        controller.onTouchUp((250 + 256) * 2, (222 + 63) * 2, false);
        // OK at +14, +108, 128x35
        controller.onTouchDown((250 + 78) * 2, (222 + 125) * 2);
        controller.onTouchUp((250 + 78) * 2, (222 + 125) * 2, false);
        assertEquals(6, confirmed[0]);
        assertFalse(controller.isOpen());

        controller.open(InputBox.createNumeric("Anzahl", "Tränke", 1, 20, 5, null));
        HudRenderer hud = HudRenderer.open(gameDir);
        GameAssets skin;
        try (Archive archive = new Archive(gameDir)) {
            skin = GameAssets.create(archive, null);
        }
        assertNotNull(skin);
        try (GameSession session = new GameSession();
             DatagramSocket mod = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            session.start();
            // no layer report yet: the mod does not draw, the box goes on Canvas
            assertFalse(controller.drawLayer(session, skin, 1000));
            Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
            controller.draw(new Canvas(bitmap), hud);
            assertNotEquals(0, bitmap.getPixel((250 + 150) * 2, (222 + 20) * 2));
            assertEquals(0, bitmap.getPixel(20, 20));

            // the mod reports that it draws layers (flag 64): the box leaves as D2AC layer frames
            ByteBuffer report = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            report.put("D2AM".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) GameSession.REPORT_LAYERS);
            report.putShort((short) 1).putInt(64).putInt(0);
            mod.send(new DatagramPacket(report.array(), 16, InetAddress.getLoopbackAddress(), session.getPort()));
            long end = System.currentTimeMillis() + 30_000;
            while (!session.hasFlag(64) && System.currentTimeMillis() < end) Thread.sleep(10);
            assertTrue(controller.drawLayer(session, skin, 2000));
            mod.setSoTimeout(30_000);
            DatagramPacket frame = new DatagramPacket(new byte[512], 512);
            mod.receive(frame);
            byte[] data = frame.getData();
            assertEquals("D2AC", new String(data, 0, 4, StandardCharsets.US_ASCII));
            assertEquals(33, data[5]);
        }
    }

    /** The "?" buttons: the first visible target is picked, its tooltip goes into the layer, 10 s later it is gone. */
    @Test
    public void helpButtonsPickATargetAndItsTooltipExpires() throws Exception {
        GameAssets skin;
        try (Archive archive = new Archive(gameDir)) {
            skin = GameAssets.create(archive, null);
        }
        HoverPanel panel = new HoverPanel();
        HoverPanel.PanelState state = new HoverPanel.PanelState();
        state.inventoryOpen = true;
        state.stashOpen = true;
        assertEquals(HoverPanel.PanelTarget.CUBE, panel.pickTarget(state, t -> false, 0));
        int[] tip = new int[4];
        PacketBuilder layer = panel.buildPanel(skin, state, (t, full, dragging) -> "Würfel|öffnen", 800, 600, 100, tip);
        assertNotNull(layer);
        assertTrue(tip[2] > 0);
        // the tooltip sits above the CUBE button at 355, 406
        assertTrue(tip[1] + tip[3] <= 406);
        byte[][] frames = layer.build(9, 1, 800, 600, 1000);
        String all = new String(concat(frames), StandardCharsets.ISO_8859_1);
        assertTrue(all.contains("buysellbtn"));
        // a click on the tooltip closes it
        assertTrue(panel.handleClick(tip[0] + 1, tip[1] + 1, state, 200, tip));
        assertNull(panel.currentTarget(200));
        // a click on the INVENTORY button selects it, and it expires after 10 s
        assertTrue(panel.handleClick(726 + 10, 446 + 10, state, 300, null));
        assertEquals(HoverPanel.PanelTarget.INVENTORY, panel.currentTarget(10_299));
        assertNull(panel.currentTarget(10_300));
    }

    /** Pick and refill rules on a mod state and inventory report as GameSession keeps them. */
    @Test
    public void autoPickupPicksForTheBeltAndRefillsUntilTheBeltRefuses() throws Exception {
        try (GameSession session = new GameSession()) {
            // heal potion id 7 (kind 2, 1x1), a 2x2 gem id 8 (kind 11); belt 4 rows; heal stock 3
            byte[] report = inventory(4, 3, new long[] {7, 8}, new int[] {2, 11}, new int[] {0x11, 0x22});
            session.handleReport(report, report.length, 0);
            BlobHeader state = new BlobHeader();
            // column 0 holds a heal potion in its bottom row only
            state.beltCodes[0] = AutoPickup.next(0);
            state.beltCodes[1] = state.beltCodes[2] = state.beltCodes[3] = AutoPickup.next(1);
            state.beltCodes[5] = state.beltCodes[6] = state.beltCodes[7] = AutoPickup.next(1);
            InventoryState inv = session.getInventory();
            assertNotNull(inv);
            AutoPickup pickup = new AutoPickup();
            pickup.pickPotions = pickup.pickGems = pickup.beltRefill = true;
            assertTrue(pickup.shouldPick(state, new BlobHeader.TableEntry(7, 0, 0, 0, 0), inv));
            assertTrue(pickup.shouldPick(state, new BlobHeader.TableEntry(8, 0, 0, 0, 0), inv));
            assertFalse(pickup.shouldPick(state, new BlobHeader.TableEntry(99, 0, 0, 0, 0), inv));
            pickup.pickPotions = false;
            assertFalse(pickup.shouldPick(state, new BlobHeader.TableEntry(7, 0, 0, 0, 0), inv));

            // column 0 is short of heal potions and the stock is 3: refill it
            assertEquals(0, pickup.autoUseBelt(state, inv, 10_000));
            assertEquals(-1, pickup.autoUseBelt(state, inv, 10_500));
            // the stock did not fall: the first failure retries, the second pauses heal for 1 s
            assertEquals(0, pickup.autoUseBelt(state, inv, 10_800));
            assertEquals(-1, pickup.autoUseBelt(state, inv, 11_600));
            assertEquals(0, pickup.autoUseBelt(state, inv, 12_700));
        }
    }

    /** Cooldowns per item kind, found in the state's lists; an unexpected left-out is logged once. */
    @Test
    public void pickCooldownsAndTheLeftOutLog() {
        CooldownTracker cooldowns = new CooldownTracker();
        long until = CooldownTracker.expiryFor(2, false, 1000);
        assertEquals(4000, until);
        assertEquals(-1, CooldownTracker.expiryFor(1, false, 1000));
        assertEquals(5000, CooldownTracker.expiryFor(1, true, 1000));
        cooldowns.setExpiry(2, 42, until);
        assertTrue(cooldowns.isBlocked(2, 42, 3999));
        assertTrue(cooldowns.collectActive(3999).contains(42L));
        cooldowns.removeExpired(4000);
        assertFalse(cooldowns.isBlocked(2, 42, 4000));

        BlobHeader state = new BlobHeader();
        state.items = List.of(new BlobHeader.TableEntry(11, 3, 0, 0, 0));
        state.objects = List.of(new BlobHeader.TableEntry(12, 6, 0, 0, 0));
        assertTrue(CooldownTracker.hasItem(state, 1, 11));
        assertFalse(CooldownTracker.hasItem(state, 1, 12));
        assertTrue(CooldownTracker.hasItem(state, 5, 12));

        DropLog log = new DropLog();
        String first = log.logOnce(2, 42, 9000, 1000);
        assertNotNull(first);
        assertNull(log.logOnce(2, 42, 9500, 1000));
    }

    /** One-time task hints: one at a time, 10 s at most, 20 s apart, each shown once (kept as CSV). */
    @Test
    public void taskHintsComeOneAtATimeAndOnlyOnce() {
        TaskPlanner planner = new TaskPlanner();
        TaskPlanner.GameState s = new TaskPlanner.GameState();
        s.stableTime = 5000;
        s.takeAvailable = true;
        s.mercAvailable = true;
        planner.update(s, 100_000);
        assertEquals(TaskPlanner.Task.TAKE, planner.getCurrent());
        planner.update(s, 105_000);
        assertEquals(TaskPlanner.Task.TAKE, planner.getCurrent());
        planner.update(s, 110_000);
        assertNull(planner.getCurrent());
        planner.update(s, 129_999);
        assertNull(planner.getCurrent());
        planner.update(s, 130_000);
        assertEquals(TaskPlanner.Task.MERC, planner.getCurrent());
        assertEquals("TAKE,MERC", planner.toCsv());

        TaskPlanner next = new TaskPlanner();
        next.parseEnabled(planner.toCsv());
        next.update(s, 200_000);
        assertNull(next.getCurrent());
        // the tooltip goes into the widest free gap when the centre is taken
        assertEquals(7.5f, TaskPlanner.findFreeOffset(100, 20, 5, List.of(new float[] {30, 70})), 0f);
    }
    /** The info overlay: its numbers, the details toggle kept in the settings, the play-log line, drawn on Canvas. */
    @Test
    public void infoOverlayShowsItsNumbersAndKeepsTheDetailsToggle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        HudRenderer2 info = new HudRenderer2(context);
        info.loadSettings();
        assertEquals("Akku 90 %", info.getMetricText(2, 0, 10_000));
        info.setPendingCount(3);
        assertEquals("3 offen", info.getMetricText(3, 0, 10_000));
        // frames counted by the game screen: 90 frames in 1.5 s give 60 FPS
        assertEquals("- FPS", info.getMetricText(1, 0, 10_000));
        GameScreen.Renderer.framesShown += 90;
        assertEquals("60 FPS", info.getMetricText(1, 0, 11_500));

        assertFalse(info.isDetailsEnabled());
        info.toggleDetails();
        HudRenderer2 again = new HudRenderer2(context);
        again.loadSettings();
        assertTrue(again.isDetailsEnabled());

        File saves = tmp.newFolder("saves");
        File save = new File(saves, "Abc.d2s");
        assertTrue(save.createNewFile());
        long now = System.currentTimeMillis();
        assertTrue(save.setLastModified(now - 5 * 60_000));
        info.setLogFile(saves);
        assertEquals("Gespielt vor 5 min", info.buildLogLines(now, 10_000, true, "Abc")[0]);
        assertEquals("Kein Build gewählt", info.buildLogLines(now, 10_000, false, null)[0]);

        assertTrue(info.isActive());
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        info.draw(new Canvas(bitmap), HudRenderer.open(gameDir), 800, 600, 1f, 0f, 0f, true, false, false);
        int drawn = 0;
        for (int y = 0; y < 600; y += 2) for (int x = 0; x < 800; x += 2) if (bitmap.getPixel(x, y) != 0) drawn++;
        assertTrue(drawn > 0);
    }

    /** The hint's tooltip is drawn with the game's art in a free place, and not at all without it. */
    @Test
    public void taskHintTooltipIsDrawnWithTheHudArt() throws Exception {
        HudRenderer hud = HudRenderer.open(gameDir);
        HudRenderer[] art = {hud};
        TooltipPainter painter = new TooltipPainter(RuntimeEnvironment.getApplication(), new TooltipPainter.Source() {
            @Override public HudRenderer getSession() { return art[0]; }
            @Override public float getUiScale() { return 1f; }
            @Override public float getPadding() { return 10f; }
            @Override public List getLines() { return List.of(new float[] {250, 520}); }
            @Override public TooltipPainter.Anchor anchorOf(TaskPlanner.Task kind) { return null; }
        }, 1f);
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        assertTrue(painter.draw(new Canvas(bitmap), TaskPlanner.Task.TAKE, 800));
        // the centre (271-529) is taken by [250, 520]: the 258-wide tooltip fits only the gap 520-792
        assertTrue(painter.contains(600, 30));
        assertFalse(painter.contains(400, 30));
        assertNotEquals(0, bitmap.getPixel(600, 30));
        art[0] = null;
        assertFalse(painter.draw(new Canvas(bitmap), TaskPlanner.Task.TAKE, 800));
        assertFalse(painter.contains(600, 30));
    }

    /** An inventory report (type 4) with the given belt rows, heal stock and 1-cell-per-nibble items. */
    static byte[] inventory(int beltRows, int healStock, long[] ids, int[] kinds, int[] cells) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'D', '2', 'A', 'M', 1, 4, 0, 0});
        out.write(0x02); // belt can be filled
        out.write(30); // level
        out.write(beltRows);
        out.writeBytes(new byte[] {0, (byte) healStock, 0, 0, 0, 0}); // heal stock, no mana, no rejuvenation
        out.writeBytes(new byte[] {(byte) 0xFF, 0, (byte) 0xFF, 0});
        out.writeBytes(new byte[5]); // experience = free grid
        out.write(ids.length);
        for (int i = 0; i < ids.length; i++) {
            ByteBuffer b = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt((int) ids[i]).put("item".getBytes(StandardCharsets.US_ASCII));
            b.put((byte) kinds[i]).put((byte) 0).put((byte) 2).put((byte) 1).put((byte) 28);
            b.putShort((short) 28).put((byte) cells[i]).putShort((short) 0).put((byte) 0);
            out.writeBytes(b.array());
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
