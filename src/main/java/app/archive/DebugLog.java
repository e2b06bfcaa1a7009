/*
 * Keeps a throttled, time-stamped debug log in memory and can dump it to a file. log() decides per
 * uptime second whether a line is kept, appendLine() stamps and stores it and passes it to
 * Codec.sendTrace, and writeTo() writes the buffer oldest first. Both public methods lock on the
 * class.
 */
package app.archive;

import android.os.SystemClock;

import com.caltania.d2.Codec;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

public abstract class DebugLog {
    private static final int MAX_LINES = 4000;
    private static final int MAX_LINES_PER_SECOND = 60;
    // Ringpuffer der letzten MAX_LINES Zeilen. Je Uhrsekunde werden höchstens MAX_LINES_PER_SECOND Zeilen
    // aufgenommen; der Rest wird gezählt und beim Sekundenwechsel als eine Zeile gemeldet.
    private static final ArrayDeque<String> buffer = new ArrayDeque<>();
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT);
    private static long lastSecond;
    private static int linesThisSecond;
    private static int droppedLines;

    /**
     * This is reached only from synchronized log(), so the shared formatter and deque are used
     * under the class lock.
     */
    private static void appendLine(String close) {
        String line = timeFormat.format(new Date()) + " " + close;
        buffer.addLast(line);
        Codec.sendTrace(line);
        while (buffer.size() > MAX_LINES) {
            buffer.removeFirst();
        }
    }

    public static synchronized void log(String close) {
        // Lines are counted per uptime second, while the stamp on each line still comes from the
        // wall clock.
        long second = SystemClock.uptimeMillis() / 1000;
        if (second != lastSecond) {
            // The summary goes straight to appendLine, so it does not count against the new
            // second's 60 lines.
            if (droppedLines > 0) appendLine(droppedLines + " lines left out");
            lastSecond = second;
            droppedLines = 0;
            linesThisSecond = 0;
        }
        if (++linesThisSecond > MAX_LINES_PER_SECOND) {
            droppedLines++;
            return;
        }
        appendLine(close);
    }

    public static synchronized void writeTo(File file) throws IOException {
        try (Writer writer = new FileWriter(file)) {
            for (String line : buffer) {
                writer.write(line + "\n");
            }
        }
    }
}
