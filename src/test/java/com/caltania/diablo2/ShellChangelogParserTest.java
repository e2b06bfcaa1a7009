package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ShellChangelogParserTest {

    @Test
    public void headingsSplitIntoTitleAndDateAndWrappedLinesJoinTheirNote() {
        List<ChangelogParser.Release> releases = ChangelogParser.parse(
                "# Änderungen\r\nText vor der ersten Version.\r\n\r\n"
                        + "## [1.2.0] - 2026-12-16\n- Erster Punkt,\n  umbrochen.\n* Zweiter Punkt\n### Behoben\n- Dritter\n"
                        + "## 1.1.0\nEin Absatz ohne Spiegelstrich.\n"
                        + "## Vor-Version – alt — 2025-01-02\n");
        assertEquals(3, releases.size());
        assertEquals("1.2.0", releases.get(0).title);
        assertEquals("2026-12-16", releases.get(0).date);
        assertEquals(Arrays.asList("Erster Punkt, umbrochen.", "Zweiter Punkt", "Dritter"), releases.get(0).notes);
        assertEquals("1.1.0", releases.get(1).title);
        assertEquals("", releases.get(1).date);
        assertEquals(Arrays.asList("Ein Absatz ohne Spiegelstrich."), releases.get(1).notes);
        assertEquals("Vor-Version – alt", releases.get(2).title);
        assertEquals("2025-01-02", releases.get(2).date);
        assertEquals(0, releases.get(2).notes.size());
        assertEquals(0, ChangelogParser.parse("").size());
    }
}
