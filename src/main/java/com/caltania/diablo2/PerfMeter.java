/*
 * Runs a low-priority daemon thread that wakes every 100 ms and samples /proc and /sys counters
 * for the app, the Game.exe process and wineserver, keeping them in a 1024-slot ring of Sample
 * objects. Other threads report frames through onFrame, which stores frame intervals and queues
 * pauses of 150 ms or more; the sampling loop later pairs each queued pause with the samples
 * around it and logs it. The loop also writes frame-rate percentiles, CPU shares and thermal state
 * every 10 s and a per-thread CPU summary every minute. Every 500 ms it scans carga.log for
 * loading-screen entries, logs each one and drops the queued pauses that fall inside it. start
 * creates the single instance, and the loop ends on stop, after 20 minutes, or once 700 lines have
 * been logged.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Medidor de rendimiento para diagnóstico: una hebra de baja prioridad que,
// durante hasta 20 minutos, anota en un registro:
//   1. El ritmo de imágenes del juego, contado en onFrame.
//   2. Muestras de /proc cada 100 ms: hilos, núcleos, lectura de disco y temperatura.
// Las entradas de carga que anota la DLL en carga.log se cruzan con esas muestras.
final class PerfMeter implements Runnable {
    /**
     * Group 1 is the loading duration in milliseconds that pollLoadLog passes to Long.parseLong;
     * it is matched against the text that readRange decodes as ISO-8859-1.
     */
    private static final Pattern LOAD_PATTERN = Pattern.compile("entrada: pantalla de carga (\\d+) ms");
    /**
     * When the 700th line is written, the end-of-log marker goes out with it; later log calls
     * write nothing, and the run loop exits once lineCount reaches this value.
     */
    private static final int MAX_LINES = 700;
    /**
     * Volatile so that onFrame and setPaused, called on other threads, see the meter published by
     * start and the null set by stop or at the end of run.
     */
    private static volatile PerfMeter instance;

    private final Context context;
    private final File logFile;
    private final File loadLogFile;
    private final String cpuInfo;
    private final String cpuSummary;
    // Qué clúster (0 = pequeño, 1 = mediano, 2 = grande) manda en cada núcleo físico.
    private final int[] cpuClusters;
    /**
     * Uptime base for the 20-minute limit, the first report at 10 s and the seconds column of each
     * stats line.
     */
    private final long startTime = SystemClock.uptimeMillis();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT);
    private final int appPid = android.os.Process.myPid();
    /**
     * A value of -1 means not found; findGameProcess fills both pids, and takeSample puts both
     * back to -1 when the main thread's schedstat can no longer be read.
     */
    private int gamePid = -1;
    private int wineserverPid = -1;

    /**
     * Written by stop on another thread and read once per 100 ms loop iteration.
     */
    private volatile boolean stopRequested;
    /**
     * Read and written only under the instance lock, in setPaused and recordFrame.
     */
    private volatile boolean paused;
    /**
     * Uptime deadlines for the next /proc scan, the next stats line and the next per-thread scan.
     */
    private long nextProcScan;
    private long nextStatsReport;
    private long nextThreadScan;
    private int lineCount;
    /**
     * Byte position in carga.log up to which content has already been consumed.
     */
    private long logOffset;
    /**
     * Holds the first 64 bytes of carga.log from an earlier poll; if they differ, the file was
     * replaced and reading restarts at offset 0.
     */
    private String logHeader;
    /**
     * Stays false until the first poll, which skips whatever carga.log already held.
     */
    private boolean headerChecked;
    private int stutterCount;
    private int longPauseCount;
    private int gapCount;

    /**
     * Scratch buffer shared by every readText call; because it is static, readers lock on it, and
     * files longer than 8192 bytes are cut at that size.
     */
    private static final byte[] READ_BUFFER = new byte[8192];

    // Una muestra de los contadores de /proc, tomada cada 100 ms.
    private static final class Sample {
        long timeMs;
        /**
         * Cumulative nanoseconds that the game's main thread has spent running and waiting in the
         * run queue, taken from the first two schedstat fields.
         */
        long runNs;
        long waitNs;
        /**
         * Cumulative utime plus stime clock ticks per process, from cpuTicks; describeInterval
         * multiplies the deltas by 10 to turn them into milliseconds.
         */
        long gameTicks;
        long wineTicks;
        long appTicks;
        /**
         * The rchar and syscr counters from /proc/<pid>/io; they stay 0 when that file can't be
         * read.
         */
        long readBytes;
        long readCalls;
        long minorFaults;
        long majorFaults;
        /**
         * The last CPU the main thread ran on; it stays -1 when stat was unreadable, and
         * describeInterval skips such samples in its core mix.
         */
        int cpuIndex = -1;
        char state = '?';
    }

    /**
     * Ring buffer: the slot is sampleCount % 1024, so at one sample per 100 ms it keeps about 102
     * s of history, and lookups further back fall back to the oldest sample still held.
     */
    private final Sample[] samples = new Sample[1024];
    /**
     * Counts every sample ever taken, so it grows past the array length; readers clamp it with
     * Math.min.
     */
    private int sampleCount;

    // Intervalos entre imágenes del juego, contados en onFrame.
    private long lastFrameTime;
    /**
     * FIFO of {start, end} uptime pairs for pauses of 150 ms or more, appended in time order;
     * recordFrame, reportStutters and pollLoadLog all touch it under the instance lock.
     */
    private final ArrayDeque pendingFrames = new ArrayDeque();
    /**
     * Intervals of the current 10 s window; once 2048 are stored, later ones in the same window
     * are dropped, though they still count as frames.
     */
    private int[] frameIntervals = new int[2048];

    private int frameCount;
    private int frameIntervalCount;
    /**
     * The previous value of GameScreen.Renderer.framesShown, so that each stats line reports only
     * the difference.
     */
    private int lastPageFaults;

    // Ticks de CPU por hilo de Game.exe: última lectura, acumulado del minuto y nombre.
    private final Map threadLastTicks = new HashMap();
    /**
     * Ticks per tid accumulated since the last minute summary, which clears the map;
     * threadLastTicks and threadNames keep every tid ever seen.
     */
    private final Map threadTickDeltas = new HashMap();
    private final Map threadNames = new HashMap();

    /**
     * Picks a timestamped log name, prunes old logs in two folders, and assigns each CPU to a
     * cluster by its maximum frequency.
     */
    private PerfMeter(Context context, String cpuInfo) {
        this.context = context.getApplicationContext();
        // The yyyyMMdd-HHmmss stamp makes name order equal to chronological order, which the
        // pruning below relies on.
        logFile = RuntimeInstaller.getLogFile(this.context,
            "rendimiento-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".log");
        // Conserva los 7 registros más recientes.
        File logDir = logFile.getParentFile();
        File[] logs = logDir != null
            ? logFile.getParentFile().listFiles((dir, name) -> name.startsWith("rendimiento") && name.endsWith(".log"))
            : null;
        if (logs != null && logs.length > 7) {
            // Sorting by name puts the oldest logs first, so the first length minus 7 entries are
            // deleted; for example, 10 logs lose their 3 oldest.
            Arrays.sort(logs, (a, b) -> a.getName().compareTo(b.getName()));
            for (int i = 0; i < logs.length - 7; i++) {
                logs[i].delete();
            }
        }
        // Misma política para los registros de la carpeta externa "registros":
        // conserva los 8 más recientes por nombre y borra el resto.
        try {
            // getExternalFilesDir returns null when external storage is unavailable, which the
            // check below handles; runtime errors from listing or deleting are ignored.
            File registrosDir = this.context.getExternalFilesDir("registros");
            File[] reg = registrosDir != null
                ? registrosDir.listFiles((dir, name) -> name.startsWith("rendimiento") && name.endsWith(".log"))
                : null;
            if (reg != null && reg.length > 8) {
                Arrays.sort(reg, (a, b) -> a.getName().compareTo(b.getName()));
                for (int i = 0; i < reg.length - 8; i++) {
                    reg[i].delete();
                }
            }
        } catch (RuntimeException ignored) {
        }
        loadLogFile = new File(OmbuServerUpdater.getServerDirectory(this.context), "carga.log");
        this.cpuInfo = cpuInfo;

        // At least 1, so the per-CPU arrays are never empty.
        int cpus = Math.max(Runtime.getRuntime().availableProcessors(), 1);
        long[] maxFreqs = new long[cpus];
        TreeSet distinct = new TreeSet();
        for (int i = 0; i < cpus; i++) {
            // Unreadable frequency files give 0; such CPUs are left out of the tier set and print
            // without an @ value.
            maxFreqs[i] = readLongFile("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (maxFreqs[i] > 0) {
                distinct.add(maxFreqs[i]);
            }
        }
        Long[] tiers = (Long[]) distinct.toArray(new Long[0]);
        cpuClusters = new int[cpus];
        StringBuilder summary = new StringBuilder();
        for (int i = 0; i < cpus; i++) {
            // With one distinct frequency or none, every CPU is 2 (G); otherwise the lowest tier
            // is 0, the highest is 2 and anything else is 1. For example, 1.8, 1.8, 2.4 and 3.0
            // GHz give 0, 0, 1 and 2, and a CPU that read 0 lands in 1.
            int cluster = tiers.length <= 1 ? 2
                : maxFreqs[i] == tiers[0] ? 0
                : maxFreqs[i] == tiers[tiers.length - 1] ? 2 : 1;
            cpuClusters[i] = cluster;
            // Builds entries such as "0P@1800" from CPU index, cluster letter and the kHz value
            // divided by 1000.
            summary.append(i).append("PMG".charAt(cluster))
                .append(maxFreqs[i] > 0 ? "@" + (maxFreqs[i] / 1000) : "").append(' ');
        }
        cpuSummary = summary.toString().trim();
    }

    // La muestra más reciente no posterior al momento indicado; si no hay, la más antigua.
    private Sample findSampleBefore(long timeMs) {
        // Does a linear scan of up to 1024 slots, because after wrapping the ring is not in time
        // order; it returns null only when no sample exists yet.
        Sample best = null;
        int count = Math.min(sampleCount, samples.length);
        for (int i = 0; i < count; i++) {
            Sample sample = samples[i];
            if (sample != null && sample.timeMs <= timeMs && (best == null || sample.timeMs > best.timeMs)) {
                best = sample;
            }
        }
        if (best == null) {
            for (int i = 0; i < count; i++) {
                Sample sample = samples[i];
                if (sample != null && (best == null || sample.timeMs < best.timeMs)) {
                    best = sample;
                }
            }
        }
        return best;
    }

    // La primera muestra no anterior al momento indicado; si no hay, la más reciente.
    private Sample findSampleAfter(long timeMs) {
        // Mirrors findSampleBefore: it returns the earliest sample at or after the time, or else
        // the newest one.
        Sample best = null;
        int count = Math.min(sampleCount, samples.length);
        for (int i = 0; i < count; i++) {
            Sample sample = samples[i];
            if (sample != null && sample.timeMs >= timeMs && (best == null || sample.timeMs < best.timeMs)) {
                best = sample;
            }
        }
        if (best == null) {
            for (int i = 0; i < count; i++) {
                Sample sample = samples[i];
                if (sample != null && (best == null || sample.timeMs > best.timeMs)) {
                    best = sample;
                }
            }
        }
        return best;
    }

    // Toma una muestra de los contadores de la app, de wineserver y del hilo principal de Game.exe.
    private Sample takeSample(long now) {
        // Always returns a sample; when Game.exe is unknown or gone, only the app and wineserver
        // ticks are filled.
        Sample sample = new Sample();
        sample.timeMs = now;
        sample.appTicks = cpuTicks(appPid);
        if (wineserverPid > 0) {
            sample.wineTicks = cpuTicks(wineserverPid);
        }
        if (gamePid > 0) {
            // The main thread's tid equals the pid; an unreadable schedstat is taken to mean the
            // process ended, so both pids are reset and the next /proc scan waits 2 s.
            String sched = readText("/proc/" + gamePid + "/task/" + gamePid + "/schedstat");
            if (sched == null) {
                log("Game.exe terminó");
                gamePid = -1;
                wineserverPid = -1;
                nextProcScan = now + 2000;
                return sample;
            }
            String[] fields = sched.trim().split("\\s+");
            if (fields.length >= 2) {
                sample.runNs = parseLongOrZero(fields[0]);
                sample.waitNs = parseLongOrZero(fields[1]);
            }
            // Index i of statFields is stat field i+3, so 7, 9 and 36 are minflt (field 10),
            // majflt (field 12) and processor (field 39); a length above 36 guarantees index 36
            // exists.
            String[] stat = statFields(readText("/proc/" + gamePid + "/task/" + gamePid + "/stat"));
            if (stat != null && stat.length > 36) {
                sample.state = stat[0].isEmpty() ? '?' : stat[0].charAt(0);
                sample.minorFaults = parseLongOrZero(stat[7]);
                sample.majorFaults = parseLongOrZero(stat[9]);
                sample.cpuIndex = (int) parseLongOrZero(stat[36]);
            }
            // Counts ticks for the whole process, not just the main thread.
            sample.gameTicks = cpuTicks(gamePid);
            String io = readText("/proc/" + gamePid + "/io");
            if (io != null) {
                for (String line : io.split("\n")) {
                    if (line.startsWith("rchar:")) {
                        sample.readBytes = parseLongOrZero(line.substring(6).trim());
                    } else if (line.startsWith("syscr:")) {
                        sample.readCalls = parseLongOrZero(line.substring(6).trim());
                    }
                }
            }
        }
        return sample;
    }

    // Núcleos permitidos, cgroup y prioridad de un proceso.
    private String describeProcess(int pid) {
        String status = readText("/proc/" + pid + "/status");
        String cgroup = readText("/proc/" + pid + "/cgroup");
        StringBuilder text = new StringBuilder();
        if (status != null) {
            for (String line : status.split("\n")) {
                if (line.startsWith("Cpus_allowed_list:")) {
                    // "Cpus_allowed_list:" is 18 characters long, so only the value after it is
                    // kept.
                    text.append("núcleos permitidos ").append(line.substring(18).trim());
                }
            }
        }
        if (cgroup != null) {
            text.append(", cgroup ").append(cgroup.trim().replace('\n', ' '));
        }
        String[] stat = statFields(readText("/proc/" + pid + "/stat"));
        // A length above 17 guarantees indexes 15 and 16, which are priority (field 18) and nice
        // (field 19).
        if (stat != null && stat.length > 17) {
            text.append(", prioridad ").append(stat[15]).append(" nice ").append(stat[16]);
        }
        return text.toString();
    }

    // Temperatura de la batería, estado térmico y reloj actual de cada clúster.
    private String thermalInfo() {
        StringBuilder text = new StringBuilder();
        try {
            // A null receiver returns the current sticky battery intent without registering
            // anything; EXTRA_TEMPERATURE is in tenths of a degree, so 312 prints as 31.2°C.
            Intent battery = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                text.append(String.format(Locale.ROOT, "batería %.1f°C",
                    battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f));
            }
        } catch (RuntimeException ignored) {
        }
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // getCurrentThermalStatus exists from API 29 and getThermalHeadroom from API 30; the
            // headroom is a 10-second forecast and is NaN when the device doesn't support it.
            if (pm != null && Build.VERSION.SDK_INT >= 29) {
                text.append(", térmico ").append(pm.getCurrentThermalStatus());
            }
            if (pm != null && Build.VERSION.SDK_INT >= 30) {
                float headroom = pm.getThermalHeadroom(10);
                if (!Float.isNaN(headroom)) {
                    text.append(String.format(Locale.ROOT, ", margen %.2f", headroom));
                }
            }
        } catch (RuntimeException ignored) {
        }
        // Reloj actual del primer núcleo de cada clúster (se omite si se lee 0).
        StringBuilder mhz = new StringBuilder();
        // For each cluster, only the first CPU in it is read, because of the break;
        // scaling_cur_freq is in kHz, so dividing by 1000 gives MHz.
        for (int cluster = 0; cluster < 3; cluster++) {
            for (int i = 0; i < cpuClusters.length; i++) {
                if (cpuClusters[i] == cluster) {
                    long cur = readLongFile("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq");
                    if (cur > 0) {
                        mhz.append(mhz.length() > 0 ? " " : "").append("PMG".charAt(cluster))
                            .append(cur / 1000);
                    }
                    break;
                }
            }
        }
        if (mhz.length() > 0) {
            text.append(", MHz ").append(mhz);
        }
        return text.toString();
    }

    // Pausa o reanuda el conteo de imágenes.
    static void setPaused(boolean value) {
        // Copies the volatile field so that a concurrent stop can't null it between the check and
        // the use.
        PerfMeter current = instance;
        if (current == null) {
            return;
        }
        synchronized (current) {
            current.paused = value;
            // Clearing lastFrameTime makes the first frame after a change start fresh, so the
            // paused span is never recorded as an interval or a stutter.
            current.lastFrameTime = 0;
        }
    }

    static void start(Context context, String cpuInfo) {
        // Does nothing when a meter is already registered or when Box64Tuning.shouldMeasure
        // returns false.
        if (instance != null || !Box64Tuning.shouldMeasure(context)) {
            return;
        }
        PerfMeter meter = instance = new PerfMeter(context, cpuInfo);
        // A daemon thread at minimum priority, so the measuring yields CPU to the game.
        Thread thread = new Thread(meter, "ombu-medidor");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        thread.start();
    }

    static void stop() {
        PerfMeter current = instance;
        if (current != null) {
            // The loop sees the flag on its next check and still writes its closing line; clearing
            // instance right away stops onFrame recording at once and lets start create a new
            // meter.
            current.stopRequested = true;
        }
        instance = null;
    }

    // Anota una imagen del juego.
    static void onFrame() {
        PerfMeter current = instance;
        if (current == null) {
            return;
        }

        // Uses uptimeMillis, the same clock as the samples, so pauses can be matched to them.
        current.recordFrame(SystemClock.uptimeMillis());
    }

    // Guarda el intervalo desde la imagen anterior; las pausas de 150 ms o más
    // quedan pendientes para reportStutters.
    private synchronized void recordFrame(long now) {
        if (paused) {
            return;
        }

        if (lastFrameTime > 0) {
            long elapsed = now - lastFrameTime;
            // Intervals under 3 ms are dropped without moving lastFrameTime, so they merge into
            // the next interval; frames at 0, 1 and 20 ms record a single 20 ms interval.
            if (elapsed < 3) {
                return;
            }

            if (frameIntervalCount < frameIntervals.length) {
                // Capped at 60000 ms so the value fits in an int.
                frameIntervals[frameIntervalCount++] = (int) Math.min(elapsed, 60000);
            }

            // Pauses of 2.5 s or more are queued too, but reportStutters only counts them.
            if (elapsed >= 150) {
                pendingFrames.add(new long[]{lastFrameTime, now});
            }
        }

        lastFrameTime = now;
        frameCount++;
    }

    private void findGameProcess(long now) {
        // Próxima exploración dentro de 1 s.
        nextProcScan = now + 1000;
        File[] entries = new File("/proc").listFiles();
        if (entries == null) {
            return;
        }

        int uid = android.os.Process.myUid();
        for (File entry : entries) {
            int pid;
            try {
                pid = Integer.parseInt(entry.getName());
            } catch (NumberFormatException ignored) {
                continue;
            }

            if (pid == appPid) {
                continue;
            }

            // Solo procesos del mismo uid que la app.
            try {
                // The owner of /proc/<pid> is the uid the process runs as; entries whose stat call
                // fails are skipped.
                if (Os.stat(entry.getPath()).st_uid != uid) {
                    continue;
                }
            } catch (Exception ignored) {
                continue;
            }

            String command = readText("/proc/" + pid + "/comm");
            if (command == null) {
                continue;
            }

            String name = command.trim();
            // Keeps the first match only: the name is compared without case for Game.exe and by
            // prefix for wineserver.
            if (name.equalsIgnoreCase("Game.exe") && gamePid < 0) {
                gamePid = pid;
            } else if (name.startsWith("wineserver") && wineserverPid < 0) {
                wineserverPid = pid;
            }
        }

        if (gamePid > 0) {
            log("Game.exe pid " + gamePid + ": " + describeProcess(gamePid)
                + "; hilo principal: " + threadInfo(gamePid, gamePid));
            if (wineserverPid > 0) {
                log("wineserver pid " + wineserverPid + ": " + describeProcess(wineserverPid));
            }
            // Makes sampleThreads run in this same loop iteration, which gives it its first tick
            // baseline.
            nextThreadScan = now;
        }
    }

    // Tras el paréntesis del nombre del comando (puede llevar cualquier carácter), viene el campo 0 (estado, el campo 3 de stat).
    private static String[] statFields(String stat) {
        if (stat == null) {
            return null;
        }

        // Uses the last ')' because the command name may itself contain one; in "12 (a) b) S 1"
        // the fields start at "S", and close + 2 skips the ") ".
        int close = stat.lastIndexOf(')');
        if (close < 0 || close + 2 >= stat.length()) {
            return null;
        }

        return stat.substring(close + 2).trim().split("\\s+");
    }

    // Anota las pausas pendientes de hace más de 3 s con lo que muestran las muestras de alrededor.
    private void reportStutters(long now) {
        // Handles a pause only once 3 s have passed since it ended, so that samples after it
        // exist, and pollLoadLog, polled every 500 ms, has had time to remove pauses inside a
        // load.
        while (true) {
            long[] pause;
            synchronized (this) {
                // The lock is held only for peek and poll; since pauses are appended in order, the
                // head always ends earliest.
                pause = (long[]) pendingFrames.peekFirst();
                if (pause == null || now - pause[1] < 3000) {
                    break;
                }
                pendingFrames.pollFirst();
            }

            long duration = pause[1] - pause[0];

            // Las pausas de 2.5 s o más solo se cuentan.
            if (duration >= 2500) {
                longPauseCount++;
                continue;
            }

            // A partir de 250 tirones anotados, el resto solo se cuenta.
            if (stutterCount >= 250) {
                stutterCount++;
                continue;
            }

            Sample before = findSampleBefore(pause[0]);
            Sample after = findSampleAfter(pause[1]);
            // Skips the pause when the fallbacks leave no later sample than the one before it, so
            // the interval can't be measured.
            if (before == null || after == null || after.timeMs <= before.timeMs) {
                continue;
            }

            stutterCount++;
            // Hora de reloj del inicio del tirón.
            long wall = System.currentTimeMillis() - (SystemClock.uptimeMillis() - pause[0]);
            log(String.format(Locale.ROOT, "tirón %d ms a las %s: %s (medido en %d ms)",
                duration, timeFormat.format(new Date(wall)), describeInterval(before, after, true),
                after.timeMs - before.timeMs));
        }
    }

    // Describe el intervalo entre dos muestras: en totales (detail) o en porcentajes y tasas.
    private String describeInterval(Sample before, Sample after, boolean detail) {
        // Has a floor of 1 ms, so the rate form below never divides by zero.
        long span = Math.max(1, after.timeMs - before.timeMs);
        long cpuMs = (after.runNs - before.runNs) / 1000000;
        long waitMs = (after.waitNs - before.waitNs) / 1000000;
        // Sleep is the part of the span not spent running or waiting, with a floor of 0; a 200 ms
        // span with 120 ms of CPU and 30 ms of wait gives 50 ms.
        long sleepMs = Math.max(0, span - cpuMs - waitMs);

        // Reparto P/M/G de los núcleos en que se vio el hilo del juego.
        int[] perCluster = new int[3];
        int counted = 0;
        // Counts the samples between the two endpoints by the cluster of their cpuIndex; the
        // integer percentages may not add up to 100, so 1 P and 2 G give P33 M0 G66.
        for (int i = 0, limit = Math.min(sampleCount, samples.length); i < limit; i++) {
            Sample sample = samples[i];
            if (sample != null && sample.timeMs >= before.timeMs && sample.timeMs <= after.timeMs
                && sample.cpuIndex >= 0 && sample.cpuIndex < cpuClusters.length) {
                perCluster[cpuClusters[sample.cpuIndex]]++;
                counted++;
            }
        }
        String mix = counted == 0 ? "?" : "P" + perCluster[0] * 100 / counted
            + " M" + perCluster[1] * 100 / counted + " G" + perCluster[2] * 100 / counted;

        long gameTicks = after.gameTicks - before.gameTicks;
        long wineTicks = after.wineTicks - before.wineTicks;
        long appTicks = after.appTicks - before.appTicks;
        long readKb = (after.readBytes - before.readBytes) / 1024;
        long readCalls = after.readCalls - before.readCalls;
        long minorDelta = after.minorFaults - before.minorFaults;
        long majorDelta = after.majorFaults - before.majorFaults;

        if (detail) {
            return String.format(Locale.ROOT,
                "hilo del juego cpu %d ms, cola %d ms, dormido %d ms (núcleos %%: %s)"
                + " | Game.exe cpu %d ms, wineserver %d ms, app %d ms"
                + " | lectura %d KB en %d llamadas | fallos de página %d/%d",
                cpuMs, waitMs, sleepMs, mix,
                gameTicks * 10, wineTicks * 10, appTicks * 10,
                readKb, readCalls, minorDelta, majorDelta);
        }

        // Ticks times 10 ms times 100 over the span gives ticks times 1000 over the span, so 500
        // ticks in a 10000 ms span is 50%; byte and fault deltas are scaled to per-second rates
        // the same way.
        return String.format(Locale.ROOT,
            "hilo del juego %d%% cpu, %d%% cola (núcleos %%: %s)"
            + " | Game.exe %d%%, wineserver %d%%, app %d%%"
            + " | lectura %d KB/s, fallos %d/s",
            cpuMs * 100 / span, waitMs * 100 / span, mix,
            gameTicks * 1000 / span, wineTicks * 1000 / span, appTicks * 1000 / span,
            readKb * 1000 / span, minorDelta * 1000 / span);
    }

    private void reportFrameStats(Sample before, Sample now) {
        int frames;
        int[] intervals;
        int intervalCount;
        // Copies and resets the counters under the lock, so frames arriving meanwhile go into the
        // next window.
        synchronized (this) {
            frames = frameCount;
            frameCount = 0;
            intervalCount = frameIntervalCount;
            intervals = Arrays.copyOf(frameIntervals, intervalCount);
            frameIntervalCount = 0;
        }

        // The screen rate is the change in GameScreen.Renderer.framesShown since the previous
        // report, divided by the window length.
        int faults = GameScreen.Renderer.framesShown;
        int pageFaults = faults - lastPageFaults;
        lastPageFaults = faults;
        double seconds = Math.max(1, now.timeMs - before.timeMs) / 1000.0;

        // Sorted for the percentiles; both stutter counts leave out intervals of 2.5 s or more, as
        // reportStutters does.
        Arrays.sort(intervals);
        int stutters = 0;
        int bigStutters = 0;
        for (int interval : intervals) {
            if (interval >= 150 && interval < 2500) stutters++;
            if (interval >= 300 && interval < 2500) bigStutters++;
        }

        StringBuilder line = new StringBuilder();
        line.append(String.format(Locale.ROOT, "[%5d s] juego %.1f c/s",
            (now.timeMs - startTime) / 1000, frames / seconds));
        // Percentiles de los intervalos entre imágenes, en ms.
        if (intervalCount > 0) {
            // With 600 intervals, p50 is index 300, p95 is index 570 (capped at the last index)
            // and the maximum is index 599.
            line.append(String.format(Locale.ROOT,
                " (p50 %d p95 %d máx %d ms; tirones ≥150: %d, ≥300: %d)",
                intervals[intervalCount / 2],
                intervals[Math.min(intervalCount - 1, (int) (intervalCount * 0.95))],
                intervals[intervalCount - 1], stutters, bigStutters));
        }
        line.append(String.format(Locale.ROOT, " | pantalla %.1f c/s", pageFaults / seconds));

        // Leaves out the CPU part when either endpoint has no game ticks, such as the first window
        // after Game.exe is found.
        if (gamePid > 0 && before.gameTicks > 0 && now.gameTicks > 0) {
            line.append(" | ").append(describeInterval(before, now, false));
        }

        log(line.append(" | ").append(thermalInfo()).toString());
    }

    // Total de ticks de /proc/<pid>/stat (usuario + sistema).
    private static long cpuTicks(int pid) {
        String[] stat = statFields(readText("/proc/" + pid + "/stat"));
        // utime y stime son los campos 11 y 12 contando desde el estado.
        if (stat == null || stat.length < 13) {
            return 0;
        }

        return parseLongOrZero(stat[11]) + parseLongOrZero(stat[12]);
    }

    // nice y último núcleo de un hilo.
    private String threadInfo(int pid, int tid) {
        String[] stat = statFields(readText("/proc/" + pid + "/task/" + tid + "/stat"));
        // Index 16 is nice (field 19) and index 36 is processor (field 39).
        if (stat == null || stat.length < 37) {
            return "?";
        }

        return "tid " + tid + ", nice " + stat[16] + ", último núcleo " + stat[36];
    }

    // Recorre /proc/<gamePid>/task y acumula los ticks consumidos por cada hilo desde el recorrido anterior.
    private void sampleThreads() {
        // Returns quietly when the task directory can't be listed, for example after the process
        // has ended.
        File[] tasks = new File("/proc/" + gamePid + "/task").listFiles();
        if (tasks == null) {
            return;
        }

        for (File task : tasks) {
            final int tid;
            try {
                tid = Integer.parseInt(task.getName());
            } catch (NumberFormatException ignored) {
                continue;
            }

            String stat = readText(task.getPath() + "/stat");
            String[] fields = statFields(stat);
            if (fields == null || fields.length < 13) {
                continue;
            }

            long ticks = parseLongOrZero(fields[11]) + parseLongOrZero(fields[12]);
            // A thread seen for the first time only records a baseline; it adds to the deltas from
            // the next scan on, merged with Long::sum.
            long[] previous = (long[]) threadLastTicks.get(tid);
            if (previous != null) {
                threadTickDeltas.merge(tid, ticks - previous[0], (BiFunction<Long, Long, Long>) Long::sum);
            }
            threadLastTicks.put(tid, new long[]{ticks});
            if (!threadNames.containsKey(tid)) {
                // The name between the first '(' and the last ')' is cached once per tid and never
                // refreshed.
                int open = stat.indexOf('(');
                int close = stat.lastIndexOf(')');
                threadNames.put(tid, open >= 0 && close > open
                    ? stat.substring(open + 1, close) : "?");
            }
        }
    }

    // Línea de resumen cada minuto: los 8 hilos con más tiempo del último minuto.
    private void writeThreadSummary() {
        // Sorted by accumulated ticks, from most to least.
        List entries = new ArrayList<>(threadTickDeltas.entrySet());
        // De mayor a menor tiempo.
        entries.sort((a, b) -> Long.compare((Long) ((Map.Entry) b).getValue(),
            (Long) ((Map.Entry) a).getValue()));
        StringBuilder line = new StringBuilder("hilos de Game.exe (último minuto, % de un núcleo): ");
        int shown = 0;
        for (Object object : entries) {
            Map.Entry entry = (Map.Entry) object;
            // Stops after 8 entries or at the first thread with no ticks; since the list is
            // sorted, the rest have none either.
            if (shown++ >= 8 || (Long) entry.getValue() <= 0) break;
            // Assumes a 60 s window: ticks times 10 ms over 60000 ms, times 100, is ticks times
            // 1000 over 60000, so 3000 ticks read as 50% of one core.
            line.append(entry.getKey()).append(((Integer) entry.getKey()) == gamePid ? "*" : "")
                .append(' ').append(threadNames.get(entry.getKey()))
                .append(' ').append((Long) entry.getValue() * 1000 / 60000).append("%, ");
        }
        // Counts every tid seen since the start, including threads that have ended.
        line.append("(").append(threadLastTicks.size()).append(" hilos; * = principal)");
        threadTickDeltas.clear();
        log(line.toString());
    }

    // Tamaño de la caché de Box64 y sus 8 archivos más grandes.
    private void writeBox64CacheSummary() {
        // A null listing, such as for a missing directory, is reported the same way as an empty
        // one.
        File[] files = new File(RuntimeInstaller.getHomeDir(context), ".cache/box64").listFiles();
        if (files == null || files.length == 0) {
            log("caché de Box64: vacía o apagada");
            return;
        }

        // Sorts by size, largest first, so the loop below lists the 8 biggest files.
        Arrays.sort(files, (a, b) -> Long.compare(b.length(), a.length()));
        long total = 0;
        for (File file : files) {
            total += file.length();
        }

        StringBuilder line = new StringBuilder("caché de Box64: " + files.length + " archivos, "
            + total / 1024 + " KB; los más grandes: ");
        for (int i = 0; i < Math.min(8, files.length); i++) {
            line.append(files[i].getName()).append(' ').append(files[i].length() / 1024).append(" KB, ");
        }
        log(line.toString());
    }

    private void pollLoadLog(long now) {
        // length() is 0 for a missing file; the header is the first 64 bytes at most, an empty
        // string when the file is empty, and null if the read fails.
        long size = loadLogFile.length();
        String header = size > 0
            ? readRange(loadLogFile, 0, (int) Math.min(64, size)) : "";

        // Si carga.log se acortó o cambió su cabecera, se vuelve a leer desde el principio.
        if (size < logOffset || (logHeader != null && header != null
            && !header.equals(logHeader))) {
            logOffset = 0;
        }
        // Only a full 64-byte header is kept, so a file still shorter than that never becomes the
        // reference.
        if (header != null && header.length() == 64) {
            logHeader = header;
        }

        // En la primera lectura se salta lo que ya estaba escrito.
        boolean skipOldEntries = !headerChecked;
        headerChecked = true;

        if (size == logOffset) {
            return;
        }

        // Reads at most 64 KiB per poll, but logOffset still jumps to the full size, so any later
        // bytes from the same growth are never scanned.
        String chunk = readRange(loadLogFile, logOffset,
            (int) Math.min(65536, size - logOffset));
        logOffset = size;
        // On the first poll the offset moves past the existing content without parsing it.
        if (chunk == null || skipOldEntries) {
            return;
        }

        // El final de la carga se sitúa en la última escritura de carga.log si es reciente.
        long age = System.currentTimeMillis() - loadLogFile.lastModified();
        // If carga.log was written 1200 ms ago, the load ended at now minus 1200; a write older
        // than 5 s, or one dated in the future, uses now instead.
        long eventTime = age >= 0 && age < 5000 ? now - age : now;

        Matcher matcher = LOAD_PATTERN.matcher(chunk);
        while (matcher.find()) {
            long duration = Long.parseLong(matcher.group(1));
            long start = eventTime - duration;

            // Las pausas que caen dentro de la carga no se anotan como tirones.
            synchronized (this) {
                Iterator pauses = pendingFrames.iterator();
                while (pauses.hasNext()) {
                    long[] pause = (long[]) pauses.next();
                    // A queued pause is dropped and counted as a gap if it overlaps the window
                    // from 3.6 s before the load's start to 0.5 s after its end.
                    if (pause[1] >= start - 3600 && pause[0] <= eventTime + 500) {
                        pauses.remove();
                        gapCount++;
                    }
                }
            }

            // Samples just before start minus 3.1 s and start minus 0.1 s frame the stretch before
            // the load; the sample after its end closes the load interval.
            Sample beforeDialog = findSampleBefore(start - 3100);
            Sample beforeClick = findSampleBefore(start - 100);
            Sample afterDone = findSampleAfter(eventTime);
            if (beforeClick == null || afterDone == null) {
                continue;
            }

            log("entrada " + duration + " ms (según la DLL): " + describeInterval(beforeClick, afterDone, true));
            // Logs the earlier stretch only when a distinct, earlier sample exists, since the
            // fallbacks can return the same one.
            if (beforeDialog != null && beforeDialog.timeMs < beforeClick.timeMs) {
                log("  los 3 s de antes (\"creando partida\"): " + describeInterval(beforeDialog, beforeClick, true));
            }
        }
    }

    @Override
    public void run() {
        log("== OmbuMedidor " + new Date() + " — " + Build.MANUFACTURER + " " + Build.MODEL
            + (Build.VERSION.SDK_INT >= 31 ? " (" + Build.SOC_MODEL + ")" : "")
            + ", Android " + Build.VERSION.RELEASE);
        log("núcleos: " + cpuSummary + "; " + cpuInfo);
        log("app: " + describeProcess(appPid));
        writeBox64CacheSummary();
        // Primer informe a los 10 s del arranque.
        nextStatsReport = startTime + 10000;
        // This deadline triggers the per-thread summary once a minute, not a thermal line.
        long nextThermalReport = startTime + 60000;
        Sample baseline = null;
        // Starting at 0 makes the first loop iteration poll carga.log and skip its existing
        // entries.
        long nextLoadPoll = 0;

        try {
            // The loop ends on stop, after 20 minutes of uptime, or once the line cap is reached.
            while (!stopRequested && SystemClock.uptimeMillis() - startTime < 20 * 60 * 1000
                && lineCount < MAX_LINES) {
                long now = SystemClock.uptimeMillis();

                if (gamePid < 0 && now >= nextProcScan) {
                    findGameProcess(now);
                }

                Sample sample = takeSample(now);
                if (sample != null) {
                    // Writes into the ring slot given by the running count; the first sample
                    // becomes the baseline of the first stats window.
                    samples[sampleCount % samples.length] = sample;
                    sampleCount++;
                    if (baseline == null) {
                        baseline = sample;
                    }
                }

                if (gamePid > 0 && now >= nextThreadScan) {
                    sampleThreads();
                    nextThreadScan = now + 1000;
                }

                // carga.log se revisa cada 500 ms.
                if (now >= nextLoadPoll) {
                    pollLoadLog(now);
                    nextLoadPoll = now + 500;
                }

                reportStutters(now);

                if (now >= nextStatsReport && sample != null) {
                    reportFrameStats(baseline, sample);
                    nextStatsReport = now + 10000;
                    // Each window starts at the sample that ended the previous one, so no time is
                    // counted twice.
                    baseline = sample;
                }

                if (gamePid > 0 && now >= nextThermalReport) {
                    writeThreadSummary();
                    nextThermalReport = now + 60000;
                }

                // Una vuelta cada 100 ms.
                long sleepMs = 100 - (SystemClock.uptimeMillis() - now);
                // Subtracts the time the iteration took, so an iteration that ran 30 ms sleeps 70;
                // one that ran longer than 100 ms doesn't sleep at all.
                if (sleepMs > 0) {
                    SystemClock.sleep(sleepMs);
                }
            }
        } catch (RuntimeException exc) {
            // A runtime error ends the loop, but the closing summary below is still written.
            log("medidor: error " + exc);
        }

        log("== fin del registro ("
            + (SystemClock.uptimeMillis() - startTime) / 1000 + " s, "
            + stutterCount + " tirones anotados, " + gapCount + " huecos dentro de cargas, "
            + longPauseCount + " pausas largas)");

        // Clears the field only if it still points to this meter, so one started after stop stays
        // registered.
        if (instance == this) {
            instance = null;
        }
    }

    private void log(String line) {
        if (lineCount >= MAX_LINES) {
            return;
        }

        lineCount++;
        // The first line opens without append, replacing any file of the same name; each line
        // reopens the file, so it is on disk right away.
        try (FileOutputStream out = new FileOutputStream(logFile, lineCount != 1)) {
            out.write((line + (lineCount == MAX_LINES
                ? "\n== tope de líneas: se deja de anotar" : "") + "\n")
                .getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    // Lee [offset, offset+length) de un fichero; null si falla.
    private static String readRange(File file, long offset, int length) {
        // readFully throws EOFException, an IOException, when the file has fewer bytes than
        // requested, so this returns null; ISO-8859-1 maps each byte to one char, which keeps
        // lengths byte-exact.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] buffer = new byte[length];
            raf.seek(offset);
            raf.readFully(buffer);
            return new String(buffer, StandardCharsets.ISO_8859_1);
        } catch (IOException | RuntimeException exc) {
            return null;
        }
    }

    private static long parseLongOrZero(String value) {
        // Returns 0 for null, empty or non-numeric text, since both NullPointerException and
        // NumberFormatException are RuntimeExceptions.
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException exc) {
            return 0;
        }
    }

    // Lee un fichero completo hasta 8 KiB.
    private static String readText(String path) {
        // The lock is needed because the buffer is shared and static; the String built below
        // copies the bytes out before the lock is released.
        synchronized (READ_BUFFER) {
            try (FileInputStream in = new FileInputStream(path)) {
                int total = 0;
                while (total < READ_BUFFER.length) {
                    int read = in.read(READ_BUFFER, total, READ_BUFFER.length - total);
                    if (read <= 0) {
                        break;
                    }

                    total += read;
                }

                return new String(READ_BUFFER, 0, total, StandardCharsets.ISO_8859_1);
            } catch (IOException | RuntimeException exc) {
                return null;
            }
        }
    }

    private static long readLongFile(String path) {
        // A file containing "1800000\n" is trimmed and gives 1800000; missing or unparsable files
        // give 0.
        String content = readText(path);
        return content == null ? 0 : parseLongOrZero(content);
    }
}
