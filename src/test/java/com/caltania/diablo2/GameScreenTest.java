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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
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

import static org.robolectric.Shadows.shadowOf;

/**
 * The game screen from its start: D2GameActivity launches the guest through the runtime's Wine
 * stand-in, which runs the game stand-in; its window replaces the status text and its mod reports
 * to the game session. Then save and exit, quitting unsaved, the menu, and pause and resume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {RuntimeHostShadow.class, RuntimeHostOsShadow.class, GameShortPathsShadow.class})
public class GameScreenTest {
    /** Thrown in place of ending the test's process. */
    private static final class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    private ActivityController<D2GameActivity> controller;

    @After
    @SuppressWarnings("removal")
    public void tearDown() throws java.io.IOException {
        System.setSecurityManager(null);
        // The short files folder of GameShortPathsShadow; links are removed, not followed.
        try (java.util.stream.Stream<java.nio.file.Path> paths =
                     Files.walk(RuntimeEnvironment.getApplication().getFilesDir().toPath())) {
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** Lets the main looper's clock run while the guest's own threads and processes work. */
    private static void run(BooleanSupplier until, long maxMs) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("condition not met within " + maxMs + " ms", until.getAsBoolean());
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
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
        RuntimeInstaller.extractRuntime(context, message -> { });
        RuntimeInstaller.installRuntime(context, message -> { });
        rootfs = RuntimeInstaller.getRootfsDir(context);
        standin.GameStandIn.install(rootfs, System.getProperty("java.class.path"));
        gameDir = new File(rootfs, "game");
        if (direct) standin.GameFolderMaker.make(gameDir);
        saveDir = new File(gameDir, "save");
        assertTrue(saveDir.mkdirs());
        // In the game, in a level: the state record says single player, area 2, level size 12.
        ByteBuffer state = ByteBuffer.allocate(101 + 24 + 6).order(ByteOrder.LITTLE_ENDIAN);
        state.putShort((short) 2).put((byte) (0x20 | 0x80)).put((byte) 0);
        state.putInt(0).putShort((short) 0).put((byte) 10).put((byte) 4).putInt(0);
        state.putShort((short) 80).putShort((short) 80);
        state.position(101);
        state.putFloat(5100f).putFloat(4800f).putShort((short) 12);
        Files.write(new File(gameDir, "d2-scenario.txt").toPath(), (scenarioHead + "start 2 0 0\nfigure Abc 9\n"
                + "report 1 " + hex(state.array()) + "\n").getBytes(StandardCharsets.UTF_8));

        Intent start = new Intent(context, D2GameActivity.class)
                .putExtra("d2_dir", "Z:\\game")
                .putExtra("d2_program", "D2Android.exe")
                .putExtra("d2_args", "-3dfx")
                .putExtra("d2_launch", true)
                .putExtra("d2_game_dir", gameDir.getPath())
                .putExtra("d2_save_dir", saveDir.getPath());
        if (direct) start.putExtra("d2_direct", "Abc:1");
        controller = Robolectric.buildActivity(D2GameActivity.class, start).setup();
        pictureAtStart = ReflectionHelpers.getField(controller.get(), "directStartView");
        game = ReflectionHelpers.getField(controller.get(), "game");
        session = ReflectionHelpers.getField(controller.get(), "session");
        TextView status = session.getStatusText();

        // The game stand-in's window replaces the status text; its mod reports to the session.
        run(() -> status.getVisibility() != View.VISIBLE, 20_000);
        run(() -> game.canSaveNow() && "Abc".equals(game.getCharacter().getCharName()), 10_000);
    }

    /** Asks for save and exit as the notification does, and runs the main looper until the app ends or maxMs pass. */
    @SuppressWarnings("removal")
    private ExitCalled requestSaveAndExit(long maxMs) throws InterruptedException {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new ExitCalled(status); }
        });
        try {
            controller.newIntent(new Intent(context, D2GameActivity.class).putExtra("d2_save_and_exit", true));
            controller.pause().resume();
            long end = System.currentTimeMillis() + maxMs;
            while (System.currentTimeMillis() < end) {
                try {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    Thread.sleep(20);
                } catch (RuntimeException e) {
                    for (Throwable t = e; t != null; t = t.getCause()) {
                        if (t instanceof ExitCalled) return (ExitCalled) t;
                    }
                    throw e;
                }
            }
            return null;
        } finally {
            System.setSecurityManager(null);
        }
    }

    /**
     * Ends the guest as the test's end. The guest's exit callback ends the app (exitApp, then
     * Runtime.exit), which is caught here so that it cannot end the test run later.
     */
    @SuppressWarnings("removal")
    private void endGame() throws InterruptedException {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new ExitCalled(status); }
        });
        try {
            session.stop("Test zu Ende");
            long end = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } catch (RuntimeException e) {
            boolean exited = false;
            for (Throwable t = e; t != null; t = t.getCause()) exited |= t instanceof ExitCalled;
            if (!exited) throw e;
        } finally {
            System.setSecurityManager(null);
        }
    }

    private List<String> orders() throws java.io.IOException {
        return Files.readAllLines(new File(gameDir, "mod-link.txt").toPath());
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
        ExitCalled exit = requestSaveAndExit(15_000);
        assertNotNull("the app ends after the confirmed save", exit);
        assertEquals(0, exit.status);
        assertTrue(D2SaveFiles.isValidSaveFile(new File(saveDir, "Abc.d2s")));
        assertTrue(orders().toString(), orders().stream().anyMatch(l -> l.startsWith("20 ")));
        assertTrue(orders().toString(), orders().stream().anyMatch(l -> l.startsWith("25 ")));
    }

    @Test
    public void unconfirmedSaveKeepsTheGamePausedAndASecondQuitEndsItUnsaved() throws Exception {
        startGame("save off\n");
        // No save comes within 4 s: the game stays, paused, and says so.
        assertNull(requestSaveAndExit(8_000));
        assertEquals(context.getString(R.string.d2_save_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(orders().toString(), orders().stream().anyMatch(l -> l.startsWith("21 ") && l.endsWith("01")));
        assertNull(D2SaveFiles.newestSaveFile(saveDir));

        // The second request within 30 s quits without trying again.
        int saveOrders = (int) orders().stream().filter(l -> l.startsWith("20 ")).count();
        ExitCalled exit = requestSaveAndExit(5_000);
        assertNotNull("the second request ends the app", exit);
        assertEquals(saveOrders, orders().stream().filter(l -> l.startsWith("20 ")).count());
    }

    @Test
    public void leavingTheAppStopsTheGuestAndReturningContinuesIt() throws Exception {
        startGame("");
        try {
            controller.pause();
            // After the game's grace time in the background the guest is stopped.
            run(() -> guestIn(util.ProcessControl.ProcessState.STOPPED), 10_000);
            controller.resume();
            run(() -> !guestIn(util.ProcessControl.ProcessState.STOPPED), 10_000);
        } finally {
            endGame();
        }
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void backOpensTheMenuWhoseHelpEntryShowsTheHelp() throws Exception {
        startGame("");
        try {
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
        } finally {
            endGame();
        }
    }

    @Test
    public void directStartShowsTheLoadingPictureUntilTheModReportsTheGame() throws Exception {
        direct = true;
        startGame("start 1 0 0\nwait 300\n");
        try {
            assertNotNull("the loading picture covers the start", pictureAtStart);
            run(() -> ReflectionHelpers.getField(controller.get(), "directStartView") == null, 10_000);
            assertTrue(!pictureAtStart.isOpen() && pictureAtStart.getParent() == null);
        } finally {
            endGame();
        }
    }
}
