package com.caltania.diablo2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.connector.PathUtils;
import app.input.ContainerConfig;
import app.input.ContainerEngine;
import app.input.HostProvider;
import app.input.InputRouter;
import app.input.RenderView;
import app.runtime.ComponentManager;
import app.runtime.RootFs;
import app.xserver.components.SocketComponent;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.FolderHttpServer;
import standin.ModLink;
import standin.OmbuServerFolder;

/**
 * The setup the game screen, X server, mod link and Ombu tests share: the game screen started on the runtime's
 * stand-ins and ended with its process exit caught, the app's X server with a client socket under a rootfs, a
 * game session with the game stand-in's mod side, and the stand-in Ombu server. Waits poll, so a slow machine
 * only takes longer. Robolectric keeps the app's statics from test to test: what a test leaves running or cached
 * is ended or forgotten here.
 */
public final class GameTestSetup {
    /** Thrown in place of ending the test's process (Runtime.exit in the app's exit). */
    public static final class ExitCalled extends SecurityException {
        public final int status;

        ExitCalled(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    private GameTestSetup() {
    }

    /** Lets the main looper's clock run (50 ms a round) while the guest's own threads and processes work. */
    public static void run(BooleanSupplier until, long maxMs) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("condition not met within " + maxMs + " ms", until.getAsBoolean());
    }

    /** Waits up to 30 s, without the main looper, for what other threads and processes do. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue("condition not met within 30 s", condition.getAsBoolean());
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    /** The game's state record in a level: single player, area 2, life 80 of 80, level size 12. */
    public static byte[] inLevelState() {
        ByteBuffer state = ByteBuffer.allocate(105 + 24 + 6).order(ByteOrder.LITTLE_ENDIAN);
        state.putShort((short) 2).put((byte) (0x20 | 0x80)).put((byte) 0);
        state.putLong(0).putShort((short) 0).put((byte) 10).put((byte) 4).putInt(0);
        state.putShort((short) 80).putShort((short) 80);
        state.position(105);
        state.putFloat(5100f).putFloat(4800f).putShort((short) 12);
        return state.array();
    }

    /** A second finger's down or up (pointer 1) while the first stays where it is. */
    public static android.view.MotionEvent secondFinger(long downTime, long time, int action, float[] first, float[] second) {
        android.view.MotionEvent.PointerProperties[] ids = new android.view.MotionEvent.PointerProperties[2];
        android.view.MotionEvent.PointerCoords[] at = new android.view.MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new android.view.MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new android.view.MotionEvent.PointerCoords();
            at[i].x = (i == 0 ? first : second)[0];
            at[i].y = (i == 0 ? first : second)[1];
        }
        return android.view.MotionEvent.obtain(downTime, time, action | 1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                2, ids, at, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The lines of a file that may not be there yet. */
    public static List<String> lines(File f) {
        try {
            return f.exists() ? Files.readAllLines(f.toPath()) : List.of();
        } catch (IOException e) {
            return List.of();
        }
    }

    public static TextView findText(View view, String text) {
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

    /** Unpacks and installs the runtime and puts the game stand-in behind its Wine; the runtime's root. */
    public static File installGame(Context context) throws IOException {
        RuntimeInstaller.extractRuntime(context, message -> { });
        RuntimeInstaller.installRuntime(context, message -> { });
        File rootfs = RuntimeInstaller.getRootfsDir(context);
        standin.GameStandIn.install(rootfs, System.getProperty("java.class.path"));
        return rootfs;
    }

    /** The game screen's start for D2Android.exe in the runtime's game folder. */
    public static Intent gameIntent(Context context, File gameDir, File saveDir) {
        return new Intent(context, D2GameActivity.class)
                .putExtra("d2_dir", "Z:\\game")
                .putExtra("d2_program", "D2Android.exe")
                .putExtra("d2_args", "-3dfx")
                .putExtra("d2_game_dir", gameDir.getPath())
                .putExtra("d2_save_dir", saveDir.getPath());
    }

    /**
     * Runs {@code action} with the app's process exit refused, then the main looper until the app ends or maxMs
     * pass; the exit, or null. The exit is caught wherever it is thrown, so it cannot end the test run later.
     */
    @SuppressWarnings("removal")
    public static ExitCalled untilExit(Runnable action, long maxMs) throws InterruptedException {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new ExitCalled(status); }
        });
        try {
            long end = System.currentTimeMillis() + maxMs;
            try {
                action.run();
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    Thread.sleep(20);
                }
            } catch (RuntimeException e) {
                for (Throwable t = e; t != null; t = t.getCause()) {
                    if (t instanceof ExitCalled) return (ExitCalled) t;
                }
                throw e;
            }
            return null;
        } finally {
            System.setSecurityManager(before);
        }
    }

    /**
     * Ends the guest of a game screen that has not ended yet, as the test's end: its exit callback ends the
     * app (exitApp, then Runtime.exit), which is waited for and caught here.
     */
    public static void endGame(ActivityController<D2GameActivity> controller) throws InterruptedException {
        if (controller == null || ReflectionHelpers.<Boolean>getField(controller.get(), "exiting")) return;
        app.archive.OverlayController session = ReflectionHelpers.getField(controller.get(), "session");
        untilExit(() -> session.stop("Test zu Ende"), 30_000);
    }

    /**
     * Forgets the roots that androidx's FileProvider keeps per authority for the whole process: Robolectric gives
     * each test new app folders, and the roots an earlier test resolved would refuse this test's files.
     */
    public static void forgetFileProviderRoots() {
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    /** Deletes the app's files folder: the runtime and GameShortPathsShadow's links (removed, not followed). */
    public static void deleteFilesDir() throws IOException {
        try (Stream<Path> paths = Files.walk(RuntimeEnvironment.getApplication().getFilesDir().toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /**
     * The app's X server as the game screen sets it up: an 800x600 screen shown by a render view of the given
     * size, the input router, and the socket component serving tmp/.X11-unix/X0 under the rootfs.
     */
    public static final class XServer implements HostProvider {
        public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        public final ContainerEngine engine = new ContainerEngine(this, new ContainerConfig("800x600"));
        public final InputRouter router = new InputRouter(this);
        public final RenderView renderView;
        public final ComponentManager components;
        public final File socket;

        public XServer(File rootfs, int viewWidth, int viewHeight) {
            engine.attachInputRouter(router);
            renderView = new RenderView(activity, engine);
            engine.setRenderer(renderView.getRenderer());
            renderView.measure(View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY));
            renderView.layout(0, 0, viewWidth, viewHeight);
            components = new ComponentManager(activity, RootFs.create(activity));
            components.addComponent(new SocketComponent(engine, PathUtils.join(rootfs.getPath(), "/tmp/.X11-unix/X0")));
            components.startAll();
            router.start();
            socket = new File(rootfs, "tmp/.X11-unix/X0");
        }

        @Override public RenderView getRenderView() { return renderView; }
        @Override public ContainerEngine getEngine() { return engine; }
        @Override public Activity getActivity() { return activity; }
        @Override public SharedPreferences getPreferences() { return activity.getSharedPreferences("d2launch", 0); }
    }

    /** A game session on loopback with the game stand-in's mod side connected, recording to dir/mod-link.txt. */
    public static final class ModLinkRule extends ExternalResource {
        private final TemporaryFolder tmp = new TemporaryFolder();
        public File dir;
        public GameSession session;
        public ModLink mod;
        public File record;
        public File saveDir;

        @Override protected void before() throws Throwable {
            tmp.create();
            dir = tmp.getRoot();
            session = new GameSession();
            session.start();
            record = new File(dir, "mod-link.txt");
            saveDir = tmp.newFolder("save");
            mod = new ModLink(session.getPort(), record, saveDir);
            mod.startReceiving();
        }

        @Override protected void after() {
            session.close();
            tmp.delete();
        }

        public List<String> recorded() {
            return lines(record);
        }
    }

    /** The stand-in Ombu server: OmbuServerFolder's files served from a temporary folder, named by ombu.servidor. */
    public static final class OmbuServer extends ExternalResource {
        private final TemporaryFolder tmp = new TemporaryFolder();
        private FolderHttpServer server;
        public File served;

        @Override protected void before() throws Throwable {
            tmp.create();
            served = tmp.newFolder("servidor");
            OmbuServerFolder.make(served);
            server = new FolderHttpServer(served, 0);
            System.setProperty("ombu.servidor", server.getBaseUrl() + "/");
        }

        @Override protected void after() {
            server.close();
            System.clearProperty("ombu.servidor");
            tmp.delete();
        }
    }

    /**
     * The plain look of the settings screens, whose rows are TextViews: the theme that an earlier test's game
     * folder loaded into the process-wide ThemeCache is dropped, and no load starts during the test (as while the
     * theme still loads), so that a game folder the test picks cannot turn the page themed midway.
     */
    public static final class PlainLook extends ExternalResource {
        @Override protected void before() throws Throwable {
            for (int i = 0; i < 400 && ReflectionHelpers.<Boolean>getStaticField(ThemeCache.class, "loading"); i++) {
                Thread.sleep(25);
            }
            ReflectionHelpers.setStaticField(ThemeCache.class, "instance", null);
            ReflectionHelpers.setStaticField(ThemeCache.class, "loading", true);
        }

        @Override protected void after() {
            ReflectionHelpers.<List<Runnable>>getStaticField(ThemeCache.class, "pendingCallbacks").clear();
            ReflectionHelpers.setStaticField(ThemeCache.class, "loading", false);
        }
    }
}
