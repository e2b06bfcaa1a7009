/*
 * Builds a diagnostic ZIP on a worker thread and hands it to the Android share sheet, and
 * separately opens a prefilled issue page. startDiagnoseThread runs createDiagnosticZip, which
 * empties the share directory and writes the in-app trace to a file. It then packs log tails,
 * NUL-stripped DXVK logs, sanitized failure dumps and an info.txt built from device facts and the
 * d2launch preferences. The share chooser or an error toast is posted back to the main looper.
 * clearPreviousTrace is synchronized, so two callers cannot both write the same .part file at
 * once.
 */
package com.caltania.diablo2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;


import app.archive.DebugLog;
import app.archive.IssueText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects everything needed for diagnostics: the in-app trace, truncated
 * game/guest logs, the device record, and the saved launch settings.
 */
public abstract class Diagnostics {

    /** Log files the game and mod write into the game directory. */
    private static final String[] LOG_FILE_NAMES = {
            "d2android-mod.log", "d2android-loader.log", "PlugY.log",
            "d2android-mod.prev.log", "d2android-loader.prev.log"};

    /** Pack at most the last 8 MiB of a log under {@code name}. */
    private static void addLogTail(ZipOutputStream zip, File log, String name) throws IOException {
        // 8 MiB is 8,388,608 bytes; a 10 MiB log therefore loses its first 2 MiB and keeps its
        // end.
        addFileTail(zip, log, name, 8L * 1024 * 1024);
    }

    /** Pack at most {@code limit} bytes from the end of a log. */
    private static void addFileTail(ZipOutputStream zip, File log, String name, long limit) throws IOException {
        // A missing file adds no entry, so absent logs simply do not appear in the ZIP.
        if (!log.isFile()) return;
        zip.putNextEntry(new ZipEntry(name));
        // Bytes to drop from the front, zero when the file fits; a 300 KiB guest log with the 256
        // KiB limit skips 44 KiB, which is 45,056 bytes.
        long skip = Math.max(0, log.length() - limit);
        try (InputStream in = new FileInputStream(log)) {
            // skip may pass fewer bytes than asked, so it is repeated until the whole prefix is
            // passed.
            for (long done = 0; done < skip; ) {
                long n = in.skip(skip - done);
                if (n <= 0) break;      // skip can stall on some streams
                done += n;
            }
            byte[] buf = new byte[16 * 1024];
            int r;
            while ((r = in.read(buf)) > 0) zip.write(buf, 0, r);
        }
        zip.closeEntry();
    }

    /** Pack the sanitized last 2 MiB of a failure dump. */
    private static void addFileChunk(ZipOutputStream zip, File log, String name) throws IOException {
        if (!log.isFile()) return;
        long size = log.length();
        // Capped at 2 MiB (2,097,152 bytes), so the int cast cannot overflow; a 5 MiB dump is read
        // from offset 3 MiB.
        int length = (int) Math.min(size, 2L * 1024 * 1024);
        byte[] chunk = new byte[length];
        try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
            file.seek(size - length);
            file.readFully(chunk);
        }
        // The entry is opened only after the read finished, so a read failure leaves no
        // half-written entry.
        zip.putNextEntry(new ZipEntry(name));
        // The flag passed along is true exactly when the file was larger than the 2 MiB read and
        // its front was cut off.
        zip.write(CrashLogSanitizer.sanitize(chunk, length < size));
        zip.closeEntry();
    }

    /** Pack the tail of a log with NUL bytes removed. */
    private static void addFileStrippedOfZeros(ZipOutputStream zip, File log, String name, long limit) throws IOException {
        if (!log.isFile()) return;
        zip.putNextEntry(new ZipEntry(name));
        try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
            // Starts reading at the last limit bytes, or at offset 0 for shorter files.
            file.seek(Math.max(0, file.length() - limit));
            byte[] buf = new byte[16 * 1024];
            int read;
            while ((read = file.read(buf)) > 0) {
                int keep = 0;
                // Compacts the buffer in place by shifting non-zero bytes left; bytes 41 00 42
                // become 41 42 with keep = 2.
                for (int i = 0; i < read; i++) if (buf[i] != 0) buf[keep++] = buf[i];
                if (keep > 0) zip.write(buf, 0, keep);
            }
        }
        zip.closeEntry();
    }

    /** Collect device, GPU and memory facts for the report. */
    private static DeviceInfoFormatter.DeviceInfo collectDeviceInfo(Context context) {
        DeviceInfoFormatter.DeviceInfo info = new DeviceInfoFormatter.DeviceInfo();
        info.brand = Build.MANUFACTURER;
        info.model = Build.MODEL;
        info.androidVersion = Build.VERSION.RELEASE;
        info.apiLevel = Build.VERSION.SDK_INT;
        // SOC_MANUFACTURER and SOC_MODEL exist only from API 31, so on older devices those fields
        // stay unset.
        if (Build.VERSION.SDK_INT >= 31) {
            info.socVendor = Build.SOC_MANUFACTURER;
            info.socModel = Build.SOC_MODEL;
        }
        info.hardware = Build.HARDWARE;
        // A failing GL probe is swallowed, leaving gpuName unset instead of aborting the report.
        try {
            DeviceInfo glInfo = DeviceInfo.create();
            glInfo.probeGl();
            info.gpuName = glInfo.getRenderer();
        } catch (RuntimeException ignored) {
        }
        info.vulkanVersion = readVulkanVersion(context);

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memInfo);
            info.totalRam = memInfo.totalMem;
            info.freeRam = memInfo.availMem;
            info.lowMemory = memInfo.lowMemory;
        }

        // Sum Pss over the matched guest processes; fall back to RSS when any
        // Pss reading is missing.
        if (PlatformCheck.supportsPss()) {
            File rootDir = RuntimeInstaller.getRootfsDir(context);
            boolean complete = true;
            int processCount = 0;
            long guestPss = 0L;
            long guestRss = 0L;
            for (util.ProcessControl.ProcessEntry entry : SaveListBuilder.buildList(
                    new File("/proc"), rootDir, android.os.Process.myUid(),
                    android.os.Process.myPid()).entries) {
                // Only entries flagged as tracked count as guest processes.
                if (!entry.tracked) continue;
                long proc = readProcessPss(entry.pid);
                // A -1 marks the sum incomplete but adds 0, so guestPss only totals readable
                // values.
                if (proc < 0) complete = false;
                guestPss += Math.max(0L, proc);
                guestRss += ProcessScanner.readRssBytes(entry.pid);
                processCount++;
            }
            int myPid = android.os.Process.myPid();
            long ownPss = readProcessPss(myPid);
            // PSS is reported only when every guest reading and the app's own reading succeeded;
            // otherwise the guest and app figures both switch to RSS.
            info.pssMode = complete && ownPss >= 0;
            info.guestRss = info.pssMode ? guestPss : guestRss;
            info.guestProcessCount = processCount;
            info.appRss = info.pssMode ? ownPss : ProcessScanner.readRssBytes(myPid);
        }
        return info;
    }

    /**
     * Assembles info.txt: an app version line ("App ?" when the lookup fails), the formatted
     * device report, then every key = value pair from the d2launch preferences.
     */
    private static String buildInfoText(Context context) {
        StringBuilder info = new StringBuilder();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            info.append("App ").append(packageInfo.versionName).append('\n');
        } catch (Exception e) {
            info.append("App ?\n");
        }
        info.append(DeviceInfoFormatter.buildReport(collectDeviceInfo(context)));
        info.append("\nSpielhilfen und Einstellungen:\n");
        SharedPreferences prefs = context.getSharedPreferences("d2launch", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            info.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
        }
        return info.toString();
    }

    /**
     * Writes the current trace into the previous-trace file through a
     * temporary {@code .part} file; a failed write leaves the old file untouched.
     */
    public static synchronized void clearPreviousTrace(Context context) {
        File previous = new File(context.getFilesDir(), "app-trace.prev.txt");
        File fresh = new File(context.getFilesDir(), "app-trace.prev.txt.part");
        try {
            DebugLog.writeTo(fresh);
            // A failed rename also deletes the .part file, so it does not remain beside the
            // previous trace.
            if (!fresh.renameTo(previous)) fresh.delete();
        } catch (IOException e) {
            fresh.delete();
        }
    }

    /** Start the share sheet for the packed bundle. */
    private static void startShareChooser(Activity activity, Intent shareIntent) {
        activity.startActivity(Intent.createChooser(shareIntent, LocaleUtils.getString(activity, R.string.diag_share_chooser_title)));
    }

    /** Reports a failed diagnose run. */
    private static void showShareError(Activity activity, Exception error) {
        Toast.makeText(activity,
                LocaleUtils.getString(activity, R.string.diag_share_error, error.getMessage()), Toast.LENGTH_LONG).show();
    }

    private static void createDiagnosticZip(Activity activity) {
        try {
            // Remove bundles from earlier runs.
            File shareDir = new File(activity.getFilesDir(), "share");
            // listFiles returns null while the directory does not exist yet, so the first run
            // skips the cleanup.
            File[] leftovers = shareDir.listFiles();
            if (leftovers != null) for (File leftover : leftovers) leftover.delete();
            // A failed mkdirs is turned into an IOException, so the catch below reports it as a
            // toast.
            if (!shareDir.isDirectory() && !shareDir.mkdirs()) {
                throw new IOException(
                        LocaleUtils.getString(activity, R.string.diag_share_dir_failed, shareDir));
            }
            // Locale.ROOT keeps the timestamp in plain ASCII digits whatever the device language
            // is.
            File zipFile = new File(shareDir, "D2Android-Diagnose-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".zip");

            File traceFile = new File(shareDir, "app-trace.txt");
            // The trace goes into a file first because the zip helpers read from files; the copy
            // is deleted once the ZIP is closed.
            DebugLog.writeTo(traceFile);
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
                addLogTail(zip, traceFile, "app-trace.txt");

                File gameDir = findGameDirectory(activity);
                if (gameDir != null) {
                    // Every known log name is tried; addLogTail skips those that do not exist.
                    for (String name : LOG_FILE_NAMES) addLogTail(zip, new File(gameDir, name), name);
                }
                addLogTail(zip, new File(activity.getFilesDir(), "app-trace.prev.txt"),
                        "app-trace.prev.txt");
                // Guest stderr streams and the DXVK log directories.
                for (String guestLog : new String[] {"guest-stderr.log",
                        "guest-stderr.prev.log"}) {
                    addFileTail(zip, RuntimeInstaller.getLogFile(activity, guestLog), guestLog,
                            256 * 1024);
                }
                File dxvkLog = RuntimeInstaller.getLogFile(activity, "dxvk");
                // The empty name means the DXVK log directory itself and "previous" its subfolder;
                // entries become dxvk/name or dxvk/previous/name.
                for (String sub : new String[] {"", "previous"}) {
                    File[] dxvkFiles = new File(dxvkLog, sub).listFiles();
                    // listFiles is null when that directory does not exist.
                    if (dxvkFiles == null) continue;
                    for (File dxvkFile : dxvkFiles) {
                        if (!dxvkFile.isFile()) continue;
                        addFileStrippedOfZeros(zip, dxvkFile, "dxvk/"
                                + (sub.isEmpty() ? "" : sub + "/") + dxvkFile.getName(), 128 * 1024);
                    }
                }

                // Failure dumps from the game directory, sanitized.
                if (gameDir != null) {
                    // Each dump name chosen by latestDumps is packed as its last 2 MiB, passed
                    // through the sanitizer.
                    for (String dump : (List<String>) CrashLogSanitizer.latestDumps(gameDir.list())) {
                        addFileChunk(zip, new File(gameDir, dump), dump);
                    }
                }
                // Protokoll.txt from the public Downloads folder is included when present.
                addLogTail(zip, new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "D2Android/Protokoll.txt"), "Protokoll.txt");

                zip.putNextEntry(new ZipEntry("info.txt"));
                zip.write(buildInfoText(activity).getBytes("UTF-8"));
                zip.closeEntry();
            }
            // Reached only when the ZIP was completed; after an exception the trace copy stays
            // until the next run empties the share directory.
            traceFile.delete();

            // The authority is the package name plus .FileProvider.
            Uri shareUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".FileProvider", zipFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/zip");
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, LocaleUtils.getString(activity, R.string.diag_share_subject));
            // Gives the receiving app read access to the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser is posted because this code runs on the D2Diagnose worker thread.
            new Handler(Looper.getMainLooper()).post(() -> startShareChooser(activity, shareIntent));
        } catch (Exception e) {
            // Any failure, from file IO to the FileProvider lookup, ends here and is shown as a
            // toast with the exception message.
            new Handler(Looper.getMainLooper()).post(() -> showShareError(activity, e));
        }
    }

    /** Proportional set size of a process, -1 when unavailable. */
    private static long readProcessPss(int pid) {
        try {
            // Any IO or parse failure, such as a missing or unreadable smaps_rollup, returns -1.
            byte[] data = Files.readAllBytes(
                    new File("/proc/" + pid + "/smaps_rollup").toPath());
            return DeviceInfoFormatter.parsePssKb(new String(data, "UTF-8"));
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Open the public issue tracker in the browser with context prefilled. */
    public static void openIssuesPage(Activity activity) {
        // appVersion stays null when the lookup fails and is passed on to buildIssueUrl as null.
        String appVersion = null;
        try {
            appVersion = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        String url = IssueText.buildIssueUrl(appVersion, Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
        try {
            // When no app can open the URL, a toast shows a fixed tracker address instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(activity, LocaleUtils.getString(activity, R.string.issue_open_failed,
                    "https://tracker.example/issues/new"), Toast.LENGTH_LONG).show();
        }
    }

    private static File findGameDirectory(Context context) {
        // Returns null unless the folder exists, so callers skip game logs and dumps.
        File gameDir = new File(RuntimeInstaller.getDriveCDir(context), "D2Android-Game");
        return gameDir.isDirectory() ? gameDir : null;
    }

    public static void startDiagnoseThread(Activity activity) {
        // Reading files and writing the ZIP happen on this named thread, which keeps the Activity
        // reference until the work ends.
        new Thread(() -> createDiagnosticZip(activity), "D2Diagnose").start();
    }

    /**
     * Vulkan version the device claims, 0 when the feature is absent,
     * -1 when the query itself failed.
     */
    private static int readVulkanVersion(Context context) {
        try {
            for (FeatureInfo feature
                    : context.getPackageManager().getSystemAvailableFeatures()) {
                // The loop stops at the first feature whose name matches the Vulkan hardware
                // version feature.
                if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(feature.name)) {
                    return feature.version;
                }
            }
            // 0 means the device listed no such feature.
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

}
