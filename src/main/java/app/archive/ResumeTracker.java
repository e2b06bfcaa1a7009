package app.archive;

import android.os.SystemClock;

/** Counts the returns of the game screen to the front and logs each with the time since the one before. */
public final class ResumeTracker {
    private static int count;
    private static long lastAt;

    private ResumeTracker() {
    }

    public static synchronized void onResume() {
        long now = SystemClock.uptimeMillis();
        count++;
        DebugLog.log("resume " + count + (lastAt != 0 ? ", " + (now - lastAt) + " ms after the one before" : ""));
        lastAt = now;
    }
}
