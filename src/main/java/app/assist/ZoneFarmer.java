/*
 * Runs one area-clearing session, one frame per step call. Each call returns true only when normal
 * clearing may go on; otherwise it stops through Host.stopWith, starts a retreat, or waits. The
 * first call that has fresh room data binds the run to the current area. After that, the
 * retreating flag routes calls to stepRetreat, and the inCity flag, set by an IN_STADT result,
 * routes them to stepMoveOn until the WaypointRoute reports ANGEKOMMEN and zoneId resets so the
 * next area is bound. checkZoneEmpty ends a cleared area either with a revisit-and-move-on or with
 * a stop. activate and deactivate reset the shared flags and the navigator's covering flag.
 */
package app.assist;

public final class ZoneFarmer {

    private final Navigator state;
    private final SkillCaster actions;
    private final Host host;

    /**
     * Read only by checkZoneEmpty. step itself does not check it.
     */
    boolean active;
    /**
     * -1 means no area is bound. It is reset by activate, deactivate and arrival through the
     * waypoint route.
     */
    int zoneId = -1;

    // Routenindex beim Start des Leerens
    int pathState;
    /**
     * Read only for the run duration in the death log.
     */
    long startTime;

    // Beginn der Vorbereitung; ohne Gebietsdaten nach 15 s Abbruch
    private long idleSince;

    /**
     * Time room data last matched. More than 6000 ms without it stops the run. After a return from
     * a retreat it is set to the current time.
     */
    private long lastSeen;

    // Rueckzug, sobald das Leben (in %) darunter faellt
    public int lowHpThreshold = 25;

    /**
     * Counts each area that checkZoneEmpty found empty, whether or not the run then stops.
     */
    public int clearCount;
    /**
     * Limits the repair-retreat refusal log to once per 60000 ms.
     */
    private long lastRepairWarnTime;

    /**
     * Limits the potion-retreat refusal log to once per 60000 ms.
     */
    private long lastPotionWarnTime;

    // Stadtgang-Planer
    public final TownVisit retreatPlanner = new TownVisit();
    /**
     * Set when a retreat starts, and cleared by ZURUECK, IN_STADT or deactivate.
     */
    private boolean retreating;

    // nach dem Stadtgang per Wegpunkt unterwegs ins Nachbargebiet
    private boolean inCity;

    // Weiterziehen: nach dem Leeren per Wegpunkt in Nachbargebiet
    final WaypointRoute walker;

    // Bewegungsmessung
    final MoveTracker moveTracker = new MoveTracker();

    // zuletzt geloggter Stadtgang-Status
    private String lastStatus = "";

    /**
     * step and both sub-steps hand back stopWith's boolean return as their own result.
     */
    public interface Host {
        void log(String tag, String message);

        void setPaused(boolean paused);

        SaveState.Profile getRoute();

        TownWalker.OrderPicker getRetreatSettings();

        int getPortalCount();

        String getZoneName(int zoneId);

        long getSpawnTime();

        SaveState.Room getLastMove();

        int getRouteIndex();

        long getTime();

        boolean showStatus(String s);

        boolean stopWith(String reason, boolean normalEnd, SaveState.ControlSettings ctl);

        /**
         * Without an override there is no walker, so checkZoneEmpty always stops when an area is
         * empty.
         */
        default WaypointRoute getWalker() {
            return null;
        }
    }

    public ZoneFarmer(Navigator state, SkillCaster actions, Host host) {
        this.state = state;
        this.actions = actions;
        this.host = host;

        // itemStates is wired only when a picker exists, and the full-inventory retreat in step
        // depends on it being non-null.
        retreatPlanner.supplies.orderPicker = host.getRetreatSettings();

        if (retreatPlanner.supplies.orderPicker != null) {
            retreatPlanner.supplies.itemStates = state.pickups;
        }

        // The walker is fetched once here; later host changes are not seen.
        this.walker = host.getWalker();
    }

    private void log(String tag, String message) {
        host.log(tag, message);
    }

    private void showStatus(String text) {
        // Status text goes to the skill caster. host.showStatus is used separately, for planner
        // commands.
        actions.release(text);
    }

    // Ein Schritt des Rueckzugs (Stadtgang)
    private boolean stepRetreat(SaveState save, SaveState.ControlSettings controls, long now) {

        // Death, pause and window checks run before the planner update, so a stop never follows a
        // planner step in the same frame.
        if (save.isDead()) {
            log("tod", "Tod im Rückzug · Schritt " + retreatPlanner.supplies.getState());
            return host.stopWith("tot (Rückzug)", false, controls);
        }
        if (controls.pauseRequested || save.paused) {
            return host.stopWith("Pause (Rückzug)", false, controls);
        }
        // Offenes Fenster ist ein Hindernis, ausser waehrend isTraveling
        if ((save.panelOpen || save.npcNear) && !retreatPlanner.isTraveling()) {
            return host.stopWith("Fenster offen (Rückzug)", false, controls);
        }

        TownVisit.VisitResult result = retreatPlanner.update(save, now);

        // Logs only when the label changes. lastStatus starts empty, so the first non-empty label
        // is always logged.
        if (!retreatPlanner.supplies.stateLabel.equals(lastStatus)) {
            lastStatus = retreatPlanner.supplies.stateLabel;
            log("stadtgang", lastStatus + (save.hasWorldPos() ? " · Lage " + save.worldX + "," + save.worldY : ""));
        }

        switch (result) {
            // ENDE_DRAUSSEN reports a normal end to stopWith, and ENDE_STADT does not. Results not
            // listed here fall through to drive the actions below.
            case ENDE_DRAUSSEN:
                return host.stopWith("Rückzug: " + retreatPlanner.getDetails(), true, controls);
            case ENDE_STADT:
                return host.stopWith("Rückzug: " + retreatPlanner.getDetails(), false, controls);
            case ZURUECK:
                retreating = false;
                actions.dialogs.windowOpen = false;
                // Zeit des Stadtgangs nicht als fehlende Gebietsdaten werten
                lastSeen = now;
                log("rueckzug", "Rückzug " + retreatPlanner.getStepCount()
                        + " fertig, Leben " + save.lifePct + " %"
                        + (save.hasWorldPos() ? " · Lage " + save.worldX + "," + save.worldY : ""));
                // Returns false for this frame. With retreating cleared, the next step call
                // resumes clearing in the same area.
                return false;
            case IN_STADT:
                retreating = false;
                inCity = true;
                state.covering = false;
                // The route starts from the bound area, and the next step call goes straight to
                // stepMoveOn.
                walker.startRoute(zoneId);
                log("weiter", "Stadtgang fertig, per Wegpunkt weiter von Gebiet " + zoneId);
                return false;
        }

        // Refreshed every frame, so windowOpen follows the planner's traveling state.
        actions.dialogs.windowOpen = retreatPlanner.isTraveling();

        // When the state handler declines, no movement is issued this frame.
        if (!actions.handleState(save, controls, now, host.getTime())) return false;

        Navigator.MoveCommand move = retreatPlanner.stepPortal(save, host.getRoute(), now);
        if (move.command != null) {
            // The host's answer is written into the command before actions.update consumes it.
            move.orderAccepted = host.showStatus(move.command);
            log("auftrag", move.command + (move.orderAccepted ? "" : ": nicht möglich"));
        }
        actions.update(move, controls, now);

        return false;
    }

    // Ein Schritt des Weiterziehens per Wegpunkt
    private boolean stepMoveOn(SaveState save, SaveState.ControlSettings controls, long now) {
        // Same guard order as the retreat: death, then pause, then windows.
        if (save.isDead()) return host.stopWith("tot (Weiterziehen)", false, controls);
        if (controls.pauseRequested || save.paused) return host.stopWith("Pause (Weiterziehen)", false, controls);

        // Offenes Fenster ist ein Hindernis, ausser dem erwarteten Wegpunkt-Fenster waehrend der Route
        if (save.npcNear || (save.panelOpen && !(walker.isRunning() && WaypointHandler.isWindowOpen(save)))) {
            return host.stopWith("Fenster offen (Weiterziehen)", false, controls);
        }

        actions.dialogs.windowOpen = walker.isRunning();

        if (!actions.handleState(save, controls, now, host.getTime())) return false;

        // The status is compared before and after the tick, so each change is logged once.
        final String prevStatus = walker.status;
        Navigator.MoveCommand move = walker.tick(save, host.getLastMove(), host.getRoute(), state, now);
        if (!walker.status.equals(prevStatus)) {
            log("weiter", walker.status + (save.hasWorldPos() ? " · Lage " + save.worldX + "," + save.worldY : ""));
        }

        switch (walker.state) {
            // A failed route restores covering and stops with the walker's reason.
            case ENDE:
                state.covering = true;
                return host.stopWith("Weiterziehen: " + walker.failReason, false, controls);
            case ANGEKOMMEN:
                // Clearing zoneId and idleSince makes the next step call bind the new area, with a
                // fresh 15 s preparation timeout.
                inCity = false;
                actions.dialogs.windowOpen = false;
                actions.reset();
                state.covering = true;
                zoneId = -1;
                idleSince = 0;
                return false;
        }

        // When the walker gives no move, the navigator's own next move is used.
        if (move == null) move = state.nextMove(save, host.getLastMove(), now);
        actions.update(move, controls, now);

        return false;
    }

    public boolean isRetreating() {
        return retreating;
    }

    // Prueft, ob das Gebiet leer ist; dann Stadtgang mit Weiterziehen oder Ende.
    public boolean checkZoneEmpty(SaveState save, boolean toggleAllowed, SaveState.ControlSettings controls, long now) {
        // Returns true only when it acted, by starting a revisit or stopping. Guarded cases return
        // false.
        if (!active) return false;
        if (toggleAllowed) return false;
        if (retreating || inCity) return false;
        if (!state.isCleared(now)) return false;

        log("leeren", "Gebiet leer: " + state.coverageSummary(now));
        clearCount++;

        // Limits are checked only when both a walker and a save are present. checkZoneEmptyDefault
        // passes no save, so it always ends in a stop.
        TownVisit.ExitReason exit = walker != null && save != null
                ? retreatPlanner.checkLimits(save, host.getPortalCount(), now) : null;
        // The ZU_OFT exit reason still allows the revisit. Any other exit reason skips it, is
        // logged, and leads to a stop.
        if (walker != null && save != null && (exit == null || exit == TownVisit.ExitReason.ZU_OFT)) {
            actions.reset();
            retreatPlanner.beginRevisit(save, now);
            retreating = true;
            log("weiter", "Gebiet " + save.areaId + " leer: Stadtgang, dann per Wegpunkt weiter, Portale " + host.getPortalCount());
            return true;
        }
        if (walker != null && exit != null) {
            log("weiter", "kein Weiterziehen: " + TownVisit.describeExit(exit));
        }

        // The stopWith result is ignored, and the call always reports that it acted.
        host.stopWith("Gebiet leer", true, controls);
        return true;
    }

    public boolean checkZoneEmptyDefault(boolean toggleAllowed, SaveState.ControlSettings controls, long now) {
        return checkZoneEmpty(null, toggleAllowed, controls, now);
    }

    // Ein Schritt des Gebiet-Leerens
    boolean step(SaveState save, SaveState.ControlSettings controls, long now) {

        // The host is paused only during plain clearing, and unpaused while retreating or moving
        // on.
        host.setPaused(!retreating && !inCity);

        if (inCity) return stepMoveOn(save, controls, now);

        final SaveState.Room room = host.getLastMove();
        // Room data counts only if it belongs to the save's area, has ready == 2, and the spawn
        // time is at most 6000 ms old.
        boolean hasRoomData = room != null && room.areaId == save.areaId && room.ready == 2
                && now - host.getSpawnTime() <= 6000;

        // Start eines Runs, idle bereitet Gebietsdaten erst vor.
        if (zoneId < 0) {
            // The first unbound call stamps the wait start. Example: idleSince 1000 and now 16001
            // give 15001 > 15000, so the run stops.
            if (idleSince == 0) idleSince = now;
            if (save.inTown) {
                return host.stopWith("Idle nur außerhalb der Stadt", false, controls);
            }
            if (save.isDead()) {
                return host.stopWith("tot", false, controls);
            }
            if (!hasRoomData) {
                showStatus("Idle bereitet vor");
                return (now - idleSince > 15000) ? host.stopWith("keine Gebietsdaten (Vorbereitung)", false, controls) : false;
            }
            zoneId = save.areaId;
            state.levelId = zoneId;
            lastSeen = now;
            startTime = now;
            pathState = host.getRouteIndex();
            // The tracker restarts with state.wallHits as its start value.
            moveTracker.start(now, state.wallHits);
            log("leeren", "aktiv in Gebiet " + save.areaId + " " + host.getZoneName(save.areaId) + (save.hasWorldPos() ? " · Lage " + save.worldX + "," + save.worldY : ""));
        }

        if (retreating) {
            // Keeps the tracker's clock current and breaks its distance chain, so the town trip
            // adds neither active time nor path length.
            moveTracker.tick(now);   // Stadtgang-Zeit ist kein Lauf
            return stepRetreat(save, controls, now);
        }

        // These area checks come after the retreat branch, so being in town or in another area
        // during a retreat does not stop the run.
        if (save.areaId != zoneId) {
            return host.stopWith("Gebiet verlassen (" + host.getZoneName(save.areaId) + ")", false, controls);
        }
        if (save.inTown) {
            return host.stopWith("Stadt", false, controls);
        }
        if (save.isDead()) {
            log("tod", "Tod beim Gebiet leeren nach " + (now - startTime) / 1000 + " s · Lage " + save.worldX + "," + save.worldY);
            return host.stopWith("tot", false, controls);
        }
        if (controls.pauseRequested || save.paused) {
            return host.stopWith("Pause", false, controls);
        }
        // Offene Fenster sind ein Hindernis
        if (save.panelOpen || save.npcNear) {
            return host.stopWith("Fenster offen", false, controls);
        }
        // Example: lastSeen 10000 and now 16001 give 6001 > 6000, which stops the run. Below that,
        // the step ends at the status line at the end.
        if (hasRoomData) lastSeen = now;
        else if (now - lastSeen > 6000) {
            return host.stopWith("keine Gebietsdaten", false, controls);
        }

        // Leben unter der Schwelle: Rueckzug in die Stadt
        if (save.lifeMax > 0 && save.lifePct < lowHpThreshold) {
            final TownVisit.ExitReason exit = retreatPlanner.checkLimits(save, host.getPortalCount(), now);
            // Any limit reached turns low life into a stop that reports a normal end.
            if (exit != null) {
                return host.stopWith("Leben unter " + lowHpThreshold + " % (" + save.lifePct + " %), "
                        + TownVisit.describeExit(exit), true, controls);
            }
            actions.reset();
            retreatPlanner.begin(save, now);
            retreating = true;
            log("rueckzug", "Rückzug " + retreatPlanner.getStepCount()
                    + " bei Leben " + save.lifePct + " %, Portale " + host.getPortalCount()
                    + (save.hasWorldPos() ? " · Lage " + save.worldX + "," + save.worldY : ""));
            return false;
        }

        // Wenig Heiltraenke: Rueckzug zum Einkaufen
        if (TownVisit.canReturnByPortal(save, retreatPlanner.supplies.orderPicker != null)) {
            TownVisit.ExitReason exit = retreatPlanner.checkLimits(save, host.getPortalCount(), now);
            if (exit == null) {
                actions.reset();
                retreatPlanner.beginMarked(save, now);
                retreating = true;
                log("rueckzug", "Rückzug " + retreatPlanner.getStepCount()
                        + " zum Einkaufen (Heiltränke " + save.healBelt + " + " + save.healInventoryCount
                        + "), Portale " + host.getPortalCount()
                        + (save.hasWorldPos() ? " · Lage " + save.worldX + "," + save.worldY : ""));
                return false;
            }
            // When a limit blocks the potion retreat, clearing continues and only a rate-limited
            // log is written.
            if (now - lastPotionWarnTime > 60000) {
                lastPotionWarnTime = now;
                log("rueckzug", "wenig Heiltränke, kein Rückzug: " + TownVisit.describeExit(exit));
            }
        }

        // Because of && short-circuiting, checkLimits runs only when item tracking exists and
        // canRecall agrees.
        if (retreatPlanner.supplies.itemStates != null
                && retreatPlanner.canRecall(save, TownWalker.hasSellableItems(state.pickups, host.getRoute()), state.stashRules, now)
                && retreatPlanner.checkLimits(save, host.getPortalCount(), now) == null) {
            actions.reset();
            retreatPlanner.beginWithPortalFlag(save, now);
            retreating = true;
            log("rueckzug", "Rückzug " + retreatPlanner.getStepCount()
                    + " wegen vollem Inventar (" + save.freeCellCount() + " Zellen frei), Portale " + host.getPortalCount()
                    + (save.hasWorldPos() ? " · Lage " + save.worldX + "," + save.worldY : ""));
            return false;
        }

        // Teil kaputt: Rueckzug zum Reparieren
        if (TownVisit.isClearOfMonsters(save)) {
            TownVisit.ExitReason exit = retreatPlanner.checkLimits(save, host.getPortalCount(), now);
            if (exit == null) {
                actions.reset();
                retreatPlanner.begin(save, now);
                retreating = true;
                log("rueckzug", "Rückzug " + retreatPlanner.getStepCount()
                        + " zum Reparieren (Teil kaputt), Portale " + host.getPortalCount()
                        + (save.hasWorldPos() ? " · Lage " + save.worldX + "," + save.worldY : ""));
                return false;
            }
            if (now - lastRepairWarnTime > 60000) {
                lastRepairWarnTime = now;
                log("rueckzug", "Teil kaputt, kein Rückzug: " + TownVisit.describeExit(exit));
            }
        }

        // Nur Hinweis: der Idle-Modus haette hier beendet
        if (lowHpThreshold == 0 && save.lifeMax > 0 && save.lifePct < 25) {
            final boolean wouldStop = now - lastRepairHintTime > 10000;
            if (wouldStop) {
                lastRepairHintTime = now;
                log("rueckzug", "Leben " + save.lifePct + " %: der Idle-Modus hätte hier (unter 25 %) beendet");
            }
        }

        // Bewegungsmessung: aktive Zeit nur außerhalb der Reichweite
        moveTracker.update(now, state.isBusy(),
                save.hasWorldPos() ? save.worldX : Double.NaN,
                save.hasWorldPos() ? save.worldY : Double.NaN);

        // Room data is stale but still within the 6000 ms grace, so the frame is skipped without
        // stopping.
        if (!hasRoomData) {
            showStatus("keine Gebietsdaten");
            return false;
        }
        return true;
    }

    void activate() {
        // Unlike deactivate, this leaves retreating and inCity as they are.
        active = true;
        zoneId = -1;
        idleSince = 0;
        state.covering = true;
    }

    void deactivate() {
        // Clears every routing flag, so the next step call starts a fresh binding, and unpauses
        // the host.
        active = false;
        zoneId = -1;
        idleSince = 0;
        retreating = false;
        inCity = false;
        state.covering = false;
        host.setPaused(false);
    }

    /**
     * Read and written only by the low-life hint in step.
     */
    private long lastRepairHintTime;
}
