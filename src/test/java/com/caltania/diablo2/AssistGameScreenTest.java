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
import android.view.View;
import android.widget.TextView;

import java.io.File;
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
 * input through the app's X server.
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

    @Test
    public void theMenuStartsTheIdleModeWhichFightsThroughTheGamesInput() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File rootfs = GameTestSetup.installGame(context);
        gameDir = new File(rootfs, "game");
        File saveDir = new File(gameDir, "save");
        assertTrue(saveDir.mkdirs());
        // The mod keeps reporting: a fresh state record (area 2, single player, hero at 20,20 on screen 400,300,
        // a monster right next to him) and room twice a second for 40 s, then life 10 of 50 with 3 portals.
        StringBuilder scenario = new StringBuilder("start 2 0 0\nfigure Abc 9\n");
        for (int i = 0; i < 320; i++) {
            scenario.append("report 3 ").append(hex(AssistIdleTest.targetsBody())).append('\n')
                    .append("report 1 ").append(hex(i < 80 ? AssistIdleTest.stateBody(416, 308)
                            : AssistIdleTest.stateBody(416, 308, 10, 3))).append('\n').append("wait 500\n");
        }
        Files.write(new File(gameDir, "d2-scenario.txt").toPath(), scenario.toString().getBytes(StandardCharsets.UTF_8));

        Intent start = GameTestSetup.gameIntent(context, gameDir, saveDir).putExtra("d2_launch", true);
        controller = Robolectric.buildActivity(D2GameActivity.class, start).setup();
        GameScreen game = ReflectionHelpers.getField(controller.get(), "game");
        IdleController idle = ReflectionHelpers.getField(game, "idle");
        app.archive.OverlayController session = ReflectionHelpers.getField(controller.get(), "session");
        run(() -> session.getStatusText().getVisibility() != View.VISIBLE, 60_000);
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
        // Its finger on the attack button presses the left mouse button in the game, on the monster (aim assist).
        run(() -> lines("game-input.txt").stream().anyMatch(l -> l.startsWith("event 4 detail 1 ") && l.endsWith(" at 416,308")), 30_000);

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
}
