package app.archive;

import java.io.File;
import java.io.IOException;

// The "skip intro" setting is stored as a marker file in the given directory.
abstract public class SkipIntroMarker {

    private static final String MARKER = "d2android-skipintro";

    public static void setSkipIntroFlag(File configDir, boolean on) throws IOException {
        File f = new File(configDir, MARKER);
        if (on) {
            // An existing marker file is kept. A directory with the marker's name makes
            // createNewFile return false, so this throws.
            if (!f.isFile() && !f.createNewFile()) {
                throw new IOException("cannot create " + f);
            }
        } else {
            // A missing marker is already "off" and is not an error.
            if (f.exists() && !f.delete()) {
                throw new IOException("cannot delete " + f);
            }
        }
    }
}
