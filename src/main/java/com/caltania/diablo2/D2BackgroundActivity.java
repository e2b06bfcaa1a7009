/*
 * Checks whether the game can keep running in the background and shows the result as a scrolling
 * list of sections, each with a colored dot and, when the check fails, a button to the matching
 * system settings page. The public static checks (notifications, battery exemption, and the
 * phantom-process flag on Android 12+) feed both the sections built in onResume and the count
 * returned by buildStatusSummary. Every settings launch goes through tryStartActivity, and most
 * fall back to the app details page when a more specific screen cannot be opened. onCreate builds
 * the empty container once, and onResume clears and refills it, so coming back from a settings
 * screen shows the current state.
 */
package com.caltania.diablo2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import app.archive.ThemeStyler;

/**
 * One screen explaining why the game may get killed and how to prevent it.
 * The status of each item is checked live.
 */
public class D2BackgroundActivity extends BaseActivity {
    /**
     * Created in onCreate and filled by onResume, which the activity lifecycle always runs after
     * onCreate.
     */
    private LinearLayout content;

    /** True when the app is exempt from battery optimizations. */
    public static boolean isBatteryUnrestricted(Context context) {
        PowerManager power = context.getSystemService(PowerManager.class);
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Reads the phantom-process monitor flag on Android 12+.
     * Returns null below Android 12, and true when the flag cannot be read.
     */
    public static Boolean readPhantomProcessFlag(Context context) {
        // Returning null rather than false lets callers drop this check entirely:
        // buildStatusSummary leaves it out of the total, and onResume shows no section for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;

        // The global setting is read first, the system property override only as a fallback.
        String value;
        try {
            value = Settings.Global.getString(context.getContentResolver(),
                    "settings_enable_monitor_phantom_procs");
        } catch (RuntimeException ignored) {
            value = null;
        }

        if (value == null || value.isEmpty()) {
            value = getSystemProperty("persist.sys.fflag.override.settings_enable_monitor_phantom_procs");
        }
        // A value that is absent or unreadable counts as monitor on, so the check reports as
        // failing rather than passing. Boolean.parseBoolean gives true only for "true" in any
        // letter case and false for any other text.
        if (value == null || value.isEmpty()) return true;
        return Boolean.parseBoolean(value);
    }

    /** Reads a system property via reflection; null when it is not available. */
    private static String getSystemProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            // The receiver passed to invoke is null because the target method is static. The
            // result is cast to String.
            return (String) properties.getMethod("get", String.class).invoke(null, key);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    public static boolean areNotificationsEnabled(Context context) {
        // If notifications are off for the whole app, the channel is not checked. If the
        // NotificationManager service is unavailable, the app-level answer stands.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return true;
        // A blocked game channel hides the notification even when notifications are allowed.
        NotificationChannel channel = manager.getNotificationChannel("d2_game");
        // A channel that does not exist yet counts as enabled, because only an explicitly blocked
        // channel fails this check.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Returns false when the setting is absent, because the default passed in is 0.
     */
    private static boolean isDeveloperSettingsEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    /** Short summary of how many of the checks pass. */
    public static String buildStatusSummary(Context context) {
        int ok = 0;
        // Example: notifications on, battery restricted, Android 12 with the flag false. ok ends
        // as 2 (notifications plus phantom) and total as 3.
        int total = 2; // notifications, battery
        if (areNotificationsEnabled(context)) ok++;
        if (isBatteryUnrestricted(context)) ok++;

        Boolean phantomCap = readPhantomProcessFlag(context);
        if (phantomCap != null) {
            total++;
            // The phantom check passes only when the monitor flag reads false, the opposite sense
            // of the other two checks.
            if (!phantomCap) ok++;
        }

        // The summary string receives the passed count first and the total second as format
        // arguments.
        return context.getString(R.string.d2_bg_summary, ok, total);
    }

    private void openNotificationSettings() {
        Intent intent;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel page only helps when notifications are allowed and the channel exists.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled() || manager == null
                || manager.getNotificationChannel("d2_game") == null) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        } else {
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, "d2_game");
        }
        // The package extra is added to both intent variants, so either settings page opens for
        // this app.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        // If neither settings page can be started, the app details page is the last resort.
        if (!tryStartActivity(intent)) openAppDetails();
    }

    private void openBatterySettings() {
        // Tries first to open the direct exemption request for this package, and returns at the
        // first screen that starts.
        if (tryStartActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName())))) return;
        // Fall back to the list, then to the app details.
        if (tryStartActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) return;
        openAppDetails();
    }

    private void openDeveloperSettings() {
        // The result is ignored: if no screen handles the intent, the tap does nothing.
        tryStartActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
    }

    /** Developer options are unlocked from the device info page. */
    private void openDeviceInfo() {
        tryStartActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
    }

    private void openAppDetails() {
        tryStartActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    /** Returns false when no activity handles the intent or starting it is not allowed. */
    private boolean tryStartActivity(Intent intent) {
        // Only these two exception types are turned into false. Any other runtime exception from
        // startActivity still propagates to the caller.
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /**
     * status is an ARGB color used only for the bullet. The button is added only when both
     * buttonText and action are non-null, so onResume hides the button for a passing check by
     * passing null text.
     */
    private void addSection(int status, String title, String text, String buttonText, Runnable action) {
        TextView heading = new TextView(this);
        heading.setText("●  " + title);
        heading.setTextSize(18);
        heading.setTextColor(0xFFD2CEC6);
        SpannableString painted = new SpannableString(heading.getText());
        // The span covers index 0 to 1, the bullet character alone, so the title keeps the base
        // color set on the heading above.
        painted.setSpan(new ForegroundColorSpan(status), 0, 1, 0);
        heading.setText(painted);
        heading.setPadding(0, toDp(16), 0, toDp(2));
        content.addView(heading);

        TextView body = new TextView(this);
        body.setText(text);
        ThemeStyler.styleMuted(body);
        content.addView(body);

        if (buttonText != null && action != null) {
            Button button = new Button(this);
            button.setText(buttonText);
            button.setOnClickListener(view -> action.run());
            content.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private int toDp(int dp) {
        // Converts dp to pixels with rounding. Example: at density 2.75, toDp(16) gives 44.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the empty container is built here, because onResume rebuilds its children every
        // time the screen returns.
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = toDp(20);
        content.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0F0C09);
        scroll.addView(content);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first keeps repeated resumes from stacking duplicate sections.
        content.removeAllViews();

        TextView title = new TextView(this);
        title.setText(getString(R.string.d2_bg_title));
        title.setTextSize(24);
        ThemeStyler.styleTitle(title);
        content.addView(title);

        TextView intro = new TextView(this);
        intro.setText(getString(R.string.d2_bg_intro));
        ThemeStyler.styleMuted(intro);
        intro.setPadding(0, toDp(4), 0, toDp(8));
        content.addView(intro);

        // Red until fixed, green once it is -- read live every time the screen opens.
        boolean notify = areNotificationsEnabled(this);
        // The action is always passed, but a passing check gets null button text, so no button
        // appears.
        addSection(notify ? 0xFF00FF00 : 0xFFFF4D4D, getString(R.string.d2_bg_notifications_title),
                notify ? getString(R.string.d2_bg_notifications_ok)
                        : getString(R.string.d2_bg_notifications_body),
                notify ? null : getString(R.string.d2_bg_notifications_action),
                this::openNotificationSettings);

        boolean battery = isBatteryUnrestricted(this);
        addSection(battery ? 0xFF00FF00 : 0xFFFF4D4D, getString(R.string.d2_bg_battery_title),
                battery ? getString(R.string.d2_bg_battery_ok) : getString(R.string.d2_bg_battery_body),
                battery ? null : getString(R.string.d2_bg_battery_action),
                this::openBatterySettings);

        // Null below Android 12, where this section is not shown.
        Boolean capped = readPhantomProcessFlag(this);
        if (capped != null) {
            String body;
            String buttonText = null;
            Runnable action = null;
            // capped false means the check passes: a confirming text, and no button.
            if (!capped) {
                body = getString(R.string.d2_bg_phantom_ok);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+: point to the developer options, or to unlocking them first.
                if (!isDeveloperSettingsEnabled(this)) {
                    body = getString(R.string.d2_bg_phantom_setup);
                    buttonText = getString(R.string.d2_bg_phantom_setup_action);
                    action = this::openDeviceInfo;
                } else {
                    body = getString(R.string.d2_bg_phantom_body);
                    buttonText = getString(R.string.d2_bg_phantom_action);
                    action = this::openDeveloperSettings;
                }
            } else {
                // Below Android 14 only the text is shown, without a button.
                body = getString(R.string.d2_bg_phantom_body_legacy);
            }
            // The color depends only on capped, while the body and button depend on the API level
            // and on whether developer options are on.
            addSection(capped ? 0xFFFF4D4D : 0xFF00FF00, getString(R.string.d2_bg_phantom_title),
                    body, buttonText, action);
        }

        // Always shown as neutral text in a fixed color, without a check or a button.
        addSection(0xFFC7B377, getString(R.string.d2_bg_miui_title),
                getString(R.string.d2_bg_miui_body), null, null);
    }
}
