/*
 * Builds and runs the game launcher's settings screen in code: a header with the title, audio
 * toggle and (in the bottom row) the start button, a SettingsUi group view whose rows come from
 * buildItem, and a controller hint bar. Settings are read from and written to LaunchSettings as
 * the user taps; rows whose state depends on other settings register a redraw runnable in
 * viewActions, and refreshRows replays them after a change. Long jobs (mod import and removal,
 * save import and sharing, the check before a row is switched off) run on plain threads, take
 * FolderLock and the D2SaveFiles lock, and report back through mainHandler. A folder picker result
 * is held as a pendingResult consumer that survives a configuration change and runs at the next
 * onResume. buildUi rebuilds the whole layout and must reset every view field before the items are
 * built again.
 */
package com.caltania.diablo2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.archive.DebugLog;
import app.archive.InventoryFile;
import app.archive.ThemeStyler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

public class D2SettingsActivity extends BaseActivity {

    @Override
    protected boolean allowsBackground() { return false; }

    /**
     * Static so a rebuilt or new screen still sees a running import; set on the main thread in
     * startModImport and cleared in importMod's finally block on the worker, and pickModArchive
     * refuses a second import while it is set.
     */
    private static volatile boolean importing;
    /**
     * Last status line of the mods group, written from worker threads and from postStatus; static
     * so that buildModsImportSection can show it again after buildUi or in a new instance of the
     * screen.
     */
    private static volatile String statusMessage;
    /**
     * View fields below are filled by buildItem for the current layout and set to null at the
     * start of buildUi, so each stays null when its item is not part of the current build.
     */
    private TextView argsSummaryText;
    private View savesButton, playButton;
    private TextView savesStatusText;
    private TextView gameFolderText;
    private TextView warningText;
    private TextView backgroundText;
    private TextView modsStatusText;
    /**
     * True when ThemeCache had no instance at build time; onCreate then asks ThemeCache to load
     * and call rebuildWithTheme.
     */
    private boolean plainTheme;
    /**
     * Set in onResume and cleared in onPause; onModImported only makes a freshly imported mod the
     * active one while this is true.
     */
    private boolean resumed;
    /**
     * Refreshed on every resume and when the sound toggle changes, so it matches the stored
     * setting.
     */
    private ToggleView audioPanel;
    /**
     * Cached text of the game folder line; null means showGameFolder must read the folder again.
     * The picker and permission results write it directly through setGameFolderLabel.
     */
    private String gameFolderLabel;
    /**
     * Follows setFocusMode; while true, every focus change redraws the hint bar.
     */
    private boolean gamepadActive;
    private ButtonBarRenderer.PreviewView hintBar;
    // true while a background check runs before a row is switched off
    private boolean busy;
    /**
     * Enabled when a picker or permission result has written the folder label; onRestart then
     * keeps that label, and onResume disables it again so it only covers one return to the screen.
     */
    private final PathUtils.ToggleFlag pickerState = new PathUtils.ToggleFlag();
    // Result of the folder picker, run once the screen is resumed again, on the screen in front then
    // (kept across a rebuild)
    private Consumer<D2SettingsActivity> pendingResult;
    /**
     * Worker threads post every view update through this handler onto the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Insertion-ordered, so refreshRows redraws rows in the order buildItem created them; keys are
     * row views, and rows from an older build are dropped once they are detached.
     */
    private final Map<View, Runnable> viewActions = new LinkedHashMap<>();
    /**
     * Last text of the saves status line, kept so a rebuilt layout can show it again.
     */
    private String savesSummary = "";
    /**
     * Root of the SettingsUi group view built in buildUi; focus lookup, group switching, the back
     * key and the saved group all go through it.
     */
    private View groupView;

    @Override
    KeyNavigator.FocusHost createInputListener() {
        // Returns the same listener instance on every call.
        return inputListener;
    }
    /**
     * Key handling hooks: focus is looked up inside groupView, controller actions switch groups or
     * activate rows, and the hint bar is only drawn while controller focus mode is on.
     */
    private final KeyNavigator.FocusHost inputListener = new KeyNavigator.FocusHost() {
        @Override public View getFocusedView() { return SettingsUi.focusRoot(groupView); }
        @Override public void setFocusMode(boolean on) {
            // Repeated calls with the same mode are ignored, so the hint bitmap is not rebuilt for
            // nothing; leaving focus mode clears the bar.
            if (on == gamepadActive) return;
            gamepadActive = on;
            if (on) updateHints(); else if (hintBar != null) hintBar.setBitmap(null);
        }
        @Override public boolean consumeKey(int action, View view) {
            // 9/10: previous/next group, 6: activate, 11: start
            if (action == 9 || action == 10)
                return SettingsUi.switchGroup(groupView, action == 9 ? -1 : 1);
            if (action == 6) return SettingsUi.activateFocused(groupView);
            // The start action clicks the play button only while it is enabled (setSavesLocked
            // disables it during save work) but reports the key as handled either way.
            if (action == 11) {
                if (playButton != null && playButton.isEnabled()) playButton.performClick();
                return true;
            }
            // Any other action is left to the default handling.
            return false;
        }
    };

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands a pending picker result on to the instance created after a configuration change;
        // the consumer takes the screen as an argument, so it runs on the new instance rather than
        // on this one.
        return pendingResult;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast holds because only pendingResult is ever retained by
        // onRetainCustomNonConfigurationInstance.
        pendingResult = (Consumer<D2SettingsActivity>) getLastCustomNonConfigurationInstance();
        // Keeps the controller hints in step with the focused view, since the offered actions
        // depend on what has focus.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(
                (oldFocus, newFocus) -> {
                    if (gamepadActive) updateHints();
                });
        // The open group survives a rebuild
        String group = savedInstanceState != null ? savedInstanceState.getString("d2_group") : null;
        // A saved group wins over the intent extras; "d2_saves" opens the saves group and
        // "d2_mods" the mods group, checked in that order.
        if (group == null && getIntent().getBooleanExtra("d2_saves", false)) group = "spielstaende";
        if (group == null && getIntent().getBooleanExtra("d2_mods", false)) group = "mods";
        buildUi(group);
        // A screen built without a theme is rebuilt once the theme has loaded, keeping the open
        // group.
        if (plainTheme) ThemeCache.ensureLoaded(this, this::rebuildWithTheme);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A label written by the picker or by a refused permission is kept here; otherwise it is
        // cleared so the next onResume reads the folder afresh instead of showing old text.
        if (pickerState.isEnabled()) {
            DebugLog.log("settings restart after the picker's result: folder line kept");
        } else {
            // Read the folder again instead of showing the old text
            gameFolderLabel = null;
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Only reads the folder when the label was cleared and the folder line is on screen.
        if (gameFolderLabel == null && gameFolderText != null && gameFolderText.isAttachedToWindow())
            showGameFolder();
        // Cleared on every resume, so the flag protects the label for a single return only.
        pickerState.disable();
        // Taken out before it runs, so a runnable that stores a new pendingResult keeps it for the
        // next resume; a screen being rebuilt hands it on to the new one.
        if (pendingResult != null && !needsRebuild()) {
            Consumer<D2SettingsActivity> r = pendingResult;
            pendingResult = null;
            r.accept(this);
        }
        // Read again on each resume, because the background screen opened from here may have
        // changed the summary.
        if (backgroundText != null) backgroundText.setText(getString(2131690777,
                D2BackgroundActivity.buildStatusSummary(this)));
        if (audioPanel != null) audioPanel.refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "d2_group" and read back in onCreate to reopen the same group.
        String group = SettingsUi.currentGroup(groupView);
        if (group != null) outState.putString("d2_group", group);
    }

    @Override
    public void onBackPressed() {
        // SettingsUi gets the back press first; only when it does not take it does the activity
        // handle it.
        if (SettingsUi.handleBack(groupView)) return;
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4721 is the folder picker; the same code is used for the storage permission request in
        // chooseGameFolder.
        if (requestCode == 4721) {
            DebugLog.log("folder picker answered: result " + resultCode + ", "
                    + (data != null && data.getData() != null ? data.getData().getAuthority() : "no folder"));
            // Leaves only when the result is not OK and no folder came back; a non-OK result that
            // still carries a folder is processed.
            if (resultCode != RESULT_OK && (data == null || data.getData() == null)) return;
            // Marks the label written below as fresh so onRestart keeps it.
            pickerState.enable();
            File directory = GameDirs.getDirFromIntent(data);
            // When the picked folder cannot be turned into a File, the label shows an error and an
            // empty folder dialog is opened on the next resume.
            if (directory == null) {
                setGameFolderLabel(getString(2131689902));
                pendingResult = D2SettingsActivity::reopenFolderDialog;
                return;
            }
            // Read before selectGameDir runs, so the dialog receives the value from before this
            // choice.
            String expected = GameDirs.missingPath(this);
            GameInstallValidator.ValidationResult check = GameDirs.selectGameDir(this, directory);
            GameInstallValidator.ValidationStatus status = check.status;
            // If the check failed and the chosen folder holds two or more game folders, the label
            // is cleared and read again later; otherwise the resolved path and its status text are
            // shown.
            if (status != GameInstallValidator.ValidationStatus.OK
                    && status != GameInstallValidator.ValidationStatus.MODIFIED
                    && PathUtils.listGameFolders(directory).size() >= 2) {
                gameFolderLabel = null;
            } else {
                setGameFolderLabel(check.dir.getAbsolutePath() + "\n" + GameDirs.describeStatus(this, check));
            }
            // The folder dialog is deferred to the next onResume, where it runs on whichever
            // instance is then in front.
            pendingResult = a -> a.showFolderDialog(directory, check, expected);
            return;
        }
        // 4723 is the mod archive picker; a cancelled or empty result does nothing.
        if (requestCode == 4723) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                startModImport(data.getData());
            }
            return;
        }
        // 4720 is the saves archive picker; the import only starts after the user confirms this
        // dialog.
        if (requestCode == 4720 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(20);
            content.setPadding(pad, pad, pad, 0);
            TextView title = new TextView(this);
            title.setText(getString(2131690749));
            title.setTextSize(18.0F);
            ThemeStyler.styleTitle(title);
            content.addView(title);
            TextView body = new TextView(this);
            // The same backup folder path that importSaves puts in front of backup file names.
            body.setText(getString(2131690748, "D2Android/Sicherungen"));
            body.setTextSize(16.0F);
            body.setPadding(0, dp(8), 0, 0);
            ThemeStyler.styleSecondary(body);
            content.addView(body);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(content)
                    .setPositiveButton(getString(2131690746), (d, which) -> onImportConfirmed(uri, d, which))
                    .setNegativeButton(getString(2131689744), null)
                    .create();
            dialog.show();
            SoundFeedback.installTouchHandler(dialog);
            Window window = dialog.getWindow();
            if (window != null) window.setBackgroundDrawable(ThemeStyler.createBackground(getResources().getDisplayMetrics().density));
            // Buttons exist only after show(), so they are recoloured here and guarded against
            // null.
            for (int id : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                TextView button = dialog.getButton(id);
                if (button != null) button.setTextColor(-3689609);
            }
            DialogButtons.mergeButtons(dialog, dialog.getButton(AlertDialog.BUTTON_POSITIVE),
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        }
    }

    private static boolean isDetached(View v) {
        // Used by refreshRows to drop rows left over from an earlier build.
        return !v.isAttachedToWindow();
    }

    /**
     * Runs on the main thread after a background row check: busy is cleared first, so the row
     * redrawn by the action shows its real state and accepts taps again, then the result is shown.
     */
    private void runThenShow(Runnable action, String message) {
        busy = false;
        action.run();
        showMessageDialog(message);
    }

    /**
     * Same as runThenShow, but a null message (nothing was backed up) shows no dialog.
     */
    private void runThenShowIfMessage(Runnable action, String message) {
        busy = false;
        action.run();
        if (message != null) showMessageDialog(message);
    }

    private void postStatus(String message) {
        // The static text is updated at once from any thread, so a rebuild shows the latest state;
        // the view update itself is posted to the main thread.
        statusMessage = message;
        mainHandler.post(() -> showStatus(message));
    }

    private void showStatus(String message) {
        TextView status = modsStatusText;
        // Null when the mods import item is not part of the current layout; the text then only
        // lives in statusMessage.
        if (status == null) return;
        status.setText(message);
    }

    private void postSavesMessage(String message) {
        // Callable from worker threads; the view is only touched on the main thread.
        mainHandler.post(() -> showSavesSummary(message));
    }

    // Kept in a field so that a rebuilt view shows the same text
    private void showSavesSummary(String summary) {
        // Kept in the field even when the view is missing, so a later build shows the same text.
        savesSummary = summary;
        if (savesStatusText != null) savesStatusText.setText(summary);
    }

    private void buildUi(String group) {
        // Rows register their refresh runnables again as SettingsUi builds the items below.
        viewActions.clear();
        ThemeCache theme = ThemeCache.getInstance();
        // Remembered so onCreate can wait for the theme and rebuild once it exists.
        plainTheme = theme == null;
        int pad = dp(16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, 0);
        root.setClipToPadding(false);
        // Themed screens draw the background bitmap cropped to cover the screen; without a theme a
        // solid colour is used.
        if (theme != null) root.setBackground(new CoverBitmapDrawable(theme.backgroundBitmap));
        else root.setBackgroundColor(-15791095);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        View title;
        if (theme != null) {
            title = new BitmapTextView(this, theme, theme.font30, 13152372, getString(2131691006));
        } else {
            TextView plain = new TextView(this);
            title = plain;
            plain.setText(2131691006);
            plain.setTextSize(22.0F);
            ThemeStyler.styleTitle(plain);
        }
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        // One runnable shared by the themed and the plain button, so both start the game the same
        // way.
        Runnable start = this::startGame;
        if (theme != null) {
            playButton = new BitmapTextView.IconButtonView(this, theme, true, getString(2131690868), start);
        } else {
            Button plain = new Button(this);
            plain.setText(getString(2131690868));
            plain.setOnClickListener(btn -> runOnPress(start, btn));
            playButton = plain;
        }
        audioPanel = new ToggleView(this);
        // The audio toggle rebuilds the game group when it is open, because that group shows audio
        // related rows.
        audioPanel.clickListener = this::onAudioToggled;
        header.addView(audioPanel);
        root.addView(header);

        // All references are set anew; the old ones would point into the discarded view
        savesStatusText = null; gameFolderText = null; backgroundText = null; warningText = null;
        argsSummaryText = null; modsStatusText = null; savesButton = null;
        // SettingsUi.create calls buildItem for each item, and buildItem sets the view fields, so
        // the reset above has to come before this call.
        root.addView(groupView = SettingsUi.create(this, null, null, true, null, null, item -> buildItem(item)),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        LinearLayout playRow = new LinearLayout(this);
        playRow.setGravity(Gravity.CENTER);
        playRow.setPadding(0, dp(8), 0, dp(10));
        if (theme != null) playRow.setBackground(new GradientDividerDrawable());
        playRow.addView(playButton);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Negative margins cancel the root padding, so the play row and its background span the
        // full width.
        buttonParams.leftMargin = -pad;
        buttonParams.rightMargin = -pad;
        root.addView(playRow, buttonParams);

        hintBar = new ButtonBarRenderer.PreviewView(this);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.leftMargin = -pad;
        hintParams.rightMargin = -pad;
        root.addView(hintBar, hintParams);

        setContentView(root);
        // After a rebuild the hints are redrawn if controller focus is still active.
        if (gamepadActive) updateHints();
        // Disables the saves and play buttons while a save job runs and starts polling until it
        // ends.
        setSavesLocked(D2SaveFiles.isBusy());
        // Reopens the group that was open before, or the one asked for by the caller.
        if (group != null) SettingsUi.showGroup(groupView, group);
    }

    /**
     * Returns the value labels of a setting, indexed by its override state; renderSettingRow reads
     * labels[value], so the array must have an entry for every value below setting.limit. For
     * NO_DROP the numbers 3, 5 and 8 are formatted into one string; the fallback pair uses the
     * same two strings the toggle rows show for off and on.
     */
    private String[] settingValues(SkillSettings.SkillSetting setting) {
        if (setting == SkillSettings.QUALITY) return new String[]{
                getString(2131690997), getString(2131690986), getString(2131690987)};
        if (setting == SkillSettings.NO_DROP) return new String[]{
                getString(2131690981),
                getString(2131690982, 3),
                getString(2131690982, 5),
                getString(2131690982, 8)};
        if (setting == SkillSettings.RUNES) return new String[]{
                getString(2131690997),
                getString(2131690992, 2),
                getString(2131690992, 4),
                getString(2131690992, 8)};
        if (setting == SkillSettings.BOSS) return new String[]{
                getString(2131690862), getString(2131690945), getString(2131690946)};
        if (setting == SkillSettings.DENSITY) return new String[]{
                getString(2131690953), getString(2131690954), getString(2131690955),
                getString(2131690956), getString(2131690957)};
        if (setting == SkillSettings.GAMBLE) return new String[]{
                getString(2131690997), getString(2131690970), getString(2131690971)};
        if (setting == SkillSettings.EXP) return new String[]{
                getString(2131690965), getString(2131690966), getString(2131690967)};
        return new String[]{getString(2131690862), getString(2131690863)};
    }

    /**
     * Row numbers are shared by the row helpers: 1 is the plugy setting, 2 the mod, 3 the mod
     * override, and 0 or any other number the big stash.
     */
    private boolean isRowEnabled(int row) {
        if (row == 1) return LaunchSettings.isPlugy(this);
        if (row == 2) return LaunchSettings.isMod(this);
        if (row == 3) return LaunchSettings.isModOverride(this);
        return LaunchSettings.isBigStash(this);
    }

    /**
     * Setter matching isRowEnabled; row 3 is written through setPresetFlag.
     */
    private void setRowEnabled(int row, boolean on) {
        if (row == 1) LaunchSettings.setBool(this, "plugy", on);
        else if (row == 2) LaunchSettings.setMod(this, on);
        else if (row == 3) LaunchSettings.setPresetFlag(this, on);
        else LaunchSettings.setBigStash(this, on);
    }

    /**
     * Caption used at the start of the row check messages.
     */
    private String rowLabel(int row) {
        if (row == 0) return getString(2131689540);
        if (row == 3) return getString(2131689532);
        return getString(row == 1 ? 2131691063 : 2131691062);
    }

    /**
     * Text put into the message listing the backups made after a row was switched off.
     */
    private String rowDoneLabel(int row) {
        if (row == 0) return getString(2131689539);
        if (row == 3) return getString(2131689531);
        return getString(row == 1 ? 2131691061 : 2131691060);
    }

    /** Label of a controller hint action. */
    private String modeLabel(int mode) {
        // Any action without a label of its own gets an empty string.
        if (mode == 1) return getString(2131690546);
        if (mode == 2) return getString(2131690538);
        if (mode == 3) return getString(2131690539);
        if (mode == 4) return getString(2131690537);
        if (mode == 5) return getString(2131690868);
        return "";
    }

    private void updateHints() {
        ThemeCache theme = ThemeCache.getInstance();
        ButtonBarRenderer.PreviewView bar = hintBar;
        // Nothing to draw before buildUi has created the bar.
        if (bar == null) return;
        if (theme == null) {
            bar.setBitmap(null);
            return;
        }
        View focus = getCurrentFocus();
        // The offered actions depend on whether the focused view wants a keyboard and whether
        // focus is outside touch mode.
        int[] pairs = OptionCycler.buildOptionOrder(
                focus instanceof KeyNavigator.TextTarget && ((KeyNavigator.TextTarget) focus).wantsKeyboard(),
                focus != null && !focus.isInTouchMode(), true);
        // Pairs of button and action
        int count = pairs.length / 2;
        // The array alternates button and action: for [b0, a0, b1, a1] this gives buttons [b0, b1]
        // and labels [modeLabel(a0), modeLabel(a1)]; a trailing odd entry is dropped by the
        // integer division.
        int[] buttons = new int[count];
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            buttons[i] = pairs[i * 2];
            labels[i] = modeLabel(pairs[i * 2 + 1]);
        }
        hintBar.setBitmap(ButtonBarRenderer.buildButtonStrip(theme.fontFormal10, buttons, labels));
    }

    private void showMessageDialog(String message) {
        // Messages are often posted from background threads and may arrive while the screen is
        // closing; no dialog is shown then.
        if (isFinishing()) return;
        TextView view = new TextView(this);
        view.setText(message);
        view.setTextSize(16.0F);
        int pad = dp(16);
        view.setPadding(pad, pad, pad, 0);
        ThemeStyler.styleSecondary(view);
        // Wrapped in a ScrollView because the row check reports can list many saves.
        ScrollView scroller = new ScrollView(this);
        scroller.addView(view);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(scroller)
                .setPositiveButton(getString(android.R.string.ok), null)
                .create();
        dialog.show();
        SoundFeedback.installTouchHandler(dialog);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(ThemeStyler.createBackground(getResources().getDisplayMetrics().density));
        TextView ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (ok != null) ok.setTextColor(-3689609);
    }

    private void showStopGameDialog() {
        TextView view = new TextView(this);
        // Text and confirm button differ when the game is paused in the background; confirming
        // goes to onStopGameConfirmed.
        boolean inBackground = GuestProcessManager.isPaused();
        view.setText(getString(inBackground ? 2131690308 : 2131690309));
        view.setTextSize(16.0F);
        int pad = dp(16);
        view.setPadding(pad, pad, pad, 0);
        ThemeStyler.styleSecondary(view);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(getString(inBackground ? 2131690349 : 2131690350), this::onStopGameConfirmed)
                .setNegativeButton(getString(2131689744), null)
                .create();
        dialog.show();
        SoundFeedback.installTouchHandler(dialog);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(ThemeStyler.createBackground(getResources().getDisplayMetrics().density));
        for (int id : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            TextView button = dialog.getButton(id);
            if (button != null) button.setTextColor(-3689609);
        }
        DialogButtons.mergeButtons(dialog, dialog.getButton(AlertDialog.BUTTON_POSITIVE),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 4722 is the storage permission asked for by openInstall; only the first grant result is
        // checked.
        if (requestCode == 4722) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, D2InstallActivity.class));
            } else {
                setGameFolderLabel(getString(2131690403));
            }
            return;
        }
        // Any other code except 4721 (the folder choice) is ignored.
        if (requestCode != 4721) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFolderPicker();
        } else {
            // On refusal the label shows the message and pickerState keeps it through onRestart.
            pickerState.enable();
            setGameFolderLabel(getString(2131690403));
        }
    }

    private void openFolderPicker() {
        try {
            startActivityForResult(GameDirs.createOpenTreeIntent(), 4721);
        } catch (ActivityNotFoundException e) {
            // No app can handle the folder tree intent; the label says so instead.
            setGameFolderLabel(getString(2131689903));
        }
    }

    private void chooseGameFolder() {
        // The game folder cannot be changed while the game runs.
        if (GuestProcessManager.isRunning()) {
            setGameFolderLabel(getString(2131689890));
            return;
        }
        // Without the storage permission the request is made first, and onRequestPermissionsResult
        // opens the picker with the same code 4721 once it is granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE"}, 4721);
            return;
        }
        openFolderPicker();
    }

    private void showGameFolder() {
        if (gameFolderText == null) return;
        // The label is computed once and cached; clearing gameFolderLabel forces a fresh read of
        // the folder and its validation.
        if (gameFolderLabel == null) {
            File directory = GameDirs.resolveGameDir(this);
            if (directory == null) {
                String missing = GameDirs.missingPath(this);
                // Names the expected path when one is known, otherwise a general message.
                gameFolderLabel = missing != null ? getString(2131689891, missing) : getString(2131690752);
            } else {
                GameInstallValidator.ValidationResult check = GameDirs.checkGameDir(this, directory);
                gameFolderLabel = check.dir.getAbsolutePath() + "\n" + GameDirs.describeStatus(this, check);
            }
        }
        gameFolderText.setText(gameFolderLabel);
    }

    private void setGameFolderLabel(String text) {
        gameFolderLabel = text;
        if (gameFolderText != null) gameFolderText.setText(text);
    }

    private LinearLayout.LayoutParams matchWidthParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int dp) {
        // Rounds dp times the display density; 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private View makeButton(int row, String text, Runnable onClick) {
        ThemeCache theme = ThemeCache.getInstance();
        // The row number is passed on to DialogButtons for themed buttons; plain buttons ignore
        // it.
        if (theme != null) return DialogButtons.createButton(this, theme, row, text, onClick);
        Button plain = new Button(this);
        plain.setText(text);
        plain.setOnClickListener(btn -> runWhenClicked(onClick, btn));
        return plain;
    }

    private View buildBigStashRow(String caption) {
        return buildRow(0, caption);
    }

    private View makeTitle(String text) {
        ThemeCache theme = ThemeCache.getInstance();
        if (theme != null) {
            BitmapTextView view = new BitmapTextView(this, theme, theme.font16, 13815494, text);
            view.setPadding(dp(8), dp(6), dp(4), 0);
            return view;
        }
        TextView view = new TextView(this);
        view.setText(text);
        ThemeStyler.styleSecondary(view);
        view.setPadding(dp(8), dp(6), 0, 0);
        return view;
    }

    private String gameLanguageName() {
        // Only these five tags have their own strings; other tags use the language name in the UI
        // locale with the first letter upper-cased, so "pl" under an English UI gives "Polish".
        // Returns null when there is no tag or no name.
        String tag = LanguageCodes.toIso639(LaunchSettings.getGameLanguage(this));
        if (tag == null) return null;
        switch (tag) {
            case "de": return getString(2131690815);
            case "en": return getString(2131690816);
            case "es": return getString(2131690817);
            case "fr": return getString(2131690818);
            case "it": return getString(2131690821);
            default:
                Locale current = getResources().getConfiguration().getLocales().get(0);
                String own = new Locale(tag).getDisplayLanguage(current);
                if (own.isEmpty()) return null;
                return own.substring(0, 1).toUpperCase(current) + own.substring(1);
        }
    }

    private View makeToggle(String title, boolean checked, String flag) {
        // Toggle without a change callback.
        return makeToggle(title, checked, flag, null);
    }

    private View makeToggle(String title, boolean checked, String flag, Runnable onChanged) {
        ThemeCache theme = ThemeCache.getInstance();
        // Themed toggles are a text view with an on/off label; the state lives in a one-element
        // array so the click handler can flip it and redraw without a field.
        if (theme != null) {
            BitmapTextView view = new BitmapTextView(this, theme, theme.font16, 13815494, title);
            view.setPadding(dp(8), dp(8), dp(4), dp(4));
            final boolean[] state = {checked};
            Runnable refresh = () -> showToggleState(view, state);
            refresh.run();
            view.setClickable(true);
            view.setOnClickListener(btn -> onToggleClicked(state, flag, refresh, onChanged, btn));
            return view;
        }
        // Without a theme a CheckBox stores the value itself and writes it on every change.
        CheckBox box = new CheckBox(this);
        box.setText(title);
        ThemeStyler.styleCheckBox(box);
        box.setChecked(checked);
        box.setOnCheckedChangeListener((b, on) -> onToggleChecked(flag, onChanged, b, on));
        return box;
    }

    private void showToggleState(BitmapTextView view, boolean[] state) {
        view.setLabel(getString(state[0] ? 2131690863 : 2131690862), state[0] ? 13152372 : 7368816);
    }

    private void onToggleClicked(boolean[] state, String flag, Runnable refresh, Runnable onChanged, View view) {
        // state[0] ^= true flips the value and yields the new one, so false is stored as true and
        // the label redrawn.
        LaunchSettings.setBool(this, flag, state[0] ^= true);
        refresh.run();
        if (onChanged != null) onChanged.run();
    }

    private void onToggleChecked(String flag, Runnable onChanged, CompoundButton button, boolean on) {
        LaunchSettings.setBool(this, flag, on);
        if (onChanged != null) onChanged.run();
    }

    private View buildRow(int row, String caption) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // An anonymous class rather than a lambda so that this refers to the runnable, which
        // renderRow passes back so the row can redraw itself.
        Runnable render = new Runnable() {
            @Override public void run() {
                renderRow(box, row, this, caption);
            }
        };
        render.run();
        // Only row 3 joins refreshRows, because whether it can change depends on the mod setting
        // and the language.
        if (row == 3) registerRefresh(box, render);
        return box;
    }

    private void renderRow(LinearLayout box, int row, Runnable self, String caption) {
        // The row is cleared and rebuilt from the stored settings on every call.
        box.removeAllViews();
        boolean on = isRowEnabled(row);
        // The big stash row can only change while the plugy setting is on.
        boolean canChange = row != 0 || LaunchSettings.isPlugy(this);
        boolean supported = InventoryFile.isUnsupportedLanguage(LaunchSettings.getGameLanguage(this));
        if (row == 3) {
            // Row 3 can always be switched off while on; switching it on needs the mod setting and
            // the language condition computed above.
            canChange = on || LaunchSettings.isMod(this) && supported;
        }
        // While a background check runs, the row shows a waiting label instead of on or off.
        String state = getString(busy ? 2131689536 : on ? 2131690863 : 2131690862);
        Runnable action = () -> toggleRow(row, box, self);
        ThemeCache theme = ThemeCache.getInstance();
        if (theme != null) {
            BitmapTextView caret = new BitmapTextView(this, theme, theme.font16, 13815494, caption);
            caret.setPadding(dp(8), dp(8), dp(4), dp(4));
            caret.setLabel(state, on ? 13152372 : 7368816);
            caret.setClickable(canChange);
            if (canChange) caret.setOnClickListener(btn -> runOnTap(action, btn));
            // Left and right controller steps go through stepRow, which only toggles when the step
            // points the other way from the current state.
            caret.clickFilter = dir -> stepRow(row, action, dir);
            box.addView(caret);
        } else {
            Button caret = new Button(this);
            caret.setText(caption + ": " + state);
            caret.setEnabled(canChange);
            // The listener is set even when the button is disabled; setEnabled keeps taps from
            // reaching it.
            caret.setOnClickListener(btn -> runOnClick(action, btn));
            box.addView(caret);
        }
        if (row == 3) {
            box.addView(makeHint(getString(2131690779)));
            String preset = LaunchSettings.getSwPreset(this);
            int presetValue = SkillSettings.BIG_INVENTORY.defaultFor(preset);
            // A hint shows the preset's default when the row differs from it: with the preset
            // default at 1 and the row off, the hint names the preset and the on label.
            if ((on ? 1 : 0) != presetValue) {
                box.addView(makeHint(getString(2131690959, languageLabel(preset),
                        getString(presetValue == 1 ? 2131690863 : 2131690862))));
            }
            box.setAlpha(canChange ? 1.0F : 0.45F);
            if (!supported) box.addView(makeHint(getString(2131690780)));
            else if (!LaunchSettings.isMod(this)) box.addView(makeHint(getString(2131690781)));
        }
        if (row == 0) {
            box.addView(makeHint(getString(2131690782)));
            box.setAlpha(canChange ? 1.0F : 0.45F);
            if (!canChange) box.addView(makeHint(getString(2131690978)));
        }
    }

    private void toggleRow(int row, LinearLayout box, Runnable self) {
        // Taps during a background check are ignored.
        if (busy) return;
        // Switching on is written at once; switching off may first run a background check and
        // calls back into refreshRow when done.
        if (!isRowEnabled(row)) {
            setRowEnabled(row, true);
        } else {
            disableRow(row, () -> refreshRow(row, box, self));
        }
        // Redraws the row without losing controller focus.
        FocusHighlighter.runKeepingFocus(box, self);
        // Row 3 also redraws every registered row, since setting rows depend on it.
        if (row == 3) refreshRows();
    }

    private void refreshRow(int row, LinearLayout box, Runnable self) {
        // Called after a background check, when a rebuild may have replaced the row; non-3 rows
        // are only redrawn while still on screen.
        if (row == 3) {
            refreshRows();
        } else if (box.isAttachedToWindow()) {
            FocusHighlighter.runKeepingFocus(box, self);
        }
    }

    private boolean stepRow(int row, Runnable action, int step) {
        // A positive step means switch on: with the row off, +1 toggles and returns true, while -1
        // leaves it and returns false so the caller can handle the key.
        if (isRowEnabled(row) != step > 0 && !busy) {
            action.run();
            return true;
        }
        return false;
    }

    /** Switches a row off; rows whose saves may not fit afterwards are checked in the background first. */
    private void disableRow(int row, Runnable done) {
        boolean smallChest = row == 0;
        // The inventory is checked for row 3, and for row 2 while the mod override is on.
        boolean checkInventory = row == 3 || row == 2 && LaunchSettings.isModOverride(this);
        boolean plugYMod = PlugYConfig.isPluginBundled(this) && LaunchSettings.isMod(this)
                && LaunchSettings.isPlugy(this);
        // The stash is checked for every row but 3 when it is the big stash row, or when the
        // plugin is bundled and both mod and plugy are on.
        boolean checkStash = row != 3 && (smallChest || plugYMod);
        // Nothing can be lost, so the row is switched off at once without a callback.
        if (!checkStash && !checkInventory) {
            setRowEnabled(row, false);
            return;
        }
        // Save folders cannot be checked while the game runs; the row stays on and a message
        // explains why.
        if (GuestProcessManager.isRunning()) {
            showMessageDialog(getString(checkStash ? 2131691056 : 2131689528, rowLabel(row)));
            return;
        }
        File gameDir = GameDirs.resolveGameDir(this);
        // Without a game folder there are no saves to check.
        if (gameDir == null) {
            setRowEnabled(row, false);
            return;
        }
        // Set before the thread starts so taps are ignored until runThenShow or
        // runThenShowIfMessage clears it on the main thread.
        busy = true;
        new Thread(() -> describeDryRun(gameDir, done, checkStash, smallChest, checkInventory, row),
                "D2BigStash").start();
    }

    private void showFolderDialog(File directory, GameInstallValidator.ValidationResult check,
                                  String expected) {
        // Retry in the folder dialog goes back through chooseGameFolder.
        FolderDialog.showFolderDialog(this, directory, check, expected, this::chooseGameFolder);
    }

    private void startModImport(Uri uri) {
        // The name is looked up on the main thread before the worker starts; the first status
        // shows 0 MB.
        String name = X1(uri);
        importing = true;
        postStatus(getString(2131690839, name, 0));
        new Thread(() -> importMod(uri, name)).start();
    }

    private String X1(Uri uri) {
        // Prefers the provider's display name; a provider that throws a RuntimeException is
        // ignored and the last path segment, or "Mod", is used instead.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{
                OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : "Mod";
    }

    private void importMod(Uri uri, String name) {
        // Runs on the worker thread started by startModImport.
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            if (stream == null) throw new IOException("unreadable");
            // One-element array so the progress callback can remember the last megabyte it
            // reported.
            long[] lastMb = {0L};
            ModIds.ModEntry mod = StoragePaths.importArchive(stream, name,
                    (phase, done, total) -> onImportProgress(lastMb, name, phase, done, total));
            // Only a successful import reaches onModImported.
            mainHandler.post(() -> onModImported(mod));
        } catch (ArchiveExtractor.ArchiveException e) {
            // Failures write the status text directly; the reload posted below shows it.
            statusMessage = getString(2131690840, name, describeArchiveError(e));
            DebugLog.log("mods: import refused: " + e.code);
        } catch (IOException | RuntimeException e) {
            statusMessage = getString(2131690840, name, String.valueOf(e.getMessage()));
            DebugLog.log("mods: import failed: " + e);
        } finally {
            // Cleared before the reload is posted, so the rebuilt group already allows a new
            // import.
            importing = false;
        }
        // Posted in every case; on success it runs after onModImported, since both go through the
        // same handler in order.
        mainHandler.post(this::reloadModsGroup);
    }

    private void onImportProgress(long[] lastMb, String name, int phase, long done, long total) {
        // Updates are throttled to whole megabytes: at done = 3,500,000 the value is 3, and
        // further calls within the same megabyte are skipped, except a call with done at 0.
        long mb = done / 1048576L;
        if (mb == lastMb[0] && done != 0L) return;
        lastMb[0] = mb;
        if (phase == 0) {
            postStatus(getString(2131690839, name, mb));
        } else if (phase == 1) {
            postStatus(getString(2131690838, name));
        } else {
            // The total is shown as at least 1 MB, so a 500,000 byte total shows as 1 instead of
            // 0.
            postStatus(getString(2131690843, name, mb, Math.max(1L, total / 1048576L)));
        }
    }

    private void onModImported(ModIds.ModEntry mod) {
        // The new mod is only made active while this screen is in front, the game is not running
        // and the save lock is free; the lock is released right after selecting.
        if (resumed && !GuestProcessManager.isRunning() && D2SaveFiles.tryAcquire()) {
            try {
                StoragePaths.select(this, mod.modId);
            } finally {
                D2SaveFiles.release();
            }
            DebugLog.log("mods: " + mod.modId + " imported (" + mod.fileCount + " files), chosen");
            statusMessage = getString(2131690844, mod.name, mod.fileCount);
        } else {
            DebugLog.log("mods: " + mod.modId + " imported (" + mod.fileCount
                    + " files), not chosen (page left, game starting or running)");
            statusMessage = getString(2131690845, mod.name, mod.fileCount);
        }
    }

    private void reloadModsGroup() {
        // The mods group is rebuilt only while the screen is still alive, because this runs from a
        // posted message.
        if (!isFinishing() && !isDestroyed()) buildUi("mods");
    }

    private void removeModAsync(ModIds.ModEntry mod) {
        // The mod's root folder is what removeMod locks.
        File root = mod.root;
        new Thread(() -> removeMod(root, mod)).start();
    }

    private void openNews() {
        startActivity(new Intent(this, D2NewsActivity.class));
    }

    private void openLicenses() {
        startActivity(new Intent(this, D2LicensesActivity.class));
    }

    private void openBackground() {
        startActivity(new Intent(this, D2BackgroundActivity.class));
    }

    private void appendReport(StringBuilder report, ModIds.ModEntry mod, boolean named, String body) {
        // Reports are separated by newlines, and each gets the mod name (or the label for the base
        // game) as heading only when named is true.
        if (report.length() > 0) report.append('\n');
        if (named) {
            report.append(mod != null ? mod.name : getString(2131690849));
            report.append(":\n");
        }
        report.append(body);
    }

    /**
     * Checks whether switching a row off would leave saves that no longer fit; if not, the row is
     * switched off after backing up the saves.
     */
    private void describeDryRun(File gameDir, Runnable done, boolean checkStash, boolean smallChest,
                                boolean checkInventory, int row) {
        // The game folder is locked for the whole check; if someone else holds it or only beatOnly
        // is reported, nothing is changed and the row stays on.
        FolderLock.LockStatus gameLock = FolderLock.acquire(getPackageName(),
                appName(this), gameDir, "bigstash");
        if (gameLock.held || gameLock.beatOnly) {
            String locked = describeStashState(this, gameLock, false);
            mainHandler.post(() -> runThenShow(done, locked));
            return;
        }
        List<File> lockedRoots = new ArrayList<>();
        String message;
        try {
            List<ModIds.ModEntry> targets = new ArrayList<>();
            // The null target stands for the base game folder next to the mods.
            targets.add(null);
            for (ModIds.ModEntry mod : StoragePaths.list()) {
                FolderLock.LockStatus modLock = FolderLock.acquire(getPackageName(),
                        appName(this), mod.root, "bigstash mod " + mod.modId);
                // A mod folder held elsewhere aborts the check through the catch below; locks
                // already taken are released in finally.
                if (modLock.held)
                    throw new IOException(describeStashState(this, modLock, false));
                // Only folders this check actually locked are recorded, so finally unlocks only
                // those.
                if (!modLock.beatOnly) lockedRoots.add(mod.root);
                targets.add(mod);
            }
            // The base game's share table is read once; each mod reads its own below.
            SaveScanner.ShareTable global = checkStash ? ShareTableReader.readShareTable(gameDir) : null;
            StringBuilder stashReport = new StringBuilder();
            StringBuilder inventoryReport = new StringBuilder();
            for (ModIds.ModEntry target : targets) {
                File saveDir = target != null ? target.saveDir() : D2SaveFiles.findSaveDir(gameDir);
                boolean supported = InventoryFile.negate(target != null && target.inventory);
                if (checkStash && supported) {
                    List found = SaveScanner.listSaves(saveDir,
                            target != null ? ShareTableReader.readShareTableFor(gameDir, target) : global,
                            smallChest);
                    // Headings per target appear only when mods exist besides the base game.
                    if (!found.isEmpty()) appendReport(stashReport, target, targets.size() > 1,
                            ShareTableReader.describeShareTables(this, found));
                }
                if (checkInventory && supported) {
                    List found = InventoryStashReader.listInventory(gameDir, target);
                    if (!found.isEmpty()) appendReport(inventoryReport, target, targets.size() > 1,
                            InventoryStashReader.describeInventory(this, found));
                }
            }
            // Nothing found: every target gets a backup whose name carries the suffix, plus the
            // mod id for mods (row 3 and mod "x" gives "vor-kleinem-Inventar-x"), and then the row
            // is switched off.
            if (stashReport.length() <= 0 && inventoryReport.length() <= 0) {
                String suffix;
                if (smallChest) {
                    suffix = "vor-kleiner-Truhe";
                } else if (row == 3) {
                    suffix = "vor-kleinem-Inventar";
                } else if (row == 2) {
                    suffix = "vor-ohne-Spielhilfen";
                } else {
                    suffix = "vor-ohne-PlugY";
                }
                List<String> backups = new ArrayList<>();
                for (ModIds.ModEntry target : targets) {
                    File backup = D2SaveFiles.exportBackup(target != null ? target.saveDir() : D2SaveFiles.findSaveDir(gameDir),
                            target != null ? suffix + "-" + target.modId : suffix);
                    if (backup != null) backups.add("D2Android/Sicherungen/" + backup.getName());
                }
                setRowEnabled(row, false);
                // Null when no backup file was written, so runThenShowIfMessage shows no dialog.
                message = backups.isEmpty() ? null : getString(2131691059,
                        rowDoneLabel(row), String.join(", ", backups));
            } else {
                // Otherwise the row stays on and the message lists the saves that would no longer
                // fit.
                StringBuilder text = new StringBuilder(rowLabel(row));
                if (stashReport.length() > 0) {
                    text.append(' ');
                    text.append(getString(smallChest ? 2131689541 : 2131691065));
                    text.append("\n\n");
                    text.append(stashReport);
                }
                if (inventoryReport.length() > 0) {
                    text.append(stashReport.length() > 0 ? "\n\n" : " ");
                    text.append(getString(2131689533));
                    text.append("\n\n");
                    text.append(inventoryReport);
                }
                message = text.toString();
            }
        } catch (Exception e) {
            // Any failure leaves the row on and reports the reason.
            message = getString(checkStash ? 2131691055 : 2131689527, rowLabel(row), describeError(e));
        } finally {
            // All locks taken above are released on every path.
            for (File root : lockedRoots) FolderLock.unlock(root);
            FolderLock.unlock(gameDir);
        }
        String result = message;
        // The callback and the message run on the main thread.
        mainHandler.post(() -> runThenShowIfMessage(done, result));
    }

    private void reopenFolderDialog() {
        // Opens the folder dialog with nothing chosen, for a picked folder that could not be
        // resolved.
        FolderDialog.showFolderDialog(this, null, null, null, this::chooseGameFolder);
    }

    private void rebuildWithTheme() {
        if (isFinishing() || isDestroyed()) return;
        // Keeps the open group while swapping in the themed layout.
        buildUi(SettingsUi.currentGroup(groupView));
    }

    private void onModRemoved(String text) {
        // Stored before the liveness check, so a later build still shows the result.
        statusMessage = text;
        if (isFinishing() || isDestroyed()) return;
        buildUi("mods");
    }

    private void onImportDone() {
        setSavesLocked(false);
    }

    private void onImportRefused() {
        setSavesLocked(false);
    }

    private void recheckSavesLock() {
        // Called every 500 ms while the saves are busy, until the lock is free.
        setSavesLocked(D2SaveFiles.isBusy());
    }

    private void setSavesLocked(boolean locked) {
        // Both buttons are disabled while a save job runs, and a recheck is scheduled until
        // D2SaveFiles reports no work.
        if (savesButton != null) savesButton.setEnabled(!locked);
        if (playButton != null) playButton.setEnabled(!locked);
        if (locked) {
            mainHandler.postDelayed(this::recheckSavesLock, 500L);
        }
    }

    private String describeArchiveError(ArchiveExtractor.ArchiveException error) {
        // A missing detail becomes an empty string so the formatted messages always have an
        // argument; several codes share one message.
        String value = error.detail != null ? error.detail : "";
        switch (error.code) {
            case NOT_AN_ARCHIVE:
                return getString(2131690832);
            case BROKEN:
                return getString(2131690829);
            case UNSAFE_PATH:
            case LINK:
            case DUPLICATE:
                return getString(2131690835, value);
            case TOO_MANY:
            case TOO_LARGE:
            case BOMB:
                return getString(2131690834);
            case NO_GAME_FILES:
                return getString(2131690831);
            case AMBIGUOUS:
                return getString(2131690828);
            case CODE:
                return getString(2131690830, value);
            default:
                return getString(2131690833, value);
        }
    }

    private void refreshRows() {
        // Rows from older builds are dropped first.
        viewActions.keySet().removeIf(v -> isDetached(v));
        // Iterates over a copy so a refresh that changes the map cannot break the loop.
        for (Map.Entry<View, Runnable> entry : new ArrayList<>(viewActions.entrySet())) {
            FocusHighlighter.runKeepingFocus(entry.getKey(), entry.getValue());
        }
    }

    private void registerRefresh(View view, Runnable refresh) {
        viewActions.put(view, refresh);
    }

    private View makeModRow(int row, String title, boolean active, Runnable onClick) {
        ThemeCache theme = ThemeCache.getInstance();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        // The icon is one of the theme's panel frames, picked by row (0 for the base game, 2 for
        // mods).
        Bitmap icon = theme != null ? theme.panelFrames[row] : null;
        if (icon != null) {
            ImageView image = new ImageView(this);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), icon);
            // Unfiltered scaling keeps the pixel art sharp; a 16x16 frame at scale 3 is laid out
            // at 48x48 px, and a scale below 1 counts as 1.
            drawable.setFilterBitmap(false);
            image.setImageDrawable(drawable);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int scale = Math.max(1, theme.scale);
            box.addView(image, new LinearLayout.LayoutParams(icon.getWidth() * scale, icon.getHeight() * scale));
        }
        View label;
        if (theme != null) {
            BitmapTextView view = new BitmapTextView(this, theme, theme.font16, 13815494, title);
            label = view;
            view.setPadding(dp(8), dp(8), dp(4), dp(4));
            // The active entry gets a marker label; without a theme the marker is appended to the
            // title.
            if (active) view.setLabel(getString(2131690823), 13152372);
        } else {
            TextView view = new TextView(this);
            label = view;
            view.setText(active ? title + "  (" + getString(2131690823) + ")" : title);
            ThemeStyler.styleSecondary(view);
            view.setPadding(dp(8), dp(8), dp(4), dp(4));
        }
        box.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        box.setClickable(true);
        box.setOnClickListener(btn -> runOnTouch(onClick, btn));
        return box;
    }

    private View buildModsImportSection(LinearLayout box, String caption) {
        box.addView(makeHint(getString(2131690841)));
        box.addView(makeButton(3, caption, this::pickModArchive), matchWidthParams());
        // The status view shows the last mods status text, so an import running during a rebuild
        // keeps its progress line.
        ThemeStyler.styleSecondary(modsStatusText = new TextView(this));
        modsStatusText.setTextSize(13.0F);
        modsStatusText.setPadding(dp(8), dp(2), 0, dp(4));
        modsStatusText.setText(statusMessage != null ? statusMessage : "");
        box.addView(modsStatusText);
        return box;
    }

    private void pickModArchive() {
        // Refused while the game runs or another import is under way; the reason appears in the
        // status line.
        if (GuestProcessManager.isRunning()) {
            postStatus(getString(2131690836));
            return;
        }
        if (importing) {
            postStatus(getString(2131690842));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // The extra MIME list narrows the picker to zip, 7z and generic binary files while the
        // base type stays open.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/zip", "application/x-zip-compressed", "application/x-7z-compressed",
                "application/octet-stream"});
        try {
            startActivityForResult(intent, 4723);
        } catch (RuntimeException e) {
            postStatus(getString(2131690753));
        }
    }

    private View makeHint(String text) {
        ThemeCache theme = ThemeCache.getInstance();
        if (theme != null) {
            BitmapTextView view = new BitmapTextView(this, theme, theme.fontFormal10, 11579568, text);
            // Themed hints wrap at a fixed width; plain hints use the platform text size.
            view.maxWidth = 120;
            view.setPadding(dp(10), 0, dp(4), dp(4));
            return view;
        }
        TextView info = new TextView(this);
        info.setText(text);
        info.setTextSize(12.0F);
        ThemeStyler.styleMuted(info);
        info.setPadding(dp(8), 0, 0, dp(4));
        return info;
    }

    private View buildModsList(LinearLayout box) {
        box.addView(makeHint(getString(2131690846)));
        // A null active entry means the base game is chosen, which marks the first row.
        ModIds.ModEntry active = StoragePaths.active(this);
        box.addView(makeModRow(0, getString(2131690849), active == null, this::chooseOriginal));
        box.addView(makeHint(getString(2131690850)));
        for (ModIds.ModEntry mod : StoragePaths.list()) {
            boolean chosen = active != null && active.modId.equals(mod.modId);
            box.addView(makeModRow(2, mod.name, chosen, () -> chooseModEntry(mod)));
            // Shows the number of saves in each mod's save folder, as a plural string.
            int count = SaveFiles.listSaves(mod.saveDir()).size();
            String saves = getResources().getQuantityString(2131623939, count, count);
            box.addView(makeHint(getString(2131690827, saves)));
            // Builds the launch flag text: both flags give "-direct -txt", only direct gives
            // "-direct " (trimmed to "-direct"), and neither gives an empty string and no hint.
            String hint = (mod.direct ? "-direct " : "") + (mod.txt ? "-txt" : "");
            if (!hint.trim().isEmpty()) {
                box.addView(makeHint(getString(2131690852, hint.trim())));
            }
            if (mod.inventory) {
                box.addView(makeHint(getString(2131690851)));
            } else if (mod.archives) {
                box.addView(makeHint(getString(2131690824)));
            }
            // The active mod gets an extra hint.
            if (chosen) box.addView(makeHint(getString(2131690858)));
            box.addView(makeButton(2, getString(2131690853), () -> onRemoveMod(mod)), matchWidthParams());
        }
        box.addView(makeHint(getString(2131690847)));
        return box;
    }

    private void chooseOriginal() {
        // null selects the base game in chooseMod.
        chooseMod(null);
    }

    private void chooseModEntry(ModIds.ModEntry mod) {
        chooseMod(mod.modId);
    }

    private void onRemoveMod(ModIds.ModEntry mod) {
        confirmRemoveMod(mod);
    }

    private void chooseMod(String modId) {
        // The mod cannot change while the game runs.
        if (GuestProcessManager.isRunning()) {
            Toast.makeText(this, 2131690836, Toast.LENGTH_LONG).show();
            return;
        }
        ModIds.ModEntry active = StoragePaths.active(this);
        // Nothing to do when the choice is already active: null with no active mod, or an id equal
        // to the active one.
        if (modId == null ? active == null : active != null && active.modId.equals(modId)) return;
        // Switching needs the save lock, so it cannot run alongside a save import or mod work.
        if (!D2SaveFiles.tryAcquire()) {
            Toast.makeText(this, 2131690825, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            StoragePaths.select(this, modId);
        } finally {
            D2SaveFiles.release();
        }
        DebugLog.log("mods: " + (modId == null ? "original" : modId) + " chosen");
        // Rebuilt so the markers and hints of all entries follow the new choice.
        buildUi("mods");
    }

    private void confirmRemoveMod(ModIds.ModEntry mod) {
        if (GuestProcessManager.isRunning()) {
            Toast.makeText(this, 2131690836, Toast.LENGTH_LONG).show();
            return;
        }
        TextView view = new TextView(this);
        // The message names the mod and the backup folder.
        view.setText(getString(2131690854, mod.name, "D2Android/Sicherungen"));
        view.setTextSize(16.0F);
        int pad = dp(16);
        view.setPadding(pad, pad, pad, 0);
        ThemeStyler.styleSecondary(view);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(getString(2131690856), (d, which) -> onRemoveConfirmed(mod, d, which))
                .setNegativeButton(getString(2131689744), null)
                .create();
        dialog.show();
        SoundFeedback.installTouchHandler(dialog);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(ThemeStyler.createBackground(getResources().getDisplayMetrics().density));
        for (int id : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            TextView button = dialog.getButton(id);
            if (button != null) button.setTextColor(-3689609);
        }
        DialogButtons.mergeButtons(dialog, dialog.getButton(AlertDialog.BUTTON_POSITIVE),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    private View buildSettingRow(SkillSettings.SkillSetting setting, String text) {
        boolean launchBound = isPlugYBound(setting);
        // Settings tied to the plugin's launch options are left out entirely when the plugin is
        // not bundled.
        if (setting.pluginKey != null && !PlugYConfig.isPluginBundled(this) && launchBound) return null;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        renderSettingRow(setting, text, box);
        // Registered so a change to any other setting redraws this row too.
        registerRefresh(box, () -> refreshSettingRow(setting, text, box));
        return box;
    }

    private static boolean isPlugYBound(SkillSettings.SkillSetting setting) {
        // && binds tighter than ||: a setting is bound when it has a pluginKey and is not saved,
        // and SHARED and RESPEC always are.
        return setting.pluginKey != null && !setting.saved || setting == SkillSettings.SHARED || setting == SkillSettings.RESPEC;
    }

    private void onRegenChanged(String key) {
        // The toast shows only when consumeResume reports true for the current regen setting.
        if (LaunchSettings.consumeResume(this, key, LaunchSettings.isAlwaysRegenMap(this))) {
            Toast.makeText(this, getString(2131690717), Toast.LENGTH_LONG).show();
        }
        // The rebuild is posted so it runs after the click handler that triggered it has returned.
        groupView.post(this::reloadGameGroup);
    }

    private void reloadGameGroup() {
        // Only rebuilds when the game group is the open one.
        if ("spiel".equals(SettingsUi.currentGroup(groupView))) buildUi("spiel");
    }

    private void renderSettingRow(SkillSettings.SkillSetting setting, String title, LinearLayout row) {
        row.removeAllViews();
        boolean launchBound = isPlugYBound(setting);
        String[] labels = settingValues(setting);
        int value = LaunchSettings.getOverrideState(this, setting);
        String preset = LaunchSettings.getSwPreset(this);
        // Editable when the setting is not launch-bound or plugy is on, and its prerequisites are
        // met by the stored preferences.
        boolean editable = (!launchBound || LaunchSettings.isPlugy(this))
                && SkillSettings.prerequisitesMet(setting, LaunchSettings.getAllPrefs(this));
        Runnable cycle = () -> cycleSetting(setting);
        ThemeCache theme = ThemeCache.getInstance();
        if (theme != null) {
            BitmapTextView caret = new BitmapTextView(this, theme, theme.font16, 13815494, title);
            caret.setPadding(dp(8), dp(8), dp(4), dp(4));
            // Value 0 is drawn in the dim colour, other values in the highlight colour.
            caret.setLabel(labels[value], value == 0 ? 7368816 : 13152372);
            caret.setClickable(editable);
            if (editable) caret.setOnClickListener(btn -> runOnSelect(cycle, btn));
            caret.clickFilter = dir -> stepSetting(setting, dir);
            row.addView(caret);
        } else {
            Button caret = new Button(this);
            caret.setText(title + ": " + labels[value]);
            caret.setEnabled(editable);
            caret.setOnClickListener(btn -> runOnButton(cycle, btn));
            row.addView(caret);
        }
        row.addView(makeHint(describeSetting(setting)));
        // When the value differs from the preset's default, a hint names the preset and its
        // default label.
        if (value != setting.defaultFor(preset))
            row.addView(makeHint(getString(2131690959, languageLabel(preset),
                    labels[setting.defaultFor(preset)])));
        // A disabled row is dimmed, with an extra hint when plugy being off is the reason.
        if (!editable) {
            if (launchBound && !LaunchSettings.isPlugy(this)) {
                row.addView(makeHint(getString(2131690978)));
            }
            row.setAlpha(0.45F);
        } else if (setting == SkillSettings.LADDER && !LaunchSettings.isPlugy(this)) {
            row.addView(makeHint(getString(2131690975)));
        }
    }

    private void refreshSettingRow(SkillSettings.SkillSetting setting, String title, LinearLayout row) {
        renderSettingRow(setting, title, row);
    }

    private void cycleSetting(SkillSettings.SkillSetting setting) {
        // Moves to the setting's next value and redraws all rows, since other rows may depend on
        // this one.
        LaunchSettings.setOverride(this, setting, setting.nextValue(LaunchSettings.getOverrideState(this, setting)));
        refreshRows();
    }

    private boolean stepSetting(SkillSettings.SkillSetting setting, int step) {
        // Steps within 0 to limit - 1: with limit 3 and value 2, +1 gives 3, which is refused and
        // returns false.
        int value = LaunchSettings.getOverrideState(this, setting) + step;
        if (value >= 0 && value < setting.limit) {
            LaunchSettings.setOverride(this, setting, value);
            refreshRows();
            return true;
        }
        return false;
    }

    private String describeSetting(SkillSettings.SkillSetting setting) {
        if (setting == SkillSettings.QUALITY) return getString(2131690988);
        if (setting == SkillSettings.NO_DROP) return getString(2131690980);
        if (setting == SkillSettings.RUNES) return getString(2131690991);
        if (setting == SkillSettings.BOSS) return getString(2131690947);
        if (setting == SkillSettings.UNIQUES) return getString(2131691001);
        if (setting == SkillSettings.GAMBLE) return getString(2131690972);
        if (setting == SkillSettings.EXP) return getString(2131690968);
        if (setting == SkillSettings.DENSITY) return getString(2131690958);
        if (setting == SkillSettings.LADDER) return getString(2131690974);
        if (setting == SkillSettings.COW) return getString(2131690951);
        if (setting == SkillSettings.UBER) return getString(2131690999);
        if (setting == SkillSettings.SHARED) return getString(2131690994);
        if (setting == SkillSettings.SORT) return getString(2131690996);
        if (setting == SkillSettings.RESPEC) return getString(2131690989);
        return getString(2131691003);
    }

    /**
     * Builds the view for one catalog item; items that are not available on this install return
     * null.
     */
    private View buildItem(SettingsCatalog.SettingsItem item) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        switch (item.key) {
            case "swRunes":
            case "swWorld":
            case "swDensity":
            case "swGamble":
            case "swLadder":
            case "swBoss":
            case "swSort":
            case "swUber":
            case "swNoDrop":
            case "swShared":
            case "swCow":
            case "swExp":
            case "swUniques":
            case "swQuality":
                // All named settings share one builder that looks the setting up by its key.
                return buildSettingRow(SkillSettings.findByName(item.key), item.labelKey);
            case "argsFree":
                return buildArgsField(view, item.labelKey);
            case "argTxt":
                view.addView(makeToggle(item.labelKey, LaunchSettings.isArgTxt(this),
                        LaunchSettings.scopedKey(this, "argTxt"), this::updateArgsSummary));
                view.addView(makeHint(getString(2131690765)));
                return view;
            case "background":
                view.addView(makeTitle(item.labelKey));
                backgroundText = new TextView(this);
                backgroundText.setText(getString(2131690777,
                        D2BackgroundActivity.buildStatusSummary(this)));
                ThemeStyler.styleMuted(backgroundText);
                backgroundText.setPadding(dp(8), 0, 0, dp(4));
                view.addView(backgroundText);
                view.addView(makeButton(3, getString(2131690776), this::openBackground), matchWidthParams());
                return view;
            case "respec":
                return PlugYConfig.isPluginBundled(this) ? buildSettingRow(SkillSettings.RESPEC, item.labelKey) : null;
            case "appLanguage": {
                view.addView(makeTitle(item.labelKey));
                view.addView(makeHint(getString(2131690820)));
                String current = gameLanguageName();
                if (current != null) view.addView(makeHint(getString(2131690819, current)));
                RadioGroup group = new RadioGroup(this);
                // The two arrays run in parallel; each button's id is 1100 plus its index, so "fr"
                // at index 3 gets 1103 and onLanguageChecked maps it back.
                String[] tags = {"auto", "de", "en", "fr", "es", "it"};
                int[] labels = {2131690814, 2131690815, 2131690816, 2131690818, 2131690817, 2131690821};
                String chosen = LaunchSettings.getAppLanguage(this);
                for (int i = 0; i < tags.length; i++) {
                    int id = 1100 + i;
                    addRadioButton(group, id, getString(labels[i]));
                    if (tags[i].equals(chosen)) group.check(id);
                }
                group.setOnCheckedChangeListener((g, id) -> onLanguageChecked(tags, g, id));
                view.addView(group);
                return view;
            }
            case "swPreset":
                // Registered so a preset change or a setting change redraws this row.
                registerRefresh(view, () -> refreshPreset(view));
                return buildPresetRow(view);
            case "modsList":
                return buildModsList(view);
            case "updateCheck":
                return makeToggle(item.labelKey, LaunchSettings.isUpdateCheck(this), "updateCheck");
            case "shortcut": {
                view.addView(makeHint(getString(2131690930)));
                TextView path = new TextView(this);
                ThemeStyler.styleSecondary(path);
                view.addView(makeButton(2, item.labelKey, () -> showShortcutInfo(path)), matchWidthParams());
                view.addView(path);
                return view;
            }
            case "mod":
                return buildRow(2, item.labelKey);
            case "news":
                return makeButton(3, item.labelKey, this::openNews);
            case "about":
                view.addView(makeTitle(item.labelKey));
                view.addView(makeHint(getString(2131689499)));
                return view;
            case "argNs":
                view.addView(makeToggle(item.labelKey, LaunchSettings.isArgNs(this),
                        LaunchSettings.scopedKey(this, "argNs"), this::updateArgsSummary));
                view.addView(makeHint(getString(2131690763)));
                return view;
            case "plugy":
                if (!PlugYConfig.isPluginBundled(this)) return null;
                view.addView(buildRow(1, item.labelKey));
                view.addView(makeHint(getString(2131690878, "D2Android/Sicherungen")));
                view.addView(makeHint(getString(2131690879)));
                view.addView(makeHint(getString(2131690783)));
                return view;
            case "sound": {
                LinearLayout options = new LinearLayout(this);
                options.setOrientation(LinearLayout.VERTICAL);
                options.addView(makeToggle(item.labelKey, LaunchSettings.isSound(this), "sound", this::onSoundChanged));
                options.addView(makeHint(getString(2131690940)));
                return options;
            }
            case "statsPages":
                return PlugYConfig.isPluginBundled(this)
                        ? makeToggle(item.labelKey, LaunchSettings.isStatsPages(this), "statsPages") : null;
            case "savesLoad":
                // Kept in a field so setSavesLocked can disable it while saves are busy.
                view.addView(savesButton = makeButton(2, item.labelKey, this::pickSavesArchive), matchWidthParams());
                ThemeStyler.styleSecondary(savesStatusText = new TextView(this));
                savesStatusText.setText(savesSummary);
                view.addView(savesStatusText);
                setSavesLocked(D2SaveFiles.isBusy());
                return view;
            case "gameFolder":
                view.addView(makeTitle(item.labelKey));
                ThemeStyler.styleSecondary(gameFolderText = new TextView(this));
                view.addView(gameFolderText);
                // Called after gameFolderText is set, since showGameFolder needs the view.
                showGameFolder();
                view.addView(makeButton(2, getString(2131689889), this::chooseGameFolder), matchWidthParams());
                return view;
            case "frameRate": {
                view.addView(makeTitle(item.labelKey));
                view.addView(makeHint(getString(2131690788)));
                RadioGroup rates = new RadioGroup(this);
                float[] displayRates = DisplayRefreshHelper.getRefreshRates(this);
                // The highest rate the display reports, shown next to rates it does not support.
                int hz = Math.round(RefreshRates.maxValue(displayRates));
                for (int value : RefreshRates.SUPPORTED_RATES) {
                    String label = value == 0
                            ? getString(2131690790)
                            : getString(2131690787, value);
                    boolean fits = RefreshRates.isSupported(value, displayRates);
                    if (!fits) label = getString(2131690789, label, hz);
                    // Ids are 1200 plus the rate, so 60 gets 1260 and onFrameRateChecked subtracts
                    // 1200 again; rate 0 has its own label.
                    int id = 1200 + value;
                    addRadioButton(rates, id, label);
                    View radio = rates.findViewById(id);
                    radio.setEnabled(fits);
                    if (!fits) radio.setAlpha(0.45F);
                }
                // The stored rate is checked against the display's rates by LaunchSettings.
                rates.check(1200 + LaunchSettings.getFrameRate(this, displayRates));
                rates.setOnCheckedChangeListener((g, id) -> onFrameRateChecked(g, id));
                view.addView(rates);
                return view;
            }
            case "modsImport":
                return buildModsImportSection(view, item.labelKey);
            case "bigStash":
                return PlugYConfig.isPluginBundled(this) ? buildBigStashRow(item.labelKey) : null;
            case "telemetry":
                view.addView(makeToggle(item.labelKey, LaunchSettings.isTelemetry(this), "telemetry",
                        this::onTelemetryChanged));
                view.addView(makeHint(getString(2131691005)));
                return view;
            case "argDirect":
                view.addView(makeHint(getString(2131690859)));
                view.addView(makeHint(getString(2131690826)));
                view.addView(makeToggle(item.labelKey, LaunchSettings.isArgDirect(this),
                        LaunchSettings.scopedKey(this, "argDirect"), this::updateArgsSummary));
                view.addView(makeHint(getString(2131690761)));
                return view;
            case "licenses":
                return makeButton(3, item.labelKey, this::openLicenses);
            case "gameLines": {
                view.addView(makeTitle(item.labelKey));
                view.addView(makeHint(getString(2131690937)));
                RadioGroup lines = new RadioGroup(this);
                // The ids are the line counts themselves; 1000 stands for the stored 0, and
                // onGameLinesChecked maps it back.
                addRadioButton(lines, 540, getString(2131690934));
                addRadioButton(lines, 600, getString(2131690935));
                addRadioButton(lines, 1000, getString(2131690936));
                int saved = LaunchSettings.getGameLines(this);
                lines.check(saved != 0 ? saved : 1000);
                lines.setOnCheckedChangeListener((g, id) -> onGameLinesChecked(g, id));
                view.addView(lines);
                return view;
            }
            case "bigInventory":
                // Only offered when the mod executable is present.
                return GameFolderSetup.hasModExecutable(this) ? buildRow(3, item.labelKey) : null;
            case "autosave":
                return PlugYConfig.isPluginBundled(this)
                        ? makeToggle(item.labelKey, LaunchSettings.isAutosave(this), "autosave") : null;
            case "savesShare":
                view.addView(makeHint(getString(2131690884)));
                view.addView(makeButton(2, item.labelKey, this::shareSaves), matchWidthParams());
                return view;
            case "install":
                return makeButton(2, item.labelKey, this::openInstall);
            case "skipIntro":
                return makeToggle(item.labelKey, LaunchSettings.isSkipIntro(this), "skipIntro");
            case "editButtons":
                view.addView(makeTitle(item.labelKey));
                view.addView(makeHint(getString(2131690785)));
                return view;
            default: {
                // Remaining keys are the PlugY switches "plugy" + option name
                String[] keys = PlugYConfig.KEYS;
                int index = -1;
                for (int i = 0; i < keys.length; i++) {
                    if (("plugy" + keys[i]).equals(item.key)) {
                        index = i;
                        break;
                    }
                }
                if (index < 0) return null;
                if (!PlugYConfig.isPluginBundled(this)) return null;
                String flag = "plugy" + keys[index];
                String name = keys[index];
                // Only the map regeneration switch gets a change callback.
                Runnable regenChanged = "AlwaysRegenMapInSP".equals(name) ? () -> onRegenChanged(name) : null;
                View caret = makeToggle(item.labelKey,
                        LaunchSettings.getPlugy(this, name, PlugYConfig.DEFAULTS[index]), flag, regenChanged);
                // The shared gold switch is shown greyed out with a hint while the shared setting
                // is off.
                if ("ActiveSharedGold".equals(name) && !LaunchSettings.isSharedEnabled(this)) {
                    caret.setEnabled(false);
                    caret.setClickable(false);
                    caret.setAlpha(0.45F);
                    view.addView(caret);
                    view.addView(makeHint(getString(2131690927)));
                    return view;
                }
                return caret;
            }
        }
    }

    private void addRadioButton(RadioGroup group, int id, String text) {
        RadioButton button = new RadioButton(this);
        // Explicit ids let the change listeners map a checked id back to its value.
        button.setId(id);
        button.setText(text);
        ThemeStyler.styleCheckBox(button);
        group.addView(button);
    }

    private void onLanguageChecked(String[] tags, RadioGroup group, int id) {
        // Reverses the id rule from buildItem: id 1103 gives tags[3].
        String tag = tags[id - 1100];
        if (tag.equals(LaunchSettings.getAppLanguage(this))) return;
        LocaleUtils.setLanguage(this, tag);
        // Recreated so the whole screen appears in the new language.
        recreate();
    }

    private void onFrameRateChecked(RadioGroup group, int id) {
        // -1 is reported when the group is cleared, and is not stored.
        if (id != -1) LaunchSettings.setFrameRate(this, id - 1200);
    }

    private void onRemoveConfirmed(ModIds.ModEntry mod, DialogInterface dialog, int which) {
        removeModAsync(mod);
    }

    private void onPresetButton(String preset, View view) {
        confirmPreset(preset);
    }

    private View buildArgsField(LinearLayout parent, String description) {
        parent.addView(makeTitle(description));
        parent.addView(makeHint(getString(2131690769)));
        TextView field = new EditText(this);
        field.setSingleLine(true);
        field.setText(LaunchSettings.getArgsFree(this));
        field.setHint(getString(2131690768));
        field.setTextColor(-3624844);
        field.setHintTextColor(-7370112);
        field.setTextSize(14.0F);
        // Plain single-line text with no suggestions, so the keyboard leaves the arguments as
        // typed.
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is stored at once and the summary below is refreshed.
                LaunchSettings.setArgsFree(D2SettingsActivity.this, s.toString());
                updateArgsSummary();
            }
        });
        LinearLayout.LayoutParams params = matchWidthParams();
        params.leftMargin = dp(8);
        parent.addView(field, params);
        // The summary and warning views are created together, so updateArgsSummary can rely on
        // warningText whenever argsSummaryText is set.
        argsSummaryText = new TextView(this);
        argsSummaryText.setTextSize(12.0F);
        argsSummaryText.setTextColor(-3689609);
        argsSummaryText.setPadding(dp(8), dp(2), 0, dp(2));
        parent.addView(argsSummaryText);
        warningText = new TextView(this);
        warningText.setTextSize(12.0F);
        warningText.setTextColor(-45747);
        warningText.setPadding(dp(8), 0, 0, dp(4));
        parent.addView(warningText);
        updateArgsSummary();
        return parent;
    }

    /** Shows the resulting command line and warnings about the free arguments. */
    private void updateArgsSummary() {
        TextView summary = argsSummaryText;
        if (summary == null) return;
        summary.setText(getString(2131690770, LaunchSettings.getLaunchArgs(this)));
        LaunchArgs.ParsedArgs parsed = LaunchArgs.parse(LaunchSettings.getArgsFree(this));
        StringBuilder warning = new StringBuilder();
        // Each tagged entry is an array of the argument and a conflict code; codes 1 to 3 have
        // their own messages, any other code the general one.
        for (Object tagged : parsed.tagged) {
            Object[] entry = (Object[]) tagged;
            int conflict = (Integer) entry[1];
            int messageId;
            switch (conflict) {
                case 1:
                    messageId = 2131690774;
                    break;
                case 2:
                    messageId = 2131690773;
                    break;
                case 3:
                    messageId = 2131690771;
                    break;
                default:
                    messageId = 2131690772;
                    break;
            }
            if (warning.length() > 0) warning.append('\n');
            warning.append(getString(messageId, (String) entry[0]));
        }
        // Unknown arguments are listed together, separated by spaces.
        if (!parsed.unknown.isEmpty()) {
            if (warning.length() > 0) warning.append('\n');
            warning.append(getString(2131690766, String.join(" ", parsed.unknown)));
        }
        warningText.setText(warning);
        // The warning line is hidden when nothing is wrong.
        warningText.setVisibility(warning.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private View buildPresetRow(LinearLayout view) {
        view.removeAllViews();
        String preset = LaunchSettings.getSwPreset(this);
        boolean customized = LaunchSettings.hasOverrides(this);
        String line = languageLabel(preset);
        if (customized) line = getString(2131690983, line);
        // Tapping the row offers the other preset; confirmPreset asks first when overrides exist.
        String next = SkillSettings.otherPreset(preset);
        ThemeCache theme = ThemeCache.getInstance();
        if (theme != null) {
            BitmapTextView caret = new BitmapTextView(this, theme, theme.font16, 13815494, getString(2131690984));
            caret.setPadding(dp(8), dp(8), dp(4), dp(4));
            caret.setLabel(line, 13152372);
            caret.setClickable(true);
            caret.setOnClickListener(btn -> onPresetClicked(next, btn));
            view.addView(caret);
        } else {
            Button caret = new Button(this);
            caret.setText(getString(2131690984) + ": " + line);
            caret.setOnClickListener(btn -> onPresetButton(next, btn));
            view.addView(caret);
        }
        // The classic hints appear only for the classic preset without overrides.
        boolean classic = "classic".equals(preset) && !customized;
        view.addView(makeHint(getString(classic ? 2131690949 : 2131690963)));
        if (!LaunchSettings.isMod(this))
            view.addView(makeHint(getString(2131690977)));
        ModIds.ModEntry mod = StoragePaths.active(this);
        if (mod != null) view.addView(makeHint(getString(2131690976, mod.name)));
        view.addView(makeHint(getString(classic ? 2131690943 : 2131690942)));
        return view;
    }

    private void refreshPreset(LinearLayout box) {
        // Rebuilds the row in place inside the same container.
        buildPresetRow(box);
    }

    private void pickSavesArchive() {
        // Refused while the game runs or a save job holds the lock; the reason goes to the saves
        // status line.
        if (GuestProcessManager.isRunning()) {
            postSavesMessage(getString(2131690744));
            return;
        }
        if (D2SaveFiles.isBusy()) {
            postSavesMessage(getString(2131690745));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/zip", "application/x-zip-compressed", "application/octet-stream"});
        try {
            startActivityForResult(intent, 4720);
        } catch (RuntimeException e) {
            postSavesMessage(getString(2131690753));
        }
    }

    private void onImportConfirmed(Uri uri, DialogInterface dialog, int which) {
        startSavesImport(uri);
    }

    private void startSavesImport(Uri uri) {
        // Order matters: game folder, running game, then the save lock, which is taken here on the
        // main thread and released by importSaves.
        File gameRoot = GameDirs.resolveGameDir(this);
        if (gameRoot == null) {
            postSavesMessage(getString(2131690752));
            return;
        }
        if (GuestProcessManager.isRunning()) {
            postSavesMessage(getString(2131690744));
            return;
        }
        if (!D2SaveFiles.tryAcquire()) {
            postSavesMessage(getString(D2SaveFiles.isBusy() ? 2131690745 : 2131690744));
            return;
        }
        setSavesLocked(true);
        postSavesMessage(getString(2131690751));
        ModIds.ModEntry activeMod = StoragePaths.active(this);
        // With an active mod the import goes into that mod's save folder and locks its root;
        // otherwise the base game folder.
        File gameRootDir = activeMod != null ? activeMod.root : gameRoot;
        File saveDir = activeMod != null ? activeMod.saveDir() : D2SaveFiles.findSaveDir(gameRoot);
        new Thread(() -> importSaves(gameRootDir, saveDir, uri), "D2SavesImport").start();
    }

    private void importSaves(File gameRootDir, File saveDir, Uri uri) {
        // Runs on the worker thread; holds the save lock taken by startSavesImport.
        FolderLock.LockStatus lock = FolderLock.acquire(getPackageName(),
                appName(this), gameRootDir, "import");
        // The refusal returns before the try block, so it must release the save lock and unlock
        // the buttons itself.
        if (lock.held || lock.beatOnly) {
            postSavesMessage(describeStashState(this, lock, false));
            D2SaveFiles.release();
            mainHandler.post(this::onImportRefused);
            return;
        }
        try {
            // Saves left from an interrupted import are recovered and scanned before anything new
            // is written.
            if (D2SaveFiles.recoverImport(saveDir)) SaveRepairer.scanSaves(saveDir);
            File backup;
            try {
                // A backup is written first; if that fails the import stops, and the finally block
                // below still unlocks and releases.
                backup = D2SaveFiles.exportBackup(saveDir, "vor-Laden");
            } catch (Exception e) {
                postSavesMessage(getString(2131690732, describeError(e)));
                return;
            }
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                // A null stream is turned into an UNREADABLE save error and reported by the catch
                // below.
                if (in == null) throw new D2SaveFiles.SaveException(D2SaveFiles.SaveException.ErrorCode.UNREADABLE, null);
                int loaded = D2SaveFiles.importZip(in, saveDir);
                postSavesMessage(getResources().getQuantityString(R.plurals.settings_saves_loaded, loaded, loaded,
                        backup != null ? getString(2131690733, "D2Android/Sicherungen/" + backup.getName()) : ""));
            } catch (Exception e) {
                // The text puts its own full stop after the reason.
                postSavesMessage(getString(2131690747, describeError(e).replaceFirst("\\.$", ""),
                        backup != null ? getString(2131690734, backup.getName()) : ""));
            }
        } finally {
            // Runs on every path after the lock was taken, including the early return on a failed
            // backup.
            FolderLock.unlock(gameRootDir);
            D2SaveFiles.release();
            mainHandler.post(this::onImportDone);
        }
    }

    private void shareSaves() {
        // Sharing takes no save lock; only the folder lock in zipAndShareSaves guards it.
        File gameDir = GameDirs.resolveGameDir(this);
        if (gameDir == null) {
            postSavesMessage(getString(2131690752));
            return;
        }
        postSavesMessage(getString(2131690755));
        ModIds.ModEntry modEntry = StoragePaths.active(this);
        File modDir = modEntry != null ? modEntry.root : gameDir;
        File saveDir = modEntry != null ? modEntry.saveDir() : D2SaveFiles.findSaveDir(gameDir);
        new Thread(() -> zipAndShareSaves(modDir, saveDir), "D2SavesShare").start();
    }

    private void zipAndShareSaves(File rootDir, File saveDir) {
        // Runs on the worker thread; a folder held elsewhere stops the share with a message.
        FolderLock.LockStatus lock = FolderLock.acquire(getPackageName(), appName(this), rootDir, "share");
        if (lock.held || lock.beatOnly) {
            postSavesMessage(describeStashState(this, lock, false));
            return;
        }
        try {
            File shareDir = new File(getFilesDir(), "share");
            File[] old = shareDir.listFiles();
            // Old share files are deleted first, so the share folder only holds the newest
            // archive.
            if (old != null) for (File f : old) f.delete();
            File zip = new File(shareDir, D2SaveFiles.timestampedName("Diablo2-Spielstaende"));
            // Interrupted imports are only repaired while the game is not running.
            if (!GuestProcessManager.isRunning() && D2SaveFiles.recoverImport(saveDir)) SaveRepairer.scanSaves(saveDir);
            int count = D2SaveFiles.zipSaves(saveDir, zip);
            // An empty archive is not shared; the message names the save folder instead.
            if (count != 0) {
                // The authority must match the package name plus ".FileProvider", and the read
                // grant lets the receiving app open the file.
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", zip);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("application/zip");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.putExtra(Intent.EXTRA_SUBJECT, getString(2131690757));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mainHandler.post(() -> onSavesShared(count, send));
                return;
            }
            postSavesMessage(getString(2131690754, saveDir));
        } catch (Exception e) {
            postSavesMessage(getString(2131690756, describeError(e)));
        } finally {
            FolderLock.unlock(rootDir);
        }
    }

    private String languageLabel(String tag) {
        // "classic" has its own label; every other tag shares one.
        return getString("classic".equals(tag) ? 2131690948 : 2131690962);
    }

    private void onAudioToggled() {
        if ("spiel".equals(SettingsUi.currentGroup(groupView))) buildUi("spiel");
    }

    private void onSoundChanged() {
        TitleMusic.refresh(this);
        if (audioPanel != null) audioPanel.refresh();
    }

    /**
     * Static so other screens can format save errors the same way; save errors map to fixed texts,
     * and other exceptions give their message or, when it is null or empty, the class name.
     */
    static String describeException(Context context, Exception e) {
        if (e instanceof D2SaveFiles.SaveException) {
            D2SaveFiles.SaveException saveException = (D2SaveFiles.SaveException) e;
            switch (saveException.type) {
                case UNREADABLE: return LocaleUtils.getString(context, 2131690741);
                case CANNOT_CREATE: return LocaleUtils.getString(context, 2131690736, saveException.detail);
                case ZIP_TOO_LARGE: return LocaleUtils.getString(context, 2131690743);
                case NO_CHARACTER: return LocaleUtils.getString(context, 2131690739);
                case CANNOT_REPLACE: return LocaleUtils.getString(context, 2131690740, saveException.detail);
                case CANNOT_WRITE: return LocaleUtils.getString(context, 2131690742, saveException.detail);
                case FILE_TOO_LARGE: return LocaleUtils.getString(context, 2131690737);
                case IMPORT_UNFINISHED: return LocaleUtils.getString(context, 2131690738, "D2Android/Sicherungen");
                case BROKEN_ZIP: return LocaleUtils.getString(context, 2131690735);
                default: return saveException.getMessage();
            }
        }
        // "IOException" is shown for an IOException without a message.
        String message = e.getMessage();
        return message == null || message.isEmpty() ? e.getClass().getSimpleName() : message;
    }

    private String describeError(Exception e) {
        return describeException(this, e);
    }

    private static void runWhenClicked(Runnable onClick, View btn) {
        onClick.run();
    }

    static String describeStashState(Context context, FolderLock.LockStatus lock, boolean exporting) {
        // beatOnly gets its own text; otherwise the holder and the time are shown when both are
        // known, with wording chosen by exporting.
        if (lock.beatOnly)
            return context.getString(2131689897);
        if (lock.holder != null && !lock.holder.isEmpty() && lock.since > 0L) {
            String time = DateFormat.getTimeFormat(context).format(new Date(lock.since));
            return context.getString(exporting ? 2131689893 : 2131689895, lock.holder, time);
        }
        return context.getString(exporting ? 2131689894 : 2131689896);
    }

    private void openInstall() {
        // While the game runs, the user is first asked to stop it.
        if (GuestProcessManager.isRunning()) {
            showStopGameDialog();
            return;
        }
        // The installer needs storage access; the result arrives in onRequestPermissionsResult
        // with code 4722.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE"},
                    4722);
            return;
        }
        startActivity(new Intent(this, D2InstallActivity.class));
    }

    private void startGame() {
        // The game may not start while saves are being written; the saves group is opened to show
        // why.
        if (D2SaveFiles.isBusy()) {
            SettingsUi.showGroup(groupView, "spielstaende");
            postSavesMessage(getString(2131690745));
            return;
        }
        startActivity(new Intent(this, D2LaunchActivity.class));
        // The settings screen closes once the launch screen is started.
        finish();
    }

    private void showShortcutInfo(TextView path) {
        // Shows the result of creating the shortcut under the button.
        path.setText(Shortcuts.create(this));
    }

    private static void runOnPress(Runnable onClick, View btn) {
        onClick.run();
    }

    private void onPresetClicked(String name, View view) {
        confirmPreset(name);
    }

    static String appName(Context context) {
        // The app label is recorded as lock holder, so describeStashState can name it to others.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    private void applyPreset(String preset) {
        // Ignored while a row check runs.
        if (busy) return;
        boolean wasOn = LaunchSettings.isModOverride(this);
        LaunchSettings.applyPreset(this, preset);
        // A preset that drops the big inventory goes through the same check as the row itself
        if (wasOn && !LaunchSettings.isModOverride(this)) {
            LaunchSettings.setPresetFlag(this, true);
            disableRow(3, this::refreshRows);
        }
        refreshRows();
    }

    private void removeMod(File gameDir, ModIds.ModEntry mod) {
        // Runs on a worker; the save lock keeps save imports and mod switches out during removal.
        if (!D2SaveFiles.tryAcquire()) {
            postStatus(getString(2131690825));
            return;
        }
        FolderLock.LockStatus lock = FolderLock.acquire(getPackageName(),
                appName(this), gameDir, "remove mod " + mod.modId);
        String message;
        try {
            // A folder held elsewhere becomes an IOException so the catch builds the failure
            // message.
            if (lock.held) {
                throw new IOException(describeStashState(this, lock, false));
            }
            if (D2SaveFiles.recoverImport(mod.saveDir()))
                SaveRepairer.scanSaves(mod.saveDir());
            // A backup is only made when the mod has saves with a modification time.
            File backup = D2SaveFiles.latestSaveModified(mod.saveDir()) > 0L
                    ? D2SaveFiles.exportBackup(mod.saveDir(), "vor-Mod-entfernen-" + mod.modId) : null;
            StoragePaths.remove(this, mod);
            message = getString(2131690857, mod.name)
                    + (backup != null ? " " + getString(2131690733,
                    "D2Android/Sicherungen/" + backup.getName()) : "");
            DebugLog.log("mods: " + mod.modId + " removed");
        } catch (IOException e) {
            message = getString(2131690855, String.valueOf(e.getMessage()));
        } finally {
            // Unlocks only when this call took the lock; held and beatOnly mean it did not.
            if (!lock.held && !lock.beatOnly)
                FolderLock.unlock(gameDir);
            D2SaveFiles.release();
        }
        String result = message;
        // The result goes to the main thread, which stores it and rebuilds the mods group.
        mainHandler.post(() -> onModRemoved(result));
    }

    private static void runOnTap(Runnable onClick, View btn) {
        onClick.run();
    }

    private void onSavesShared(int count, Intent send) {
        // The count text is stored in savesSummary as well, so a rebuild keeps it.
        String summary = savesSummary = getResources().getQuantityString(2131623938, count, count);
        if (savesStatusText != null) savesStatusText.setText(summary);
        startActivity(Intent.createChooser(send, getString(2131690886)));
    }

    private void confirmPreset(String preset) {
        if (busy) return;
        // Without overrides the preset is applied at once; otherwise the user confirms first.
        if (!LaunchSettings.hasOverrides(this)) {
            applyPreset(preset);
            return;
        }
        TextView message = new TextView(this);
        message.setText(getString(2131690960, languageLabel(preset)));
        message.setTextSize(16.0F);
        int pad = dp(16);
        message.setPadding(pad, pad, pad, 0);
        ThemeStyler.styleSecondary(message);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(message)
                .setPositiveButton(getString(2131690961),
                        (dlg, which) -> onPresetConfirmed(preset, dlg, which))
                .setNegativeButton(getString(2131689744), null)
                .create();
        dialog.show();
        SoundFeedback.installTouchHandler(dialog);
        Window verifyWindow = dialog.getWindow();
        if (verifyWindow != null) {
            verifyWindow.setBackgroundDrawable(ThemeStyler.createBackground(getResources().getDisplayMetrics().density));
        }
        for (int id : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            TextView button = dialog.getButton(id);
            if (button != null) button.setTextColor(-3689609);
        }
        DialogButtons.mergeButtons(dialog,
                dialog.getButton(AlertDialog.BUTTON_POSITIVE),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    private void onGameLinesChecked(RadioGroup group, int id) {
        // 1000 is stored as 0, matching the default check in buildItem.
        LaunchSettings.setGameLines(this, id == 1000 ? 0 : id);
    }

    private void onPresetConfirmed(String preset, DialogInterface dialog, int which) {
        applyPreset(preset);
    }

    private void onTelemetryChanged() {
        // Turning telemetry off flushes the queue.
        if (!LaunchSettings.isTelemetry(this)) {
            Telemetry.flushQueue(this);
        }
    }

    private void onStopGameConfirmed(DialogInterface dialog, int which) {
        // If the game stopped while the dialog was open, the installer path is taken directly.
        if (!GuestProcessManager.isRunning()) {
            openInstall();
            return;
        }
        // Brings the running game to the front with extras asking it to save, exit and then open
        // the installer.
        startActivity(new Intent(this, D2GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("d2_save_and_exit", true)
                .putExtra("d2_then_install", true));
    }

    /** Dark gradient behind the start button with a thin line on top. */
    private final class GradientDividerDrawable extends Drawable {
        private final Paint linePaint = new Paint();
        private final Paint gradientPaint = new Paint();
        /**
         * Start at an impossible value so the first draw builds the shader.
         */
        private int gradientTop = Integer.MIN_VALUE;
        private int gradientBottom = Integer.MIN_VALUE;

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Rebuild the shader only when the bounds moved
            if (bounds.top != gradientTop || bounds.bottom != gradientBottom) {
                gradientTop = bounds.top;
                gradientBottom = bounds.bottom;
                // A vertical gradient from transparent (0) at the top to the given colour at the
                // bottom, clamped outside the bounds.
                gradientPaint.setShader(new LinearGradient(0.0F, bounds.top, 0.0F, bounds.bottom,
                        0, -1728053248, Shader.TileMode.CLAMP));
            }
            canvas.drawRect(bounds, gradientPaint);
            linePaint.setColor(-7571386);
            // The top line is one dp high but never less than 2 px.
            canvas.drawRect(bounds.left, bounds.top, bounds.right,
                    bounds.top + Math.max(2, dp(1)), linePaint);
        }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** Draws the bitmap centered and cropped so that it covers the whole bounds. */
    private static final class CoverBitmapDrawable extends Drawable {
        private final Paint paint = new Paint();
        private final Rect srcRect = new Rect();
        private final Bitmap bitmap;

        /**
         * Unfiltered drawing keeps the scaled pixels sharp.
         */
        CoverBitmapDrawable(Bitmap bitmap) {
            this.bitmap = bitmap;
            paint.setFilterBitmap(false);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            // Scales by the larger ratio so the bitmap covers the bounds, then crops the centre:
            // bounds 1080x2400 and a 640x480 bitmap give factor 5.0, a 216x480 crop, and a source
            // rect from x 212 to 428 over the full height.
            float factor = Math.max(
                    (float) bounds.width() / bitmap.getWidth(),
                    (float) bounds.height() / bitmap.getHeight());
            int cropWidth = Math.round(bounds.width() / factor);
            int cropHeight = Math.round(bounds.height() / factor);
            srcRect.set(
                    (bitmap.getWidth() - cropWidth) / 2,
                    (bitmap.getHeight() - cropHeight) / 2,
                    (bitmap.getWidth() + cropWidth) / 2,
                    (bitmap.getHeight() + cropHeight) / 2);
            // Fills first so any rounding gap at the edges shows the background colour.
            canvas.drawColor(-15791095);
            canvas.drawBitmap(bitmap, srcRect, bounds, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // The fill colour covers the whole bounds, so the drawable is opaque.
            return PixelFormat.OPAQUE;
        }
    }

    /**
     * Click helpers like this one run the action and ignore the clicked view.
     */
    private static void runOnClick(Runnable onClick, View btn) {
        onClick.run();
    }

    private static void runOnTouch(Runnable onClick, View btn) {
        onClick.run();
    }

    private static void runOnSelect(Runnable onClick, View btn) {
        onClick.run();
    }

    private static void runOnButton(Runnable onClick, View btn) {
        onClick.run();
    }

}
