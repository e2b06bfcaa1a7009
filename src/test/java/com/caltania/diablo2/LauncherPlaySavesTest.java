package com.caltania.diablo2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.GameFolderMaker;

/**
 * The saves jobs that the launcher's Play runs before the game is handed over: a broken save is put back from
 * its newest backup and told in a toast, the first start backs the saves up, a chosen mod's saves and arguments go
 * to the game, and a folder another app holds keeps the game from starting; and the launcher's start moves
 * characters deleted days ago out of the saves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {LauncherHostEnvironment.class, RuntimeHostOsShadow.class})
public class LauncherPlaySavesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File game;
    private File saves;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WholeRunHost.grantPhone(app);
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putInt("deviceCheckOk", version)
                .putBoolean("swChosen", true).commit();
        game = tmp.newFolder("Diablo II");
        GameFolderMaker.make(game);
        GameDirs.selectGameDir(app, game);
        saves = StoragePaths.getCharacterDir(app, game);
        // Results that an earlier scan left pending in this process are not this start's.
        SaveRepairer.takePendingResults();
    }

    @After
    public void tearDown() throws Exception {
        FolderLock.releaseAll();
        WholeRunHost.newProcess();
    }

    @Test
    public void playPutsABrokenSaveBackFromItsBackupAndBacksTheSavesUpFirst() throws Exception {
        WholeRunHost.writeSave(new File(saves, "backup/Lyra_20240102_100000"), "Lyra", 1, 12);
        WholeRunHost.writeSave(saves, "Lyra", 1, 12);
        File lyra = new File(saves, "Lyra.d2s");
        byte[] broken = Files.readAllBytes(lyra.toPath());
        broken[199] ^= 1;
        Files.write(lyra.toPath(), broken);

        D2LaunchActivity launcher = Robolectric.buildActivity(D2LaunchActivity.class).setup().get();
        WholeRunHost.run(() -> WholeRunHost.findRow(launcher.getWindow().getDecorView(), "Lyra") != null, 20_000);
        WholeRunHost.findRow(launcher.getWindow().getDecorView(), "Lyra").performClick();
        WholeRunHost.run(() -> WholeRunHost.nextStarted(launcher, D2GameActivity.class) != null || ShadowToast.getTextOfLatestToast() != null, 30_000);

        String toast = ShadowToast.getTextOfLatestToast();
        assertNotNull("the repair is told", toast);
        assertTrue(toast, toast.startsWith("Lyra wurde aus der Sicherung vom "));
        assertTrue(D2SaveFiles.isValidSaveFile(lyra));
        assertArrayEquals(Files.readAllBytes(new File(saves, "backup/Lyra_20240102_100000/Lyra.d2s").toPath()),
                Files.readAllBytes(lyra.toPath()));
        // The first start's backup holds the repaired save.
        File[] zips = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "D2Android/Sicherungen").listFiles((dir, name) -> name.startsWith("Sicherung-vor-erstem-Start"));
        assertEquals(1, zips.length);
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0]))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("Lyra.d2s")));
    }

    @Test
    public void aFolderAnotherAppHoldsKeepsTheGameFromStarting() throws Exception {
        WholeRunHost.writeSave(saves, "Lyra", 1, 12);
        // Another app variant holds the save folder: its lock file beats fresh.
        long now = System.currentTimeMillis();
        Files.write(new File(saves, ".d2android-lock").toPath(),
                FolderLock.format(new FolderLock.LockInfo("com.other.app", "Andere App", now - 60_000, now))
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));

        D2LaunchActivity launcher = Robolectric.buildActivity(D2LaunchActivity.class).setup().get();
        WholeRunHost.run(() -> WholeRunHost.findRow(launcher.getWindow().getDecorView(), "Lyra") != null, 20_000);
        WholeRunHost.findRow(launcher.getWindow().getDecorView(), "Lyra").performClick();
        // The start page draws the launcher's status under its rows.
        WholeRunHost.run(() -> WholeRunHost.pageStatus(launcher).contains("Andere App"), 20_000);
        assertTrue(WholeRunHost.pageStatus(launcher), WholeRunHost.pageStatus(launcher).contains("Andere App"));
        assertEquals(null, WholeRunHost.nextStarted(launcher, D2GameActivity.class));
    }

    @Test
    public void aCharacterDeletedDaysAgoIsMovedToTheBackupsAtTheLaunchersStart() throws Exception {
        WholeRunHost.writeSave(saves, "Lyra", 1, 12);
        WholeRunHost.writeSave(saves, "Brakus", 4, 30);
        // Brakus was deleted four days ago: past the three days it can be brought back.
        SessionModel.deleteCharacter(saves, "Brakus", System.currentTimeMillis() - 4L * 24 * 3600 * 1000);

        D2LaunchActivity launcher = Robolectric.buildActivity(D2LaunchActivity.class).setup().get();
        WholeRunHost.run(() -> WholeRunHost.findRow(launcher.getWindow().getDecorView(), "Lyra") != null, 20_000);
        assertNotNull(WholeRunHost.findRow(launcher.getWindow().getDecorView(), "Lyra"));
        assertEquals("no restore entry on the page", null, findType(launcher.getWindow().getDecorView(), "PreviewItemView"));
        File[] moved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "D2Android/Sicherungen").listFiles((dir, name) -> name.startsWith("Geloescht-"));
        assertEquals(1, moved.length);
        assertEquals(0, new File(saves, "Geloescht").list().length);
    }

    @Test
    public void playWithAChosenModHandsTheGameTheModsSavesAndArguments() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes)) {
            for (String name : new String[] {"My Mod/data/global/excel/armor.txt", "My Mod/readme.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("made up " + name).getBytes());
            }
        }
        ModIds.ModEntry mod = StoragePaths.importArchive(new java.io.ByteArrayInputStream(bytes.toByteArray()),
                "My Mod.zip", (phase, done, total) -> { });
        StoragePaths.select(app, mod.modId);
        WholeRunHost.writeSave(mod.saveDir(), "Modder", 2, 5);

        D2LaunchActivity launcher = Robolectric.buildActivity(D2LaunchActivity.class).setup().get();
        WholeRunHost.run(() -> WholeRunHost.findRow(launcher.getWindow().getDecorView(), "Modder") != null, 20_000);
        WholeRunHost.findRow(launcher.getWindow().getDecorView(), "Modder").performClick();
        Intent[] started = new Intent[1];
        WholeRunHost.run(() -> (started[0] = WholeRunHost.nextStarted(launcher, D2GameActivity.class)) != null, 30_000);
        assertNotNull("the game screen is started", started[0]);
        assertEquals("-3dfx -direct -txt", started[0].getStringExtra("d2_args"));
        assertEquals(mod.saveDir().getPath(), started[0].getStringExtra("d2_save_dir"));
    }

    /** Shown or not: the check that none is there also counts a hidden one. */
    private static View findType(View view, String simpleName) {
        if (view.getClass().getSimpleName().equals(simpleName)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findType(group.getChildAt(i), simpleName);
                if (found != null) return found;
            }
        }
        return null;
    }
}
