package app.connector;

import java.io.File;

/**
 * The file path of a Unix domain socket that a connector serves.
 */
public class PathUtils {
    private final String path;

    public PathUtils(String path) {
        this.path = path;
    }

    /** The socket at rel under root, e.g. join("/data/rootfs", "/tmp/.X11-unix/X0"). */
    public static PathUtils join(String root, String rel) {
        return new PathUtils(new File(root, rel).getPath());
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
