package com.caltania.diablo2;

import android.content.Context;
import android.os.StatFs;

import app.util.ClientCallback;
import app.util.ParamMap;
import util.ProcessControl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The installer's download of the game installers (D2InstallActivity). For each product it fetches
 * Blizzard's downloader from the download base (setting "installerBaseUrl", default
 * Diablo2Installs.DOWNLOAD_BASE) with ChecksumDownloader, runs it under Wine only when the manifest
 * inside it matches its pin, follows the files it writes, and verifies them with ManifestVerifier.
 * DecisionRules sorts its failures into these kinds.
 */
abstract class Downloader {
    enum TransferError {
        /** The download was removed on the server side. */
        REFUSED(false),
        /** No process is left to write the file. */
        NO_ACCESS(false),
        /** The storage is too full to go on. */
        NO_SPACE(false),
        /** The connection dropped: worth another try. */
        NO_NETWORK(true);

        final boolean retryable;

        TransferError(boolean retryable) {
            this.retryable = retryable;
        }
    }

    /** Prefs "d2launch": the download base; the default is the code's host. */
    static final String KEY_BASE_URL = "installerBaseUrl";
    /** Pin lines for ManifestVerifier.parsePins, keyed "&lt;product code&gt; &lt;language code&gt;". */
    static final String PINS_ASSET = "d2/installer-pins.txt";
    static final int MAX_ATTEMPTS = 3;

    /** A failed transfer and its kind. */
    static final class TransferException extends IOException {
        final TransferError error;

        TransferException(TransferError error, String message) {
            super(message);
            this.error = error;
        }
    }

    interface Listener {
        void onProgress(int percent);

        boolean isStopped();
    }

    static String getBaseUrl(Context context) {
        return context.getSharedPreferences("d2launch", Context.MODE_PRIVATE)
                .getString(KEY_BASE_URL, Diablo2Installs.DOWNLOAD_BASE);
    }

    static Map<String, String> loadPins(Context context) throws IOException {
        try (InputStream in = context.getAssets().open(PINS_ASSET)) {
            return ManifestVerifier.parsePins(new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
    }

    static String pinKey(Diablo2Installs.Language language, Diablo2Installs.Product product) {
        return product.code + " " + language.code;
    }

    static File downloaderFile(File root, Diablo2Installs.Language language, Diablo2Installs.Product product) {
        return new File(Diablo2Installs.getInstallerFile(root, product),
                "Downloader_" + product.name + "_" + language.code + ".exe");
    }

    /** Free bytes on the volume of dir, or of its nearest existing parent. */
    static long freeBytes(File dir) {
        File existing = dir;
        while (existing != null && !existing.isDirectory()) existing = existing.getParentFile();
        return existing == null ? 0 : new StatFs(existing.getPath()).getAvailableBytes();
    }

    /**
     * Downloads, checks and runs the downloader of one product until its files are there and
     * verified. A VerificationException is a refusal; a TransferException says what failed.
     */
    static void download(Context context, File root, Diablo2Installs.Language language,
                         Diablo2Installs.Product product, Listener listener) throws IOException {
        File downloader = fetch(context, root, language, product, listener);
        String key = pinKey(language, product);
        Map<String, String> pins = loadPins(context);
        // The downloader is only run when the manifest inside it is the pinned one.
        String pin = pins.get(key);
        if (pin == null) throw new ChecksumDownloader.VerificationException("no manifest pin for " + key);
        ManifestVerifier.Manifest manifest = ManifestVerifier.readManifest(downloader);
        if (!pin.equals(manifest.infoHash)) throw new ChecksumDownloader.VerificationException("manifest differs: " + key);
        File dir = downloader.getParentFile();
        if (bytesPresent(dir, manifest) < manifest.totalLength) run(context, downloader, manifest, listener);
        ManifestVerifier.verifyPinned(dir, downloader, pins, key, language.code);
    }

    /** Fetches the downloader; a dropped connection is tried again while that is worth it. */
    static File fetch(Context context, File root, Diablo2Installs.Language language,
                      Diablo2Installs.Product product, Listener listener) throws IOException {
        File target = downloaderFile(root, language, product);
        String base = getBaseUrl(context);
        String url = Diablo2Installs.buildDownloadUrl(base, language, product);
        for (int attempt = 1; ; attempt++) {
            try {
                ChecksumDownloader.downloadFile(url, target, base);
                return target;
            } catch (ChecksumDownloader.VerificationException refused) {
                throw refused;
            } catch (IOException e) {
                TransferError error = DecisionRules.toTransferError(false, true, freeBytes(target));
                if (!DecisionRules.isRetryable(error, listener.isStopped()) || attempt >= MAX_ATTEMPTS)
                    throw new TransferException(error, e.getMessage());
            }
        }
    }

    /** Bytes of the manifest's files that are on disk, each counted up to its manifest length. */
    static long bytesPresent(File dir, ManifestVerifier.Manifest manifest) {
        File content = new File(dir, manifest.name);
        long bytes = 0;
        for (ManifestVerifier.ManifestFile file : manifest.files)
            bytes += Math.min(file.length, new File(content, file.path).length());
        return bytes;
    }

    /**
     * Runs the downloader under Wine until its files are complete, it ends, it stalls for
     * ProgressTracker.STALL_TIMEOUT or the user stops.
     */
    private static void run(Context context, File downloader, ManifestVerifier.Manifest manifest,
                            Listener listener) throws IOException {
        File dir = downloader.getParentFile();
        final int[] exit = {Integer.MIN_VALUE};
        int pid = startUnderWine(context, downloader, new ParamMap(), status -> {
            synchronized (exit) {
                exit[0] = (Integer) status;
            }
        }, "downloader");
        long moved = System.currentTimeMillis();
        long last = -1;
        while (true) {
            long bytes = bytesPresent(dir, manifest);
            long now = System.currentTimeMillis();
            if (bytes != last) {
                last = bytes;
                moved = now;
                listener.onProgress(manifest.totalLength == 0 ? 100 : (int) (bytes * 100 / manifest.totalLength));
            }
            boolean alive;
            synchronized (exit) {
                alive = pid > 0 && exit[0] == Integer.MIN_VALUE;
            }
            if (bytes >= manifest.totalLength) {
                if (alive) android.os.Process.killProcess(pid);
                return;
            }
            if (!alive || listener.isStopped() || ProgressTracker.isStalled(moved, now)) {
                if (alive) android.os.Process.killProcess(pid);
                throw new TransferException(DecisionRules.toTransferError(!downloader.isFile(), alive, freeBytes(dir)),
                        "downloader ended at " + bytes + " of " + manifest.totalLength + " bytes");
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                if (alive) android.os.Process.killProcess(pid);
                Thread.currentThread().interrupt();
                throw new TransferException(TransferError.NO_ACCESS, "interrupted");
            }
        }
    }

    /**
     * Starts a Windows program under Wine through the runtime (unpacked and its prefix made first
     * when missing), in the program's folder, with env added to the runtime's environment.
     * Returns the pid, or -1 when it could not start.
     */
    static int startUnderWine(Context context, File program, ParamMap env, ClientCallback onExit, String label)
            throws IOException {
        if (!RuntimeInstaller.isRuntimeInstalled(context)) RuntimeInstaller.extractRuntime(context, status -> { });
        if (!RuntimeInstaller.isPrefixReady(context)) RuntimeInstaller.installRuntime(context, status -> { });
        RuntimeInstaller.setupRootfsDirs(context);
        RuntimeInstaller.updateDosDevices(context);
        ParamMap environment = RuntimeInstaller.createEnvironment(context);
        for (String key : env) environment.put(key, env.get(key));
        File rootDir = RuntimeInstaller.getRootfsDir(context);
        String command = RuntimeInstaller.buildWineExplorerCommand("800x600",
                RuntimeInstaller.toWindowsPath(context, program.getParentFile()),
                RuntimeInstaller.toWindowsPath(context, program), null);
        return ProcessControl.launch(rootDir + "/usr/local/bin/box64 " + command, environment, rootDir, onExit,
                label, RuntimeInstaller.getLogFile(context, label + ".log"));
    }
}
