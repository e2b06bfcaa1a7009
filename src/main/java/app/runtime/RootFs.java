/*
 * Wraps the rootfs directory under the app's files directory. Instances are built only through
 * create, and getTmpDir names tmp inside that root without creating it.
 */
package app.runtime;

import android.content.Context;

import java.io.File;

public class RootFs {
    private final File rootDir;

    private RootFs(File rootDir) {
        this.rootDir = rootDir;
    }

    public File getRootDir() {
        return rootDir;
    }

    public File getTmpDir() {
        return new File(rootDir, "tmp");
    }

    @Override
    public String toString() {
        return rootDir.getPath();
    }

    public static RootFs create(Context context) {
        return new RootFs(new File(context.getFilesDir(), "rootfs"));
    }
}
