package com.caltania.diablo2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.caltania.diablo2.GameTestSetup.findText;
import static com.caltania.diablo2.GameTestSetup.hex;
import static com.caltania.diablo2.GameTestSetup.run;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The idle mode from the game screen's menu: the guest runs the game stand-in, whose mod reports a
 * level with a monster next to the hero; the menu entry starts the idle mode, which fights, and the
 * key it holds and its taps on the touch controls (scaled to an 800x400 screen) reach the game as
 * input through the app's X server; the player's attack and "Aktion" buttons press where the aim's ring shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h400dp-land-mdpi",
        shadows = {RuntimeHostShadow.class, RuntimeHostOsShadow.class, GameShortPathsShadow.class})
public class AssistGameScreenTest {
    /** The menu's entries are looked up as TextViews. */
    @Rule public final GameTestSetup.PlainLook plainLook = new GameTestSetup.PlainLook();
    private ActivityController<D2GameActivity> controller;
    private File gameDir;

    @After
    public void tearDown() throws Exception {
        GameTestSetup.endGame(controller);
        GameTestSetup.deleteFilesDir();
    }

    private List<String> lines(String name) {
        return GameTestSetup.lines(new File(gameDir, name));
    }

    /** Waits for the X event the game's window got, at a place of the 800x400 X screen. */
    private void input(String event, String at) throws InterruptedException {
        run(() -> lines("game-input.txt").stream().anyMatch(l -> l.startsWith(event) && l.endsWith(" at " + at)), 30_000);
    }

    /** The game screen on the stand-ins, its mod playing the scenario; the game's window is shown. */
    private GameScreen play(String scenario) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        gameDir = new File(GameTestSetup.installGame(context), "game");
        File saveDir = new File(gameDir, "save");
        assertTrue(saveDir.mkdirs());
        Files.write(new File(gameDir, "d2-scenario.txt").toPath(), scenario.getBytes(StandardCharsets.UTF_8));
        Intent start = GameTestSetup.gameIntent(context, gameDir, saveDir).putExtra("d2_launch", true);
        controller = Robolectric.buildActivity(D2GameActivity.class, start).setup();
        app.archive.OverlayController session = ReflectionHelpers.getField(controller.get(), "session");
        run(() -> session.getStatusText().getVisibility() != View.VISIBLE, 60_000);
        return ReflectionHelpers.getField(controller.get(), "game");
    }

    @Test
    public void theMenuStartsTheIdleModeWhichFightsThroughTheGamesInput() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The mod keeps reporting: a fresh state record (area 2, single player, hero at 20,20 on screen 400,300,
        // a monster right next to him) and room twice a second for 40 s, then life 10 of 50 with 3 portals.
        StringBuilder scenario = new StringBuilder("start 2 0 0\nfigure Abc 9\n");
        for (int i = 0; i < 320; i++) {
            scenario.append("report 3 ").append(hex(AssistIdleTest.targetsBody())).append('\n')
                    .append("report 1 ").append(hex(i < 80 ? AssistIdleTest.stateBody(416, 308)
                            : AssistIdleTest.stateBody(416, 308, 10, 3))).append('\n').append("wait 500\n");
        }
        GameScreen game = play(scenario.toString());
        File saveDir = new File(gameDir, "save");
        IdleController idle = ReflectionHelpers.getField(game, "idle");
        run(() -> game.getCharacter().isReady() && game.getCharacter().getTargetsPacket() != null, 30_000);
        // The save tells softcore.
        game.getCharacter().requestSave();
        run(() -> new File(saveDir, "Abc.d2s").exists(), 30_000);

        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        TextView idleEntry = findText(menu.getWindow().getDecorView(), context.getString(R.string.d2_menu_idle));
        assertNotNull("the menu has the idle entry", idleEntry);
        idleEntry.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The mod is told the hero is automated, the idle mode becomes active and attacks.
        run(() -> lines("mod-link.txt").contains("40 443241430128000001"), 30_000);
        run(() -> idle.getState() == IdleController.State.ACTIVE, 30_000);
        // Fighting, the bot holds the left Shift (attack in place): the key reaches the game's window.
        run(() -> lines("game-input.txt").stream().anyMatch(l -> l.startsWith("event 2 detail 50 ")), 30_000);
        assertTrue(((app.assist.Navigator) ReflectionHelpers.getField(idle, "level")).navText,
                ((app.assist.Navigator) ReflectionHelpers.getField(idle, "level")).navText.startsWith("Kampf gegen 77"));
        // Its finger on the attack button presses the left mouse button in the game, on the monster (aim assist):
        // the game's picture fills the 800x400 X screen's height, so 416,308 of the picture is at 411,205.
        input("event 4 detail 1 ", "411,205");

        // Low life: the town trip taps the portal button, which picks the portal book as the right skill (game
        // command 13, skill 220) and right-clicks at the hero.
        // A town trip starts a minute into the game at the earliest: the clock runs ahead in steps that keep the
        // mod's reports fresh.
        for (int i = 0; i < 14; i++) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
            Thread.sleep(600);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        run(() -> idle.getState() == IdleController.State.RETREAT, 60_000);
        run(() -> lines("mod-link.txt").stream().anyMatch(l -> l.startsWith("35 ") && l.endsWith("0d000000dc00000000000000")), 30_000);
        run(() -> lines("game-input.txt").stream().anyMatch(l -> l.startsWith("event 4 detail 3 ")), 30_000);

        // The resume is told that the idle mode drives the hero: the check of a new run (the mod reports another
        // figure; without its resume record the check comes 5 s later) finds the idle mode and resumes no place.
        byte[] figure = new byte[48];
        figure[6] = 'X';
        new standin.ModLink(game.getCharacter().getPort(), new File(gameDir, "reply.txt"), saveDir).send(2, figure);
        GameTestSetup.await(() -> "X".equals(game.getCharacter().getCharName()));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        File log = new File(gameDir, "debug-log.txt");
        app.archive.DebugLog.writeTo(log);
        assertTrue(GameTestSetup.lines(log).stream().anyMatch(l -> l.endsWith(" resume: IDLE")));
    }

    /** A tap of the player's finger on the touch controls (their 2480x1116 reference screen). */
    private void finger(int action, int x, int y) {
        View window = controller.get().getWindow().getDecorView();
        long now = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * window.getWidth() / 2480f, y * window.getHeight() / 1116f, 0));
    }

    /** The state record: hero at 400,300 of the game's picture, monster 91 20 pixels west, 92 at 440,330, an item at 420,290. */
    private static byte[] twoMonsters(int life91) {
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN).put(AssistIdleTest.stateBody(0, 0), 0, 129);
        b.put((byte) 2).putInt(91).putShort((short) 5).putShort((short) 380).putShort((short) 300).put((byte) 1).put((byte) life91);
        b.putInt(92).putShort((short) 5).putShort((short) 440).putShort((short) 330).put((byte) 1).put((byte) 100);
        b.put((byte) 1).putInt(501).putShort((short) 10).putShort((short) 420).putShort((short) 290).put((byte) 0);
        return java.util.Arrays.copyOf(b.array(), b.position() + 4);
    }

    @Test
    public void theAttackPressesWhereTheRingShowsAndWhileHeldFollowsTheNextMonster() throws Exception {
        GameScreen game = play("start 2 0 0\nfigure Abc 9\n");
        standin.ModLink mod = new standin.ModLink(game.getCharacter().getPort(), new File(gameDir, "reply.txt"), gameDir);
        mod.send(1, twoMonsters(100));
        run(() -> game.getCharacter().getGameState() != null && game.getCharacter().getGameState().monsters.size() == 2, 30_000);
        // After a walk west with the joystick the monster west of the hero is no longer behind: the attack presses on
        // it (380,300 of the picture) where its ring shows on the 800x400 X screen.
        finger(MotionEvent.ACTION_DOWN, 370, 760);
        finger(MotionEvent.ACTION_MOVE, 210, 760);
        finger(MotionEvent.ACTION_UP, 210, 760);
        finger(MotionEvent.ACTION_DOWN, 2180, 756);
        input("event 4 detail 1 ", "387,200");
        // 91 dies: the held attack aims on the next report at 92 (440,330).
        mod.send(1, twoMonsters(0));
        input("event 6 detail 0 ", "427,220");
        finger(MotionEvent.ACTION_UP, 2180, 756);
        // A short click is let go once the game has seen it (ClickTimer); then "Aktion" clicks on the item (420,290).
        input("event 5 detail 1 ", "427,220");
        finger(MotionEvent.ACTION_DOWN, 1974, 1000);
        input("event 4 detail 1 ", "413,193");
    }
}
