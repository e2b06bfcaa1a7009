/*
 * Builds the color state lists, drawables and text settings that give buttons, check boxes, seek
 * bars and labels one shared palette. Most methods style a single view and keep nothing. Only
 * createBackground depends on state: the HudRenderer stored through setHost. It falls back to a
 * plain gradient panel while no host is set or the host has no belt.
 */
package app.archive;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltania.diablo2.HudRenderer;

/** Applies the app's color styling to framework views. */
public abstract class ThemeStyler {

    /**
     * volatile so that a host set on one thread is seen by views built on another.
     */
    private static volatile HudRenderer themeHost;

    private static ColorStateList createCheckedTints() {
        // State lists match in order: checked controls take the first color, and all others fall
        // through to the empty state set.
        return new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_checked}, new int[0]},
                new int[] {-3689609,
                        -7370112});
    }

    private static ColorStateList createTextColors(int enabled, int disabled) {
        // The negated enabled attribute matches disabled views first; the empty set catches every
        // enabled view.
        return new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
                new int[] {disabled, enabled});
    }

    public static void setHost(HudRenderer host) {
        themeHost = host;
    }

    /** Returns the host's themed drawable when available, otherwise a rounded gradient panel. */
    public static Drawable createBackground(float density) {

        // Copying the field to a local means the null check and the call both use the same host
        // even if setHost runs meanwhile.
        HudRenderer host = themeHost;
        if (host != null && host.hasBelt())
            return host.createFrameDrawable(Math.max(1f, density * 0.75f), -15791095);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(-15791095);
        drawable.setStroke(Math.max(1, Math.round(density)), -10859984);
        drawable.setCornerRadius(4f * density);
        return drawable;
    }

    /** Styles a button with a bordered background, a ripple and compact padding. */
    public static void styleButton(Button button, float density) {
        // Fill and stroke are both state lists, so a disabled button takes the second color of
        // each pair.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(createTextColors(-14541804, -15791095));
        drawable.setStroke(Math.max(1, Math.round(density)),
                createTextColors(-10859984, 1620019840));
        drawable.setCornerRadius(2f * density);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(-10859984), drawable, null));
        setButtonTextColor(button, -3689609);
        button.setAllCaps(false);
        // At density 2 this gives 28 pixels of horizontal and 16 of vertical padding.
        int horizontal = Math.round(14f * density);
        int vertical = Math.round(density * 8f);
        button.setPadding(horizontal, vertical, horizontal, vertical);
        // Clearing the state list animator drops any press animation the theme gave the button.
        button.setStateListAnimator(null);
    }

    /** Varies button text color while preserving the shared disabled appearance. */
    public static void setButtonTextColor(Button button, int activeColor) {
        // Only the enabled color varies; disabled text always uses the same muted color that
        // styleMuted applies.
        button.setTextColor(createTextColors(activeColor, -7370112));
    }

    /** Colors a check box and its indicator to match other selectable controls. */
    public static void styleCheckBox(CompoundButton button) {
        button.setTextColor(-2961722);
        button.setButtonTintList(createCheckedTints());
    }

    public static void styleMuted(TextView view) {
        view.setTextColor(-7370112);
    }

    /** Applies the shared accent progress, thumb, and inactive-track palette. */
    public static void styleSeekBar(SeekBar seekBar) {
        seekBar.setProgressTintList(ColorStateList.valueOf(-3689609));
        seekBar.setThumbTintList(ColorStateList.valueOf(-3689609));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(-10859984));
    }

    public static void styleSecondary(TextView view) {
        view.setTextColor(-2961722);
    }

    public static void styleTitle(TextView view) {
        view.setTextColor(-3689609);
        view.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
    }
}
