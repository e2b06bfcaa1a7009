/*
 * Launches a guest command under box64 and, as an X server component, stops its processes on pause
 * and resumes them afterwards. start() kills any earlier guest, and stop() kills the current one
 * with a stored reason. prepare() and release() each take a fresh process snapshot under /proc and
 * act on the tracked entries. All run state is static and shared by every instance under one lock:
 * the guest pid, the per-run reason array, pause timestamps and the process list taken at the
 * first pause. On release the code reports processes lost during the pause and logs their status,
 * then a watcher thread polls the resumed processes for up to 2 s. The guest log is emptied once
 * it grows past 4 MB, checked at pause, at resume and every 60 s.
 */
package com.caltania.diablo2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.caltania.xconnector.XConnectorEpoll;

import app.archive.DebugLog;
import app.runtime.XServerComponent;
import app.util.ClientCallback;
import app.util.ParamMap;
import util.ProcessControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/** Startet den Gast-Prozess unter box64, haelt seine Prozesse bei einer Pause an und setzt sie beim Fortsetzen
 *  fort; protokolliert dabei Zustand, Ende und die Groesse der Gast-Ausgabe. */
public class GuestProcessManager extends XServerComponent {
    private final File rootDir;
    private final String command;
    private final ParamMap environment;
    private final ClientCallback exitListener;
    private final String launchName;
    private final File logFile;

    public GuestProcessManager(File rootDir, String command, ParamMap environment, ClientCallback exitListener, String launchName, File logFile) {
        this.logFile = logFile;
        this.rootDir = rootDir;
        this.command = command;
        this.environment = environment;
        this.exitListener = exitListener;
        this.launchName = launchName;
    }

    /**
     * Guards guestPid, killReasonHolder and the pause fields for all instances; onGuestExit,
     * prepare, release, start and stop all take it.
     */
    private static final Object lock = new Object();
    private static final File procDir = new File("/proc");

    /**
     * Volatile because onGuestExit reads it outside the lock and the watcher thread clears it.
     */
    private static volatile GuestWatcher watcher;
    /**
     * One-element array owned by the current run; onGuestExit compares identity with it to tell
     * the current run from earlier ones.
     */
    private static String[] killReasonHolder;
    /**
     * -1 means no guest is running; it is reset both by killGuest and by the exit of the current
     * run.
     */
    private static int guestPid = -1;
    /**
     * Stays 0 after start() until the first release(), so lastRunMillis only measures time since
     * the last resume.
     */
    private static long resumeRealtime;
    private static long pauseStartRealtime;
    private static long pauseUptime;
    private static int interruptionBase;
    /**
     * Non-null marks a pause in progress; it is filled only on the first prepare() and cleared by
     * reportPausedExits or start().
     */
    private static List pausedPids;
    private static List pausedNames;
    private static volatile String lastExitReason;
    private static volatile long lastRunMillis = -1;
    /**
     * Per-instance reason that the next stop() uses once and then clears.
     */
    private String pendingReason;

    public static String getLastExitReason() { return lastExitReason; }

    public static long getLastRunMillis() { return lastRunMillis; }

    public static boolean isRunning() {
        synchronized (lock) { return guestPid != -1; }
    }

    private SaveListBuilder.BuildResult getProcessSnapshot() {
        return SaveListBuilder.buildList(procDir, rootDir, android.os.Process.myUid(), android.os.Process.myPid());
    }

    /**
     * Caller must hold lock. The reason is written into the run's array before the kill, so the
     * exit callback finds it there. guestPid is cleared at once, so isRunning() is false before
     * the exit arrives.
     */
    private static void killGuest(String reason) {
        if (guestPid != -1) {
            if (killReasonHolder != null) killReasonHolder[0] = reason;
            android.os.Process.killProcess(guestPid);
            guestPid = -1;
        }
    }

    /**
     * Returns tokens[49] of the stat line, or -1 if the file is gone, the line is short or any
     * step throws.
     */
    private static int getLastCpu(int pid) {
        try {
            String stat;
            try (BufferedReader r = new BufferedReader(new FileReader("/proc/" + pid + "/stat"))) {
                stat = r.readLine();
            }
            // The last ')' is used because the command name may itself hold spaces or parentheses.
            // close + 2 skips ") ", so tokens[0] is the state field.
            int close = stat.lastIndexOf(')');
            String[] tokens = stat.substring(close + 2).trim().split(" ");
            // Index 49 hinter dem Befehlsnamen ist Feld 52 von /proc/[pid]/stat
            return tokens.length > 49 ? Integer.parseInt(tokens[49]) : -1;
        } catch (Exception e) { return -1; }
    }

    public static boolean isPaused() { synchronized (lock) { return pausedPids != null; } }

    /**
     * Called with the reason array that start() created for this run. lastRunMillis is -1 when the
     * run was never resumed, because start() resets resumeRealtime to 0, or when a newer run started.
     */
    private void onGuestExit(String[] killReason, Integer status) {
        synchronized (lock) {
            // A callback of an earlier run leaves the current run running; its own reason is still logged.
            boolean current = killReason == killReasonHolder;
            // Only the current run clears guestPid; clearing it on an older callback would mark a
            // newer guest as stopped.
            if (current) guestPid = -1;
            lastExitReason = killReason[0];
            // For example, a resume at realtime 100000 and an exit at 160000 give lastRunMillis
            // 60000.
            lastRunMillis = current && resumeRealtime != 0 ? SystemClock.elapsedRealtime() - resumeRealtime : -1;
        }
        // The field is read once into a local because the watcher thread may set it to null at any
        // moment. waitAndFinish waits at most 300 ms and is a no-op if the watcher has already
        // finished.
        GuestWatcher w = watcher;
        if (w != null) w.waitAndFinish();
        // Called outside the lock, after the watcher summary has been logged.
        if (exitListener != null) exitListener.onExit(status);
    }

    /**
     * 4 * 1024 * 1024 = 4194304 bytes.
     */
    private static final long RUN_MAX = 4 * 1024 * 1024;   // Datei-Protokoll-Deckel: auf 4 MB, dann neu

    private void rotateLog(String phase) {
        if (logFile != null && LogFiles.truncateIfLarger(logFile, RUN_MAX, phase))
            DebugLog.log("guest output: guest-stderr.log over " + RUN_MAX + " bytes, emptied (" + phase + ")");
    }

    // Meldet die bei der Pause gemerkten Prozesse, die waehrend der Pause beendet oder ersetzt wurden
    private static void reportPausedExits(List entries, long deepSleep) {
        // Caller holds lock. Nothing is reported when no pause was recorded.
        if (pausedPids == null) return;
        long wall = SystemClock.elapsedRealtime() - pauseStartRealtime;
        List lines = new ArrayList();
        for (int i = 0; i < pausedPids.size(); i++) {
            ProcessControl.ProcessEntry found = null;
            int pid = (Integer) pausedPids.get(i);
            String name = (String) pausedNames.get(i);
            // A linear scan of the whole snapshot; if a pid appears twice, the last entry wins.
            for (ProcessControl.ProcessEntry entry : (List<ProcessControl.ProcessEntry>) entries) {
                if (entry.pid == pid) found = entry;
            }
            // The pid counts as the same process if its exe name still matches or it is a zombie.
            // A live match is silent, a zombie or dead match is reported with getLastCpu, and a
            // missing pid or changed name is reported with -1.
            if (found != null && (name.equals(ExitMessages.extractExeName(found.name))
                    || found.state == ProcessControl.ProcessState.ZOMBIE)) {
                ProcessControl.ProcessState state = found.state;
                if (state == ProcessControl.ProcessState.ZOMBIE || state == ProcessControl.ProcessState.DEAD) {
                    lines.add(ExitMessages.buildProcessMessage(name, pid, getLastCpu(pid)));
                }
            } else {
                lines.add(ExitMessages.buildProcessMessage(name, pid, -1));
            }
        }
        String summary = ExitMessages.buildResumeMessage(wall, deepSleep, pausedPids.size(), lines);
        if (summary != null) {
            ExitReporter.log(summary);
            DebugLog.log(summary);
        }
        // Ends the pause, so isPaused() turns false and the next prepare() counts as a first pause
        // again; pausedNames is overwritten then.
        pausedPids = null;
    }

    // Liest vor dem Fortsetzen den Status der Gast-Prozesse und meldet anstehende Signale
    private static void reportStatusBeforeResume(List entries, long wall) {
        List pendingLines = new ArrayList();
        List statusLines = new ArrayList();
        int read = 0;
        for (ProcessControl.ProcessEntry entry : (List<ProcessControl.ProcessEntry>) entries) {
            if (entry.tracked) {
                ProcessControl.ProcessState state = entry.state;
                // Zombie and dead entries are skipped. When no pause was recorded (wall = -1),
                // only entries already STOPPED are read.
                if (state != ProcessControl.ProcessState.ZOMBIE && state != ProcessControl.ProcessState.DEAD
                        && (wall >= 0 || state == ProcessControl.ProcessState.STOPPED)) {
                    String name = ExitMessages.extractExeName(entry.name);
                    ProcessStats.ProcStatus status = ProcessStats.readStatus(procDir, entry.pid, "wineserver".equals(name));
                    read++;
                    statusLines.add("status " + ProcessStats.describeStatus(entry.pid, name, status));
                    if (status != null && status.isSuspicious()) {
                        pendingLines.add(ProcessStats.describeProcess(entry.pid, name, status));
                    }
                }
            }
        }
        String summary = ProcessStats.describeSuspicious(pendingLines);
        if (summary != null) {
            ExitReporter.log(summary);
            DebugLog.log(summary);
        }
        // Per-process lines are logged only if something is suspicious or the pause lasted at
        // least 60 s. For example, a quiet 45 s pause logs one "read" line, while a 90 s pause
        // logs every status line.
        if (summary == null && wall < 60000) {
            if (read > 0) {
                DebugLog.log("guest status before resume: " + read + " read, all stopped, no signal pending");
            }
        } else {
            for (String line : (List<String>) statusLines) DebugLog.log(line);
        }
    }

    /**
     * Holds the processes continued by one release(). It polls each one's stat file every 2 ms for
     * at most 2000 ms and records those that read as zombie or dead, or for which the reader
     * returns 0. finish() runs once, either from this thread or from waitAndFinish.
     */
    private static final class GuestWatcher implements Runnable {
        private final List pids = new ArrayList();
        private final List statLines = new ArrayList();
        private final List names = new ArrayList();
        private final ProcessStats.StatReader tracker = new ProcessStats.StatReader();
        private final List results = new ArrayList();
        private static final long SPAN_MAX_MS = 2000;
        private Thread thread;
        private long startNanos;
        private boolean finished;

        private long elapsedMillis() { return (System.nanoTime() - startNanos) / 1000000; }

        /**
         * The finished flag makes this run only once even if both threads arrive. The summary is
         * built from a copy of results under the monitor, while the logging happens outside it.
         */
        private void finish(boolean timedOut) {
            String summary;
            boolean hadExits;
            synchronized (this) {
                if (finished) return;
                finished = true;
                hadExits = !results.isEmpty();
                summary = ProcessStats.describeAfterContinue(new ArrayList(results), pids.size(), elapsedMillis(), timedOut);
            }
            DebugLog.log(summary);
            if (timedOut || hadExits) ExitReporter.log(summary);
        }

        /**
         * The lists are filled crosswise: names receives statLine and is used in run() as the comm
         * prefix, while statLines receives the exe name and becomes the label of each result. All
         * calls must happen before startWatching, because run() reads the sizes once.
         */
        void track(int pid, String name, String statLine) {
            pids.add(pid); statLines.add(name); names.add(statLine);
        }

        /**
         * The start time is the moment of the first resume, so both the 2 s window and result
         * times count from there. The watcher is published before the thread starts, and the
         * daemon thread does not keep the process alive.
         */
        void startWatching(long nanoTime) {
            startNanos = nanoTime;
            watcher = this;
            thread = new Thread(this, "guest-watch");
            thread.setDaemon(true);
            thread.start();
        }

        void waitAndFinish() {
            try {
                // For example, 1800 ms after the first resume it waits 200 ms; after 2000 ms it
                // does not wait at all. Whatever happens, it then finishes with timedOut = true.
                long remaining = Math.min(300, SPAN_MAX_MS - elapsedMillis());
                if (remaining > 0) thread.join(remaining);
            } catch (InterruptedException ignored) {
            }
            finish(true);
        }

        @Override
        public void run() {
            int count = pids.size();
            boolean[] exited = new boolean[count];
            String[] statPaths = new String[count];
            byte[][] prefixes = new byte[count][];
            for (int i = 0; i < count; i++) {
                statPaths[i] = "/proc/" + pids.get(i) + "/stat";
                // A null prefix is passed on when readProcessName returned null.
                prefixes[i] = names.get(i) != null ? ProcessStats.toLatin1Bytes((String) names.get(i)) : null;
            }
            int open = count, polls = 0;
            // The loop stops when every process has exited or 2000 ms have passed since the first
            // resume.
            while (open > 0 && elapsedMillis() < SPAN_MAX_MS) {
                polls++;
                long t = System.nanoTime() - startNanos;
                for (int i = 0; i < count; i++) {
                    if (exited[i]) continue;
                    char state = tracker.readStateIfComm(statPaths[i], prefixes[i]);
                    // In /proc stat, 'Z' means zombie and 'X' means dead; any other non-zero state
                    // stays open. A state of 0 also closes the entry, with the last flag false.
                    if (state != 0 && state != 'Z' && state != 'X') continue;
                    exited[i] = true;
                    open--;
                    synchronized (this) {
                        results.add(new ProcessStats.ExitedProcess((String) statLines.get(i), (Integer) pids.get(i), polls, t, state != 0));
                    }
                }
                try { Thread.sleep(2); } catch (InterruptedException e) { break; }
            }
            finish(false);
            // The field is cleared only if it still points to this watcher, because a later
            // release() may already have installed a newer one.
            if (GuestProcessManager.watcher == this) GuestProcessManager.watcher = null;
        }
    }

    @Override
    public void prepare() {
        synchronized (lock) {
            // Does nothing without a guest, so a pause before start() or after an exit leaves no
            // pause state behind.
            if (guestPid == -1) return;
            SaveListBuilder.BuildResult snapshot = getProcessSnapshot();
            List entries = snapshot.entries;
            // Repeated prepare() calls without a release keep the first pause time, interruption
            // base and process list.
            boolean firstPause = (pausedPids == null);
            if (firstPause) {
                pausedPids = new ArrayList();
                pausedNames = new ArrayList();
                pauseStartRealtime = SystemClock.elapsedRealtime();
                pauseUptime = SystemClock.uptimeMillis();
                interruptionBase = XConnectorEpoll.interruptionCount();
            }
            int stopped = 0, tracked = 0;
            for (int i = entries.size() - 1; i >= 0; i--) {
                ProcessControl.ProcessEntry entry = (ProcessControl.ProcessEntry) entries.get(i);
                if (entry.tracked) tracked++;
                // Only tracked processes that are still alive are remembered, and only on the
                // first pause.
                if (entry.tracked && firstPause && entry.state != ProcessControl.ProcessState.ZOMBIE && entry.state != ProcessControl.ProcessState.DEAD) {
                    pausedPids.add(entry.pid);
                    pausedNames.add(ExitMessages.extractExeName(entry.name));
                }
                // Entries already STOPPED are skipped, so stopped counts only processes stopped by
                // this call.
                if (!entry.tracked || entry.state == ProcessControl.ProcessState.STOPPED) continue;
                ProcessControl.stopProcess(entry.pid);
                stopped++;
            }
            DebugLog.log("guest pause: " + stopped + " of " + tracked + " guest processes stopped ("
                    + entries.size() + " listed"
                    + (snapshot.newCount > 0 ? ", " + snapshot.newCount + " only by the runtime check" : "") + ")");
        }
        // Runs outside the lock, so file I/O on the log does not hold up other lock users.
        rotateLog("pause");
    }

    @Override
    public void release() {
        synchronized (lock) {
            // Does nothing without a guest, so an exit during the pause leaves the pause fields
            // untouched until the next start().
            if (guestPid == -1) return;
            SaveListBuilder.BuildResult snapshot = getProcessSnapshot();
            List entries = snapshot.entries;
            // deepSleep, wall and survived are computed before reportPausedExits clears
            // pausedPids; all three are -1 when no pause was recorded. elapsedRealtime counts deep
            // sleep and uptimeMillis does not, so their difference comes from sleep. For example,
            // 120000 ms against 30000 ms goes into timeDelta.
            long deepSleep = pausedPids != null ? ProcessStats.timeDelta(SystemClock.elapsedRealtime() - pauseStartRealtime, SystemClock.uptimeMillis() - pauseUptime) : -1;
            long wall = pausedPids != null ? SystemClock.elapsedRealtime() - pauseStartRealtime : -1;
            int interruptions = XConnectorEpoll.interruptionCount();
            int survived = pausedPids != null ? interruptions - interruptionBase : -1;
            reportPausedExits(entries, deepSleep);
            reportStatusBeforeResume(entries, wall);
            GuestWatcher newWatcher = new GuestWatcher();
            List continuedLines = new ArrayList();
            int continued = 0, tracked = 0;
            long firstNanos = 0;
            for (ProcessControl.ProcessEntry entry : (List<ProcessControl.ProcessEntry>) entries) {
                if (entry.tracked) tracked++;
                // Only tracked processes that are STOPPED are resumed; prepare() stopped the
                // others or they were never tracked.
                if (!entry.tracked || entry.state != ProcessControl.ProcessState.STOPPED) continue;
                // The name is read before resuming, for the watcher's comm check.
                String statText = ProcessStats.readProcessName(procDir, entry.pid);
                long nanoTime = System.nanoTime();
                ProcessControl.resumeProcess(entry.pid);
                // Offsets in the continued lines are relative to the first resume; for example, a
                // second process resumed 0.4 ms later logs 400000 ns.
                if (continued == 0) firstNanos = nanoTime;
                String name = ExitMessages.extractExeName(entry.name);
                continuedLines.add(ProcessStats.formatContinued(entry.pid, name, nanoTime - firstNanos));
                newWatcher.track(entry.pid, name, statText);
                continued++;
            }
            // Without continued processes, no watcher is started and the static watcher is left as
            // it was.
            if (continued > 0) newWatcher.startWatching(firstNanos);
            // Set even when nothing was continued; onGuestExit measures lastRunMillis from here.
            resumeRealtime = SystemClock.elapsedRealtime();
            DebugLog.log("guest resume: " + continued + " of " + tracked + " guest processes continued ("
                    + entries.size() + " listed"
                    + (snapshot.newCount > 0 ? ", " + snapshot.newCount + " only by the runtime check" : "") + ")"
                    + (deepSleep >= 0 ? ", deep sleep " + deepSleep / 1000 + " s of " + wall / 1000 + " s" : "")
                    + ", " + (survived >= 0 ? survived + " connector interruptions survived in the pause, " : "") + interruptions + " since the start");
            for (String line : (List<String>) continuedLines) DebugLog.log(line);
        }
        rotateLog("resume");
    }

    @Override
    public void start() {
        synchronized (GuestProcessManager.lock) {
            // Any earlier guest is killed first, and its exit callback then counts as a past run.
            killGuest("neuer Spielstart");
            new File(rootDir, "tmp/shm").mkdirs();
            // Each run gets its own array, captured by the exit lambda, so callbacks from earlier
            // runs carry their own reasons.
            final String[] reason = new String[1];
            GuestProcessManager.killReasonHolder = reason;
            GuestProcessManager.pausedPids = null;
            GuestProcessManager.resumeRealtime = 0;
            GuestProcessManager.watcher = null;
            // Runs rootDir/usr/local/bin/box64 followed by command. The launch returns the pid
            // that killGuest later kills.
            guestPid = ProcessControl.launch(rootDir + "/usr/local/bin/box64 " + command, environment, rootDir, status -> onGuestExit(reason, (Integer) status), launchName, logFile);

            // Log checks start only when a log file is given. The runnable reposts itself every 60
            // s while isRunning() stays true.
            if (logFile != null) handler.postDelayed(periodicLogRunnable, 60000);
        }
    }

    @Override
    public void stop() {
        // Pending checks are removed before the kill, so no check fires for a guest that is being
        // stopped.
        handler.removeCallbacks(periodicLogRunnable);
        synchronized (GuestProcessManager.lock) {
            // The reason set by setPendingReason is used once; without one, a default text is
            // used.
            String killReason = pendingReason != null ? pendingReason : "ohne Angabe";
            pendingReason = null;
            killGuest(killReason);
        }
    }

    public void setPendingReason(String reason) {
        synchronized (GuestProcessManager.lock) {
            pendingReason = reason;
        }
    }


    /**
     * Tied to the main looper, so periodicLogRunnable and its rotateLog calls run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable periodicLogRunnable = new Runnable() {
        @Override public void run() {
            rotateLog("running");
            if (isRunning()) handler.postDelayed(this, 60000);
        }
    };
}
