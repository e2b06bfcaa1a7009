package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/** The exit lines in Download/D2Android/Protokoll.txt. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DeviceExitLogTest {

    private static List<String> logLines() throws Exception {
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "D2Android/Protokoll.txt");
        return Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void aGameExitIsLogged() throws Exception {
        ExitReporter.logGameExit(0, 12_000, "Beenden ohne Speichern", 3_500);
        List<String> lines = logLines();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("\\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d:\\d\\d  Spiel beendet \\(Status 0"
                + " des Wine-Desktops\\), App im Hintergrund seit 12 s, 3 s nach dem letzten Fortsetzen"
                + " \\(von der App beendet: Beenden ohne Speichern\\)"));
    }

    @Test
    public void systemExitsAreLoggedOnceEach() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager am = context.getSystemService(ActivityManager.class);
        long now = System.currentTimeMillis();
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(context.getPackageName()).setReason(ApplicationExitInfo.REASON_EXIT_SELF)
                .setTimestamp(now - 60_000).setImportance(100).setPss(2048).build());
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(context.getPackageName()).setReason(ApplicationExitInfo.REASON_LOW_MEMORY)
                .setDescription("lmk").setTimestamp(now - 1_000).setImportance(400).setPss(512 * 1024).build());

        assertEquals("Speichermangel", ExitReporter.reportSystemExits(context));
        List<String> lines = logLines();
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("App hat sich selbst beendet "));
        assertTrue(lines.get(1), lines.get(1).matches(".*App vom System beendet \\d\\d\\.\\d\\d\\. [0-9:]+: Speichermangel"
                + " – lmk \\(Wichtigkeit 400, Speicher 512 MB\\)"));

        // the next launcher start finds nothing new
        assertNull(ExitReporter.reportSystemExits(context));
        assertEquals(2, logLines().size());
    }
}
