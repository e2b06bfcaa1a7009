package app.util;

import android.content.Context;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * Unpacks a compressed tar archive from the app's assets into a folder, keeping file modes and
 * symbolic links, and reports each entry to a listener before it is written.
 */
public abstract class ArchiveExtractor {
    public enum Format {
        XZ
    }

    public interface OnExtractFileListener {
        /**
         * Called before an entry is written, with its target and its size in bytes (0 for folders
         * and links). Returns the file to write to, or null to skip the entry.
         */
        File onExtractFile(File destination, long size);
    }

    /**
     * Returns false when the asset cannot be read, an entry would land outside destination or an
     * entry cannot be written; what was written until then stays.
     */
    public static boolean extract(Format format, Context context, String assetPath, File destination, OnExtractFileListener listener) {
        try (InputStream asset = context.getAssets().open(assetPath);
             InputStream in = decompress(format, new BufferedInputStream(asset, 64 * 1024));
             TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
            String root = destination.getCanonicalPath();
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                File file = new File(destination, entry.getName());
                // Zip slip: an entry named "../x" or "/x" must not leave the destination.
                if (!isInside(root, entry.isSymbolicLink() ? file.getParentFile() : file)) return false;
                if (listener != null) {
                    file = listener.onExtractFile(file, entry.isFile() ? entry.getSize() : 0);
                    if (file == null) continue;
                }
                if (entry.isDirectory()) {
                    if (!file.isDirectory() && !file.mkdirs()) return false;
                    setMode(file, entry.getMode());
                } else if (entry.isSymbolicLink()) {
                    file.getParentFile().mkdirs();
                    file.delete();
                    Files.createSymbolicLink(file.toPath(), Paths.get(entry.getLinkName()));
                } else if (entry.isLink()) {
                    File target = new File(destination, entry.getLinkName());
                    if (!isInside(root, target) || !target.isFile()) return false;
                    file.getParentFile().mkdirs();
                    file.delete();
                    Files.createLink(file.toPath(), target.toPath());
                } else if (entry.isFile()) {
                    file.getParentFile().mkdirs();
                    file.delete();
                    try (OutputStream out = new FileOutputStream(file)) {
                        StreamUtils.copy(tar, out);
                    }
                    setMode(file, entry.getMode());
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static InputStream decompress(Format format, InputStream in) throws IOException {
        switch (format) {
            case XZ:
                return new XZCompressorInputStream(in);
            default:
                throw new IOException("unknown format " + format);
        }
    }

    private static boolean isInside(String root, File file) throws IOException {
        // Resolves "..", and links already written, so no entry reaches outside through them.
        String path = file.getCanonicalPath();
        return path.equals(root) || path.startsWith(root + File.separator);
    }

    private static void setMode(File file, int mode) throws IOException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ
        };
        for (int i = 0; i < bits.length; i++) {
            if ((mode & (1 << i)) != 0) permissions.add(bits[i]);
        }
        // The owner keeps read and write access, so a later install can replace the file.
        permissions.add(PosixFilePermission.OWNER_READ);
        permissions.add(PosixFilePermission.OWNER_WRITE);
        Files.setPosixFilePermissions(file.toPath(), permissions);
    }
}
