package com.caltania.diablo2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's part of the app's files folder for the game screen test: a phone keeps it short
 * (/data/user/0/<package>/files), Robolectric nests it deep under a per-test folder, too deep for
 * the Unix socket paths the X server binds under rootfs/tmp (108 bytes). Here it is a short
 * folder of its own under /tmp.
 */
@Implements(className = "android.app.ContextImpl")
public class GameShortPathsShadow extends ShadowContextImpl {
    private static File filesDir;

    @Implementation
    protected File getFilesDir() {
        synchronized (GameShortPathsShadow.class) {
            if (filesDir == null) {
                try {
                    filesDir = Files.createTempDirectory(Paths.get("/tmp"), "g").toFile();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            return filesDir;
        }
    }
}
