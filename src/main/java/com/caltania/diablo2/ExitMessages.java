package com.caltania.diablo2;

import java.util.List;
import java.util.Locale;

/** Pure Texte für das Beendigungsprotokoll – ohne Android. */
abstract class ExitMessages {

    /** "App hat sich selbst beendet …" oder "App vom System beendet …: Grund" – mit Zusatzangaben. */
    static String buildExitMessage(boolean selfInflicted, String exitedAt, String deathBlame, String wellbeing) {
        // wellbeing is appended without a separator, so it must bring its own.
        return selfInflicted
                ? "App hat sich selbst beendet " + exitedAt + wellbeing
                : "App vom System beendet " + exitedAt + ": " + deathBlame + wellbeing;
    }

    private static String formatDuration(long ms) {
        // Negative values show "0 s"; e.g. 3,725,000 ms is 62 min, giving "1 h 2 min".
        if (ms < 60_000) return Math.max(0, ms) / 1000 + " s";
        long minutes = ms / 60_000;
        return minutes < 60 ? minutes + " min"
                : (minutes / 60) + " h " + (minutes % 60) + " min";
    }

    /**
     * "Spiel beendet (Status …)"
     *
     * @param backgroundMillis negativ, wenn die App im Vordergrund war
     * @param appExit Kennsatz der App-Beendigung (null = kommt nicht von der App)
     * @param sinceLastResumeMillis negativ = ohne Angabe
     */
    static String buildGameExitMessage(int exitStatus, long backgroundMillis, String appExit, long sinceLastResumeMillis) {
        // Seconds since resume are truncated, e.g. 1999 ms gives "1 s".
        return "Spiel beendet (Status " + exitStatus + " des Wine-Desktops), App "
                + describeBackgroundTime(backgroundMillis)
                + (sinceLastResumeMillis >= 0
                ? ", " + (sinceLastResumeMillis / 1000) + " s nach dem letzten Fortsetzen" : "")
                + (appExit != null ? " (von der App beendet: " + appExit + ")" : " (nicht von der App)");
    }

    /** Eine Zeile im Protokoll: "spiel.exe (pid 1234, Zombie, Code 0)". */
    static String buildProcessMessage(String name, int pid, int zombieWaitStatus) {
        return name + " (pid " + pid
                + (zombieWaitStatus >= 0 ? ", Zombie, " + describeWaitStatus(zombieWaitStatus) : "")
                + ")";
    }

    static String buildRecentAppsMessage(boolean wasGameRoute) {
        return "App aus den letzten Apps entfernt: App beendet sich samt Spiel (Spiel lief: "
                + yesNo(wasGameRoute) + ")";
    }

    /** "Speicherdruck (onTrimMemory 80), App im Hintergrund seit 12 s" */
    static String buildTrimMessage(int level, long backgroundMillis) {
        return "Speicherdruck (onTrimMemory " + level + "), App "
                + describeBackgroundTime(backgroundMillis);
    }

    static boolean isKillSignal(int termSignal) {
        // Besides 15, every value from 40 up counts.
        return termSignal == 15 /*SIGTERM*/ || termSignal >= 40;
    }

    /** "Signal 9" / "Code 7" aus einem Wartestatus. */
    static String describeWaitStatus(int waitStatus) {
        // POSIX wait status: the low 7 bits hold the signal, bits 8 to 15 the exit code; e.g.
        // 0x0700 gives "Code 7", 9 gives "Signal 9".
        int sig = waitStatus & 0x7f;
        return sig != 0 ? "Signal " + sig : "Code " + ((waitStatus >> 8) & 0xff);
    }

    private static String describeBackgroundTime(long backgroundMillis) {
        return backgroundMillis >= 0 ? "im Hintergrund seit " + (backgroundMillis / 1000) + " s" : "im Vordergrund";
    }

    /** "Spielfenster 800x600, App im Vordergrund: finishing nein, …" */
    static String buildWindowMessage(String winSize, long backgroundMillis, boolean finishing,
                                     boolean reconfiguring, boolean isFinishing) {
        return "Spielfenster " + winSize + ", App " + describeBackgroundTime(backgroundMillis)
                + ": finishing " + yesNo(finishing) + ", Neuaufbau " + yesNo(reconfiguring)
                + ", Beenden läuft " + yesNo(isFinishing);
    }

    private static String yesNo(boolean b) {
        return b ? "ja" : "nein";
    }

    /** "C:\spiel\spiel.exe -w" → "spiel.exe". */
    static String extractExeName(String rawPath) {
        // null and blank paths end up as "?".
        String s = rawPath == null ? "" : rawPath.trim();
        // Case-insensitive; cuts after the first ".exe", else at the first space, then strips
        // folders of either separator, e.g. "C:\D2\GAME.EXE -w" gives "GAME.EXE".
        int exe = s.toLowerCase(java.util.Locale.ROOT).indexOf(".exe");
        if (exe >= 0) s = s.substring(0, exe + 4);
        else if (s.indexOf(' ') > 0) s = s.substring(0, s.indexOf(' '));
        s = s.substring(Math.max(s.lastIndexOf('\\'), s.lastIndexOf('/')) + 1);
        return s.isEmpty() ? "?" : s;
    }

    /**
     * @param missing fehlende Spielprozesse (leer = alles da)
     * @param expectedCount wie viele Spielprozesse erwartet werden
     */
    static String buildResumeMessage(long backgroundMillis, long deepSleepEstimateMillis,
                                     int expectedCount, List<String> missing) {
        String llcCoda = "nach " + formatDuration(backgroundMillis) + " im Hintergrund"
                + (deepSleepEstimateMillis >= 0
                ? " (davon Tiefschlaf ~" + formatDuration(deepSleepEstimateMillis) + ")" : "");
        // Missing processes are always reported; otherwise only after at least 60 s, shorter
        // returns null.
        if (!missing.isEmpty()) {
            return "Spiel fortgesetzt " + llcCoda + ": es fehlen Spielprozesse: "
                    + String.join(", ", missing) + " (" + missing.size()
                    + " von " + expectedCount + ")";
        }
        if (backgroundMillis >= 60_000) {
            return "Spiel fortgesetzt " + llcCoda + ", alle " + expectedCount + " Spielprozesse da";
        }
        return null;
    }
}
