package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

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
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The folder picked in the system's picker is confirmed on the launcher the user sees, also when it is rebuilt; the
 * rebuild keeps the checks answered before it, and a pick without one lists the folder's characters too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {LauncherHostEnvironment.class, RuntimeHostOsShadow.class})
public class LauncherFolderDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /** The launcher's look as without a loaded theme: an earlier test's game folder may have loaded one. */
    @Rule public GameTestSetup.PlainLook plainLook = new GameTestSetup.PlainLook();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        WholeRunHost.newProcess();
    }

    @Before
    public void phone() throws Exception {
        WholeRunHost.preparePhone(app);
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putInt("deviceCheckOk", version).commit();
    }

    @Test
    public void aFolderInAnotherGameLanguageIsConfirmedOnTheRebuiltLauncher() throws Exception {
        File game = WholeRunHost.makeStandInFolder(tmp.newFolder("storage"), "Lyra:0:12", "Lyra");
        ActivityController<D2LaunchActivity> launcher = Robolectric.buildActivity(D2LaunchActivity.class).setup();
        D2LaunchActivity before = pick(launcher);
        assertEquals(game.getAbsolutePath(), GameDirs.getGameDir(app));

        // The new game language rebuilds the launcher; the confirmation shows on the rebuilt one.
        String chosen = app.getString(R.string.folder_title_chosen);
        WholeRunHost.run(() -> launcher.get() != before && WholeRunHost.findInDialogs(launcher.get(), chosen) != null, 30_000);
        assertNotSame("the launcher is rebuilt", before, launcher.get());
        assertTrue("\"" + chosen + "\" on the launcher in front", WholeRunHost.findInDialogs(launcher.get(), chosen) != null);
    }

    @Test
    public void aFolderPickedInTheSettingsIsConfirmedOnTheRebuiltScreen() throws Exception {
        WholeRunHost.makeStandInFolder(tmp.newFolder("storage"), "Lyra:0:12", "Lyra");
        ActivityController<D2SettingsActivity> settings = Robolectric.buildActivity(D2SettingsActivity.class,
                new Intent().putExtra("d2_saves", true)).setup();
        D2SettingsActivity before = settings.get();
        WholeRunHost.findLabelled(before.getWindow().getDecorView(), app.getString(R.string.launcher_choose_folder)).performClick();
        assertTrue("the folder picker is asked", WholeRunHost.answerFolderPicker(settings, WholeRunHost.FOLDER_TREE_ID));
        String chosen = app.getString(R.string.folder_title_chosen);
        WholeRunHost.run(() -> settings.get() != before && WholeRunHost.findInDialogs(settings.get(), chosen) != null, 30_000);
        assertNotSame("the screen is rebuilt", before, settings.get());
        assertNotNull("\"" + chosen + "\" on the screen in front", WholeRunHost.findInDialogs(settings.get(), chosen));
    }

    @Test
    public void theRebuiltLauncherKeepsTheAnsweredSpaceCheck() throws Exception {
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putBoolean("swChosen", true).commit();
        WholeRunHost.makeStandInFolder(tmp.newFolder("storage"), "Lyra:0:12", "Lyra");
        ActivityController<D2LaunchActivity> launcher = Robolectric.buildActivity(D2LaunchActivity.class).setup();
        String low = app.getString(R.string.device_storage_low_title), go = app.getString(R.string.launcher_continue);
        WholeRunHost.run(() -> WholeRunHost.findInDialogs(launcher.get(), low) != null, 30_000);
        WholeRunHost.findInDialogs(launcher.get(), go).performClick();
        D2LaunchActivity before = pick(launcher);
        WholeRunHost.run(() -> launcher.get() != before && WholeRunHost.findRow(launcher.get().getWindow().getDecorView(), "Lyra") != null, 30_000);
        // The runtime is still to be unpacked (the space check asks only then).
        new File(RuntimeInstaller.getRootfsDir(app), ".d2android/installed").delete();
        WholeRunHost.findRow(launcher.get().getWindow().getDecorView(), "Lyra").performClick();
        Intent[] game = new Intent[1];
        WholeRunHost.run(() -> (game[0] = WholeRunHost.nextStarted(launcher.get(), D2GameActivity.class)) != null
                || WholeRunHost.findInDialogs(launcher.get(), low) != null, 60_000);
        assertNull("asked once", WholeRunHost.findInDialogs(launcher.get(), low));
        assertNotNull(game[0]);
    }

    @Test
    public void aFolderInTheKnownGameLanguageListsItsCharactersWithoutARebuild() throws Exception {
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putString("gameLanguage", "deu")
                .putBoolean("swChosen", true).commit();
        WholeRunHost.makeStandInFolder(tmp.newFolder("storage"), "Lyra:0:12", "Lyra");
        ActivityController<D2LaunchActivity> launcher = Robolectric.buildActivity(D2LaunchActivity.class).setup();
        D2LaunchActivity before = pick(launcher);
        WholeRunHost.run(() -> WholeRunHost.findRow(before.getWindow().getDecorView(), "Lyra") != null, 30_000);
        assertSame(before, launcher.get());
        assertNotNull("the character's row", WholeRunHost.findRow(before.getWindow().getDecorView(), "Lyra"));
    }

    /** Taps "choose folder" and answers the picker with the stand-in folder; the launcher it was picked on. */
    private D2LaunchActivity pick(ActivityController<D2LaunchActivity> launcher) {
        String choose = app.getString(R.string.launcher_choose_folder);
        WholeRunHost.run(() -> WholeRunHost.findLabelled(launcher.get().getWindow().getDecorView(), choose) != null, 30_000);
        D2LaunchActivity before = launcher.get();
        View button = WholeRunHost.findLabelled(before.getWindow().getDecorView(), choose);
        assertNotNull(choose, button);
        while (!button.isClickable() && button.getParent() instanceof View) button = (View) button.getParent();
        button.performClick();
        assertTrue("the folder picker is asked", WholeRunHost.answerFolderPicker(launcher, WholeRunHost.FOLDER_TREE_ID));
        return before;
    }
}
