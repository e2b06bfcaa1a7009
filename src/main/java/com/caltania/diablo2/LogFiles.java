package com.caltania.diablo2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Log-file upkeep. All methods are best-effort: failures never interrupt
 * the caller.
 */
abstract class LogFiles {

    /**
     * Empties the file once it is larger than maxBytes and appends a marker
     * line with the size and the limit. Returns true when the file was
     * emptied.
     */
    static boolean truncateIfLarger(File file, long maxBytes, String prefix) {
        if (file == null) return false;
        // length() is 0 for a missing file, so a missing file is never emptied unless maxBytes is
        // negative.
        long size = file.length();
        if (size <= maxBytes) return false;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // The file is emptied in place rather than deleted, so it stays at the same path.
            raf.setLength(0);
        } catch (IOException e) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(("[d2] " + prefix + ": emptied at " + size
                    + " bytes (limit " + maxBytes + ")\n")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
        // True even when the marker line could not be written.
        return true;
    }

    /**
     * Moves the previous log to guest-stderr.prev.log (one generation) and
     * starts a fresh log with a header line. Returns the file to log into,
     * or null when it could not be created.
     */
    static File rotateLog(File log, String prefix) {
        File prev = new File(log.getParentFile(), "guest-stderr.prev.log");
        if (log.isFile()) {
            // Only one generation is kept: any older .prev.log is discarded first.
            prev.delete();
            // If the rename fails, the old log is dropped so none of its content stays at this
            // path.
            if (!log.renameTo(prev)) log.delete();
        }
        try (FileOutputStream out = new FileOutputStream(log, false)) {
            out.write(("[d2] " + prefix + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
        return log;
    }
}
