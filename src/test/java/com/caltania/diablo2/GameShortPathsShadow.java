package com.caltania.diablo2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The host's part of the app's files folder for the game screen tests: a phone keeps it short
 * (/data/user/0/<package>/files), Robolectric nests it deep under a per-test folder, too deep for
 * the Unix socket paths the X server binds under rootfs/tmp (108 bytes). Here it is a short folder
 * of its own, /tmp/g<pid>, removed when the test process ends (links are removed, not followed).
 */
@Implements(className = "android.app.ContextImpl")
public class GameShortPathsShadow extends ShadowContextImpl {
    private static File filesDir;

    @Implementation
    protected File getFilesDir() {
        synchronized (GameShortPathsShadow.class) {
            if (filesDir == null) {
                filesDir = new File("/tmp", "g" + ProcessHandle.current().pid());
                Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(filesDir.toPath())));
            }
            filesDir.mkdirs();
            return filesDir;
        }
    }

    private static void delete(Path root) {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }
}
