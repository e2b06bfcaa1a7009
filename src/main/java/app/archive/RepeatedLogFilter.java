package app.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fasst aufeinanderfolgende gleichartige Einträge im Debug-Log zusammen. Gleichartig sind Zeilen, die nach
 * dem Ersetzen aller Ziffernfolgen durch '#' übereinstimmen und innerhalb von 30 s aufeinander folgen.
 * Unterdrückte Zeilen werden gezählt und als Zusammenfassung vor der nächsten anderen Zeile ausgegeben
 * oder durch {@link #flush}. Zeilen, die eine Dauer ab 100 ms melden, werden nie unterdrückt.
 */
public final class RepeatedLogFilter {
    private static final Pattern DIGITS_PATTERN = Pattern.compile("\\d+");
    private static final Pattern DURATION_PATTERN = Pattern.compile("untersucht in (\\d+) ms");
    // Zeitfenster nach der zuletzt angenommenen Zeile, in dem Wiederholungen zusammengefasst werden.
    private static final long REPEAT_WINDOW_MS = 30_000L;
    /**
     * lastTime is the time of the last emitted line. Suppressed lines do not move it, so a steady
     * run of repeats is broken up every 30 s. For example, with one repeat per second the line at
     * 30 s is emitted together with a summary of 29.
     */
    private int repeatCount;
    private String lastKey;
    private String lastMessage;
    private long lastTime;

    // Meldet, ob die Zeile eine Dauer ab 100 ms (oder eine nicht lesbare Dauer) enthält.
    static boolean containsSlowTiming(String s) {
        Matcher m = DURATION_PATTERN.matcher(s);
        while (m.find()) {
            try {
                // A digit run too long for a long throws NumberFormatException and counts as slow.
                if (Long.parseLong(m.group(1)) >= 100L) return true;
            } catch (NumberFormatException ignored) {
                // trotzdem melden
                return true;
            }
        }
        return false;
    }

    // Liefert die Zusammenfassung der gezählten Wiederholungen oder null und setzt die Zählung zurück.
    private String flushRepeats(long now) {
        if (repeatCount == 0) return null;
        String summary = "(" + repeatCount + " gleichartige in "
                + Math.max(0L, (now - lastTime) / 1000L) + " s, zuletzt: " + lastMessage + ")";
        repeatCount = 0;
        lastMessage = null;
        return summary;
    }

    // Gibt die offene Zusammenfassung aus; die nächste Zeile wird danach nicht mehr zusammengefasst.
    public String flush(long now) {
        String summary = flushRepeats(now);
        // Clearing the key forces the next line out even if it matches.
        lastKey = null;
        return summary;
    }

    /** Liefert die für diese Zeile auszugebenden Einträge (0–2), Zusammenfassung zuerst. */
    public List filter(String message, long absoluteTimestamp) {
        List out = new ArrayList<>(2);
        // For example, "took 15 ms id 3" becomes "took # ms id #".
        String key = DIGITS_PATTERN.matcher(message).replaceAll("#");
        if (key.equals(lastKey) && absoluteTimestamp - lastTime < REPEAT_WINDOW_MS && !containsSlowTiming(message)) {
            repeatCount++;
            lastMessage = message;
            return out;
        }
        String summary = flushRepeats(absoluteTimestamp);
        if (summary != null) out.add(summary);
        out.add(message);
        lastKey = key;
        lastTime = absoluteTimestamp;
        return out;
    }
}
