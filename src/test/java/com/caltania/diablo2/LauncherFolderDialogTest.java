package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;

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

import java.io.File;

/** The folder picked in the system's picker is confirmed on the launcher the user sees, also when it is rebuilt. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {LauncherHostEnvironment.class, RuntimeHostOsShadow.class})
public class LauncherFolderDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /** The launcher's look as without a loaded theme: an earlier test's game folder may have loaded one. */
    @Rule public GameTestSetup.PlainLook plainLook = new GameTestSetup.PlainLook();

    @After
    public void tearDown() throws Exception {
        CycleHost.newProcess();
    }

    @Test
    public void aFolderInAnotherGameLanguageIsConfirmedOnTheRebuiltLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CycleHost.preparePhone(app);
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putInt("deviceCheckOk", version).commit();
        // The stand-in folder's game language (data/local/use) is German; none was known before.
        File game = CycleHost.makeStandInFolder(tmp.newFolder("storage"), "Lyra:0:12", "Lyra");

        ActivityController<D2LaunchActivity> launcher = Robolectric.buildActivity(D2LaunchActivity.class).setup();
        String choose = app.getString(R.string.launcher_choose_folder);
        CycleHost.run(() -> CycleHost.findLabelled(launcher.get().getWindow().getDecorView(), choose) != null, 30_000);
        D2LaunchActivity before = launcher.get();
        View button = CycleHost.findLabelled(before.getWindow().getDecorView(), choose);
        assertNotNull(choose, button);
        while (!button.isClickable() && button.getParent() instanceof View) button = (View) button.getParent();
        button.performClick();
        assertTrue("the folder picker is asked", CycleHost.answerFolderPicker(launcher, CycleHost.FOLDER_TREE_ID));
        assertEquals(game.getAbsolutePath(), GameDirs.getGameDir(app));

        // The new game language rebuilds the launcher; the confirmation shows on the rebuilt one.
        String chosen = app.getString(R.string.folder_title_chosen);
        CycleHost.run(() -> launcher.get() != before && CycleHost.findInDialogs(launcher.get(), chosen) != null, 30_000);
        assertNotSame("the launcher is rebuilt", before, launcher.get());
        assertTrue("\"" + chosen + "\" on the launcher in front", CycleHost.findInDialogs(launcher.get(), chosen) != null);
    }
}
