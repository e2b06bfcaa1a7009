package com.caltania.diablo2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.system.Os;

import app.util.FileUtils;
import app.util.ParamMap;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Ajustes de Box64 leídos de {@code box64.txt} (ver {@link #findConfigFile}).
 *
 * <p>Formato: {@code clave = valor}, lo que sigue a # se ignora. Claves
 * reconocidas:</p>
 * <ul>
 *   <li>{@code perfil} — estable | alto | box64 | rápido.</li>
 *   <li>{@code escalon} — 0..5 (escalones acumulativos, solo sin perfil).</li>
 *   <li>{@code cache} — 0 | 1 | borrar (caché DynaRec de Box64).</li>
 *   <li>{@code afinidad} — grandes | todos.</li>
 *   <li>{@code vista} — 800 | ancha.</li>
 *   <li>{@code sostenido} — 0 | 1.</li>
 *   <li>{@code medir} — 0 | 1 (ver {@link #shouldMeasure}).</li>
 *   <li>Cualquier {@code BOX64_*} conocida con valor numérico de hasta 6 cifras.</li>
 * </ul>
 * Lo demás se reporta como ignorado.
 */
abstract class Box64Tuning {
    /** Último resultado de readConfig; se reutiliza durante 2 s. */
    private static Box64FileConfig cachedConfig;
    /** elapsedRealtime de la última lectura del archivo. */
    private static long lastReadTime;

    static final class Box64FileConfig {
        int scale;
        String profile;     // null = ninguno
        String cache;       // null = default del perfil
        String affinity;    // null | grandes | todos
        boolean view800;    // clave 'vista'
        boolean sustained;  // clave 'sostenido'
        Boolean measure;    // null = default de shouldMeasure
        /**
         * Holds uppercased BOX64_* keys in file order. applyConfig copies them after the profile
         * or escalon, so they override it.
         */
        final Map env = new LinkedHashMap();
        final StringBuilder ignored = new StringBuilder();
        File file; // archivo leído; su carpeta va en el resumen
    }

    /**
     * Keys are looked up uppercased, so the file may write these names in any case.
     */
    private static final Set knownKeys = new HashSet(Arrays.asList(
            "BOX64_DYNAREC_SAFEFLAGS", "BOX64_DYNAREC_STRONGMEM",
            "BOX64_DYNAREC_BIGBLOCK", "BOX64_DYNAREC_CALLRET",
            "BOX64_DYNAREC_FORWARD", "BOX64_DYNAREC_X87DOUBLE",
            "BOX64_DYNAREC_FASTNAN", "BOX64_DYNAREC_FASTROUND",
            "BOX64_DYNAREC_WAIT", "BOX64_DYNAREC_NATIVEFLAGS",
            "BOX64_DYNAREC_WEAKBARRIER", "BOX64_DYNAREC_DIRTY",
            "BOX64_DYNAREC_NOHOTPAGE", "BOX64_MMAP32",
            "BOX64_DYNACACHE_LIMIT", "BOX64_DYNACACHE_MIN",
            "BOX64_DYNACACHE_COMPRESS"));

    // escalon se aplica ACUMULATIVO: el escalón N aplica las N primeras filas.
    private static final String[][] levelSettings = {
            {"BOX64_DYNAREC_BIGBLOCK", "1", "BOX64_DYNAREC_FORWARD", "512",
                    "BOX64_DYNAREC_CALLRET", "1"},
            {"BOX64_DYNAREC_SAFEFLAGS", "1"},
            {"BOX64_DYNAREC_STRONGMEM", "1"},
            {"BOX64_DYNAREC_FASTNAN", "1", "BOX64_DYNAREC_FASTROUND", "1",
                    "BOX64_DYNAREC_X87DOUBLE", "0"},
            {"BOX64_DYNAREC_BIGBLOCK", "3"}
    };

    // Perfiles box64 y rápido.
    private static final String[] rapidoSettings = {
            "BOX64_DYNAREC_SAFEFLAGS", "1", "BOX64_DYNAREC_STRONGMEM", "1",
            "BOX64_DYNAREC_WEAKBARRIER", "1", "BOX64_DYNAREC_BIGBLOCK", "2",
            "BOX64_DYNAREC_CALLRET", "2", "BOX64_DYNAREC_FORWARD", "128",
            "BOX64_DYNAREC_NATIVEFLAGS", "1", "BOX64_DYNAREC_WAIT", "1",
            "BOX64_DYNAREC_X87DOUBLE", "0", "BOX64_DYNAREC_FASTNAN", "1",
            "BOX64_DYNAREC_FASTROUND", "1"
    };

    // Lo que el perfil rápido aplica encima de rapidoSettings.
    private static final String[] compatSettings = {
            "BOX64_DYNAREC_STRONGMEM", "0", "BOX64_DYNAREC_BIGBLOCK", "3"
    };

    // Escalón que aplica cada nivel de rendimiento (0..2).
    private static final int[] scaleByLevel = {0, 2, 4};

    /** Aplica box64.txt a {@code envVars} y devuelve un resumen, o null si no
     * hay archivo. */
    static String applyConfig(Context ctx, ParamMap envVars) {
        Box64FileConfig config = readConfig(ctx);
        if (config == null) return null;
        String cache = config.cache;
        String cacheMode = "0";
        if (config.profile != null) {
            switch (config.profile) {
                // rapido lays compatSettings over rapidoSettings, so it ends with STRONGMEM=0 and
                // BIGBLOCK=3.
                case "rapido":
                    applyEnv(envVars, rapidoSettings);
                    applyEnv(envVars, compatSettings);
                    break;
                case "alto":
                    // alto equals escalon 4, which is the first four rows of levelSettings.
                    applyPresets(envVars, 4);
                    break;
                case "box64":
                    applyEnv(envVars, rapidoSettings);
                    break;
                // estable sets no DynaRec variables. Only its cache default differs.
                default:
                    break;
            }
            // An explicit cache key wins. Otherwise estable means 0 and every other profile means
            // 1. Without a profile the default stays 0.
            if (cache == null) cache = config.profile.equals("estable") ? "0" : "1";
        } else {
            applyPresets(envVars, config.scale);
        }
        if (cache != null) cacheMode = cache;
        applyCache(ctx, envVars, cacheMode);
        // This runs after the presets and the cache step, so a BOX64_* line in the file overrides
        // the same variable set by either.
        for (Map.Entry entry : (Set<Map.Entry>) config.env.entrySet())
            envVars.put((String) entry.getKey(), entry.getValue());
        StringBuilder out = new StringBuilder("box64.txt (" + config.file.getParent() + "): ");
        out.append(config.profile != null ? "perfil " + config.profile : "escal\u00f3n " + config.scale);
        out.append(", cach\u00e9 ").append(cacheMode);
        if (config.affinity != null) out.append(", afinidad ").append(config.affinity);
        if (config.view800) out.append(", vista 800");
        if (config.sustained) out.append(", sostenido");
        if (config.measure != null) out.append(", medir ").append(config.measure.booleanValue() ? 1 : 0);
        for (Map.Entry entry : (Set<Map.Entry>) config.env.entrySet())
            out.append(", ").append(((String) entry.getKey()).replace("BOX64_", ""))
               .append('=').append((String) entry.getValue());
        if (config.ignored.length() > 0) out.append("; ignorado: ").append(config.ignored);
        // The summary ends with the variables as they finally stand in envVars, not just what the
        // file asked for.
        return out.append("\n  queda: ").append(describeEnv(envVars)).toString();
    }

    /** Aplica el nivel de rendimiento guardado (con caché); null en el nivel 0. */
    static String applyPerformanceLevel(Context ctx, ParamMap envVars) {
        int level = getPerformanceLevel(ctx);
        if (level == 0) return null;
        // getPerformanceLevel clamps to 0..2, so the index is in range. Level 1 applies escalon 2
        // and level 2 applies escalon 4.
        applyPresets(envVars, scaleByLevel[level]);
        applyCache(ctx, envVars, "1");
        return "rendimiento " + (level == 1 ? "Medio" : "Alto") + ": escal\u00f3n "
                + scaleByLevel[level] + ", cach\u00e9 1";
    }

    /** Ata los procesos Game.exe y wineserver del propio uid a los núcleos de
     * mayor frecuencia máxima con taskset y devuelve un resumen. */
    static String pinBigCores(Context ctx) {
        int cores = Runtime.getRuntime().availableProcessors();
        long[] maxKhz = new long[cores];
        long floorKhz = Long.MAX_VALUE;
        for (int c = 0; c < cores; c++) {
            String s = FileUtils.readString(new File("/sys/devices/system/cpu/cpu" + c
                    + "/cpufreq/cpuinfo_max_freq"));
            // A core whose maximum cannot be read counts as 0. It never lowers the floor and is
            // never pinned.
            try { maxKhz[c] = Long.parseLong(s == null ? "0" : s.trim()); } catch (NumberFormatException e) { maxKhz[c] = 0; }
            if (maxKhz[c] > 0) floorKhz = Math.min(floorKhz, maxKhz[c]);
        }
        long mask = 0;
        // Only cores faster than the slowest maximum enter the mask. For example, cores 0-3 at
        // 1800000 kHz and 4-7 at 2400000 kHz give mask f0. Bits stop below 63 so the shift never
        // reaches the sign bit.
        for (int c = 0; c < cores && c < 63; c++) if (maxKhz[c] > floorKhz) mask |= 1L << c;
        // When all maxima are equal, no core is above the floor and nothing is pinned.
        if (mask == 0) return "afinidad: no hay grupos de n\u00facleos distintos (no se ata)";
        StringBuilder out = new StringBuilder("afinidad grandes (m\u00e1scara " + Long.toHexString(mask) + "):");
        int uid = android.os.Process.myUid();
        int self = android.os.Process.myPid();
        File[] procs = new File("/proc").listFiles();
        if (procs == null) return out.append(" sin /proc").toString();
        for (File p : procs) {
            int pid;
            try {
                pid = Integer.parseInt(p.getName());
                // This skips the app's own process and every process of another uid. Non-numeric
                // /proc entries are skipped by the catch.
                if (pid == self) continue;
                android.system.StructStat st = Os.stat(p.getPath());
                if (st.st_uid != uid) continue;
            } catch (NumberFormatException e) { continue; } catch (Exception e) { continue; }
            String comm = FileUtils.readString(new File(p, "comm"));
            if (comm == null) continue;
            comm = comm.trim();
            // Game.exe matches in any case, while wineserver matches only by prefix.
            if (!comm.equalsIgnoreCase("Game.exe") && !comm.startsWith("wineserver")) continue;
            // The code stays -1 when starting or waiting on taskset fails, and is reported as a
            // failure.
            int code = -1;
            try {
                Process taskset = new ProcessBuilder("/system/bin/taskset", "-a", "-p",
                        Long.toHexString(mask), String.valueOf(pid)).redirectErrorStream(true).start();
                byte[] sink = new byte[512];
                // The merged output is drained before waitFor so taskset cannot block on a full
                // pipe.
                while (taskset.getInputStream().read(sink) > 0) {}
                code = taskset.waitFor();
            } catch (Exception e) {}
            out.append(' ').append(comm).append(' ').append(pid)
               .append(code == 0 ? " bien" : " fall\u00f3 (" + code + ")").append(';');
        }
        return out.toString();
    }

    /** Primer archivo legible de menos de 8 KiB entre
     * {@code <externalFilesDir>/box64.txt} y el de la carpeta de descargas. */
    static File findConfigFile(Context ctx) {
        // getExternalFilesDir can return null, and then the first candidate is null and skipped.
        File[] candidates = new File[]{
                ctx.getExternalFilesDir(null) != null
                        ? new File(ctx.getExternalFilesDir(null), "box64.txt") : null,
                new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "OmbuServer/box64.txt")};
        for (File f : candidates)
            try {
                // Files of 8192 bytes or more are skipped. The first candidate that passes wins,
                // so the app folder takes precedence over Downloads.
                if (f != null && f.isFile() && f.canRead() && f.length() < 8192) return f;
            } catch (SecurityException ignored) {}
        return null;
    }

    /** "1" activa la caché DynaRec en {@code <home>/.cache/box64}; "borrar"
     * la elimina. */
    private static void applyCache(Context ctx, ParamMap envVars, String mode) {
        File cacheDir = new File(RuntimeInstaller.getHomeDir(ctx), ".cache/box64");
        // borrar only deletes the cache and does not enable it, so the cache variables stay unset
        // for this launch.
        if (mode.equals("borrar")) FileUtils.deleteRecursively(cacheDir);
        // Mode 0 does nothing, leaving any BOX64_DYNACACHE already in envVars.
        if (mode.equals("1")) {
            cacheDir.mkdirs();
            envVars.put("BOX64_DYNACACHE", "1");
            envVars.put("BOX64_DYNACACHE_FOLDER", cacheDir.getPath());
        }
    }

    /** Aplica los primeros {@code levels} escalones, acumulados. */
    private static void applyPresets(ParamMap envVars, int levels) {
        // Later rows override earlier ones, so escalon 5 ends with BIGBLOCK=3, not 1.
        for (int i = 0; i < levels; i++) applyEnv(envVars, levelSettings[i]);
    }

    static void saveLevel(Context ctx, int level) {
        ctx.getSharedPreferences("ombu_rendimiento", Context.MODE_PRIVATE)
                .edit().putInt("nivel", level).apply();
    }

    /** Lee y parsea box64.txt; dentro de los 2 s siguientes a una lectura
     * devuelve el resultado anterior. Null si no hay archivo legible. */
    static synchronized Box64FileConfig readConfig(Context ctx) {
        // The method is synchronized because the cache fields are shared static state. A
        // lastReadTime of 0 means the file was never read.
        long now = SystemClock.elapsedRealtime();
        if (lastReadTime != 0 && now - lastReadTime < 2000) return cachedConfig;
        lastReadTime = now;
        // The cache is cleared before the lookup, so a missing or unreadable file is also
        // remembered as null for 2 s.
        cachedConfig = null;
        File file = findConfigFile(ctx);
        if (file == null) return null;
        String text = FileUtils.readString(file);
        if (text == null) return null;
        Box64FileConfig config = new Box64FileConfig();
        config.file = file;
        for (String line : text.split("\n")) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            String entry = line.trim();
            if (entry.isEmpty()) continue;
            int eq = entry.indexOf('=');
            // A line without '=', or one starting with it, becomes a key with an empty value and
            // ends up in ignored.
            String key = eq > 0 ? entry.substring(0, eq).trim() : entry;
            String value = eq > 0 ? entry.substring(eq + 1).trim() : "";
            String lcKey = key.toLowerCase(Locale.ROOT);
            String lcValue = value.toLowerCase(Locale.ROOT);
            // Both spellings of escalon are accepted, with one digit 0..5. For every key, later
            // lines override earlier ones.
            if ((lcKey.equals("escalon") || lcKey.equals("escal\u00f3n")) && value.matches("[0-5]")) {
                config.scale = Integer.parseInt(value);
            } else if (lcKey.equals("cache") && lcValue.matches("0|1|borrar")) {
                config.cache = lcValue;
            } else if (lcKey.equals("perfil") && lcValue.matches("estable|alto|box64|rapido|r\u00e1pido")) {
                // rápido is stored as rapido so the switch in applyConfig needs only one spelling.
                config.profile = lcValue.replace("\u00e1", "a");
            } else if (lcKey.equals("afinidad") && lcValue.matches("grandes|todos")) {
                config.affinity = lcValue;
            } else if (lcKey.equals("vista") && lcValue.matches("800|ancha")) {
                config.view800 = lcValue.equals("800");
            } else if (lcKey.equals("sostenido") && lcValue.matches("[01]")) {
                config.sustained = lcValue.equals("1");
            } else if (lcKey.equals("medir") && lcValue.matches("[01]")) {
                config.measure = lcValue.equals("1");
            } else if (knownKeys.contains(key.toUpperCase(Locale.ROOT)) && value.matches("[0-9]{1,6}")) {
                config.env.put(key.toUpperCase(Locale.ROOT), value);
            } else {
                config.ignored.append(config.ignored.length() > 0 ? ", " : "");
                // Long ignored lines are cut to 40 characters plus an ellipsis to keep the summary
                // short.
                if (entry.length() > 40) entry = entry.substring(0, 40) + "\u2026";
                config.ignored.append(entry);
            }
        }
        cachedConfig = config;
        return config;
    }

    /** La clave 'medir' manda. Si no está: siempre en versiones cuyo nombre
     * contiene "rendimiento"; en las demás, las primeras 40 sesiones dentro de
     * los 7 días desde que se vio esa versión por primera vez. */
    static boolean shouldMeasure(Context ctx) {
        Box64FileConfig config = readConfig(ctx);
        if (config != null && config.measure != null)
            return config.measure.booleanValue();
        long code;
        String name;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
            code = pi.versionCode;
            name = pi.versionName != null ? pi.versionName : "";
        } catch (Exception ex) {
            // If the package info cannot be read, measuring is off.
            return false;
        }
        if (name.toLowerCase(Locale.ROOT).contains("rendimiento")) return true;
        SharedPreferences sp = ctx.getSharedPreferences(
                "ombu_rendimiento", Context.MODE_PRIVATE);
        long ahora = System.currentTimeMillis();
        // A new versionCode restarts the window, with the start set to now and zero sessions.
        if (sp.getLong("medir_version", -1) != code) {
            sp.edit().putLong("medir_version", code).putLong("medir_desde", ahora)
                    .putInt("medir_sesiones", 0).apply();
        }
        long desde = sp.getLong("medir_desde", ahora);
        int sesiones = sp.getInt("medir_sesiones", 0);
        // Measuring stops after 7 days (604800000 ms), after 40 sessions, or when the clock reads
        // earlier than the start.
        if (ahora - desde > 7L * 24 * 3600 * 1000 || ahora < desde || sesiones >= 40)
            return false;
        // Each true answer uses up one session of the current version's count.
        sp.edit().putInt("medir_sesiones", sesiones + 1).apply();
        return true;
    }

    static int getPerformanceLevel(Context ctx) {
        // The value is clamped to 0..2 so an out-of-range stored level still indexes scaleByLevel
        // safely.
        return Math.max(0, Math.min(2, ctx.getSharedPreferences("ombu_rendimiento",
                Context.MODE_PRIVATE).getInt("nivel", 0)));
    }

    private static void applyEnv(ParamMap envVars, String[] pairs) {
        // Entries come in name, value pairs, and a later pair overrides an earlier one with the
        // same name.
        for (int i = 0; i < pairs.length; i += 2) envVars.put(pairs[i], pairs[i + 1]);
    }

    /** Valores DynaRec que quedan puestos en {@code envVars}, más DYNACACHE. */
    static String describeEnv(ParamMap envVars) {
        StringBuilder out = new StringBuilder();
        String[] names = {"SAFEFLAGS", "STRONGMEM", "WEAKBARRIER", "BIGBLOCK", "CALLRET", "FORWARD",
                "NATIVEFLAGS", "WAIT", "X87DOUBLE", "FASTNAN", "FASTROUND", "DIRTY", "NOHOTPAGE"};
        for (String name : names) {
            String value = envVars.get("BOX64_DYNAREC_" + name);
            // Unset or empty variables are left out of the summary.
            if (value != null && !value.isEmpty()) out.append(name).append('=').append(value).append(' ');
        }
        return out.append("DYNACACHE=").append(envVars.get("BOX64_DYNACACHE")).toString();
    }

}
