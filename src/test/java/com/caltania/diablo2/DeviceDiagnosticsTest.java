package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.archive.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The diagnostics bundle: logs, sanitized failure dumps and the device report, offered for sharing. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DeviceDiagnosticsTest {

    /**
     * A fresh process: no FileProvider roots of an earlier test's folders, and no lines an earlier test logged in
     * the same second of the test clock, which starts anew in each test, count against this test's lines.
     */
    @Before
    public void setUp() {
        GameTestSetup.forgetFileProviderRoots();
        ReflectionHelpers.setStaticField(DebugLog.class, "linesThisSecond", 0);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void bundleIsZippedAndOfferedThroughTheFileProvider() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File gameDir = new File(RuntimeInstaller.getDriveCDir(activity), "D2Android-Game");
        write(new File(gameDir, "d2android-mod.log"), "mod loaded\n");
        write(new File(gameDir, "D2000001.txt"), "old dump\n");
        write(new File(gameDir, "D2000002.txt"), "Error 1\nLocal IP: 10.1.2.3\n");
        write(new File(gameDir, "D2000003.txt"), "Error 2\n  6FAB1000: 55 8B EC 83\n");
        DebugLog.log("diagnose test line");
        ExitReporter.log("Protokolltest");
        activity.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putBoolean("sound", false).commit();

        Diagnostics.startDiagnoseThread(activity);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("D2Diagnose".equals(thread.getName())) thread.join(20_000);
        }
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.caltania.diablo2.FileProvider", uri.getAuthority());

        File[] shared = new File(activity.getFilesDir(), "share").listFiles();
        assertEquals(1, shared.length);
        assertTrue(uri.getPath().endsWith("/" + shared[0].getName()));
        assertTrue(shared[0].getName().matches("D2Android-Diagnose-\\d{8}-\\d{6}\\.zip"));

        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(shared[0]))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zip.transferTo(out);
                entries.put(entry.getName(), out.toString(StandardCharsets.UTF_8));
            }
        }
        assertTrue(entries.get("app-trace.txt").contains("diagnose test line"));
        assertEquals("mod loaded\n", entries.get("d2android-mod.log"));
        assertFalse(entries.containsKey("D2000001.txt"));
        assertEquals("Error 1\nLocal IP: (entfernt)\n", entries.get("D2000002.txt"));
        assertEquals("Error 2\n[1 Zeilen Speicherauszug weggelassen]\n", entries.get("D2000003.txt"));
        assertTrue(entries.get("Protokoll.txt").contains("Protokolltest"));
        String info = entries.get("info.txt");
        assertTrue(info, info.startsWith("App 1.0\nGerät "));
        assertTrue(info, info.contains("sound = false"));
    }
}
