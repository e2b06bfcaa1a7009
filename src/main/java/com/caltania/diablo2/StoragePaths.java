package com.caltania.diablo2;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The mod registry: one folder per imported mod under Download/D2Android/Mods, holding
 * {@code mod.json} (a {@link ModIds.ModEntry}), the unpacked game files in {@code files/}, the
 * overlay cache in {@code cache/} and the mod's own saves in {@code save/}. The chosen mod is the
 * "modId" entry of the d2launch prefs; none means the original game.
 */
public abstract class StoragePaths {
    /** Import progress: phase 0 reading the archive (bytes), 1 checking it, 2 unpacking (bytes of total). */
    public interface ImportProgress {
        void onProgress(int phase, long done, long total);
    }

    public static File getModsDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "D2Android/Mods");
    }

    /** Reads one mod folder, or null when it holds no readable mod.json. */
    private static ModIds.ModEntry load(File root) {
        try {
            ModIds.ModEntry mod = ModIds.ModEntry.fromJson(new String(
                    Files.readAllBytes(new File(root, "mod.json").toPath()), StandardCharsets.UTF_8));
            // The folder name is the id; a mod.json copied into another folder is not taken.
            if (!mod.modId.equals(root.getName())) return null;
            mod.root = root;
            return mod;
        } catch (IOException | org.json.JSONException e) {
            return null;
        }
    }

    /** The imported mods, sorted by name. */
    public static List<ModIds.ModEntry> list() {
        List<ModIds.ModEntry> mods = new ArrayList<>();
        File[] dirs = getModsDir().listFiles(File::isDirectory);
        if (dirs == null) return mods;
        for (File dir : dirs) {
            ModIds.ModEntry mod = load(dir);
            if (mod != null) mods.add(mod);
        }
        mods.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return mods;
    }

    /** The chosen mod, or null for the original game (also when the chosen mod is gone). */
    public static ModIds.ModEntry currentMod(Context context) {
        String id = context.getSharedPreferences("d2launch", Context.MODE_PRIVATE).getString("modId", null);
        if (id == null || !ModIds.isValidId(id)) return null;
        return load(new File(getModsDir(), id));
    }

    public static ModIds.ModEntry active(Context context) {
        return currentMod(context);
    }

    public static ModIds.ModEntry activeMod(Context context) {
        return currentMod(context);
    }

    /** Chooses a mod by id; null chooses the original game. */
    public static void select(Context context, String modId) {
        if (modId != null && !ModIds.isValidId(modId)) throw new IllegalArgumentException("bad mod id " + modId);
        context.getSharedPreferences("d2launch", Context.MODE_PRIVATE).edit().putString("modId", modId).apply();
    }

    /** Deletes the mod's folder with its saves; a chosen mod falls back to the original game. */
    public static void remove(Context context, ModIds.ModEntry mod) throws IOException {
        ModIds.ModEntry current = currentMod(context);
        if (current != null && current.modId.equals(mod.modId)) select(context, null);
        File root = mod.root != null ? mod.root : new File(getModsDir(), mod.modId);
        ModOverlay.deleteRecursively(root);
        if (root.exists()) throw new IOException("Mod-Ordner bleibt: " + root);
    }

    /** Where the characters of the game folder live: the chosen mod's save folder, else the game's. */
    public static File saveDir(Context context, File gameDir) {
        ModIds.ModEntry mod = currentMod(context);
        if (mod == null) return D2SaveFiles.findSaveDir(gameDir);
        File dir = mod.saveDir();
        dir.mkdirs();
        return dir;
    }

    public static File getCharacterDir(Context context, File gameDir) {
        return saveDir(context, gameDir);
    }

    /**
     * Imports a zip or 7z archive as a new mod: the stream is copied to a temporary file, checked
     * by {@link ArchiveExtractor#buildPlan}, its game subtree unpacked into {@code files/}, and
     * {@code mod.json} written last. Nothing stays behind when any step fails.
     */
    public static ModIds.ModEntry importArchive(InputStream in, String fileName, ImportProgress progress)
            throws IOException {
        File modsDir = getModsDir();
        if (!modsDir.isDirectory() && !modsDir.mkdirs()) throw new IOException("cannot create " + modsDir);
        File temp = new File(modsDir, ".import-" + System.nanoTime() + ".tmp");
        File root = null;
        try {
            MessageDigest sha;
            try {
                sha = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            long size = 0;
            try (OutputStream out = new FileOutputStream(temp)) {
                byte[] buf = new byte[65536];
                int n;
                progress.onProgress(0, 0, 0);
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    sha.update(buf, 0, n);
                    size += n;
                    progress.onProgress(0, size, 0);
                }
            }
            progress.onProgress(1, 0, 0);
            ArchiveExtractor.ExtractionPlan plan = ArchiveExtractor.buildPlan(ArchiveExtractor.listEntries(temp));
            boolean archives = false;
            for (String target : plan.pathMap.values()) {
                if (target.toLowerCase(Locale.ROOT).endsWith(".mpq")) archives = true;
            }
            Set<String> taken = new HashSet<>();
            String[] names = modsDir.list();
            if (names != null) for (String name : names) taken.add(name);
            String id = ModIds.uniqueId(fileName, taken);
            root = new File(modsDir, id);
            long total = plan.totalSize;
            ArchiveExtractor.extract(temp, plan, new File(root, "files"),
                    written -> progress.onProgress(2, written, total));
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            ModIds.ModEntry mod = new ModIds.ModEntry(id, ModIds.cleanFileName(fileName), fileName,
                    hex.toString(), "data", System.currentTimeMillis(), size, plan.pathMap.size(),
                    plan.hasDataDir, plan.hasExcelTxt, plan.hasInventory, archives);
            mod.root = root;
            if (!new File(root, "save").mkdirs()) throw new IOException("cannot create " + root + "/save");
            Files.write(new File(root, "mod.json").toPath(), mod.toJson().getBytes(StandardCharsets.UTF_8));
            root = null;
            return mod;
        } finally {
            temp.delete();
            if (root != null) ModOverlay.deleteRecursively(root);
        }
    }
}
