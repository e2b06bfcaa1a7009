package com.caltania.diablo2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Bereitet Diablo-II-Absturzdateien auf: Speicherauszugszeilen und identifizierende
 * Angaben werden entfernt, zu lange Texte am Anfang gekuerzt.
 */
abstract class CrashLogSanitizer {

    private static final Pattern dumpLinePattern =
        Pattern.compile("^\\s+[0-9A-Fa-f]{8}: .*", Pattern.DOTALL);
    private static final Pattern dumpFilePattern =
        Pattern.compile("D2\\d{6}\\.txt");
    private static final String[] skipMarkers = {
        "Local IP:", "Computer name:", "COMPUTER NAME:", "USER NAME:"
    };

    /** Liefert die alphabetisch letzten zwei Absturzdateien der Form D2nnnnnn.txt. */
    static List latestDumps(String[] names) {
        List matches = new ArrayList();
        if (names != null)
            for (String name : names)
                if (dumpFilePattern.matcher(name).matches())
                    matches.add(name);
        // The fixed-width D2nnnnnn names make string order equal numeric order. With fewer than
        // two matches, all of them are returned.
        String[] sorted = (String[]) matches.toArray(new String[0]);
        Arrays.sort(sorted);
        // The result is a fixed-size view of the sorted array.
        return Arrays.asList(sorted).subList(Math.max(0, sorted.length - 2), sorted.length);
    }

    /**
     * Liest die Bytes als ISO-8859-1, fasst Speicherauszugszeilen zu einem Hinweis zusammen,
     * schwaerzt identifizierende Zeilen und behaelt hoechstens die letzten 65536 Zeichen.
     * Ist otherDumpsWereOmitted gesetzt, wird die erste Zeile uebersprungen.
     */
    static byte[] sanitize(byte[] source, boolean otherDumpsWereOmitted) {
        String[] lines =
            new String(source, java.nio.charset.StandardCharsets.ISO_8859_1).split("\n", -1);

        StringBuilder out = new StringBuilder();
        int omittedDump = 0;
        // With otherDumpsWereOmitted set, the first line is dropped.
        for (int i = otherDumpsWereOmitted ? 1 : 0; i < lines.length; i++) {
            String line = lines[i];
            if (dumpLinePattern.matcher(line).matches()) {
                omittedDump++;
                continue;
            }
            if (omittedDump > 0) {
                out.append("[").append(omittedDump)
                    .append(" Zeilen Speicherauszug weggelassen]\n");
                omittedDump = 0;
            }
            out.append(redactLine(line));
            // No newline is added after the last piece, so the line structure stays the same.
            if (i < lines.length - 1) out.append('\n');
        }
        if (omittedDump > 0)
            out.append("[").append(omittedDump).append(" Zeilen Speicherauszug weggelassen]\n");

        String text = out.toString();
        // Zu lange Texte verlieren ihren Anfang, moeglichst an einer Zeilengrenze.
        if (text.length() > 65536) {
            // Example: 70000 chars give cut 4464, which is then moved past the next newline. The
            // marker itself makes the result slightly longer than 65536.
            int cut = text.length() - 65536;
            int lineEnd = text.indexOf('\n', cut);
            if (lineEnd >= 0) cut = lineEnd + 1;
            text = "[" + cut + " Zeichen am Anfang weggelassen]\n" + text.substring(cut);
        } else if (otherDumpsWereOmitted)
            text = "[Anfang der Datei weggelassen]\n" + text;
        // ISO-8859-1 maps each byte to one char, so untouched bytes come back unchanged.
        return text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * Ersetzt den Zeilenanfang vor dem Realm-Start sowie die Angaben nach den
     * identifizierenden Markern durch "(entfernt)".
     */
    private static String redactLine(String line) {
        int realmStartup = line.indexOf(" Realm startup at ");
        // The check is > 0, so a line that begins with the marker is left as is.
        if (realmStartup > 0) return "(entfernt)" + line.substring(realmStartup);
        for (String marker : skipMarkers) {
            int position = line.indexOf(marker);
            // The first marker found wins. Everything after it is dropped, but a trailing \r is
            // kept.
            if (position >= 0) return line.substring(0, position + marker.length()) + " (entfernt)"
                + (line.endsWith("\r") ? "\r" : "");
        }
        return line;
    }
}
