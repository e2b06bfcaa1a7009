package com.caltania.diablo2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: runs one screen of the app under Robolectric, the host. Not a test (its name
 * keeps surefire from picking it up); run it by name:
 * <pre>
 * mvn -B test -Dtest=StartScreen -Dstart=D2NewsActivity [-Dtap="Text1,Text2"] [-Dshot=target/screen.png]
 * </pre>
 * start: the activity (simple name in com.caltania.diablo2, or a full name), default D2LaunchActivity;
 * tap: texts of the views to tap in turn ("BACK" presses back); shot: the PNG screenshot, default
 * target/screen.png (or screen.png in -DbuildDir); qualifiers: Robolectric device qualifiers.
 * Prints the texts on the screen and in open dialogs, the activities a tap starts and the toasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        String name = System.getProperty("start", "D2LaunchActivity");
        Class<? extends Activity> type;
        try {
            type = Class.forName(name.contains(".") ? name : "com.caltania.diablo2." + name)
                    .asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(name + " is not in the build (see the exclude list in pom.xml)");
        }
        Activity activity = Robolectric.buildActivity(type).setup().get();
        idle();
        report(activity, "start " + type.getSimpleName());

        String taps = System.getProperty("tap", "");
        for (String text : taps.split(",")) {
            text = text.trim();
            if (text.isEmpty()) continue;
            if (text.equals("BACK")) {
                activity.onBackPressed();
            } else {
                View view = find(activity, text);
                if (view == null) throw new AssertionError("nothing to tap shows \"" + text + "\"");
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                view.performClick();
            }
            idle();
            report(activity, "tap " + text);
        }

        File shot = new File(System.getProperty("shot", System.getProperty("buildDir", "target") + "/screen.png"));
        writeScreenshot(activity, shot);
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Dialog> openDialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) open.add(dialog);
        return open;
    }

    private static void report(Activity activity, String step) {
        System.out.println("== " + step + (activity.isFinishing() ? " (activity finishing)" : ""));
        printTexts(activity.getWindow().getDecorView(), "  ");
        for (Dialog dialog : openDialogs()) {
            System.out.println("  -- dialog");
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("  started: " + started.toUri(0));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text.toString().replace("\n", "\n" + indent)
                        + (view.isClickable() ? "   [tap]" : ""));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }

    /** The view showing text, in open dialogs first; an exact match wins over one that contains it. */
    private static View find(Activity activity, String text) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : openDialogs()) roots.add(0, dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        for (boolean exact : new boolean[] {true, false}) {
            for (View root : roots) {
                View found = find(root, text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            String shown = String.valueOf(((TextView) view).getText());
            if (exact ? shown.equals(text) : shown.contains(text)) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The activity's window with each open dialog drawn over it, centred. */
    private static void writeScreenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : openDialogs()) {
            View view = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((width - view.getWidth()) / 2f, (height - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
