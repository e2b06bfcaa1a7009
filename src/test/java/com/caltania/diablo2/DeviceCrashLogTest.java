package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The game's failure dumps as they go into the diagnostics bundle. */
public class DeviceCrashLogTest {

    private static final String DUMP = "Error 0x12 at 6FAB1234\n"
            + "Local IP: 192.168.1.23\n"
            + "Computer name: BOBS-PC\n"
            + "USER NAME: bob\r\n"
            + "Gateway 12:00 Realm startup at 12:01\n"
            + "  6FAB1000: 55 8B EC 83 EC 10 53 56  U.....SV\n"
            + "  6FAB1010: 57 8B F9 33 DB 89 5D FC  W..3..].\n"
            + "  6FAB1020: 8B 45 08 85 C0 74 0A 8B  .E...t..\n"
            + "Stack done";

    @Test
    public void dumpsAreRedactedAndHexLinesFolded() {
        String out = new String(CrashLogSanitizer.sanitize(DUMP.getBytes(StandardCharsets.ISO_8859_1), false),
                StandardCharsets.ISO_8859_1);
        assertEquals("Error 0x12 at 6FAB1234\n"
                + "Local IP: (entfernt)\n"
                + "Computer name: (entfernt)\n"
                + "USER NAME: (entfernt)\r\n"
                + "(entfernt) Realm startup at 12:01\n"
                + "[3 Zeilen Speicherauszug weggelassen]\n"
                + "Stack done", out);
        assertFalse(out.contains("192.168") || out.contains("BOBS") || out.contains("bob"));
    }

    @Test
    public void aCutDumpLosesItsPartialFirstLineAndSaysSo() {
        String out = new String(CrashLogSanitizer.sanitize(
                ("ial line\n  6FAB1000: 55 8B EC 83 EC 10 53 56\n").getBytes(StandardCharsets.ISO_8859_1), true),
                StandardCharsets.ISO_8859_1);
        assertEquals("[Anfang der Datei weggelassen]\n[1 Zeilen Speicherauszug weggelassen]\n", out);
    }

    @Test
    public void onlyTheTwoNewestDumpsAreTaken() {
        assertEquals(Arrays.asList("D2000102.txt", "D2000110.txt"), CrashLogSanitizer.latestDumps(new String[] {
                "D2000110.txt", "Protokoll.txt", "D2000009.txt", "D2000102.txt", "D21.txt", "d2android-mod.log"}));
        assertTrue(CrashLogSanitizer.latestDumps(null).isEmpty());
    }
}
