package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.caltania.diablo2.GameTestSetup.await;

import app.input.WindowResource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game stand-in as Wine's run-program hook starts it: a child process that opens its window on
 * the app's X server and speaks the mod link with the game session.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStandInProcessTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private GameTestSetup.XServer server;
    private File rootfs;
    private GameSession session;
    private Process game;

    @Before
    public void setUp() throws Exception {
        rootfs = temp.newFolder("rootfs");
        server = new GameTestSetup.XServer(rootfs, 800, 600);
        session = new GameSession();
        session.start();
    }

    @After
    public void tearDown() {
        if (game != null) game.destroyForcibly();
        session.close();
        server.components.stopAll();
    }

    @Test
    public void standInShowsItsWindowReportsAndSavesUntilTold() throws Exception {
        File gameDir = temp.newFolder("game");
        Files.write(new File(gameDir, "d2-scenario.txt").toPath(),
                "start 2 0 0\nfigure Abc 9\n".getBytes(StandardCharsets.UTF_8));
        File script = standin.GameStandIn.install(rootfs, System.getProperty("java.class.path"));
        ProcessBuilder pb = new ProcessBuilder(script.getPath(), gameDir.getPath(), "D2Android.exe")
                .redirectErrorStream(true).redirectOutput(new File(gameDir, "out.txt"));
        pb.environment().put(GameSession.PORT_ENV, String.valueOf(session.getPort()));
        game = pb.start();

        await(() -> "Abc".equals(session.getCharName()));
        assertEquals(DirectStartFiles.StateInfo.IN_GAME, session.getStateInfo().state);
        String out = new String(Files.readAllBytes(new File(gameDir, "out.txt").toPath()), StandardCharsets.UTF_8);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("window (\\d+) shown").matcher(out);
        assertTrue(out, m.find());
        WindowResource window = server.engine.windowTracker.get(Integer.parseInt(m.group(1)));
        assertEquals("Diablo II", window.getTitle());
        assertTrue(window.isViewable());

        assertTrue(session.requestSave());
        File save = new File(new File(gameDir, "save"), "Abc.d2s");
        await(save::isFile);
        assertTrue(D2SaveFiles.isValidSaveFile(save));

        assertTrue(session.sendQuit());
        assertTrue("the stand-in ends on the quit order", game.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, game.exitValue());
    }
}
