package app.archive;

import android.view.WindowManager;

/** Sets the display-cutout mode on window layout parameters. */
public abstract class DisplayCutoutHelper {

    /**
     * The field exists from API level 28, and mode is a LAYOUT_IN_DISPLAY_CUTOUT_MODE constant.
     */
    public static void setCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }
}
