package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/** The game screen checks the lock before Wine and closes with its message; nothing is started. */
@RunWith(RobolectricTestRunner.class)
public class OmbuJuegoLockTest {
    @Test
    public void gameScreenStopsAtTheLockWithItsMessage() throws Exception {
        OmbuJuegoActivity activity = Robolectric.buildActivity(OmbuJuegoActivity.class).setup().get();
        String toast = waitForToast();
        assertTrue(String.valueOf(toast), toast != null && toast.startsWith("Esta copia de OmbuServer fue modificada"));
        assertTrue(activity.isFinishing());
        String log = new String(Files.readAllBytes(RuntimeInstaller.getLogFile(activity, "tiempos.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("candado:"));
        assertTrue(log, !log.contains("arranca Wine"));
        assertTrue(!new File(RuntimeInstaller.getLogFile(activity, "juego.log").getPath()).exists());
    }

    /**
     * Under the host's real Process, the screen's sweep of the app's uid reaches every process of this user: only
     * what this run started is signalled, so a process of the same user that this JVM did not start lives on.
     */
    @Test
    @Config(shadows = {RuntimeHostShadow.class})
    public void sweepOfTheAppsUidLeavesOtherProcessesAlive() throws Exception {
        Process shell = new ProcessBuilder("sh", "-c", "sleep 60 >/dev/null 2>&1 & echo $!").start();
        long pid = Long.parseLong(new BufferedReader(new InputStreamReader(shell.getInputStream())).readLine().trim());
        assertEquals(0, shell.waitFor());
        ProcessHandle other = ProcessHandle.of(pid).orElseThrow();
        try {
            assertTrue(ProcessHandle.current().descendants().noneMatch(p -> p.pid() == pid));
            OmbuJuegoActivity activity = Robolectric.buildActivity(OmbuJuegoActivity.class).setup().get();
            waitForToast();
            assertTrue(activity.isFinishing());
            assertTrue(other.isAlive());
        } finally {
            other.destroy();
        }
    }

    private static String waitForToast() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
