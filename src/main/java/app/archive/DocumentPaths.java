/*
 * Turns Android document-provider IDs into absolute filesystem paths, or null when the ID is not
 * recognised.
 */
package app.archive;

public abstract class DocumentPaths {
    /**
     * Drops empty and '.' segments and returns null for any '..' or for a path without a leading
     * '/'; '/a//./b/' becomes '/a/b' and '//' becomes '/'.
     */
    static String normalizePath(String path) {
        if (!path.startsWith("/")) return null;
        StringBuilder sb = new StringBuilder();
        for (String seg : path.split("/")) {
            if (!seg.isEmpty() && !seg.equals(".")) {
                if (seg.equals("..")) return null;
                sb.append('/').append(seg);
            }
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    public static String resolveDocumentPath(String authority, String docId, String utsName) {
        if (authority == null || docId == null || utsName == null) return null;
        if (authority.equals("com.android.providers.downloads.documents")) {
            // substring(4) keeps the slash after 'raw:', so 'raw:/x/y' yields '/x/y'.
            return docId.startsWith("raw:/") ? normalizePath(docId.substring(4)) : null;
        }
        if (!authority.equals("com.android.externalstorage.documents")) return null;
        int colon = docId.indexOf(':');
        // No colon, or a colon at index 0, gives null.
        if (colon <= 0) return null;
        String volume = docId.substring(0, colon);
        String relative = docId.substring(colon + 1);
        String root;
        if (volume.equals("primary")) {
            root = utsName;
        } else if (volume.equals("home")) {
            root = utsName + "/Documents";
        } else {
            if (!volume.matches("[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}")) return null;
            root = "/storage/" + volume;
        }
        // For primary and home, utsName must begin with '/', or normalizePath returns null.
        return normalizePath(relative.isEmpty() ? root : root + "/" + relative);
    }
}
