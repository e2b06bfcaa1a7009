package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game screen from its start: D2GameActivity launches the guest through the runtime's Wine
 * stand-in, which runs the game stand-in; its window replaces the status text and its mod reports
 * to the game session. Save and exit then waits for a newer valid save and ends the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {RuntimeHostShadow.class, RuntimeHostOsShadow.class, GameShortPathsShadow.class})
public class GameSaveExitTest {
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

    @Test
    @SuppressWarnings("removal")
    public void gameStartsAndSaveAndExitConfirmsANewerSave() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RuntimeInstaller.extractRuntime(context, message -> { });
        RuntimeInstaller.installRuntime(context, message -> { });
        File rootfs = RuntimeInstaller.getRootfsDir(context);
        standin.GameStandIn.install(rootfs, System.getProperty("java.class.path"));
        File gameDir = new File(rootfs, "game");
        File saveDir = new File(gameDir, "save");
        assertTrue(saveDir.mkdirs());
        // In the game, in a level: the state record says single player, area 2, level size 12.
        ByteBuffer state = ByteBuffer.allocate(101 + 24 + 6).order(ByteOrder.LITTLE_ENDIAN);
        state.putShort((short) 2).put((byte) (0x20 | 0x80)).put((byte) 0);
        state.putInt(0).putShort((short) 0).put((byte) 10).put((byte) 4).putInt(0);
        state.putShort((short) 80).putShort((short) 80);
        state.position(101);
        state.putFloat(5100f).putFloat(4800f).putShort((short) 12);
        Files.write(new File(gameDir, "d2-scenario.txt").toPath(), ("start 2 0 0\nfigure Abc 9\n"
                + "report 1 " + hex(state.array()) + "\n").getBytes(StandardCharsets.UTF_8));

        Intent start = new Intent(context, D2GameActivity.class)
                .putExtra("d2_dir", "Z:\\game")
                .putExtra("d2_program", "D2Android.exe")
                .putExtra("d2_args", "-3dfx")
                .putExtra("d2_launch", true)
                .putExtra("d2_game_dir", gameDir.getPath())
                .putExtra("d2_save_dir", saveDir.getPath());
        controller = Robolectric.buildActivity(D2GameActivity.class, start).setup();
        D2GameActivity activity = controller.get();
        GameScreen game = ReflectionHelpers.getField(activity, "game");
        TextView status = ReflectionHelpers.<app.archive.OverlayController>getField(activity, "session").getStatusText();

        // The game stand-in's window replaces the status text; its mod reports to the session.
        run(() -> status.getVisibility() != View.VISIBLE, 20_000);
        run(() -> game.canSaveNow() && "Abc".equals(game.getCharacter().getCharName()), 10_000);

        // Save and exit, as the notification asks for it: a newer valid .d2s, then the app ends.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new ExitCalled(status); }
        });
        controller.newIntent(new Intent(context, D2GameActivity.class).putExtra("d2_save_and_exit", true));
        controller.pause().resume();
        ExitCalled exit = null;
        long end = System.currentTimeMillis() + 15_000;
        while (exit == null && System.currentTimeMillis() < end) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            } catch (RuntimeException e) {
                for (Throwable t = e; t != null; t = t.getCause()) {
                    if (t instanceof ExitCalled) exit = (ExitCalled) t;
                }
                if (exit == null) throw e;
            }
        }
        System.setSecurityManager(null);
        assertNotNull("the app ends after the confirmed save", exit);
        assertEquals(0, exit.status);
        File save = new File(saveDir, "Abc.d2s");
        assertTrue(D2SaveFiles.isValidSaveFile(save));
        List<String> orders = Files.readAllLines(new File(gameDir, "mod-link.txt").toPath());
        assertTrue(orders.toString(), orders.stream().anyMatch(l -> l.startsWith("20 ")));
        assertTrue(orders.toString(), orders.stream().anyMatch(l -> l.startsWith("25 ")));
    }
}
