package com.caltania.diablo2;

import static com.caltania.diablo2.GameTestSetup.findText;
import static com.caltania.diablo2.GameTestSetup.hex;
import static com.caltania.diablo2.GameTestSetup.run;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The window-rebuild save: Android rebuilds the game screen's window while the game runs; the old
 * instance asks the mod to save, waits for the newer save file and ends the app, the new one only shows a note.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {RuntimeHostShadow.class, RuntimeHostOsShadow.class, GameShortPathsShadow.class})
public class GameWindowRebuildSaveTest {
    private D2GameActivity old;

    @After
    public void tearDown() throws Exception {
        if (old != null && !ReflectionHelpers.<Boolean>getField(old, "exiting")) {
            app.archive.OverlayController session = ReflectionHelpers.getField(old, "session");
            GameTestSetup.untilExit(() -> session.stop("Test zu Ende"), 30_000);
        }
        ReflectionHelpers.setStaticField(D2GameActivity.class, "activeInstance", null);
        GameTestSetup.deleteFilesDir();
    }

    @Test
    public void rebuildWhileInGameSavesThenEnds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File rootfs = GameTestSetup.installGame(context);
        File gameDir = new File(rootfs, "game");
        File saveDir = new File(gameDir, "save");
        assertTrue(saveDir.mkdirs());
        ByteBuffer state = ByteBuffer.allocate(105 + 24 + 6).order(ByteOrder.LITTLE_ENDIAN);
        state.putShort((short) 2).put((byte) (0x20 | 0x80)).put((byte) 0);
        state.position(105);
        state.putFloat(5100f).putFloat(4800f).putShort((short) 12);
        Files.write(new File(gameDir, "d2-scenario.txt").toPath(), ("start 2 0 0\nfigure Abc 9\n"
                + "report 1 " + hex(state.array()) + "\n").getBytes(StandardCharsets.UTF_8));

        ActivityController<D2GameActivity> controller = Robolectric.buildActivity(D2GameActivity.class,
                GameTestSetup.gameIntent(context, gameDir, saveDir).putExtra("d2_launch", true)).setup();
        old = controller.get();
        GameScreen game = ReflectionHelpers.getField(old, "game");
        app.archive.OverlayController session = ReflectionHelpers.getField(old, "session");
        TextView status = session.getStatusText();
        run(() -> status.getVisibility() != View.VISIBLE, 60_000);
        run(() -> game.canSaveNow() && "Abc".equals(game.getCharacter().getCharName()), 30_000);

        GameTestSetup.ExitCalled exit = GameTestSetup.untilExit(controller::recreate, 30_000);
        assertNotNull("the old instance ends the app after the save", exit);
        assertEquals(0, exit.status);
        assertTrue("the new window only shows the note", findText(controller.get().getWindow().getDecorView(),
                LocaleUtils.getString(context, R.string.d2_window_rebuilt)) != null);
        List<String> orders = GameTestSetup.lines(new File(gameDir, "mod-link.txt"));
        assertTrue(orders.toString(), orders.stream().anyMatch(l -> l.startsWith("20 ")));
        assertTrue(D2SaveFiles.isValidSaveFile(new File(saveDir, "Abc.d2s")));
    }
}
