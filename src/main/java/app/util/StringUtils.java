package app.util;

public abstract class StringUtils {
    public static String addTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /** Collapses repeated separators and drops a trailing one, e.g. "a//b/" gives "a/b". */
    public static String normalizePath(String path) {
        String normalized = path.replaceAll("/{2,}", "/");
        return normalized.length() > 1 && normalized.endsWith("/")
                ? normalized.substring(0, normalized.length() - 1) : normalized;
    }
}
