package util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Lists the processes of a /proc tree with their parent, state and command line. */
public abstract class FileScanner {
    /** Processes that vanish while being read, or whose stat cannot be read, are left out. */
    public static List<ProcessControl.ProcessEntry> scan(File procRoot, Predicate<ProcessControl.ProcessEntry> filter) {
        List<ProcessControl.ProcessEntry> found = new ArrayList<>();
        String[] names = procRoot.list();
        if (names == null) return found;
        for (String pidText : names) {
            if (!pidText.matches("\\d{1,9}")) continue;
            File processDir = new File(procRoot, pidText);
            String stat = read(new File(processDir, "stat"));
            if (stat == null) continue;
            int open = stat.indexOf('('), close = stat.lastIndexOf(')');
            if (open < 0 || close < open || close + 2 >= stat.length()) continue;
            // After ") " come the state letter and the parent pid.
            String[] fields = stat.substring(close + 2).trim().split(" ");
            if (fields.length < 2) continue;
            int ppid;
            try {
                ppid = Integer.parseInt(fields[1]);
            } catch (NumberFormatException e) {
                continue;
            }
            String cmdline = read(new File(processDir, "cmdline"));
            String name = cmdline != null && !cmdline.isEmpty()
                    ? cmdline.replace('\0', ' ').trim() : stat.substring(open + 1, close);
            ProcessControl.ProcessEntry entry = new ProcessControl.ProcessEntry(
                    Integer.parseInt(pidText), ppid, name, ProcessControl.ProcessState.of(fields[0].charAt(0)));
            if (filter == null || filter.test(entry)) found.add(entry);
        }
        return found;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
