package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The News, Licenses and Background screens, each started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ShellScreensTest {

    private static List<TextView> texts(View view, List<TextView> into) {
        if (view instanceof TextView) into.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    private static String screen(Activity activity) {
        StringBuilder all = new StringBuilder();
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            all.append(view.getText()).append('\n');
        }
        return all.toString();
    }

    private static TextView row(Activity activity, String start) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view.getText().toString().startsWith(start)) return view;
        }
        throw new AssertionError("no row " + start + " in\n" + screen(activity));
    }

    @Test
    public void newsListsTheChangelogReleases() {
        Activity news = Robolectric.buildActivity(D2NewsActivity.class).setup().get();
        String shown = screen(news);
        assertTrue(shown, shown.contains("0.2.0 · 2026-12-16"));
        assertTrue(shown, shown.contains("0.1.0 · 2026-08-01"));
        assertTrue(shown, shown.contains("•  Neue Seite „Lizenzen“: listet die mitgelieferten Bibliotheken (AndroidX,"
                + " Apache Commons Compress, IO, Lang und Codec, XZ for Java) und zeigt ihre Lizenztexte.\n•  "));
        assertFalse(shown, shown.contains(news.getString(R.string.d2_news_unavailable)));
    }

    @Test
    public void licensesOpenATextAndBackReturnsToTheList() {
        ActivityController<D2LicensesActivity> controller = Robolectric.buildActivity(D2LicensesActivity.class).setup();
        D2LicensesActivity licenses = controller.get();
        assertTrue(row(licenses, "Apache Commons Compress\n1.28.0").isClickable());
        row(licenses, "XZ for Java\n1.10").performClick();
        String detail = screen(licenses);
        assertTrue(detail, detail.contains("0BSD"));
        assertTrue(detail, detail.contains("Permission to use, copy, modify, and/or distribute this software"));
        assertFalse(detail, detail.contains("Apache Commons IO"));

        licenses.onBackPressed();
        assertFalse(licenses.isFinishing());
        assertTrue(row(licenses, "Apache Commons IO\n2.20.0").isClickable());
        licenses.onBackPressed();
        assertTrue(licenses.isFinishing());
    }

    @Test
    public void backgroundShowsItsRowsRedUntilFixedAndGreenOnReturn() {
        ActivityController<D2BackgroundActivity> controller = Robolectric.buildActivity(D2BackgroundActivity.class).setup();
        D2BackgroundActivity screen = controller.get();
        String battery = screen.getString(R.string.d2_bg_battery_title);
        assertEquals(0xFFFF4D4D, bulletColor(row(screen, "●  " + battery)));
        row(screen, screen.getString(R.string.d2_bg_battery_action)).performClick();
        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:" + screen.getPackageName(), String.valueOf(asked.getData()));

        // The user allows it in the system dialog and comes back: the row is rebuilt green.
        shadowOf(screen.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(screen.getPackageName(), true);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF00FF00, bulletColor(row(screen, "●  " + battery)));
        String shown = screen(screen);
        assertTrue(shown, shown.contains(screen.getString(R.string.d2_bg_battery_ok)));
        assertFalse(shown, shown.contains(screen.getString(R.string.d2_bg_battery_action)));
        // The notification, phantom-process (Android 12+) and MIUI rows are all there.
        assertTrue(shown, shown.contains(screen.getString(R.string.d2_bg_notifications_title)));
        assertTrue(shown, shown.contains(screen.getString(R.string.d2_bg_phantom_title)));
        assertTrue(shown, shown.contains(screen.getString(R.string.d2_bg_miui_title)));
    }

    private static int bulletColor(TextView heading) {
        ForegroundColorSpan[] spans = ((Spanned) heading.getText()).getSpans(0, 1, ForegroundColorSpan.class);
        return spans[0].getForegroundColor();
    }
}
