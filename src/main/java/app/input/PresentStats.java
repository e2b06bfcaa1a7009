package app.input;

/**
 * Counters of the frames the guest shows, for the stall watch and the logs. The request decoder
 * counts an image put into a viewable top-level window as a presented frame and each
 * ConfigureNotify it sends; idle and complete notifies belong to the Present extension, which it
 * does not offer, and stay 0.
 */
public final class PresentStats {
    public static volatile long presentCount;
    public static volatile long lastPresentAt;
    public static volatile int presentWidth;
    public static volatile int presentHeight;
    public static volatile long idleNotifies;
    public static volatile long completeNotifies;
    public static volatile long configureNotifies;
    public static volatile long lastConfigureAt;
    public static volatile int configureWidth;
    public static volatile int configureHeight;

    private PresentStats() {
    }

    static void onPresent(int width, int height, long now) {
        presentCount++;
        lastPresentAt = now;
        presentWidth = width;
        presentHeight = height;
    }

    static void onConfigure(int width, int height, long now) {
        configureNotifies++;
        lastConfigureAt = now;
        configureWidth = width;
        configureHeight = height;
    }
}
