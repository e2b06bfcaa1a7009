package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.caltania.core.WineRegistryEditor;

import standin.GameFolderMaker;

/** The launcher from its start: no folder, the stand-in game folder with saves, the start page's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {LauncherHostEnvironment.class, RuntimeHostOsShadow.class})
public class LauncherStartTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /** No theme loads midway (one loaded by an earlier test is dropped): the page is not rebuilt under a check. */
    @Rule public GameTestSetup.PlainLook plainLook = new GameTestSetup.PlainLook();

    private Application app;

    @After
    public void releaseTheStart() throws Exception {
        // A game handed over holds the launch gate and the saves' cooldown in this process.
        WholeRunHost.newProcess();
    }

    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        // Storage granted, notifications on, the battery exemption already granted, 4 GB free (the first start asks
        // nothing about space), and this device passed the device check for this version before: the start goes
        // straight on to the game folder.
        WholeRunHost.grantPhone(app);
        int version;
        try {
            version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putInt("deviceCheckOk", version).commit();
    }

    @Test
    public void withoutFolderTheInstallPanelAsksForOne() {
        D2LaunchActivity activity = Robolectric.buildActivity(D2LaunchActivity.class).setup().get();
        String heading = app.getString(R.string.launcher_install_heading);
        settle(() -> texts(activity.getWindow().getDecorView()).contains(heading));
        List<String> texts = texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.launcher_install_heading)));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.launcher_choose_folder)));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.launcher_install)));
        // Play waits for a folder.
        assertTrue(texts.toString(), !texts.contains(app.getString(R.string.launcher_play)));
    }

    @Test
    public void withTheStandInFolderTheStartPageListsItsCharacters() throws Exception {
        File game = tmp.newFolder("Diablo II");
        GameFolderMaker.make(game);
        assertEquals(GameInstallValidator.ValidationStatus.OK, GameDirs.selectGameDir(app, game).status);
        File saves = StoragePaths.getCharacterDir(app, game);
        writeSave(saves, "Lyra", 1, 12);
        writeSave(saves, "Brakus", 4, 30);
        // The playstyle was chosen on an earlier run, so the page comes without the chooser.
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putBoolean("swChosen", true).commit();

        ActivityController<D2LaunchActivity> controller = Robolectric.buildActivity(D2LaunchActivity.class).setup();
        D2LaunchActivity activity = controller.get();
        settle(() -> findPage(activity) != null);
        LibraryView page = findPage(activity);
        assertNotNull("the start page is shown", page);
        // One row per save, newest first, each with its class name.
        List<String> rows = new ArrayList<>();
        collectRows(page, rows);
        assertEquals(2, rows.size());
        assertTrue(rows.toString(), rows.contains("Lyra"));
        assertTrue(rows.toString(), rows.contains("Brakus"));
        // The plain list under the page names the same characters with their classes.
        List<String> texts = new ArrayList<>();
        for (String t : textsOfAll(activity)) texts.add(t);
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.character_summary, "Zauberin", 12)));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.character_summary, "Barbar", 30)));
        controller.pause().stop().destroy();
    }

    @Test
    public void tapOnACharacterRunsTheChecksAndHandsTheGameItsStart() throws Exception {
        File game = tmp.newFolder("Diablo II");
        GameFolderMaker.make(game);
        assertEquals(GameInstallValidator.ValidationStatus.OK, GameDirs.selectGameDir(app, game).status);
        File saves = StoragePaths.getCharacterDir(app, game);
        writeSave(saves, "Lyra", 1, 12);
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putBoolean("swChosen", true).commit();
        // The settings screen in the game's font (the folder's theme loads): its lines row as the rows beside it.
        ReflectionHelpers.setStaticField(ThemeCache.class, "loading", false);
        View settings = Robolectric.buildActivity(D2SettingsActivity.class).setup().get().getWindow().getDecorView();
        settle(() -> WholeRunHost.findLabelled(settings, "Spiel") instanceof BitmapTextView);
        WholeRunHost.findLabelled(settings, "Spiel").performClick();
        assertTrue(WholeRunHost.findLabelled(settings, app.getString(R.string.settings_size)) instanceof BitmapTextView);
        WholeRunHost.findLabelled(settings, app.getString(R.string.settings_lines_600)).performClick();

        D2LaunchActivity activity = Robolectric.buildActivity(D2LaunchActivity.class).setup().get();
        settle(() -> findPage(activity) != null);
        View row = WholeRunHost.findRow(findPage(activity), "Lyra");
        assertNotNull("Lyra's row", row);
        row.performClick();
        // The runtime is unpacked, the prefix made, the run folder and the registry prepared on the
        // launcher's worker; then the game screen is started with the launch extras.
        Intent[] started = new Intent[1];
        settle(() -> (started[0] = WholeRunHost.nextStarted(activity, D2GameActivity.class)) != null);
        assertNotNull("the game screen is started", started[0]);
        Intent intent = started[0];
        assertEquals("D2Android.exe", intent.getStringExtra("d2_program"));
        assertEquals("-3dfx", intent.getStringExtra("d2_args"));
        assertEquals(game.getPath(), intent.getStringExtra("d2_game_dir"));
        assertEquals(saves.getPath(), intent.getStringExtra("d2_save_dir"));
        assertEquals(new DirectStartFiles.Target("Lyra", 0).asKey(), intent.getStringExtra("d2_direct"));
        assertTrue(activity.isFinishing());
        // The Wine registry points the game at the run folder and at the chosen folder's saves.
        File runDir = new File(RuntimeInstaller.getDriveCDir(app), "D2Android-Game");
        assertTrue(new File(runDir, "glide3x.dll").isFile());
        String d2dx = new String(Files.readAllBytes(new File(runDir, "d2dx.cfg").toPath()), StandardCharsets.UTF_8);
        assertTrue(d2dx, d2dx.contains(",600]\r\n"));
        try (WineRegistryEditor user = new WineRegistryEditor(new File(RuntimeInstaller.getWinePrefixDir(app), "user.reg"))) {
            String install = user.getStringValue("Software\\Blizzard Entertainment\\Diablo II", "InstallPath");
            assertEquals(RuntimeInstaller.toWindowsPath(app, runDir) + "\\", install);
            assertTrue(user.getStringValue("Software\\Blizzard Entertainment\\Diablo II", "Save Path").endsWith("\\save\\"));
        }
    }

    @Test
    public void aCharacterDeletedFromItsMenuComesBackByDoubleTap() throws Exception {
        File game = tmp.newFolder("Diablo II");
        GameFolderMaker.make(game);
        GameDirs.selectGameDir(app, game);
        File saves = StoragePaths.getCharacterDir(app, game);
        writeSave(saves, "Lyra", 1, 12);
        writeSave(saves, "Brakus", 4, 30);
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putBoolean("swChosen", true).commit();

        D2LaunchActivity activity = Robolectric.buildActivity(D2LaunchActivity.class).setup().get();
        settle(() -> findPage(activity) != null && WholeRunHost.findRow(findPage(activity), "Lyra") != null);
        // Long press: the character's menu; its delete button asks once more, the second one deletes.
        WholeRunHost.findRow(findPage(activity), "Lyra").performLongClick();
        settle(() -> WholeRunHost.find(findPage(activity), OverlayMenuView.class) != null);
        OverlayMenuView menu = WholeRunHost.find(findPage(activity), OverlayMenuView.class);
        List<View> buttons = menuButtons(menu);
        assertEquals("three difficulties, delete, cancel", 5, buttons.size());
        buttons.get(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menuButtons(menu).get(0).performClick();
        settle(() -> findPage(activity) != null && WholeRunHost.findRow(findPage(activity), "Lyra") == null
                && findDeleted(findPage(activity)) != null);
        assertTrue(!new File(saves, "Lyra.d2s").exists());
        assertTrue(new File(saves, "Brakus.d2s").exists());
        View deleted = findDeleted(findPage(activity));
        assertNotNull("the deleted character is offered for restore", deleted);

        deleted.performClick();
        deleted.performClick();
        settle(() -> findPage(activity) != null && WholeRunHost.findRow(findPage(activity), "Lyra") != null);
        assertTrue(new File(saves, "Lyra.d2s").isFile());
        assertEquals(null, findDeleted(findPage(activity)));
    }

    @Test
    public void onTheFirstRunThePlaystyleIsChosenBeforeThePage() throws Exception {
        File game = tmp.newFolder("Diablo II");
        GameFolderMaker.make(game);
        GameDirs.selectGameDir(app, game);
        writeSave(StoragePaths.getCharacterDir(app, game), "Lyra", 1, 12);

        D2LaunchActivity activity = Robolectric.buildActivity(D2LaunchActivity.class).setup().get();
        settle(() -> WholeRunHost.find(activity.getWindow().getDecorView(), PlaystyleChooser.class) != null);
        PlaystyleChooser chooser = WholeRunHost.find(activity.getWindow().getDecorView(), PlaystyleChooser.class);
        assertNotNull("the playstyle choice comes first", chooser);
        assertEquals(null, findPage(activity));
        // Switch to the other playstyle, then take it.
        String before = ChoiceScreen.getPreset((java.util.Map) app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).getAll());
        chooser.selectDefault();
        chooser.getButtonView().performClick();
        settle(() -> findPage(activity) != null);
        assertNotNull("then the start page", findPage(activity));
        java.util.Map prefs = app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).getAll();
        assertTrue(!ChoiceScreen.isUnset(prefs));
        assertEquals(SkillSettings.otherPreset(before), ChoiceScreen.getPreset(prefs));
    }

    @Test
    public void aPickedFolderIsTakenAndAWrongVersionIsRefused() throws Exception {
        File storage = tmp.newFolder("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        File good = new File(storage, "Download/D2Android/Diablo II");
        File old = new File(storage, "Spiele/Diablo II alt");
        assertTrue(good.mkdirs() && old.mkdirs());
        GameFolderMaker.make(good);
        GameFolderMaker.make(old);
        GameFolderMaker.writeGameExe(new File(old, "Game.exe"), 1, 0, 13, 60);

        ActivityController<D2LaunchActivity> controller = Robolectric.buildActivity(D2LaunchActivity.class).setup();
        D2LaunchActivity activity = controller.get();
        String choose = app.getString(R.string.launcher_choose_folder);
        settle(() -> WholeRunHost.findLabelled(activity.getWindow().getDecorView(), choose) != null);

        pickFolder(activity, choose, "primary:Download/D2Android/Diablo II");
        assertEquals(good.getAbsolutePath(), GameDirs.getGameDir(app));
        List<String> dialog = dialogTexts();
        assertTrue(dialog.toString(), dialog.contains(app.getString(R.string.folder_title_chosen)));

        pickFolder(activity, choose, "primary:Spiele/Diablo II alt");
        dialog = dialogTexts();
        assertTrue(dialog.toString(), dialog.contains(app.getString(R.string.folder_title_wrong_version)));
        assertTrue(dialog.toString(), dialog.contains(app.getString(R.string.folder_choose)));
        // The folder taken before stays.
        assertEquals(good.getAbsolutePath(), GameDirs.getGameDir(app));
    }

    /** Taps the folder button and answers the system's folder picker with the given tree. */
    private static void pickFolder(D2LaunchActivity activity, String button, String treeId) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        View view = WholeRunHost.findLabelled(activity.getWindow().getDecorView(), button);
        assertNotNull(button, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", treeId);
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(tree));
        settle(() -> !dialogTexts().isEmpty());
    }

    private static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) collectTexts(d.getWindow().getDecorView(), out);
        }
        return out;
    }

    @Test
    public void theGamepadsStartButtonOpensTheSettingsFromTheStartPage() throws Exception {
        File game = tmp.newFolder("Diablo II");
        GameFolderMaker.make(game);
        GameDirs.selectGameDir(app, game);
        writeSave(StoragePaths.getCharacterDir(app, game), "Lyra", 1, 12);
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putBoolean("swChosen", true).commit();

        D2LaunchActivity activity = Robolectric.buildActivity(D2LaunchActivity.class).setup().get();
        settle(() -> findPage(activity) != null);
        WholeRunHost.nextStarted(activity, Void.class); // drops what the start itself opened
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            activity.dispatchKeyEvent(new KeyEvent(now, now, action, KeyEvent.KEYCODE_BUTTON_START, 0, 0, 1, 0, 0,
                    InputDevice.SOURCE_GAMEPAD));
        }
        Intent[] started = new Intent[1];
        settle(() -> (started[0] = WholeRunHost.nextStarted(activity, D2SettingsActivity.class)) != null);
        assertNotNull("Start opens the settings", started[0]);
    }

    @Test
    public void anUnsupportedDeviceIsStoppedBeforeTheGameStarts() throws Exception {
        File game = tmp.newFolder("Diablo II");
        GameFolderMaker.make(game);
        GameDirs.selectGameDir(app, game);
        writeSave(StoragePaths.getCharacterDir(app, game), "Lyra", 1, 12);
        SharedPreferences prefs = app.getSharedPreferences("d2launch", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("swChosen", true).remove("deviceCheckOk").commit();
        // No 64-bit ABI: the runtime cannot run here.
        ShadowBuild.setSupported64BitAbis(new String[0]);

        D2LaunchActivity activity = Robolectric.buildActivity(D2LaunchActivity.class).setup().get();
        settle(() -> findPage(activity) != null && WholeRunHost.findRow(findPage(activity), "Lyra") != null);
        WholeRunHost.nextStarted(activity, Void.class);
        WholeRunHost.findRow(findPage(activity), "Lyra").performClick();
        settle(() -> !dialogTexts().isEmpty());
        List<String> dialog = dialogTexts();
        assertTrue(dialog.toString(), dialog.contains(app.getString(R.string.device_unsupported_title)));
        assertTrue(dialog.toString(), dialog.contains(app.getString(R.string.device_unsupported_abi)));
        assertTrue(dialog.toString(), dialog.contains(app.getString(R.string.device_help_button)));
        long until = System.currentTimeMillis() + 1000;
        settle(() -> System.currentTimeMillis() > until);
        assertEquals(null, WholeRunHost.nextStarted(activity, D2GameActivity.class));
        assertTrue(!prefs.contains("deviceCheckOk"));
    }

    @Test
    public void aFolderWithItsOwnGraphicsDriverIsNamedBeforeTheStart() throws Exception {
        File game = tmp.newFolder("Diablo II");
        GameFolderMaker.make(game);
        // A wrapper from another setup: the run folder never takes it.
        java.nio.file.Files.write(new File(game, "ddraw.dll").toPath(), new byte[] {'M', 'Z'});
        GameDirs.selectGameDir(app, game);
        writeSave(StoragePaths.getCharacterDir(app, game), "Lyra", 1, 12);
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putBoolean("swChosen", true).commit();

        D2LaunchActivity activity = Robolectric.buildActivity(D2LaunchActivity.class).setup().get();
        settle(() -> findPage(activity) != null && WholeRunHost.findRow(findPage(activity), "Lyra") != null);
        WholeRunHost.nextStarted(activity, Void.class);
        WholeRunHost.findRow(findPage(activity), "Lyra").performClick();
        String title = app.getString(R.string.launcher_kept_title);
        settle(() -> dialogTexts().contains(title));
        List<String> dialog = dialogTexts();
        assertTrue(dialog.toString(), dialog.contains(app.getString(R.string.launcher_driver_notice, "ddraw.dll")));
        assertEquals("the game waits for the answer", null, WholeRunHost.nextStarted(activity, D2GameActivity.class));
        View play = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) play = WholeRunHost.findLabelled(d.getWindow().getDecorView(), app.getString(R.string.launcher_play));
        }
        assertNotNull(play);
        play.performClick();
        Intent[] started = new Intent[1];
        settle(() -> (started[0] = WholeRunHost.nextStarted(activity, D2GameActivity.class)) != null);
        assertNotNull("Play on the note starts the game", started[0]);
    }

    @Test
    public void withNotificationsOffTheStartAsksFirstStopsAfterThreeNoesAndGoesOnOnceOn() throws Exception {
        File game = tmp.newFolder("Diablo II");
        GameFolderMaker.make(game);
        GameDirs.selectGameDir(app, game);
        writeSave(StoragePaths.getCharacterDir(app, game), "Lyra", 1, 12);
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putBoolean("swChosen", true).commit();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);

        D2LaunchActivity activity = Robolectric.buildActivity(D2LaunchActivity.class).setup().get();
        settle(() -> findPage(activity) != null && WholeRunHost.findRow(findPage(activity), "Lyra") != null);
        WholeRunHost.nextStarted(activity, Void.class);
        WholeRunHost.findRow(findPage(activity), "Lyra").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(D2NotifyAskActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(null, WholeRunHost.nextStarted(activity, D2GameActivity.class));

        // Refused three times: the start stops and says so; the next tap asks again.
        for (int i = 0; i < 3; i++) {
            shadowOf(activity).receiveResult(ask, android.app.Activity.RESULT_OK, new Intent().putExtra("d2_notify_asked", true));
            shadowOf(Looper.getMainLooper()).idle();
            if (i < 2) ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        assertEquals(app.getString(R.string.launcher_notifications_off), WholeRunHost.pageStatus(activity));
        assertEquals(null, WholeRunHost.nextStarted(activity, D2GameActivity.class));
        WholeRunHost.findRow(findPage(activity), "Lyra").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ask = shadowOf(activity).getNextStartedActivityForResult().intent;

        // The user allowed them on the ask screen.
        shadowOf(notifications).setNotificationsEnabled(true);
        shadowOf(activity).receiveResult(ask, android.app.Activity.RESULT_OK, new Intent().putExtra("d2_notify_asked", true));
        Intent[] started = new Intent[1];
        settle(() -> (started[0] = WholeRunHost.nextStarted(activity, D2GameActivity.class)) != null);
        assertNotNull("the start goes on", started[0]);
        assertTrue(app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).getBoolean("notificationsAsked", false));
    }

    @Test
    public void classNamesFollowTheSavesClassByte() {
        String[] expected = {"Amazone", "Zauberin", "Totenbeschwörer", "Paladin", "Barbar", "Druide", "Assassine"};
        for (int id = 0; id < expected.length; id++) {
            assertEquals(expected[id], LibraryView.getStatusLabel(app, id));
        }
        assertEquals("?", LibraryView.getStatusLabel(app, 7));
    }

    /** A 1.13 save header: what the character list reads. */
    private static void writeSave(File dir, String name, int classId, int level) throws Exception {
        assertTrue(dir.isDirectory() || dir.mkdirs());
        byte[] d = new byte[765];
        putInt(d, 0, 0xAA55AA55);
        putInt(d, 4, 0x60);
        putInt(d, 8, d.length);
        byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(n, 0, d, 20, n.length);
        d[36] = 0x20;
        d[40] = (byte) classId;
        d[43] = (byte) level;
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".d2s"))) {
            out.write(d);
        }
    }

    private static void putInt(byte[] d, int at, int v) {
        for (int i = 0; i < 4; i++) d[at + i] = (byte) (v >>> (8 * i));
    }

    private interface Done {
        boolean done();
    }

    /**
     * Lets the launcher's worker threads finish and runs what they post, up to 30 s; the main
     * looper's clock moves 10 ms a round, so delayed posts (the 300 ms start) come due.
     */
    private static void settle(Done done) {
        long end = System.currentTimeMillis() + 30_000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.done()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu's buttons in the order they were added. */
    private static List<View> menuButtons(OverlayMenuView menu) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child.getClass().getSimpleName().equals("MenuButton")) out.add(child);
        }
        return out;
    }

    private static View findDeleted(View view) {
        if (view.getClass().getSimpleName().equals("PreviewItemView")) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findDeleted(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static LibraryView findPage(D2LaunchActivity activity) {
        return WholeRunHost.find(activity.getWindow().getDecorView(), LibraryView.class);
    }

    /** The character rows of the start page, by the file name each one shows. */
    private static void collectRows(View view, List<String> rows) {
        if (view.getClass().getSimpleName().equals("EntryItemView")) {
            rows.add(entryName(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectRows(group.getChildAt(i), rows);
        }
    }

    private static String entryName(View row) {
        try {
            java.lang.reflect.Field item = row.getClass().getDeclaredField("item");
            item.setAccessible(true);
            return ((SaveFiles.SaveInfo) item.get(row)).charName;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collectTexts(view, out);
        return out;
    }

    /** Texts of the shown screen and of the launcher's own screen kept behind the start page. */
    private static List<String> textsOfAll(D2LaunchActivity activity) throws Exception {
        List<String> out = texts(activity.getWindow().getDecorView());
        java.lang.reflect.Field fallback = D2LaunchActivity.class.getDeclaredField("fallbackView");
        fallback.setAccessible(true);
        collectTexts((View) fallback.get(activity), out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(String.valueOf(((TextView) view).getText()));
        // Buttons drawn in the game's look carry their label as the description.
        else if (view.getContentDescription() != null) out.add(String.valueOf(view.getContentDescription()));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
