package com.caltania.diablo2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.FolderHttpServer;
import standin.GameFolderMaker;
import standin.GameStandIn;

/**
 * The host's part of a whole run of the app (the start command's -D properties and the main-path test): what the phone,
 * its user and the outside world do around the app. A phone that granted storage, notifications and the battery
 * exemption; the stand-in game folder on its storage, picked in the system's folder picker; the game stand-in behind
 * the runtime's Wine stand-in; local stand-in servers behind the app's address settings; and the end of the app's
 * process, which here is caught and followed by what Android does next.
 */
final class WholeRunHost {
    /** Where the stand-in folder lies on the phone's storage, as the folder picker names it. */
    static final String FOLDER_TREE_ID = "primary:Download/D2Android/Diablo II";

    /** Thrown in place of ending the host's process (Runtime.exit in the app's exit). */
    static final class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    private WholeRunHost() {
    }

    /** The phone: storage permission, notifications on, battery exemption granted, 4 GB free, arm64. */
    static void preparePhone(Application app) {
        grantPhone(app);
        // The shared storage (Download/…, where the installer puts the game) has 8 GB free.
        ShadowStatFs.registerStats("/", 2000000, 2000000, 2000000);
        // A 64-bit ARM phone (what Box64 needs); its GPU answers through WholeRunGpuShadow.
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
    }

    /** Storage permission, notifications on, battery exemption granted, 4 GB free in the app's storage. */
    static void grantPhone(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        ShadowStatFs.registerStats(app.getFilesDir(), 1000000, 1000000, 1000000);
    }

    /**
     * The phone's storage under {@code storage} with the stand-in game folder at Download/D2Android/Diablo II: the
     * files GameFolderMaker makes, the given characters ("Name:class:level") in its save folder, and the game
     * stand-in's scenario: in the game (direct-start states), the figure of {@code player}, a state record.
     */
    static File makeStandInFolder(File storage, String characters, String player) throws IOException {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        File game = new File(storage, "Download/D2Android/Diablo II");
        if (!game.isDirectory() && !game.mkdirs()) throw new IOException("cannot make " + game);
        GameFolderMaker.make(game);
        File saves = new File(game, "save");
        for (String c : characters.split(",")) {
            String[] f = c.trim().split(":");
            if (f[0].isEmpty()) continue;
            writeSave(saves, f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]));
        }
        // In the game, in a level: single player, area 2, level size 12.
        Files.write(new File(game, "d2-scenario.txt").toPath(), ("start 1 0 0\nwait 300\nstart 2 0 0\nfigure "
                + player + "\nreport 1 " + GameTestSetup.hex(GameTestSetup.inLevelState()) + "\n")
                .getBytes(StandardCharsets.UTF_8));
        return game;
    }

    /** A whole 1.13 character without stats, skills or items, with a valid size and checksum (as ModLink writes). */
    static void writeSave(File dir, String name, int classId, int level) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
        byte[] d = new byte[765 + 2 + 2 + 2 + 32 + 4 + 4];
        putInt(d, 0, 0xAA55AA55);
        putInt(d, 4, 0x60);
        putInt(d, 8, d.length);
        byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(n, 0, d, 20, n.length);
        d[36] = 0x20;
        d[40] = (byte) classId;
        d[43] = (byte) level;
        putAscii(d, 335, "Woo!");
        putAscii(d, 643, "w4");
        putAscii(d, 711, "WS");
        putAscii(d, 765, "gf");
        d[767] = (byte) 0xFF;
        d[768] = 0x01;
        putAscii(d, 769, "if");
        putAscii(d, 801, "JM");
        putAscii(d, 805, "JM");
        int sum = 0;
        for (int i = 0; i < d.length; i++) sum = ((sum << 1) | (sum >>> 31)) + (i >= 12 && i < 16 ? 0 : d[i] & 0xFF);
        putInt(d, 12, sum);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".d2s"))) {
            out.write(d);
        }
    }

    private static void putAscii(byte[] d, int at, String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, d, at, b.length);
    }

    private static void putInt(byte[] d, int at, int v) {
        for (int i = 0; i < 4; i++) d[at + i] = (byte) (v >>> (8 * i));
    }

    /** Local stand-in servers serving {@code folder}; the app's release check and download base point at it. */
    static FolderHttpServer startServers(Context context, File folder) throws IOException {
        FolderHttpServer server = new FolderHttpServer(folder, 0);
        String base = server.getBaseUrl();
        context.getSharedPreferences("d2_updates", Context.MODE_PRIVATE).edit()
                .putString(UpdateChecker.KEY_RELEASES_URL,
                        base + "/repos/example-dev/D2Android-Releases/releases/latest").commit();
        context.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit()
                .putString(Downloader.KEY_BASE_URL, base).commit();
        return server;
    }

    /**
     * The system's folder picker: when the activity asked for a folder tree, the picker covers it (paused,
     * stopped), the user picks the tree, and the activity comes back (restarted, resumed) with the answer; false
     * when the activity asked for none.
     */
    static boolean answerFolderPicker(ActivityController<? extends Activity> controller, String treeId) {
        Activity activity = controller.get();
        ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
        if (asked == null || !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.intent.getAction())) return false;
        shadowOf(activity).getNextStartedActivityForResult();
        controller.pause().stop();
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", treeId);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(tree));
        controller.restart().resume();
        return true;
    }

    /** The system's file picker, as the folder picker above: the activity that asked for a document gets the file. */
    static boolean answerFilePicker(ActivityController<? extends Activity> controller, File file) {
        Activity activity = controller.get();
        ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
        if (asked == null || !Intent.ACTION_OPEN_DOCUMENT.equals(asked.intent.getAction())) return false;
        shadowOf(activity).getNextStartedActivityForResult();
        controller.pause().stop();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        controller.restart().resume();
        return true;
    }

    /** The game stand-in behind the runtime's run-program hook (the rootfs is unpacked by the launcher). */
    static void installGameStandIn(Context context) throws IOException {
        GameStandIn.install(RuntimeInstaller.getRootfsDir(context), System.getProperty("java.class.path"));
    }

    /** Refuses the app's process exit from here on: Runtime.exit throws ExitCalled. */
    @SuppressWarnings("removal")
    static void catchExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new ExitCalled(status); }
        });
    }

    @SuppressWarnings("removal")
    static void endCatchExit() {
        System.setSecurityManager(null);
    }

    /** The exit in a throwable's causes, or null. */
    static ExitCalled exitIn(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) if (t instanceof ExitCalled) return (ExitCalled) t;
        return null;
    }

    /**
     * What a new process of the app starts with: the statics the ended process held (the launch gate, the saves'
     * cooldown of a handed-over game and the resume's decision of its run) are back to their start.
     */
    static void newProcess() throws ReflectiveOperationException {
        LaunchGate.releaseGate();
        LaunchGate.endStart();
        java.lang.reflect.Field cooldown = D2SaveFiles.class.getDeclaredField("cooldownActive");
        cooldown.setAccessible(true);
        cooldown.setBoolean(null, false);
        ReflectionHelpers.setStaticField(ResumeManager2.class, "result", 0);
    }

    /**
     * Runs the main looper (its clock 50 ms a round) while the app's threads and the guest work, until the
     * condition holds or maxMs of real time pass; an exit of the app's process ends it too (returned).
     */
    static ExitCalled run(BooleanSupplier until, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } catch (RuntimeException e) {
                ExitCalled exit = exitIn(e);
                if (exit == null) throw e;
                return exit;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /** The next started activity of the given type (others started before it are passed over), or null. */
    static Intent nextStarted(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }

    /** The first view of the type in the tree, shown or not. */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The start page's filter text (its status line), "" without a page. */
    static String pageStatus(Activity activity) {
        LibraryView page = find(activity.getWindow().getDecorView(), LibraryView.class);
        return page == null ? "" : ReflectionHelpers.<String>getField(page, "filterText");
    }

    /** The start page's row of the character, shown or not. */
    static View findRow(View view, String name) {
        if (view.getClass().getSimpleName().equals("EntryItemView")) {
            SaveFiles.SaveInfo item = ReflectionHelpers.getField(view, "item");
            if (name.equals(item.charName)) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findRow(group.getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first shown view whose class has the simple name. */
    static View findType(View view, String simpleName) {
        if (view.getVisibility() != View.VISIBLE) return null;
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

    /** The shown view whose text (a TextView) or description (any other view) is the label. */
    static View findLabelled(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof TextView) && label.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findLabelled(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The showing dialogs of this activity (those of an activity that has ended are not on the screen). */
    static List<Dialog> openDialogs(Activity activity) {
        List<Dialog> open = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context owner = d.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (d.isShowing() && owner == activity) open.add(d);
        }
        return open;
    }

    /** The labelled view (as findLabelled) in a showing dialog of this activity, or null. */
    static View findInDialogs(Activity activity, String label) {
        for (Dialog d : openDialogs(activity)) {
            View v = findLabelled(d.getWindow().getDecorView(), label);
            if (v != null) return v;
        }
        return null;
    }
}
