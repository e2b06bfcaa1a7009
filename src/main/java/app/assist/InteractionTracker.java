package app.assist;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Läuft ein Objekt an, tippt es an und wartet, bis es verschwindet.
 * Verschwindet es nach dem Tipp, gilt das als Erfolg; tut sich zu lange
 * nichts, zählt ein Fehlversuch, nach drei Fehlversuchen wird es gesperrt.
 * <p>Getippt wird erst, wenn {@link #isSafeToInteract} es erlaubt oder
 * das Anlaufen schon länger als fünf Sekunden dauert.
 */
public final class InteractionTracker {

    // ============================================================
    // Ergebnis
    // ============================================================

    public enum Status {
        /** Kein Ziel gesetzt. */
        AUS,
        /** Zum Ziel hinlaufen. */
        HIN,
        /** Getippt, Ergebnis steht noch aus. */
        GETIPPT,
        /** Nach dem Tipp verschwunden, also ausgelöst. */
        ERFOLG,
        /** Verschwunden, ohne dass getippt wurde. */
        WEG,
        /** Zu lange ohne Ergebnis, erneut versuchen ist möglich. */
        FEHLSCHLAG,
        /** Mehrfach fehlgeschlagen, gesperrt. */
        GESPERRT
    }

    // ============================================================
    // Sicherheit
    // ============================================================

    /**
     * Ob das Ziel im Radius liegt und kein Gegenstand, kein anderes Objekt
     * und kein Monster im Radius gleich nah oder näher ist.
     *
     * @param skipContainers {@code true}, wenn Objekte vom Typ 5 und 6 nicht
     *                       als Hindernis zählen
     */
    public static boolean isSafeToInteract(SaveState save, SaveState.Unit target,
                                           boolean skipContainers) {
        // Radius: 55 % der Sichthöhe, ersatzweise von 600.
        int view = save.gridHeight > 0 ? save.gridHeight : 600;
        double safeRadius = view * 0.55;
        double targetDistance = save.scaledDistance(target);
        if (targetDistance > safeRadius) {
            return false;
        }

        // Items im Radius? Ihr Abstand zählt nur zu 80 %.
        for (SaveState.Unit item : save.items) {
            double d = save.scaledDistance(item);
            if (d <= safeRadius && d * 0.8 <= targetDistance + 0.01) return false;
        }

        // Andere Objekte im Radius? Typ 7 blockiert immer.
        for (SaveState.Unit obj : save.objects) {
            if (obj.id == target.id) continue;
            if (skipContainers && (obj.type == 5 || obj.type == 6)) continue;
            if (save.isExcluded(obj)) continue;
            double d = save.scaledDistance(obj);
            if (d <= safeRadius && (obj.type == 7 || d <= targetDistance + 0.01)) return false;
        }

        // Monster im Radius? Ohne inTown zählen nur Monster mit Flag 0x10.
        for (SaveState.Unit monster : save.monsters) {
            if (!save.inTown && (monster.flags & 0x10) == 0) continue;
            double d = save.scaledDistance(monster);
            if (d <= safeRadius && d <= targetDistance + 0.01) return false;
        }

        return true;
    }

    // ============================================================
    // Zustand
    // ============================================================

    /** Seit wann das aktuelle Ziel gesetzt ist. */
    private long startedAt;
    /** Zeitpunkt des Tipps. */
    private long tapAt;
    /** Ob für das aktuelle Ziel schon getippt wurde. */
    private boolean tapped;
    private int targetKind;
    private Navigator.MoveCommand activeStep;
    /** Wird als skipContainers an die Sicherheitsprüfung weitergegeben. */
    public boolean skipContainers;
    public int successCount, timeoutCount, lockoutCount;
    /** Fehlversuche je Objekt. */
    private final Map attempts = new HashMap();
    private final Set blocked = new HashSet();
    private long targetId = -1;

    /** Zurücksetzen, etwa nach einem Levelwechsel. */
    public void reset() {
        targetId = -1;
        activeStep = null;
    }

    public boolean hasTarget() {
        return targetId >= 0;
    }

    public int attemptsFor(long id) {
        Integer count = (Integer) attempts.get(id);
        return count == null ? 0 : count.intValue();
    }

    public boolean isBlocked(long id) {
        return blocked.contains(id);
    }

    public long getTarget() {
        return targetId;
    }

    /**
     * Ein Schritt: setzt Richtung oder Tipp in {@code cmd} und meldet, wie es
     * um das Ziel steht.
     */
    public Status update(SaveState save, Navigator.MoveCommand cmd, long now) {
        if (targetId < 0) return Status.AUS;
        if (save.areaId != targetKind) {
            reset();
            return Status.AUS;
        }

        // Der im letzten Tick abgesetzte Tipp zählt nur, wenn er sticky war.
        if (activeStep != null) {
            if (!activeStep.handled) tapped = false;
            activeStep = null;
        }

        // Ziel suchen: nach dem Tipp verschwunden heißt ausgelöst.
        SaveState.Unit target = null;
        for (SaveState.Unit candidate : save.objects) {
            if (candidate.id == targetId) target = candidate;
        }
        if (target == null) {
            Status result = tapped ? Status.ERFOLG : Status.WEG;
            if (result == Status.ERFOLG) successCount++;
            targetId = -1;
            return result;
        }

        boolean confirmed = tapped;
        // Nach fünf Sekunden Anlauf wird auch ohne sichere Lage getippt.
        boolean impatient = !confirmed && now - startedAt > 5000;
        boolean timedOut = confirmed
                ? now - tapAt > 3000
                : now - startedAt > 10000;
        if (timedOut) {
            int rounds = attemptsFor(targetId) + 1;
            attempts.put(Long.valueOf(targetId), Integer.valueOf(rounds));
            timeoutCount++;
            long id = targetId;
            targetId = -1;
            if (rounds >= 3) {
                blocked.add(Long.valueOf(id));
                lockoutCount++;
                return Status.GESPERRT;
            }
            return Status.FEHLSCHLAG;
        }

        // Bei einer Wiederholung aus größerer Entfernung erst näher heran.
        boolean gathered = attemptsFor(targetId) > 0 && save.scaledDistance(target) > Navigator.tileDiagonal * 2.5;
        if (!confirmed && !impatient
                && (gathered || !isSafeToInteract(save, target, skipContainers))) {
            cmd.angle = Math.atan2(target.y - save.py, target.x - save.px);
            return Status.HIN;
        }
        cmd.angle = Double.NaN;
        if (!confirmed && cmd.tapKey == null) {
            tapped = true;
            tapAt = now;
            activeStep = cmd;
            cmd.tapKey = "interact";
        }
        return Status.GETIPPT;
    }

    public long getStartedAt() {
        return startedAt;
    }

    /**
     * Neues Ziel setzen. Ein gesperrtes wird abgelehnt, dann kommt
     * {@code false} zurück.
     */
    public boolean begin(long targetId, int levelId, long now) {
        if (blocked.contains(Long.valueOf(targetId))) return false;
        this.targetId = targetId;
        this.targetKind = levelId;
        this.startedAt = now;
        this.tapped = false;
        this.activeStep = null;
        return true;
    }

    public void clearAll() {
        reset();
        attempts.clear();
        blocked.clear();
    }

}
