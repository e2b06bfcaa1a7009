package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.caltania.diablo2.GameTestSetup.findText;
import static com.caltania.diablo2.GameTestSetup.hex;
import static com.caltania.diablo2.GameTestSetup.run;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game screen from its start: D2GameActivity launches the guest through the runtime's Wine
 * stand-in, which runs the game stand-in; its window replaces the status text and its mod reports
 * to the game session. Then save and exit, quitting unsaved, the menu, and pause and resume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {RuntimeHostShadow.class, RuntimeHostOsShadow.class, GameShortPathsShadow.class})
public class GameScreenTest {
    /** The menu's entries are looked up as TextViews. */
    @Rule public final GameTestSetup.PlainLook plainLook = new GameTestSetup.PlainLook();
    private ActivityController<D2GameActivity> controller;

    @After
    public void tearDown() throws Exception {
        GameTestSetup.endGame(controller);
        GameTestSetup.deleteFilesDir();
    }

    private Context context;
    private File rootfs;
    private File gameDir;
    private File saveDir;
    private GameScreen game;
    private app.archive.OverlayController session;
    /** Set before startGame: a direct start ("Abc", difficulty 1) from a stand-in game folder. */
    private boolean direct;
    private LoadingPictureView pictureAtStart;

    /** Installs the runtime and the game stand-in and starts the game screen until the mod reports in the game. */
    private void startGame(String scenarioHead) throws Exception {
        context = RuntimeEnvironment.getApplication();
        rootfs = GameTestSetup.installGame(context);
        gameDir = new File(rootfs, "game");
        if (direct) standin.GameFolderMaker.make(gameDir);
        saveDir = new File(gameDir, "save");
        assertTrue(saveDir.mkdirs());
        Files.write(new File(gameDir, "d2-scenario.txt").toPath(), (scenarioHead + "start 2 0 0\nfigure Abc 9\n"
                + "report 1 " + hex(GameTestSetup.inLevelState()) + "\n").getBytes(StandardCharsets.UTF_8));

        Intent start = GameTestSetup.gameIntent(context, gameDir, saveDir).putExtra("d2_launch", true);
        if (direct) start.putExtra("d2_direct", "Abc:1");
        controller = Robolectric.buildActivity(D2GameActivity.class, start).setup();
        pictureAtStart = ReflectionHelpers.getField(controller.get(), "directStartView");
        game = ReflectionHelpers.getField(controller.get(), "game");
        session = ReflectionHelpers.getField(controller.get(), "session");
        TextView status = session.getStatusText();

        // The game stand-in's window replaces the status text; its mod reports the figure and the state record.
        run(() -> status.getVisibility() != View.VISIBLE, 60_000);
        run(() -> game.canSaveNow() && "Abc".equals(game.getCharacter().getCharName())
                && game.getCharacter().getGameState() != null, 30_000);
    }

    /** Asks for save and exit as the notification does, and runs the main looper until the app ends or maxMs pass. */
    private GameTestSetup.ExitCalled requestSaveAndExit(long maxMs) throws InterruptedException {
        return GameTestSetup.untilExit(() -> {
            controller.newIntent(new Intent(context, D2GameActivity.class).putExtra("d2_save_and_exit", true));
            controller.pause().resume();
        }, maxMs);
    }

    private List<String> orders() {
        return GameTestSetup.lines(new File(gameDir, "mod-link.txt"));
    }

    private boolean guestIn(util.ProcessControl.ProcessState state) {
        for (util.ProcessControl.ProcessEntry e : SaveListBuilder.buildList(new File("/proc"), rootfs,
                android.os.Process.myUid(), android.os.Process.myPid()).entries) {
            if (e.tracked && e.state == state) return true;
        }
        return false;
    }

    @Test
    public void gameStartsAndSaveAndExitConfirmsANewerSave() throws Exception {
        startGame("");
        GameTestSetup.ExitCalled exit = requestSaveAndExit(30_000);
        assertNotNull("the app ends after the confirmed save", exit);
        assertEquals(0, exit.status);
        assertTrue(D2SaveFiles.isValidSaveFile(new File(saveDir, "Abc.d2s")));
        assertTrue(orders().toString(), orders().stream().anyMatch(l -> l.startsWith("20 ")));
        // The mod is told to quit (order 25, sent by GameScreen.shutdown), but the app ends the guest right after
        // sending it, so whether the stand-in records it first is up to the scheduler: the sending side is checked.
        assertTrue(ReflectionHelpers.<Boolean>getField(game, "closed"));
    }

    @Test
    public void unconfirmedSaveKeepsTheGamePausedAndASecondQuitEndsItUnsaved() throws Exception {
        startGame("save off\n");
        // (no pause order from the background itself, see below)
        LaunchSettings.setBool(context, "autoPause", false);
        // No save comes within 4 s: the game stays, paused, and says so.
        assertNull(requestSaveAndExit(8_000));
        assertEquals(context.getString(R.string.d2_save_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(orders().toString(), orders().stream().anyMatch(l -> l.startsWith("21 ") && l.endsWith("01")));
        assertNull(D2SaveFiles.newestSaveFile(saveDir));

        // The second request within 30 s quits without trying again.
        int saveOrders = (int) orders().stream().filter(l -> l.startsWith("20 ")).count();
        GameTestSetup.ExitCalled exit = requestSaveAndExit(30_000);
        assertNotNull("the second request ends the app", exit);
        assertEquals(saveOrders, orders().stream().filter(l -> l.startsWith("20 ")).count());
    }

    @Test
    public void leavingTheAppStopsTheGuestAndReturningContinuesIt() throws Exception {
        startGame("");
        LaunchSettings.setBool(context, "autoPause", false);
        controller.pause();
        // After the game's grace time in the background the guest is stopped.
        run(() -> guestIn(util.ProcessControl.ProcessState.STOPPED), 30_000);
        assertTrue(orders().toString(), orders().stream().noneMatch(l -> l.startsWith("21 ")));
        controller.resume();
        run(() -> !guestIn(util.ProcessControl.ProcessState.STOPPED), 30_000);
        // "Pause im Hintergrund": the game is paused first (order 21, 1).
        LaunchSettings.setBool(context, "autoPause", true);
        controller.pause();
        run(() -> orders().stream().anyMatch(l -> l.startsWith("21 ") && l.endsWith("01")), 30_000);
    }

    @Test
    public void backOpensTheMenuWhoseHelpEntryShowsTheHelp() throws Exception {
        startGame("");
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        TextView help = findText(menu.getWindow().getDecorView(), context.getString(R.string.d2_menu_help));
        assertNotNull("the menu has the help entry", help);
        assertNotNull(findText(menu.getWindow().getDecorView(), context.getString(R.string.d2_menu_quit)));

        help.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog helpDialog = ShadowDialog.getLatestDialog();
        assertTrue(helpDialog != menu && helpDialog.isShowing());
        assertNotNull(findText(helpDialog.getWindow().getDecorView(), context.getString(R.string.d2_help_text)));
        assertTrue(game.isModalOpen());

        // Back closes the screen's own dialog before anything else.
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!helpDialog.isShowing() && !game.isModalOpen());
    }

    /** The mod reports the state record with these panel bits (the low byte of the panel mask). */
    private void reportPanels(int bits) throws Exception {
        byte[] state = GameTestSetup.inLevelState();
        state[4] = (byte) bits;
        new standin.ModLink(game.getCharacter().getPort(), new File(gameDir, "reply.txt"), saveDir).send(1, state);
        run(() -> game.getCharacter().getGameState().hasAnyBit() == (bits != 0), 30_000);
    }

    private android.app.Dialog menuEntry(int label) {
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context.getString(label)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void backClosesTheGamesPanelWithEscAndTheMenuLocksTheMouseAndOpensTheResolutionRow() throws Exception {
        startGame("");
        File input = new File(gameDir, "game-input.txt");
        reportPanels(2); // the inventory
        controller.get().onBackPressed();
        run(() -> GameTestSetup.lines(input).stream().anyMatch(l -> l.startsWith("event 2 detail 9 ")), 30_000);

        reportPanels(0);
        menuEntry(R.string.d2_menu_mouse);
        long presses = GameTestSetup.lines(input).stream().filter(l -> l.startsWith("event 4 ")).count();
        long now = android.os.SystemClock.uptimeMillis();
        game.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
        game.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 50, 50, 0));
        Thread.sleep(1000);
        assertEquals("no press reaches the game with the mouse held", presses,
                GameTestSetup.lines(input).stream().filter(l -> l.startsWith("event 4 ")).count());

        // the settings open at the group of the game's lines (SettingsCatalog: "aufloesung resolution")
        View page = menuEntry(R.string.d2_menu_resolution).getWindow().getDecorView();
        assertNotNull(findText(page, context.getString(R.string.settings_group_spiel_desc)));
        // its row of the game's lines, as on the settings screen: the choice is kept for the next start
        findText(page, context.getString(R.string.settings_lines_600)).performClick();
        assertEquals(600, LaunchSettings.getGameLines(context));
    }

    /** Presses of an X key code the game stand-in recorded. */
    private long keyPresses(File input, int code) {
        return GameTestSetup.lines(input).stream().filter(l -> l.startsWith("event 2 detail " + code + " ")).count();
    }

    @Test
    public void lowLifeAndManaAreDrunkByTheBeltKeyOncePerDrop() throws Exception {
        startGame("");
        File input = new File(gameDir, "game-input.txt");
        IdleController.Host host = ReflectionHelpers.getField(ReflectionHelpers.getField(game, "idle"), "host");
        assertEquals("tasten", new org.json.JSONObject(host.getUserName()).getString("traenke"));
        // Life 20 of 80 (the row's default is 40 %), mana 50 of 50; a mana potion in belt column 0 (key 1, X code 10),
        // healing potions in column 1 (key 2, X code 11).
        byte[] state = GameTestSetup.inLevelState();
        java.nio.ByteBuffer.wrap(state).order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort(20, (short) 20)
                .putShort(24, (short) 50).putShort(26, (short) 50);
        state[34] = 2;
        state[35] = 1;
        state[41] = 2;
        state[42] = 1;
        standin.ModLink link = new standin.ModLink(game.getCharacter().getPort(), new File(gameDir, "reply.txt"), saveDir);
        // (the scheduler drinks from a second of uptime on; Robolectric's clock starts near 0)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        link.send(1, state);
        run(() -> game.getCharacter().getGameState().life == 20, 30_000);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        GameTestSetup.await(() -> keyPresses(input, 11) == 1);
        // The potion works (flag 0x02) while life stays low: no second drink.
        state[2] |= 0x02;
        link.send(1, state);
        run(() -> game.getCharacter().getGameState().healActive, 30_000);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        // Life back, mana 5 of 50 (below 20 %): the mana potion.
        state[2] &= ~0x02;
        java.nio.ByteBuffer.wrap(state).order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort(20, (short) 80).putShort(24, (short) 5);
        link.send(1, state);
        run(() -> keyPresses(input, 10) == 1, 30_000);
        assertEquals(1, keyPresses(input, 11));
    }

    @Test
    public void directStartShowsTheLoadingPictureUntilTheModReportsTheGame() throws Exception {
        direct = true;
        startGame("start 1 0 0\nwait 300\n");
        assertNotNull("the loading picture covers the start", pictureAtStart);
        run(() -> ReflectionHelpers.getField(controller.get(), "directStartView") == null, 30_000);
        assertTrue(!pictureAtStart.isOpen() && pictureAtStart.getParent() == null);
    }
}
