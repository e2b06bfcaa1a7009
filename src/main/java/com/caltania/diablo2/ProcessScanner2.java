package com.caltania.diablo2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Reads /proc stat files: finds the game process and lists its busiest threads. */
abstract class ProcessScanner2 {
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

    /**
     * Any read failure yields null, and callers then skip that process or thread.
     */
    private static String readText(File f) {
        try { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }
        catch (IOException | RuntimeException e) { return null; }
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
        order.sort((Comparator<long[]>) ProcessScanner2::compareCpuTime);
        for (long[] o : order) {
            // At most 20 rows are returned.
            if (rows.size() >= 20) break;
            rows.add(raw.get((int) o[1]));
        }
        return rows;
    }
}
