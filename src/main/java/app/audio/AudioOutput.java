package app.audio;

/**
 * The app-wide switch over the guest's sound: muted (e.g. under the loading picture) or paused
 * (the activity is in the background). Sound that arrives meanwhile is dropped and its length
 * counted.
 */
public final class AudioOutput {
    private static volatile boolean muted;
    private static volatile boolean paused;
    private static long droppedMs;

    private AudioOutput() {
    }

    public static void setMuted(boolean mute) {
        muted = mute;
    }

    public static synchronized void pauseOutput() {
        paused = true;
        droppedMs = 0;
    }

    /** Ends the pause; returns how many milliseconds of sound came in during it. */
    public static synchronized long resumeOutput() {
        paused = false;
        long ms = droppedMs;
        droppedMs = 0;
        return ms;
    }

    /** Whether sound of this length should be played now; when not, it is counted. */
    static synchronized boolean admit(long ms) {
        if (paused) {
            droppedMs += ms;
        }
        return !muted && !paused;
    }
}
