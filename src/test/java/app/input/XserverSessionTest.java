package app.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;


import com.caltania.diablo2.GameTestSetup;
import com.caltania.guest.X11Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

/**
 * The X server end to end: the socket component serves a Unix socket under a rootfs, a client
 * connects, makes and draws a window that the render view shows, and a tap and a key on the view
 * reach the client as X events.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XserverSessionTest {
    private static final int RED = 0xCC2020;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private GameTestSetup.XServer server;
    private ContainerEngine engine;
    private File socket;

    @Before
    public void startServer() throws Exception {
        server = new GameTestSetup.XServer(temp.newFolder("rootfs"), 800, 600);
        engine = server.engine;
        socket = server.socket;
    }

    @After
    public void stopServer() {
        server.components.stopAll();
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void clientWindowIsDrawnAndGetsTapAndKey() throws Exception {
        assertTrue(socket.exists());
        try (X11Client client = X11Client.connect(socket.getPath())) {
            assertTrue(client.accepted);
            assertEquals(800, client.screenWidth);
            int window = client.createWindow(client.root, 0, 0, 800, 600,
                    X11Client.KEY_PRESS | X11Client.KEY_RELEASE | X11Client.BUTTON_PRESS | X11Client.BUTTON_RELEASE
                            | X11Client.POINTER_MOTION | X11Client.EXPOSURE | X11Client.STRUCTURE_NOTIFY);
            client.setTitle(window, "Diablo II");
            client.mapWindow(window);
            client.setInputFocus(window);
            int gc = client.createGC(window);
            int[] pixels = new int[200 * 100];
            Arrays.fill(pixels, RED);
            client.putImage(window, gc, 300, 250, 200, 100, pixels);
            assertNotNull(client.sync());

            assertNotNull(client.awaitEvent(X11Client.MAP_NOTIFY, 10_000));
            assertNotNull(client.awaitEvent(X11Client.EXPOSE, 10_000));
            WindowResource shown = engine.windowTracker.get(window);
            assertTrue(shown.isViewable());
            assertEquals("Diablo II", shown.getTitle());

            Bitmap screen = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
            int frames = com.caltania.diablo2.GameScreen.Renderer.framesShown;
            server.renderView.draw(new Canvas(screen));
            // the frame is counted for the screen rate (PerfMeter, the info overlay's FPS)
            assertEquals(frames + 1, com.caltania.diablo2.GameScreen.Renderer.framesShown);
            assertEquals(0xFF000000 | RED, screen.getPixel(400, 300));
            assertEquals(0xFF000000, screen.getPixel(100, 100));

            assertTrue(server.router.onMotionEvent(touch(MotionEvent.ACTION_DOWN, 120, 80)));
            assertTrue(server.router.onMotionEvent(touch(MotionEvent.ACTION_UP, 120, 80)));
            X11Client.Message press = client.awaitEvent(X11Client.BUTTON_PRESS_EVENT, 10_000);
            assertNotNull(press);
            assertEquals(1, press.detail());
            assertEquals(window, press.eventWindow());
            assertEquals(120, press.eventX());
            assertEquals(80, press.eventY());
            assertEquals(0, press.card16(28)); // state: no button held before the press
            X11Client.Message release = client.awaitEvent(X11Client.BUTTON_RELEASE_EVENT, 10_000);
            assertNotNull(release);
            assertEquals(1, release.detail());
            assertEquals(256, release.card16(28)); // state: Button1Mask, held until this release

            assertTrue(engine.keyboard.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S)));
            X11Client.Message key = client.awaitEvent(X11Client.KEY_PRESS_EVENT, 10_000);
            assertNotNull(key);
            assertEquals(KeyCode.KEY_S.code, (byte) key.detail());
            assertEquals(1, key.bytes.get(30)); // same-screen
        }
    }

    @Test
    public void stopClosesSocketAndDropsClients() throws Exception {
        try (X11Client client = X11Client.connect(socket.getPath())) {
            int window = client.createWindow(client.root, 0, 0, 100, 100, X11Client.STRUCTURE_NOTIFY);
            // As Wine does: property changes on the root window, which this client does not own.
            client.selectInput(client.root, X11Client.PROPERTY_CHANGE);
            assertNotNull(client.sync());
            assertNotNull(engine.windowTracker.get(window));

            server.components.stopAll();
            assertFalse(socket.exists());
            try {
                client.sync();
            } catch (java.io.IOException expected) {
                // the server closed the connection
            }
            // The client's windows went with it.
            long end = System.currentTimeMillis() + 2000;
            while (engine.windowTracker.get(window) != null && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals(null, engine.windowTracker.get(window));
            // and the release finished: the server lock is free again
            Thread taker = new Thread(() -> engine.acquireLock().close());
            taker.setDaemon(true);
            taker.start();
            taker.join(2000);
            assertFalse("the server lock stays held", taker.isAlive());
        }
    }
}
