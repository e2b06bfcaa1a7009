package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;
import static com.caltania.diablo2.GameTestSetup.hex;
import static com.caltania.diablo2.GameTestSetup.run;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.GameFolderMaker;

/**
 * The overlays as the game screen drives them, from the game's start on the stand-ins: the HUD is
 * loaded from the game folder and drawn while the mod reports a state, and auto pickup orders an
 * item of the mod's state that the inventory report says fits; the info overlay, the help labels,
 * the build chooser on the skill tree and the respec by the chosen build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {RuntimeHostShadow.class, RuntimeHostOsShadow.class, GameShortPathsShadow.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudGameScreenTest {

    private ActivityController<D2GameActivity> controller;

    @After
    public void tearDown() throws Exception {
        GameTestSetup.endGame(controller);
        GameTestSetup.deleteFilesDir();
    }

    @Test
    public void hudAndPickup() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File rootfs = GameTestSetup.installGame(context);
        File gameDir = new File(rootfs, "game");
        GameFolderMaker.make(gameDir);
        File saveDir = new File(gameDir, "save");
        assertTrue(saveDir.mkdirs());
        // In a level, life 40 of 80, inventory and cube open (panel bits 1, 26); one item (id 7) on the ground.
        ByteBuffer state = ByteBuffer.allocate(105 + 24 + 6 + 13).order(ByteOrder.LITTLE_ENDIAN);
        state.putShort((short) 2).put((byte) (0x20 | 0x80)).put((byte) 0);
        state.putLong(1 << 1 | 1 << 26).putShort((short) 0).put((byte) 10).put((byte) 4).putInt(0);
        state.putShort((short) 40).putShort((short) 80);
        state.position(105);
        state.putFloat(5100f).putFloat(4800f).putShort((short) 12);
        state.position(105 + 24);
        state.put((byte) 0).put((byte) 1).putInt(7).putShort((short) 0).putShort((short) 10).putShort((short) 12)
                .put((byte) 0);
        // The inventory: a 1x1 gem with id 7, an empty grid.
        byte[] inventory = HudOverlaysTest.inventory(4, 3, new long[] {7}, new int[] {11}, new int[] {0x11});
        Files.write(new File(gameDir, "d2-scenario.txt").toPath(), ("start 2 0 0\nfigure Abc 9\n"
                + "report 4 " + hex(Arrays.copyOfRange(inventory, 8, inventory.length)) + "\n"
                + "report 1 " + hex(state.array()) + "\n"
                // the mod draws overlay layers (flag 64)
                + "report 12 4000000000000000\n").getBytes(StandardCharsets.UTF_8));

        // "Bedienhilfe in Fenstern" off at first: no "?" buttons.
        LaunchSettings.setBool(context, "windowInfo", false);
        Intent start = GameTestSetup.gameIntent(context, gameDir, saveDir);
        controller = Robolectric.buildActivity(D2GameActivity.class, start).setup();
        GameScreen game = ReflectionHelpers.getField(controller.get(), "game");
        run(() -> game.getCharacter().getGameState() != null, 60_000);
        run(() -> game.getCharacter().getInventory() != null, 30_000);
        run(() -> ReflectionHelpers.getField(game, "hud") != null, 30_000);

        // auto pickup: the mod is told to pick item 7 (order 27, id u32 after the 8-byte header)
        File record = new File(gameDir, "mod-link.txt");
        run(() -> GameTestSetup.lines(record).stream().anyMatch(l -> l.startsWith("27 ") && l.endsWith("07000000")),
                30_000);

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(GameTestSetup.lines(record).stream().noneMatch(l -> l.startsWith("33 ") && l.substring(19, 21).equals("0a")));
        LaunchSettings.setBool(context, "windowInfo", true);
        // the "?" help buttons: the cube's opens by itself; the mod gets layer 10 with the button art
        run(() -> GameTestSetup.lines(record).stream().anyMatch(l -> l.startsWith("33 ")
                && l.substring(3 + 16, 3 + 18).equals("0a") && l.contains(hex("buysellbtn".getBytes(StandardCharsets.US_ASCII)))),
                30_000);

        // the HUD: the left panel across the bottom of a 1600x1200 view (2 view pixels a game unit)
        game.layout(0, 0, 1600, 1200);
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        game.draw(new Canvas(bitmap));
        int expected;
        try (Archive archive = new Archive(gameDir)) {
            Archive.Dc6Frame panel = archive.getFrames("data\\global\\ui\\PANEL\\800ctrlpnl7.dc6")[0];
            expected = panel.pixels[26 * panel.width + (panel.width - 1 - 100)];
        }
        assertEquals(expected, bitmap.getPixel((48 + 100) * 2 + 1, (496 + 26) * 2 + 1));

        // the info overlay's button (game 400,569) switches its details row; the overlay goes to the mod as layer 0
        long t = android.os.SystemClock.uptimeMillis();
        game.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 800, 1138, 0));
        assertTrue(((HudRenderer2) ReflectionHelpers.getField(game, "infoOverlay")).isDetailsEnabled());
        run(() -> GameTestSetup.lines(record).stream().anyMatch(l -> l.startsWith("33 ") && l.substring(19, 21).equals("00")),
                30_000);
        // A sorceress with the shop and the skill tree open (panel bits 12, 4): the shop's label is the merchant's
        // text, and the chooser offers her class's builds (the skill table from the folder's skills.bin).
        byte[] shop = state.array().clone();
        shop[3] = 1;
        ByteBuffer.wrap(shop, 4, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(1 << 12 | 1 << 4);
        // (the session answers the link that reported last)
        File reply = new File(gameDir, "reply.txt");
        standin.ModLink link = new standin.ModLink(game.getCharacter().getPort(), reply, saveDir);
        link.startReceiving();
        link.send(1, shop);
        String merchant = hex("H\u00e4ndler:".getBytes(StandardCharsets.UTF_16LE));
        run(() -> GameTestSetup.lines(reply).stream().anyMatch(l -> l.startsWith("33 ") && l.contains(merchant)), 30_000);
        // the hireling's panel (bit 36): its label is the hireling's text
        ByteBuffer.wrap(shop, 4, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(1L << 36 | 1 << 4);
        link.send(1, shop);
        String hireling = hex("S\u00f6ldner:".getBytes(StandardCharsets.UTF_16LE));
        run(() -> GameTestSetup.lines(reply).stream().anyMatch(l -> l.startsWith("33 ") && l.contains(hireling)), 30_000);
        run(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30_000);
        RadioGroup builds = (RadioGroup) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        builds.check(builds.getChildAt(0).getId());
        assertEquals("feuerball", context.getSharedPreferences("builds", 0).getString("build.1.Abc", null));
        // A respec started in the settings spends her free skill point where the build and the folder's skill table
        // lead: Fire Ball (47, level 12 with Fire Bolt learned), order 36.
        LaunchSettings.setOverride(context, SkillSettings.RESPEC, 1);
        LaunchSettings.setRespecStarted(context, true);
        link.send(13, RecipesBuildTest.points(12, 0, 1, 10, 25, 1, 1, 0, 0, 0, 0, 0, 1));
        run(() -> GameTestSetup.lines(reply).stream().anyMatch(l -> l.startsWith("36 ") && l.endsWith("012f00ffff")), 30_000);

        // The stash open (bit 25) with the materials report, a monster 64 pixels right of the hero (400, 300 on the
        // game's picture), which the attack button's aim picks: the orb numbers, the ring on the target and the materials panel's button are
        // drawn while their rows are on.
        byte[] fight = new byte[state.capacity() + 13];
        System.arraycopy(state.array(), 0, fight, 0, 129);
        System.arraycopy(state.array(), 129, fight, 142, state.capacity() - 129);
        ByteBuffer.wrap(fight).order(ByteOrder.LITTLE_ENDIAN).putInt(4, 1 << 25).putShort(16, (short) 400).putShort(18, (short) 300);
        ByteBuffer.wrap(fight, 129, 13).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(4711).putShort((short) 5)
                .putShort((short) 464).putShort((short) 300).put((byte) 1).put((byte) 80);
        controller.windowFocusChanged(true);
        link.send(10, new byte[] {1 | 4, 0, 0, 1, 'r', '0', '1', ' ', 5, 0, 0, 0, 0, 0, 0, 0, 0});
        link.send(1, fight);
        run(() -> !game.getCharacter().getGameState().monsters.isEmpty() && game.getCharacter().getSkills() != null, 30_000);
        t = android.os.SystemClock.uptimeMillis();
        game.layout(0, 0, 1600, 1200);
        game.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1406, 813, 0));
        game.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1406, 813, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        Bitmap on = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        game.layout(0, 0, 1600, 1200);
        game.draw(new Canvas(on));
        for (String row : new String[] {"orbNumbers", "highlight", "materials"}) LaunchSettings.setBool(context, row, false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        Bitmap off = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        game.layout(0, 0, 1600, 1200);
        game.draw(new Canvas(off));
        // the life numbers over the left orb, the ring at game (464, 300), the button at (313, 447)
        for (int[] r : new int[][] {{100, 960, 200, 40}, {880, 552, 96, 96}, {620, 888, 80, 80}}) {
            assertTrue(Arrays.toString(r), !Bitmap.createBitmap(on, r[0], r[1], r[2], r[3])
                    .sameAs(Bitmap.createBitmap(off, r[0], r[1], r[2], r[3])));
        }
    }
}
