/*
 * Runs the launcher screen. It checks the chosen game folder, lists the characters, and prepares
 * each game start before handing it to D2GameActivity. Work passes between the main thread and
 * background threads in a fixed chain: a folder-check thread posts onFolderResult, which starts a
 * character scan, and onCharactersLoaded then fills the fallback view or builds the archive-backed
 * start page on another thread. A start goes through checkAndStart on the main thread, then
 * prepareLaunch on the single-thread executor, then onLaunchPrepared back on the main thread. The
 * busy flag keeps a launch and a character task from overlapping, and startGeneration lets posted
 * start-page results from an older build drop themselves.
 */
package com.caltania.diablo2;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.caltania.core.WineRegistryEditor;

import app.util.FileUtils;

import app.archive.DebugLog;
import app.archive.LocalizedStrings;
import app.archive.ThemeStyler;
import app.archive.InventoryFile;
import app.archive.SkipIntroMarker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class D2LaunchActivity extends BaseActivity {
    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell apart which
     * screen or permission request answered; the four values must stay distinct.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 4712;
    private static final int FOLDER_PICK_REQUEST = 4714;
    private static final int BATTERY_AND_KILL_WARNING_CODE = 4713;
    private static final int NOTIFICATION_WARNING_CODE = 4715;
    /**
     * Free-space threshold used by checkDevice: 1024 × 1024 × 1024 = 1 073 741 824 bytes. Below
     * it, and only while the runtime is not yet installed, the user has to confirm before the
     * start goes on.
     */
    private static final long ONE_GIB = 1024L * 1024 * 1024;

    /**
     * Kinds passed to ActionSlot. SLOT_ACCENT is used by addPrimaryButton, SLOT_CALM by the folder
     * and settings buttons, and SLOT_QUIET by the secondary buttons of the mod card.
     */
    private static final int SLOT_ACCENT = 1;
    private static final int SLOT_CALM = 2;
    private static final int SLOT_QUIET = 3;

    /**
     * Every result from a background thread comes back to the UI through this handler. It also
     * carries the delayed start and the 8-second black-screen timeout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private View fallbackView; // the launcher's own screen, shown whenever the start page is not

    /**
     * Kept as one instance so that removeCallbacks in onBackPressed and onDestroy can cancel
     * exactly the start that scheduleStart posted.
     */
    private final Runnable startRunnable = () -> runScheduledStart();

    // A start is waiting for its 300 ms delay
    private boolean startScheduled;

    /**
     * A single thread, so launch preparation and character tasks run one after another and never
     * at the same time; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Also set while the notification screen from askNotifications is open, so checkAndStart and
     * the character actions refuse to run until onNotifyResult clears it.
     */
    private volatile boolean busy = false; // A game or a character task is being prepared
    /**
     * Set only by onBackPressed. scheduleStart, checkAndStart, showKeptNotice and onLaunchPrepared
     * read it and then start nothing new.
     */
    private volatile boolean exiting; // Screen is closing, no new start

    // target chosen for the next launch
    private DirectStartFiles.Target pendingLaunch;
    /**
     * Read from the intent in onCreate. It suppresses the warning dialog and the telemetry prompt,
     * makes resumeAfterBattery go straight to a scheduled start, and is passed on as
     * "d2_spieltest".
     */
    private boolean testMode;

    private TextView statusText;
    private TextView pathText;
    private ActionSlot folderButton;
    private ActionSlot installButton;
    private ActionSlot playButton;
    private LinearLayout folderPanel;
    private LinearLayout repairPanel;
    private LinearLayout listLayout;
    private LibraryView startPage;
    /**
     * Stops loadStartPage from starting a second build thread; only restartStartPage clears it
     * again.
     */
    private boolean startPageLoading;
    /**
     * Computed once in onCreate. When set, the black placeholder is skipped, the LAUNCH step only
     * checks the folder, and the installer opens at the end of onCreate.
     */
    private boolean thenInstall;
    /**
     * Lets onInstallPending open the installer on its own at most once per activity instance.
     */
    private boolean installOpened;
    /**
     * The warning dialog currently shown before a start. Its button and dismiss callbacks compare
     * themselves with this field, so only the current dialog acts; onDestroy clears it before
     * dismissing, so cancelStart runs only once.
     */
    private AlertDialog keptDialog;
    /**
     * Non-null while the update dialog is open, which stops showUpdateDialog from opening a second
     * one; the dismiss listener and skipUpdate clear it.
     */
    private AlertDialog updateDialog;
    private boolean pendingStartPage; // start the game once the start page stays away
    private boolean startWaiting; // waiting for storage access before the start page is built
    /**
     * True between onResume and onPause. whenReady and the start page's scrolling both follow it.
     */
    private boolean resumed;
    // Runs at the next onResume, on the launcher in front then (kept across a rebuild).
    private java.util.function.Consumer<D2LaunchActivity> pendingResumeAction;

    /**
     * Set while the playstyle chooser or the telemetry prompt is the content view;
     * getControllerTarget routes controller keys to whichever one is attached.
     */
    private PlaystyleChooser characterPanel;
    private TelemetryPromptView telemetryPanel;
    private LinearLayout modCard;
    /**
     * The pending update read in addModCard. It drives the start page banner, and hasMod is passed
     * to StartupPlanner; skipUpdate clears both.
     */
    private UpdateUtils.ReleaseInfo installedMod;
    private boolean hasMod;
    /**
     * Tells a permission request made by the folder button, which reopens the picker once access
     * is granted, apart from the one made at startup, which goes on to the battery step.
     */
    private boolean permissionRequested;

    /**
     * Incremented by restartStartPage. Each build thread captures the value, and its posted page
     * and hero frames are applied only while the value still matches. It is volatile because the
     * build thread reads it inside its animation loop.
     */
    private volatile int startGeneration;
    /**
     * Set when the page is taken away, by leaveStartPage or when the black screen gives up.
     * attachStartPage and onCharactersLoaded then refuse a new page, and the animation loop stops,
     * until restartStartPage clears it.
     */
    private volatile boolean startPageRemoved;
    private boolean blackScreenShown; // black placeholder waits for the start page
    private String startPageGameDir; // game folder the start page was built for
    /**
     * savePathOf gives "" without a mod and the mod id otherwise; onResume compares the two and
     * rebuilds the page when they differ.
     */
    private String lastSavePath = ""; // mod whose saves the start page shows

    /**
     * Every ActionSlot made through addButton, including those in the mod card and in the update
     * dialog, so refreshCallbacks can hand each of them the loaded theme.
     */
    private final List<ActionSlot> entries = new ArrayList<>();
    /**
     * The message of the last character task. attachStartPage applies it as the page filter and
     * then clears it, because the page it belongs to is built only after the task.
     */
    private String pendingStatus;
    /**
     * Counts refusals on the notification screen. After the third refusal it goes back to 0, and
     * the launcher stops asking for this round and shows a status instead.
     */
    private int notifyAttempts;
    /**
     * Both flags survive a rebuild through the saved state; checkDevice returns true at once when
     * both are set.
     */
    private boolean deviceChecked;
    private boolean storageChecked;

    /**
     * While the playstyle chooser is shown, focus sits on its button and every key except 6 is
     * swallowed; keys 7 to 10 also put the chooser back to its default selection.
     */
    private final KeyNavigator.FocusHost playstyleTarget = new KeyNavigator.FocusHost() {
        @Override
        public View getFocusedView() {
            return D2LaunchActivity.this.characterPanel != null ? D2LaunchActivity.this.characterPanel.getButtonView() : null;
        }

        @Override
        public void setFocusMode(boolean active) {}

        @Override
        public boolean consumeKey(int key, View view) {
            if (D2LaunchActivity.this.characterPanel != null && key != 6) {
                if (key == 9 || key == 10 || key == 7 || key == 8) {
                    D2LaunchActivity.this.characterPanel.selectDefault();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Gives focus to the prompt's yes button and lets every key pass through unhandled.
     */
    private final KeyNavigator.FocusHost telemetryTarget = new KeyNavigator.FocusHost() {
        @Override
        public View getFocusedView() {
            return D2LaunchActivity.this.telemetryPanel != null ? D2LaunchActivity.this.telemetryPanel.getYesButton() : null;
        }

        @Override
        public void setFocusMode(boolean active) {}

        @Override
        public boolean consumeKey(int key, View view) {
            return false;
        }
    };

    /**
     * Delegates focus and keys to the start page. Focus mode switches the page's hints on and off,
     * and every key goes unhandled while no page exists.
     */
    private final KeyNavigator.FocusHost startPageTarget = new KeyNavigator.FocusHost() {
        @Override
        public View getFocusedView() {
            return D2LaunchActivity.this.startPage != null ? D2LaunchActivity.this.startPage.findFirstSelectedItem() : null;
        }

        @Override
        public void setFocusMode(boolean active) {
            if (D2LaunchActivity.this.startPage != null) {
                D2LaunchActivity.this.startPage.setHintsEnabled(active);
            }
        }

        @Override
        public boolean consumeKey(int key, View view) {
            return D2LaunchActivity.this.startPage != null && D2LaunchActivity.this.startPage.handleKey(key, view);
        }
    };

    /**
     * Adapter that lets a plain Runnable serve as a dialog click listener; the dialog and button
     * arguments are ignored.
     */
    private static void runOnClick(Runnable action, DialogInterface dialog, int which) {
        action.run();
    }

    // "yyyyMMdd_HHmmss" becomes "dd.MM. HH:mm"
    private static String formatTimestamp(String stamp) {
        // Only a 15-character stamp is reformatted. Anything else, including null (which becomes
        // "null"), is returned as it is. Characters 6–7 become the day, 4–5 the month, 9–10 the
        // hour and 11–12 the minute, and the seconds are dropped.
        if (stamp == null || stamp.length() != 15) return String.valueOf(stamp);

        return stamp.substring(6, 8) + "." + stamp.substring(4, 6) + ". "
            + stamp.substring(9, 11) + ":" + stamp.substring(11, 13);
    }

    /**
     * Null when no game folder resolves; the character actions then post the busy message instead
     * of running.
     */
    private File findSaveDir() {
        File gameDir = GameDirs.resolveGameDir(this);
        return gameDir != null ? StoragePaths.getCharacterDir(this, gameDir) : null;
    }

    private void clearDialogRef(DialogInterface dialog) {
        this.updateDialog = null;
    }

    /**
     * gameDir is the prepared run folder and originalDir the user's folder, as prepareLaunch
     * passes them. The install path written to the registry points to the run folder. The save
     * path points to the mod's save folder, or otherwise to the original folder.
     */
    private void writeGameRegistry(File gameDir, File originalDir, ModIds.ModEntry mod) {
        String installPath = RuntimeInstaller.toWindowsPath(this, gameDir);
        String originalPath = RuntimeInstaller.toWindowsPath(this, originalDir);
        File prefixDir = RuntimeInstaller.getWinePrefixDir(this);
        // Each editor sits in try-with-resources, so it is closed even when a write throws.
        try (WineRegistryEditor editor = new WineRegistryEditor(new File(prefixDir, "user.reg"))) {
            editor.setCreateKeyIfNotExist(true);
            editor.setStringValue("Software\\Blizzard Entertainment\\Diablo II", "InstallPath", installPath + "\\");
            // With a mod, its save folder is created if missing before its path is written.
            // Without one, the path is the original folder plus "save\", with a backslash added
            // only when the path lacks one.
            if (mod != null) {
                if (!mod.saveDir().isDirectory()) {
                    mod.saveDir().mkdirs();
                }
                editor.setStringValue("Software\\Blizzard Entertainment\\Diablo II", "Save Path",
                        RuntimeInstaller.toWindowsPath(this, mod.saveDir()) + "\\");
            } else {
                editor.setStringValue("Software\\Blizzard Entertainment\\Diablo II", "Save Path",
                        originalPath + (originalPath.endsWith("\\") ? "" : "\\") + "save\\");
            }
            // Render is written only when no value exists, so a choice already stored stays; Mini
            // Panel, by contrast, is set to 1 on every start.
            if (editor.getStringValue("Software\\Blizzard Entertainment\\Diablo II\\VideoConfig", "Render") == null) {
                editor.setDwordValue("Software\\Blizzard Entertainment\\Diablo II\\VideoConfig", "Render", 0);
            }
            editor.setDwordValue("Software\\Blizzard Entertainment\\Diablo II", "Mini Panel", 1);
        }
        // system.reg receives the install path under both the Wow6432Node key and the plain key.
        try (WineRegistryEditor editor = new WineRegistryEditor(new File(prefixDir, "system.reg"))) {
            editor.setCreateKeyIfNotExist(true);
            editor.setStringValue("Software\\Wow6432Node\\Blizzard Entertainment\\Diablo II", "InstallPath", installPath + "\\");
            editor.setStringValue("Software\\Blizzard Entertainment\\Diablo II", "InstallPath", installPath + "\\");
        }
    }

    /**
     * The frame's pixels are read as ARGB ints, one per pixel, width × height in all.
     */
    private static Bitmap toBitmap(Archive.Dc6Frame frame) {
        return Bitmap.createBitmap(frame.pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Main thread only. The status is mirrored into the start page's filter whenever a page
     * exists.
     */
    private void setStatus(String summary) {
        this.statusText.setText(summary);
        LibraryView page = this.startPage;
        if (page != null) page.setFilter(summary);
    }

    /**
     * Builds the fallback screen from top to bottom, so the order of addView is the order on
     * screen. It is kept in fallbackView, so leaveStartPage and resetStartPage can switch back to
     * it. Buttons are made through addButton, so each one ends up in entries.
     */
    private void buildLayout() {
        int pad = dp(24);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(-15791095);

        TextView title = new TextView(this);
        title.setText("Diablo II");
        title.setTextSize(26.0F);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(-3689609);
        root.addView(title);

        statusText = new TextView(this);
        statusText.setPadding(0, dp(12), 0, dp(12));
        statusText.setTextColor(-2961722);
        statusText.setText(2131690407);
        root.addView(statusText, matchWidthParams());

        buildInstallPanel(root);
        buildFolderRow(root);
        buildRepairPanel(root);

        listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setVisibility(View.GONE);
        root.addView(listLayout, matchWidthParams());

        playButton = addPrimaryButton(getString(2131690405), this::onPlayClicked);
        root.addView(playButton, matchWidthParams());
        addModCard(root);
        root.addView(addButton(SLOT_CALM, getString(2131691006), this::openSettings), matchWidthParams());

        TextView note = new TextView(this);
        note.setText(2131689499);
        note.setTextSize(12.0F);
        note.setPadding(0, dp(16), 0, 0);
        ThemeStyler.styleMuted(note);
        root.addView(note, matchWidthParams());

        TextView licenses = new TextView(this);
        licenses.setText(2131690410);
        licenses.setTextSize(12.0F);
        licenses.setPadding(0, dp(6), 0, dp(6));
        licenses.setTextColor(-3689609);
        licenses.setOnClickListener(this::openLicenses);
        root.addView(licenses, matchWidthParams());

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(-15791095);
        scroll.addView(root);
        fallbackView = scroll;
        setContentView(scroll);
    }

    /**
     * Registers each slot in entries, so the theme can reach it later through refreshCallbacks.
     */
    private ActionSlot addButton(int kind, String label, Runnable action) {
        ActionSlot slot = new ActionSlot(this, kind, label, action);
        entries.add(slot);
        return slot;
    }

    private void showToast(StringBuilder toast) {
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
    }

    private ActionSlot addPrimaryButton(String label, Runnable action) {
        return addButton(SLOT_ACCENT, label, action);
    }

    /** A character task is done: show its message and build the start page again. */
    private void onComposeDone(String message) {
        this.busy = false;
        if (isFinishing() || isDestroyed()) return;

        // The message is also kept in pendingStatus, because restartStartPage below drops the
        // current page and the rebuilt one takes the message when it attaches.
        this.statusText.setText(message);
        this.pendingStatus = message;

        restartStartPage();
    }

    /**
     * Without the storage permission it asks first and returns; onRequestPermissionsResult calls
     * it again once access is granted. If no app handles the folder picker, a status is posted
     * instead.
     */
    private void requestFolderAccess() {
        if (this.busy) return;

        if (!hasStoragePermission()) {
            this.permissionRequested = true; // Folder picker opens again once access is granted
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_REQUEST);
            return;
        }

        try {
            startActivityForResult(GameDirs.createOpenTreeIntent(), FOLDER_PICK_REQUEST);
        } catch (ActivityNotFoundException exception) {
            postStatus(getString(2131689903));
        }
    }

    /**
     * Runs on the executor. The task runs only when the D2SaveFiles slot is free and the "delete"
     * folder lock on the save folder's parent is neither held nor beatOnly; otherwise the busy
     * message is returned. The result always goes back through onComposeDone, which also clears
     * busy.
     */
    private void runCharacterTask(File saveDir, IoTask task) {
        File parent = saveDir.getParentFile();
        String message;
        if (!D2SaveFiles.tryAcquire()) {
            message = getString(2131689750);
        } else {
            // A save folder without a parent uses the ready-made unlocked status, and no unlock
            // follows for it.
            FolderLock.LockStatus lock = parent != null
                    ? FolderLock.acquire(getPackageName(), D2SettingsActivity.appName(this), parent, "delete")
                    : FolderLock.unlocked;
            try {
                message = !lock.held && !lock.beatOnly ? task.run() : getString(2131689750);
            } catch (IOException | RuntimeException e) {
                DebugLog.log("delete character: " + e);
                message = getString(2131689752);
            } finally {
                // The folder is unlocked only under the same condition that let the task run. The
                // D2SaveFiles slot is released on every path after a successful tryAcquire.
                if (!lock.held && !lock.beatOnly && parent != null) {
                    FolderLock.unlock(parent);
                }
                D2SaveFiles.release();
            }
        }
        // message is assigned on several branches, so the posted lambda needs this final copy.
        String result = message;
        mainHandler.post(() -> onComposeDone(result));
    }

    /**
     * All matching keys are removed through one editor and one apply. Iterating getAll() while
     * editing is fine, because the editor changes nothing until apply.
     */
    private static void removeMatchingPrefs(SharedPreferences prefs, int classId, String baseName) {
        SharedPreferences.Editor editor = prefs.edit();

        for (String key : prefs.getAll().keySet()) {
            if (SessionModel.isKnownSettingsFile(key, classId, baseName)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Accepting stores the modified folder as accepted and runs checkAndStart again, which then
     * gets past the MODIFIED gate.
     */
    private void showFolderRecover(GameInstallValidator.ValidationResult check) {
        showDialog(getString(2131689900), GameDirs.describeStatus(this, check), getString(2131689922),
                () -> applyRepair(check));
    }

    private void openNews() {
        startActivity(new Intent(this, D2NewsActivity.class));
    }

    /**
     * Falls back to the file name when the character name is empty. While busy, or with no save
     * folder, only the busy message is posted.
     */
    private void deleteCharacter(SaveFiles.SaveInfo info) {
        final File saveFolder = findSaveDir();
        if (!this.busy && saveFolder != null) {
            final String name = info.charName.isEmpty() ? info.fileName : info.charName;
            runPrepared(saveFolder, () -> deleteCharacterFiles(saveFolder, info, name));
            return;
        }
        postStatus(getString(2131689750));
    }

    /**
     * Undoes what preparation held: the start gate and every folder lock. It then re-enables play
     * and clears the status, so the user can try again.
     */
    private void cancelStart() {
        LaunchGate.releaseStart();
        FolderLock.releaseAll();
        Log.i("D2Launch", "start cancelled after the kept-on note: game not started");
        busy = false;
        if (playButton != null) playButton.setEnabled(true);
        postStatus("");
    }

    /**
     * Two checks, each remembered once it passes. Returning false stops checkAndStart; the accept
     * button of a shown dialog runs checkAndStart again through showConfirm.
     */
    private boolean checkDevice() {
        if (deviceChecked && storageChecked) return true;

        SharedPreferences prefs = getSharedPreferences("d2launch", MODE_PRIVATE);
        int version = versionCode();
        DeviceInfo device = DeviceInfo.create();

        if (!deviceChecked) {
            // A new app version checks the device once again.
            if (prefs.getInt("deviceCheckOk", -1) == version) {
                deviceChecked = true;
            } else {
                // The GL probe runs only if it has not run yet. The device description is logged
                // before the result is judged.
                if (!device.isProbed()) device.probeGl();
                GpuSupportChecker.GpuSupportResult support = device.toProfile();
                DebugLog.log(device.describe());
                String gpuName = device.getRenderer() != null ? device.getRenderer() : getString(2131689771);
                // SUPPORTED stores the version, so later starts skip the probe.
                if (support.level == GpuSupportChecker.SupportLevel.SUPPORTED) {
                    prefs.edit().putInt("deviceCheckOk", version).apply();
                    deviceChecked = true;
                } else {
                    // Any level other than SUPPORTED and UNTESTED blocks the start with a help
                    // dialog. This result is not remembered, so it shows again on every try. The
                    // reason picks the text, and the generic text names the manufacturer, model
                    // and GPU.
                    if (support.level != GpuSupportChecker.SupportLevel.UNTESTED) {
                        String text;
                        if (support.reason == GpuSupportChecker.SupportReason.ABI) {
                            text = getString(2131689775);
                        } else if (support.reason == GpuSupportChecker.SupportReason.PAGES) {
                            text = getString(2131689777);
                        } else {
                            text = getString(2131689776, Build.MANUFACTURER, Build.MODEL, gpuName);
                        }
                        showDialog(getString(2131689778), text, getString(2131689965), this::openDeviceHelp);
                        postStatus(getString(2131689778));
                        return false;
                    }
                    // An UNTESTED GPU is confirmed once per version. saveUntestedOk stores the
                    // version and sets deviceChecked.
                    if (prefs.getInt("deviceCheckUntestedOk", -1) != version) {
                        String title = getString(2131689780);
                        String text = device.getRenderer() != null ? getString(2131689779, gpuName) : getString(2131689781);
                        showConfirm(title, text, () -> saveUntestedOk(prefs, version));
                        return false;
                    }
                    deviceChecked = true;
                }
            }
        }

        if (!storageChecked) {
            // The prompt comes only when the runtime is not installed yet and the free space is
            // known (not negative) and under 1 GiB. For example, 500 MiB free with no runtime
            // shows the dialog, and accepting calls markStorageOk and then checkAndStart. A
            // negative reading skips the prompt.
            long freeSpace = DeviceInfo.availableBytes(getFilesDir());
            if (!RuntimeInstaller.isRuntimeInstalled(this)
                    && freeSpace >= 0L && freeSpace < ONE_GIB) {
                String freeText = Formatter.formatShortFileSize(this, Math.max(0L, freeSpace));
                showConfirm(getString(2131689773), getString(2131689772, freeText), this::markStorageOk);
                return false;
            }
            storageChecked = true;
        }
        return true;
    }

    /**
     * The launch gate is held before the game activity starts, and the launcher finishes right
     * after.
     */
    private void launchAndFinish(Intent intent) {
        LaunchGate.holdLaunchGate();
        startActivity(intent);
        finish();
    }

    /**
     * Converts dp to pixels with rounding; for example, dp(24) at density 2.0 gives 48.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Maps a refusing launch state to its status text, with a default for every other state.
     * GAME_RUNNING and GAME_HANDED_OVER never get here, because checkAndStart handles them first.
     */
    private static int blockedStateMessage(LaunchGate.LaunchStatus state) {
        switch (state) {
            case IMPORT_RUNNING:
                return 2131690392;
            case INSTALL_SETUP:
                return 2131690399;
            case INSTALL_RUNNING:
                return 2131690398;
            default:
                return 2131690380;
        }
    }

    /**
     * The picker answers before onResume, so the dialog is deferred with whenReady (to the rebuilt
     * launcher when the folder's game language changes the app language).
     */
    private void handleFolderPick(Intent data) {
        File gameDir = GameDirs.getDirFromIntent(data);

        // No folder in the answer: the reason is posted, and the folder dialog offers to open the
        // picker again.
        if (gameDir == null) {
            postStatus(getString(2131689902));
            whenReady(a -> FolderDialog.showFolderDialog(a, null, null, null, a::requestFolderAccess));
            return;
        }

        // The stored path is read before selectGameDir replaces it, so the dialog can compare the
        // old folder with the new one.
        String previousPath = GameDirs.getGameDir(this);
        GameInstallValidator.ValidationResult dirCheck = GameDirs.selectGameDir(this, gameDir);
        whenReady(a -> FolderDialog.showFolderDialog(a, gameDir, dirCheck, previousPath, a::requestFolderAccess));

        // When no folder is stored after the selection, only the reason is shown and nothing else
        // changes.
        if (GameDirs.getGameDir(this) == null) {
            postStatus(GameDirs.describeStatus(this, dirCheck));
            return;
        }

        // Only a folder that is OK or MODIFIED updates the screen and rebuilds the start page.
        boolean ready = dirCheck.status == GameInstallValidator.ValidationStatus.OK || dirCheck.status == GameInstallValidator.ValidationStatus.MODIFIED;
        if (!ready) return;

        setInstallVisible(false);
        setRepairVisible(!ready);
        setPathText(dirCheck.dir, dirCheck);
        postStatus(GameDirs.describeStatus(this, dirCheck));

        // The theme is loaded again for the new folder; once it is loaded, refreshCallbacks hands
        // it to every slot.
        ThemeCache.ensureLoaded(this, this::refreshCallbacks);
        // The characters of the new folder are listed; a launcher rebuilt for the folder's
        // language checks the folder itself.
        if (!needsRebuild()) restartStartPage();
    }

    private void scanCharacters(boolean fromResume) {
        // Without full access nothing is scanned, and the launcher waits through
        // waitForFolderAccess instead. Otherwise the scan runs on its own thread, and fromResume
        // travels with it to onCharactersLoaded.
        if (!LaunchSettings.hasFullAccess(this)) {
            waitForFolderAccess();
            return;
        }
        new Thread(() -> loadCharacters(fromResume), "CharacterScan").start();
    }

    private boolean hasStoragePermission() {
        // Only the write permission is checked, and startup and the folder button rely on this
        // answer.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void loadStartPage(final List items) {
        // At most one page or one build at a time. The generation is taken at request time, so a
        // later restartStartPage makes this build's results stale.
        if (this.startPage != null || this.startPageLoading) return;
        this.startPageLoading = true;

        final int generation = this.startGeneration;
        new Thread(() -> buildStartPage(items, generation), "StartPage").start();
    }

    private void waitForFolderAccess() {
        // The start page is reset first. While busy nothing more happens. With no folder stored, a
        // start is scheduled, and checkAndStart then shows the missing-folder screen. Otherwise
        // the waiting status is shown, and startWaiting lets onResume rebuild the page once access
        // arrives.
        resetStartPage();
        if (this.busy) return;
        if (GameDirs.getGameDir(this) == null) {
            scheduleStart();
            return;
        }

        this.statusText.setText(2131690391);
        this.startWaiting = true;
    }

    private void refreshCallbacks() {
        ThemeCache theme = ThemeCache.getInstance();

        // Nothing happens when the theme is not loaded yet or the activity is already destroyed.
        if (theme != null && !isDestroyed()) {
            for (ActionSlot slot : entries) {
                slot.setSource(theme);
            }
        }
    }

    private void showKeptNotice(String message, Intent intent) {
        // While closing, the start is cancelled instead of asking.
        if (!exiting && !isFinishing() && !isDestroyed()) {
            DebugLog.log("kept on before the start, window shown");
            // The one-element array lets the button and dismiss callbacks refer to the dialog,
            // which exists only after they are created.
            AlertDialog[] ref = {null};
            AlertDialog dialog = showDialog(getString(2131690400), message, getString(2131690405),
                    () -> onKeptStart(ref, intent));
            ref[0] = dialog;
            keptDialog = dialog;
            // Not cancelable, so only the buttons end it: the accept button starts the game, and
            // the other one dismisses it, which cancels the start in onKeptDismiss.
            dialog.setCancelable(false);
            ref[0].setOnDismissListener(d -> onKeptDismiss(ref, d));
            return;
        }
        cancelStart();
    }

    private static LinearLayout.LayoutParams matchWidthParams() {
        return new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
    }

    private void openInstall() {
        // Ignored while a start or a character task is being prepared.
        if (!busy) {
            startActivity(new Intent(this, D2InstallActivity.class));
        }
    }

    private static String savePathOf(ModIds.ModEntry currentMod) {
        // "" stands for no mod. onResume compares this value with lastSavePath to notice that
        // another mod was chosen.
        return currentMod == null ? "" : currentMod.modId;
    }

    private void openInstallAgain() {
        // Ignored while busy, like openInstall.
        if (!busy) {
            startActivity(new Intent(this, D2InstallActivity.class));
        }
    }

    private void resetStartPage() {
        // Clears "startPageShown", so the next onCreate skips the black placeholder.
        getSharedPreferences("d2launch", MODE_PRIVATE).edit().putBoolean("startPageShown", false).apply();

        // A start that waited for the page to stay away is scheduled now, unless busy.
        if (this.pendingStartPage && this.startPage == null) {
            this.pendingStartPage = false;
            if (!this.busy) scheduleStart();
        }

        // If the black placeholder is still up and no page came, the fallback view returns. The
        // page is also marked removed, so a late build result is not attached over it.
        if (this.blackScreenShown && this.startPage == null && !isFinishing() && !isDestroyed()) {
            this.blackScreenShown = false;
            this.startPageRemoved = true;
            setContentView(this.fallbackView);
        }
    }

    private void runThenRefresh(Runnable action) {
        // After a confirm dialog's action, the whole chain of checks runs again from the start.
        action.run();
        checkAndStart();
    }

    private void onNotifyResult(Intent data) {
        // busy was set by askNotifications when it opened the screen.
        this.busy = false;
        boolean asked = data != null && data.getBooleanExtra("d2_notify_asked", false);
        // Once notifications are on, or the screen reports it did not ask, "notificationsAsked" is
        // stored and the question never comes back.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled() || !asked) {
            getSharedPreferences("d2launch", MODE_PRIVATE).edit().putBoolean("notificationsAsked", true).apply();
        } else {
            // Trace: the first and second refusals ask again, and the third resets the count to 0,
            // shows the status and does not start. If the screen cannot open again, the start goes
            // on.
            this.notifyAttempts++;
            if (this.notifyAttempts >= 3) {
                this.notifyAttempts = 0;
                postStatus(getString(2131690404));
                return;
            }
            if (askNotifications()) return;
        }
        checkAndStart();
    }

    private void onPlayClicked() {
        // A plain start: any target from an earlier character pick is dropped.
        pendingLaunch = null;
        checkAndStart();
    }

    private void openUrl(UpdateUtils.ReleaseInfo info) {
        // Any failure to open the link, such as no app to view it, ends in a status message.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
        } catch (Exception e) {
            postStatus(getString(2131691116));
        }
    }

    private void openSettings() {
        startActivity(new Intent(this, D2SettingsActivity.class));
    }

    private void postHeroFrames(int generation, String name, LibraryView.FrameSet frames) {
        // The frames are applied on the main thread, and only if the build that made them is still
        // current.
        mainHandler.post(() -> applyHeroFrames(generation, name, frames));
    }

    private void openLicenses(View v) {
        startActivity(new Intent(this, D2LicensesActivity.class));
    }

    private void checkAndStart() {
        // Nothing runs while busy, closing or finishing. Each gate below that fails leaves the
        // start page, if that is needed, and posts its reason. Only after all gates pass is busy
        // set and preparation queued.
        if (this.busy || this.exiting || isFinishing() || isDestroyed()) return;

        // askNotifications returns true once its screen opened, and onNotifyResult resumes here
        // later.
        if (askNotifications()) return;
        if (!checkDevice()) return;

        File gameDir = GameDirs.resolveGameDir(this);
        // No folder resolves: the page goes away, and the install panel or the missing-folder text
        // appears.
        if (gameDir == null) {
            leaveStartPage();
            showFolderMissing();
            return;
        }

        setInstallVisible(false);
        GameInstallValidator.ValidationResult check = GameDirs.checkGameDir(this, gameDir);
        setPathText(check.dir, check);
        // A pending or interrupted install opens the installer instead of the game.
        if (isInstallPending(gameDir, check)) {
            showInstall(true);
            return;
        }
        // A MODIFIED folder must be accepted once through the recover dialog; applyRepair stores
        // that acceptance.
        if (check.status == GameInstallValidator.ValidationStatus.MODIFIED && !GameDirs.isAccepted(this, check)) {
            leaveStartPage();
            postStatus(GameDirs.describeStatus(this, check));
            showFolderRecover(check);
            return;
        }

        boolean ready = check.status == GameInstallValidator.ValidationStatus.OK || check.status == GameInstallValidator.ValidationStatus.MODIFIED;

        setRepairVisible(!ready);

        if (!ready) {
            leaveStartPage();
            postStatus(GameDirs.describeStatus(this, check));
            return;
        }

        File checkedDir = check.dir;

        // No runtime version and no glide asset each block the start with their own message.
        if (RuntimeInstaller.getRuntimeVersion(this) == null) {
            leaveStartPage();
            postStatus(getString(2131690402));
            return;
        }

        if (!GameFolderSetup.hasGlide3xAsset(this)) {
            leaveStartPage();
            postStatus(getString(2131690401));
            return;
        }

        // A null state means nothing blocks the start; each non-null state is logged.
        LaunchGate.LaunchStatus state = LaunchGate.resolveLaunchState(GuestProcessManager.isRunning());

        if (state != null) {
            Log.i("D2Launch", "launcher refused: " + state);
        }

        // A game that is already running is brought to the front instead of being started twice.
        if (state == LaunchGate.LaunchStatus.GAME_RUNNING) {
            launchGame(false);
            return;
        }

        if (state == LaunchGate.LaunchStatus.GAME_HANDED_OVER) {
            finish();
            return;
        }

        if (state != null) {
            postStatus(getString(blockedStateMessage(state)));
            return;
        }

        busy = true;
        playButton.setEnabled(false);

        // The target and the resolution are captured on the main thread, because pendingLaunch can
        // change before the executor runs.
        final DirectStartFiles.Target pick = pendingLaunch;
        final String resolution = RuntimeInstaller.getScreenResolution(this);
        executor.execute(() -> prepareLaunch(checkedDir, resolution, pick));
    }

    private void applyRepair(GameInstallValidator.ValidationResult check) {
        // Stores the acceptance first, so that the repeated checkAndStart passes the MODIFIED
        // gate.
        GameDirs.saveAccepted(this, check);
        checkAndStart();
    }

    private void purgeCharacter(File saveDir, File file, SaveFiles.SaveInfo info) throws IOException {
        // Moves the file into "D2Android/Sicherungen" under Downloads and logs the new name. With
        // no character info, nothing more happens.
        File moved = SessionModel.moveToDeleted(file,
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "D2Android/Sicherungen"));
        DebugLog.log("character purged: " + file.getName() + " -> " + moved.getName());
        if (info == null) {
            return;
        }
        // Another file still holds this character, its settings stay.
        if (SaveFiles.findSaveFile(saveDir, info.fileName) != null) {
            return;
        }
        String name = info.charName.isEmpty() ? info.fileName : info.charName;
        removeMatchingPrefs(getSharedPreferences("d2overlay", MODE_PRIVATE), info.classId, name);
        removeMatchingPrefs(getSharedPreferences("d2launch", MODE_PRIVATE), info.classId, name);
    }

    private String deleteCharacterFiles(File saveDir, SaveFiles.SaveInfo info, String name) throws IOException {
        // Runs on the executor. An unfinished import is recovered and the saves rescanned first;
        // if that fails, an IOException stops the delete.
        checkImportDone(saveDir);
        File moved = SessionModel.deleteCharacter(saveDir, info.fileName, System.currentTimeMillis());
        DebugLog.log("character deleted: " + info.fileName + " -> " + moved.getName());
        return getString(2131689755, name);
    }

    private void purgeSavedCharacter(final SessionModel.CharacterEntry entry) {
        // Long-click on a deleted entry: it is moved out of the recent list for good. This is
        // refused while busy or without a save folder.
        final File saveFolder = findSaveDir();
        if (!this.busy && saveFolder != null) {
            final String name = entry.info.charName.isEmpty() ? entry.info.fileName : entry.info.charName;
            runPrepared(saveFolder, () -> purgeEntry(saveFolder, entry, name));
            return;
        }
        postStatus(getString(2131689750));
    }

    private void saveUntestedOk(SharedPreferences prefs, int version) {
        // Accepted for this version only, so a new version asks again.
        prefs.edit().putInt("deviceCheckUntestedOk", version).apply();
        deviceChecked = true;
    }

    private static void checkImportDone(File saveDir) throws IOException {
        // A false answer from recoverImport aborts with an IOException, which runCharacterTask
        // turns into the failure message.
        if (!D2SaveFiles.recoverImport(saveDir)) throw new IOException("import unfinished");

        SaveRepairer.scanSaves(saveDir);
    }

    private void runScheduledStart() {
        // The flag is cleared first, so onBackPressed and getControllerTarget no longer treat a
        // start as pending.
        this.startScheduled = false;
        checkAndStart();
    }

    private void openDeviceHelp() {
        Diagnostics.startDiagnoseThread(this);
    }

    /**
     * Drops the current page and increments startGeneration, so all results still coming from
     * older builds are ignored. A black view stays until the new page attaches or onStartTimeout
     * fires after 8 s. With no folder, resetStartPage brings the fallback back at once. The folder
     * check then restarts the whole chain.
     */
    private void restartStartPage() {
        DebugLog.log("start page: the game folder or the mod changed, " + PathUtils.shortenPath(startPageGameDir) + " -> "
                + PathUtils.shortenPath(GameDirs.getGameDir(this)) + ", built again");
        startGeneration++;
        LibraryView page = this.startPage;
        if (page != null) {
            page.setScrolling(false);
        }
        this.startPage = null;
        startPageLoading = false;
        startPageGameDir = null;
        startPageRemoved = false;
        blackScreenShown = true;
        if (GameDirs.resolveGameDir(this) == null) {
            resetStartPage();
        } else {
            View black = new FrameLayout(this);
            black.setBackgroundColor(Color.BLACK);
            setContentView(black);
            mainHandler.postDelayed(this::onStartTimeout, 8000L);
        }
        startFolderCheck();
    }

    private void markStorageOk() {
        storageChecked = true;
    }

    private void restoreSavedCharacter(final SessionModel.CharacterEntry entry) {
        // Click on a deleted entry restores it from its archive; this is refused while busy or
        // without a save folder.
        final File saveFolder = findSaveDir();
        if (!this.busy && saveFolder != null) {
            final String name = entry.info.charName.isEmpty() ? entry.info.fileName : entry.info.charName;
            runPrepared(saveFolder, () -> restoreFile(saveFolder, entry, name));
            return;
        }
        postStatus(getString(2131689750));
    }

    private void scheduleStart() {
        // Nothing is scheduled once the screen is closing.
        if (this.exiting || isFinishing() || isDestroyed()) return;
        // The 300 ms delay leaves time for Back to cancel the start. While it waits, controller
        // keys do not reach the page.
        this.startScheduled = true;
        this.mainHandler.postDelayed(this.startRunnable, 300L);
    }

    private static String shortenStoragePath(String path) {
        // The root is stripped only when the path continues after a slash. For example, with root
        // "/r", "/r/a/b" becomes "a/b", while "/rx/a" stays as it is.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        return path.startsWith(root + "/") ? path.substring(root.length() + 1) : path;
    }

    private void onKeptStart(AlertDialog[] ref, Intent intent) {
        // Only the dialog that is still current may start the game.
        if (keptDialog != ref[0]) return;
        keptDialog = null;
        if (!exiting && !isFinishing()) {
            launchAndFinish(intent);
        } else {
            cancelStart();
        }
    }

    private void showStartPage(LibraryView page, ChoiceScreen.Resources2 preview) {
        // The telemetry prompt comes before the page when the preview resources exist, test mode
        // is off and the prompt is needed; onTelemetry calls this method again afterwards.
        if (preview != null && !testMode && hasTelemetry(getSharedPreferences("d2launch", MODE_PRIVATE).getAll())) {
            setContentView(telemetryPanel = new TelemetryPromptView(this, preview, enabled -> onTelemetry(page, preview, enabled)));
            return;
        }
        setContentView(page);
        // Only with key or controller input does the first item get focus; it is posted, so it
        // runs after the page is attached.
        if (!getWindow().getDecorView().isInTouchMode()) {
            page.post(this::focusStartPage);
        }
    }

    private void onKeptDismiss(AlertDialog[] ref, DialogInterface dialog) {
        // Ignored for a dialog that is no longer current or that has already started the game.
        if (keptDialog != ref[0]) return;
        keptDialog = null;
        cancelStart();
    }

    private void showCharacterList(List list) {
        // Before buildLayout no list exists, and nothing happens.
        LinearLayout layout = listLayout;
        if (layout == null) {
            return;
        }
        // A null list hides the list and restores the plain play label.
        if (list == null) {
            layout.setVisibility(View.GONE);
            playButton.setLabelRes(2131690405);
            return;
        }
        CharacterListView.populate(this, layout, list, this::onCharacterPick);
        listLayout.setVisibility(View.VISIBLE);
        playButton.setLabelRes(2131690406);
        // The initial status text is cleared only if nothing has replaced it yet. The start page
        // is requested in list mode too.
        if (TextUtils.equals(statusText.getText(), getText(2131690407))) {
            statusText.setText("");
        }
        loadStartPage(list);
    }

    private void onInstallPending(boolean openInstaller) {
        // Only while the launcher stays open; the installer opens only when asked, and only the
        // first time.
        if (!isFinishing() && !isDestroyed() && !exiting) {
            // The installer opens by itself only once.
            showInstall(openInstaller && !installOpened);
            if (openInstaller) {
                installOpened = true;
            }
        }
    }

    private void startFolderCheck() {
        // Clears the status and runs the folder check off the main thread.
        statusText.setText("");
        new Thread(() -> checkFolder(), "FolderCheck").start();
    }

    private void onCharactersLoaded(List list, File gameDir, boolean fromResume) {
        // CharacterListView.showAsList decides the mode. In list mode, showCharacterList already
        // requests the page.
        if (isFinishing() || isDestroyed() || exiting) {
            return;
        }
        boolean asList = CharacterListView.showAsList(list);
        showCharacterList(asList ? list : null);
        if (asList) {
            return;
        }
        // pendingStartPage is set to fromResume: after a resume, if the page then fails or is
        // dropped, resetStartPage schedules a start instead. If the page attaches, no automatic
        // start follows.
        if (gameDir != null && !startPageRemoved) {
            this.pendingStartPage = fromResume;
            if (TextUtils.equals(statusText.getText(), getText(2131690407))) {
                statusText.setText("");
            }
            loadStartPage(list);
            return;
        }
        // With no folder, or with the page removed, the fallback stays, and a resume still leads
        // to a scheduled start.
        resetStartPage();
        if (fromResume && !busy) {
            scheduleStart();
        }
    }

    private void setInstallVisible(boolean visible) {
        // The install panel and the normal folder row exclude each other; showing the panel also
        // hides the repair panel.
        int panelVisibility = visible ? View.VISIBLE : View.GONE;
        int otherVisibility = visible ? View.GONE : View.VISIBLE;

        if (folderPanel != null) {
            folderPanel.setVisibility(panelVisibility);
        }
        if (visible) {
            setRepairVisible(false);
        }
        if (pathText != null) {
            pathText.setVisibility(otherVisibility);
        }
        if (folderButton != null) {
            folderButton.setVisibility(otherVisibility);
        }
        if (playButton != null) {
            playButton.setVisibility(otherVisibility);
        }
    }

    private void loadCharacters(boolean fromResume) {
        // Background thread. A pending install goes to onInstallPending, which opens the installer
        // on its own only for a scan that came from resume. With no folder, an empty list is
        // passed on.
        File gameDir = GameDirs.resolveGameDir(this);
        if (gameDir != null && isInstallPending(gameDir, null)) {
            mainHandler.post(() -> onInstallPending(fromResume));
            return;
        }
        List list = gameDir != null ? SaveFiles.listSaves(StoragePaths.getCharacterDir(this, gameDir)) : new ArrayList<>();
        mainHandler.post(() -> onCharactersLoaded(list, gameDir, fromResume));
    }

    private void setPathText(File resolvedDir, GameInstallValidator.ValidationResult check) {
        if (pathText == null) {
            return;
        }
        // Falls back to the stored path when no resolved folder is given. With neither, the text
        // is cleared.
        String path = resolvedDir != null ? resolvedDir.getAbsolutePath() : GameDirs.getGameDir(this);
        if (path == null) {
            pathText.setText("");
            return;
        }
        String text = getString(2131689892, shortenStoragePath(path));
        // A passing check adds a middle-dot suffix with the OK text.
        pathText.setText(check != null && check.isOk() ? text + " \u00b7 " + getString(2131689906) : text);
    }

    private void onStartPageLoaded(int generation, File gameDir, AssetStore portraits, List characters,
            ChoiceScreen.Resources2 preview, List deleted) {
        // Results from an older build are dropped. The folder recorded here is what onResume
        // compares against the stored folder.
        if (generation != startGeneration) {
            return;
        }
        startPageGameDir = gameDir.getAbsolutePath();
        attachStartPage(portraits, characters, preview);
        LibraryView page = this.startPage;
        // Recently deleted characters are shown as preview items on the new page.
        if (page != null) {
            page.setPreviewItems(deleted);
        }
    }

    private void setRepairVisible(boolean visible) {
        // The install button gets the default label on every call; showInstall changes it again
        // afterwards.
        if (installButton != null) {
            installButton.setLabelRes(2131690393);
        }
        if (repairPanel != null) {
            repairPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void onStartPageFailed(int generation) {
        // Only a failure of the current build brings back the fallback view.
        if (generation == startGeneration) {
            resetStartPage();
        }
    }

    private void showInstall(boolean openInstaller) {
        // pendingStartPage is cleared before resetStartPage, so no start is scheduled while the
        // installer is offered.
        pendingStartPage = false;
        leaveStartPage();
        resetStartPage();
        setInstallVisible(false);
        setPathText(null, null);
        setRepairVisible(true);
        if (installButton != null) {
            installButton.setLabelRes(2131690397);
        }
        File gameDir = GameDirs.resolveGameDir(this);
        // The status tells a folder without an installed game apart from every other case.
        postStatus(getString(gameDir != null && !Diablo2Installs.isGameInstalled(gameDir) ? 2131690396 : 2131690395));
        if (openInstaller && !isFinishing() && !isDestroyed()) {
            startActivity(new Intent(this, D2InstallActivity.class));
        }
    }

    // Runs on its own thread: reads portraits, level names and hero animations from the game archive.
    private void buildStartPage(List characters, int generation) {
        File gameDir = GameDirs.resolveGameDir(this);
        // No folder by now: the fallback view comes back, and no archive is opened.
        if (gameDir == null) {
            mainHandler.post(this::resetStartPage);
            return;
        }
        try {
            // The archive stays open through the whole build, including the animation loop, and
            // closes at the end.
            try (Archive archive = new Archive(gameDir)) {
                AssetStore portraits = AssetStore.create(archive);
                try {
                    LevelTable levels = LevelTable.load(archive);
                    for (SaveFiles.SaveInfo info : (List<SaveFiles.SaveInfo>) characters) {
                        String level = SaveResolver.resolveResumeName(this, gameDir, info, info.getValidAct(), levels);
                        if (level != null) {
                            portraits.cache.put(info.fileName, level);
                        }
                    }
                } catch (RuntimeException e) {
                    portraits.cache.clear();
                    DebugLog.log("no level names on the cards: " + e);
                }
                for (SaveFiles.SaveInfo info : (List<SaveFiles.SaveInfo>) characters) {
                    portraits.loadClassButton(info.classId);
                }
                File saveDir = StoragePaths.getCharacterDir(this, gameDir);
                long now = System.currentTimeMillis();
                // Characters deleted longer ago than the limit are purged on every build. A
                // failure for one of them is logged and does not stop the others.
                for (File expired : (List<File>) SessionModel.listExpiredDeleted(saveDir, now)) {
                    try {
                        purgeCharacter(saveDir, expired, SessionModel.readCharacter(expired));
                    } catch (IOException | RuntimeException e) {
                        DebugLog.log("deleted character not moved: " + expired.getName() + " " + e);
                    }
                }
                List deleted = SessionModel.listRecentDeleted(saveDir, now);
                for (SessionModel.CharacterEntry entry : (List<SessionModel.CharacterEntry>) deleted) {
                    portraits.loadClassButton(entry.info.classId);
                }
                Map prefs = getSharedPreferences("d2launch", MODE_PRIVATE).getAll();
                ChoiceScreen.Resources2 preview;
                // The playstyle and telemetry resources are loaded only when the playstyle is
                // unset or the telemetry prompt is due; if loading fails, preview is null and the
                // page skips those screens.
                if (ChoiceScreen.isUnset(prefs) || hasTelemetry(prefs)) {
                    try {
                        preview = new ChoiceScreen.Resources2(portraits, archive);
                    } catch (IOException | RuntimeException e) {
                        DebugLog.log("playstyle choice not loaded: " + e);
                        preview = null;
                    }
                } else {
                    preview = null;
                }
                final ChoiceScreen.Resources2 loadedPreview = preview;
                // The page is posted before any animation work, so it appears right away with
                // still pictures.
                mainHandler.post(() -> onStartPageLoaded(generation, gameDir, portraits, characters, loadedPreview, deleted));

                // Still pictures first, the animations follow one by one.
                Map palettes = HeroRenderer.loadPalettes(archive);
                HeroRenderer.Assets assets = HeroRenderer.loadAssets(archive);
                // The first frame of each class button stands in until the character's own
                // animation is composed.
                for (SaveFiles.SaveInfo info : (List<SaveFiles.SaveInfo>) characters) {
                    Archive.Dc6Frame[] frames = portraits.loadClassButton(info.classId);
                    if (frames != null) {
                        postHeroFrames(generation, info.fileName, new LibraryView.FrameSet(new Bitmap[]{toBitmap(frames[0])}, 0));
                    }
                }
                File characterDir = StoragePaths.getCharacterDir(this, gameDir);
                for (SaveFiles.SaveInfo info : (List<SaveFiles.SaveInfo>) characters) {
                    // Stops as soon as the launcher closes, the page is removed or a newer build
                    // starts.
                    if (isFinishing() || isDestroyed() || startPageRemoved || generation != startGeneration) {
                        break;
                    }
                    try {
                        HeroRenderer.Animation animation = HeroRenderer.compose(
                                Files.readAllBytes(new File(characterDir, info.fileName + ".d2s").toPath()), assets, palettes);
                        if (animation != null) {
                            int[][] frames = animation.frames;
                            if (frames.length == 0) {
                                // An animation without frames is skipped, and the still picture
                                // stays.
                                continue;
                            }
                            int count = frames.length;
                            Bitmap[] bitmaps = new Bitmap[count];
                            for (int i = 0; i < count; i++) {
                                bitmaps[i] = Bitmap.createBitmap(animation.frames[i], animation.width, animation.height, Bitmap.Config.ARGB_8888);
                            }
                            // The frame delay is at least 40 ms; for example, a delay of 20
                            // becomes 40 and one of 60 stays 60.
                            postHeroFrames(generation, info.fileName, new LibraryView.FrameSet(bitmaps, Math.max(40, animation.frameDelay)));
                        }
                    } catch (IOException | RuntimeException e) {
                        DebugLog.log("hero " + info.fileName + " not composed: " + e);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Failing to open or read the archive keeps the launcher's own screen.
            DebugLog.log("start page not loaded, the launcher keeps its app look: " + e);
            mainHandler.post(() -> onStartPageFailed(generation));
        }
    }

    private void showFolderMissing() {
        // With no stored path, the install panel is shown. With a stored path that no longer
        // resolves, the repair panel and a message naming the path are shown.
        String path = GameDirs.getGameDir(this);
        setPathText(null, null);
        if (path == null) {
            setInstallVisible(true);
            statusText.setText("");
            return;
        }
        setInstallVisible(false);
        setRepairVisible(true);
        statusText.setText(getString(2131689891, path));
    }

    private void onStartTimeout() {
        // The 8 s limit only acts while the black view waits and no page has arrived.
        if (this.blackScreenShown && this.startPage == null) resetStartPage();
    }

    private void attachStartPage(AssetStore portraits, List characters, ChoiceScreen.Resources2 preview) {
        // Refused when the page already exists, was removed meanwhile or the launcher is closing.
        if (isFinishing() || isDestroyed() || this.startPage != null || startPageRemoved) {
            return;
        }
        pendingStartPage = false;
        LibraryView page = this.startPage = new LibraryView(this, portraits, characters, new LibraryView.ActionListener() {
            @Override
            public void onItemAction(SaveFiles.SaveInfo info, int index) {
                // While busy, a character pick is ignored; otherwise it becomes a direct-start
                // target.
                if (D2LaunchActivity.this.busy) {
                    return;
                }
                D2LaunchActivity.this.pendingLaunch = new DirectStartFiles.Target(info.fileName, index);
                D2LaunchActivity.this.checkAndStart();
            }

            @Override
            public void onActionButton(int item) {
                D2LaunchActivity.this.openMenuItem(item);
            }

            @Override
            public void onPreviewClick(SessionModel.CharacterEntry entry) {
                D2LaunchActivity.this.restoreSavedCharacter(entry);
            }

            @Override
            public void onItemSelected(SaveFiles.SaveInfo info) {
                D2LaunchActivity.this.deleteCharacter(info);
            }

            @Override
            public void onPreviewLongClick(SessionModel.CharacterEntry entry) {
                D2LaunchActivity.this.purgeSavedCharacter(entry);
            }

            @Override
            public void onItemLongClick(SaveFiles.SaveInfo info) {
                // A long press only shows a toast, and a dead hardcore character gets its own
                // text.
                Toast.makeText(D2LaunchActivity.this,
                        info.getStatus() == SaveFiles.SaveStatus.DEAD_HARDCORE ? 2131690383 : 2131690386,
                        Toast.LENGTH_SHORT).show();
            }
        });

        // A pending update puts a banner on the page, and the banner opens the update dialog.
        UpdateUtils.ReleaseInfo update = this.installedMod;
        if (update != null) {
            page.setBanner(getString(2131691112, update.version), getString(2131691113), this::showUpdateDialog);
        }
        String status = statusText.getText().toString();
        // The update-waiting status is blanked while the banner shows it; a message from a
        // character task takes precedence over both.
        this.startPage.setFilter(update != null && status.equals(getString(2131691118)) ? "" : status);
        String pending = this.pendingStatus;
        if (pending != null) {
            this.startPage.setFilter(pending);
            this.pendingStatus = null;
        }

        // The header and lastSavePath follow the current mod; onResume compares lastSavePath to
        // notice a mod change.
        ModIds.ModEntry mod = StoragePaths.currentMod(this);
        lastSavePath = savePathOf(mod);
        if (mod == null) {
            this.startPage.setHeader(getString(2131691046), getString(2131691047), 0);
        } else {
            this.startPage.setHeader(getString(2131691049, mod.name), getString(2131691048), 2);
        }

        SharedPreferences prefs = getSharedPreferences("d2launch", MODE_PRIVATE);
        // With the playstyle still unset, the chooser is shown first, and onPlaystyleChosen then
        // shows this page.
        if (preview != null && ChoiceScreen.isUnset((Map) prefs.getAll())) {
            LibraryView shown = this.startPage;
            setContentView(characterPanel = new PlaystyleChooser(this, preview, ChoiceScreen.getPreset((Map) prefs.getAll()),
                    choice -> onPlaystyleChosen(shown, preview, choice)));
        } else {
            showStartPage(this.startPage, preview);
        }
        blackScreenShown = false;
        // Recorded, so the next onCreate shows the black view until the page is built.
        prefs.edit().putBoolean("startPageShown", true).apply();
        this.startPage.setScrolling(resumed);
    }

    private void applyHeroFrames(int generation, String name, LibraryView.FrameSet frames) {
        // Frames for a dropped or older page are discarded.
        if (startPage != null && generation == startGeneration) {
            startPage.putStatus(name, frames);
        }
    }

    private void showUpdateDialog() {
        UpdateUtils.ReleaseInfo update = this.installedMod;
        // At most one dialog is open at a time. The view comes without the news button, and its
        // new slots get the theme right away.
        if (update != null && !isFinishing() && updateDialog == null) {
            LinearLayout content = buildModView(update, false);
            content.setPadding(dp(16), dp(16), dp(16), dp(8));
            refreshCallbacks();
            ScrollView scroll = new ScrollView(this);
            scroll.addView(content);
            updateDialog = new AlertDialog.Builder(this).setView(scroll).create();
            updateDialog.setOnDismissListener(this::clearDialogRef);
            updateDialog.show();
            SoundFeedback.installTouchHandler(updateDialog);
            Window window = updateDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(ThemeStyler.createBackground(getResources().getDisplayMetrics().density));
            }
        }
    }

    private void enablePlay() {
        // Called after a refused or failed preparation, so the user can try again.
        busy = false;
        playButton.setEnabled(true);
    }

    private void openMenuItem(int item) {
        // Items 0 and 6 start the game, 0 with the neutral target and 6 with none, and both are
        // refused while busy. Items 1, 2 and 7 open settings, with no extra, with "d2_saves" or
        // with "d2_mods". Item 3 opens the news, and any other number opens the licenses.
        switch (item) {
            case 0:
                if (busy) return;
                pendingLaunch = DirectStartFiles.Target.NEUTRAL;
                checkAndStart();
                break;
            case 1:
                startActivity(new Intent(this, D2SettingsActivity.class));
                break;
            case 2:
                startActivity(new Intent(this, D2SettingsActivity.class).putExtra("d2_saves", true));
                break;
            case 3:
                startActivity(new Intent(this, D2NewsActivity.class));
                break;
            case 6:
                if (busy) return;
                pendingLaunch = null;
                checkAndStart();
                break;
            case 7:
                startActivity(new Intent(this, D2SettingsActivity.class).putExtra("d2_mods", true));
                break;
            default:
                startActivity(new Intent(this, D2LicensesActivity.class));
                break;
        }
    }

    private void onLaunchPrepared(List<String> warnings, Intent intent) {
        // Warnings need confirmation in a blocking dialog, except in test mode, where they only
        // become toasts.
        if (!exiting && !isFinishing()) {
            if (!warnings.isEmpty() && !testMode) {
                showKeptNotice(String.join("\n\n", warnings), intent);
            } else {
                for (String warning : warnings) {
                    Toast.makeText(getApplicationContext(), warning, Toast.LENGTH_LONG).show();
                }
                launchAndFinish(intent);
            }
            return;
        }
        // The launcher closed during preparation, so the gate and the folder locks are given back
        // without starting.
        LaunchGate.releaseStart();
        FolderLock.releaseAll();
        Log.i("D2Launch", "launcher closed during the preparation: game not started");
    }

    private void leaveStartPage() {
        // Stops the page's scrolling and marks it removed, so late build results are not attached
        // again.
        LibraryView page = this.startPage;
        if (page == null) {
            return;
        }
        page.setScrolling(false);
        this.startPage = null;
        startPageRemoved = true;
        setContentView(fallbackView);
    }

    private void buildInstallPanel(LinearLayout root) {
        folderPanel = new LinearLayout(this);
        folderPanel.setOrientation(LinearLayout.VERTICAL);
        folderPanel.setVisibility(View.GONE);

        TextView heading = new TextView(this);
        heading.setText(2131690390);
        heading.setTextSize(18.0F);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setTextColor(-3689609);
        folderPanel.addView(heading, matchWidthParams());

        TextView hint = new TextView(this);
        hint.setText(2131690389);
        hint.setPadding(0, dp(6), 0, dp(10));
        hint.setTextColor(-2961722);
        folderPanel.addView(hint, matchWidthParams());

        folderPanel.addView(addPrimaryButton(getString(2131690393), this::openInstall), matchWidthParams());
        folderPanel.addView(addPrimaryButton(getString(2131689889), this::requestFolderAccess), matchWidthParams());
        root.addView(folderPanel, matchWidthParams());
    }

    private void postStatus(String text) {
        // Callable from any thread; the text is applied on the main thread after the work already
        // queued there.
        mainHandler.post(() -> setStatus(text));
    }

    private void buildFolderRow(LinearLayout root) {
        pathText = new TextView(this);
        ThemeStyler.styleMuted(pathText);
        root.addView(pathText, matchWidthParams());

        folderButton = addButton(SLOT_CALM, getString(2131689889), this::requestFolderAccess);
        root.addView(folderButton, matchWidthParams());
    }

    private void prepareLaunch(File gameDir, String resolution, DirectStartFiles.Target target) {
        // Runs on the executor. The "game" lock on the folder comes first; when someone else holds
        // it, the start gate is released and play is enabled again.
        FolderLock.LockStatus lock = FolderLock.acquire(getPackageName(), D2SettingsActivity.appName(this), gameDir, "game");
        if (lock.held) {
            LaunchGate.releaseStart();
            postStatus(D2SettingsActivity.describeStashState(this, lock, true));
            mainHandler.post(this::enablePlay);
            return;
        }
        try {
            // The runtime is extracted and the prefix installed only when missing, with progress
            // posted as status.
            if (!RuntimeInstaller.isRuntimeInstalled(this)) {
                RuntimeInstaller.extractRuntime(this, this::postStatus);
            }
            if (!RuntimeInstaller.isPrefixReady(this)) {
                RuntimeInstaller.installRuntime(this, this::postStatus);
            }
            postStatus(getString(2131690408));
            ModIds.ModEntry mod = StoragePaths.currentMod(this);
            File saveDir;
            if (mod != null) {
                saveDir = mod.saveDir();
            } else {
                saveDir = D2SaveFiles.findSaveDir(gameDir);
            }
            // A mod adds a lock on its own root. Refusal is thrown as an IOException, so its
            // description reaches the status line through the common catch below.
            if (mod != null) {
                FolderLock.LockStatus modLock = FolderLock.acquire(getPackageName(), D2SettingsActivity.appName(this), mod.root, "mod " + mod.modId);
                if (modLock.held) {
                    throw new IOException(D2SettingsActivity.describeStashState(this, modLock, true));
                }
            }
            if (D2SaveFiles.recoverImport(saveDir)) {
                SaveRepairer.scanSaves(saveDir);
            }
            // Backs up the saves once per game folder before the first start there; a failed
            // backup aborts the start.
            backupOnce(gameDir);
            LocalizedStrings.applyLanguageFromFile(this, gameDir);
            List<String> warnings = new ArrayList<>();
            String driverWarning = DriverNotice.check(this, gameDir, mod);
            if (driverWarning != null) {
                warnings.add(driverWarning);
            }
            String modWarning = ModNotice.check(this, gameDir, mod);
            if (modWarning != null) {
                warnings.add(modWarning);
            }
            // The resolution is scaled to the chosen line count before the config string is built.
            String scaledResolution = GameFolderSetup.buildConfig(
                    LaunchSettings.getSizeForLines(resolution, LaunchSettings.getGameLines(this)), 0);
            File runDir = GameFolderSetup.prepareGameFolder(this, RuntimeInstaller.getDriveCDir(this), gameDir, scaledResolution, mod);
            reportRepairs(SaveRepairer.takePendingResults());
            writeGameRegistry(runDir, gameDir, mod);
            boolean fullAccess = LaunchSettings.hasFullAccess(this);
            String launcherExe = "D2Android.exe";
            // The own launcher exe is used only with full access and when it exists in the run
            // folder; otherwise Game.exe runs.
            boolean useLauncher = fullAccess && new File(runDir, "D2Android.exe").isFile();
            DirectStartFiles.Target direct = null;
            // Only the own launcher can start a character directly.
            if (!useLauncher) {
                target = null;
            }
            try {
                DirectStartFiles.writeMarker(runDir, target);
                direct = target;
            } catch (IOException e) {
                DebugLog.log("direct start marker: " + e.getMessage());
            }
            File playstyleFile = new File(runDir, "d2android-spielweise");
            // With a mod, the "d2android-spielweise" file must be gone, and a failed delete aborts
            // the start. Without a mod, it holds the settings summary.
            if (mod != null) {
                if (playstyleFile.exists() && !playstyleFile.delete()) {
                    throw new IOException("cannot delete " + playstyleFile);
                }
                DebugLog.log("mod " + mod.modId + ": spielweise off");
            } else if (!FileUtils.writeString(playstyleFile, LaunchSettings.getSettingsSummary(this))) {
                DebugLog.log("spielweise file not written");
            }
            InventoryFile.writeMarker(runDir, LaunchSettings.isModOverride(this));
            try {
                SkipIntroMarker.setSkipIntroFlag(runDir, direct != null || LaunchSettings.isSkipIntro(this));
            } catch (IOException e) {
                DebugLog.log("intro marker not set: " + e.getMessage());
            }
            Intent intent = new Intent(this, D2GameActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("d2_dir", RuntimeInstaller.toWindowsPath(this, runDir));
            intent.putExtra("d2_program", useLauncher ? launcherExe : "Game.exe");
            String args = LaunchSettings.buildArgs(this, mod);
            if (!"-3dfx".equals(args)) {
                DebugLog.log("start parameters: " + args);
            }
            intent.putExtra("d2_args", args);
            intent.putExtra("d2_launch", true);
            intent.putExtra("d2_game_dir", gameDir.getPath());
            intent.putExtra("d2_save_dir", saveDir.getPath());
            intent.putExtra("d2_mod_grid", mod == null || mod.isSimple());
            if (direct != null) {
                intent.putExtra("d2_direct", direct.asKey());
            }
            intent.putExtra("d2_log", false);
            intent.putExtra("d2_spieltest", testMode);
            mainHandler.post(() -> onLaunchPrepared(warnings, intent));
        } catch (Exception e) {
            LaunchGate.releaseStart();
            FolderLock.releaseAll();
            Log.e("D2Launch", "preparation failed", e);
            postStatus(getString(2131690388, e.getMessage()));
            mainHandler.post(this::enablePlay);
        }
    }

    private boolean isInstallPending(File dir, GameInstallValidator.ValidationResult check) {
        // Only a folder with a pending-install marker that lies inside Downloads can count as
        // pending.
        if (dir != null && Diablo2Installs.hasPendingInstall(dir)) {
            if (!DecisionRules.isInSaveDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), dir)) {
                return false;
            }
            boolean interrupted = Diablo2Installs.isInstallComplete(dir);
            boolean resumable = D2InstallActivity.hasResumableInstall(this, dir);
            // Neither isInstallComplete nor a resumable install: the install counts as pending.
            // Otherwise shouldRecheck decides, with the given check, or a fresh one, judged by
            // isRepairable.
            if (!interrupted && !resumable) {
                return true;
            }
            return DecisionRules.shouldRecheck(true, isRepairable(check == null ? GameDirs.checkGameDir(this, dir) : check),
                    interrupted, resumable);
        }
        return false;
    }

    private void buildRepairPanel(LinearLayout root) {
        repairPanel = new LinearLayout(this);
        repairPanel.setOrientation(LinearLayout.VERTICAL);
        repairPanel.setVisibility(View.GONE);

        TextView repairLabel = new TextView(this);
        repairLabel.setText(2131690394);
        repairLabel.setTypeface(Typeface.DEFAULT_BOLD);
        repairLabel.setTextColor(-3689609);
        repairLabel.setPadding(0, dp(8), 0, dp(4));
        repairPanel.addView(repairLabel, matchWidthParams());

        installButton = addPrimaryButton(getString(2131690393), this::openInstallAgain);
        repairPanel.addView(installButton, matchWidthParams());
        root.addView(repairPanel, matchWidthParams());
    }

    private String purgeEntry(File saveDir, SessionModel.CharacterEntry entry, String name) throws IOException {
        // Moves the entry's file out for good and returns the message for the status line.
        purgeCharacter(saveDir, entry.file, entry.info);
        return getString(2131689765, name);
    }

    private static String stripExtension(String name) {
        // Only a dot after the first character counts: "a.b.x" becomes "a.b", while ".x" and "ab"
        // stay as they are.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private void addModCard(LinearLayout root) {
        // The pending update is read once, at layout time; hasMod is handed to StartupPlanner in
        // onCreate.
        UpdateUtils.ReleaseInfo update = UpdateChecker.getPendingUpdate(this);
        this.hasMod = update != null;
        this.installedMod = update;
        if (update == null) return;

        LinearLayout card = buildModView(update, true);
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        card.setBackground(ThemeStyler.createBackground(getResources().getDisplayMetrics().density));
        this.modCard = card;

        LinearLayout.LayoutParams params = matchWidthParams();
        params.topMargin = dp(10);
        params.bottomMargin = dp(10);

        root.addView(card, params);
    }

    /**
     * The negative button only closes the dialog. getButton is used only after show, because the
     * buttons exist only then. The window takes 60% of the screen width; for example, 1080 px
     * gives 648.
     */
    private AlertDialog showDialog(String title, CharSequence message, String buttonLabel, Runnable onAccept) {
        int pad = dp(16);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(pad, pad, pad, 0);

        TextView headline = new TextView(this);
        headline.setText(title);
        headline.setTextSize(18.0F);
        ThemeStyler.styleTitle(headline);
        panel.addView(headline);

        TextView info = new TextView(this);
        info.setText(message);
        info.setTextSize(16.0F);
        info.setPadding(0, dp(8), 0, 0);
        ThemeStyler.styleSecondary(info);
        panel.addView(info);

        ScrollView scroll = new ScrollView(this); // Very long texts still fit on screen
        scroll.addView(panel);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(scroll)
                .setPositiveButton(buttonLabel, (d, which) -> runOnClick(onAccept, d, which))
                .setNegativeButton(2131689744, null)
                .create();
        dialog.show();
        SoundFeedback.installTouchHandler(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(ThemeStyler.createBackground(getResources().getDisplayMetrics().density));
            window.setLayout(Math.round(getResources().getDisplayMetrics().widthPixels * 0.6F), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int i = 0; i < 2; i++) {
            TextView buttonView = dialog.getButton(buttons[i]);

            if (buttonView != null) {
                buttonView.setTextColor(-3689609);
            }
        }
        DialogButtons.mergeButtons(dialog, dialog.getButton(DialogInterface.BUTTON_POSITIVE), dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        return dialog;
    }

    // Runs the action now when resumed, else at the next onResume.
    private void whenReady(java.util.function.Consumer<D2LaunchActivity> action) {
        // Only one action is kept: a second deferred call replaces the first before onResume runs.
        if (this.resumed) {
            action.accept(this);
        } else {
            this.pendingResumeAction = action;
        }
    }

    private String restoreFile(File saveDir, SessionModel.CharacterEntry entry, String name) throws IOException {
        // An unfinished import is finished first. A collision ends with the "already exists"
        // message, and every other reason is thrown again.
        checkImportDone(saveDir);
        try {
            SessionModel.restoreFromZip(saveDir, entry.file);
        } catch (SessionModel.BackupException e) {
            if (e.reason != SessionModel.BackupException.BackupReason.COLLISION) {
                throw e;
            }
            return getString(2131689766, name);
        }
        DebugLog.log("character restored: " + entry.file.getName());
        return getString(2131689767, name);
    }

    private static boolean hasTelemetry(Map prefs) {
        // Decides whether the telemetry prompt is due, from the saved answers and whether the
        // server can be reached.
        return TelemetryLayout.needsTelemetryPrompt(Telemetry.canReachServer(), prefs);
    }

    private int versionCode() {
        // Stays 0 when the package lookup fails. The value is stored as the stamp for the device
        // checks.
        int version = 0;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {}
        return version;
    }

    private void onTelemetry(LibraryView page, ChoiceScreen.Resources2 preview, boolean enabled) {
        // A null panel means the answer is already in, so a repeated callback does nothing.
        if (this.telemetryPanel == null) return;

        LaunchSettings.setBool(this, "telemetry", enabled);
        this.telemetryPanel = null;

        if (enabled) Telemetry.setQuiet(this, false);

        // The page is shown only if it is still the current one.
        if (this.startPage == page && !isFinishing() && !isDestroyed()) {
            showStartPage(page, preview);
        }
    }

    private void reportRepairs(List results) {
        // Each result becomes one line; the lines are joined by newlines, logged with ExitReporter
        // and shown in one toast. Any status not listed uses the default text naming the backup
        // folder.
        if (results.isEmpty()) return;

        StringBuilder msg = new StringBuilder();
        for (SaveRepairer.SaveResult outcome : (List<SaveRepairer.SaveResult>) results) {
            String text;
            switch (outcome.status) {
                case STASH_RENAMED:
                    text = getString(2131690706, stripExtension(outcome.character));
                    break;
                case SHARED_STASH_RENAMED:
                    text = getString(2131690705);
                    break;
                case CHARACTER_RESTORED:
                    text = getString(2131690702, outcome.character, formatTimestamp(outcome.source));
                    break;
                case CHARACTER_HARDCORE:
                    text = getString(2131690704, outcome.character, outcome.path);
                    break;
                default:
                    text = getString(2131690703, outcome.character, "D2Android/Sicherungen");
                    break;
            }
            ExitReporter.log("save repair: " + text);
            msg.append(msg.length() > 0 ? "\n" : "");
            msg.append(text);
        }
        // The repairs happened quietly, so they are told in a toast.
        mainHandler.post(() -> showToast(msg));
    }

    private boolean askBattery() {
        SharedPreferences prefs = getSharedPreferences("d2launch", MODE_PRIVATE);
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        // Asks only when the app is not yet exempt and has never asked before. The flag is stored
        // before the screen opens, so a failure is never retried.
        if (power == null || power.isIgnoringBatteryOptimizations(getPackageName())
                || prefs.getBoolean("batteryAsked", false)) {
            return false;
        }
        // The battery exemption is asked only once.
        prefs.edit().putBoolean("batteryAsked", true).apply();
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()));
            // Returns true once the system screen is open, and its answer continues in
            // resumeAfterBattery.
            startActivityForResult(intent, BATTERY_AND_KILL_WARNING_CODE);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void focusStartPage() {
        LibraryView page = this.startPage;
        // Nothing happens when no page or no selected item exists.
        View first = page != null ? page.findFirstSelectedItem() : null;
        if (first != null) first.requestFocus();
    }

    private void launchGame(final boolean saveAndExit) {
        // Brings the running game activity to the front, passes the save-and-exit request on and
        // forwards "d2_nur_gespeichert" from its own intent.
        startActivity(new Intent(this, D2GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("d2_save_and_exit", saveAndExit)
                .putExtra("d2_nur_gespeichert", getIntent().getBooleanExtra("d2_nur_gespeichert", false)));
        finish();
    }

    private boolean askNotifications() {
        // Asks only on Android 13 and later, only while notifications are off, and only until
        // "notificationsAsked" is stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) return false;

        if (getSharedPreferences("d2launch", MODE_PRIVATE).getBoolean("notificationsAsked", false)) return false;
        D2KeepAliveService.recreateChannels(this);
        try {
            // busy stays set while the screen is open; it opens without a transition animation.
            this.busy = true;
            startActivityForResult(new Intent(this, D2NotifyAskActivity.class), NOTIFICATION_WARNING_CODE);
            overridePendingTransition(0, 0);
            return true;
        } catch (RuntimeException e) {
            this.busy = false;
            return false;
        }
    }

    private void onCharacterPick(SaveFiles.SaveInfo info, int index) {
        if (this.busy) {
            return;
        }
        pendingLaunch = new DirectStartFiles.Target(info.fileName, index);
        checkAndStart();
    }

    private void runPrepared(File saveDir, IoTask task) {
        // busy is set on the main thread before queuing; onComposeDone clears it when the task is
        // done.
        busy = true;
        executor.execute(() -> runCharacterTask(saveDir, task));
    }

    private void showConfirm(String title, String message, Runnable onAccept) {
        // The action runs first, then checkAndStart runs again, so an accepted dialog continues
        // the start.
        showDialog(title, message, getString(2131689774), () -> runThenRefresh(onAccept));
    }

    private void onFolderResult(GameInstallValidator.ValidationResult check, File dir) {
        // A result that arrives while busy or closing is ignored.
        if (this.busy || isFinishing()) return;

        if (check != null && isInstallPending(dir, check)) {
            showInstall(false);
            return;
        }

        // The repair panel is shown unless the folder is OK or MODIFIED.
        setRepairVisible(check == null || (check.status != GameInstallValidator.ValidationStatus.OK && check.status != GameInstallValidator.ValidationStatus.MODIFIED));

        if (check == null) {
            showFolderMissing();
            return;
        }

        setInstallVisible(false);
        setPathText(check.dir, check);
        // A passing check clears the status, and any other check shows its description before the
        // characters are scanned.
        statusText.setText(check.isOk() ? "" : GameDirs.describeStatus(this, check));
        scanCharacters(false);
    }

    private LinearLayout buildModView(UpdateUtils.ReleaseInfo info, boolean withNews) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText(getString(2131691112, info.version));
        title.setTextSize(17.0F);
        ThemeStyler.styleTitle(title);
        layout.addView(title);

        // Release notes are shortened by truncateNotes with limit 4; empty notes add no text view.
        String notes = UpdateUtils.truncateNotes(info.body, 4);
        if (!notes.isEmpty()) {
            TextView notesView = new TextView(this);
            notesView.setText(notes);
            notesView.setPadding(0, dp(4), 0, dp(4));
            ThemeStyler.styleSecondary(notesView);
            layout.addView(notesView);
        }

        TextView hint = new TextView(this);
        hint.setText(2131691117);
        hint.setTextSize(12.0F);
        hint.setPadding(0, 0, 0, dp(6));
        ThemeStyler.styleMuted(hint);
        layout.addView(hint);

        layout.addView(addPrimaryButton(getString(2131691114), () -> openUrl(info)), matchWidthParams());
        if (withNews) {
            layout.addView(addButton(SLOT_QUIET, getString(2131690513), this::openNews), matchWidthParams());
        }
        layout.addView(addButton(SLOT_QUIET, getString(2131691115), () -> skipUpdate(info)), matchWidthParams());
        return layout;
    }

    private void resumeAfterBattery() {
        // With no target and outside test mode, the characters are listed from resume; otherwise a
        // start is scheduled directly.
        if (this.pendingLaunch == null && !testMode) {
            scanCharacters(true);
            return;
        }
        resetStartPage();
        scheduleStart();
    }

    private void checkFolder() {
        // Background thread: the folder is resolved and checked, then handed to onFolderResult.
        File gameDir = GameDirs.resolveGameDir(this);
        GameInstallValidator.ValidationResult check = gameDir != null ? GameDirs.checkGameDir(this, gameDir) : null;
        mainHandler.post(() -> onFolderResult(check, gameDir));
    }

    private void skipUpdate(UpdateUtils.ReleaseInfo info) {
        // Marks the release for later, closes the dialog, removes the card and the banner, and
        // clears the status.
        UpdateChecker.markLater(this, info);
        AlertDialog dialog = this.updateDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        this.updateDialog = null;
        View card = this.modCard;
        if (card != null && card.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.modCard.getParent()).removeView(this.modCard);
        }
        this.modCard = null;
        this.hasMod = false;
        this.installedMod = null;
        LibraryView page = this.startPage;
        if (page != null) {
            page.setBanner(null, null, null);
        }
        postStatus("");
    }

    private void backupOnce(File gameDir) throws IOException {
        SharedPreferences prefs = getSharedPreferences("d2launch", MODE_PRIVATE);
        String gameDirPath = gameDir.getAbsolutePath();
        // Backups are remembered per folder path. For example, a first start in folder A backs up
        // and stores {A}; a later folder B backs up again.
        Set<String> backups = new HashSet<>(prefs.getStringSet("backedUpGameDirs", Collections.emptySet()));

        // Older versions only remembered that the first backup was made, for the default folder.
        File oldDefault = GameDirs.findInDownloads("D2Android/Diablo II");
        // Only an older "firstStartBackupDone" flag is left: it counts for the default Downloads
        // folder.
        if (backups.isEmpty() && prefs.getBoolean("firstStartBackupDone", false) && oldDefault != null) {
            backups.add(oldDefault.getAbsolutePath());
        }

        if (backups.contains(gameDirPath)) return;

        try {
            D2SaveFiles.exportBackup(D2SaveFiles.findSaveDir(gameDir), "vor-erstem-Start");
        } catch (IOException e) {
            throw new IOException(getString(2131690382, D2SettingsActivity.describeException(this, e)));
        }

        // The path is recorded only after a successful backup, together with both older flags.
        backups.add(gameDirPath);
        prefs.edit()
                .putBoolean("firstStartBackupDone", true)
                .putBoolean("plugyBackupDone", true)
                .putStringSet("backedUpGameDirs", backups)
                .apply();
    }

    private void onPlaystyleChosen(LibraryView page, ChoiceScreen.Resources2 preview, String choice) {
        LaunchSettings.selectPreset(this, choice);
        // The page is shown only if it is still the current one.
        characterPanel = null;
        if (this.startPage == page && !isFinishing() && !isDestroyed()) {
            showStartPage(page, preview);
        }
    }

    private static boolean isRepairable(GameInstallValidator.ValidationResult check) {
        // OK and MODIFIED count as usable; isInstallPending hands the result to shouldRecheck.
        return check.status == GameInstallValidator.ValidationStatus.OK || check.status == GameInstallValidator.ValidationStatus.MODIFIED;
    }

    @Override
    KeyNavigator.FocusHost getControllerTarget() {
        View playstyle = characterPanel;
        if (playstyle != null && playstyle.getParent() != null) {
            return playstyleTarget;
        }
        View telemetry = this.telemetryPanel;
        if (telemetry != null && telemetry.getParent() != null) {
            return telemetryTarget;
        }
        View page = this.startPage;
        if (page != null && page.getParent() != null && !startScheduled && !busy) {
            return startPageTarget;
        }
        return null;
    }

    @Override
    protected boolean isInputEnabled() {
        // Input is blocked while a start or a task is being prepared.
        return !busy;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BATTERY_AND_KILL_WARNING_CODE) {
            resumeAfterBattery();
        } else if (requestCode == NOTIFICATION_WARNING_CODE) {
            onNotifyResult(data);
        } else if (requestCode == FOLDER_PICK_REQUEST) {
            DebugLog.log("folder picker answered: result " + resultCode + ", "
                    + (data != null && data.getData() != null ? data.getData().getAuthority() : "no folder"));
            // The pick is handled on RESULT_OK, or whenever the answer still carries a folder URI.
            if (resultCode == RESULT_OK || data != null && data.getData() != null) {
                handleFolderPick(data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open context menu is closed first and the Back press ends there.
        View page = this.startPage;
        if (page != null && page.getParent() != null && this.startPage.dismissContextMenu()) {
            return;
        }
        boolean preparing = busy;
        // Nothing pending: ordinary Back. Otherwise the scheduled start is cancelled and the
        // screen finishes; a preparation that is still running sees exiting and gives its locks
        // back.
        if (!startScheduled && !preparing) {
            super.onBackPressed();
            return;
        }
        exiting = true;
        startScheduled = false;
        mainHandler.removeCallbacks(startRunnable);
        if (preparing) {
            Log.i("D2Launch", "Back during the preparation: the game will not start");
        } else {
            Log.i("D2Launch", "Back before the start: game not started");
        }
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved, so a rebuild of this screen does not ask the answered checks again.
        outState.putBoolean("deviceChecked", deviceChecked);
        outState.putBoolean("storageChecked", storageChecked);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The deferred action moves on to the rebuilt instance, which picks it up in onCreate.
        return pendingResumeAction;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        // A game already running takes over at once, with save-and-exit forwarded; a save-and-exit
        // request with no game running just finishes.
        super.onCreate(savedInstanceState);
        pendingResumeAction = (java.util.function.Consumer<D2LaunchActivity>) getLastCustomNonConfigurationInstance();
        if (savedInstanceState != null) {
            // A rebuild (a language change) keeps this screen's answered checks.
            deviceChecked = savedInstanceState.getBoolean("deviceChecked");
            storageChecked = savedInstanceState.getBoolean("storageChecked");
        }
        ThemeCache.ensureLoaded(this, null);
        LaunchSettings.init(this);
        ExitReporter.reportSystemExits(this);
        boolean saveAndExit = getIntent().getBooleanExtra("d2_save_and_exit", false)
                || "at.d2android.action.SAVE_AND_EXIT".equals(getIntent().getAction());
        testMode = com.caltania.d2.Codec.isSpieltestIntent(getIntent());
        if (GuestProcessManager.isRunning()) {
            launchGame(saveAndExit);
            return;
        }
        if (saveAndExit) {
            finish();
            return;
        }
        D2KeepAliveService.recreateChannels(this);
        UpdateChecker.maybeCheckInBackground(this);
        Telemetry.setQuiet(this, testMode);
        boolean showNews = UpdateChecker.isJustUpdated(this);
        thenInstall = StartupPlanner.shouldInstall(getIntent().getBooleanExtra("d2_then_install", false), savedInstanceState != null,
                (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
        // The extra is removed, so a rebuild does not open the installer again.
        getIntent().removeExtra("d2_then_install");
        buildLayout();
        ThemeCache.ensureLoaded(this, this::refreshCallbacks);
        // The start page was shown last time: keep the screen black until it is built again.
        if (getSharedPreferences("d2launch", MODE_PRIVATE).getBoolean("startPageShown", false) && !thenInstall) {
            blackScreenShown = true;
            View black = new FrameLayout(this);
            black.setBackgroundColor(Color.BLACK);
            setContentView(black);
            mainHandler.postDelayed(this::onStartTimeout, 8000L);
        }
        // StartupPlanner picks the steps, and they run in the order it returns them.
        for (StartupPlanner.Step step : StartupPlanner.stepsFor(hasStoragePermission(), savedInstanceState != null, showNews, hasMod)) {
            switch (step) {
                case ASK_STORAGE:
                    postStatus(getString(2131690381));
                    ActivityCompat.requestPermissions(this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            STORAGE_PERMISSION_REQUEST);
                    break;
                case CHECK_FOLDER:
                    startFolderCheck();
                    break;
                case NEWS:
                    startActivity(new Intent(this, D2NewsActivity.class));
                    break;
                case UPDATE_WAITING:
                    postStatus(getString(2131691118));
                    scanCharacters(false);
                    break;
                case LAUNCH:
                    if (thenInstall) {
                        startFolderCheck();
                        break;
                    }
                    if (getIntent().getBooleanExtra("d2_characters", false)) {
                        scanCharacters(false);
                        break;
                    }
                    if (!askBattery()) {
                        resumeAfterBattery();
                    }
                    break;
                default:
                    break;
            }
        }
        // The installer opens only when access already exists; otherwise the permission answer
        // comes first.
        if (thenInstall && hasStoragePermission()) {
            startActivity(new Intent(this, D2InstallActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        // The pending start is cancelled and the kept dialog cleared before it is dismissed, so
        // cancelStart runs once. Shutting down the executor lets work already queued finish.
        mainHandler.removeCallbacks(startRunnable);
        startScheduled = false;
        AlertDialog dialog = this.keptDialog;
        if (dialog != null) {
            this.keptDialog = null;
            dialog.dismiss();
            cancelStart();
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops the page's scrolling while away; onResume starts it again.
        this.resumed = false;
        LibraryView page = this.startPage;
        if (page != null) page.setScrolling(false);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != STORAGE_PERMISSION_REQUEST) {
            return;
        }
        // Granted access reloads the theme. A request from the folder button reopens the picker,
        // and any other request goes on to the battery step. A refusal only shows a status.
        if (hasStoragePermission()) {
            ThemeCache.ensureLoaded(this, this::refreshCallbacks);
            if (permissionRequested) {
                permissionRequested = false;
                requestFolderAccess();
            } else if (!askBattery()) {
                resumeAfterBattery();
            }
        } else {
            postStatus(getString(2131690403));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
        // The deferred action runs first, such as the folder dialog after the picker; a launcher
        // being rebuilt hands it on to the new one.
        java.util.function.Consumer<D2LaunchActivity> action = this.pendingResumeAction;
        // The deferred action runs first, unless a rebuild is due, in which case it is handed on.
        if (action != null && !needsRebuild()) {
            this.pendingResumeAction = null;
            action.accept(this);
        }

        // Game folder changed while away.
        if (!this.busy && PathUtils.isChangedPath(this.startPageGameDir, GameDirs.getGameDir(this), this.startPage != null)) {
            restartStartPage();
        }
        // Another mod was chosen, its saves are shown.
        else if (!this.busy && this.startPage != null && !savePathOf(StoragePaths.currentMod(this)).equals(this.lastSavePath)) {
            restartStartPage();
        } else {
            LibraryView page = this.startPage;
            if (page != null) {
                page.setScrolling(true);
            } else if (this.startWaiting && !this.busy && LaunchSettings.hasFullAccess(this)) {
                this.startWaiting = false;
                if (TextUtils.equals(this.statusText.getText(), getText(2131690391))) {
                    this.statusText.setText("");
                }
                restartStartPage();
            }
        }
    }

    /**
     * A character task for the executor; it returns the message shown afterwards.
     */
    private interface IoTask {
        String run() throws IOException;
    }
}
