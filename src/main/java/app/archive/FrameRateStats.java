/*
 * Holds shared counters that other code increments, and turns them into a per-second rate line
 * about once a minute. report() reads and zeroes each counter with getAndSet(0), so an increment
 * from another thread lands in either this report or the next. Its first call, or the first call
 * after resetTimer(), only starts the clock and clears everything. checkHiddenPointer() both
 * decides whether a pointer is shown and counts the skip.
 */
package app.archive;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class FrameRateStats {
    public static final AtomicInteger overlayCount = new AtomicInteger();
    public static final AtomicInteger modStateCount = new AtomicInteger();
    public static final AtomicInteger glFrameCount = new AtomicInteger();
    public static final AtomicInteger contentAskCount = new AtomicInteger();
    public static final AtomicInteger pointerAskCount = new AtomicInteger();
    public static final AtomicInteger hiddenPointerSkipped = new AtomicInteger();
    public static final AtomicInteger otherCount = new AtomicInteger();
    public static final AtomicInteger pacedCount = new AtomicInteger();
    public static final AtomicInteger sameCursorCount = new AtomicInteger();
    /**
     * Any negative value means the clock is not running, and report() treats it as a fresh start.
     */
    private static long lastReportTime = -1;

    /**
     * Liefert spätestens nach 60 s eine Zeile mit den Raten aller Zähler und setzt sie zurück, sonst null.
     * Beim ersten Aufruf wird nur die Uhr gestartet und alle Zähler werden geleert.
     */
    public static synchronized String report(long now) {
        if (lastReportTime < 0) {
            lastReportTime = now;
            resetCounters();
            return null;
        }
        long elapsed = now - lastReportTime;
        // When it is too early nothing is reset, so counts keep accumulating into the next window.
        if (elapsed < 60_000L) return null;
        String line = formatRates(
                elapsed,
                overlayCount.getAndSet(0),
                modStateCount.getAndSet(0),
                glFrameCount.getAndSet(0),
                contentAskCount.getAndSet(0),
                pointerAskCount.getAndSet(0),
                hiddenPointerSkipped.getAndSet(0),
                otherCount.getAndSet(0),
                pacedCount.getAndSet(0),
                sameCursorCount.getAndSet(0));
        // The window restarts at now. A call at 75 s therefore reports over 75 s, and the next
        // window starts from there.
        lastReportTime = now;
        return line;
    }

    /**
     * Formats each count with formatRate and ends with whole seconds, e.g. 61500 ms prints "over
     * 61 s".
     */
    static String formatRates(long elapsedMs, int overlays, int modStates, int glFrames, int contentAsks, int pointerAsks, int hiddenPointerSkipped, int otherAsks, int pacedAsks, int sameCursorAsks) {
        return "rates: overlay " + formatRate(overlays, elapsedMs)
                + "/s, mod states " + formatRate(modStates, elapsedMs)
                + "/s, gl frames " + formatRate(glFrames, elapsedMs)
                + "/s (asked: content " + formatRate(contentAsks, elapsedMs)
                + "/s, pointer " + formatRate(pointerAsks, elapsedMs)
                + "/s, hidden pointer skipped " + formatRate(hiddenPointerSkipped, elapsedMs)
                + "/s, other " + formatRate(otherAsks, elapsedMs)
                + "/s, paced " + formatRate(pacedAsks, elapsedMs)
                + "/s, same cursor " + formatRate(sameCursorAsks, elapsedMs)
                + "/s) over " + elapsedMs / 1000L + " s";
    }

    // Ist weder Inhalt noch Zeiger angefordert, wird das Überspringen gezählt und false geliefert.
    public static boolean checkHiddenPointer(boolean contentRequested, boolean pointerRequested) {
        if (contentRequested || pointerRequested) return true;
        hiddenPointerSkipped.incrementAndGet();
        return false;
    }

    // Rate pro Sekunde mit einer Nachkommastelle.
    private static String formatRate(int count, long elapsedMs) {
        // Guards the division; report() itself only passes values of at least 60000.
        if (elapsedMs <= 0) return "0";
        // Computes tenths of a per-second rate, rounded: 125 counts over 60000 ms give
        // round(20.83) = 21, printed as "2.1".
        long tenths = Math.round(count * 10_000.0 / elapsedMs);
        return tenths / 10 + "." + tenths % 10;
    }

    private static void resetCounters() {
        overlayCount.set(0);
        modStateCount.set(0);
        glFrameCount.set(0);
        contentAskCount.set(0);
        pointerAskCount.set(0);
        hiddenPointerSkipped.set(0);
        otherCount.set(0);
        pacedCount.set(0);
        sameCursorCount.set(0);
    }

    /**
     * The next report() then restarts the clock and clears all counters without returning a line.
     */
    public static synchronized void resetTimer() { lastReportTime = -1; }
}
