package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import standin.FolderHttpServer;
import standin.GameFolderMaker;
import standin.InstallerServerFolder;
import standin.InstallerStandIn;

/**
 * The installer screen (D2InstallActivity) as the launcher's Install button starts it: the download
 * from the stand-in server to its checks, the CD-key entry, the installer under the runtime's Wine
 * stand-in, and the steps behind the key up to a folder the launcher accepts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {RuntimeHostShadow.class, RuntimeHostOsShadow.class})
public class InstallerFlowTest {
    private Context app;
    private File downloads;
    private File serverDir;
    private FolderHttpServer server;
    private ActivityController<D2InstallActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.isDirectory() || downloads.mkdirs());
        // 8 GB free: more than the 5.1 GB an install needs.
        ShadowStatFs.registerStats(downloads, 2_000_000, 2_000_000, 2_000_000);
        serverDir = Files.createTempDirectory("installer-server").toFile();
        InstallerServerFolder.make(serverDir, "deDE");
        server = new FolderHttpServer(serverDir, 0);
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit()
                .putString(Downloader.KEY_BASE_URL, server.getBaseUrl()).commit();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.close();
    }

    private D2InstallActivity start() {
        controller = Robolectric.buildActivity(D2InstallActivity.class).setup();
        return controller.get();
    }

    private static List<TextView> texts(View view, List<TextView> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) into.add((TextView) view);
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    private static TextView find(Activity activity, Predicate<TextView> which) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (which.test(view)) return view;
        return null;
    }

    private static TextView labelled(Activity activity, String text) {
        return find(activity, v -> text.contentEquals(v.getText()) || v instanceof EditText && text.contentEquals(((EditText) v).getHint()));
    }

    /** Runs the main looper until a shown text starts with prefix; returns that text. */
    private static String awaitText(Activity activity, String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            TextView view = find(activity, v -> !(v instanceof EditText) && v.getText().toString().startsWith(prefix));
            if (view != null) return view.getText().toString();
            Thread.sleep(50);
        }
        List<String> shown = new ArrayList<>();
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) shown.add(view.getText().toString());
        throw new AssertionError("no text starting with \"" + prefix + "\" in " + shown);
    }

    private static void enterKeys(Activity activity, String classic, String lod) {
        ((EditText) labelled(activity, "CD-Key Diablo II")).setText(classic);
        ((EditText) labelled(activity, "CD-Key Lord of Destruction")).setText(lod);
        labelled(activity, "Weiter").performClick();
    }

    private File installerDir(Diablo2Installs.Product product) {
        return Diablo2Installs.getInstallerFile(downloads, product);
    }

    /** The runtime asset unpacked and its prefix made, so a run-program hook put in now stays. */
    private void installRuntime() throws Exception {
        RuntimeInstaller.extractRuntime(app, message -> { });
        RuntimeInstaller.installRuntime(app, message -> { });
    }

    /** What the downloader would have fetched: the server's installer files, behind the pin check. */
    private void placeDownloadedInstallers() throws Exception {
        for (Diablo2Installs.Product product : Diablo2Installs.Product.values()) {
            File content = new File(installerDir(product), InstallerServerFolder.CONTENT);
            content.mkdirs();
            for (String name : InstallerServerFolder.FILES)
                Files.copy(new File(serverDir, InstallerServerFolder.CONTENT + "/" + name).toPath(),
                        new File(content, name).toPath());
        }
    }

    @Test
    public void theDownloadRunsToThePinCheckAndACorruptedDownloaderIsRefusedBeforeIt() throws Exception {
        D2InstallActivity activity = start();
        labelled(activity, "Deutsch").performClick();
        labelled(activity, "Installieren").performClick();
        // The stand-in downloader comes from the server and passes the size and MZ checks; its manifest
        // has no pin, so it is refused before it is run.
        assertEquals("Download abgelehnt: no manifest pin for D2XP deDE", awaitText(activity, "Download abgelehnt"));
        File fetched = Downloader.downloaderFile(downloads, Diablo2Installs.Language.DE_DE, Diablo2Installs.Product.LOD);
        assertTrue(fetched.length() > 600 * 1024);
        File dir = new File(downloads, "D2Android/Diablo2");
        assertTrue(Diablo2Installs.hasPendingInstall(dir));
        assertEquals(Diablo2Installs.Language.DE_DE, Diablo2Installs.readInstalledLanguage(dir));
        assertNull(labelled(activity, "Weiter"));
        controller.pause().stop().destroy();

        // A damaged download (no MZ header) is refused by the download itself and not kept.
        fetched.delete();
        File served = new File(serverDir, "download/getLegacy");
        try (RandomAccessFile file = new RandomAccessFile(served, "rw")) {
            file.write("XX".getBytes(StandardCharsets.US_ASCII));
        }
        activity = start();
        labelled(activity, "Fortsetzen").performClick();
        assertEquals("Download abgelehnt: no MZ header", awaitText(activity, "Download abgelehnt"));
        assertFalse(fetched.exists());
        assertFalse(new File(fetched.getPath() + ".part").exists());

        // With the server down the transfer fails as a network error, and the install can be tried again.
        server.close();
        labelled(activity, "Fortsetzen").performClick();
        assertTrue(awaitText(activity, "Download fehlgeschlagen").startsWith("Download fehlgeschlagen (keine Verbindung): "));
        assertTrue(labelled(activity, "Fortsetzen").isEnabled());
    }

    @Test
    public void keysOfTheWrongFormatAreRefusedAndTheInstallerRefusesAWellFormedOne() throws Exception {
        D2InstallActivity activity = start();
        labelled(activity, "Installieren").performClick();
        awaitText(activity, "Download abgelehnt");
        // Behind the pin check: the installer files are there, the key entry is next.
        placeDownloadedInstallers();
        activity.showKeyEntry();
        enterKeys(activity, "ABCD-EFGH-1234", "");
        assertEquals("CD-Key Diablo II: ein CD-Key hat 16 oder 26 Zeichen.", awaitText(activity, "CD-Key Diablo II:"));
        enterKeys(activity, "abcd-efgh-ijkl-mnop", "ABCD EFGH IJKL MNOP QRST UV");
        assertEquals("CD-Key Lord of Destruction: ein CD-Key hat 16 oder 26 Zeichen.",
                awaitText(activity, "CD-Key Lord"));
        enterKeys(activity, "ABCD-EFGH-IJKL-MNO#", "");
        assertEquals("CD-Key Diablo II: nur Buchstaben A–Z und Ziffern.", awaitText(activity, "CD-Key Diablo II:"));

        // Well-formed keys go to the installer under Wine; the stand-in refuses every key.
        installRuntime();
        InstallerStandIn.install(RuntimeInstaller.getRootfsDir(app), System.getProperty("java.class.path"));
        enterKeys(activity, "abcd-efgh-ijkl-mnop", "ABCDEF-GHIJKL-MNOPQR-STUVWX-YZ");
        assertEquals("Das Installationsprogramm hat den CD-Key abgelehnt. Bitte prüfe deine CD-Keys.",
                awaitText(activity, "Das Installationsprogramm"));
        List<String> log = Files.readAllLines(RuntimeInstaller.getLogFile(app, "installer-helper.log").toPath());
        assertTrue(log.get(log.size() - 2).endsWith(" wrong-key 1"));
        assertNotNull(labelled(activity, "Weiter"));
        // The folder stays an unfinished install that the launcher offers to resume.
        File dir = new File(downloads, "D2Android/Diablo2");
        assertTrue(D2InstallActivity.hasResumableInstall(app, dir));
        assertFalse(Diablo2Installs.isGameInstalled(dir));
    }

    @Test
    public void behindTheKeyTheInstallersFillTheFolderThatTheLauncherThenAccepts() throws Exception {
        D2InstallActivity activity = start();
        labelled(activity, "Deutsch").performClick();
        labelled(activity, "Installieren").performClick();
        awaitText(activity, "Download abgelehnt");
        placeDownloadedInstallers();
        File dir = new File(downloads, "D2Android/Diablo2");
        File made = Files.createTempDirectory("d2-made").toFile();
        GameFolderMaker.make(made);
        // The installer past an accepted key, as the helper reports it: progress, the files, a clean end.
        File go = new File(made.getParentFile(), made.getName() + ".go");
        installRuntime();
        File hook = new File(RuntimeInstaller.getRootfsDir(app), "opt/wine/run-program");
        hook.getParentFile().mkdirs();
        Files.write(hook.toPath(), ("#!/bin/sh\n"
                + "echo \"1 progress 40\" >> \"$D2_HELPER_LOG\"\n"
                + "while [ ! -f '" + go.getPath() + "' ]; do sleep 0.1; done\n"
                + "cp -r '" + made.getPath() + "/.' '" + dir.getPath() + "/'\n"
                + "echo \"2 progress 100\" >> \"$D2_HELPER_LOG\"\n"
                + "echo \"3 child-ended 0\" >> \"$D2_HELPER_LOG\"\n").getBytes(StandardCharsets.UTF_8));
        hook.setExecutable(true);
        activity.showKeyEntry();
        enterKeys(activity, "abcd-efgh-ijkl-mnop", "ABCDEF-GHIJKL-MNOPQR-STUVWX-YZ");
        // The helper's "progress 40" during the classic install: 48 % of the stages before it + 40 % of its 24.
        long end = System.currentTimeMillis() + 30_000;
        while (progressOf(activity) != 57 && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(50);
        }
        assertEquals(57, progressOf(activity));
        assertTrue(go.createNewFile());

        assertEquals("Diablo II ist installiert in " + dir.getPath() + ".", awaitText(activity, "Diablo II ist installiert"));
        assertTrue(Diablo2Installs.isGameInstalled(dir));
        assertFalse(Diablo2Installs.hasPendingInstall(dir));
        assertEquals(Diablo2Installs.Language.DE_DE, Diablo2Installs.readInstalledLanguage(dir));
        assertEquals(dir.getAbsolutePath(), GameDirs.getGameDir(app));
        assertEquals(GameInstallValidator.ValidationStatus.OK, GameDirs.checkGameDir(app, dir).status);
        assertEquals(Activity.RESULT_OK, shadowResult(activity));
        assertNotNull(labelled(activity, "Zum Launcher"));
        assertEquals(100, progressOf(activity));
    }

    @Test
    public void aRefusedLodKeyRunsOnlyTheLodInstallerAgain() throws Exception {
        D2InstallActivity activity = start();
        labelled(activity, "Installieren").performClick();
        awaitText(activity, "Download abgelehnt");
        placeDownloadedInstallers();
        File dir = new File(downloads, "D2Android/Diablo2");
        File made = Files.createTempDirectory("d2-made").toFile();
        GameFolderMaker.make(made);
        // The classic installer fills the folder; LoD's refuses its first key and takes the second.
        File runs = new File(made.getParentFile(), made.getName() + ".runs");
        installRuntime();
        File hook = new File(RuntimeInstaller.getRootfsDir(app), "opt/wine/run-program");
        hook.getParentFile().mkdirs();
        Files.write(hook.toPath(), ("#!/bin/sh\n"
                + "echo \"$1\" >> '" + runs.getPath() + "'\n"
                + "case \"$1\" in */Installer/D2/*) cp -r '" + made.getPath() + "/.' '" + dir.getPath() + "/' ;;\n"
                + "*) if [ $(grep -c /Installer/LoD/ '" + runs.getPath() + "') = 1 ]; then\n"
                + "echo \"1 wrong-key 1\" >> \"$D2_HELPER_LOG\"; exit 1; fi ;; esac\n"
                + "echo \"2 child-ended 0\" >> \"$D2_HELPER_LOG\"\n").getBytes(StandardCharsets.UTF_8));
        hook.setExecutable(true);
        activity.showKeyEntry();
        enterKeys(activity, "abcd-efgh-ijkl-mnop", "ABCDEF-GHIJKL-MNOPQR-STUVWX-YZ");
        awaitText(activity, "Das Installationsprogramm hat den CD-Key abgelehnt");
        enterKeys(activity, "abcd-efgh-ijkl-mnop", "ABCDEF-GHIJKL-MNOPQR-STUVWX-YA");
        awaitText(activity, "Diablo II ist installiert");
        List<String> ran = Files.readAllLines(runs.toPath());
        assertEquals(ran.toString(), 3, ran.size());
        assertTrue(ran.toString(), ran.get(0).contains("/Installer/D2/") && ran.get(2).contains("/Installer/LoD/"));
    }

    private static int progressOf(Activity activity) {
        View view = activity.getWindow().getDecorView();
        List<View> all = new ArrayList<>();
        all.add(view);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof android.widget.ProgressBar) return ((android.widget.ProgressBar) all.get(i)).getProgress();
            if (all.get(i) instanceof ViewGroup)
                for (int j = 0; j < ((ViewGroup) all.get(i)).getChildCount(); j++) all.add(((ViewGroup) all.get(i)).getChildAt(j));
        }
        return -1;
    }

    private static View described(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())
                || label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = described(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    private static int shadowResult(Activity activity) {
        return org.robolectric.Shadows.shadowOf(activity).getResultCode();
    }

    @Test
    @Config(shadows = LauncherHostEnvironment.class)
    public void theLaunchersInstallButtonStartsTheInstaller() throws Exception {
        // The launcher's host as its own test sets it: storage granted, battery and notifications on, device checked.
        org.robolectric.Shadows.shadowOf((android.app.Application) app).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.Shadows.shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        org.robolectric.Shadows.shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(true);
        ShadowStatFs.registerStats(app.getFilesDir(), 1000000, 1000000, 1000000);
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putInt("deviceCheckOk",
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).commit();
        D2LaunchActivity launcher = Robolectric.buildActivity(D2LaunchActivity.class).setup().get();
        // The launcher's button shows its label as text, or drawn in the game's theme with the label as description.
        View install = null;
        long end = System.currentTimeMillis() + 60_000;
        while (install == null && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            install = described(launcher.getWindow().getDecorView(), "Installieren");
            Thread.sleep(50);
        }
        assertNotNull(install);
        while (!install.isClickable() && install.getParent() instanceof View) install = (View) install.getParent();
        install.performClick();
        ShadowLooper.idleMainLooper();
        android.content.Intent started;
        String names = "";
        while ((started = org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity()) != null) {
            if (started.getComponent() != null
                    && D2InstallActivity.class.getName().equals(started.getComponent().getClassName())) return;
            names += started + " ";
        }
        throw new AssertionError("the installer was not started: " + names);
    }

    @Test
    public void anInterruptedInstallIsOfferedToResumeUnlessItHoldsSaves() throws Exception {
        File dir = new File(downloads, "D2Android/Diablo2");
        Diablo2Installs.beginInstall(dir, Diablo2Installs.Language.FR_FR);
        D2InstallActivity activity = start();
        assertNotNull(labelled(activity, "Fortsetzen"));
        assertEquals("Eine unterbrochene Installation in " + dir.getPath() + " kann fortgesetzt werden.",
                awaitText(activity, "Eine unterbrochene"));
        assertTrue(((android.widget.RadioButton) labelled(activity, "Französisch")).isChecked());
        controller.pause().stop().destroy();

        new File(dir, "save/Held.d2s").getParentFile().mkdirs();
        Files.write(new File(dir, "save/Held.d2s").toPath(), new byte[]{1});
        activity = start();
        assertNull(labelled(activity, "Fortsetzen"));
        assertNotNull(labelled(activity, "Installieren"));
        // A new install then goes to the next free folder, never into the one with saves.
        assertEquals(new File(downloads, "D2Android/Diablo2-2"), Diablo2Installs.chooseInstallDir(downloads, null));
        controller.pause().stop().destroy();

        // Interrupted after the installers (files and both markers there): resuming only finishes it.
        File next = new File(downloads, "D2Android/Diablo2-2");
        Diablo2Installs.beginInstall(next, Diablo2Installs.Language.DE_DE);
        GameFolderMaker.make(next);
        Diablo2Installs.markInstalled(next, Diablo2Installs.Language.DE_DE);
        activity = start();
        labelled(activity, "Fortsetzen").performClick();
        assertEquals("Diablo II ist installiert in " + next.getPath() + ".", awaitText(activity, "Diablo II ist installiert"));
        assertTrue(Diablo2Installs.isGameInstalled(next));
        assertEquals(next.getAbsolutePath(), GameDirs.getGameDir(app));
        assertFalse(Downloader.downloaderFile(downloads, Diablo2Installs.Language.DE_DE, Diablo2Installs.Product.LOD).exists());
    }
}
