/*
 * Drives one quest through clearing an area, walking to the target and handing in, with a
 * QuestTracker state machine deciding each next action. Each tick, process calls step, which
 * checks the listener's current target and the death state, records monster positions, then
 * switches combat on or off, sets the navigator's level or starts the town walk. Combat steps only
 * when step returned true. The quest word arrives separately through onQuestWordUpdate and counts
 * as current for 15 seconds. handleStatus takes the end reports of area clearing and feeds them
 * back to the tracker, and two quest-log handlers press the quest menu open and closed before
 * hand-in and after completion.
 */
package app.assist;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Führt ein Quest aus: Gebiet leeren, hingehen und abgeben, gesteuert über den
 * {@link QuestTracker}.
 */
public final class QuestController {

    /**
     * Was der Quester vom Rest der App braucht.
     */
    public interface QuestListener {

        /** Ist das Ziel erreichbar? */
        boolean isReachable(SaveState.Profile target);

        /** Versuch am Ziel vormerken. */
        void markAttempt(SaveState.Profile target, SaveState.ControlSettings controls);

        /** Ziel, auf das der Angriff gerade liegt. */
        SaveState.Profile currentTarget();

        /** Monster, auf die nicht mehr geschossen wird. */
        Set<Long> blockedSpots();

        /** Quest beenden, Overlay schließen. */
        void close();

        /** Log-Eintrag mit Kategorie. */
        void log(String category, String detail);
    }

    private final Navigator mover;
    private final SkillCaster hud;
    private final TownWalker character;
    private final ZoneFarmer combat;
    private final QuestListener listener;

    public final QuestTracker questState;

    public QuestController(QuestDefinition def, int level, Navigator mover, SkillCaster hud,
                           TownWalker character, ZoneFarmer combat, QuestListener listener) {
        this.mover = mover;
        this.hud = hud;
        this.character = character;
        this.combat = combat;
        this.listener = listener;
        // The tracker is built from the definition and level; the following lines set helper
        // flags, allowing tips only when more than one death is allowed.
        this.questState = new QuestTracker(def, level);
        mover.covering = false;
        hud.dialogs.allowTips = questState.maxDeaths > 1;
        hud.dialogs.allowPause = true;
        hud.dialogs.allowClose = true;
        character.returnToChest = false;
    }

    private void log(String category, String detail) {
        listener.log(category, detail);
    }

    private void say(String text) {
        hud.release(text);
    }

    public final Set<QuestDefinition> completedQuests = new HashSet<>();

    /**
     * The noRewardCount value at which the coverage grid was last cleared, so each new return to
     * the area clears it exactly once.
     */
    private int lastCoverIndex;
    /**
     * Last interaction point per monster id seen in the quest's own area; entries are only added
     * or overwritten, and searchMissing reads them to reopen grid blocks.
     */
    private final Map<Long, double[]> monsterSpots = new HashMap<>();
    /**
     * Starts at Long.MIN_VALUE so the first snapshot's timestamp always differs and is processed.
     */
    private long lastWordStamp = Long.MIN_VALUE;
    public volatile int questWord = -1;
    private volatile long lastWordTime;
    /**
     * Incremented only when a snapshot is all zeros, because the && stops before it otherwise; so
     * only the very first all-zero snapshot is skipped.
     */
    private int wordChangeCount;

    /**
     * The word counts as current for 15000 ms after its last update: with lastWordTime 10000, now
     * 25000 returns the word and 25001 returns -1.
     */
    public int currentQuestWord(long now) {
        return now - lastWordTime <= 15000 ? questWord : -1;
    }

    public void updateQuestWord(int[] shared, long timeMs) {
        // A null array never counts as all zeros; an empty array does, and is then skipped by the
        // length check below.
        boolean allZero = shared != null;
        for (int i = 0; shared != null && i < shared.length && allZero; i++) {
            if (shared[i] != 0) allZero = false;
        }
        // Das erste reine Null-Wort wird übergangen.
        boolean firstMessageAllZeros = allZero && wordChangeCount++ == 0;

        QuestDefinition def = questState.target;
        // If wordIndex lies outside the array, neither the word nor its timestamp changes, so the
        // word goes stale after 15 s.
        if (!firstMessageAllZeros && shared != null && shared.length > def.wordIndex) {
            int word = shared[def.wordIndex];
            if (word != questWord) {
                log("quest", "Quest-Wort " + def.wordName + " " + Integer.toHexString(word));
            }
            questWord = word;
            lastWordTime = timeMs;
        }
    }

    /**
     * True in the hand-in phase, while the pre-hand-in log is between opening and closing, and
     * after completion until the reward log has finished.
     */
    public boolean needsHandIn() {
        QuestTracker.Phase ph = questState.getPhase();
        return ph == QuestTracker.Phase.ABGEBEN || rewardMenu.isOpening()
                || (ph == QuestTracker.Phase.FERTIG
                && questState.outcome == QuestTracker.Outcome.ABGESCHLOSSEN && !rewardLog.isDone());
    }

    /** Quest-Log nach dem Abschluss. */
    private final QuestLogHandler rewardLog = new QuestLogHandler("Belohnung ins Quest-Wort");

    /** Quest-Log vor der Abgabe. */
    private QuestLogHandler rewardMenu = new QuestLogHandler("vor der Abgabe: schon belohnt?");

    /** Bewegung: im Stadtgang vom TownWalker, sonst vom Navigator. */
    public Navigator.MoveCommand nextMove(SaveState save, SaveState.Room input, SaveState.Profile target, long now) {
        return character.isActive() ? character.step(save, target, now) : mover.nextMove(save, input, now);
    }

    /**
     * Ein Schritt des Questers; false heißt, in diesem Tick nichts weiter tun.
     */
    boolean step(SaveState save, SaveState.ControlSettings controls, long now) {
        // A target counts as fresh when its sample is under 3000 ms old; a fresh but unreachable
        // target is marked and the tick ends there.
        SaveState.Profile target = listener.currentTarget();
        boolean lastTargetFresh = target != null && now - target.timeMs < 3000;
        if (lastTargetFresh && !listener.isReachable(target)) {
            listener.markAttempt(target, controls);
            return false;
        }
        // Read once, so every decision in this tick sees the same word, or -1 when it is stale.
        int qw = currentQuestWord(now);
        QuestTracker.Action act = questState.setDead(save.isDead(), now);
        if (act == QuestTracker.Action.ENDE) return finishQuest(save, controls, now);

        // On death, combat is switched off and true is returned; since combat is then inactive,
        // process does nothing further this tick.
        if (act == QuestTracker.Action.TOT) {
            if (combat.active) combat.deactivate();
            logLocation(save);
            return true;
        }

        // Monster positions and the last-search time are only refreshed in the quest's own area
        // with a known world position; any living monster counts as a search hit.
        int areaId = questState.target.firstWordId();
        if (save.areaId == areaId && save.hasWorldPos()) {
            List<SaveState.Unit> alive = save.aliveMonsters();
            for (SaveState.Unit unit : alive) {
                monsterSpots.put(unit.id, Navigator.interactionPoint(save, unit));
            }
            if (!alive.isEmpty()) questState.setLastSearch(now);
        }

        // No new action is chosen while combat is retreating.
        if (combat.active && combat.isRetreating()) return true;

        if (character.isActive()) handleReward(target, lastTargetFresh, qw, now);

        // -1 tells the tracker that no fresh target level is known.
        int targetLevel = lastTargetFresh ? target.level : -1;
        QuestTracker.Action selectedAct = questState.nextAction(save.areaId, targetLevel, qw, now);
        logLocation(save);
        switch (selectedAct) {
            case WARTEN:
                say("Quest " + questState.target.number + ": wartet auf die Figur");
                return false;
            case ENDE:
                return finishQuest(save, controls, now);
            case LEEREN:
                if (!combat.active) combat.activate();
                // When noRewardCount has risen past lastCoverIndex and the grid belongs to the
                // quest area, the grid is cleared so the area is covered again from scratch.
                if (questState.noRewardCount > lastCoverIndex
                        && save.areaId == areaId
                        && mover.gridForCurrentArea() != null
                        && mover.gridForCurrentArea().areaId == areaId) {
                    lastCoverIndex = questState.noRewardCount;
                    mover.gridForCurrentArea().clear();
                    log("quest", "neue Abdeckung (" + questState.target.wordName + ", Rückkehr " + questState.noRewardCount + ")");
                }
                return true;
            case HINGEHEN:
                if (combat.active) combat.deactivate();
                mover.levelId = questState.currentTargetArea();
                return true;
            default:
                if (combat.active) combat.deactivate();
                // An abort reason from the town walk is consumed exactly once by setting it to
                // null; if the tracker then holds a final message, the quest ends.
                if (!character.isActive() && character.abortReason != null) {
                    String reason = character.abortReason;
                    character.abortReason = null;
                    questState.onPortalFailed(reason, now);
                    logLocation(save);
                    if (questState.lastMessage != null) return finishQuest(save, controls, now);
                    return true;
                }
                if (!character.isActive() && questState.getPhase() == QuestTracker.Phase.ABGEBEN) {
                    // The pre-hand-in log runs only when the quest word is current with bit 1 set
                    // and bit 0 clear; while advance returns true the tick stops, and afterwards
                    // the reward flags are reset and the town walk starts.
                    if (!rewardMenu.isDone() && qw >= 0
                            && (qw & (1 << 1)) != 0 && (qw & 1) == 0) {
                        if (rewardMenu.advance(save, controls, now)) return false;
                    }
                    rewardDone = false;
                    rewardDeadline = 0;
                    character.start(now);
                }
                return true;
        }
    }

    /**
     * rewardDone marks that the before-visit points were recorded; rewardDeadline is when the
     * after-visit points may be read, 0 meaning unset.
     */
    private boolean rewardDone;
    private long rewardDeadline;

    /**
     * Records the target's pointsB when the walker reaches REDEN, then reports the visit once the
     * walker has moved on for 1500 ms and a target sample from within that window exists. Example:
     * first walking tick at 5000 sets the deadline to 6500; at 6600 a sample from 5200 is fresh
     * and not older than 5000, so the visit is reported.
     */
    private void handleReward(SaveState.Profile target, boolean targetFresh, int qw,
                              long now) {
        if (questState.getPhase() != QuestTracker.Phase.ABGEBEN) return;
        TownWalker.State state = character.getState();
        if (state == TownWalker.State.REDEN && !rewardDone && targetFresh) {
            rewardDone = true;
            questState.setLootLevel(target.pointsB);
            log("quest", "vor " + questState.target.targetName
                    + ": Fertigkeitspunkte " + target.pointsB
                    + ", Quest-Wort " + Integer.toHexString(qw));
        }
        boolean walked = state == TownWalker.State.ZUR_TRUHE
                || state == TownWalker.State.TRUHE
                || state == TownWalker.State.ZUM_PORTAL
                || state == TownWalker.State.ZURUECK;
        if (rewardDone && walked) {
            if (rewardDeadline == 0) rewardDeadline = now + 1500;
            if (now >= rewardDeadline && targetFresh
                    && target.timeMs >= rewardDeadline - 1500) {
                rewardDone = false;
                rewardDeadline = 0;
                log("quest", "nach " + questState.target.targetName
                        + ": Fertigkeitspunkte " + target.pointsB
                        + ", Quest-Wort " + Integer.toHexString(qw));
                questState.onTargetVisited(target.pointsB, qw, now);
                // If the tracker still wants a hand-in, the walker stops and a fresh handler makes
                // the next step run the quest log again before restarting the walk.
                if (questState.getPhase() == QuestTracker.Phase.ABGEBEN) {
                    character.stop();
                    rewardMenu = new QuestLogHandler("nach " + questState.target.targetName + ": Belohnung im Quest-Wort?");
                }
            }
        }
    }

    /**
     * Always returns false; while the reward log of a completed quest is still working, it returns
     * before stopping the walker or closing.
     */
    private boolean finishQuest(SaveState save, SaveState.ControlSettings controls, long now) {
        if (checkCompleted(save, controls, now)) return false;
        character.stop();
        hud.reset();
        log("ende", "Quest " + questState.target.number + ": " + questState.lastMessage);
        listener.close();
        return false;
    }

    /**
     * Only a completed quest is added to the set, where a duplicate add has no effect; the result
     * is whether the reward log still needs ticks.
     */
    private boolean checkCompleted(SaveState save, SaveState.ControlSettings controls, long now) {
        if (questState.outcome != QuestTracker.Outcome.ABGESCHLOSSEN) return false;
        completedQuests.add(questState.target);
        return rewardLog.advance(save, controls, now);
    }

    private String lastLocation = "";

    /**
     * Logs only when the tracker status changes; the initial empty string means the first status
     * is always logged, and the status must not be null.
     */
    private void logLocation(SaveState save) {
        if (questState.status.equals(lastLocation)) return;
        lastLocation = questState.status;
        log("quest", lastLocation + (save.hasWorldPos() ? " · Lage " + save.worldX + "," + save.worldY : "")
                + " · Gebiet " + save.areaId);
    }

    /**
     * Reopens grid blocks within 15.0 of known, unblocked monster spots, but only if the current
     * grid belongs to the quest area; when nothing reopens, the tracker may finish the quest.
     */
    private void searchMissing(long now) {
        // Nur Monster-Orte, die nicht gesperrt sind.
        java.util.List<double[]> list = new ArrayList<>();
        for (java.util.Map.Entry<Long, double[]> e : monsterSpots.entrySet()) {
            if (!listener.blockedSpots().contains(e.getKey())) list.add(e.getValue());
        }
        ItemSlotGrid g = mover.gridForCurrentArea();
        int blocks = (g != null && g.areaId == questState.target.firstWordId()) ? g.markInRange(list, 15.0) : 0;
        log("quest", "Nachsuche " + questState.searches + ": " + blocks + " Blöcke wieder offen"
                + " (" + list.size() + " Monster-Orte)");
        if (blocks == 0) questState.finishIfNothingLeft(now);
    }

    /** Ist das Bit {@code bitIndex} im Hex-Wort gesetzt? */
    private static boolean isWordBitSet(SaveState save, int bitIndex) {
        try {
            long bits = Long.parseUnsignedLong(save.windowFlags, 16);
            return ((bits >>> bitIndex) & 1L) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Das Quest-Log abarbeiten: öffnen, dann schließen.
     */
    private final class QuestLogHandler {
        private final String label;
        private int step;
        private int attempts;
        private long stepStart;
        private long lastAttempt;
        private boolean closeSent;
        /**
         * Half of Long.MIN_VALUE lets the first key press through without the subtraction in the
         * 1500 ms check overflowing.
         */
        private long lastFrameSent = Long.MIN_VALUE / 2;

        QuestLogHandler(String label) {
            this.label = label;
        }

        boolean isDone() {
            return step >= 3;
        }

        boolean isOpening() {
            return step > 0 && step < 3;
        }

        boolean advance(SaveState save, SaveState.ControlSettings controls, long now) {
            if (step >= 3) return false;
            boolean open = isWordBitSet(save, 15);
            switch (step) {
                case 0:
                    // Outside town the log is skipped and counts as done.
                    if (!save.inTown) {
                        step = 3;
                        log("quest", "Quest-Log (" + label + "): nicht in der Stadt, ausgelassen");
                        return false;
                    }
                    // stepStart 0 marks the first call: the hud is reset once and both timers
                    // start; a retry from step 1 keeps stepStart, so it skips this.
                    if (stepStart == 0) {
                        hud.reset();
                        stepStart = now;
                        lastAttempt = now;
                    }
                    if (open) {
                        log("quest", "Quest-Log offen (" + label + ")");
                        step = 1;
                        // Backdating by 300 ms means step 1's settle wait is already over.
                        stepStart = now - 300;
                        return true;
                    }

                    // While another window blocks, a close key is sent at most every 1500 ms;
                    // after 7500 ms since stepStart the log is given up.
                    if ((save.npcNear && !open) || save.panelOpen) {
                        lastAttempt = now;
                        if (now - lastFrameSent >= 1500 && hud.handleKey("hidden0", "Fenster schließen vor dem Quest-Log", controls, now))
                            lastFrameSent = now;
                        if (now - stepStart < 7500) return true;
                        log("quest", "Quest-Log (" + label + "): ein Fenster bleibt offen (" + save.windowFlags + ")");
                        step = 3;
                        return false;
                    }
                    // Waits 600 ms after the last attempt or blocking window before pressing the
                    // menu key.
                    if (now - lastAttempt < 600) return true;

                    if (hud.handleKey("menu_quests", "Quest-Log öffnen (" + label + ")", controls, now)) {
                        attempts++;
                        step = 1;
                        stepStart = now;
                        return true;
                    }
                    // A failed press is retried until 3100 ms have passed since the last attempt.
                    if (now - lastAttempt < 3100) return true;
                    log("quest", "Quest-Log: Knopf nicht erreichbar");
                    step = 3;
                    return false;
                case 1:
                    // attempts counts successful opening presses, so the log gets at most two
                    // presses: after the first, one retry from step 0; after the second, it gives
                    // up.
                    if (!open) {
                        if (now - stepStart < 2500) return true;
                        if (attempts < 2) {
                            log("quest", "Quest-Log ging nicht auf: noch einmal");
                            step = 0;
                            lastAttempt = now;
                            return true;
                        }
                        log("quest", "Quest-Log ging nicht auf");
                        step = 3;
                        return false;
                    }
                    // After 300 ms open, the same menu key is pressed again to close the log.
                    if (now - stepStart < 300) return true;
                    if (hud.handleKey("menu_quests", "Quest-Log schließen", controls, now)) {
                        log("quest", "Quest-Log offen");
                        step = 2;
                        stepStart = now;
                        return true;
                    }
                    if (now - stepStart < 2500) return true;
                    log("quest", "Quest-Log offen, Schließen-Knopf nicht erreichbar");

                    // Even if the close press never went through, step 2 follows, where an
                    // Esc-style key is tried.
                    step = 2;
                    stepStart = now;
                    return true;
                default:
                    if (open) {
                        // A single extra close key is sent once the log has stayed open for 1000
                        // ms; after 2500 ms the handler stops waiting either way.
                        if (!closeSent && now - stepStart >= 1000) {
                            if (hud.handleKey("hidden0", "Quest-Log schließen (Esc)", controls, now)) closeSent = true;
                        }
                        if (now - stepStart < 2500) return true;
                        log("quest", "Quest-Log blieb offen");
                    } else {
                        log("quest", "Quest-Log zu");
                    }
                    step = 3;
                    return false;
            }
        }
    }

    /**
     * Meldung vom Leeren auswerten; true heißt, das Leeren läuft weiter.
     */
    public boolean handleStatus(String status) {
        // Window, pause and low-life reports keep clearing running; low-life reports are logged at
        // most once every 10 s.
        if (status.startsWith("Fenster offen") || status.startsWith("Pause")) {
            hud.reset();
            return true;
        }
        if (status.startsWith("Leben unter")) {
            long now = SystemClock.uptimeMillis();
            if (now - lastLogTime > 10_000) {
                lastLogTime = now;
                log("rueckzug", "Quest " + questState.target.number + ": " + status + ": weiter leeren");
            }
            return true;
        }
        hud.reset();
        int area = combat.zoneId;
        log("leeren", "beendet (Quest " + questState.target.number + "): " + status);
        // A retreat for the KAPUTT reason fails the whole quest instead of reporting the area.
        if (status.startsWith("Rückzug: " + TownVisit.describeExit(TownVisit.ExitReason.KAPUTT))) {
            combat.deactivate();
            questState.fail(status, SystemClock.uptimeMillis());
            return false;
        }
        combat.deactivate();

        long now = SystemClock.uptimeMillis();
        // Death reports are not passed as area results, since step handles death through setDead.
        if (!status.startsWith("tot")) {
            questState.onAreaReport(status, area, currentQuestWord(now), now);
        }
        // A pending search is consumed here, so it runs at most once per request.
        if (questState.consumeSearchPending()) searchMissing(now);
        return false;
    }

    /** Für die Zeitstempel der Rückzug-Meldungen. */
    private long lastLogTime;

    /**
     * Combat steps only when step returned true and combat is active; either one returning false
     * ends the tick with false.
     */
    public boolean process(SaveState save, SaveState.ControlSettings controls, long now) {
        if (!step(save, controls, now)) return false;
        if (combat.active && !combat.step(save, controls, now)) return false;
        return true;
    }

    public boolean isMoverBusy() {
        return combat.active && combat.isRetreating();
    }

    public boolean hasPendingDialog() {
        return character.isActive();
    }

    public void onQuestWordUpdate(int[] shared, long timeMs) {
        // Snapshots with a repeated timestamp are dropped, so one snapshot is never counted twice
        // toward the all-zero skip.
        if (shared == null || timeMs == lastWordStamp) return;
        lastWordStamp = timeMs;
        updateQuestWord(shared, timeMs);
    }
}
