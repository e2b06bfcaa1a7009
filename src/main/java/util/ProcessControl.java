package util;

import app.util.ClientCallback;
import app.util.ParamMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Starts the guest as a child process and sends it signals; the process record of /proc scans. */
public abstract class ProcessControl {
    private static final int SIGCONT = 18;
    private static final int SIGSTOP = 19;

    public enum ProcessState {
        RUNNING, SLEEPING, DISK_SLEEP, STOPPED, ZOMBIE, DEAD, OTHER;

        /** From the state letter of /proc/<pid>/stat. */
        public static ProcessState of(char letter) {
            switch (letter) {
                case 'R': return RUNNING;
                case 'S': return SLEEPING;
                case 'D': return DISK_SLEEP;
                case 'T': case 't': return STOPPED;
                case 'Z': return ZOMBIE;
                case 'X': case 'x': return DEAD;
                default: return OTHER;
            }
        }
    }

    /** One process as a /proc scan found it; tracked marks those that belong to the guest. */
    public static final class ProcessEntry {
        public final int pid;
        public final int ppid;
        /** The command line, or the stat name when the command line is empty. */
        public final String name;
        public final ProcessState state;
        public boolean tracked;

        public ProcessEntry(int pid, int ppid, String name, ProcessState state) {
            this.pid = pid;
            this.ppid = ppid;
            this.name = name;
            this.state = state;
        }

        @Override
        public String toString() {
            return name + " " + pid + " " + state;
        }
    }

    /**
     * Starts command (split at blanks outside double quotes) in cwd with exactly the variables of
     * environment. Output and errors go to logFile, or line by line to GuestLog when it is null.
     * onExit gets the exit status once the process has ended (-1 when it could not start).
     * Returns the pid, or -1 when the start failed.
     */
    public static int launch(String command, ParamMap environment, File cwd, ClientCallback onExit, String label, File logFile) {
        ProcessBuilder builder = new ProcessBuilder(splitCommand(command)).directory(cwd).redirectErrorStream(true);
        builder.environment().clear();
        for (String key : environment) builder.environment().put(key, environment.get(key));
        if (logFile != null) builder.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            GuestLog.log("[" + label + "] start failed: " + e.getMessage());
            if (onExit != null) new Thread(() -> onExit.onExit(-1), label + "-exit").start();
            return -1;
        }
        if (logFile == null) {
            Thread reader = new Thread(() -> {
                try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = lines.readLine()) != null) GuestLog.log(line);
                } catch (IOException ignored) {
                }
            }, label + "-output");
            reader.setDaemon(true);
            reader.start();
        }
        Thread waiter = new Thread(() -> {
            int status;
            try {
                status = process.waitFor();
            } catch (InterruptedException e) {
                return;
            }
            if (onExit != null) onExit.onExit(status);
        }, label + "-wait");
        waiter.setDaemon(true);
        waiter.start();
        return pidOf(process);
    }

    public static void stopProcess(int pid) {
        android.os.Process.sendSignal(pid, SIGSTOP);
    }

    public static void resumeProcess(int pid) {
        android.os.Process.sendSignal(pid, SIGCONT);
    }

    private static int pidOf(Process process) {
        try {
            return (int) process.pid();
        } catch (NoSuchMethodError | UnsupportedOperationException e) {
            // Older Android runtimes keep the pid in a field of their Process class.
            try {
                java.lang.reflect.Field field = process.getClass().getDeclaredField("pid");
                field.setAccessible(true);
                return field.getInt(process);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return -1;
            }
        }
    }

    /** Blanks outside double quotes separate words; \" inside quotes is a quote, other backslashes stay. */
    static List<String> splitCommand(String command) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false, inWord = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (quoted && c == '\\' && i + 1 < command.length() && command.charAt(i + 1) == '"') {
                word.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
                inWord = true;
            } else if (!quoted && (c == ' ' || c == '\t')) {
                if (inWord) words.add(word.toString());
                word.setLength(0);
                inWord = false;
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) words.add(word.toString());
        return words;
    }
}
