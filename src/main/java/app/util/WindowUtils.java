/*
 * Android window helpers for full-screen immersive mode, keeping the screen on, showing the soft
 * keyboard and running a task after a delay. setImmersive uses the insets controller on Android 11
 * and later and system UI flags below that, where a listener keeps hiding the bars again whenever
 * they return.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public abstract class WindowUtils {
    /**
     * Resolved once, when the class is first loaded.
     */
    public final static String downloadsPath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

    private static WeakReference activityRef = null;

    public static void setImmersive(Activity activity) {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Content draws behind the system bars, which are then hidden and come back only
            // briefly when swiped in.
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = decor.getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
            // On older releases the flags are reapplied through hideSystemUiIfVisible each time
            // the system reports a visibility change.
            decor.setOnSystemUiVisibilityChangeListener(visibility -> hideSystemUiIfVisible(decor, visibility));
        }
    }

    public static void keepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static void hideSystemUiIfVisible(View decor, int visibility) {
        // A cleared FULLSCREEN bit means the bars came back, so the full immersive flag set is
        // applied again.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private static void toggleKeyboard(InputMethodManager imm) {
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void runDelayed(Runnable task, long delayMillis) {
        if (task == null)
            return;

        Timer timer = new Timer();
        // The task runs on the Timer's own background thread, not the UI thread, and each call
        // starts a new Timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // Cancelling in finally ends the timer thread even when the task throws.
                    timer.cancel();
                }
            }
        }, delayMillis);
    }

    public static void showKeyboard(AppCompatActivity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Above Android 10 the toggle is posted to the decor view's thread after 500 ms; earlier
        // releases toggle at once from the calling thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            View view = activity.getWindow().getDecorView();
            view.postDelayed(() -> toggleKeyboard(imm), 500);
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
}
