package com.caltania.diablo2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Job 8: the game screen checks the lock before Wine and closes with its message; nothing is started. */
@RunWith(RobolectricTestRunner.class)
public class OmbuJuegoLockTest {
    @Test
    public void gameScreenStopsAtTheLockWithItsMessage() throws Exception {
        OmbuJuegoActivity activity = Robolectric.buildActivity(OmbuJuegoActivity.class).setup().get();
        long end = System.currentTimeMillis() + 30_000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(String.valueOf(toast), toast != null && toast.startsWith("Esta copia de OmbuServer fue modificada"));
        assertTrue(activity.isFinishing());
        String log = new String(Files.readAllBytes(RuntimeInstaller.getLogFile(activity, "tiempos.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("candado:"));
        assertTrue(log, !log.contains("arranca Wine"));
        assertTrue(!new File(RuntimeInstaller.getLogFile(activity, "juego.log").getPath()).exists());
    }
}
