package app.assist;

import java.util.HashSet;
import java.util.Set;

/**
 * "weiterziehen": reist per Wegpunkt aus dem Startgebiet zum nächsten
 * Wegpunkt-Gebiet desselben Akts. Scheitert ein Ziel am Wegpunkt, wird das
 * nächste versucht.
 */
public final class WaypointRoute {

    /** Ziele je Akt in Reihenfolge, ohne die Stadt des Akts. */
    static final int[][] waypointAreaIds = {
            { 3, 4, 5,
                    6, 27,
                    29, 32, 35 },
            {48, 42, 57,
                    43, 44,
                    52, 74, 46 },
            {76, 77, 78,
                    79, 80,
                    81, 83, 101 },
            {106, 107},
            {111, 112, 113,
                    115, 123,
                    117, 118, 129 }
    };

    public enum Status { LAEUFT, ANGEKOMMEN, ENDE }
    /** Grund für ENDE. */
    public enum Outcome { KEIN_GEBIET, WEG }

    /**
     * The route owns this handler; its failCount tells whether a leg's waypoint step aborted.
     */
    public final WaypointHandler waypoint = new WaypointHandler();

    public Status state = Status.LAEUFT;
    public Outcome result;
    public String status = "";
    public String failReason = "";
    /** Ankünfte per Wegpunkt. */
    public int arrivals;
    /** Ziele, die am Wegpunkt scheiterten. */
    public int failures;

    private int startArea = -1;
    private int targetArea = -1;
    private Order navigator;
    /**
     * failCount at the start of the current leg, so only aborts in this leg count.
     */
    private int startFailCount;
    /** Startgebiet und gescheiterte Ziele; sie werden übersprungen. */
    private final Set visitedAreas = new HashSet<>();

    public boolean isRunning() { return state == Status.LAEUFT; }

    /** Nächstes Wegpunkt-Gebiet im Akt von areaId in Listenreihenfolge, das
     *  nicht areaId ist und nicht in visited liegt; -1 wenn keins. */
    public static int nextWaypointArea(int areaId, Set visited) {
        // Search starts after areaId and wraps. From 35 in act 1 it goes to 3.
        int act = WaypointHandler.actForArea(areaId);
        if (act < 0) return -1;
        int[] ids = waypointAreaIds[act];
        int start = -1;
        for (int i = 0; i < ids.length; i++)
            if (ids[i] == areaId) { start = i + 1; break; }
        // Towns and other ids start at the next larger listed id. From 1, that is 3; from 7, it is
        // 27; past the last id, it is the first entry.
        if (start < 0) {
            // Gebiet nicht in der Liste: beim Eintrag mit der kleinsten
            // größeren Id anfangen.
            int bestId = Integer.MAX_VALUE;
            for (int i = 0; i < ids.length; i++)
                if (ids[i] > areaId && ids[i] < bestId) { bestId = ids[i]; start = i; }
            if (start < 0) start = 0;
        }
        for (int j = 0; j < ids.length; j++) {
            int candidate = ids[(start + j) % ids.length];
            // visited may be null.
            if (candidate != areaId && (visited == null || !visited.contains(candidate)))
                return candidate;
        }
        return -1;
    }

    /** Beim ersten Aufruf eine Etappe ermitteln, dann delegieren. */
    public Navigator.MoveCommand tick(SaveState save, SaveState.Room room,
                                      SaveState.Profile profile, Navigator nav, long now) {
        if (state != Status.LAEUFT) return new Navigator.MoveCommand();
        if (navigator == null) {
            // Each leg starts from startArea and skips the start and failed targets. If target 3
            // failed, from area 1 the next is 4.
            targetArea = nextWaypointArea(startArea, visitedAreas);
            if (targetArea < 0)
                return finish(Outcome.KEIN_GEBIET,
                        "kein weiteres Gebiet mit Wegpunkt in Akt " + (WaypointHandler.actForArea(startArea) + 1), nav);
            navigator = Order.parseOrder("wegpunkt " + targetArea);
            startFailCount = waypoint.failCount;
            status = "per Wegpunkt nach Gebiet " + targetArea;
        }
        Navigator.MoveCommand cmd = navigator.step(save, room, profile, nav, waypoint, now);
        // Status null means the order is still running.
        if (navigator.status == null) {
            status = "nach Gebiet " + targetArea + ": "
                    + navigator.progressText.replaceAll(",? noch \\d+ Subtiles", "");
            return cmd;
        }
        // Arrival counts only when the area really is the target.
        if (navigator.status == Order.OrderStatus.ANGEKOMMEN && save.areaId == targetArea) {
            arrivals++;
            waypoint.reset();
            nav.setPlan(Double.NaN, 0, "", false);
            state = Status.ANGEKOMMEN;
            status = "per Wegpunkt in Gebiet " + targetArea;
            return new Navigator.MoveCommand();
        }
        // Der Wegpunkt ist in dieser Etappe abgebrochen: nächstes Gebiet versuchen.
        if (waypoint.failCount > startFailCount && !save.isDead()) {
            failures++;
            visitedAreas.add(targetArea);
            status = "Gebiet " + targetArea + " ging nicht ("
                    + navigator.statusMessage + "), das nächste";
            // The next tick picks a new target.
            navigator = null;
            return new Navigator.MoveCommand();
        }
        return finish(Outcome.WEG,
                "Weg zum Wegpunkt: " + navigator.status.label
                + (navigator.statusMessage.isEmpty() ? "" : " (" + navigator.statusMessage + ")"), nav);
    }

    public void startRoute(int areaId) {
        startArea = areaId;
        visitedAreas.clear();
        // The start area is never a target.
        visitedAreas.add(areaId);
        waypoint.reset();
        navigator = null;
        targetArea = -1;
        failReason = "";
        state = Status.LAEUFT;
        status = "weiter nach Gebiet " + areaId + " leer";
    }

    public int getTargetArea() { return targetArea; }

    /** Wegpunkt-Gebiete des Akts, die noch versucht werden können. */
    public int stepsLeft() {
        int act = WaypointHandler.actForArea(startArea);
        if (act < 0 || act >= waypointAreaIds.length) return 0;
        int n = 0;
        for (int id : waypointAreaIds[act]) if (!visitedAreas.contains(id)) n++;
        return n;
    }

    private Navigator.MoveCommand finish(Outcome outcome, String reason, Navigator nav) {
        result = outcome;
        failReason = reason;
        state = Status.ENDE;
        status = "Weiterziehen beendet: " + reason;
        // The navigator's plan is cleared on every end.
        nav.setPlan(Double.NaN, 0, "", false);
        return new Navigator.MoveCommand();
    }
}
