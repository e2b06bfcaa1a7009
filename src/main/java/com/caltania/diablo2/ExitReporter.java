package com.caltania.diablo2;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Schreibt Beendigungen von App und Spiel als Zeilen in {@code Download/D2Android/Protokoll.txt}.
 *
 * <p>{@link #reportSystemExits} liest dazu die bei Android gespeicherten Beendigungsgründe
 * ({@link ActivityManager#getHistoricalProcessExitReasons}, ab Android 11 / API 30).
 */
public abstract class ExitReporter {

    /** Protokolliert das Ende des Spiels. */
    public static void logGameExit(int exitStatus, long backgroundMillis, String appExit, long sinceLastResume) {
        writeLog(ExitMessages.buildGameExitMessage(exitStatus, backgroundMillis, appExit, sinceLastResume));
    }

    /** Freier Protokolleintrag. */
    public static void log(String message) {
        writeLog(message);
    }

    /** Die App beendet sich selbst. */
    public static void logAppExit(String reason) {
        writeLog("App beendet: " + reason);
    }

    /**
     * Synchronized so lines from several threads are written one at a time and never interleave in
     * the file.
     */
    private static synchronized void writeLog(String line) {
        try {
            File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "D2Android/Protokoll.txt");
            File dir = log.getParentFile();
            // If the folder cannot be created, the entry is dropped without an error.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return;
            // Once the file holds 200,000 bytes or more, the next line overwrites it, so the log
            // starts over instead of growing without limit.
            boolean append = !log.isFile() || log.length() < 200_000L;  // über 200 KB neu anfangen
            try (Writer out = new FileWriter(log, append)) {
                // The stamp has no year, e.g. "07.03. 14:05:09  App beendet: …".
                out.write(formatTimestamp(System.currentTimeMillis()) + "  " + line + "\n");
            }
        } catch (IOException ignored) {
            // Protokollieren darf die App nicht stören
        }
    }

    /**
     * Übersetzt den Beendigungsgrund, den Android zu einer beendeten App speichert, in einen
     * deutschen Text.
     */
    private static String describeExitReason(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                return "reagierte nicht";
            case ApplicationExitInfo.REASON_CRASH:
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                // Both crash reasons share one case; this picks the label.
                return reason == ApplicationExitInfo.REASON_CRASH_NATIVE ? "Absturz (nativ)" : "Absturz (Java)";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "hat sich selbst beendet";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "Signal (vom System beendet)";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "Speichermangel";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "vom Nutzer beendet";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "Stopp erzwungen";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "zu viel Rechenzeit/Akku im Hintergrund";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "abhängiger Prozess beendet";
            case ApplicationExitInfo.REASON_OTHER:
                return "anderer Grund";
            default:
                // Reasons not listed keep their raw code, so no exit is dropped.
                return "Grund " + reason;
        }
    }

    /**
     * Trägt jede in der System-Historie neue Beendigung der App als Protokollzeile ein; der
     * Zeitstempel der zuletzt gemeldeten steht in {@code prefs "d2launch"."lastSystemExit"}.
     *
     * @return deutsch, was nach der App geschehen ist – {@code null}, wenn das OS nichts meldet
     *         (Android vor 11) oder die App sich selbst beendet hat
     */
    public static String reportSystemExits(Context context) {
        // getHistoricalProcessExitReasons exists only from API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;

        SharedPreferences prefs = context.getSharedPreferences("d2launch", Context.MODE_PRIVATE);
        // 0 on the first run, so every listed exit counts as new.
        long lastReported = prefs.getLong("lastSystemExit", 0);

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return null;

        List<ApplicationExitInfo> exits;
        try {
            // Pid 0 asks for all processes of the package, at most the 8 newest, returned newest
            // first.
            exits = am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 8);
        } catch (RuntimeException ignored) {
            return null;
        }

        String lastOutcome = null;
        long newest = lastReported;
        for (int i = exits.size() - 1; i >= 0; i--) {  // älteste zuerst
            ApplicationExitInfo exit = exits.get(i);
            // An equal timestamp counts as already reported.
            if (exit.getTimestamp() <= lastReported) continue;

            String details = (exit.getDescription() != null ? " – " + exit.getDescription() : "")
                    + String.format(Locale.ROOT, " (Wichtigkeit %d, Speicher %d MB)",
                    exit.getImportance(), exit.getPss() / 1024);
            boolean selfExit = exit.getReason() == ApplicationExitInfo.REASON_EXIT_SELF;

            writeLog(ExitMessages.buildExitMessage(selfExit, formatTimestamp(exit.getTimestamp()),
                    describeExitReason(exit.getReason()), details));
            // Self exits are logged but not passed to Telemetry.
            if (!selfExit) Telemetry.reportSignal(context, exit.getReason(), exit.getTimestamp());

            // lastOutcome ends as the newest new exit that was not a self exit; a later self exit
            // does not clear it.
            if (exit.getTimestamp() >= newest) {
                newest = exit.getTimestamp();
                if (!selfExit) lastOutcome = describeExitReason(exit.getReason());
            }
        }
        // Written on every call, so each exit is reported only once across launches.
        prefs.edit().putLong("lastSystemExit", newest).apply();
        return lastOutcome;
    }

    private static String formatTimestamp(long millis) {
        // A new formatter per call; SimpleDateFormat is not thread-safe, and this also runs
        // outside the writeLog lock.
        return new SimpleDateFormat("dd.MM. HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }
}
