/*
 * Runs one waypoint trip as a state machine that the caller ticks with a fresh SaveState and the
 * current time. beginOpening stores the target and enters OEFFNEN. Each tick returns a MoveCommand
 * with a key to tap or a screen spot to touch. The normal path is OEFFNEN, then FENSTER (act tab,
 * then row), then REISE until the area id changes. When the target is the current area, the path
 * is OEFFNEN, then SCHLIESSEN. abort and a 30 s limit per state end in AUS and raise failCount.
 * Static helpers map area ids to acts and rows, names to ids, and reference coordinates to the
 * screen.
 */
package app.assist;

import java.util.HashSet;
import java.util.Set;

/**
 * Reise per Wegpunkt: Wegpunkt nehmen, im Wegpunktfenster erst den
 * Akt-Reiter und dann die Zeile des Ziels tippen und auf die Ankunft warten.
 * Ist das Ziel das aktuelle Gebiet, wird der Wegpunkt dabei nur aktiviert
 * und das Fenster wieder geschlossen.
 */
public final class WaypointHandler {

    /**
     * Row 0 of actAreaIds; a position in any row is the window row that FENSTER taps, so area 4 at
     * index 2 is the third row of the first act.
     */
    static final int[] act1Ids = {1, 3, 4, 5, 6, 27, 29, 32, 35};
    /** Gebiets-Ids mit Wegpunkt je Akt, in der Reihenfolge der Fensterzeilen. */
    static final int[][] actAreaIds = {
            act1Ids,
            {40, 48, 42,
                    57, 43,
                    44, 52, 74, 46 },
            {75, 76, 77,
                    78, 79,
                    80, 81, 83, 101 },
            {103, 106, 107},
            {109, 111, 112,
                    113, 115,
                    123, 117, 118, 129 }
    };

    /**
     * Parallel to actAreaIds index for index; findAreaId and describeAreas read both arrays at the
     * same [act][i], so a new area needs an entry at the same position in each.
     */
    static final String[][] areaNames = {
            {"Rogue Encampment", "Cold Plains", "Stony Field",
                    "Dark Wood", "Black Marsh",
                    "Outer Cloister", "Jail Level 1", "Inner Cloister", "Catacombs Level 2"},
            {"Lut Gholein", "Sewers Level 2", "Dry Hills",
                    "Halls of the Dead Level 2", "Far Oasis",
                    "Lost City", "Palace Cellar Level 1", "Arcane Sanctuary", "Canyon of the Magi"},
            {"Kurast Docks", "Spider Forest", "Great Marsh",
                    "Flayer Jungle", "Lower Kurast",
                    "Kurast Bazaar", "Upper Kurast", "Travincal", "Durance of Hate Level 2"},
            {"Pandemonium Fortress", "City of the Damned", "River of Flame"},
            {"Harrogath", "Frigid Highlands", "Arreat Plateau",
                    "Crystalline Passage", "Glacial Trail",
                    "Halls of Pain", "Frozen Tundra", "The Ancients' Way", "Worldstone Keep Level 2"}
    };

    /**
     * Coordinates on an 800x600 layout, shifted by windowBounds: the act tab sits at LIST_REF_X
     * plus 63 per act, and row n at ROW_REF_Y plus n·ROW_STEP, so row 3 is at y 138 + 105 = 243
     * before centering.
     */
    private static final int LIST_REF_X = 115;
    private static final int LIST_REF_Y = 75;
    private static final int ROW_REF_X = 200;
    private static final int ROW_REF_Y = 138;
    private static final int ROW_STEP = 35;

    /** Gebiete, deren Wegpunkt in diesem Lauf aktiviert wurde; Gebiet 1 von Anfang an. */
    public final Set activatedAreas = new HashSet<>();

    /**
     * openedCount rises only when the window opens in an area not yet in activatedAreas; completed
     * counts arrivals in REISE; failCount counts every abort.
     */
    public int openedCount;
    public int completed;
    public int failCount;
    public String status = "";
    /** Grund des letzten AUS durch Abbruch, sonst null. */
    public String failReason;

    private State state = State.AUS;
    /**
     * Set only by setState; the 30 s limit is measured from here, and FENSTER and REISE switch
     * between each other without setState, so they share one budget.
     */
    private long stateStart;
    private long lastClickTime;
    private long windowOpenTime;
    /**
     * Reset by setState only, so row taps accumulate across FENSTER and REISE.
     */
    private int tries;
    private int targetArea = -1;
    private int currentArea = -1;
    public int waypointRow = -1;

    /**
     * Area 1 counts as activated from the start, so a row tap for it never gets the not-activated
     * note.
     */
    public WaypointHandler() {
        activatedAreas.add(1);
    }

    public boolean isActive() { return state != State.AUS; }

    /**
     * Stops without counting a failure and keeps status and failReason; the next beginOpening
     * resets the rest through setState.
     */
    public void reset() { state = State.AUS; }

    /** Akt (0-4) zu einer Gebiets-Id, -1 außerhalb der Bereiche. */
    public static int actForArea(int areaId) {
        // Ranges: 1–39 act 0, 40–74 act 1, 75–102 act 2, 103–108 act 3, 109–136 act 4; for
        // example, 101 gives 2.
        if (areaId <= 0) return -1;
        if (areaId < 40)  return 0;
        if (areaId < 75)  return 1;
        if (areaId < 103) return 2;
        if (areaId < 109) return 3;
        if (areaId < 137) return 4;
        return -1;
    }

    /** Wegpunktfenster offen? Bit 20 der Fensterflags (Hexstring). */
    static boolean isWindowOpen(SaveState save) {
        try {
            // Reads the flags as unsigned hex, so "100000" (0x100000) has bit 20 set; text that is
            // not valid hex gives false instead of an exception.
            return (Long.parseUnsignedLong(save.windowFlags, 16) >>> 20 & 1L) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Klickfläche [x, y, Breite, Höhe]; die Position ist auf 800x600 bezogen und wird zentriert verschoben. */
    static int[] windowBounds(int refX, int refY, SaveState save) {
        // A screen of 1280x720 shifts a point by (240, 60); zero or negative sizes fall back to
        // 800x600 and no shift.
        int w = save.gridWidth > 0 ? save.gridWidth : 800;
        int h = save.gridHeight > 0 ? save.gridHeight : 600;
        return new int[] { refX + (w - 800) / 2, refY + (h - 600) / 2, w, h };
    }

    /**
     * Ein Schritt des Ablaufs: Wegpunkt nehmen (OEFFNEN), Akt-Reiter und
     * Zeile tippen (FENSTER), auf den Gebietswechsel warten (REISE) oder das
     * Fenster im Zielgebiet schließen (SCHLIESSEN). Nach 30 s in einem
     * Zustand wird abgebrochen.
     */
    public Navigator.MoveCommand tick(SaveState save, long now) {
        Navigator.MoveCommand cmd = new Navigator.MoveCommand();
        cmd.label = "Wegpunkt: " + state;
        // Checked before the switch, so any non-idle state ends after 30 s even while it is
        // waiting between taps.
        if (state != State.AUS && now - stateStart > 30_000L)
            return abort(cmd, "Zeit um bei " + state, now);
        switch (state) {
            case OEFFNEN: {
                if (isWindowOpen(save)) {
                    // Opening the window activates the waypoint of the area you are in, so it is
                    // recorded even when you travel elsewhere.
                    if (activatedAreas.add(save.areaId)) openedCount++;
                    return returnWithState(cmd,
                        targetArea == save.areaId ? State.SCHLIESSEN : State.FENSTER, now,
                        "Fenster offen, Wegpunkt Gebiet " + save.areaId + " aktiv");
                }
                // lastClickTime is 0 after setState, so the first tap happens at once, then every
                // 2.5 s; the fourth due tap aborts instead.
                if (now - lastClickTime > 2_500L) {
                    if (save.panelOpen)
                        return abort(cmd, "anderes Fenster offen (Fenster " + save.windowFlags
                                + "), kein Wegpunktfenster", now);
                    if (tries >= 3)
                        return abort(cmd, "Wegpunkt öffnet sich nicht", now);
                    tries++;
                    lastClickTime = now;
                    cmd.tapKey = "interact";
                    cmd.label = "Wegpunkt: Nehmen (Versuch " + tries + ")";
                }
                return cmd;
            }
            case FENSTER: {
                int row = indexInAct(targetArea);
                if (row < 0)
                    return abort(cmd, "Gebiet " + targetArea + " hat keinen Wegpunkt", now);
                if (!isWindowOpen(save))
                    return abort(cmd, "Wegpunktfenster zu vor dem Tipp auf die Zeile", now);
                int act = actForArea(targetArea);
                // Beim ersten Durchlauf erst den Akt-Reiter tippen.
                if (windowOpenTime == 0) {
                    windowOpenTime = now;
                    // The act tab moves 63 per act, so act index 2 is touched at x 115 + 126 =
                    // 241, then centered.
                    cmd.spot = windowBounds(LIST_REF_X + act * 63, LIST_REF_Y, save);
                    cmd.label = "Wegpunkt: Reiter Akt " + (act + 1);
                    status = "Wegpunkt: Reiter Akt " + (act + 1) + " angetippt";
                    return cmd;
                }
                // Leaves 600 ms after the tab tap before the row is tapped.
                if (windowOpenTime > 0 && now - windowOpenTime < 600L) return cmd;
                tries++;
                lastClickTime = now;
                cmd.spot = windowBounds(ROW_REF_X, ROW_REF_Y + row * ROW_STEP, save);
                cmd.label = "Wegpunkt: Zeile " + row + " (Gebiet " + targetArea
                        + ", Tipp " + tries + ")";
                // Set directly, so tries and stateStart carry into REISE.
                state = State.REISE;
                status = "Wegpunkt: Zeile " + row + " angetippt"
                        + (activatedAreas.contains(targetArea) ? "" : " (in diesem Lauf nicht aktiviert)");
                return cmd;
            }
            case REISE:
                if (save.areaId == targetArea) {
                    completed++;
                    state = State.AUS;
                    status = "Wegpunkt: Reise " + currentArea + " → " + targetArea
                            + " fertig (" + completed + ")";
                    return cmd;
                }
                // Any other positive area than start or target counts as a wrong trip; ids of 0 or
                // less are not treated as a change.
                if (save.areaId > 0 && save.areaId != currentArea)
                    return abort(cmd, "Reise nach Gebiet " + save.areaId + " statt " + targetArea
                            + " (Akt " + (actForArea(targetArea) + 1) + " noch nicht erreicht?)", now);
                // After 4 s without arrival and with the window open: tap 1 leaves tries at 1, so
                // the flow goes back to FENSTER and taps the row again; after tap 2 it aborts.
                if (now - lastClickTime > 4_000L) {
                    if (!isWindowOpen(save))
                        return abort(cmd, "Zeile ohne Reise, Fenster zu (Gebiet "
                                + targetArea + " nicht aktiv?)", now);
                    if (tries >= 2)
                        return abort(cmd, "Zeile ohne Reise nach 2 Tipps", now);
                    // windowOpenTime is still set, so the act tab is skipped and the row is tapped
                    // on the next tick.
                    state = State.FENSTER; // nochmal tippen
                }
                return cmd;
            case SCHLIESSEN:
                if (!isWindowOpen(save)) {
                    state = State.AUS;
                    status = "Wegpunkt Gebiet " + save.areaId + " aktiviert, Fenster zu";
                    return cmd;
                }
                // Sends escape every 1.5 s, the first at once; the seventh due tap aborts.
                if (now - lastClickTime > 1_500L) {
                    if (++tries > 6)
                        return abort(cmd, "Fenster geht nicht zu", now);
                    lastClickTime = now;
                    cmd.tapKey = "menu_esc";
                    cmd.label = "Wegpunkt: Fenster schließen";
                }
                return cmd;
        }
        return cmd;
    }

    /** Startet die Reise per Wegpunkt aus dem aktuellen Gebiet nach areaId. */
    public void beginOpening(SaveState save, int areaId, long now) {
        targetArea = areaId;
        // Kept to detect arrival in an unexpected area and for the final status text.
        currentArea = save.areaId;
        failReason = null;
        setState(State.OEFFNEN, now, "Wegpunkt öffnen (Gebiet " + save.areaId + " → " + areaId + ")");
    }

    private Navigator.MoveCommand abort(Navigator.MoveCommand cmd, String reason, long now) {
        failReason = reason;
        failCount++;
        state = State.AUS;
        status = "Wegpunkt abgebrochen: " + reason;
        return cmd;
    }

    /**
     * Resetting lastClickTime and windowOpenTime to 0 makes the next state tap at once and makes
     * FENSTER start with the act tab.
     */
    private void setState(State s, long now, String newStatus) {
        state = s;
        stateStart = now;
        tries = 0;
        lastClickTime = 0;
        windowOpenTime = 0;
        status = "Wegpunkt: " + newStatus;
    }

    private Navigator.MoveCommand returnWithState(Navigator.MoveCommand cmd, State s, long now,
                                                  String newStatus) {
        setState(s, now, newStatus);
        return cmd;
    }

    /**
     * Row of the area within its act, such as 57 giving act 1, index 3; -1 when the act holds no
     * such id.
     */
    static int indexInAct(int areaId) {
        int act = actForArea(areaId);
        if (act < 0) return -1;
        for (int i = 0; i < actAreaIds[act].length; i++)
            if (actAreaIds[act][i] == areaId) return i;
        return -1;
    }

    /** Findet die Gebiets-Id zu einem Namen oder Namensanfang (ignoriert
     *  Apostrophe). Akzeptiert auch eine direkte Id. -1 wenn nicht gefunden
     *  oder nicht eindeutig. */
    public static int findAreaId(String query) {
        // Numbers must be waypoint areas. An exact name wins at once, like "the ancients way"
        // giving 118. Otherwise exactly one prefix match is required: "jail" gives 32, but
        // "kurast" matches two names and gives -1.
        String q = query.trim().toLowerCase(java.util.Locale.ROOT).replace("'", "");
        try {
            int id = Integer.parseInt(q);
            return isWaypointArea(id) ? id : -1;
        } catch (NumberFormatException ignored) { }
        int fuzzy = -1, fuzzyCount = 0;
        for (int act = 0; act < actAreaIds.length; act++)
            for (int i = 0; i < actAreaIds[act].length; i++) {
                String name = areaNames[act][i].toLowerCase(java.util.Locale.ROOT).replace("'", "");
                if (name.equals(q)) return actAreaIds[act][i];
                if (!q.isEmpty() && name.startsWith(q)) { fuzzy = actAreaIds[act][i]; fuzzyCount++; }
            }
        return fuzzyCount == 1 ? fuzzy : -1;
    }

    public static boolean isWaypointArea(int areaId) { return indexInAct(areaId) >= 0; }

    /** Nächstes Objekt vom Typ 3 innerhalb von 55% der Fensterhöhe, sonst null. */
    public static SaveState.Unit findNearestTarget(SaveState save) {
        // At height 600 the range is 330; when distances are equal, the object found first is
        // kept.
        double range = (save.gridHeight > 0 ? save.gridHeight : 600) * 0.55d;
        SaveState.Unit best = null;
        for (SaveState.Unit u : save.objects) {
            if (u.type != 3) continue;
            if (save.scaledDistance(u) > range) continue;
            if (best == null || save.scaledDistance(u) < save.scaledDistance(best)) best = u;
        }
        return best;
    }

    /** Textliste aller Wegpunkt-Gebiete, Akt für Akt mit Nummern und Namen. */
    public static String describeAreas() {
        // One line per act, for example "Akt 4: 103 Pandemonium Fortress, 106 City of the Damned,
        // 107 River of Flame".
        StringBuilder sb = new StringBuilder();
        for (int act = 0; act < actAreaIds.length; act++) {
            sb.append("Akt ").append(act + 1).append(':');
            for (int i = 0; i < actAreaIds[act].length; i++)
                sb.append(i == 0 ? " " : ", ").append(actAreaIds[act][i])
                        .append(' ').append(areaNames[act][i]);
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * AUS is the idle state; isActive and the 30 s limit test against it.
     */
    public enum State { AUS, OEFFNEN, FENSTER, REISE, SCHLIESSEN }
}
