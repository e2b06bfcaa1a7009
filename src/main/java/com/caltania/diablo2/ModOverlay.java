/*
 * Builds and removes a merged data directory. mergeMod copies or symlinks a mod's entries over the
 * real data tree into dataRoot, and applyOverlay later tears that overlay down. The top-level
 * names mergeMod creates are recorded in d2android-overlay.list after a first line holding the mod
 * id, and applyOverlay deletes exactly those names. mergeTree recurses through both trees, linking
 * what can be shared and building the three DATA_DIRS as real lower-case directories whose excel
 * .bin files come from the mod only. Before deleting, applyOverlay moves the overlay's excel .bin
 * files into the mod's real data so they are kept.
 */
package com.caltania.diablo2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

public abstract class ModOverlay {
    /**
     * Lets the caller keep chosen top-level mod entries out of the overlay.
     */
    public interface NameFilter { boolean accept(String name); }

    // Always rebuilt as real directories with lower-case names, never symlinked.
    static final String[] DATA_DIRS = {"data", "data/global", "data/global/excel"};

    // Keyed by lower-cased name; after sorting, the first of names differing only in case wins.
    static Map<String, File> listEntries(File dir) {
        // A null or unlistable directory yields an empty map. Arrays.sort uses the platform's path
        // ordering, which decides which spelling is kept.
        Map<String, File> m = new TreeMap<>();
        File[] children = dir != null ? dir.listFiles() : null;
        if (children != null) {
            Arrays.sort(children);
            for (File f : children) m.putIfAbsent(f.getName().toLowerCase(Locale.ROOT), f);
        }
        return m;
    }

    // Undoes a previous mergeMod: moves the overlay's excel .bin files to the mod's data
    // and deletes the top-level entries listed in the overlay list.
    public static void applyOverlay(File dataRoot, Function<String, File> realDataForModId) throws IOException {
        File overlayList = new File(dataRoot, "d2android-overlay.list");
        // With no list file there is no overlay to remove, so the call does nothing.
        if (!overlayList.isFile()) return;
        List<String> lines = Files.readAllLines(overlayList.toPath(), StandardCharsets.UTF_8);
        // An empty file gives an empty id, so realData stays null and no .bin files are moved.
        String modId = lines.isEmpty() ? "" : lines.get(0).trim();
        File excel = new File(dataRoot, "data/global/excel".replace('/', File.separatorChar));
        File realData = modId.isEmpty() || realDataForModId == null ? null : realDataForModId.apply(modId);
        // move the overlay's own .bin files into the mod's excel dir before the tree is removed.
        if (realData != null && isRealDirectory(excel)) {
            File[] saves = excel.listFiles();
            if (saves != null) {
                File realExcel = new File(realData, "excel");
                for (File f : saves) {
                    // Only regular .bin files are moved; symlinks into the real tree are left to
                    // be deleted. If the mod's excel directory cannot be created, moving stops but
                    // deletion still proceeds.
                    if (isSymlink(f) || !f.isFile() || !isBinFile(f.getName().toLowerCase(Locale.ROOT))) continue;
                    if (!realExcel.isDirectory() && !realExcel.mkdirs()) break;
                    File target = new File(realExcel, f.getName());
                    Files.move(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Lines after the first are top-level names. Any name holding a path separator, ".", or
        // ".." is skipped, so deletion stays inside dataRoot.
        for (int i = 1; i < lines.size(); i++) {
            String top = lines.get(i).trim();
            if (!top.isEmpty() && !top.contains("/") && !top.contains("\\") && !top.equals("..") && !top.equals("."))
                deleteRecursively(new File(dataRoot, top));
        }
        // Deleting the list last means a failure above leaves it in place for another attempt.
        if (!overlayList.delete()) throw new IOException("cannot delete " + overlayList);
    }

    private static boolean isBinFile(String name) {
        return name.endsWith(".bin");
    }

    static boolean isSymlink(File f) {
        return Files.isSymbolicLink(f.toPath());
    }

    private static boolean isRealDirectory(File f) {
        return Files.isDirectory(f.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    static boolean isDataDir(String path) {
        for (String d : DATA_DIRS) if (d.equals(path)) return true;
        return false;
    }

    /** Builds the overlay in dataRoot from the mod's entries merged over the real data tree
     *  and returns the top-level names it created. */
    public static List<String> mergeMod(File dataRoot, File modDataDir, File realDataDir, File realData,
                                        String modId, NameFilter excludeTopLevel) throws IOException {
        // listFiles returns null for a missing or unreadable directory, which aborts before
        // anything is written.
        if (modDataDir.listFiles() == null) throw new IOException("mod not readable: " + modDataDir);
        Map<String, File> realTop = listEntries(realDataDir);
        List<String> names = new ArrayList<>();
        List<File> usedSources = new ArrayList<>();
        for (File e : listEntries(modDataDir).values()) {
            String name = e.getName();
            if (excludeTopLevel.accept(name) || isSymlink(e)) continue;
            // Names that match a data dir in any case are stored lower-case, so a mod's "DATA"
            // becomes "data".
            String norm = isDataDir(name.toLowerCase(Locale.ROOT)) ? name.toLowerCase(Locale.ROOT) : name;
            File src = new File(dataRoot, norm);
            // Entries already in dataRoot are left alone and not recorded. This includes dangling
            // symlinks, which exists() alone would miss.
            if (src.exists() || isSymlink(src)) continue;
            names.add(norm);
            usedSources.add(e);
        }
        File realMirror = new File(dataRoot, "data");
        // If the mod brings no data directory and dataRoot has none, a mirror of the real data
        // tree is added so the data dirs still exist.
        boolean needsData = findIgnoreCase(names, "data") == null && !realMirror.exists() && !isSymlink(realMirror);
        if (needsData) names.add("data");
        // The list is written before any tree is built, so a build that throws part way still
        // leaves applyOverlay the names to delete.
        writeOverlayList(dataRoot, modId, names);

        // names and usedSources line up index by index because the extra "data" is appended after
        // all mod names.
        for (int i = 0; i < usedSources.size(); i++) {
            String name = names.get(i);
            mergeTree(usedSources.get(i), realTop.get(name.toLowerCase(Locale.ROOT)),
                    new File(dataRoot, name), name.toLowerCase(Locale.ROOT));
        }
        if (needsData) mergeTree(null, realTop.get("data"), realMirror, "data");

        // fill the overlay's excel directory with the files from realData/excel it lacks.
        File realExcel = realData != null ? new File(realData, "excel") : null;
        File excel = new File(dataRoot, "data/global/excel".replace('/', File.separatorChar));
        File[] entries = realExcel != null ? realExcel.listFiles() : null;
        // This runs only when the overlay has a real excel directory. Files already present under
        // any case are kept, so the mod's versions win.
        if (entries != null && isRealDirectory(excel)) {
            Map<String, File> have = listEntries(excel);
            for (File e : entries) {
                if (e.isFile() && !have.containsKey(e.getName().toLowerCase(Locale.ROOT)))
                    Files.copy(e.toPath(), new File(excel, e.getName()).toPath());
            }
        }
        return names;
    }

    private static void createSymlink(File target, File link) throws IOException {
        // The target is made absolute so the link resolves wherever dest lies.
        Files.createSymbolicLink(link.toPath(), target.getAbsoluteFile().toPath());
    }

    /** Merges a mod entry over the matching real entry at dest: other entries become symlinks,
     *  data dirs become real directories, and .bin files in data/global/excel are copied from
     *  the mod only. */
    static void mergeTree(File mod, File real, File dest, String relPath) throws IOException {
        // Outside the data dirs, a mod file, or a mod directory without a real directory
        // counterpart, becomes a symlink to the mod. With no mod entry, the real entry is linked,
        // except excel .bin files, which are left out. A real directory is built only when both
        // sides are directories or the path is a data dir.
        boolean isData = isDataDir(relPath);
        boolean modDir = mod != null && mod.isDirectory();
        boolean realDir = real != null && real.isDirectory();
        if (!isData) {
            if (mod != null && (!modDir || !realDir)) { createSymlink(mod, dest); return; }
            if (mod == null) {
                if (real != null && !("data/global/excel".equals(parentPath(relPath)) && isBinFile(relPath)))
                    createSymlink(real, dest);
                return;
            }
        }
        // A mod file at a data dir path is copied rather than linked.
        if (mod != null && !modDir) { Files.copy(mod.toPath(), dest.toPath()); return; }
        // mkdir fails if dest already exists, so every destination must be fresh.
        if (!dest.mkdir()) throw new IOException("cannot create " + dest);
        Map<String, File> modKids = mod != null ? listEntries(mod) : new HashMap<>();
        Map<String, File> realKids = realDir ? listEntries(real) : new HashMap<>();
        for (Map.Entry<String, File> e : modKids.entrySet()) {
            File m = e.getValue();
            if (isSymlink(m)) continue;
            String kidRel = relPath + "/" + e.getKey();
            // Data dir children take the lower-case key as their name; other children keep the
            // mod's spelling.
            File out = new File(dest, isDataDir(kidRel) ? e.getKey() : m.getName());
            // Excel .bin files from the mod are copied as regular files, which are what
            // applyOverlay moves out.
            if ("data/global/excel".equals(relPath) && m.isFile() && isBinFile(kidRel)) Files.copy(m.toPath(), out.toPath());
            else mergeTree(m, realKids.get(e.getKey()), out, kidRel);
        }
        for (Map.Entry<String, File> e : realKids.entrySet()) {
            if (modKids.containsKey(e.getKey())) continue;
            String kidRel = relPath + "/" + e.getKey();
            // Real .bin files in excel are never carried into the overlay here.
            if ("data/global/excel".equals(relPath) && isBinFile(kidRel)) continue;
            mergeTree(null, e.getValue(), new File(dest, isDataDir(kidRel) ? e.getKey() : e.getValue().getName()), kidRel);
        }
        // Any data dir that is a direct child of relPath but absent on both sides is created
        // empty. For example, at relPath "data", d = "data/global" gives n = "global".
        for (String d : DATA_DIRS) {
            if (!parentPath(d).equals(relPath)) continue;
            String n = d.substring(d.lastIndexOf('/') + 1);
            if (!modKids.containsKey(n) && !realKids.containsKey(n))
                mergeTree(null, null, new File(dest, n), d);
        }
    }

    /** Returns the first name whose lower-case form equals target, or null. */
    public static String findIgnoreCase(List<String> names, String target) {
        // target must already be lower-case, since only the candidate is lowered.
        for (String s : names) if (s.toLowerCase(Locale.ROOT).equals(target)) return s;
        return null;
    }

    private static String parentPath(String path) {
        // "data/global/excel" gives "data/global", and a name without '/' gives "".
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    static void deleteRecursively(File f) throws IOException {
        // A symlink is removed itself, without following it into its target.
        if (isSymlink(f)) { Files.delete(f.toPath()); return; }
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursively(k);
        }
        // The exists() check makes a missing path a no-op.
        if (f.exists() && !f.delete()) throw new IOException("cannot delete " + f);
    }

    private static void writeOverlayList(File dataRoot, String modId, List<String> names) throws IOException {
        // Every line ends in a newline, and the mod id comes first, matching how applyOverlay
        // reads the list back.
        StringBuilder sb = new StringBuilder(modId).append('\n');
        for (String n : names) sb.append(n).append('\n');
        Files.write(new File(dataRoot, "d2android-overlay.list").toPath(),
                sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
