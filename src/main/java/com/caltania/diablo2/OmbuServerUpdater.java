package com.caltania.diablo2;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Archivos del juego de OmbuServer: los baja del servidor, los verifica y copia el lanzador.
 * Las que devuelven un string dan "" si salió bien y, si no, el motivo para mostrar.
 *
 * <p>El servidor publica la lista en {@code <base>juego/archivos.txt}, una línea por archivo:
 * {@code <sha256>  <tamaño>  <nombre>} y, para la música y las voces, {@code  audio} al final.
 * La lista bajada queda en la carpeta del juego y es la que se verifica después.
 */
abstract class OmbuServerUpdater {
    interface ProgressListener {
        void onProgress(String message, int percent);
    }

    static final String LIST_NAME = "archivos.txt";
    /** Lo deja el lanzador cuando verificó su DLL y los MPQ con su firma. */
    static final String DLL_MARKER = "dll-local.txt";
    /** Después de bajar y verificar los archivos, el lanzador no los vuelve a comprobar por red. */
    private static final long COOLDOWN_MS = 10 * 60 * 1000L;

    private static volatile List<GameFile> knownFiles;
    private static volatile long lastDownloadMs;

    static final class GameFile {
        final String sha256;
        final long size;
        final String name;
        final boolean audio;

        GameFile(String sha256, long size, String name, boolean audio) {
            this.sha256 = sha256;
            this.size = size;
            this.name = name;
            this.audio = audio;
        }
    }

    /** C:\\OmbuServer del prefijo de Wine, la carpeta del lanzador. */
    static File getServerDirectory(Context context) {
        return new File(RuntimeInstaller.getDriveCDir(context), "OmbuServer");
    }

    /** Bytes a bajar según la última lista conocida; 0 mientras no se leyó ninguna. */
    static long getTotalSize(boolean withAudio) {
        List<GameFile> files = knownFiles;
        long total = 0;
        if (files != null)
            for (GameFile file : files)
                if (withAudio || !file.audio) total += file.size;
        return total;
    }

    static long getExpansionSizeDifference() {
        return getTotalSize(true) - getTotalSize(false);
    }

    static boolean isUpdateCooldownActive() {
        long last = lastDownloadMs;
        return last > 0 && SystemClock.elapsedRealtime() - last < COOLDOWN_MS;
    }

    static boolean hasLocalDllMarker(Context context) {
        return new File(getServerDirectory(context), DLL_MARKER).isFile();
    }

    /** Game.exe tiene que ser el del 1.14b. */
    static boolean isGameExeValid(Context context) {
        try {
            return "1.14b".equals(GameInstallValidator.normalizeVersion(
                    GameInstallValidator.readGameVersion(new File(getServerDirectory(context), "Game.exe"))));
        } catch (IOException e) {
            return false;
        }
    }

    /** Los archivos que faltan para jugar (sin la música ni las voces); vacía si está completo. */
    static List<String> listMissingFiles(Context context) {
        File dir = getServerDirectory(context);
        List<String> missing = new ArrayList<>();
        List<GameFile> files = readSavedList(dir);
        if (files == null) {
            missing.add(LIST_NAME);
            return missing;
        }
        for (GameFile file : files) {
            File local = new File(dir, file.name);
            if (!file.audio && (!local.isFile() || local.length() != file.size)) missing.add(file.name);
        }
        return missing;
    }

    /** Baja la lista y cada archivo que falta o no coincide; la música y las voces solo si withAudio. */
    static String downloadGameFiles(Context context, ProgressListener progress, boolean withAudio) {
        File dir = getServerDirectory(context);
        if (!dir.isDirectory() && !dir.mkdirs()) return "No se pudo crear la carpeta del juego\n" + dir;
        String base = AppIntegrity.getPrimaryEnvPath() + "juego/";
        progress.onProgress("Buscando los archivos del juego", -1);
        File listFile = new File(dir, LIST_NAME);
        File newList = new File(dir, LIST_NAME + ".nueva");
        String failure = downloadFile(base + LIST_NAME, newList, -1, null, "Bajando la lista de archivos", progress);
        if (!failure.isEmpty()) return failure;
        List<GameFile> files = readList(newList);
        if (files == null) {
            newList.delete();
            return "La lista de archivos llegó mal\nTocá JUGAR de nuevo más tarde.";
        }
        if (!newList.renameTo(listFile)) return "No se pudo guardar la lista de archivos\n" + listFile;
        knownFiles = files;

        int count = 0;
        int total = 0;
        for (GameFile file : files) if (withAudio || !file.audio) total++;
        for (GameFile file : files) {
            if (!withAudio && file.audio) continue;
            count++;
            File local = new File(dir, file.name);
            if (matches(local, file)) continue;
            failure = downloadFile(base + file.name, local, file.size, file.sha256,
                    "Bajando " + file.name + " (" + count + " de " + total + ")", progress);
            if (!failure.isEmpty()) return failure;
        }
        lastDownloadMs = SystemClock.elapsedRealtime();
        return "";
    }

    /** Compara cada archivo presente de la lista guardada con su tamaño y su SHA-256. */
    static String verifyGameFiles(Context context, ProgressListener progress) {
        File dir = getServerDirectory(context);
        List<GameFile> files = readSavedList(dir);
        if (files == null) return "Faltan archivos del juego\nTocá INSTALAR EL JUEGO.";
        int done = 0;
        for (GameFile file : files) {
            progress.onProgress("Verificando los archivos", done++ * 100 / files.size());
            File local = new File(dir, file.name);
            // La música y las voces son opcionales: solo se verifican si están.
            if (file.audio && !local.exists()) continue;
            if (!matches(local, file)) {
                // Se borra para que la instalación lo vuelva a bajar.
                local.delete();
                return "El archivo " + file.name + " está dañado o falta\nInstalá el juego de nuevo.";
            }
        }
        return "";
    }

    /** Copia el lanzador de Windows (los assets de ombu/) a la carpeta del juego. */
    static void extractEngine(Context context) throws IOException {
        AssetManager assets = context.getAssets();
        String[] names = assets.list("ombu");
        if (names == null || names.length == 0) throw new IOException("falta ombu-android.exe en la app");
        File dir = getServerDirectory(context);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear " + dir);
        for (String name : names) {
            File target = new File(dir, name);
            File part = new File(dir, name + ".part");
            try (InputStream in = assets.open("ombu/" + name); OutputStream out = new FileOutputStream(part)) {
                copy(in, out);
            }
            if (!part.renameTo(target)) throw new IOException("no se pudo copiar " + name);
        }
    }

    /** Copia los registros de la app y del lanzador a dest. */
    static void copyLogs(Context context, File dest) {
        if (!dest.isDirectory() && !dest.mkdirs()) return;
        List<File> logs = new ArrayList<>();
        File[] appLogs = new File(context.getFilesDir(), "logs").listFiles();
        if (appLogs != null) for (File log : appLogs) if (log.isFile()) logs.add(log);
        File loadLog = new File(getServerDirectory(context), "carga.log");
        if (loadLog.isFile()) logs.add(loadLog);
        for (File log : logs) {
            try (InputStream in = new FileInputStream(log);
                 OutputStream out = new FileOutputStream(new File(dest, log.getName()))) {
                copy(in, out);
            } catch (IOException ignored) {
                // best-effort: sigue con el próximo
            }
        }
    }

    /**
     * Baja url a target pasando por un ".part". Con size ≥ 0 y sha256 no null el archivo tiene que
     * coincidir; si no, se descarta. "" si quedó bien; si no, el motivo.
     */
    static String downloadFile(String url, File target, long size, String sha256, String label,
                               ProgressListener progress) {
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new IOException("no se pudo crear " + parent);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "OmbuServer-Android");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                return "No se pudo bajar " + target.getName() + "\nEl servidor contestó " + code
                        + ". Tocá JUGAR de nuevo más tarde.";
            long expected = size >= 0 ? size : connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                long received = 0;
                int lastPercent = -2;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    received += n;
                    int percent = expected > 0 ? (int) Math.min(100, received * 100 / expected) : -1;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress.onProgress(label, percent);
                    }
                }
            }
            if ((size >= 0 && part.length() != size)
                    || (sha256 != null && !sha256.equalsIgnoreCase(ChecksumDownloader.sha256Hex(part)))) {
                part.delete();
                return target.getName() + " llegó dañado\nTocá JUGAR de nuevo para bajarlo otra vez.";
            }
            if (target.exists() && !target.delete()) throw new IOException("no se pudo reemplazar " + target);
            if (!part.renameTo(target)) throw new IOException("no se pudo guardar " + target);
            return "";
        } catch (IOException e) {
            part.delete();
            return "No se pudo bajar " + target.getName() + "\nRevisá la conexión y tocá JUGAR de nuevo. ("
                    + e.getMessage() + ")";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static boolean matches(File local, GameFile file) {
        try {
            return local.isFile() && local.length() == file.size
                    && file.sha256.equalsIgnoreCase(ChecksumDownloader.sha256Hex(local));
        } catch (IOException e) {
            return false;
        }
    }

    private static List<GameFile> readSavedList(File dir) {
        List<GameFile> files = readList(new File(dir, LIST_NAME));
        if (files != null) knownFiles = files;
        return files;
    }

    /** null si falta o tiene una línea mal formada. */
    private static List<GameFile> readList(File listFile) {
        if (!listFile.isFile()) return null;
        try {
            List<GameFile> files = new ArrayList<>();
            for (String line : new String(Files.readAllBytes(listFile.toPath()), StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] fields = line.split("\\s+");
                if (fields.length < 3 || !fields[0].matches("[0-9a-fA-F]{64}")) return null;
                boolean audio = fields.length > 3 && fields[3].equals("audio");
                files.add(new GameFile(fields[0].toLowerCase(Locale.ROOT), Long.parseLong(fields[1]), fields[2], audio));
            }
            return files.isEmpty() ? null : files;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }
}
