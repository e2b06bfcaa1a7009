package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.FolderHttpServer;

/**
 * The program's main path from its start, on the stand-ins: the launcher without a folder, the stand-in folder
 * chosen in the folder picker, the start page with its characters, Play, the game screen with the game stand-in's
 * window, a tap that reaches the game, the menu's way back to the characters with save, and the launcher again with
 * the newer save listed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {LauncherHostEnvironment.class, RuntimeHostOsShadow.class, RuntimeHostShadow.class,
        GameShortPathsShadow.class, WholeRunGpuShadow.class})
public class MainPathTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FolderHttpServer server;
    private ActivityController<D2GameActivity> screen;

    @After
    public void tearDown() throws Exception {
        WholeRunHost.endCatchExit();
        // A game left running when a check failed ends here, its exit caught, so it cannot end a later test.
        GameTestSetup.endGame(screen);
        if (server != null) server.close();
        WholeRunHost.newProcess();
        // The short files folder of GameShortPathsShadow; links are removed, not followed.
        GameTestSetup.deleteFilesDir();
    }

    @Test
    public void fromTheLauncherThroughTheGameBackToTheLauncherWithTheNewSave() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WholeRunHost.preparePhone(app);
        File game = WholeRunHost.makeStandInFolder(tmp.newFolder("storage"), "Lyra:0:12,Brakus:4:30", "Lyra 13");
        server = WholeRunHost.startServers(app, tmp.newFolder("served"));
        File lyra = new File(game, "save/Lyra.d2s");
        // Lyra was last saved a minute ago.
        long before = System.currentTimeMillis() - 60_000;
        assertTrue(lyra.setLastModified(before));

        // The launcher's start: the phone's GPU is not on the tested list, which is confirmed once; then, without a
        // folder, it asks for one.
        ActivityController<D2LaunchActivity> launcher = Robolectric.buildActivity(D2LaunchActivity.class).setup();
        String go = app.getString(R.string.launcher_continue);
        WholeRunHost.run(() -> find(launcher.get(), go) != null, 30_000);
        tap(find(launcher.get(), go));
        String choose = app.getString(R.string.launcher_choose_folder);
        WholeRunHost.run(() -> find(launcher.get(), app.getString(R.string.launcher_install_heading)) != null, 30_000);
        assertNotNull("no folder yet", find(launcher.get(), app.getString(R.string.launcher_install_heading)));

        // The stand-in folder is picked in the system's folder picker.
        tap(find(launcher.get(), choose));
        assertTrue("the folder picker is asked", WholeRunHost.answerFolderPicker(launcher, WholeRunHost.FOLDER_TREE_ID));
        assertEquals(game.getAbsolutePath(), GameDirs.getGameDir(app));

        // The first run: the playstyle is chosen, then the start page lists the folder's characters.
        WholeRunHost.run(() -> findType(launcher.get(), "ConfirmButton") != null, 30_000);
        tap(findType(launcher.get(), "ConfirmButton"));
        WholeRunHost.run(() -> findRow(launcher.get(), "Lyra") != null, 30_000);
        assertNotNull("the start page lists Lyra", findRow(launcher.get(), "Lyra"));
        assertNotNull("the start page lists Brakus", findRow(launcher.get(), "Brakus"));

        // Play Lyra: the game is prepared and handed over to the game screen.
        tap(findRow(launcher.get(), "Lyra"));
        Intent[] started = new Intent[1];
        WholeRunHost.run(() -> (started[0] = WholeRunHost.nextStarted(launcher.get(), D2GameActivity.class)) != null, 30_000);
        assertNotNull("the game screen is started", started[0]);
        assertEquals("Lyra:0", started[0].getStringExtra("d2_direct"));
        launcher.pause().stop().destroy();

        // The game screen: the runtime's Wine stand-in runs the game stand-in, whose window hides the status.
        WholeRunHost.installGameStandIn(app);
        screen = Robolectric.buildActivity(D2GameActivity.class, started[0]).setup();
        D2GameActivity gameActivity = screen.get();
        GameScreen gameScreen = ReflectionHelpers.getField(gameActivity, "game");
        app.archive.OverlayController session = ReflectionHelpers.getField(gameActivity, "session");
        TextView status = session.getStatusText();
        WholeRunHost.run(() -> status.getVisibility() != View.VISIBLE, 60_000);
        assertTrue("the game's window is shown", status.getVisibility() != View.VISIBLE);
        WholeRunHost.run(() -> gameScreen.canSaveNow() && "Lyra".equals(gameScreen.getCharacter().getCharName()), 30_000);
        // The loading picture of the direct start goes once the mod reports the world.
        WholeRunHost.run(() -> ReflectionHelpers.getField(gameActivity, "directStartView") == null, 30_000);
        assertNull("the loading picture is gone", ReflectionHelpers.getField(gameActivity, "directStartView"));

        // A tap on the screen reaches the game: with "Tippen bewegt" off and nothing under the pointer, as its move.
        File runDir = new File(RuntimeInstaller.getDriveCDir(app), "D2Android-Game");
        File input = new File(runDir, "game-input.txt");
        View decor = gameActivity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        float x = decor.getWidth() / 2f, y = decor.getHeight() / 2f;
        gameActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        gameActivity.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        // MotionNotify (6) on the game's window, no ButtonPress (4).
        WholeRunHost.run(() -> read(input).contains("event 6 "), 30_000);
        assertTrue(read(input), !read(input).contains("event 4 "));

        // The menu's way back to the characters saves first, then the app's process ends.
        gameActivity.onBackPressed();
        String toCharacters = app.getString(R.string.d2_menu_exit_to_chars);
        WholeRunHost.run(() -> find(gameActivity, toCharacters) != null, 30_000);
        tap(find(gameActivity, toCharacters));
        WholeRunHost.run(() -> find(gameActivity, app.getString(R.string.d2_exit_message)) != null, 30_000);
        assertNotNull("the question before leaving", find(gameActivity, app.getString(R.string.d2_exit_message)));
        WholeRunHost.catchExit();
        tap(find(gameActivity, toCharacters));
        WholeRunHost.ExitCalled exit = WholeRunHost.run(() -> false, 30_000);
        assertNotNull("the app ends after the save", exit);
        String orders = read(new File(runDir, "mod-link.txt"));
        assertTrue(orders, orders.contains("\n20 ") || orders.startsWith("20 "));
        Intent back = WholeRunHost.nextStarted(gameActivity, D2LaunchActivity.class);
        assertNotNull("the launcher is started again", back);
        assertTrue(back.getBooleanExtra("d2_characters", false));
        assertTrue("Lyra is saved anew", lyra.lastModified() > before + 30_000 && D2SaveFiles.isValidSaveFile(lyra));

        // The launcher in the app's new process lists the new save.
        WholeRunHost.newProcess();
        ActivityController<D2LaunchActivity> again = Robolectric.buildActivity(D2LaunchActivity.class, back).setup();
        WholeRunHost.run(() -> findRow(again.get(), "Lyra") != null, 30_000);
        List<String> texts = new ArrayList<>();
        collect(ReflectionHelpers.getField(again.get(), "fallbackView"), texts);
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.character_summary, "Amazone", 13)));
        again.pause().stop().destroy();
    }

    private static String read(File file) {
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static View findType(android.app.Activity activity, String simpleName) {
        return WholeRunHost.findType(activity.getWindow().getDecorView(), simpleName);
    }

    /** The start page's row of the character. */
    private static View findRow(android.app.Activity activity, String name) {
        return WholeRunHost.findRow(activity.getWindow().getDecorView(), name);
    }

    private static void tap(View view) {
        assertNotNull(view);
        while (!view.isClickable() && !view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(String.valueOf(((TextView) view).getText()));
        else if (view.getContentDescription() != null) out.add(String.valueOf(view.getContentDescription()));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The shown view (in the activity's open dialogs first) whose text or description is the label. */
    private static View find(android.app.Activity activity, String label) {
        View v = WholeRunHost.findInDialogs(activity, label);
        return v != null ? v : WholeRunHost.findLabelled(activity.getWindow().getDecorView(), label);
    }
}
