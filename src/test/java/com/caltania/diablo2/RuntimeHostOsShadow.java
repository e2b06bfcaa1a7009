package com.caltania.diablo2;

import android.system.ErrnoException;
import android.system.Os;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The host's part of android.system.Os for the runtime tests: symbolic links made for real. */
@Implements(Os.class)
public class RuntimeHostOsShadow {
    @Implementation
    protected static void symlink(String target, String link) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(link), Paths.get(target));
        } catch (IOException e) {
            throw new ErrnoException("symlink", 17);
        }
    }
}
