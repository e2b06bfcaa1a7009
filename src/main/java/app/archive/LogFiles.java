package app.archive;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public abstract class LogFiles {

    /**
     * Leert übergroße Dateien per Truncate statt Löschen. Fehler bei einer einzelnen Datei werden
     * still übergangen, die übrigen Dateien werden trotzdem versucht.
     *
     * @return Anzahl der gekürzten Dateien
     */
    public static int trimLargeFiles(File directory, long maxBytes) {
        File[] children = directory.listFiles();
        if (children == null) return 0;
        int trimmed = 0;
        for (File child : children) {
            if (!child.isFile() || child.length() <= maxBytes) continue;
            try (RandomAccessFile access = new RandomAccessFile(child, "rw")) {
                access.setLength(0);
                trimmed++;
            } catch (IOException ignored) {
                // eine nicht beschreibbare Datei darf die anderen nicht blockieren
            }
        }
        return trimmed;
    }

    /**
     * Verschiebt alle Dateien aus {@code directory} nach {@code directory/previous}; der bisherige
     * Inhalt von {@code previous} wird vorher gelöscht.
     */
    public static void rotateLogs(File directory) {
        File previous = new File(directory, "previous");
        File[] leftovers = previous.listFiles();
        if (leftovers != null) {
            for (File file : leftovers) file.delete();
        }
        previous.mkdirs();
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isFile()) child.renameTo(new File(previous, child.getName()));
        }
    }

    /**
     * Sammelt die letzten Textzeilen aller Dateien eines Verzeichnisses. Jede Zeile bekommt den
     * Dateinamen als Präfix; je Datei wird nur das Ende (max. 16 KiB) gelesen, NUL-Bytes werden entfernt.
     */
    public static String readLogTail(File directory, int maxLinesPerFile) {
        File[] files = directory.listFiles();
        if (files == null) return "";
        StringBuilder builder = new StringBuilder();
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile()) continue;
            String raw;
            try (RandomAccessFile access = new RandomAccessFile(file, "r")) {
                long length = access.length();
                int tailBytes = (int) Math.min(length, 16 * 1024);
                byte[] bytes = new byte[tailBytes];
                access.seek(length - tailBytes);
                access.readFully(bytes);
                raw = new String(bytes, StandardCharsets.UTF_8).replace("\u0000", "");
            } catch (IOException ignored) {
                continue;
            }
            String[] lines = raw.trim().isEmpty() ? new String[0] : raw.trim().split("\n");
            for (int i = Math.max(0, lines.length - maxLinesPerFile); i < lines.length; i++) {
                builder.append(file.getName()).append(": ").append(lines[i].trim()).append('\n');
            }
        }
        return builder.toString();
    }
}
