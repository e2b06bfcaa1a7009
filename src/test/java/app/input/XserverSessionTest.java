package app.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.connector.PathUtils;
import app.runtime.ComponentManager;
import app.runtime.RootFs;
import app.xserver.components.SocketComponent;

import com.caltania.guest.X11Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    private Activity activity;
    private ContainerEngine engine;
    private RenderView renderView;
    private InputRouter router;
    private ComponentManager components;
    private File socket;

    /** What the game screen gives the X server: its activity, view and settings. */
    private class Host implements HostProvider {
        @Override public RenderView getRenderView() { return renderView; }
        @Override public ContainerEngine getEngine() { return engine; }
        @Override public Activity getActivity() { return activity; }
        @Override public SharedPreferences getPreferences() { return activity.getSharedPreferences("d2launch", 0); }
    }

    @Before
    public void startServer() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host host = new Host();
        engine = new ContainerEngine(host, new ContainerConfig("800x600"));
        router = new InputRouter(host);
        engine.attachInputRouter(router);
        renderView = new RenderView(activity, engine);
        engine.setRenderer(renderView.getRenderer());
        renderView.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        renderView.layout(0, 0, 800, 600);

        String rootfs = temp.newFolder("rootfs").getPath();
        components = new ComponentManager(activity, RootFs.create(activity));
        components.addComponent(new SocketComponent(engine, PathUtils.join(rootfs, "/tmp/.X11-unix/X0")));
        components.startAll();
        router.start();
        socket = new File(rootfs, "tmp/.X11-unix/X0");
    }

    @After
    public void stopServer() {
        components.stopAll();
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

            assertNotNull(client.awaitEvent(X11Client.MAP_NOTIFY, 2000));
            assertNotNull(client.awaitEvent(X11Client.EXPOSE, 2000));
            WindowResource shown = engine.windowTracker.get(window);
            assertTrue(shown.isViewable());
            assertEquals("Diablo II", shown.getTitle());

            Bitmap screen = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
            renderView.draw(new Canvas(screen));
            assertEquals(0xFF000000 | RED, screen.getPixel(400, 300));
            assertEquals(0xFF000000, screen.getPixel(100, 100));

            assertTrue(router.onMotionEvent(touch(MotionEvent.ACTION_DOWN, 120, 80)));
            assertTrue(router.onMotionEvent(touch(MotionEvent.ACTION_UP, 120, 80)));
            X11Client.Message press = client.awaitEvent(X11Client.BUTTON_PRESS_EVENT, 2000);
            assertNotNull(press);
            assertEquals(1, press.detail());
            assertEquals(window, press.eventWindow());
            assertEquals(120, press.eventX());
            assertEquals(80, press.eventY());
            X11Client.Message release = client.awaitEvent(X11Client.BUTTON_RELEASE_EVENT, 2000);
            assertNotNull(release);
            assertEquals(1, release.detail());

            assertTrue(engine.keyboard.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S)));
            X11Client.Message key = client.awaitEvent(X11Client.KEY_PRESS_EVENT, 2000);
            assertNotNull(key);
            assertEquals(KeyCode.KEY_S.code, (byte) key.detail());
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

            components.stopAll();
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
