/*
 * Turns archive file names into display names and unique ids, checks ids against an allowed
 * character set, and holds ModEntry. ModEntry describes an installed mod, is read from and written
 * to JSON, and derives its cache, files and save folders from a root that is set separately.
 */
package com.caltania.diablo2;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModIds {
    /**
     * Drops directories (either slash) and a .zip or .7z extension in any case, and turns control
     * characters into spaces. It keeps at most 40 characters and falls back to "Mod", e.g.
     * "C:\mods\My Mod.ZIP" gives "My Mod".
     */
    static String cleanFileName(String file) {
        file = file == null ? "" : file.trim();
        int slash = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
        if (slash >= 0) file = file.substring(slash + 1);
        String lower = file.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".zip") || lower.endsWith(".7z")) file = file.substring(0, file.lastIndexOf('.'));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < file.length() && out.length() < 40; i++) {
            char c = file.charAt(i);
            out.append(c >= 32 && c != 127 ? c : ' ');
        }
        file = out.toString().trim();
        return file.isEmpty() ? "Mod" : file;
    }

    static String uniqueId(String file, Set<String> taken) {
        String base = cleanFileName(file);
        StringBuilder clean = new StringBuilder();
        // Keeps ASCII letters, digits, '_' and '.', and turns each run of other characters into a
        // single '-', never a leading one.
        for (int i = 0; i < base.length() && clean.length() < 40; i++) {
            char c = base.charAt(i);
            boolean ok = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || c == '_' || c == '.';
            if (ok) clean.append(c);
            else if (clean.length() > 0 && clean.charAt(clean.length() - 1) != '-') clean.append('-');
        }
        // Trailing '-' or '.' and leading '.' are removed, so the result cannot start with a dot,
        // which isValidId rejects.
        while (clean.length() > 0 && (clean.charAt(clean.length() - 1) == '-' || clean.charAt(clean.length() - 1) == '.'))
            clean.setLength(clean.length() - 1);
        while (clean.length() > 0 && clean.charAt(0) == '.') clean.deleteCharAt(0);
        base = clean.length() == 0 ? "mod" : clean.toString();
        Set<String> used = new HashSet<>();
        for (String one : taken) used.add(one.toLowerCase(Locale.ROOT));
        String result = base;
        // Collisions are checked without case and resolved with -2, -3 and so on; e.g. "My
        // Mod.zip" with "my-mod" taken gives "My-Mod-2".
        for (int i = 2; used.contains(result.toLowerCase(Locale.ROOT)); i++) result = base + "-" + i;
        return result;
    }

    static boolean isValidId(String id) {
        // An id must be 1–48 characters, must not begin with '.', and may hold only ASCII letters,
        // digits, '-', '_' and '.'.
        if (id == null || id.isEmpty() || id.length() > 48 || id.startsWith(".")) return false;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || c == '-' || c == '_' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    public static final class ModEntry {
        public final String modId, name, file, sha256, kind;
        public final long installed, size;
        /**
         * root is neither read from nor written to JSON and is the only mutable field, so it must
         * be assigned before the folder methods give real paths.
         */
        public File root;
        public final int fileCount;
        public final boolean direct, txt, inventory, archives;

        ModEntry(String modId, String name, String file, String sha256, String kind,
                 long installed, long size, int fileCount, boolean direct, boolean txt,
                 boolean inventory, boolean archives) {
            this.modId = modId;
            this.name = name;
            this.file = file;
            this.sha256 = sha256;
            this.kind = kind;
            this.installed = installed;
            this.size = size;
            this.fileCount = fileCount;
            this.direct = direct;
            this.txt = txt;
            this.inventory = inventory;
            this.archives = archives;
        }

        /**
         * Only "id" is required and validated. Missing fields default to the id for the name,
         * "data" for the kind, empty strings, 0 and false; the "files" key becomes fileCount.
         */
        static ModEntry fromJson(String text) throws JSONException {
            JSONObject object = new JSONObject(text);
            String id = object.getString("id");
            if (!isValidId(id)) throw new JSONException("bad id " + id);
            return new ModEntry(id, object.optString("name", id), object.optString("file", ""),
                    object.optString("sha256", ""), object.optString("kind", "data"),
                    object.optLong("installed"), object.optLong("size"), object.optInt("files"),
                    object.optBoolean("direct"), object.optBoolean("txt"),
                    object.optBoolean("inventory"), object.optBoolean("archives"));
        }

        public File cacheDir() {
            return new File(root, "cache");
        }

        public File filesDir() {
            return new File(root, "files");
        }

        /**
         * A mod is simple only when it has neither the inventory flag nor the archives flag.
         */
        public boolean isSimple() {
            return !inventory && !archives;
        }

        public File saveDir() {
            return new File(root, "save");
        }

        String toJson() {
            try {
                // Also writes "source": "file", which fromJson ignores; the output is indented by
                // two spaces.
                return new JSONObject().put("id", modId).put("name", name).put("file", file)
                        .put("sha256", sha256).put("kind", kind).put("source", "file")
                        .put("installed", installed).put("size", size).put("files", fileCount)
                        .put("direct", direct).put("txt", txt).put("inventory", inventory)
                        .put("archives", archives).toString(2);
            } catch (JSONException e) {
                // Rethrows as an unchecked exception so callers need not handle JSONException.
                throw new IllegalStateException(e);
            }
        }
    }
}
