package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.GameFolderMaker;

/** The settings screen (D2SettingsActivity) and the in-game settings dialog, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public final GameTestSetup.PlainLook plainLook = new GameTestSetup.PlainLook();

    /**
     * Each test as in a fresh process: no saves' cooldown of a game that an earlier test handed over, and no
     * FileProvider roots of an earlier test's folders.
     */
    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(D2SaveFiles.class, "cooldownActive", false);
        GameTestSetup.forgetFileProviderRoots();
    }

    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(find(group.getChildAt(i), type));
        }
        return out;
    }

    private static <T extends TextView> T byText(View root, Class<T> type, String text) {
        for (T view : find(root, type)) if (text.contentEquals(view.getText())) return view;
        return null;
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void screenPagesSearchesAndStartGoesBackToTheLauncher() {
        D2SettingsActivity activity = Robolectric.buildActivity(D2SettingsActivity.class).setup().get();
        byText(root(activity), TextView.class, "Beute").performClick();
        CheckBox gold = byText(root(activity), CheckBox.class, "Gold aufheben");
        gold.performClick();
        assertFalse(LaunchSettings.isAutoGold(activity));

        EditText search = find(root(activity), EditText.class).get(0);
        search.setText("spielstaende teilen");
        ShadowLooper.idleMainLooper();
        // A HOST row of another group is found and drawn by the screen.
        assertNotNull(byText(root(activity), Button.class, "Spielstände teilen"));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("", search.getText().toString());

        byText(root(activity), Button.class, "Spielen").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(D2LaunchActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playstyleRowCyclesTheStoredValue() {
        Intent open = new Intent();
        D2SettingsActivity activity = Robolectric.buildActivity(D2SettingsActivity.class, open).setup().get();
        byText(root(activity), TextView.class, "Spielweise").performClick();
        // The enhanced preset's default is the highest quality; a tap cycles to the next value.
        Button quality = byText(root(activity), Button.class, "Qualität der Beute: Viel besser");
        assertNotNull(quality);
        quality.performClick();
        assertEquals(SkillSettings.QUALITY.nextValue(2),
                LaunchSettings.getOverrideState(activity, SkillSettings.QUALITY));
        assertTrue(LaunchSettings.hasOverrides(activity));
        // All rows are redrawn: the preset row now says it was changed.
        assertNotNull(byText(root(activity), Button.class, "Spielweise: Enhanced (angepasst)"));
    }

    @Test
    public void languageRadioStoresTheLanguage() {
        ActivityController<D2SettingsActivity> controller =
                Robolectric.buildActivity(D2SettingsActivity.class).setup();
        D2SettingsActivity activity = controller.get();
        byText(root(activity), TextView.class, "Anzeige").performClick();
        byText(root(activity), RadioButton.class, "Italiano").performClick();
        assertEquals("it", LaunchSettings.getAppLanguage(activity));
    }

    @Test
    public void chosenEnglishRebuildsTheScreenInEnglish() {
        ActivityController<D2SettingsActivity> controller =
                Robolectric.buildActivity(D2SettingsActivity.class).setup();
        byText(root(controller.get()), TextView.class, "Anzeige").performClick();
        byText(root(controller.get()), RadioButton.class, "English").performClick();
        ShadowLooper.idleMainLooper();
        // The rebuilt screen reads values-en: the group row and the language row are English.
        assertNotNull(byText(root(controller.get()), TextView.class, "Display"));
        assertNotNull(byText(root(controller.get()), TextView.class, "App language"));
    }

    @Test
    public void savesExtraOpensTheSavesGroup() {
        Intent open = new Intent().putExtra("d2_saves", true);
        D2SettingsActivity activity = Robolectric.buildActivity(D2SettingsActivity.class, open).setup().get();
        assertNotNull(byText(root(activity), Button.class, "Spielstände laden"));
        assertNull(byText(root(activity), CheckBox.class, "Immer laufen"));
    }

    @Test
    public void gameDialogShowsTheRowsAndBackReachesTheHost() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        SettingsHost host = new SettingsHost() {
            @Override public void onBack() { calls.add("back"); }
            @Override public void onSelect(String tag) { calls.add("select " + tag); }
            @Override public String currentTag() { return "traenke"; }
            @Override public void onDone() { calls.add("done"); }
        };
        DialogUtils.showSettingsDialog(activity, host);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        // The page opens at the host's group; launcher-only groups are not offered in game.
        assertNotNull(byText(content, CheckBox.class, "Tränke beim Händler kaufen"));
        assertNull(byText(content, TextView.class, "Mods"));
        byText(content, TextView.class, "Beute").performClick();
        assertEquals(List.of("select beute"), calls);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("select beute", "back"), calls);
    }

    /** Runs the main looper until the condition holds (worker threads post their results). */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        StringBuilder text = new StringBuilder();
        for (TextView view : find(dialog.getWindow().getDecorView(), TextView.class)) text.append(view.getText()).append('\n');
        return text.toString();
    }

    /** A classic .d2s whose one stash item lies in row {@code row} (the small chest has rows 0-3). */
    private static byte[] classicSave(int row) {
        byte[] b = new byte[800 + 4 + 16 + 4];
        b[0] = 0x55; b[1] = (byte) 0xAA; b[2] = 0x55; b[3] = (byte) 0xAA;
        b[4] = 0x60;
        b[765] = 'i'; b[766] = 'f'; b[797] = 'J'; b[798] = 'M';
        b[800] = 1;
        int item = 804;
        b[item] = 'J'; b[item + 1] = 'M';
        setBits(b, item, 32, 1, 1);
        setBits(b, item, 39, 1, 1);
        setBits(b, item, 48, 10, 101);
        setBits(b, item, 69, 4, row);
        setBits(b, item, 73, 3, 5);
        b[item + 16] = 'j'; b[item + 17] = 'f';
        return b;
    }

    private static void setBits(byte[] b, int offset, int bit, int n, int v) {
        for (int i = 0; i < n; i++) {
            int p = bit + i;
            if (((v >> i) & 1) != 0) b[offset + (p >> 3)] |= (byte) (1 << (p & 7));
        }
    }

    private File gameFolder(Activity activity) throws Exception {
        File game = tmp.newFolder("game");
        GameFolderMaker.make(game);
        assertEquals(GameInstallValidator.ValidationStatus.OK, GameDirs.selectGameDir(activity, game).status);
        return game;
    }

    /** The game folder's save folder, holding the classic save {@code name} with its stash item in {@code row}. */
    private File savesWith(Activity activity, String name, int row) throws Exception {
        File saves = D2SaveFiles.findSaveDir(gameFolder(activity));
        saves.mkdirs();
        Files.write(new File(saves, name).toPath(), classicSave(row));
        return saves;
    }

    /** Where the app puts its backups. */
    private static File backups() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "D2Android/Sicherungen");
    }

    @Test
    public void bigStashOffChecksTheSavesFirst() throws Exception {
        D2SettingsActivity activity = Robolectric.buildActivity(D2SettingsActivity.class).setup().get();
        File hero = new File(savesWith(activity, "Hero.d2s", 5), "Hero.d2s");
        byText(root(activity), TextView.class, "Spielweise").performClick();
        byText(root(activity), Button.class, "Große Truhe: An").performClick();
        // The stash item in row 5 would not fit the small chest: the row stays on and names Hero.
        waitFor(() -> dialogText() != null);
        assertTrue(dialogText(), dialogText().contains("Hero"));
        assertTrue(LaunchSettings.isBigStash(activity));
        ShadowDialog.getLatestDialog().dismiss();

        Files.write(hero.toPath(), classicSave(2));
        byText(root(activity), Button.class, "Große Truhe: An").performClick();
        waitFor(() -> dialogText() != null);
        // Nothing is lost: the saves are backed up, then the row goes off.
        assertFalse(LaunchSettings.isBigStash(activity));
        assertTrue(dialogText(), dialogText().contains("Sicherung-vor-kleiner-Truhe"));
        File backups = backups();
        assertEquals(1, backups.list().length);
    }

    @Test
    public void modIsImportedChosenAndRemovedWithBackup() throws Exception {
        D2SettingsActivity activity = Robolectric.buildActivity(D2SettingsActivity.class).setup().get();
        gameFolder(activity);
        File zip = tmp.newFile("Kleine-Mod.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("data/global/excel/misc.bin"));
            out.write(new byte[]{0, 0, 0, 0});
        }
        byText(root(activity), TextView.class, "Mods").performClick();
        byText(root(activity), Button.class, "Mod hinzufügen").performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        waitFor(() -> StoragePaths.active(activity) != null);
        ModIds.ModEntry mod = StoragePaths.active(activity);
        waitFor(() -> byText(root(activity), TextView.class,
                mod.name + " hinzugefügt (Dateien: 1) und gewählt.") != null);

        Files.write(new File(mod.saveDir(), "Mule.d2s").toPath(), classicSave(1));
        byText(root(activity), Button.class, "Entfernen").performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .performClick();
        waitFor(() -> find(root(activity), TextView.class).stream()
                .anyMatch(v -> v.getText().toString().startsWith(mod.name + " entfernt.")));
        assertTrue(StoragePaths.list().isEmpty());
        assertFalse("nothing of the mod stays", mod.root.exists());
        assertNull(StoragePaths.active(activity));
        File backups = backups();
        assertTrue(backups.list()[0], backups.list()[0].startsWith("Sicherung-vor-Mod-entfernen-" + mod.modId));
    }

    @Test
    public void savesAreImportedAfterConfirmAndBackup() throws Exception {
        D2SettingsActivity activity = Robolectric.buildActivity(D2SettingsActivity.class,
                new Intent().putExtra("d2_saves", true)).setup().get();
        File saves = savesWith(activity, "Old.d2s", 1);
        File zip = tmp.newFile("saves.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("New.d2s"));
            out.write(classicSave(2));
        }
        byText(root(activity), Button.class, "Spielstände laden").performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(), dialogText().contains("Spielstände laden?"));
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> new File(saves, "New.d2s").exists() && !D2SaveFiles.isBusy());
        waitFor(() -> find(root(activity), TextView.class).stream().anyMatch(v -> v.getText().toString().startsWith("1 Datei geladen.")));
        assertTrue(new File(saves, "Old.d2s").exists());
        File backups = backups();
        assertTrue(backups.list()[0].startsWith("Sicherung-vor-Laden"));

        // A zip without a save fails after its backup, with one full stop after the reason.
        File empty = tmp.newFile("empty.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(empty))) {
            out.putNextEntry(new ZipEntry("readme.txt"));
        }
        byText(root(activity), Button.class, "Spielstände laden").performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        String failed = "Laden fehlgeschlagen: Die Zip-Datei enthält keinen Spielstand (.d2s). Die vorherigen";
        waitFor(() -> find(root(activity), TextView.class).stream().anyMatch(v -> v.getText().toString().startsWith(failed)));
    }

    @Test
    public void savesAreSharedAsZip() throws Exception {
        D2SettingsActivity activity = Robolectric.buildActivity(D2SettingsActivity.class,
                new Intent().putExtra("d2_saves", true)).setup().get();
        savesWith(activity, "Hero.d2s", 1);
        byText(root(activity), Button.class, "Spielstände teilen").performClick();
        waitFor(() -> byText(root(activity), TextView.class, "1 Spielstand wird geteilt.") != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.caltania.diablo2.FileProvider", zip.getAuthority());
    }

    @Test
    public void shoulderButtonsPageThroughTheGroups() {
        D2SettingsActivity activity = Robolectric.buildActivity(D2SettingsActivity.class).setup().get();
        for (int key : new int[]{KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L1}) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                activity.dispatchKeyEvent(new KeyEvent(0, 0, action, key, 0, 0, 1, 0, 0,
                        android.view.InputDevice.SOURCE_GAMEPAD));
            }
            ShadowLooper.idleMainLooper();
        }
        // R1, R1, L1: from the first group to the second.
        assertNotNull(byText(root(activity), CheckBox.class, "Zahlen in den Kugeln"));
    }
}
