/*
 * Runs one game session inside an Android activity. onCreate builds the overlay controller and
 * game screen, then starts the guest program on a background thread with an environment built by
 * the runtime installer. Key and motion events pass through the direct-start picture, then the
 * game screen, then the session. Every ordinary exit goes through exitApp: it tears down under a
 * 4-second watchdog, then restarts the launcher or removes the task, and ends the process.
 * Save-and-exit requests that arrive by intent run after the next resume and are confirmed by
 * polling save-file modification times. Main-thread timers re-hide the system bars after
 * screen-on, focus and inset changes, and a once-a-second watch logs rendering stalls.
 */
package com.caltania.diablo2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltania.R;

import app.archive.DebugLog;
import com.caltania.d2.Codec;
import app.archive.LogFiles;
import app.archive.OverlayController;
import app.archive.ResumeInfo;
import app.archive.ResumeTracker;
import app.archive.ThemeStyler;
import app.archive.TitleFormatter;
import app.audio.AudioOutput;
import app.input.ContainerEngine;
import app.input.InputRouter;
import app.input.Renderer;
import app.input.PresentStats;
import app.util.ClientCallback;
import util.GuestLog;
import app.util.ParamMap;
import app.util.WindowUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Nearly all state below is read and written on the main thread through handler posts. The
 * exceptions are launchGuest, which runs on an executor thread, and logStall, which runs on its
 * own thread. In a window rebuilt while the game still runs, onCreate returns early, so session
 * and game stay null there.
 */
public class D2GameActivity extends BaseActivity {
    /**
     * Engine owned by the session. Its root directory is the first argument when launchGuest
     * builds the guest command line.
     */
    private ContainerEngine wineRoot;
    private InputRouter inputSource;
    /**
     * Status line owned by the session. awaitInventorySort shows it with the saving text, and the
     * unconfirmed-save branches hide it again.
     */
    private TextView statusText;
    /**
     * Game screen; it is created in onCreate after the session, so it is null before that point
     * and in a rebuilt window.
     */
    private GameScreen game;
    private OverlayController session;
    /**
     * Folder that the save-confirmation polls scan. It is set only when the intent carries a game
     * directory, so it stays null otherwise.
     */
    private File saveDir;
    /**
     * Uptime of the last onPause, reset to 0 in onResume. The value 0 means "in front": the stall
     * watch reschedules itself only then, and msInBackground returns -1 for it.
     */
    private volatile long pausedAt;
    /**
     * Modification time of the newest save, taken at each onPause. rebuildWindowSave uses it as
     * one input when picking the time that a fresh save has to beat.
     */
    private long lastSaveTime;
    /**
     * Set once by exitApp. It blocks a second teardown, and it ends the game-left poll and any
     * pending install-save retries.
     */
    private boolean exiting;
    /**
     * Set by onNewIntent and consumed by the next onResume. The flag runs the request only once,
     * even if several intents arrived in between.
     */
    private boolean saveAndExitRequested;
    /**
     * When true, the requested exit quits only after a confirmed save and never leaves without
     * one.
     */
    private boolean saveOnly;
    /**
     * Makes both exit paths restart the launcher with the install extra. Every quit from the menu,
     * every dialog cancel and every dismissal clears it.
     */
    private boolean installPending;
    /**
     * Makes both exit paths restart the launcher with the character-list extra. This takes
     * priority over installPending when both are set.
     */
    private boolean exitToCharacters;
    /** Zählt die Speichern-und-beenden-Vorgänge für die Installation, damit ein
     * älterer Durchlauf nicht weiterläuft, sobald ein neuerer begonnen hat. */
    private int saveAttempt;
    /**
     * Uptime of the last save that could not be confirmed, or 0. A quit tapped within 30 s of it
     * exits without trying to save again.
     */
    private long saveRequestedAt;
    /**
     * Writer for guest.log; it is null unless the d2_log extra opened it. writeGuestLog and
     * closeGuestLog are synchronized on this activity around it.
     */
    private BufferedWriter logWriter;
    /**
     * Parsed direct-start target. It is null unless the program is the mod executable and the
     * d2_direct extra parses.
     */
    private DirectStartFiles.Target directStart;
    /**
     * Loading picture shown during a direct start. It is non-null only until onDirectStartEnd
     * clears it, and key and motion dispatch check it first.
     */
    private LoadingPictureView directStartView;
    /**
     * Uptime of the last trimming of the DXVK logs. Because it starts at 0, the first stall tick
     * after 60 s of device uptime already trims.
     */
    private long lastDxvkCheck;
    /**
     * Set by the screen-on broadcast and cleared by the first status-bar toggle. It tells
     * toggleSystemBars that a screen-on check is still waiting.
     */
    private boolean barsPending;
    /**
     * Count of status-bar toggles since the last screen-on or focus gain. It limits the toggles
     * and the "still visible" logs in toggleSystemBars.
     */
    private int barToggleCount;
    /**
     * Frame-rate limit chosen in onCreate. A value of 0 or less means the renderer is not limited;
     * launchGuest also turns it into the DXVK frame-rate variable.
     */
    private int frameLimit;
    /**
     * Display refresh rate returned when the frame limit was applied. It stays -1 until then and
     * is logged only when positive.
     */
    private float displayHz = -1.0f;

    /** Die Aktivität, deren Fenster Android neu aufbaut, während das Spiel noch läuft. */
    private static D2GameActivity activeInstance;
    /** Das neue Fenster, falls Android dieses Fenster neu aufbaut. */
    private D2GameActivity successor;
    /** true, wenn dieses Fenster ohne Spiel neu aufgebaut wurde: es hat nichts zu beenden. */
    private boolean windowRebuilt;
    /**
     * Guards unregisterReceiver so onDestroy unregisters the screen receiver at most once.
     */
    private boolean receiverRegistered;
    /**
     * Present counter taken in onCreate. The stall detector is fed the number of presents since
     * this baseline, not the global total.
     */
    private long presentsAtStart;
    /**
     * Uptime of the last onResume. The stall watch ignores the first 5 s after it.
     */
    private long resumedAt;
    /**
     * Sink registered with GuestLog while guest.log is open. It forwards each line to
     * writeGuestLog, which does nothing once the writer is closed.
     */
    private final ClientCallback guestLogSink = line -> writeGuestLog((String) line);
    /**
     * Handler on the main looper. Every timer in this activity posts here, so their callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fed once a second by stallWatch. A non-negative result of updateHold is the stall length, in
     * ms, that gets reported.
     */
    private final HoldTimer stallDetector = new HoldTimer();

    /**
     * Posted by onPause after the game's background grace time. It suspends the session
     * components, and onResume removes it if the user returns first.
     */
    private final Runnable pausedTimeout = () -> onPausedTimeout();
    /**
     * Once-a-second watchdog for missing frames, plus DXVK log trimming. onResume starts it,
     * onPause removes it, and it reposts itself only while in front.
     */
    private final Runnable stallWatch = new Runnable() {
        // Called on a new thread, so the /proc scan and log reads in logStall stay off the UI
        // thread.
        private void reportStall(long stalledMs, long lastMs) {
            logStall(stalledMs, lastMs);
        }

        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            // Counts as running only while all of these hold: the activity is in front, the guest
            // started and is running and not paused, no game modal is open, and the 5 s grace has
            // passed. Outside these conditions, updateHold gets false.
            boolean inGame = pausedAt == 0 && session.isStarted()
                    && GuestProcessManager.isRunning()
                    && !GuestProcessManager.isPaused()
                    && !game.isModalOpen()
                    // 5 s Schonfrist nach jedem Wechsel in den Vordergrund
                    && now - resumedAt >= 5_000;
            // The present count is given relative to onCreate. When the count stops changing while
            // inGame holds, updateHold eventually returns the elapsed stall.
            long stalled = stallDetector.updateHold(now, inGame,
                    PresentStats.presentCount - presentsAtStart);
            if (stalled >= 0) {
                // Age in ms of the last frame the mod reported, or -1 if none has arrived yet. It
                // is computed here so the thread reports the value at the moment of detection.
                long lastMs = game.lastFrameMs() > 0 ? now - game.lastFrameMs() : -1;
                // Die Diagnose liest /proc und Logs, also nicht auf dem Hauptthread.
                new Thread(() -> reportStall(stalled, lastMs), "d2-stall").start();
            }
            // Einmal pro Minute zu große DXVK-Logs leeren.
            if (now - lastDxvkCheck >= 60_000) {
                lastDxvkCheck = now;
                // Limit of 1048576 bytes (1 MiB). The call returns how many files it emptied, and
                // only a positive count is logged.
                int capped = LogFiles.trimLargeFiles(
                        RuntimeInstaller.getLogFile(D2GameActivity.this, "dxvk"),
                        1048576L);
                if (capped > 0) {
                    DebugLog.log("dxvk log: " + capped + " file(s) over 1048576 bytes emptied");
                }
            }
            // Stops by itself once pausedAt is set. It is not reposted in the background; onResume
            // posts it again.
            if (pausedAt == 0) handler.postDelayed(this, 1000);
        }
    };

    /**
     * Called by the exit watchdog when teardown in exitApp takes longer than 4 s. It kills every
     * guest process this scan finds, repeats the navigation of exitApp, and ends this process with
     * a signal instead of a normal exit.
     */
    private void forceKillOnHang(String label, long msPassed) {
        DebugLog.log("exit: teardown hangs for " + msPassed + " ms in " + label
                + ": guests and app process are ended");
        ExitReporter.log("Beenden: Abbau hing " + msPassed + " ms bei "
                + label + ", Spiel und App hart beendet");
        int myPid = android.os.Process.myPid();
        File procRoot = new File("/proc");
        // Scans /proc for Wine processes of this app's uid under the runtime root. The list is
        // killed one pid at a time, with no wait in between.
        List<ProcessScanner.WineProcess> guests = ProcessScanner.findWineProcesses(procRoot,
                RuntimeInstaller.getRootfsDir(this), android.os.Process.myUid(), myPid, null);
        for (ProcessScanner.WineProcess p : guests) {
            android.os.Process.killProcess(p.pid);
        }
        DebugLog.log("exit: " + guests.size() + " guest processes killed " + guests);
        Diagnostics.clearPreviousTrace(this);
        D2KeepAliveService.stop(this);
        try {
            // The extra is chosen as in exitApp. For example, installPending true and
            // exitToCharacters false gives d2_then_install; both true gives d2_characters.
            if (exitToCharacters || installPending) {
                Intent back = Intent.makeRestartActivityTask(
                        new ComponentName(this, D2LaunchActivity.class));
                back.putExtra(installPending && !exitToCharacters
                        ? "d2_then_install"
                        : "d2_characters", true);
                startActivity(back);
            } else {
                finishAndRemoveTask();
            }
        } catch (RuntimeException e) {
            DebugLog.log("exit: " + e + " while ending the hung game");
        }
        android.os.Process.killProcess(myPid);
    }

    /**
     * Single exit path. Order matters: save game state, shut down the game screen, stop the
     * session under a watchdog, clean up guests and logs, stop the keep-alive service, navigate,
     * then end the JVM. Only the first call gets past the exiting check.
     */
    private void exitApp() {
        if (game != null && !exiting) {
            // Runs before the exiting check, but its own exiting test still limits it to the first
            // call.
            game.flushState();
        }
        if (exiting) return;
        exiting = true;
        if (game != null) {
            game.shutdown();
        }
        // Hängt der Abbau länger als 4 s, beendet forceKillOnHang Gäste und App hart.
        ExitGuard watchdog = ExitGuard.start(4000L,
                (label, ms) -> forceKillOnHang(label, ms));
        // Stops the guest with the watchdog armed. If this stalls past 4 s, forceKillOnHang ends
        // everything, and the code below never runs.
        session.stopGuarded("Beenden", watchdog);
        // finish returns how long the guarded teardown took, in ms.
        DebugLog.log("exit: teardown took " + watchdog.finish() + " ms");
        GuestCleanup.run();
        closeGuestLog();
        DebugLog.log(exitToCharacters
                ? "exit: back to the character list, the app ends the process"
                : "exit: the app ends the process");
        Diagnostics.clearPreviousTrace(this);
        D2KeepAliveService.stop(this);
        // Same choice as in forceKillOnHang: the character list wins over the install extra. The
        // restart intent clears the task, so this activity does not come back.
        if (exitToCharacters || installPending) {
            Intent back = Intent.makeRestartActivityTask(
                    new ComponentName(this, D2LaunchActivity.class));
            back.putExtra(installPending && !exitToCharacters
                    ? "d2_then_install"
                    : "d2_characters", true);
            startActivity(back);
        } else {
            finishAndRemoveTask();
        }
        // Ends the whole process right after the launcher or task change is requested. Work still
        // queued on the handler never runs.
        Runtime.getRuntime().exit(0);
    }

    @Override
    protected boolean isDirectStartAllowed() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (windowRebuilt) {
            return;
        }
        if (game != null && game.closeTopPanel()) return;
        if (game != null && game.closeDialogs()) return;
        // Back is also swallowed when a panel is still open that the two calls above did not
        // close.
        if (game != null && game.hasOpenPanel()) return;
        showExitDialog();
    }

    /**
     * Builds the in-game menu as a scrolling column of text buttons. Each button carries a code: 3
     * and 6 lead to the quit dialog, and every other code calls one game or settings action.
     */
    private void showExitDialog() {
        float density = getResources().getDisplayMetrics().density;
        // Padding in pixels is dp times density. At density 2.75, 16 dp becomes 44 px.
        int pad = Math.round(16 * density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, Math.round(8 * density));

        TextView title = new TextView(this);
        title.setText("Diablo II");
        title.setTextSize(20);
        ThemeStyler.styleTitle(title);
        layout.addView(title);

        ScrollView scroll = new ScrollView(this);
        // Die Scrollleiste bleibt sichtbar, statt auszublenden.
        scroll.setScrollbarFadingEnabled(false);
        scroll.setVerticalScrollBarEnabled(true);
        // The scrollbar thumb drawable and size setters exist only from API 29, so older devices
        // keep the default thumb.
        if (Build.VERSION.SDK_INT >= 29) {
            GradientDrawable thumb = new GradientDrawable();
            // The same color value is used for the dialog buttons in sizeDialog.
            thumb.setColor(0xFFC7B377);
            thumb.setCornerRadius(2 * density);
            scroll.setVerticalScrollbarThumbDrawable(thumb);
            scroll.setScrollBarSize(Math.round(4 * density));
        }
        scroll.addView(layout);

        // The dialog is created before the buttons, so each click listener can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(scroll)
                .create();
        FocusHighlighter.decorateOnLayout(layout);

        // Read once when the menu is built; the mouse entry passes this value on to
        // setCursorLocked.
        boolean compactMenu = game.isCompactMenu();
        // Parallel lists, where the code at index i belongs to the label at index i. The order of
        // the adds is the order of the buttons on screen.
        List<Integer> codes = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        codes.add(0); labels.add(LocaleUtils.getString(this, R.string.d2_menu_settings));
        codes.add(4); labels.add(LocaleUtils.getString(this, R.string.d2_menu_resolution));
        codes.add(7); labels.add(LocaleUtils.getString(this, R.string.d2_menu_mouse));
        codes.add(5); labels.add(LocaleUtils.getString(this, R.string.d2_menu_help));
        codes.add(2); labels.add(LocaleUtils.getString(this, R.string.d2_menu_idle));
        codes.add(1); labels.add(LocaleUtils.getString(this, R.string.d2_menu_keyboard));
        codes.add(8); labels.add(LocaleUtils.getString(this, R.string.settings_edit_buttons));
        // Zurück zur Figurenliste nur beim Start von D2Android.exe über den Launcher.
        if (getIntent().getBooleanExtra("d2_launch", false)
                && "D2Android.exe".equals(getIntent().getStringExtra("d2_program"))) {
            // Code 6 exists only when the extras checked above say the mod executable was started
            // from the launcher.
            codes.add(6); labels.add(LocaleUtils.getString(this, R.string.d2_menu_exit_to_chars));
        }
        // Quit is always added last, so it is the final button.
        codes.add(3); labels.add(LocaleUtils.getString(this, R.string.d2_menu_quit));

        for (int i = 0; i < labels.size(); i++) {
            final int code = codes.get(i);
            TextView button = new TextView(this);
            button.setText(labels.get(i));
            button.setTextSize(18);
            ThemeStyler.styleSecondary(button);
            button.setPadding(0, Math.round(11 * density), 0, Math.round(11 * density));
            FocusHighlighter.styleFocusable(button);
            // Dismisses first, so the menu is gone before any follow-up dialog or panel opens.
            button.setOnClickListener(v -> {
                dialog.dismiss();
                if (code == 0) DialogUtils.showSettingsDialog(this, game);
                else if (code == 4) game.showSettings(this);
                else if (code == 7) game.setCursorLocked(compactMenu);
                else if (code == 5) game.openHelp();
                else if (code == 2) game.toggleIdle();
                else if (code == 1) WindowUtils.showKeyboard(this);
                else if (code == 8) game.editButtons();
                else {
                    // Only codes 3 and 6 reach here. Clearing installPending keeps a quit from the
                    // menu from ending in an install, and code 6 asks to go back to the character
                    // list.
                    installPending = false;
                    showQuitDialog(code == 6);
                }
            });
            layout.addView(button);
        }

        // A null result leaves out the version line.
        String modTag = TitleFormatter.formatDisplayName(UpdateChecker.getVersionName(this));
        if (modTag != null) {
            TextView modLine = new TextView(this);
            modLine.setText(modTag);
            modLine.setTextSize(12);
            ThemeStyler.styleMuted(modLine);
            // The version line is excluded from focus, so key and controller navigation moves only
            // between the buttons.
            modLine.setFocusable(false);
            modLine.setClickable(false);
            modLine.setPadding(0, Math.round(8 * density), 0, 0);
            layout.addView(modLine);
        }

        // Re-applies immersive mode to the activity each time the dialog shows.
        dialog.setOnShowListener(d -> hideBarsOnDialogShow(d));
        // Hides the bars on the dialog's own window before show, because a dialog window does not
        // take the activity's immersive flags.
        hideDialogSystemBars(dialog);
        dialog.show();
        // The dialog is 0.36 of the screen width.
        sizeDialog(dialog, 0.36f);
    }

    private void hideBarsOnDialogShow(DialogInterface d) {
        WindowUtils.setImmersive(this);
    }

    /**
     * API 30 and later use the insets controller. Older versions set a fixed system-UI flag value
     * on the decor view. A dialog without a window is left alone.
     */
    private static void hideDialogSystemBars(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController ctrl = window.getDecorView().getWindowInsetsController();
            if (ctrl != null) {
                ctrl.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // With this behavior, a swipe shows the bars only for a moment, and they then hide
                // again by themselves.
                ctrl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(5894);
        }
    }

    /**
     * Entry point for a save-and-exit requested by intent. It always aims at a plain quit, not the
     * character list. A blocked materials file goes straight to the quit dialog. An install exit
     * first waits for the mod's word, and any other request saves and quits.
     */
    private void startSaveAndExit() {
        exitToCharacters = false;
        if (game.isMaterialsBlocked()) {
            DebugLog.log("save and exit: the game cannot save (materials file), asking first");
            showSaveExitDialog();
            return;
        }
        if (installPending) {
            // Incrementing the counter makes every retry still queued from an earlier request stop
            // at the attempt check in saveForInstall.
            int attempt = ++saveAttempt;
            saveForInstall(SystemClock.uptimeMillis(), attempt);
        } else {
            quitAfterSave();
        }
    }

    /**
     * Speichern und nur beenden, wenn das Speichern bestätigt ist; sonst läuft das Spiel weiter.
     */
    private void saveOnlyAndQuit() {
        // Unlike quitAfterSave, this path never quits unsaved. If saving is impossible now or is
        // not confirmed, the game keeps running.
        if (!game.canSaveNow()) {
            DebugLog.log("save and exit (d2_nur_gespeichert): cannot save first, the game keeps running");
            ExitReporter.log("Speichern und beenden (Spieltester) abgelehnt: Speichern nicht möglich, Spiel läuft weiter");
            return;
        }
        // The consumer receives true only when awaitSaveFile found a newer, complete save file.
        awaitInventorySort((Consumer<Boolean>) confirmed -> {
            if (confirmed) {
                ExitReporter.logAppExit("Speichern und beenden (Spieltester), gespeichert (bestätigt)");
                exitApp();
            } else {
                // On failure, the status line is hidden and the game is paused again, since
                // awaitHeroRespawn may have unpaused it.
                statusText.setVisibility(View.GONE);
                game.setPaused(true);
                DebugLog.log("save and exit (d2_nur_gespeichert): save not confirmed, the game keeps running");
                ExitReporter.log("Speichern und beenden (Spieltester) abgebrochen: nicht gespeichert, Spiel läuft weiter");
            }
        });
    }

    /**
     * Three outcomes: quit at once when the game cannot save now; quit at once on a second request
     * within 30 s of an unconfirmed save; otherwise run the full save chain and quit only if it
     * confirms.
     */
    private void quitAfterSave() {
        if (!game.canSaveNow()) {
            ExitReporter.logAppExit("Beenden ohne Speichern");
            exitApp();
            return;
        }
        // Ein zweiter Tipp innerhalb von 30 s nach einem unbestätigten Speichern beendet trotzdem.
        if (saveRequestedAt != 0 && SystemClock.uptimeMillis() - saveRequestedAt < 30_000) {
            // For example, an unconfirmed save at uptime 100000 and a new tap at 120000 gives
            // 20000 < 30000, so the app exits without another save.
            ExitReporter.logAppExit("Speichern und beenden, Speichern NICHT bestätigt, beendet nach zweitem Tipp");
            exitApp();
            return;
        }
        awaitInventorySort((Consumer<Boolean>) confirmed -> {
            if (confirmed) {
                ExitReporter.logAppExit("Speichern und beenden, gespeichert (bestätigt)");
                exitApp();
                return;
            }
            // Records the failure so that the next quit within 30 s skips the save chain.
            saveRequestedAt = SystemClock.uptimeMillis();
            statusText.setVisibility(View.GONE);
            game.setPaused(true);
            ExitReporter.log("Speichern und beenden: Speichern nicht bestätigt, nicht beendet");
            // For an install exit, the user must decide in a dialog whether to quit unsaved.
            // Otherwise only a toast reports the failure, and the game stays paused.
            if (installPending) {
                confirmQuitUnsaved();
            } else {
                Toast.makeText(this, LocaleUtils.getString(this, R.string.d2_save_failed),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs in onDestroy of the old instance when Android rebuilds the window while the game runs.
     * It resumes the session components so the game can still save, waits for a confirmed save
     * where possible, then finishes the new window's task and exits.
     */
    private void rebuildWindowSave() {
        DebugLog.log("window rebuilt by Android while the game runs: save, then quit");
        session.resumeComponents();

        int saveState = game.getSaveState();
        // Clearing the static field first lets a later onCreate start a normal game again. The
        // successor is the notice-only window that registered itself in onCreate.
        Runnable finishTask = () -> {
            activeInstance = null;
            if (successor != null) successor.finishAndRemoveTask();
            exitApp();
        };
        // Any nonzero save state exits without waiting. State 1 is logged as unable to save; every
        // other nonzero state is logged as having nothing to save yet.
        if (saveState != 0) {
            if (saveState == 1) {
                ExitReporter.logAppExit("Fenster von Android neu aufgebaut: beendet, Speichern nicht möglich (ohne PlugY)");
            } else {
                ExitReporter.logAppExit("Fenster von Android neu aufgebaut: beendet, noch kein Spielzustand (nichts zu speichern)");
            }
            // Posted instead of run directly, so the exit happens after onDestroy has returned.
            handler.post(finishTask);
            return;
        }

        long queued = SystemClock.uptimeMillis();
        // The background time is -1 when the activity was in front. pickByRange chooses from the
        // three inputs the modification time that a fresh save must be newer than.
        long saveStamp = ModTimeUtils.pickByRange(pausedAt != 0
                ? queued - pausedAt : -1, lastSaveTime, D2SaveFiles.latestD2sModified(saveDir));

        // Polls every 200 ms for a save newer than saveStamp. The 6 s limit counts from queued, so
        // time spent waiting for the sort comes off it; for example, a 2 s sort wait leaves
        // roughly 3.8 s of polling.
        Runnable saving = new Runnable() {
            @Override public void run() {
                File newest = D2SaveFiles.newestSaveFile(saveDir);
                boolean written = ModTimeUtils.isFileNewer(newest, saveStamp);
                if (!written && SystemClock.uptimeMillis() - queued < 6_000) {
                    handler.postDelayed(this, 200);
                    return;
                }
                if (written) {
                    ExitReporter.logAppExit("Fenster von Android neu aufgebaut: gespeichert (bestätigt), beendet");
                } else {
                    ExitReporter.logAppExit("Fenster von Android neu aufgebaut: Speichern NICHT bestätigt, beendet");
                }
                // A confirmed save exits 500 ms later; an unconfirmed one exits at once.
                handler.postDelayed(finishTask, written ? 500 : 0);
            }
        };

        // Erst bis zu 2 s auf das Ende der Inventarsortierung warten, dann speichern.
        Runnable sortThenSave = new Runnable() {
            @Override public void run() {
                // Polls every 100 ms until the sort is done or 2 s have passed since queued, then
                // saves anyway.
                if (!game.isSortDone()
                        && SystemClock.uptimeMillis() - queued < 2_000) {
                    handler.postDelayed(this, 100);
                    return;
                }
                if (!game.isSortDone()) {
                    DebugLog.log("relaunch: the inventory sort is not over, saving anyway");
                }
                // Commits the inventory before the save, then starts the save poll 200 ms later.
                game.commitInventory();
                handler.postDelayed(saving, 200);
            }
        };
        handler.post(sortThenSave);
    }

    /**
     * Suspends the session components once the background grace time after onPause has run out.
     */
    private void onPausedTimeout() {
        session.pauseComponents();
    }

    /**
     * Positive button of confirmQuitUnsaved: the user accepts leaving without a confirmed save.
     */
    private void onInstallSaveUnconfirmed(DialogInterface d, int w) {
        ExitReporter.logAppExit("Speichern und beenden für die Installation, Speichern NICHT bestätigt, trotzdem beendet");
        exitApp();
    }

    /**
     * Resetting saveRequestedAt makes the next quit try a full save again instead of counting as a
     * second tap.
     */
    private void onInstallCancelled(DialogInterface d, int w) {
        installPending = false;
        saveRequestedAt = 0;
    }

    /**
     * Cancelling the quit dialog drops any pending install, so a later quit does not start it.
     */
    private void onQuitCancelled(DialogInterface d, int w) {
        installPending = false;
    }

    /**
     * Dismissing with back or outside the dialog drops the pending install as well.
     */
    private void onQuitDismissed(DialogInterface d) {
        installPending = false;
    }

    /**
     * Stores the target before quitAfterSave, because exitApp reads exitToCharacters when it
     * chooses where to go.
     */
    private void onQuitConfirmed(boolean toCharacters, DialogInterface d, int w) {
        exitToCharacters = toCharacters;
        quitAfterSave();
    }

    /**
     * Zeigt "Speichern" an und wartet bis zu 25 s auf das Ende der Inventarsortierung.
     */
    private void awaitInventorySort(final Consumer done) {
        // First step of the save chain: awaitInventorySort, then awaitHeroRespawn, then
        // awaitSaveFile, which calls done with a Boolean. At worst this takes about 25 s + 5 s + 4
        // s plus polling delays before done runs.
        statusText.setText(LocaleUtils.getString(this, R.string.d2_saving));
        statusText.setVisibility(View.VISIBLE);
        if (!game.isSortDone()) {
            final long since = SystemClock.uptimeMillis();
            DebugLog.log("save and exit: waiting for the inventory sort");
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    // Polls every 200 ms and moves on either when the sort is done or after 25 s.
                    // A sort that never ends still leads to a save attempt.
                    if (game.isSortDone() || SystemClock.uptimeMillis() - since >= 25_000) {
                        DebugLog.log("save and exit: sort "
                                + (game.isSortDone() ? "over" : "NOT over, saving anyway")
                                + " after " + (SystemClock.uptimeMillis() - since) + " ms");
                        awaitHeroRespawn(done);
                    } else {
                        handler.postDelayed(this, 200);
                    }
                }
            }, 200);
            return;
        }
        awaitHeroRespawn(done);
    }

    private void awaitHeroRespawn(Consumer done) {
        // A living hero goes straight to the save. A dead hero first gets up to 5 s for a respawn
        // with the game unpaused.
        if (!game.isHeroDead()) { awaitSaveFile(done); return; }
        game.setPaused(false);
        long since = SystemClock.uptimeMillis();
        // A one-element array, because the anonymous Runnable can only capture effectively final
        // locals but has to update the time of the last revive.
        final long[] lastRevive = {0};
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                long now = SystemClock.uptimeMillis();
                if (game.isHeroDead() && now - since < 5_000) {
                    // Höchstens alle 700 ms einen neuen Versuch.
                    if (now - lastRevive[0] >= 700 && game.tryRevive()) lastRevive[0] = now;
                    handler.postDelayed(this, 200);
                } else {
                    // Saves after the 5 s limit even if the hero is still dead.
                    DebugLog.log("save and exit: hero " + (game.isHeroDead() ? "still dead" : "respawned"));
                    awaitSaveFile(done);
                }
            }
        }, 300);
    }

    /**
     * Stößt das Speichern an und wartet bis zu vier Sekunden auf einen neueren,
     * vollständigen Spielstand.
     */
    private void awaitSaveFile(Consumer result) {
        // The modification time is read before beginSave, so a save written very quickly still
        // counts as newer than this baseline.
        final long before = D2SaveFiles.latestD2sModified(saveDir);
        final long since = SystemClock.uptimeMillis();
        game.beginSave();
        DebugLog.log("save and exit: saving, newest save before " + before);
        handler.postDelayed(new Runnable() {
            private boolean noted;
            @Override public void run() {
                File save = D2SaveFiles.newestSaveFile(saveDir);
                // Confirmation needs both a newer file and a complete one according to
                // isValidSaveFile; a newer but partial file keeps the poll running until the 4 s
                // limit.
                boolean is = save != null && save.lastModified() > before;
                if (is && D2SaveFiles.isValidSaveFile(save)) {
                    DebugLog.log("save and exit: save confirmed after "
                            + (SystemClock.uptimeMillis() - since) + " ms"
                            + " (" + save.length() + " bytes, complete)");
                    result.accept(true);
                } else if (SystemClock.uptimeMillis() - since >= 4_000) {
                    DebugLog.log("save and exit: " + (is
                            ? save.getName() + " not complete (" + save.length() + " bytes)"
                            : "no save file written")
                            + " in " + 4_000 + " ms");
                    result.accept(false);
                } else {
                    // The partial-file message is logged only once per save attempt.
                    if (is && !noted) {
                        noted = true;
                        DebugLog.log("save and exit: " + save.getName()
                                + " newer but not complete yet (" + save.length() + " bytes), waiting");
                    }
                    // Sobald die Datei neuer ist, öfter nachsehen.
                    handler.postDelayed(this, is ? 50 : 200);
                }
            }
        }, 200);
    }

    /**
     * Shows or hides the soft keyboard. The insets are requested now and again after 500 ms, so
     * onInsetsApplied recomputes the right shift once the keyboard state has settled.
     */
    private void setKeyboardVisible(boolean show) {
        View decor = getWindow().getDecorView();
        decor.post(decor::requestApplyInsets);
        decor.postDelayed(() -> decor.requestApplyInsets(), 500);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // Hiding is a direct call; only showing goes through the debounced toggle below.
        if (!show) {
            imm.hideSoftInputFromWindow(decor.getWindowToken(), 0);
            return;
        }
        // The toggle target gets the keyboard state from the insets, a hide call whose result
        // triggers a follow-up, and a forced show. DebouncedToggle decides when to call each.
        DebouncedToggle.toggleSafely(new DebouncedToggle.ToggleTarget() {
            @Override public void postDelayed(Runnable r, long ms) { handler.postDelayed(r, ms); }

            @Override
            public Boolean getState() {
                // Below API 30, the insets cannot report IME visibility, so the state is unknown
                // (null).
                if (Build.VERSION.SDK_INT < 30) return null;
                WindowInsets ins = decor.getRootWindowInsets();
                return ins != null && ins.isVisible(WindowInsets.Type.ime());
            }

            @Override
            public boolean post(Runnable r) {
                // The ResultReceiver runs on the main handler, so r runs on the UI thread once the
                // hide request has completed.
                return imm.hideSoftInputFromWindow(decor.getWindowToken(), 0,
                        new ResultReceiver(handler) {
                            @Override protected void onReceiveResult(int rc, Bundle b) {
                                r.run();
                            }
                        });
            }

            @Override public void toggle() { imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); }
        });
    }

    /**
     * Builds the guest environment and command line and starts the session; runs on the executor
     * thread started in onCreate. The order of steps is fixed by the env keys the later ones read.
     */
    private void launchGuest() {
        RuntimeInstaller.setupRootfsDirs(this);
        ParamMap env = RuntimeInstaller.createEnvironment(this);
        // In Wine's override syntax, b selects the builtin version of dsound.
        env.put("WINEDLLOVERRIDES", "dsound=b");
        env.put("ALSA_CONFIG_PATH",
                RuntimeInstaller.getRootfsDir(this).getPath() + "/opt/d2/alsa-d2.conf");
        env.put("D2_ALSA_RATE", "22050");
        // The mod reports to the game session on this loopback port.
        env.put(GameSession.PORT_ENV, String.valueOf(game.getCharacter().getPort()));

        RuntimeInstaller.configureDxvk(this,
                env, getIntent().getBooleanExtra("d2_log", false));
        // formatRate returns null when there is no limit to give, which leaves any value set by
        // configureDxvk unchanged; the log below therefore reads the env, not frameRate.
        String frameRate = RefreshRates.formatRate(frameLimit);
        if (frameRate != null) {
            env.put("DXVK_FRAME_RATE", frameRate);
        }
        if (env.has("DXVK_FRAME_RATE")) {
            DebugLog.log("frame rate limit " + env.get("DXVK_FRAME_RATE") + " fps");
        }
        if (displayHz > 0) {
            DebugLog.log("display mode " + Math.round(displayHz)
                    + " Hz for the setting of " + frameLimit + " fps");
        }

        // An empty d2_winedebug extra is treated like a missing one, so WINEDEBUG is not set.
        String winedebug = getIntent().getStringExtra("d2_winedebug");
        if (winedebug != null && !winedebug.isEmpty()) {
            env.put("WINEDEBUG", winedebug);
        }

        String workingDir = getIntent().getStringExtra("d2_dir");
        String program = getIntent().getStringExtra("d2_program");
        String args = getIntent().getStringExtra("d2_args");
        // Without extras, the command starts explorer.exe in C:\windows.
        String wine = RuntimeInstaller.buildWineExplorerCommand(wineRoot.rootDir.toString(),
                workingDir == null ? "C:\\windows" : workingDir,
                program == null ? "explorer.exe" : program, args);
        writeGuestLog("[d2] " + wine);
        File logFile = null;
        // Only launcher starts rotate guest-stderr.log. With d2_log the output goes to guest.log,
        // and logFile stays null so the session gets no stderr file.
        if (getIntent().getBooleanExtra("d2_launch", false)) {
            boolean full = getIntent().getBooleanExtra("d2_log", false);
            File stderr = com.caltania.diablo2.LogFiles.rotateLog(
                    RuntimeInstaller.getLogFile(D2GameActivity.this, "guest-stderr.log"),
                    "game start " + new Date()
                    + (full ? " (d2_log: the output is in guest.log)" : ""));
            // Mit d2_log landet die Ausgabe in guest.log, sonst in guest-stderr.log.
            logFile = full ? null : stderr;
        }

        boolean launch = getIntent().getBooleanExtra("d2_launch", false);
        // elapsedRealtime also counts deep sleep, so the session length reported on error includes
        // time the device was asleep.
        long t0 = SystemClock.elapsedRealtime();
        if (launch) Telemetry.recordSessionStart(this);
        // The exit callback hands the status to onGuestEnded, which switches to the UI thread
        // before exiting.
        session.start(wine, env, null,
                exit -> onGuestEnded(launch, t0, (Integer) exit), logFile);
    }

    /**
     * Logs the guest's exit status with background time and exit reason. Launcher starts also send
     * telemetry. The app then exits on the UI thread.
     */
    private void onGuestEnded(boolean launch, long t0, Integer exit) {
        ExitReporter.logGameExit(exit, msInBackground(),
                GuestProcessManager.getLastExitReason(),
                GuestProcessManager.getLastRunMillis());
        if (launch) {
            // The boolean says whether the process manager recorded an exit reason for this run.
            Telemetry.reportGameError(this, exit,
                    GuestProcessManager.getLastExitReason() != null,
                    SystemClock.elapsedRealtime() - t0);
        }
        writeGuestLog("[d2] guest ended with status " + exit);
        DebugLog.log("game ended with status " + exit + " (Wine desktop)");
        Diagnostics.clearPreviousTrace(this);
        runOnUiThread(this::exitApp);
    }

    /**
     * Starts the loading picture only for the mod executable with a d2_direct target that parses;
     * otherwise directStart stays null and nothing is shown.
     */
    private void startDirectGame(FrameLayout container) {
        directStart = "D2Android.exe".equals(getIntent().getStringExtra("d2_program"))
                ? DirectStartFiles.Target.parse(
                        getIntent().getStringExtra("d2_direct"))
                : null;
        if (directStart == null) return;
        DebugLog.log("direct start: " + directStart.asKey());
        final String gameDir = getIntent().getStringExtra("d2_game_dir");
        // A neutral target passes no name to the picture.
        directStartView = new LoadingPictureView(this,
                directStart.isNeutral() ? null
                        : directStart.name,
                directStart.mode, new LoadingPictureView.Host() {
            // Host callbacks read game and pausedAt when called, so they stay valid if game is
            // still being set up.
            @Override public GameSession getSession() { return game != null ? game.getCharacter() : null; }
            @Override public void pauseGame() { if (game != null) game.setPaused(true); }
            @Override public boolean isInFront() { return pausedAt == 0 && !isFinishing(); }
            @Override public boolean isWorldReady() { return game != null && game.isFrozen(); }
            @Override public File getLoadingFile() { return gameDir != null ? new File(gameDir) : null; }
            @Override public String getStatusText(DirectStartFiles.Phase phase,
                                                  DirectStartFiles.StateInfo state) {
                return directStartMessage(phase, state);
            }
            @Override public void onDone(DirectStartFiles.Phase phase,
                                         DirectStartFiles.StateInfo state) { onDirectStartEnd(phase, state); }
        });
        container.addView(directStartView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The title music fades and the game audio is muted while the picture shows;
        // onDirectStartEnd turns both back on.
        directStartView.start2();
        TitleMusic.fadeOut();
        AudioOutput.setMuted(true);
    }

    /**
     * Ends the direct start. An error phase shows its message, unless the picture already showed
     * an alert. A cancel stops here. Any other phase starts the game-left watch and, for a
     * non-neutral target, a difficulty check 8 s later.
     */
    private void onDirectStartEnd(DirectStartFiles.Phase phase, DirectStartFiles.StateInfo state) {
        LoadingPictureView shown = directStartView;
        // Read before directStartView is cleared, since it asks the picture itself.
        boolean sawAlert = shown != null && shown.isOverlayShown();
        TitleMusic.enable();
        AudioOutput.setMuted(false);
        directStartView = null;
        String message = directStartMessage(phase, state);
        if (message != null) {
            // Hat das Startbild den Fehler schon gezeigt, kein zweiter Hinweis.
            if (!sawAlert) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (phase == DirectStartFiles.Phase.CANCELLED) return;
        watchGameLeft();
        if (directStart.isNeutral()) return;
        // Captured now, so the delayed check compares with the difficulty that was asked for.
        final int want = directStart.mode;
        handler.postDelayed(() -> showDifficultyNotice(want), 8_000);
    }

    /**
     * Returns a text only for the STOPPED, NO_REPORT and TOO_LONG phases, and null for all others.
     * The same method provides the picture's status text and the toast.
     */
    private String directStartMessage(DirectStartFiles.Phase phase, DirectStartFiles.StateInfo state) {
        if (phase == DirectStartFiles.Phase.STOPPED) {
            return LocaleUtils.getString(this, R.string.d2_direct_stopped, directStartReasonText(
                    state != null ? state.reason : 0));
        }
        if (phase == DirectStartFiles.Phase.NO_REPORT) {
            return LocaleUtils.getString(this, R.string.d2_direct_no_report);
        }
        if (phase == DirectStartFiles.Phase.TOO_LONG) {
            return LocaleUtils.getString(this, R.string.d2_direct_too_long);
        }
        return null;
    }

    private String directStartReasonText(int reason) {
        // Reasons 1 to 7 have their own text; 7 differs between a neutral first start and a
        // profile start, and any other value shows the number.
        switch (reason) {
            case 1: return LocaleUtils.getString(this, R.string.d2_direct_reason_unpack);
            case 2: return LocaleUtils.getString(this, R.string.d2_direct_reason_appdata);
            case 3: return LocaleUtils.getString(this, R.string.d2_direct_reason_singleplayer);
            case 4: return LocaleUtils.getString(this, R.string.d2_direct_reason_cdkey);
            case 5: return LocaleUtils.getString(this, R.string.d2_direct_reason_version);
            case 6: return LocaleUtils.getString(this, R.string.d2_direct_reason_input);
            case 7: {
                boolean firstStart = directStart != null && directStart.isNeutral();
                return LocaleUtils.getString(this, firstStart
                        ? R.string.d2_direct_reason_screen_character
                        : R.string.d2_direct_reason_screen_profile);
            }
            default: return LocaleUtils.getString(this, R.string.d2_direct_reason_generic, reason);
        }
    }

    /**
     * Weist darauf hin, wenn das Spiel in einem anderen Schwierigkeitsgrad läuft als gewählt.
     */
    private void showDifficultyNotice(int want) {
        ResumeInfo info = game != null ? game.getCharacter().getResumeInfo() : null;
        // Stays silent when the difficulty is unknown, outside 0 to 2, equal to the wanted one, or
        // when the activity is finishing.
        if (info == null || info.difficulty < 0 || info.difficulty > 2
                || info.difficulty == want || isFinishing()) return;
        DebugLog.log("direct start: in the game in difficulty " + info.difficulty + ", wanted " + want);
        Toast.makeText(this, LocaleUtils.getString(this, R.string.d2_direct_check_difficulty,
                difficultyName(info.difficulty), difficultyName(want)), Toast.LENGTH_LONG).show();
    }

    /**
     * Clamps the index to 0..2, so 5 gives the hell name and -1 the normal name.
     */
    private String difficultyName(int index) {
        return LocaleUtils.getString(this, new int[]{
                R.string.d2_select_difficulty_normal,
                R.string.d2_select_difficulty_nightmare,
                R.string.d2_select_difficulty_hell
        }[Math.max(0, Math.min(2, index))]);
    }

    /**
     * Prüft alle 300 ms, ob das Spiel verlassen wurde, und kehrt dann zur Startseite zurück.
     */
    private void watchGameLeft() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // Polling ends for good once exiting or finishing, since the runnable is not
                // reposted.
                if (exiting || isFinishing()) return;
                DirectStartFiles.StateInfo now = game != null
                        ? game.getCharacter().getStateInfo() : null;
                // A state of 4 is the case this code logs as leaving the game. It resets the start
                // page and exits to the character list.
                if (now != null && now.state == 4) {
                    DebugLog.log("direct start: the game was left, back to the start page");
                    if (game != null) game.resetStartPage();
                    ExitReporter.logAppExit("Spiel im Spiel verlassen, zurück zur Startseite");
                    exitToCharacters = true;
                    exitApp();
                } else {
                    handler.postDelayed(this, 300);
                }
            }
        }, 300);
    }

    /**
     * Shows the quit dialog with a plain quit, not a return to the character list.
     */
    private void showSaveExitDialog() {
        showQuitDialog(false);
    }

    /**
     * While the loading picture is open, it consumes every key except the volume keys. Back
     * cancels the picture on ACTION_UP and opens the menu, and its ACTION_DOWN is consumed too, so
     * no one else sees half a press.
     */
    private boolean handleDirectStartKey(KeyEvent e) {
        LoadingPictureView shown = directStartView;
        if (shown == null || !shown.isOpen()) return false;
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                directStartView.finish(DirectStartFiles.Phase.CANCELLED, null);
                showExitDialog();
            }
            return true;
        }
        // Lautstärketasten bleiben beim System.
        return e.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP
                && e.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN
                && e.getKeyCode() != KeyEvent.KEYCODE_VOLUME_MUTE;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In a rebuilt window there is no session, so keys only go to the framework.
        if (session == null) return super.dispatchKeyEvent(event);
        if (handleDirectStartKey(event)) return true;
        if (game != null) game.onKeyPreview(event);
        if (game != null && game.handleGameKey(event)) return true;
        if (game != null && game.handleMenuKey(event)) return true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE && game != null) {
            // The menu toggles on key release, and the press is consumed as well, so Escape never
            // reaches the guest.
            if (event.getAction() == KeyEvent.ACTION_UP) game.toggleMenu();
            return true;
        }
        // Back bypasses the session so that the framework's handling leads to onBackPressed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
        return session.onKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (session == null) return super.dispatchGenericMotionEvent(event);
        if (directStartView != null && directStartView.isOpen()) return true;
        if (game != null && game.handleMotion(event)) return true;
        if (game != null && game.onGenericMotionEvent(event)) return true;
        return session.onMotionEvent(event) ||
                super.dispatchGenericMotionEvent(event);
    }

    @Override protected boolean usesAppBar() { return false; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeCache.ensureLoaded(this, null);
        // Baseline for the stall detector, taken before any frames of this activity.
        presentsAtStart = PresentStats.presentCount;
        WindowUtils.setImmersive(this);
        WindowUtils.keepScreenOn(this);

        // Nach dem Einschalten des Schirms die Systemleisten erneut verstecken.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered before the rebuilt-window branch, so onDestroy unregisters it in both kinds
        // of window.
        registerReceiver(screenReceiver, screenFilter);
        receiverRegistered = true;
        D2KeepAliveService.start(this, false);

        // activeInstance is non-null only between the old instance's onDestroy during a window
        // rebuild and its finishTask. The new instance then only shows a notice and lets the old
        // one save.
        if (activeInstance != null) {
            // Fenster-Neuaufbau, während das alte Fenster das Spiel noch speichert: nur einen Hinweis zeigen.
            windowRebuilt = true;
            // The link lets the old instance finish this task when it exits.
            activeInstance.successor = this;
            FrameLayout holder = new FrameLayout(this);
            holder.setBackgroundColor(0xFF000000);
            TextView note = new TextView(this);
            note.setText(LocaleUtils.getString(this, R.string.d2_window_rebuilt));
            note.setTextSize(18);
            ThemeStyler.styleSecondary(note);
            note.setGravity(Gravity.CENTER);
            int pad = Math.round(32 * getResources().getDisplayMetrics().density);
            note.setPadding(pad, pad, pad, pad);
            holder.addView(note, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            setContentView(holder);
            // Returns before session and game exist; the lifecycle methods check windowRebuilt
            // before they use them.
            return;
        }

        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(0xFF000000);
        setContentView(container);

        GuestLog.init();
        if (getIntent().getBooleanExtra("d2_log", false)) openGuestLog();
        // The d2_spieltest extra starts a Codec log in the game's folder on drive C.
        if (getIntent().getBooleanExtra("d2_spieltest", false)) {
            Codec.start(new File(new File(RuntimeInstaller.getDriveCDir(this),
                    "D2Android-Game"), "d2android-mod.log"));
        }

        session = new OverlayController(this, container, true, true);
        wineRoot = session.getEngine();
        inputSource = session.getInputRouter();
        statusText = session.getStatusText();
        // The game screen gets the menu as its callback, so it can open the same exit menu as the
        // Back key.
        game = new GameScreen(this, wineRoot, inputSource,
                this::showExitDialog);
        // The listener is removed in onDestroy; postGameUpdate moves the update onto the UI
        // thread.
        LocaleUtils.setChangeListener(() -> postGameUpdate());
        game.setKeyboard(show -> setKeyboardVisible((boolean) show));
        game.setModExpected("D2Android.exe".equals(
                getIntent().getStringExtra("d2_program")));
        session.addOverlayView(game);

        container.setOnApplyWindowInsetsListener((v, insets) -> onInsetsApplied(v, insets));

        String gameDir = getIntent().getStringExtra("d2_game_dir");
        String startedGameDir = getIntent().getStringExtra("d2_save_dir");
        // Defaults to true when the extra is missing.
        boolean gridStamped = getIntent().getBooleanExtra("d2_mod_grid", true);
        if (gameDir != null) {
            // An explicit d2_save_dir wins; otherwise the save folder is searched for inside the
            // game folder.
            saveDir = startedGameDir != null ? new File(startedGameDir) : D2SaveFiles.findSaveDir(new File(gameDir));
        }
        if (gameDir != null) game.loadGame(new File(gameDir), saveDir, gridStamped);
        if (gameDir != null && Codec.isRunning()) Codec.setSavesDir(saveDir);

        startDirectGame(container);

        // frameLimit is assigned inside the call from the saved setting and the display's rates;
        // the return value is the refresh rate that was set.
        displayHz = DisplayRefreshHelper.setRefreshRate(this, frameLimit = LaunchSettings.getFrameRate(this,
                DisplayRefreshHelper.getRefreshRates(this)));
        // The same limit goes to the renderer; launchGuest reads frameLimit later for DXVK.
        session.getRenderView().getRenderer().setFrameLimit(frameLimit);
        DebugLog.log("renderer: at most " + (frameLimit > 0
                ? frameLimit + " frames a second"
                : "as many frames as asked"));

        // Die Umgebung zusammenzustellen kann dauern, also nicht auf dem Hauptthread.
        Executors.newSingleThreadExecutor().execute(() -> launchGuest());
    }

    /**
     * Can be called from any thread; the update itself always runs on the UI thread.
     */
    private void postGameUpdate() {
        runOnUiThread(() -> applyGameUpdate());
    }

    private void applyGameUpdate() {
        if (game != null) game.onLocaleChanged();
    }

    /**
     * FileWriter without append, so each open starts guest.log empty. If opening fails, logWriter
     * stays null and writeGuestLog does nothing.
     */
    private void openGuestLog() {
        try {
            File logFile = RuntimeInstaller.getLogFile(D2GameActivity.this, "guest.log");
            logWriter = new BufferedWriter(new FileWriter(logFile));
            GuestLog.register(guestLogSink);
        } catch (IOException ignored) {
        }
    }

    /**
     * Flushes after every line, so the log is current if the process is killed.
     */
    private synchronized void writeGuestLog(String line) {
        if (logWriter == null) return;
        try {
            logWriter.write(line);
            logWriter.write('\n');
            logWriter.flush();
        } catch (IOException ignored) {
        }
    }

    /**
     * Unregisters the sink before closing, and nulls the writer so a second call does nothing.
     */
    private synchronized void closeGuestLog() {
        if (logWriter == null) return;
        GuestLog.unregister(guestLogSink);
        try { logWriter.close(); } catch (IOException ignored) { }
        logWriter = null;
    }

    private final Runnable screenOnBarsCheck = () -> hideBarsOnScreenOn();

    /** Beim Einschalten des Schirms die Systemleisten mehrmals nachprüfen und erneut verstecken. */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        // Each screen-on or unlock resets the toggle count and marks a check as pending. It then
        // re-posts the check at every retry delay; removeCallbacks first drops all checks still
        // queued from an earlier broadcast.
        @Override public void onReceive(Context context, Intent intent) {
            DebugLog.log("system bars: " + intent.getAction());
            barToggleCount = 0;
            barsPending = true;
            handler.removeCallbacks(screenOnBarsCheck);
            for (long delay : RetryTimings.DELAYS_MS)
                handler.postDelayed(screenOnBarsCheck, delay);
        }
    };

    private final Runnable focusBarsCheck = () -> hideBarsOnFocus();
    private final Runnable insetsBarsCheck = () -> hideBarsOnInsets();

    /**
     * Milliseconds since onPause, or -1 while the activity is in front.
     */
    private long msInBackground() {
        return pausedAt != 0 ? SystemClock.uptimeMillis() - pausedAt : -1;
    }

    /**
     * Runs on the d2-stall thread. It logs the present counters, the guest processes, the tail of
     * the DXVK log and, if the game process is found, its busiest threads.
     */
    private void logStall(long stalledMs, long lastMs) {
        long now = SystemClock.uptimeMillis();
        DebugLog.log("stall: no new picture for " + (stalledMs / 1000)
                + " s while the game runs; last mod state "
                + (lastMs >= 0 ? (lastMs / 1000) + " s ago" : "none yet")
                + "; presents " + PresentStats.presentCount
                + ", last " + (now - PresentStats.lastPresentAt) + " ms ago"
                + " at " + PresentStats.presentWidth + "x" + PresentStats.presentHeight
                + ", notifies idle " + PresentStats.idleNotifies
                + " complete " + PresentStats.completeNotifies
                + " configure " + PresentStats.configureNotifies
                + " (last " + (PresentStats.lastConfigureAt > 0
                        ? (now - PresentStats.lastConfigureAt) + " ms ago, "
                        + PresentStats.configureWidth + "x" + PresentStats.configureHeight
                        : "none") + ")");
        File procRoot = new File("/proc");
        List<ProcessScanner.WineProcess> all = ProcessScanner.findWineProcesses(procRoot,
                RuntimeInstaller.getRootfsDir(this),
                android.os.Process.myUid(), android.os.Process.myPid(), null);
        // The pids are copied into an array for findGamePid, which returns a negative value when
        // none of them is the game.
        int[] pids = new int[all.size()];
        for (int i = 0; i < pids.length; i++) pids[i] = all.get(i).pid;
        int diablo = ProcessScanner.findGamePid(procRoot, pids);
        if (diablo < 0) {
            DebugLog.log("stall: no Game.exe among " + all.size() + " guest processes");
        }
        // Reads the last 5 lines of the DXVK log; an empty result is logged as such.
        String dxvk = LogFiles.readLogTail(
                RuntimeInstaller.getLogFile(D2GameActivity.this, "dxvk"), 5);
        if (dxvk.isEmpty()) DebugLog.log("stall: DXVK log empty");
        else for (String line : dxvk.split("\n")) DebugLog.log("stall: " + line);
        // Without the game's pid there are no threads to list.
        if (diablo < 0) return;
        List<String> threads = ProcessScanner.joinRows(ProcessScanner.topCpuThreads(procRoot, diablo));
        for (String t : threads) DebugLog.log("stall: Game.exe threads " + t);
    }

    /**
     * Re-enters saveForInstall with the original request time and attempt, so the 2 s limit keeps
     * counting from the first call.
     */
    private void retrySaveAndExit(final long requested, final int attempt) {
        saveForInstall(requested, attempt);
    }

    /** Wartet bis zu 2 s auf eine frische Meldung des Mods, ob er speichern kann. */
    private void saveForInstall(final long requested, final int attempt) {
        // Stops when the activity is exiting or gone, when the install was cancelled, or when a
        // newer request raised saveAttempt.
        if (exiting || isFinishing() || isDestroyed()
                || !installPending || attempt != saveAttempt) return;
        Boolean fresh = game.getModWord();
        // Polls every 100 ms for up to 2 s from the request. For example, still null at 2000 ms
        // leads to the quit dialog.
        if (fresh == null && SystemClock.uptimeMillis() - requested < 2_000) {
            handler.postDelayed(() -> retrySaveAndExit(requested, attempt), 100);
            return;
        }
        // No word, or a true word that the log reports as "cannot save first", opens the quit
        // dialog; only false goes on to the save chain.
        if (fresh == null || fresh) {
            DebugLog.log("save and exit for the installation: "
                    + (fresh == null ? "no fresh word of the mod" : "cannot save first")
                    + ", asking");
            showSaveExitDialog();
        } else quitAfterSave();
    }

    private void hideBarsOnScreenOn() {
        toggleSystemBars("screen on");
    }

    private void hideBarsOnFocus() {
        toggleSystemBars("focus");
    }

    private void hideBarsOnInsets() {
        toggleSystemBars("insets");
    }

    /** Versteckt die Systemleisten; wenn nötig, wird die Statusleiste dafür einmal
     * gezeigt und 150 ms später wieder versteckt. */
    private void toggleSystemBars(String reason) {
        // Re-hides the system bars. Without window focus it only waits, and barsPending stays set
        // for a later check. On API 30 and later it may briefly show the status bar and hide it
        // 150 ms later, when RetryTimings says a toggle should be tried.
        if (isFinishing() || windowRebuilt) return;
        if (!hasWindowFocus()) {
            if (barsPending) DebugLog.log("system bars: " + reason + " without the focus, waiting for it");
            return;
        }
        boolean visible = isStatusBarVisible();
        if (RetryTimings.shouldRetry(visible, true, barToggleCount, barsPending)
                && Build.VERSION.SDK_INT >= 30) {
            barToggleCount++;
            // True when the check came from screen-on and the insets already report the bar
            // hidden; the toggle is then done anyway.
            boolean toggled = barsPending && !visible;
            barsPending = false;
            WindowInsetsController ctrl = getWindow().getDecorView().getWindowInsetsController();
            // Shows the status bar now; barsHideRetry hides everything again after 150 ms.
            // removeCallbacks keeps only one hide pending.
            if (ctrl != null) ctrl.show(WindowInsets.Type.statusBars());
            handler.removeCallbacks(barsHideRetry);
            handler.postDelayed(barsHideRetry, 150);
            DebugLog.log("system bars: status bar "
                    + (toggled ? "hidden in the insets (toggled anyway after screen on)" : "VISIBLE")
                    + " after " + reason + ", requested visible and hidden again");
            return;
        }
        WindowUtils.setImmersive(this);
        // Logs a visible bar up to the count of 2. At 2, the count moves to 3 and the note about
        // the toggle is logged once; after that, a visible bar is hidden without logging.
        if (visible && barToggleCount <= 2) {
            boolean nth = barToggleCount == 2;
            if (nth) barToggleCount++;
            DebugLog.log("system bars: hidden again after " + reason
                    + ", status bar VISIBLE"
                    + (nth ? ", toggle did not help, plain hide" : ""));
        }
    }

    private final Runnable barsStatusReport = this::logStatusBarState;

    /**
     * Posted 1 s after the hide that follows a toggle, to record whether the status bar stayed
     * hidden.
     */
    private void logStatusBarState() {
        if (isFinishing()) return;
        DebugLog.log("system bars: status bar "
                + (isStatusBarVisible() ? "VISIBLE" : "hidden")
                + " after the toggle");
    }

    private final Runnable barsHideRetry = this::hideSystemBarsAgain;

    /**
     * Second half of a toggle: hides the bars again and schedules the status report.
     */
    private void hideSystemBarsAgain() {
        if (isFinishing()) return;
        WindowUtils.setImmersive(this);
        DebugLog.log("system bars: hidden after the toggle");
        // Eine Sekunde später festhalten, ob die Statusleiste wirklich weg ist.
        handler.removeCallbacks(barsStatusReport);
        handler.postDelayed(barsStatusReport, 1_000);
    }

    /**
     * Passes the right shift to the game on every insets change. A status bar that is visible
     * while the window has focus is re-checked after 3 s; a new change restarts that timer.
     */
    private WindowInsets onInsetsApplied(View view, WindowInsets insets) {
        if (game != null) game.setRightShift(computeRightShift(insets));
        // Ist die Statusleiste mit Fokus sichtbar, nach 3 s erneut verstecken.
        if (Build.VERSION.SDK_INT >= 30
                && insets.isVisible(WindowInsets.Type.statusBars())
                && hasWindowFocus()) {
            handler.removeCallbacks(insetsBarsCheck);
            handler.postDelayed(insetsBarsCheck, 3_000);
        }
        // Returns the view's own handling of the insets, so the default layout behavior stays in
        // place.
        return view.onApplyWindowInsets(insets);
    }

    /**
     * API 30 and later use the right navigation-bar inset, even when the bar is hidden, together
     * with the IME visibility from the insets. Older versions use the stable right inset and the
     * game's own keyboard flag.
     */
    private int computeRightShift(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            return MathHelpers.positiveIfEnabled(
                    insets.isVisible(WindowInsets.Type.ime()),
                    insets.getInsetsIgnoringVisibility(
                            WindowInsets.Type.navigationBars()).right);
        }
        return MathHelpers.positiveIfEnabled(game != null && game.isImeShown(),
                insets.getStableInsetRight());
    }

    /**
     * Always false below API 30, so toggleSystemBars treats the bar as hidden there.
     */
    private boolean isStatusBarVisible() {
        if (Build.VERSION.SDK_INT < 30) return false;
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.isVisible(WindowInsets.Type.statusBars());
    }

    /**
     * Not cancelable: the user has to choose between quitting without a confirmed save and going
     * back to the game.
     */
    private void confirmQuitUnsaved() {
        TextView message = new TextView(this);
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density);
        message.setPadding(padding, padding, padding, 0);
        message.setText(LocaleUtils.getString(this, R.string.d2_quit_unsaved_message));
        message.setTextSize(16);
        ThemeStyler.styleSecondary(message);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(message)
                .setPositiveButton(LocaleUtils.getString(this, R.string.d2_quit_unsaved_confirm),
                        (d, w) -> onInstallSaveUnconfirmed(d, w))
                .setNegativeButton(LocaleUtils.getString(this, R.string.dialog_cancel),
                        (d, w) -> onInstallCancelled(d, w))
                .setCancelable(false)
                .create();
        dialog.show();
        sizeDialog(dialog, 0.42f);
    }

    /**
     * The message depends on whether the materials file blocks saving, whether the game can save
     * now, or neither. Confirming runs quitAfterSave with the chosen target, and cancelling in any
     * way clears installPending.
     */
    private void showQuitDialog(boolean toCharacters) {
        TextView message = new TextView(this);
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density);
        message.setPadding(padding, padding, padding, 0);
        message.setText(game.isMaterialsBlocked()
                ? LocaleUtils.getString(this, R.string.d2_exit_materials_message)
                : game.canSaveNow()
                ? LocaleUtils.getString(this, R.string.d2_exit_message)
                : LocaleUtils.getString(this, R.string.d2_exit_neutral_message));
        message.setTextSize(16);
        ThemeStyler.styleSecondary(message);

        // Going back to the character list wins over the install label; otherwise the plain quit
        // label is used.
        int positive = toCharacters ? R.string.d2_menu_exit_to_chars
                : installPending ? R.string.d2_quit_unsaved_confirm : R.string.d2_menu_quit;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(message)
                .setPositiveButton(LocaleUtils.getString(this, positive),
                        (d, w) -> onQuitConfirmed(toCharacters, d, w))
                .setNegativeButton(LocaleUtils.getString(this, R.string.dialog_cancel),
                        (d, w) -> onQuitCancelled(d, w))
                .setOnCancelListener(d -> onQuitDismissed(d))
                .create();
        dialog.show();
        sizeDialog(dialog, 0.42f);
    }

    /**
     * Must run after show, since AlertDialog creates its buttons only then and getButton returns
     * null before that. The width is a fraction of the screen; for example, 1080 px at 0.42 is
     * 453.6, so 454 px.
     */
    private void sizeDialog(AlertDialog dialog, float widthFraction) {
        SoundFeedback.installTouchHandler(dialog);
        Window window = dialog.getWindow();
        if (window == null) return;
        float density = getResources().getDisplayMetrics().density;
        window.setBackgroundDrawable(ThemeStyler.createBackground(density));
        int width = Math.round(getResources().getDisplayMetrics().widthPixels * widthFraction);
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        for (int button : new int[]{
                DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
            TextView buttonView = dialog.getButton(button);
            if (buttonView != null) buttonView.setTextColor(0xFFC7B377);
        }
    }

    /**
     * Logs how many frames arrived in the 5 s after a resume, unless the activity was paused again
     * or is finishing.
     */
    private void logAfterResume(long presentsAtResume) {
        if (!isFinishing() && pausedAt == 0) {
            DebugLog.log("5 s after resume: " + (PresentStats.presentCount - presentsAtResume)
                    + " presents, renderer context " + Renderer.currentContext);
        }
    }

    /**
     * Logs a lifecycle event with the guest state. The exit report gets an entry only while the
     * guest process runs. A rebuilt window logs only that it has no game.
     */
    private void logLifecycle(String event, String reason) {
        if (windowRebuilt) {
            DebugLog.log("activity " + event + " (rebuilt window without a game, finishing "
                    + isFinishing() + ")");
            return;
        }
        long background = msInBackground();
        boolean running = GuestProcessManager.isRunning();
        DebugLog.log("activity " + event + " (finishing " + isFinishing()
                + ", changing configurations " + isChangingConfigurations()
                + ", guest started " + session.isStarted()
                + ", guest running " + running
                + ", exiting " + exiting
                + ", " + background + " ms in the background)");
        if (running) {
            ExitReporter.log(ExitMessages.buildWindowMessage(reason, background,
                    isFinishing(), isChangingConfigurations(), exiting));
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that exception is ignored here.
        if (receiverRegistered) {
            receiverRegistered = false;
            try {
                unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        logLifecycle("destroy", "geschlossen (onDestroy)");
        // A rebuilt window has no session or game to stop.
        if (windowRebuilt) {
            super.onDestroy();
            return;
        }
        LocaleUtils.setChangeListener(null);
        handler.removeCallbacks(pausedTimeout);
        // Baut Android das Fenster neu auf, während das Spiel läuft: erst speichern, dann beenden.
        if (ModTimeUtils.flagValue(isChangingConfigurations(), session.isStarted(), exiting) == 1) {
            // Set before the new instance's onCreate runs, which follows this onDestroy during a
            // configuration change, so that instance finds it.
            activeInstance = this;
            rebuildWindowSave();
            super.onDestroy();
            return;
        }
        // Normal teardown without saving: stops the session, cleans up guest processes, the
        // keep-alive service, the guest log and the Codec log.
        session.stop("Spielfenster geschlossen (onDestroy)");
        GuestCleanup.run();
        D2KeepAliveService.stop(this);
        closeGuestLog();
        Codec.stop();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (windowRebuilt) return;
        if (intent.getBooleanExtra("d2_save_and_exit", false)) {
            saveAndExitRequested = true;
            saveOnly = intent.getBooleanExtra("d2_nur_gespeichert", false);
            installPending = intent.getBooleanExtra("d2_then_install", false);
        }
    }

    @Override
    public void onPause() {
        if (directStartView != null) {
            TitleMusic.setWanted(this, false);
        }
        if (windowRebuilt) {
            super.onPause();
            return;
        }
        // While the app is in the background, the keep-alive service is started with true;
        // onResume starts it again with false.
        if (!isFinishing() && !exiting) {
            D2KeepAliveService.start(this, true);
        }
        File dir = saveDir;
        if (dir != null) {
            // Remembers the newest save time, so a window rebuild later can tell whether a fresh
            // save appeared.
            lastSaveTime = D2SaveFiles.latestD2sModified(dir);
        }
        super.onPause();
        // Set after super.onPause; from here on the stall watch stops and msInBackground counts.
        pausedAt = SystemClock.uptimeMillis();
        handler.removeCallbacks(stallWatch);
        AudioOutput.pauseOutput();
        DebugLog.log("activity pause (guest started " + session.isStarted() + ")");
        if (session.isStarted()) {
            // "Pause im Hintergrund": the game is paused before the guest is suspended.
            if (LaunchSettings.isAutoPause(this)) game.setPaused(true);
            // A finishing activity gets no grace time, so its components are suspended at once.
            long delay = !isFinishing() ? game.getBackgroundGraceMs() : 0L;
            if (delay > 0) {
                handler.postDelayed(pausedTimeout, delay);
            } else {
                session.pauseComponents();
            }
            session.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (directStartView != null) {
            TitleMusic.setWanted(this, true);
        }
        if (windowRebuilt) return;
        long presents = PresentStats.presentCount;
        DebugLog.log("activity resume (guest started " + session.isStarted()
                + ", presents so far " + presents + ")");
        ResumeTracker.onResume();
        // The present count is captured now, so the log 5 s later shows only the frames since this
        // resume.
        handler.postDelayed(() -> logAfterResume(presents), 5000);
        // Without an earlier pause, the background time is 0 and the audio log is skipped.
        long background = pausedAt != 0 ? SystemClock.uptimeMillis() - pausedAt : 0L;
        long written = AudioOutput.resumeOutput();
        if (background > 0) {
            DebugLog.log("audio: unmuted after " + background + " ms in the background, "
                    + written + " ms of sound written meanwhile");
        }
        pausedAt = 0;
        handler.removeCallbacks(pausedTimeout);
        resumedAt = SystemClock.uptimeMillis();
        handler.removeCallbacks(stallWatch);
        handler.postDelayed(stallWatch, 1000);
        WindowUtils.setImmersive(this);
        session.onResume();
        D2KeepAliveService.start(this, false);
        if (saveAndExitRequested) {
            saveAndExitRequested = false;
            // Runs 300 ms after resume; saveOnly picks the path that never quits unsaved.
            handler.postDelayed(saveOnly ? this::saveOnlyAndQuit : this::startSaveAndExit, 300);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        logLifecycle("stop", "gestoppt (onStop)");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        boolean running = GuestProcessManager.isRunning();
        DebugLog.log("trim memory: level " + level + " (guest running " + running + ", "
                + msInBackground() + " ms in the background)");
        if (running && ExitMessages.isKillSignal(level)) {
            ExitReporter.log(ExitMessages.buildTrimMessage(level, msInBackground()));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        handler.removeCallbacks(focusBarsCheck);
        if (hasFocus) {
            barToggleCount = 0;
        }
        for (long delay : RetryTimings.getBonusDelays(hasFocus, !windowRebuilt)) {
            if (delay == 0L) {
                focusBarsCheck.run();
            } else {
                handler.postDelayed(focusBarsCheck, delay);
            }
        }
    }
}
