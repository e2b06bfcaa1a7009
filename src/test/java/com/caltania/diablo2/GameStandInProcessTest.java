package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import app.connector.PathUtils;
import app.input.ContainerConfig;
import app.input.ContainerEngine;
import app.input.HostProvider;
import app.input.InputRouter;
import app.input.RenderView;
import app.input.WindowResource;
import app.runtime.ComponentManager;
import app.runtime.RootFs;
import app.xserver.components.SocketComponent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game stand-in as Wine's run-program hook starts it: a child process that opens its window on
 * the app's X server and speaks the mod link with the game session.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStandInProcessTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private Activity activity;
    private ContainerEngine engine;
    private RenderView renderView;
    private ComponentManager components;
    private File rootfs;
    private GameSession session;
    private Process game;

    private class Host implements HostProvider {
        @Override public RenderView getRenderView() { return renderView; }
        @Override public ContainerEngine getEngine() { return engine; }
        @Override public Activity getActivity() { return activity; }
        @Override public SharedPreferences getPreferences() { return activity.getSharedPreferences("d2launch", 0); }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host host = new Host();
        engine = new ContainerEngine(host, new ContainerConfig("800x600"));
        InputRouter router = new InputRouter(host);
        engine.attachInputRouter(router);
        renderView = new RenderView(activity, engine);
        engine.setRenderer(renderView.getRenderer());
        renderView.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        renderView.layout(0, 0, 800, 600);
        rootfs = temp.newFolder("rootfs");
        components = new ComponentManager(activity, RootFs.create(activity));
        components.addComponent(new SocketComponent(engine, PathUtils.join(rootfs.getPath(), "/tmp/.X11-unix/X0")));
        components.startAll();
        router.start();
        session = new GameSession();
        session.start();
    }

    @After
    public void tearDown() {
        if (game != null) game.destroyForcibly();
        session.close();
        components.stopAll();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue("condition not met within 10 s", condition.getAsBoolean());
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
        WindowResource window = engine.windowTracker.get(Integer.parseInt(m.group(1)));
        assertEquals("Diablo II", window.getTitle());
        assertTrue(window.isViewable());

        assertTrue(session.requestSave());
        File save = new File(new File(gameDir, "save"), "Abc.d2s");
        await(save::isFile);
        assertTrue(D2SaveFiles.isValidSaveFile(save));

        assertTrue(session.sendQuit());
        assertTrue("the stand-in ends on the quit order", game.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, game.exitValue());
    }
}
