package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.util.ParamMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import util.ProcessControl;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Starts the guest through box64 and wine of the runtime, pauses, resumes and ends it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {RuntimeHostShadow.class, RuntimeHostOsShadow.class})
public class RuntimeGuestTest {
    @Test
    public void theGuestRunsPausesResumesAndEndsWithItsReason() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RuntimeInstaller.extractRuntime(context, message -> { });
        RuntimeInstaller.installRuntime(context, message -> { });
        RuntimeInstaller.setupRootfsDirs(context);
        File rootfs = RuntimeInstaller.getRootfsDir(context);
        ParamMap env = RuntimeInstaller.createEnvironment(context);
        String command = RuntimeInstaller.buildWineExplorerCommand("800x600", "C:\\D2 Spiel", "Game.exe", "-3dfx");
        File log = RuntimeInstaller.getLogFile(context, "guest-stderr.log");
        BlockingQueue<Object> exits = new LinkedBlockingQueue<>();
        GuestProcessManager guest = new GuestProcessManager(rootfs, command, env, exits::add, "guest", log);

        guest.start();
        try {
            assertTrue(GuestProcessManager.isRunning());
            ProcessControl.ProcessEntry entry = awaitGuest(rootfs, null);
            assertTrue(entry.name, entry.name.contains("sleep"));
            // The folder with a blank reaches Wine as one argument, its backslash intact.
            String started = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(started, started.contains("explorer runs Game.exe -3dfx in "
                    + RuntimeInstaller.getWinePrefixDir(context) + "/dosdevices/c:/D2 Spiel"));

            // An oversized guest log is emptied at the pause.
            try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
                file.setLength(4 * 1024 * 1024 + 1);
            }
            guest.prepare();
            assertEquals(ProcessControl.ProcessState.STOPPED, awaitGuest(rootfs, ProcessControl.ProcessState.STOPPED).state);
            String logText = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(logText, logText.startsWith("[d2] pause: emptied at 4194305 bytes"));
            assertTrue(GuestProcessManager.isPaused());

            guest.release();
            assertEquals(ProcessControl.ProcessState.SLEEPING, awaitGuest(rootfs, ProcessControl.ProcessState.SLEEPING).state);
            assertFalse(GuestProcessManager.isPaused());

            guest.setPendingReason("Test zu Ende");
            guest.stop();
            assertNotNull(exits.poll(10, TimeUnit.SECONDS));
            assertEquals("Test zu Ende", GuestProcessManager.getLastExitReason());
            assertFalse(GuestProcessManager.isRunning());
        } finally {
            // A failed step must not leave the guest running.
            guest.stop();
        }
    }

    @Test
    public void aNewStartEndsTheRunningGuestAndKeepsTheNewOneRunning() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RuntimeInstaller.extractRuntime(context, message -> { });
        RuntimeInstaller.installRuntime(context, message -> { });
        RuntimeInstaller.setupRootfsDirs(context);
        File rootfs = RuntimeInstaller.getRootfsDir(context);
        String command = RuntimeInstaller.buildWineExplorerCommand("800x600", "C:\\windows", "Game.exe", "");
        BlockingQueue<Object> exits = new LinkedBlockingQueue<>();
        GuestProcessManager guest = new GuestProcessManager(rootfs, command, RuntimeInstaller.createEnvironment(context),
                exits::add, "guest", null);

        guest.start();
        try {
            awaitGuest(rootfs, null);
            guest.start();
            // The first run's exit arrives after the second start: the second guest still runs.
            assertNotNull(exits.poll(10, TimeUnit.SECONDS));
            assertEquals("neuer Spielstart", GuestProcessManager.getLastExitReason());
            assertTrue(GuestProcessManager.isRunning());
        } finally {
            guest.stop();
        }
    }

    /** The guest's tracked process, once it is in the given state (any state when null). */
    private static ProcessControl.ProcessEntry awaitGuest(File rootfs, ProcessControl.ProcessState state) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (ProcessControl.ProcessEntry entry : SaveListBuilder.buildList(new File("/proc"), rootfs,
                    android.os.Process.myUid(), android.os.Process.myPid()).entries) {
                if (entry.tracked && (state == null ? entry.name.contains("sleep") : entry.state == state)) return entry;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no guest process in state " + state);
    }
}
