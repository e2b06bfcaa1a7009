package app.archive;

abstract public class ScaleUtil {

    // Size of an image fitted to a target height, keeping aspect ratio
    // with an even width.
    public static int[] scaledSize(int w, int h, int target) {
        if (w <= 0 || h <= 0) {
            return null;
        }
        if (target <= 0) {
            // A non-positive target falls back to a height of 720.
            target = 720;
        }
        int width = (int) (target * ((float) w / h));
        // An odd width is rounded down. 1280x720 at target 480 gives 853.33, then 853, then 852.
        return new int[]{width - width % 2, target};
    }

    // Zoom multiplier for a surface rendered at frameW x frameH with a buffer of
    // bufW x bufH; the fallback scale is used when any of the sizes is not positive.
    public static float scaleFactor(float base, int bufW, int bufH, int frameW, int frameH, int fallback) {
        if (frameW <= 0 || frameH <= 0 || bufW <= 0 || bufH <= 0) {
            // The fallback ignores base.
            return fallback / 540f;
        }
        return base * Math.min(bufW / (float) frameW, bufH / (float) frameH);
    }
}
