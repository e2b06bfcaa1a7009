package com.caltania.diablo2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's part of android.os.Process for the runtime tests: the real pid and uid of this JVM,
 * and signals that reach real child processes (Robolectric's own Process only records them). Only the
 * processes that this run started (descendants of this JVM, the guest processes) are signalled; any other
 * pid of the machine's user is left alone, as Robolectric's own shadow does.
 */
@Implements(android.os.Process.class)
public class RuntimeHostShadow extends ShadowProcess {
    @Implementation
    protected static int myPid() {
        return (int) ProcessHandle.current().pid();
    }

    @Implementation
    protected static int myUid() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
                if (line.startsWith("Uid:")) return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
            }
        } catch (IOException ignored) {
        }
        return -1;
    }

    @Implementation
    protected static void killProcess(int pid) {
        if (startedHere(pid)) ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
    }

    @Implementation
    protected static void sendSignal(int pid, int signal) {
        if (!startedHere(pid)) return;
        try {
            new ProcessBuilder("kill", "-" + signal, String.valueOf(pid)).inheritIO().start().waitFor();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the process is one that this run started (a descendant of this JVM). */
    private static boolean startedHere(int pid) {
        return ProcessHandle.current().descendants().anyMatch(process -> process.pid() == pid);
    }
}
