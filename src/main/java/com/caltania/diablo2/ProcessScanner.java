package com.caltania.diablo2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Finds the processes of a Wine prefix in /proc. */
public abstract class ProcessScanner {
    public static final class WineProcess {
        public final int pid;
        public final String name;
        public final boolean isWineserver;

        WineProcess(int pid, String name, boolean isWineserver) {
            this.pid = pid;
            this.name = name;
            this.isWineserver = isWineserver;
        }

        @Override
        public String toString() {
            return name + " " + pid;
        }
    }

    /**
     * True when the process's environment sets WINEPREFIX to the prefix or a
     * path below it; unreadable environments do not qualify.
     */
    private static boolean hasWinePrefixEnv(File processDir, Set pathAliases) {
        // Entries are NUL-separated "KEY=value" strings.
        String environ = readText(new File(processDir, "environ"));
        if (environ == null) return false;

        for (String variable : environ.split("\0")) {
            // "WINEPREFIX=" is 11 characters.
            if (variable.startsWith("WINEPREFIX="))
                if (isUnderPrefix(variable.substring(11), pathAliases)) return true;
        }
        return false;
    }

    private static String readExeLink(File processDir) {
        try {
            String target = Files.readSymbolicLink(new File(processDir, "exe").toPath()).toString();
            // Linux appends " (deleted)", 10 characters, once the executable is removed; it is
            // stripped so the path still matches.
            return target.endsWith(" (deleted)") ? target.substring(0, target.length() - 10) : target;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Lists the processes under procRoot that run as ownUid and belong to the
     * prefix by their exe link, their WINEPREFIX or their command line.
     * Skipped: ownPid, the pids in launchPids, and zombies.
     */
    public static List findWineProcesses(
            File procRoot, File prefix, int ownUid, int ownPid, Collection launchPids) {
        List found = new ArrayList<>();
        String[] entries = procRoot.list();
        if (entries == null) return found;
        Set pathAliases = buildPathAliases(prefix);
        // Parent and prefix names as path parts: a prefix ending in imagefs/.wine gives
        // "/imagefs/.wine/".
        String cmdlinePrefix = "/" + (prefix.getParentFile() != null
                ? prefix.getParentFile().getName() + "/" : "") + prefix.getName() + "/";

        for (String pidText : entries) {
            if (!pidText.matches("\\d+")) continue;
            int pid;
            try {
                // A run of digits can still overflow int; such entries are skipped.
                pid = Integer.parseInt(pidText);
            } catch (NumberFormatException e) {
                continue;
            }
            // contains() is called with a boxed Integer, so launchPids must hold Integers to
            // match.
            if (pid == ownPid || (launchPids != null && launchPids.contains(pid))) continue;
            File processDir = new File(procRoot, pidText);
            // An unreadable status gives -1, which is not a real uid.
            if (readUid(processDir) != ownUid) continue;

            String stat = readText(new File(processDir, "stat"));
            if (stat == null) continue;
            // The name may itself contain ')' or spaces, so the last ')' ends it.
            int nameStart = stat.indexOf('(');
            int nameEnd = stat.lastIndexOf(')');
            // The state letter comes two characters after that ')'; 'Z' marks a zombie.
            if (nameStart < 0 || nameEnd < nameStart) continue;
            // Skip zombies.
            if (nameEnd + 2 < stat.length() && stat.charAt(nameEnd + 2) == 'Z') continue;

            String cmdline = readText(new File(processDir, "cmdline"));
            // args are NUL-separated; swap them to keep matching simple.
            String commandLine = cmdline == null ? "" : cmdline.replace('\0', ' ');

            // Tried as exe link, then environment, then command line; the first match decides.
            boolean belongsToPrefix = isUnderPrefix(readExeLink(processDir), pathAliases)
                    || hasWinePrefixEnv(processDir, pathAliases)
                    || matchesPrefix(commandLine, pathAliases, cmdlinePrefix);
            if (!belongsToPrefix) continue;
            String name = stat.substring(nameStart + 1, nameEnd);
            found.add(new WineProcess(
                    pid, name, commandLine.contains("wineserver") || "wineserver".equals(name)));
        }
        return found;
    }

    private static boolean matchesPrefix(String commandLine, Set pathAliases, String prefixName) {
        for (String alias : (Set<String>) pathAliases) {
            // alias + "/" requires a path below the prefix, not the bare prefix.
            if (commandLine.contains(alias + "/")) return true;
        }
        // Else match the prefix's parent and own name as a path part.
        return commandLine.contains(prefixName);
    }

    /**
     * The prefix's absolute and canonical paths, each also in its
     * /data/user/0/ or /data/data/ form.
     */
    static Set buildPathAliases(File prefix) {
        Set<String> aliases = new LinkedHashSet<>();
        aliases.add(prefix.getAbsolutePath());
        try {
            aliases.add(prefix.getCanonicalPath());
        } catch (IOException ignored) {
        }
        // Iterates a copy, because adding to the set while iterating it would throw
        // ConcurrentModificationException.
        for (String candidate : new ArrayList<>(aliases)) {
            // On Android both forms reach the primary user's app data, so /proc may show either.
            if (candidate.startsWith("/data/user/0/")) {
                aliases.add("/data/data/" + candidate.substring("/data/user/0/".length()));
            } else if (candidate.startsWith("/data/data/")) {
                aliases.add("/data/user/0/" + candidate.substring("/data/data/".length()));
            }
        }
        return aliases;
    }

    /**
     * Files in /proc can vanish when the process exits, or be unreadable; both give null.
     * Any read failure yields null, and callers then skip that process or thread.
     */
    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null; // vanished, or not ours to read
        }
    }

    private static int readUid(File processDir) {
        String status = readText(new File(processDir, "status"));
        if (status == null) return -1;
        for (String line : status.split("\n")) {
            if (!line.startsWith("Uid:")) continue;
            // The line holds real, effective, saved and filesystem uids.
            String[] columns = line.substring(4).trim().split("\\s+");
            try {
                return Integer.parseInt(columns[0]); // real uid
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    private static boolean isUnderPrefix(String resolved, Set pathAliases) {
        if (resolved == null) return false;
        for (String alias : (Set<String>) pathAliases) {
            // The "/" keeps a sibling such as "<prefix>2" from matching.
            if (resolved.equals(alias) || resolved.startsWith(alias + "/")) return true;
        }
        return false;
    }

    /** Resident set size of a process from the VmRSS line of its status, or 0 when unreadable. */
    static long readRssBytes(int pid) {
        String status = readText(new File("/proc/" + pid + "/status"));
        if (status == null) return 0;
        for (String line : status.split("\n")) {
            if (!line.startsWith("VmRSS:")) continue;
            // The value is given in kB, e.g. "VmRSS:     1234 kB".
            try {
                return Long.parseLong(line.substring(6).trim().split("\\s+")[0]) * 1024;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    // Reads /proc stat files: finds the game process and lists its busiest threads.

    /**
     * Groups the columns four to a row, joined with " | "; the last row may be shorter. For
     * example, 10 columns give rows of 4, 4 and 2.
     */
    static List joinRows(List cols) {
        List rows = new ArrayList<>();
        for (int i = 0; i < cols.size(); i += 4)
            rows.add(String.join(" | ", cols.subList(i, Math.min(cols.size(), i + 4))));
        return rows;
    }

    static int findGamePid(File procDir, int[] pids) {
        for (int pid : pids) {
            String s = readText(new File(procDir, pid + "/stat"));
            if (s == null) continue;
            // The last ')' is used because the command name inside the parentheses may itself
            // contain ')'.
            int lp = s.indexOf('('), rp = s.lastIndexOf(')');
            if (lp >= 0 && rp > lp && s.substring(lp + 1, rp).equalsIgnoreCase("Game.exe")) return pid;
        }
        return -1;
    }

    /** {cpu_ticks, original_index}; descending by ticks, stable by index. */
    private static int compareCpuTime(long[] a, long[] b) {
        return Long.compare(b[0], a[0]);
    }

    static List topCpuThreads(File procDir, int pid) {
        File[] tids = new File(procDir, pid + "/task").listFiles();
        List rows = new ArrayList<>();
        // If there is no task directory or it cannot be listed, the result is an empty list.
        if (tids == null) return rows;
        List<long[]> order = new ArrayList<>();
        List<String> raw = new ArrayList<>();
        for (File td : tids) {
            String s = readText(new File(td, "stat"));
            if (s == null) continue;
            int lp = s.indexOf('('), rp = s.lastIndexOf(')');
            if (lp < 0 || rp < lp || rp + 2 >= s.length()) continue;
            String comm = s.substring(lp + 1, rp);
            // The fields start at the state (stat field 3), so f[11] and f[12] are stat fields 14
            // and 15.
            String[] f = s.substring(rp + 2).trim().split("\\s+");
            String state = f.length > 0 ? f[0] : "?";
            long cpu = 0;
            try {
                if (f.length > 12) cpu = Long.parseLong(f[11]) + Long.parseLong(f[12]); // utime + stime
            } catch (NumberFormatException ignored) {}
            String wchan = readText(new File(td, "wchan"));
            if (wchan == null || wchan.trim().isEmpty()) wchan = "-";
            // The second slot is this entry's index in raw, so the sorted order can be mapped back
            // to the row text.
            order.add(new long[]{cpu, raw.size()});
            raw.add(td.getName() + " " + comm + " " + state + " " + wchan.trim() + " cpu " + cpu);
        }
        // List.sort is stable, so threads with equal ticks keep their directory listing order.
        order.sort((Comparator<long[]>) ProcessScanner::compareCpuTime);
        for (long[] o : order) {
            // At most 20 rows are returned.
            if (rows.size() >= 20) break;
            rows.add(raw.get((int) o[1]));
        }
        return rows;
    }
}
