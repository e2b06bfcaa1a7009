package com.caltania.diablo2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.util.ReflectionHelpers;

/**
 * The idle mode from the game screen's menu: the guest runs the game stand-in, whose mod reports a
 * level with a monster next to the hero; the menu entry starts the idle mode, which fights, and the
 * key it holds for that reaches the game as input through the app's X server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w2480dp-h1116dp-land-mdpi",
        shadows = {RuntimeHostShadow.class, RuntimeHostOsShadow.class, GameShortPathsShadow.class})
public class AssistGameScreenTest {
    /** Thrown in place of ending the test's process. */
    private static final class ExitCalled extends SecurityException {
        ExitCalled(int status) {
            super("exit " + status);
        }
    }

    private ActivityController<D2GameActivity> controller;
    private File gameDir;

    @After
    @SuppressWarnings("removal")
    public void tearDown() throws java.io.IOException {
        System.setSecurityManager(null);
        try (java.util.stream.Stream<java.nio.file.Path> paths =
                     Files.walk(RuntimeEnvironment.getApplication().getFilesDir().toPath())) {
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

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

    /** Area 2, single player, hero at 20,20 (screen 400,300), a monster right next to him. */
    private static byte[] stateBody() {
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 2).put((byte) (0x20 | 0x80)).put((byte) 0).putInt(0).putShort((short) 0);
        b.put((byte) 0).put((byte) 0).putShort((short) 400).putShort((short) 300);
        b.putShort((short) 50).putShort((short) 50).putShort((short) 20).putShort((short) 20);
        b.position(109 - 8);
        b.putFloat(20f).putFloat(20f).putShort((short) 64).put((byte) 1).put((byte) 5)
                .putInt(1000).putInt(250).putInt(0);
        b.put((byte) 1).putInt(77).putShort((short) 5).putShort((short) 416).putShort((short) 308)
                .put((byte) 1).put((byte) 100);
        b.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);
        byte[] out = new byte[b.position()];
        b.flip();
        b.get(out);
        return out;
    }

    /** The room report: area 2, ready, a 64 x 64 box, no exits. */
    private static byte[] targetsBody() {
        ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 2).put((byte) 2).putShort((short) 0).putShort((short) 0).putShort((short) 64)
                .putShort((short) 64).put((byte) 0);
        return b.array();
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

    private List<String> lines(String name) {
        try {
            File f = new File(gameDir, name);
            return f.exists() ? Files.readAllLines(f.toPath()) : List.of();
        } catch (java.io.IOException e) {
            return List.of();
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void theMenuStartsTheIdleModeWhichFightsThroughTheGamesInput() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RuntimeInstaller.extractRuntime(context, message -> { });
        RuntimeInstaller.installRuntime(context, message -> { });
        File rootfs = RuntimeInstaller.getRootfsDir(context);
        standin.GameStandIn.install(rootfs, System.getProperty("java.class.path"));
        gameDir = new File(rootfs, "game");
        File saveDir = new File(gameDir, "save");
        assertTrue(saveDir.mkdirs());
        // The mod keeps reporting: a fresh state record and room twice a second for a minute.
        StringBuilder scenario = new StringBuilder("start 2 0 0\nfigure Abc 9\n");
        for (int i = 0; i < 120; i++) {
            scenario.append("report 3 ").append(hex(targetsBody())).append('\n')
                    .append("report 1 ").append(hex(stateBody())).append('\n').append("wait 500\n");
        }
        Files.write(new File(gameDir, "d2-scenario.txt").toPath(), scenario.toString().getBytes(StandardCharsets.UTF_8));

        Intent start = new Intent(context, D2GameActivity.class)
                .putExtra("d2_dir", "Z:\\game")
                .putExtra("d2_program", "D2Android.exe")
                .putExtra("d2_args", "-3dfx")
                .putExtra("d2_launch", true)
                .putExtra("d2_game_dir", gameDir.getPath())
                .putExtra("d2_save_dir", saveDir.getPath());
        controller = Robolectric.buildActivity(D2GameActivity.class, start).setup();
        GameScreen game = ReflectionHelpers.getField(controller.get(), "game");
        app.archive.OverlayController session = ReflectionHelpers.getField(controller.get(), "session");
        try {
            run(() -> session.getStatusText().getVisibility() != View.VISIBLE, 20_000);
            run(() -> game.getCharacter().isReady() && game.getCharacter().getTargetsPacket() != null, 10_000);
            // The save tells softcore.
            game.getCharacter().requestSave();
            run(() -> new File(saveDir, "Abc.d2s").exists(), 10_000);

            controller.get().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog menu = ShadowDialog.getLatestDialog();
            TextView idleEntry = findText(menu.getWindow().getDecorView(), context.getString(R.string.d2_menu_idle));
            assertNotNull("the menu has the idle entry", idleEntry);
            idleEntry.performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // The mod is told the hero is automated, the idle mode becomes active and attacks.
            run(() -> lines("mod-link.txt").contains("40 443241430128000001"), 10_000);
            run(() -> game.getIdle().getState() == IdleController.State.ACTIVE, 10_000);
            // Fighting, the bot holds the left Shift (attack in place): the key reaches the game's window.
            run(() -> lines("game-input.txt").stream().anyMatch(l -> l.startsWith("event 2 detail 50 ")), 10_000);
            assertTrue(((app.assist.Navigator) ReflectionHelpers.getField(game.getIdle(), "level")).navText,
                    ((app.assist.Navigator) ReflectionHelpers.getField(game.getIdle(), "level")).navText.startsWith("Kampf gegen 77"));
        } finally {
            System.setSecurityManager(new SecurityManager() {
                @Override public void checkPermission(Permission perm) { }
                @Override public void checkPermission(Permission perm, Object ctx) { }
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
    }
}
