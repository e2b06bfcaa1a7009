package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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

import standin.FolderHttpServer;
import standin.GameFolderMaker;

/** A running install (D2InstallActivity) holds the launch gate: the launcher's start is refused until it ends. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {LauncherHostEnvironment.class, RuntimeHostOsShadow.class})
public class InstallerLaunchGateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private FolderHttpServer server;
    private ActivityController<D2InstallActivity> installer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WholeRunHost.preparePhone(app);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.isDirectory() || downloads.mkdirs());
        ShadowStatFs.registerStats(downloads, 2_000_000, 2_000_000, 2_000_000);
        // The download server stand-in holds nothing: the download ends at once, the install screen stays open.
        server = new FolderHttpServer(tmp.newFolder("server"), 0);
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putInt("deviceCheckOk", version)
                .putBoolean("swChosen", true).putString(Downloader.KEY_BASE_URL, server.getBaseUrl()).commit();
        File game = tmp.newFolder("Diablo II");
        GameFolderMaker.make(game);
        GameDirs.selectGameDir(app, game);
        WholeRunHost.writeSave(StoragePaths.getCharacterDir(app, game), "Lyra", 1, 12);
    }

    @After
    public void tearDown() throws Exception {
        if (installer != null) installer.pause().stop().destroy();
        server.close();
        FolderLock.releaseAll();
        LaunchGate.endInstall();
        WholeRunHost.newProcess();
    }

    @Test
    public void aRunningInstallKeepsTheLauncherFromStartingTheGame() throws Exception {
        D2LaunchActivity launcher = Robolectric.buildActivity(D2LaunchActivity.class).setup().get();
        WholeRunHost.run(() -> WholeRunHost.findRow(launcher.getWindow().getDecorView(), "Lyra") != null, 30_000);

        installer = Robolectric.buildActivity(D2InstallActivity.class).setup();
        Button install = find(installer.get().getWindow().getDecorView(), app.getString(R.string.install_start));
        assertNotNull("the installer offers Installieren", install);
        install.performClick();

        WholeRunHost.findRow(launcher.getWindow().getDecorView(), "Lyra").performClick();
        String running = app.getString(R.string.launcher_install_running);
        WholeRunHost.run(() -> WholeRunHost.pageStatus(launcher).contains(running), 30_000);
        assertEquals(running, WholeRunHost.pageStatus(launcher));
        assertNull("no game while the install runs", WholeRunHost.nextStarted(launcher, D2GameActivity.class));

        // The install screen closed: a start may go ahead again.
        installer.pause().stop().destroy();
        installer = null;
        assertNull(LaunchGate.resolveLaunchState(false));
        LaunchGate.releaseStart();
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
