package com.caltania.diablo2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import app.util.ArchiveExtractor;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Archive entries that would land outside the target folder are refused. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RuntimeArchiveRefusalTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void entriesLeavingTheTargetAreRefused() throws Exception {
        File target = temp.newFolder("rootfs");
        File outside = new File(temp.getRoot(), "outside.txt");
        Context context = withAssets(tar("usr/inside.txt", null), tar("../outside.txt", null),
                tar("usr/../../outside.txt", null), tar("lib", temp.getRoot().getPath()));
        assertTrue(extract(context, "0.txz", target));
        assertTrue(new File(target, "usr/inside.txt").isFile());
        assertFalse(extract(context, "1.txz", target));
        assertFalse(extract(context, "2.txz", target));
        // A link may point anywhere, but nothing is written through one that leaves the target.
        assertFalse(extract(context, "3.txz", target));
        assertFalse(outside.exists());
    }

    private static boolean extract(Context context, String asset, File target) {
        return ArchiveExtractor.extract(ArchiveExtractor.Format.XZ, context, asset, target, (file, size) -> file);
    }

    /** One xz tar: a file entry, or a link entry to linkTarget followed by a file written through it. */
    private static byte[] tar(String name, String linkTarget) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new XZCompressorOutputStream(bytes))) {
            if (linkTarget != null) {
                TarArchiveEntry link = new TarArchiveEntry(name, TarArchiveEntry.LF_SYMLINK);
                link.setLinkName(linkTarget);
                tar.putArchiveEntry(link);
                tar.closeArchiveEntry();
                name = name + "/outside.txt";
            }
            byte[] data = "x".getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry file = new TarArchiveEntry(name);
            file.setSize(data.length);
            tar.putArchiveEntry(file);
            tar.write(data);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }

    /** A context whose assets are the given archives, named 0.txz, 1.txz, … */
    private Context withAssets(byte[]... archives) throws Exception {
        File apk = temp.newFile("assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (int i = 0; i < archives.length; i++) {
                zip.putNextEntry(new ZipEntry("assets/" + i + ".txz"));
                zip.write(archives[i]);
                zip.closeEntry();
            }
        }
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }
}
