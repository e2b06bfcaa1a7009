package com.caltania.diablo2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Rohauswertung von /proc/&lt;pid&gt;/stat und /proc/&lt;pid&gt;/status.
 *
 * <p>Hält keinen Zustand.
 *
 * <p>Alle Leser schließen geöffnete Dateien in jeder Lage. Ein Fehlversuch ergibt einen
 * Standardrückgabewert (null bzw. 0) statt einer Ausnahme.
 */
abstract class ProcessStats {

    /** Felder aus einer Prozessstatusdatei. */
    static final class ProcStatus {
        String state;
        long pendingSignals;
        long sharedPending;
        long blockedSignals;
        long ignoredSignals;
        /** Anzahl Threads, deren eigene Statuszeilen gelesen werden konnten. */
        int threadCount;
        /** Threads, in deren Statuszeilen weitere Signale anstehen. Beispiel: {@code "1234:0000000000018002"}. */
        final List<String> pendingThreads = new ArrayList<>();

        /** steht überhaupt etwas an oder ist der Zustand kein gestopptes {@code T}. */
        boolean isSuspicious() {
            // A missing State line counts as suspicious.
            return state == null || !state.startsWith("T")
                    || pendingSignals != 0 || sharedPending != 0
                    || !pendingThreads.isEmpty();
        }
    }

    /**
     * Bereits beendeter Prozess für die Nachauswertung nach dem Fortsetzen.
     * Für Einträge desselben Durchlaufs ist keine Reihenfolge bekannt.
     */
    static final class ExitedProcess {
        final String name;
        final int pid;
        /** Nummer des Beobachtungsdurchlaufs; gleiche Nummern werden in der Ausgabe zusammengefasst. */
        final int run;
        final long timeNanos;
        /** true: Zombie (Eltern hat Exit-Code noch nicht abgeholt). false: aus /proc verschwunden. */
        final boolean zombie;

        ExitedProcess(String name, int pid, int run, long timeNanos, boolean zombie) {
            this.name = name;
            this.pid = pid;
            this.run = run;
            this.timeNanos = timeNanos;
            this.zombie = zombie;
        }
    }

    /**
     * Liest eine Stat-Zeile in einen festen Puffer und wertet den eingeklammerten
     * Prozessnamen und das Zustandszeichen dahinter aus.
     * Ohne passende Klammern im Puffer gibt es kein Ergebnis.
     */
    static final class StatReader {
        private final byte[] buffer = new byte[256];
        private int length;
        private int openParen;
        private int closeParen;

        /** Liest die Datei vollständig heran und kartiert ihre Klammern. */
        private boolean load(String path) {
            length = 0;
            try (FileInputStream input = new FileInputStream(path)) {
                int count;
                // Stops once the buffer is full, so longer stat lines are cut at 256 bytes.
                while (length < buffer.length
                        && (count = input.read(buffer, length, buffer.length - length)) > 0) {
                    length += count;
                }
            } catch (IOException | RuntimeException ignored) {
                // "unleserlich" ist ein Standardrückgabewert, kein Sturz
                return false;
            }
            openParen = closeParen = -1;
            for (int i = 0; i < length; i++) {
                byte b = buffer[i];
                if (b == '(' && openParen < 0) openParen = i; // erste öffnende Klammer = Anfang des Namens
                // Taking the last closing bracket keeps names that contain ')' whole, as long as
                // it lies within the 256 buffered bytes.
                if (b == ')') closeParen = i;                 // letzte schließende Klammer = Ende des Namens
            }
            // True only with an opening bracket, a later closing one and at least two bytes after
            // it, so the state byte at closeParen + 2 is in range. For "12 (a b) S 1", the open
            // bracket is at 3, the close at 7, the length is 12 and the state 'S' is at 9.
            return openParen >= 0 && closeParen > openParen && closeParen + 2 < length;
        }

        /** Liest den eingeklammerten Prozessnamen (kann Leerzeichen enthalten). */
        String readComm(String path) {
            if (!load(path)) return null;
            // ISO-8859-1 turns each byte into one char, so any byte sequence decodes without loss.
            return new String(buffer, openParen + 1, closeParen - openParen - 1, StandardCharsets.ISO_8859_1);
        }

        /**
         * Liest das einstellige Statuszeichen direkt nach {@code ") "}.
         * Ist {@code ifComm} nicht null, müssen Länge und Bytes des Namens übereinstimmen.
         *
         * @return Statuszeichen oder {@code '\0'}, wenn die Messung nicht zustande kam
         */
        char readStateIfComm(String path, byte[] ifComm) {
            if (!load(path)) return 0;
            if (ifComm != null) {
                // The length check comes before the byte loop so the loop never reads past the
                // name.
                if (closeParen - openParen - 1 != ifComm.length) return 0;
                for (int i = 0; i < ifComm.length; i++) {
                    if (buffer[openParen + 1 + i] != ifComm[i]) return 0;
                }
            }
            // The +2 skips the space after ')'; masking with 0xFF maps the byte to 0..255, the
            // same as ISO-8859-1 decoding.
            return (char) (buffer[closeParen + 2] & 0xFF);
        }
    }

    /** Prozessname aus /proc/&lt;pid&gt;/stat oder null. */
    static String readProcessName(File procRoot, int pid) {
        return new StatReader().readComm(new File(procRoot, pid + "/stat").getPath());
    }

    private static String toHex16(long value) {
        // Always 16 zero-padded lowercase hex digits, e.g. 2 becomes "0000000000000002".
        return String.format(Locale.ROOT, "%016x", value);
    }

    /** Signalnamen nach Nummer. */
    private static final String[] signalNames = {
            null, "HUP", "INT", "QUIT", "ILL", "TRAP", "ABRT", "BUS", "FPE", "KILL", "USR1", "SEGV", "USR2", "PIPE",
            "ALRM", "TERM", "STKFLT", "CHLD", "CONT", "STOP", "TSTP", "TTIN", "TTOU", "URG", "XCPU", "XFSZ",
            "VTALRM", "PROF", "WINCH", "IO", "PWR", "SYS"
    };

    private static String signalName(int nr) {
        return nr > 0 && nr < signalNames.length ? signalNames[nr] : null;
    }

    /** Mehrere gesetzte Signalbits in aufsteigender Reihenfolge, benannt wo bekannt. */
    static String describeSignalMask(long mask) {
        List<String> names = new ArrayList<>();
        for (int bit = 0; bit < 64; bit++) {
            if ((mask & (1L << bit)) != 0) {
                // Bit 0 is signal 1. Mask 0x18002 gives "2 INT, 16 STKFLT, 17 CHLD"; numbers above
                // 31 appear without a name.
                String name = signalName(bit + 1);
                names.add(name != null ? (bit + 1) + " " + name : String.valueOf(bit + 1));
            }
        }
        return String.join(", ", names);
    }

    /** Nach Zahl geordnet vergleichen (lexikografisch sortiert "10" vor "9"). */
    private static int compareNumeric(String left, String right) {
        return Long.compare(parseLongSafe(left), parseLongSafe(right));
    }

    private static long parseLongSafe(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            // Non-numeric names sort after all numeric ones and compare equal to each other.
            return Long.MAX_VALUE;
        }
    }

    /** Bytes in ISO-8859-1, passend zur Kodierung, mit der {@link StatReader} liest. */
    static byte[] toLatin1Bytes(String value) {
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static long parseHexLong(String value) {
        // Unsigned parsing accepts masks with the top bit set, such as "8000000000000000".
        // Malformed hex throws, and parseStatus then reports the whole file as unreadable.
        return Long.parseUnsignedLong(value, 16);
    }

    static ProcStatus readStatus(File procRoot, int pid, boolean readThreads) {
        ProcStatus status = new ProcStatus();
        // Only an unreadable main status yields null.
        if (!parseStatus(new File(procRoot, pid + "/status"), status)) {
            return null;
        }
        if (readThreads) {
            String[] taskNames = new File(procRoot, pid + "/task").list();
            if (taskNames != null) {
                // Numeric order puts "9" before "10", so pendingThreads is ordered by thread id.
                Arrays.sort(taskNames, ProcessStats::compareNumeric);
                for (String taskName : taskNames) {
                    ProcStatus taskStatus = new ProcStatus();
                    // A thread whose status cannot be read is skipped and not counted in
                    // threadCount.
                    if (parseStatus(new File(procRoot, pid + "/task/" + taskName + "/status"), taskStatus)) {
                        status.threadCount++;
                        if (taskStatus.pendingSignals != 0) {
                            status.pendingThreads.add(taskName + ":" + toHex16(taskStatus.pendingSignals));
                        }
                    }
                }
            }
        }
        return status;
    }

    static String describeStatus(int pid, String name, ProcStatus status) {
        if (status == null) {
            return pid + " " + name + ": gone";
        }
        StringBuilder line = new StringBuilder();
        line.append(pid).append(' ').append(name).append(':')
                .append(' ').append(status.state)
                .append(" pnd ").append(toHex16(status.pendingSignals))
                .append(" shd ").append(toHex16(status.sharedPending))
                .append(" blk ").append(toHex16(status.blockedSignals))
                .append(" ign ").append(toHex16(status.ignoredSignals));
        // Thread details appear only if threads were read and at least one thread status was
        // parsed.
        if (status.threadCount > 0) {
            line.append(" threads ").append(status.threadCount);
            if (!status.pendingThreads.isEmpty()) {
                line.append(" pending ").append(status.pendingThreads);
            }
        }
        return line.toString();
    }

    private static boolean parseStatus(File file, ProcStatus out) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String raw;
            while ((raw = reader.readLine()) != null) {
                int separator = raw.indexOf(':');
                // Lines without a colon and unknown fields are ignored; fields that never appear
                // stay 0 or null.
                if (separator < 0) continue;
                String fieldName = raw.substring(0, separator);
                String value = raw.substring(separator + 1).trim();
                switch (fieldName) {
                    case "State":
                        out.state = value;
                        break;
                    case "SigPnd":
                        out.pendingSignals = parseHexLong(value);
                        break;
                    case "ShdPnd":
                        out.sharedPending = parseHexLong(value);
                        break;
                    case "SigBlk":
                        out.blockedSignals = parseHexLong(value);
                        break;
                    case "SigIgn":
                        out.ignoredSignals = parseHexLong(value);
                        break;
                }
            }
            return true;
        } catch (IOException | RuntimeException ignored) {
            // "unleserlich" ist ein Standardrückgabewert, kein Sturz
            return false;
        }
    }

    /**
     * Ergebnis der Stichprobe nach dem Fortsetzen in einer Zeile.
     * Die Messzeit wird im Text ausgewiesen.
     */
    static String describeAfterContinue(List<ExitedProcess> exited, int processCount, long totalMs, boolean gameExitSeen) {
        StringBuilder line = new StringBuilder("Nach dem Fortsetzen (")
                .append(processCount).append(" Spielprozesse, ")
                .append(totalMs).append(" ms beobachtet")
                .append(gameExitSeen ? ", Spiel endete" : "")
                .append("): ");
        if (exited.isEmpty()) {
            return line.append("keiner beendet").toString();
        }
        List<String> groups = new ArrayList<>();
        // Only adjacent entries with the same run form one group, so the list must be ordered by
        // run to get one group per run.
        for (int i = 0; i < exited.size(); ) {
            List<String> group = new ArrayList<>();
            int run = exited.get(i).run;
            while (i < exited.size() && exited.get(i).run == run) {
                ExitedProcess entry = exited.get(i++);
                // Locale.ROOT keeps the decimal point; 1_500_000 ns prints as "1.5 ms".
                group.add(String.format(Locale.ROOT, "%s (pid %d) %s nach %.1f ms",
                        entry.name, entry.pid,
                        entry.zombie ? "Zombie" : "weg",
                        entry.timeNanos / 1_000_000.0));
            }
            groups.add(String.join(", ", group)
                    + (group.size() > 1 ? " (gleicher Durchlauf, Reihenfolge offen)" : ""));
        }
        line.append(String.join(", ", groups));
        // If exited holds as many entries as processCount or more, the text says all have ended.
        int remaining = processCount - exited.size();
        if (remaining > 0) {
            line.append("; ").append(remaining).append(" noch da");
        } else {
            line.append("; alle beendet");
        }
        return line.toString();
    }

    static String formatContinued(int pid, String name, long waitNanos) {
        return String.format(Locale.ROOT,
                "cont %d %s +%.2f ms", pid, name, waitNanos / 1_000_000.0);
    }

    /** Abstand zweier Zeitstempel, nie negativ; -1, wenn einer der beiden negativ ist. */
    static long timeDelta(long later, long earlier) {
        // -1 marks a missing timestamp; a later value below the earlier one is clamped to 0.
        if (later < 0 || earlier < 0) return -1;
        return Math.max(0, later - earlier);
    }

    static String describeSuspicious(List<String> anomalies) {
        // Null rather than an empty text when nothing was found.
        return anomalies.isEmpty() ? null
                : "Vor dem Fortsetzen auffällig: " + String.join("; ", anomalies);
    }

    static String describeProcess(int pid, String name, ProcStatus status) {
        List<String> issues = new ArrayList<>();
        // Uses the same conditions as isSuspicious; for an inconspicuous process the text ends
        // after ": ".
        if (status.state == null || !status.state.startsWith("T")) {
            issues.add("Zustand " + (status.state != null ? status.state : "?"));
        }
        if (status.pendingSignals != 0) {
            issues.add("SigPnd " + describeSignalMask(status.pendingSignals));
        }
        if (status.sharedPending != 0) {
            issues.add("ShdPnd " + describeSignalMask(status.sharedPending));
        }
        if (!status.pendingThreads.isEmpty()) {
            issues.add("Threads mit SigPnd " + status.pendingThreads);
        }
        return name + " (pid " + pid + "): " + String.join(", ", issues);
    }
}
