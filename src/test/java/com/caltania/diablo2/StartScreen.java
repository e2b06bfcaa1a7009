package com.caltania.diablo2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.FolderHttpServer;

/**
 * The start command: runs one screen of the app under Robolectric, the host. Not a test (its name
 * keeps surefire from picking it up); run it by name:
 * <pre>
 * mvn -B test -Dtest=StartScreen -Dstart=D2NewsActivity [-Dtap="Text1,Text2"] [-Dshot=target/screen.png]
 * </pre>
 * start: the activity (simple name in com.caltania.diablo2, or a full name), default D2LaunchActivity;
 * tap: the steps in turn: a view's text, "#Class" (first shown view of that class), "@Name" (the start page's row
 * of that character), "TOUCH" (a tap in the middle), "TOUCH:x:y" (a tap), "DOWN:x:y" / "MOVE:x:y" / "UP" (a held finger;
 * x, y on the controls' 2480x1116 reference screen), "TOUCH2:x:y" (a second finger's tap while one is held), "BACK",
 * "WAIT:ms", "AWAY:ms" (the app in the background); shot: the PNG screenshot, default
 * target/screen.png (or screen.png in -DbuildDir); shots: a folder for one screenshot per step; qualifiers:
 * Robolectric device qualifiers; log=true: the app's debug log into the build folder. The host's part of a whole
 * run (phone=ready, standin.folder, standin.player, standin.game, standin.servers, follow) is described at Host.
 * Prints the texts on the screen and in open dialogs, the activities a tap starts and the toasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {LauncherHostEnvironment.class, RuntimeHostOsShadow.class, RuntimeHostShadow.class,
        GameShortPathsShadow.class, WholeRunGpuShadow.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String qualifiers = System.getProperty("qualifiers", "");
        // Applied on top of robolectric.properties (German), so the runs keep the German phone.
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers.startsWith("+") ? qualifiers : "+" + qualifiers);
        String name = System.getProperty("start", "D2LaunchActivity");
        Class<? extends Activity> type;
        try {
            type = Class.forName(name.contains(".") ? name : "com.caltania.diablo2." + name)
                    .asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(name + " is not in the build (see the exclude list in pom.xml)");
        }
        Host host = new Host();
        try {
            host.prepare();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            Activity activity = host.settle(controller);
            report(activity, "start " + activity.getClass().getSimpleName());
            host.shot(activity, 0);

            String taps = System.getProperty("tap", "");
            int step = 0;
            for (String text : taps.split(",")) {
                text = text.trim();
                if (text.isEmpty()) continue;
                activity = host.current();
                List<Dialog> open = WholeRunHost.openDialogs(activity);
                if (text.equals("BACK") && !open.isEmpty()) {
                    // As on a phone, Back goes to the dialog in front (its key listener, else it cancels).
                    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                        open.get(open.size() - 1).dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
                } else if (text.equals("BACK")) {
                    activity.onBackPressed();
                } else if (text.equals("TOUCH")) {
                    touch(activity);
                } else if (text.matches("(TOUCH2?|DOWN|MOVE):\\d+:\\d+|UP")) {
                    finger(activity, text);
                } else if (text.startsWith("WAIT:")) {
                    host.pause(Long.parseLong(text.substring(5)));
                } else if (text.startsWith("AWAY:")) {
                    // The app in the background for ms (another app in front), then back.
                    host.controller.pause().stop();
                    host.pause(Long.parseLong(text.substring(5)));
                    host.controller.restart().resume();
                } else {
                    View view = text.startsWith("#") ? findType(activity, text.substring(1))
                            : text.startsWith("@") ? findRow(activity.getWindow().getDecorView(), text.substring(1))
                            : find(activity, text);
                    if (view == null) throw new AssertionError("nothing to tap shows \"" + text + "\"");
                    // As on a phone, an open dialog takes the taps: the screen behind it is not reached.
                    if (view.getRootView() == activity.getWindow().getDecorView() && !WholeRunHost.openDialogs(activity).isEmpty())
                        throw new AssertionError("\"" + text + "\" lies behind an open dialog");
                    // A row of a list (a dialog's choices) is tapped through its list.
                    if (view.getParent() instanceof android.widget.AdapterView) {
                        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                        int at = list.getPositionForView(view);
                        list.performItemClick(view, at, list.getItemIdAtPosition(at));
                    } else {
                        while (!view.isClickable() && !view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
                        view.performClick();
                    }
                }
                activity = host.settle(null);
                report(activity, "tap " + text);
                host.printGuest();
                host.shot(activity, ++step);
            }

            File shot = new File(System.getProperty("shot", System.getProperty("buildDir", "target") + "/screen.png"));
            writeScreenshot(activity, shot);
            System.out.println("screenshot: " + shot.getAbsolutePath());
        } finally {
            if (Boolean.getBoolean("log")) {
                File log = new File(System.getProperty("buildDir", "target"), "debug-log.txt");
                app.archive.DebugLog.writeTo(log);
                System.out.println("app's debug log: " + log.getAbsolutePath());
            }
            host.close();
        }
    }

    /**
     * The host's part of a run (-D properties; see WholeRunHost): phone=ready (storage permission, notifications,
     * battery exemption, 64-bit ARM with 4 KiB pages; ready+lowspace, ready+32bit as above with 400 MB free or no
     * 64-bit ABI), standin.folder=Name:class:level,... (the stand-in game folder
     * with these characters on the phone's storage, offered in the folder picker; standin.player="Name level" is
     * the figure the game stand-in reports; standin.scenario=file: lines added to the stand-in's scenario), standin.game=true (the game stand-in behind the runtime's run-program
     * hook), standin.servers=true|folder (local stand-in servers behind the update check, the download base and the
     * Ombu server; =true serves a new folder with the Ombu server's files),
     * follow=true (activities the app starts are started, a finished one ends, the app's process exit is caught
     * and the launcher it asked for starts in a new process).
     */
    private static final class Host {
        final Application app = RuntimeEnvironment.getApplication();
        final boolean follow = Boolean.getBoolean("follow");
        final String shots = System.getProperty("shots", "");
        File folder;
        FolderHttpServer server;
        ActivityController<? extends Activity> controller;
        boolean gameInstalled;

        void prepare() throws Exception {
            String phone = System.getProperty("phone", "");
            if (phone.startsWith("ready")) WholeRunHost.preparePhone(app);
            // ready+lowspace: 400 MB free for the app; ready+32bit: no 64-bit ABI (an unsupported device).
            if (phone.contains("lowspace")) ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
            if (phone.contains("32bit")) ShadowBuild.setSupported64BitAbis(new String[0]);
            String characters = System.getProperty("standin.folder");
            if (characters != null) {
                File storage = Files.createTempDirectory("d2storage").toFile();
                String first = characters.split(",")[0].split(":")[0];
                folder = WholeRunHost.makeStandInFolder(storage, characters.equals("true") ? "" : characters,
                        System.getProperty("standin.player", first.isEmpty() || first.equals("true") ? "Neu 1" : first));
                System.out.println("stand-in game folder: " + folder);
                String more = System.getProperty("standin.scenario");
                if (more != null) Files.write(new File(folder, "d2-scenario.txt").toPath(), Files.readAllBytes(new File(more).toPath()),
                        java.nio.file.StandardOpenOption.APPEND);
            }
            String servers = System.getProperty("standin.servers");
            if (servers != null) {
                File served = servers.equals("true") ? Files.createTempDirectory("d2served").toFile() : new File(servers);
                if (servers.equals("true")) standin.OmbuServerFolder.make(served);
                server = WholeRunHost.startServers(app, served);
                System.setProperty("ombu.servidor", server.getBaseUrl() + "/");
                System.out.println("stand-in servers: " + server.getBaseUrl() + " serving " + served);
            }
            if (follow) WholeRunHost.catchExit();
        }

        Activity current() {
            return controller.get();
        }

        /** Runs the looper until the screen stays the same for a second (at most 40 s), following the app. */
        Activity settle(ActivityController<? extends Activity> started) throws Exception {
            if (started != null) controller = started;
            long end = System.currentTimeMillis() + 40_000;
            String last = null;
            long sameSince = System.currentTimeMillis();
            while (System.currentTimeMillis() < end) {
                WholeRunHost.ExitCalled exit = WholeRunHost.run(() -> false, 100);
                if (exit != null) {
                    System.out.println("  the app's process ends (exit " + exit.status + ")");
                    Intent next = nextOwn(current());
                    if (next == null) return current();
                    WholeRunHost.newProcess();
                    startNext(next, true);
                    last = null;
                    continue;
                }
                if (follow) {
                    Activity activity = current();
                    if (folder != null && WholeRunHost.answerFolderPicker(controller, WholeRunHost.FOLDER_TREE_ID)) {
                        System.out.println("  folder picker answered: " + WholeRunHost.FOLDER_TREE_ID);
                    }
                    String pick = System.getProperty("pick");
                    if (pick != null && WholeRunHost.answerFilePicker(controller, new File(pick))) {
                        System.out.println("  file picker answered: " + pick);
                    }
                    Intent next = nextOwn(activity);
                    if (next != null) {
                        report(activity, "leaving " + activity.getClass().getSimpleName());
                        startNext(next, false);
                        last = null;
                        continue;
                    }
                }
                String now = screenText(current());
                if (!now.equals(last)) {
                    last = now;
                    sameSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - sameSince > 1000) {
                    break;
                }
            }
            return current();
        }

        void pause(long ms) {
            WholeRunHost.ExitCalled exit = WholeRunHost.run(() -> false, ms);
            if (exit != null) System.out.println("  the app's process ends (exit " + exit.status + ")");
        }

        /** The next activity of this app that the activity started, or null (others are printed). */
        private Intent nextOwn(Activity activity) {
            Intent started;
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println("  started: " + started.toUri(0));
                if (follow && started.getComponent() != null
                        && started.getComponent().getPackageName().equals(app.getPackageName())) return started;
            }
            return null;
        }

        /**
         * Starts the next activity after pausing and stopping the previous one; an activity whose process ended gets
         * no more calls (its pause would post the game's background stop, which then stops the next play's guest).
         */
        private void startNext(Intent next, boolean processEnded) throws Exception {
            Activity previous = controller.get();
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            if (type == D2GameActivity.class && Boolean.getBoolean("standin.game") && !gameInstalled) {
                WholeRunHost.installGameStandIn(app);
                gameInstalled = true;
                System.out.println("  game stand-in behind " + RuntimeInstaller.getRootfsDir(app) + "/opt/wine/run-program");
            }
            if (!processEnded) try {
                if (previous.isFinishing()) controller.pause().stop().destroy();
                else controller.pause().stop();
            } catch (RuntimeException e) {
                if (WholeRunHost.exitIn(e) == null) throw e;
            }
            // As on a phone, the activity in front has the window focus.
            controller = Robolectric.buildActivity(type, next).setup().windowFocusChanged(true);
            System.out.println("== start " + type.getSimpleName());
        }

        private final java.util.Map<String, Integer> printed = new java.util.HashMap<>();

        /** What the game stand-in recorded since the last step: input events it got, mod-link orders. */
        void printGuest() throws Exception {
            if (!gameInstalled) return;
            File runDir = new File(RuntimeInstaller.getDriveCDir(app), "D2Android-Game");
            for (String name : new String[] {"game-input.txt", "mod-link.txt"}) {
                File file = new File(runDir, name);
                if (!file.isFile()) continue;
                List<String> lines = Files.readAllLines(file.toPath());
                int from = printed.getOrDefault(name, 0);
                for (String line : lines.subList(Math.min(from, lines.size()), lines.size())) {
                    System.out.println("  game stand-in " + name + ": " + line);
                }
                printed.put(name, lines.size());
            }
        }

        void shot(Activity activity, int step) throws Exception {
            if (shots.isEmpty()) return;
            File file = new File(shots, String.format("step-%02d.png", step));
            writeScreenshot(activity, file);
            System.out.println("  screenshot: " + file.getAbsolutePath());
        }

        void close() throws Exception {
            WholeRunHost.endCatchExit();
            if (server != null) server.close();
            // A run that ends while the game is on ends the processes it started (the guest's: this process's
            // descendants), and no others.
            ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
        }
    }

    /** A tap (down, up) in the middle of the screen. */
    private static void touch(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        touch(activity, decor.getWidth() / 2f, decor.getHeight() / 2f);
    }

    /** A tap (down, up) at a point of the screen. */
    private static void touch(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static float[] held;
    private static long heldSince;

    /** A tap or a held finger at x:y of the 2480x1116 reference screen, scaled to the window. */
    private static void finger(Activity activity, String step) {
        View decor = activity.getWindow().getDecorView();
        String[] w = step.split(":");
        long now = SystemClock.uptimeMillis();
        float[] at = w.length < 3 ? held : new float[] {Integer.parseInt(w[1]) * decor.getWidth() / 2480f,
                Integer.parseInt(w[2]) * decor.getHeight() / 1116f};
        if (w[0].equals("TOUCH2")) {
            activity.dispatchTouchEvent(GameTestSetup.secondFinger(heldSince, now, MotionEvent.ACTION_POINTER_DOWN, held, at));
            activity.dispatchTouchEvent(GameTestSetup.secondFinger(heldSince, now + 80, MotionEvent.ACTION_POINTER_UP, held, at));
            return;
        }
        if (w[0].equals("DOWN") || w[0].equals("TOUCH")) heldSince = now;
        int action = w[0].equals("MOVE") ? MotionEvent.ACTION_MOVE : w[0].equals("UP") ? MotionEvent.ACTION_UP
                : MotionEvent.ACTION_DOWN;
        activity.dispatchTouchEvent(MotionEvent.obtain(heldSince, now, action, at[0], at[1], 0));
        if (w[0].equals("TOUCH")) {
            activity.dispatchTouchEvent(MotionEvent.obtain(heldSince, now + 80, MotionEvent.ACTION_UP, at[0], at[1], 0));
        }
        held = at;
    }

    private static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName());
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : WholeRunHost.openDialogs(activity)) roots.add(dialog.getWindow().getDecorView());
        for (View root : roots) texts(root, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.append('|').append(view.getClass().getSimpleName());
        if (view instanceof TextView) out.append(':').append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    private static View findType(Activity activity, String simpleName) {
        for (Dialog dialog : WholeRunHost.openDialogs(activity)) {
            View found = WholeRunHost.findType(dialog.getWindow().getDecorView(), simpleName);
            if (found != null) return found;
        }
        return WholeRunHost.findType(activity.getWindow().getDecorView(), simpleName);
    }

    /** The start page's row of the character. */
    private static View findRow(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getClass().getSimpleName().equals("EntryItemView")) {
            SaveFiles.SaveInfo item = ReflectionHelpers.getField(view, "item");
            if (name.equals(item.charName)) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findRow(group.getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void report(Activity activity, String step) {
        System.out.println("== " + step + (activity.isFinishing() ? " (activity finishing)" : ""));
        printTexts(activity.getWindow().getDecorView(), "  ");
        for (Dialog dialog : WholeRunHost.openDialogs(activity)) {
            System.out.println("  -- dialog");
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
        Intent started;
        while (!Boolean.getBoolean("follow") && (started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("  started: " + started.toUri(0));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text.toString().replace("\n", "\n" + indent)
                        + (view.isClickable() ? "   [tap]" : ""));
            }
        }
        // The start page draws its rows as pictures: each row's character, as @Name taps it.
        if (view.getClass().getSimpleName().equals("EntryItemView")) {
            SaveFiles.SaveInfo item = ReflectionHelpers.getField(view, "item");
            System.out.println(indent + "@" + item.charName + " (" + LibraryView.getStatusLabel(view.getContext(),
                    item.classId) + ", " + item.level + ")   [tap]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }

    /** The view showing text, in open dialogs first; an exact match wins over one that contains it. */
    private static View find(Activity activity, String text) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : WholeRunHost.openDialogs(activity)) roots.add(0, dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        for (boolean exact : new boolean[] {true, false}) {
            for (View root : roots) {
                View found = find(root, text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // A view drawn in the game's font (the theme loaded from the game folder) is found by its description.
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (shown != null && (exact ? shown.toString().equals(text) : shown.toString().contains(text))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The activity's window with each open dialog drawn over it, centred. */
    private static void writeScreenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : WholeRunHost.openDialogs(activity)) {
            View view = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((width - view.getWidth()) / 2f, (height - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
