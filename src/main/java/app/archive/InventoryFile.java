/*
 * Creates or removes a fixed marker file in a given directory according to a boolean flag, and
 * checks language codes against a fixed list. writeMarker asks buildInventoryText for content;
 * null means the marker must not exist, so it is deleted, otherwise its ASCII text is written.
 */
package app.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class InventoryFile {
    static final String[] languageCodes = {"jpn", "kor", "sin", "chi"};

    public static void writeMarker(File dir, boolean bigInventory) throws IOException {
        File marker = new File(dir, "d2android-biginv");
        String content = buildInventoryText(bigInventory);
        // A missing marker is not an error; only a failed delete of an existing one throws.
        if (content == null) {
            if (marker.exists() && !marker.delete()) {
                throw new IOException("cannot delete " + marker);
            }
            return;
        }
        // FileOutputStream truncates an existing marker, so the file holds exactly the new text.
        try (FileOutputStream out = new FileOutputStream(marker)) {
            out.write(content.getBytes(StandardCharsets.US_ASCII));
        }
    }

    public static String buildInventoryText(boolean bigInventory) {
        return bigInventory
                ? "# D2Android grosses Inventar\r\nversion=1\r\ninventory=1\r\n"
                : null;
    }

    public static boolean negate(boolean bool) {
        return !bool;
    }

    /**
     * Returns false only for an exact, case-sensitive match in languageCodes; null and everything
     * else count as unsupported.
     */
    public static boolean isUnsupportedLanguage(String language) {
        if (language == null) return true;
        for (String code : languageCodes) {
            if (code.equals(language)) return false;
        }
        return true;
    }
}
