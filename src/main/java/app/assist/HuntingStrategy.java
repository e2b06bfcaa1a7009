package app.assist;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Jagdverhalten: wählt über den {@link TargetPicker} ein Monster als Ziel, mit
 * Sperrzeiten je Monster, einem Limit je Zone und einem Burst-Schutz.
 */
public final class HuntingStrategy implements Behavior {

    /** Schaltet die Jagd ein oder aus. */
    public static volatile boolean enabled = true;

    private final Navigator nav;
    private final TargetPicker selector = new TargetPicker();
    /** Gesperrte Monster: Monster-ID -> Ende der Sperre. */
    private final Map<Long, Long> waitUntil = new HashMap<>();
    /** Fehlgeschlagene Anläufe je Monster-ID. */
    private final Map<Long, Integer> lapCount = new HashMap<>();
    /** Zeitpunkte der für den Burst-Schutz gezählten Ereignisse. */
    private final ArrayDeque<Long> burstKills = new ArrayDeque<>();
    /** Erfolgreiche Jagden in der aktuellen Zone. */
    private int targets0;
    /** Zone, für die {@link #targets0} zählt. */
    private int targetZoneId = -1;
    /** Abstand zum zuletzt angesteuerten Ziel. */
    private double lastApproach = Double.MAX_VALUE;
    /** Ziel-ID, deren Anlauf in {@link #update} abgebrochen wurde, sonst -1. */
    private long pendingTargetId = -1L;
    /** Grund des Abbruchs für {@link #pendingTargetId}: 2 verblasst, 3 zu nah. */
    private int abortReason;
    /** Bis zu diesem Zeitpunkt wird kein neues Ziel gewählt. */
    private long burstCooldownUntil;
    public int hunts;
    public int skips;
    public int kills;
    public int misses;
    public int fadedAborts;
    public int closeAborts;
    private SaveState.Room setupStand;

    public HuntingStrategy(Navigator nav) {
        this.nav = nav;
    }

    /** Nach 3 Ereignissen innerhalb von {@code ANTI_BURST_WINDOW} ruht die Jagd für {@code ANTI_BURST_BLOCK}. */
    private static final int ANTI_BURST_KILLS = 3;

    private static final long ANTI_BURST_WINDOW = 30_000L;

    private static final long ANTI_BURST_BLOCK = 20_000L;

    private void trackBurst(long now) {
        burstKills.addLast(now);
        while (!burstKills.isEmpty() && now - burstKills.peekFirst() > ANTI_BURST_WINDOW) {
            burstKills.removeFirst();
        }
        if (burstKills.size() >= ANTI_BURST_KILLS) {
            burstCooldownUntil = now + ANTI_BURST_BLOCK;
            burstKills.clear();
        }
    }

    /** Wählt ein neues Jagdziel, höchstens fünf erfolgreiche Jagden je Zone. */
    @Override
    public Behavior.Placement onEnter(SaveState state, SaveState.Room hero, long now) {
        if (!enabled) {
            return null;
        }
        int zoneId = state.areaId;
        if (zoneId != targetZoneId) {
            targetZoneId = zoneId;
            targets0 = 0;
        }
        setupStand = hero;
        if (now >= burstCooldownUntil && state.hasWorldPos() && targets0 < 5) {
            TileMap map = nav.currentMap();
            if (map != null && map.zoneId == state.areaId && map.getCellState((int) state.worldX, (int) state.worldY) != -1) {
                Set<Long> blocked = nav.blockedMonsterIds(now);
                TargetPicker.Candidate cand = selector.pick(state, hero, map, nav.fadeTracker, 400.0, new TargetPicker.TargetFilter() {
                    @Override
                    public boolean isBlocked(SaveState.Unit m) {
                        if (blocked.contains(m.id)) {
                            return true;
                        }
                        Long until = waitUntil.get(m.id);
                        return until != null && now < until;
                    }

                    @Override
                    public void onUnreachable(SaveState.Unit m) {
                        waitUntil.put(m.id, now + 60_000L);
                    }
                });
                if (cand == null) {
                    return null;
                }
                hunts++;
                lastApproach = cand.distance;
                return new Placement("Jagd " + cand.monster.id + " (" + selector.lastMs + " ms)", cand.monster.id, cand.screenX, cand.screenY, 15.0, 8000L);
            }
        }
        return null;
    }

    /** Wertet das Ergebnis eines Anlaufs aus und führt Zähler und Sperren nach. */
    @Override
    public void applyStep(Behavior.Placement place, int status, long now) {
        boolean armed = place.time == pendingTargetId;
        pendingTargetId = -1L;
        if (status == 1 || status == 2 && nav.isBusy()) {
            skips++;
            return;
        }
        if (status == 2) {
            kills++;
            targets0++;
            waitUntil.put(place.time, 60_000L + now);
            trackBurst(now);
            return;
        }
        if (armed) { // in update abgebrochen: Ziel für eine Minute sperren
            if (abortReason == 2) {
                fadedAborts++;
            } else {
                closeAborts++;
            }
            waitUntil.put(place.time, now + 60_000L);
            return;
        }
        misses++;
        if (lastApproach <= 25.0) {
            return;
        }
        if (lapCount.merge(place.time, 1, Integer::sum) >= 2) {
            waitUntil.put(place.time, 30_000L + now);
        }
        trackBurst(now);
    }

    /**
     * Rechnet den Anlaufpunkt für das aktuelle Ziel neu; bricht ab, wenn das Ziel
     * fehlt, unerreichbar ist, verblasst ist oder Monster zu nah stehen.
     */
    @Override
    public Behavior.Placement update(Behavior.Placement place, SaveState state, long now) {
        for (SaveState.Unit u : state.aliveMonsters()) {
            if (u.id == place.time) {
                if (Navigator.isAvoided(state, setupStand, u)) {
                    return null;
                }
                SightCache.State fade = nav.fadeTracker.getState(u.id);
                int reason = 0;
                if (fade != null && fade.seen && !fade.reachable) {
                    reason = 2;
                } else if (TargetPicker.anyInRange(setupStand, nav.getMonsters())) {
                    reason = 3;
                }
                if (reason != 0) {
                    pendingTargetId = u.id;
                    abortReason = reason;
                    return null;
                }
                double[] a = Navigator.interactionPoint(state, u);
                lastApproach = Math.hypot(a[0] - state.worldX, a[1] - state.worldY);
                return place.withPosition(a[0], a[1]);
            }
        }
        return null;
    }
}
