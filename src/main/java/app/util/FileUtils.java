/*
 * Static file helpers for an Android app: recursive copy and delete, copying bundled assets into
 * the file system, splitting path strings, whole-file reads and writes, symlink and permission
 * changes through Os, and opening a path in another app through an intent. Copying skips symbolic
 * links, and deleting removes a link without entering it. deleteRecursively and deleteChildren
 * call each other to walk a tree, while copyAssets and copyRecursively each recurse on themselves.
 * Most failures are reported as false or null, or ignored, rather than thrown.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.system.ErrnoException;
import android.system.Os;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public abstract class FileUtils {
    /**
     * mode is a permission bit set such as octal 0755; an ErrnoException is swallowed, so a
     * failure goes unreported.
     */
    public static void chmod(File file, int mode) {
        try {
            Os.chmod(file.getAbsolutePath(), mode);
        } catch (ErrnoException e) {}
    }

    /**
     * Empties a directory but keeps it, stopping with false at the first child that cannot be
     * deleted and leaving the rest; a non-directory is left alone and yields true.
     */
    public static boolean deleteChildren(File fileOrDir) {
        if (fileOrDir == null)
            return false;

        if (fileOrDir.isDirectory()) {
            File[] children = fileOrDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!deleteRecursively(child))
                        return false;
                }
            }
        }
        return true;
    }

    public static void copyAssets(Context context, String path, File dest) {
        // An asset path counts as a directory only if listing it yields entries, so an empty asset
        // directory takes the file branch.
        boolean isDir = hasAssetChildren(context, path);

        if (isDir) {
            // The directory is made before the loop, so file children, which are passed dest
            // itself, see it as a directory and get their own name appended below.
            if (!dest.isDirectory())
                dest.mkdirs();

            try {
                for (String filename : context.getAssets().list(path)) {
                    String assetPath = StringUtils.addTrailingSlash(path) + filename;
                    boolean isChildDir = hasAssetChildren(context, assetPath);
                    if (isChildDir)
                        copyAssets(context, assetPath, new File(dest, filename));
                    else
                        copyAssets(context, assetPath, dest);
                }
            } catch (IOException e) {}
        } else {
            // Example: copying asset "fonts/a.ttf" into an existing directory dest writes
            // dest/a.ttf.
            if (dest.isDirectory())
                dest = new File(dest, getFileName(path));

            File parentDir = dest.getParentFile();
            if (!parentDir.isDirectory())
                parentDir.mkdirs();

            try (InputStream in = context.getAssets().open(path);
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(dest), 64 * 1024)) {
                StreamUtils.copy(in, out);
            } catch (IOException e) {}
        }
    }

    public static boolean copy(File src, File dst) {
        return copyRecursively(src, dst, null);
    }

    public static boolean copyRecursively(File src, File dst, ClientCallback onEach) {
        // Symbolic links are skipped and still count as success.
        if (isSymlink(src)) {
            // Do nothing
        } else if (src.isDirectory()) {
            // Refuses to copy a directory into its own subtree, which would otherwise recurse
            // without end, and fails if the target cannot be created.
            if (isAncestor(src, dst) || (!dst.exists() && !dst.mkdirs()))
                return false;
            // onEach sees each directory right after it exists and each file after its bytes are
            // written.
            if (onEach != null)
                onEach.onCopied(dst);

            String[] children = src.list();
            if (children != null) {
                for (String child : children) {
                    // Stops at the first failing child and leaves whatever was already copied in
                    // place.
                    if (!copyRecursively(new File(src, child), new File(dst, child), onEach))
                        return false;
                }
            }
        } else {
            File dstParent = dst.getParentFile();
            if (!src.exists() || (dstParent != null &&
                    !dstParent.exists() && !dstParent.mkdirs()))
                return false;

            try (FileChannel in = (new FileInputStream(src)).getChannel();
                 FileChannel out = (new FileOutputStream(dst)).getChannel()) {
                in.transferTo(0, in.size(), out);
                in.close();
                out.close();

                if (onEach != null)
                    onEach.onCopied(dst);
            } catch (IOException e) {
                return false;
            }
            // Success for a file is judged by the destination existing afterwards.
            return dst.exists();
        }
        return true;
    }

    public static File createTempFile(File parentDir, String prefix) {
        String fileName;
        File file = null;
        boolean exists = true;

        // Draws UUID-based names until one is unused, e.g. prefix "img" gives img-<32 hex
        // digits>.tmp; the file is only named here, not created.
        while (exists) {
            fileName = String.format(
                    "%s-%s.tmp", prefix, UUID.randomUUID().toString().replace("-", ""));
            file = new File(parentDir, fileName);
            exists = file.exists();
        }
        return file;
    }

    public static boolean deleteRecursively(File fileOrDir) {
        if (fileOrDir == null)
            return false;

        // A symlink to a directory is deleted as a link, without touching what it points to.
        if (fileOrDir.isDirectory() && !isSymlink(fileOrDir)) {
            if (!deleteChildren(fileOrDir))
                return false;
        }
        return fileOrDir.delete();
    }

    public static String removeExtension(String path) {
        String fileName = getFileName(path);
        // Strips the last dot and what follows it within the file name: "a.tar.gz" gives "a.tar",
        // "name." is unchanged and ".profile" becomes empty.
        return fileName.replaceFirst("\\.[^\\.]+$", "");
    }

    public static String getParentPath(String path) {
        if (path == null)
            return "";


        String path2 = StringUtils.normalizePath(path);
        // Either separator counts; with neither there is no parent and the result is empty.
        int slashIndex = Math.max(path2.lastIndexOf('/'), path2.lastIndexOf('\\'));
        if (slashIndex < 0)
            return "";
        return path2.substring(0, slashIndex);
    }

    public static String getFileName(String path) {
        if (path == null)
            return "";

        String path2 = StringUtils.normalizePath(path);
        int slashIndex = Math.max(path2.lastIndexOf('/'), path2.lastIndexOf('\\'));
        // With no separator slashIndex is -1, so the whole normalized path is returned.
        return path2.substring(slashIndex + 1);
    }

    /**
     * Walks up file's parents comparing with File.equals, which compares path text without
     * resolving "..", links or relative paths; isAncestor(/a, /a/b/c) is true via /a/b then /a,
     * and a file is not its own ancestor.
     */
    public static boolean isAncestor(File dir, File file) {
        File parent = file.getParentFile();
        while (parent != null) {
            if (parent.equals(dir))
                return true;
            parent = parent.getParentFile();
        }
        return false;
    }

    /**
     * A listing failure counts as having no children.
     */
    public static boolean hasAssetChildren(Context context, String path) {
        try {
            String[] files = context.getAssets().list(path);
            return files != null && files.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isSymlink(File file) {
        return Files.isSymbolicLink(file.toPath());
    }

    public static void openFile(Activity activity, String path) {
        Intent intent;
        if (path.startsWith("file://")) {
            File file = new File(Uri.decode(path.replace("file://", "")));
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", file);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri uri = Uri.parse(path);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        // Starts the viewer in a new task, placed beside this one when the screen is split.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        activity.startActivity(intent);
    }

    /**
     * Reads the whole file; returns null on any IOException, which readString passes on as null.
     */
    public static byte[] readBytes(File file) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return StreamUtils.readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readString(File file) {
        byte[] bytes = readBytes(file);
        return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    public static void symlink(File src, File dst) {
        createSymlink(src.getAbsolutePath(), dst.getAbsolutePath());
    }

    public static void createSymlink(String src, String dst) {
        try {
            // An existing entry at dst is removed first, since Os.symlink will not replace one; an
            // ErrnoException is ignored.
            new File(dst).delete();
            Os.symlink(src, dst);
        } catch (ErrnoException e) {
        }
    }

    public static boolean writeString(File file, String value) {
        // FileWriter replaces any existing content and encodes with the default charset; on
        // failure the trace is printed and false returned.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(value);
            writer.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
