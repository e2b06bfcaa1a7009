package com.caltania.diablo2;

import app.archive.DebugLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** After the guest's teardown: ends the processes this app started that are still there (its own children). */
final class GuestCleanup {
    private GuestCleanup() {
    }

    static void run() {
        int self = android.os.Process.myPid();
        File[] entries = new File("/proc").listFiles();
        if (entries == null) return;
        int ended = 0;
        for (File entry : entries) {
            String name = entry.getName();
            if (name.isEmpty() || !Character.isDigit(name.charAt(0))) continue;
            int pid = Integer.parseInt(name);
            if (pid != self && parentOf(entry) == self) {
                android.os.Process.killProcess(pid);
                ended++;
            }
        }
        if (ended > 0) DebugLog.log("guest cleanup: " + ended + " leftover child process(es) ended");
    }

    /** The parent pid from /proc/<pid>/stat (the field after the closing bracket of the name), or -1. */
    private static int parentOf(File procEntry) {
        try {
            String stat = new String(Files.readAllBytes(new File(procEntry, "stat").toPath()), StandardCharsets.US_ASCII);
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            return Integer.parseInt(fields[1]);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
