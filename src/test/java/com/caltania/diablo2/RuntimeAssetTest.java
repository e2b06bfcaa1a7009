package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.util.ArchiveExtractor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The runtime asset unpacks into a rootfs whose box64 and wine can run. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RuntimeAssetTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void unpacksTheRuntimeAssetWithProgressAndModes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File rootfs = temp.newFolder("rootfs");
        long[] written = {0};
        assertTrue(ArchiveExtractor.extract(ArchiveExtractor.Format.XZ, context, "d2/runtime.txz", rootfs,
                (file, size) -> { written[0] += size; return file; }));
        File box64 = new File(rootfs, "usr/local/bin/box64");
        assertTrue(box64.isFile() && box64.canExecute());
        assertTrue(new File(rootfs, "opt/wine/bin/wine").canExecute());
        assertTrue(new File(rootfs, "opt/d2/winhandler.exe").isFile());
        // The progress total is the bytes= figure that the installer divides by.
        String info;
        try (InputStream in = context.getAssets().open("d2/runtime-info.txt")) {
            info = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(info, info.contains("bytes=" + written[0] + "\n"));
    }

    @Test
    public void aMissingAssetFails() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(ArchiveExtractor.extract(ArchiveExtractor.Format.XZ, context, "d2/none.txz", temp.getRoot(), null));
        assertEquals(0, temp.getRoot().list().length);
    }
}
