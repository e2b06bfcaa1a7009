package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.GameFolderMaker;

/**
 * The device jobs as the app's own screens run them: the device gate's help button shares the diagnostics, the
 * launcher's start logs how the app ended before, and the game screen left in the background keeps its
 * notification, whose exit action saves and ends the game through the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {LauncherHostEnvironment.class, RuntimeHostOsShadow.class, RuntimeHostShadow.class,
        GameShortPathsShadow.class})
public class DeviceScreensTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ActivityController<D2GameActivity> game;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WholeRunHost.grantPhone(app);
        GameTestSetup.forgetFileProviderRoots();
    }

    @After
    public void tearDown() throws Exception {
        GameTestSetup.endGame(game);
        WholeRunHost.newProcess();
        GameTestSetup.deleteFilesDir();
    }

    @Test
    public void theDeviceGatesHelpButtonSharesTheDiagnostics() throws Exception {
        File folder = tmp.newFolder("Diablo II");
        GameFolderMaker.make(folder);
        GameDirs.selectGameDir(app, folder);
        WholeRunHost.writeSave(StoragePaths.getCharacterDir(app, folder), "Lyra", 1, 12);
        app.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putBoolean("swChosen", true).commit();
        // No 64-bit ABI: the gate stops the start and offers its help.
        ShadowBuild.setSupported64BitAbis(new String[0]);

        D2LaunchActivity launcher = Robolectric.buildActivity(D2LaunchActivity.class).setup().get();
        WholeRunHost.run(() -> WholeRunHost.findRow(launcher.getWindow().getDecorView(), "Lyra") != null, 20_000);
        WholeRunHost.findRow(launcher.getWindow().getDecorView(), "Lyra").performClick();
        String help = app.getString(R.string.device_help_button);
        WholeRunHost.run(() -> dialogButton(help) != null, 20_000);
        assertNotNull("the gate's dialog offers the help", dialogButton(help));
        dialogButton(help).performClick();

        Intent[] chooser = new Intent[1];
        WholeRunHost.run(() -> (chooser[0] = shadowOf(launcher).getNextStartedActivity()) != null, 20_000);
        assertNotNull("the diagnostics are shared", chooser[0]);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.getPath().matches(".*/D2Android-Diagnose-\\d{8}-\\d{6}\\.zip"));
    }

    @Test
    public void theLauncherStartLogsHowTheAppEndedBefore() throws Exception {
        ActivityManager am = app.getSystemService(ActivityManager.class);
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setReason(ApplicationExitInfo.REASON_LOW_MEMORY)
                .setDescription("lmk").setTimestamp(System.currentTimeMillis() - 1_000).setImportance(400)
                .setPss(512 * 1024).build());

        Robolectric.buildActivity(D2LaunchActivity.class).setup();
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "D2Android/Protokoll.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("App vom System beendet") && text.contains("Speichermangel – lmk"));
    }

    @Test
    public void theBackgroundNotificationsExitActionSavesAndEndsTheGame() throws Exception {
        File rootfs = GameTestSetup.installGame(app);
        File gameDir = new File(rootfs, "game");
        File saveDir = new File(gameDir, "save");
        assertTrue(saveDir.mkdirs());
        Files.write(new File(gameDir, "d2-scenario.txt").toPath(),
                "start 2 0 0\nfigure Abc 9\n".getBytes(StandardCharsets.UTF_8));
        game = Robolectric.buildActivity(D2GameActivity.class,
                GameTestSetup.gameIntent(app, gameDir, saveDir).putExtra("d2_launch", true)).setup();
        GameScreen screen = ReflectionHelpers.getField(game.get(), "game");
        GameTestSetup.run(() -> screen.canSaveNow() && "Abc".equals(screen.getCharacter().getCharName()), 60_000);
        Intent stale;
        while ((stale = shadowOf(app).getNextStartedService()) != null) assertNotNull(stale);

        // Left in the background: the keep-alive service shows the paused game.
        game.pause();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the keep-alive service is started", started);
        D2KeepAliveService service = Robolectric.buildService(D2KeepAliveService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.d2_status_paused),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Its exit action opens the launcher, which hands the running game the save-and-exit request.
        Intent exit = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        D2LaunchActivity launcher = Robolectric.buildActivity(D2LaunchActivity.class, exit).setup().get();
        Intent handed = shadowOf(launcher).getNextStartedActivity();
        assertEquals(D2GameActivity.class.getName(), handed.getComponent().getClassName());
        assertTrue(handed.getBooleanExtra("d2_save_and_exit", false));
        GameTestSetup.ExitCalled ended = GameTestSetup.untilExit(() -> {
            game.newIntent(handed);
            game.resume();
        }, 30_000);
        assertNotNull("the game is saved and the app ends", ended);
        assertTrue(D2SaveFiles.isValidSaveFile(new File(saveDir, "Abc.d2s")));
        // The exit log tells how the app and the game ended (the game's line comes from the guest's watcher thread).
        File logFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "D2Android/Protokoll.txt");
        GameTestSetup.run(() -> String.join("\n", GameTestSetup.lines(logFile)).contains("Spiel beendet (Status "), 30_000);
        String log = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("App beendet: Speichern und beenden, gespeichert (bestätigt)"));
        assertTrue(log, log.contains("Spiel beendet (Status "));
    }

    private static View dialogButton(String label) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            if (d instanceof AlertDialog) {
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                        AlertDialog.BUTTON_NEUTRAL}) {
                    View b = ((AlertDialog) d).getButton(which);
                    if (b instanceof TextView && label.contentEquals(((TextView) b).getText())) return b;
                }
            }
            View v = find(d.getWindow().getDecorView(), label);
            if (v != null) return v;
        }
        return null;
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())
                || label.contentEquals(String.valueOf(view.getContentDescription()))) {
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
