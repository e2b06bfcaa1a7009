package com.caltania.diablo2;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the bundled news/CHANGELOG.md: each "## title – date" heading starts a release, the "- " or
 * "* " lines below it are its notes. Text before the first heading and other headings are skipped.
 */
final class ChangelogParser {
    private ChangelogParser() {}

    static final class Release {
        final String title;
        /** Empty when the heading names no date. */
        final String date;
        final List<String> notes = new ArrayList<>();

        Release(String title, String date) {
            this.title = title;
            this.date = date;
        }
    }

    static List<Release> parse(String text) {
        List<Release> releases = new ArrayList<>();
        Release current = null;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (raw.startsWith("## ")) {
                current = heading(raw.substring(3).trim());
                releases.add(current);
            } else if (current == null || line.isEmpty() || line.startsWith("#")) {
                continue;
            } else if (line.startsWith("- ") || line.startsWith("* ")) {
                current.notes.add(line.substring(2).trim());
            } else if (!current.notes.isEmpty()) {
                // A wrapped line continues the note above it.
                int last = current.notes.size() - 1;
                current.notes.set(last, current.notes.get(last) + " " + line);
            } else {
                current.notes.add(line);
            }
        }
        return releases;
    }

    /** "[1.2.0] – 2026-12-16" gives title 1.2.0 and that date; the last dash separates them. */
    private static Release heading(String text) {
        String title = text;
        String date = "";
        int cut = -1;
        for (String separator : new String[] {" – ", " — ", " - "}) cut = Math.max(cut, text.lastIndexOf(separator));
        if (cut > 0) {
            title = text.substring(0, cut).trim();
            date = text.substring(cut + 3).trim();
        }
        if (title.startsWith("[") && title.endsWith("]")) title = title.substring(1, title.length() - 1);
        return new Release(title, date);
    }
}
