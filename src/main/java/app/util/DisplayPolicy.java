package app.util;

/**
 * Process-wide display settings applied when the Ombu game screen opens. Its one caller
 * (OmbuJuegoActivity.onCreate) passes nothing and reads nothing back, and no other file shows what
 * it sets, so it sets nothing: the game screen's own calls (immersive mode, refresh rate, sustained
 * performance, screen on) make the display settings.
 */
public final class DisplayPolicy {
    private DisplayPolicy() {
    }

    public static void apply() {
    }
}
