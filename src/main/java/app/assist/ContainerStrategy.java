package app.assist;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Läuft Behälter (Typ 1), Schreine (Typ 2) und Brunnen (Typ 4) in der Nähe
 * an und tippt sie an, wenn {@link ContainerRules} es erlaubt. Erledigte
 * oder mehrfach gescheiterte Ziele werden bis zum Levelwechsel übergangen.
 */
public final class ContainerStrategy implements Behavior {

    public boolean hardcoreMode;
    public boolean hasKey;
    private SaveState.Room player;
    private int targetType;
    private long firstSeenAt;
    /** Zeitpunkt des Tipps, {@code 0} wenn noch nicht getippt. */
    private long interactTime;
    private Navigator.MoveCommand pendingStep;
    /** Leben und Mana beim Start bzw. beim Tipp. */
    private int startHp, startMp;
    /** Ziel erledigt: Brunnen hat gewirkt oder Objekt ist nach dem Tipp verschwunden. */
    private boolean abandoned;
    /** Ziel wurde unterwegs verworfen. */
    private boolean skipped;
    public int startCount;
    public int abandonedCount;
    public int failedCount;
    public int skippedCount;
    private int lastAreaId = Integer.MIN_VALUE;
    private final Set<Long> doneIds = new HashSet<>();
    private final Map<Long, Integer> failCounts = new HashMap<>();
    private final Map<Long, Integer> skipCounts = new HashMap<>();
    private final Map<Long, Long> retryAt = new HashMap<>();
    public String status = "";
    private final Navigator bot;

    public ContainerStrategy(Navigator bot) {
        this.bot = bot;
    }

    private static Choice pickBetter(Choice best, SaveState.Unit item, boolean isItem,
                                     double distance, double bestDistance) {
        if (best != null && distance > bestDistance + 0.01) {
            return best;
        }
        if (best != null && Math.abs(distance - bestDistance) <= 0.01) {
            best.tied = true;
            return best;
        }
        Choice created = new Choice();
        created.target = item;
        created.primary = isItem;
        return created;
    }

    /** Ob ein Punkt des Weges in einer zu meidenden Zelle liegt. */
    private static boolean pathBlocked(SaveState.Room room, PathFinder.PathResult path) {
        if (room == null) {
            return false;
        }
        for (PathFinder.Point point : path.points) {
            if (Navigator.isAvoidedCell(room, point.x, point.y)) {
                return true;
            }
        }
        return false;
    }

    /** Gruppe eines Objekttyps: 6 ergibt 5, 7 ergibt 0, alles andere 2. */
    static int typeGroup(int type) {
        if (type == 6) return 5;
        if (type == 7) return 0;
        return 2;
    }

    /**
     * Wie {@link InteractionTracker#isSafeToInteract}, übergeht aber Objekte
     * derselben Gruppe mit gleicher id und solche, die
     * {@link ContainerRules#isWorthUsing} ausnimmt.
     */
    static boolean isSafeToUse(SaveState save, SaveState.Unit target, boolean skipContainers) {
        int view = save.gridHeight > 0 ? save.gridHeight : 600;
        double safeRadius = view * 0.55;
        double targetDistance = save.scaledDistance(target);
        if (targetDistance > safeRadius) {
            return false;
        }

        for (SaveState.Unit item : save.items) {
            double d = save.scaledDistance(item);
            if (d <= safeRadius && d * 0.8 <= targetDistance + 0.01) return false;
        }

        for (SaveState.Unit obj : save.objects) {
            if (obj == target) continue;
            // Nur Einträge derselben Gruppe mit gleicher id gelten als das Ziel selbst.
            if (obj.id == target.id && typeGroup(obj.type) == typeGroup(target.type)) continue;
            if (skipContainers && (obj.type == 5 || obj.type == 6)) continue;
            if (save.isExcluded(obj)) continue;
            if (ContainerRules.isWorthUsing(obj.type, obj.flags, save.objectDetails.get(Long.valueOf(obj.id)))) continue;
            double d = save.scaledDistance(obj);
            if (d <= safeRadius && (obj.type == 7 || d <= targetDistance + 0.01)) return false;
        }

        for (SaveState.Unit monster : save.monsters) {
            if (!save.inTown && (monster.flags & 0x10) == 0) continue;
            double d = save.scaledDistance(monster);
            if (d <= safeRadius && d <= targetDistance + 0.01) return false;
        }

        return true;
    }

    /** Ob ein Punkt näher an der Figur liegt als {@code radius}. */
    private static boolean isNearAnyPoint(SaveState save, List<double[]> points, double radius) {
        for (double[] point : points) {
            if (Math.hypot(point[0] - save.worldX, point[1] - save.worldY) < radius) {
                return true;
            }
        }
        return false;
    }

    /** Ob ein Punkt höchstens 15 von der Figur oder näher als {@code radius} am Ziel liegt. */
    private static boolean isNearPlayerOrTarget(SaveState save, List<double[]> points,
                                                double x, double y, double radius) {
        for (double[] point : points) {
            if (Math.hypot(point[0] - save.worldX, point[1] - save.worldY) <= 15.0
                    || Math.hypot(point[0] - x, point[1] - y) < radius) {
                return true;
            }
        }
        return false;
    }

    /** Positionen der Gegner, die weder ignoriert noch im gemiedenen Bereich sind. */
    private List<double[]> collectCandidates(SaveState save, SaveState.Room room, long now) {
        Set ignored = bot.blockedMonsterIds(now);
        List<double[]> points = new ArrayList<>();
        for (SaveState.Unit unit : save.aliveMonsters()) {
            if (!ignored.contains(unit.id) && !Navigator.isAvoided(save, room, unit)) {
                points.add(Navigator.interactionPoint(save, unit));
            }
        }
        return points;
    }

    private static SaveState.Unit findObject(SaveState save, long id, int type) {
        for (SaveState.Unit object : save.objects) {
            if (object.id == id && typeGroup(object.type) == typeGroup(type)) {
                return object;
            }
        }
        return null;
    }

    /** Ob die Figur einen Gegenstand mit dem Code "key" an Ort 0 trägt. */
    public static boolean carriesKey(SaveState.Profile character) {
        if (character == null) {
            return false;
        }
        for (SaveState.Profile.Item item : character.carried) {
            if (item.category == 0) {
                String code = item.label;
                if (code != null && code.trim().equals("key")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static double pathLength(SaveState save, PathFinder.PathResult path) {
        double x = save.worldX;
        double y = save.worldY;
        double length = 0.0;
        for (PathFinder.Point point : path.points) {
            length += Math.hypot(point.x - x, point.y - y);
            x = point.x;
            y = point.y;
        }
        return length;
    }

    private ContainerRules.RuleContext makeRuleContext(SaveState save) {
        ContainerRules.RuleContext ctx = new ContainerRules.RuleContext();
        // Ohne Maximalwert gilt Leben als 0 und Mana als 100.
        ctx.hp = save.lifeMax > 0 ? save.lifePct : 0;
        ctx.mana = save.manaMax > 0 ? save.manaPct : 100;
        ctx.hardcore = hardcoreMode;
        ctx.hasKey = hasKey;
        ctx.canOpenLocked = save.classId == 6;
        ctx.inventory = save.shrines;
        return ctx;
    }

    private static int compareByDistance(Candidate a, Candidate b) {
        return Double.compare(a.distance, b.distance);
    }

    /** Bei einem Levelwechsel alle Merklisten leeren. */
    private void resetIfLevelChanged(SaveState save) {
        int area = save.areaId;
        if (area == lastAreaId) {
            return;
        }
        lastAreaId = area;
        doneIds.clear();
        failCounts.clear();
        skipCounts.clear();
        retryAt.clear();
    }

    /**
     * Sucht das Nächste im Radius: Gegenstände (Abstand zu 80 %), Objekte
     * (Typ 7 zählt mit Abstand −1) und Monster. Gleichstand wird markiert.
     */
    public static Choice chooseTarget(SaveState save, boolean skipContainers) {
        int view = save.gridHeight > 0 ? save.gridHeight : 600;
        double safeRadius = view * 0.55;
        Choice best = null;
        double bestDistance = Double.MAX_VALUE;

        for (SaveState.Unit item : save.items) {
            double d = save.scaledDistance(item);
            if (d <= safeRadius) {
                best = pickBetter(best, item, true, d * 0.8, bestDistance);
            }
            if (best != null && best.target == item) {
                bestDistance = d * 0.8;
            }
        }

        for (SaveState.Unit obj : save.objects) {
            if (skipContainers && (obj.type == 5 || obj.type == 6)) continue;
            if (save.isExcluded(obj)) continue;
            if (ContainerRules.isWorthUsing(obj.type, obj.flags, save.objectDetails.get(Long.valueOf(obj.id)))) continue;
            double d = obj.type == 7 ? -1 : save.scaledDistance(obj);
            if (save.scaledDistance(obj) > safeRadius) continue;
            best = pickBetter(best, obj, false, d, bestDistance);
            if (best != null && best.target == obj) {
                bestDistance = d;
            }
        }

        for (SaveState.Unit monster : save.monsters) {
            if (!save.inTown && (monster.flags & 0x10) == 0) continue;
            double d = save.scaledDistance(monster);
            if (d > safeRadius) continue;
            best = pickBetter(best, monster, false, d, bestDistance);
            if (best != null && best.target == monster) {
                bestDistance = d;
            }
        }
        return best;
    }

    /** Setzt den Zustand für das neue Ziel und baut den Auftrag. */
    private Placement buildAction(SaveState save, Candidate candidate,
                                  double distance, long now) {
        SaveState.Unit object = candidate.target;
        this.targetType = object.type;
        this.interactTime = 0;
        this.firstSeenAt = 0;
        this.pendingStep = null;
        this.skipped = false;
        this.abandoned = false;
        this.startHp = save.lifePct;
        this.startMp = save.manaPct;
        this.startCount++;

        int[] detail = save.objectDetails.get(Long.valueOf(object.id));
        StringBuilder name = new StringBuilder();
        if (this.targetType == 2) {
            name.append("Schrein ").append(detail != null ? detail[1] : 0);
        } else if (this.targetType == 4) {
            name.append("Brunnen");
        } else {
            name.append("Behälter ").append(candidate.target.flags);
        }
        name.append(" ").append(candidate.target.id);

        // Frist: 2 s plus 300 ms je Wegeinheit, höchstens 8 s.
        long deadline = Math.min(8000, 2000 + Math.round(300 * distance));
        this.status = String.format(Locale.ROOT, "%s: %.0f Subtiles, Weg %.0f",
                name, candidate.distance, distance);
        return new Placement(name.toString(), candidate.target.id,
                candidate.x, candidate.y, 3.5, deadline);
    }

    /**
     * Sammelt erlaubte Behälter, Schreine und Brunnen im Umkreis von 12,
     * sortiert sie nach Abstand und nimmt unter den vier nächsten den ersten
     * mit brauchbarem Weg. Ein Ziel ohne brauchbaren Weg wird eine Minute
     * übergangen.
     */
    @Override
    public Placement onEnter(SaveState save, SaveState.Room room, long now) {
        this.player = room;
        resetIfLevelChanged(save);
        if (!save.hasWorldPos()) {
            return null;
        }

        ContainerRules.RuleContext ctx = makeRuleContext(save);
        List points = collectCandidates(save, room, now);
        List candidates = new ArrayList();
        for (SaveState.Unit object : save.objects) {
            if (object.type != 1 && object.type != 2 && object.type != 4) continue;
            if (this.doneIds.contains(Long.valueOf(object.id))) continue;
            if (save.isExcluded(object)) continue;
            Long retryAt = this.retryAt.get(Long.valueOf(object.id));
            if (retryAt != null && now < retryAt.longValue()) continue;
            double[] mark = Navigator.interactionPoint(save, object);
            double radius = Math.hypot(mark[0] - save.worldX, mark[1] - save.worldY);
            if (radius > 12.0) continue;
            if (Navigator.isAvoided(save, room, object)) continue;
            // Ein Gegner näher an der Figur als das Ziel schließt es aus.
            if (isNearAnyPoint(save, points, radius)) continue;

            ctx.enemyNearby = isNearPlayerOrTarget(save, points, mark[0], mark[1], radius);
            if (ContainerRules.blockReason(object.type, object.flags,
                    save.objectDetails.get(Long.valueOf(object.id)), ctx) != null) {
                continue;
            }
            candidates.add(new Candidate(object, mark[0], mark[1], radius));
        }
        if (candidates.isEmpty()) return null;

        candidates.sort((Comparator<Candidate>) (a, b) -> compareByDistance(a, b));

        TileMap map = this.bot.currentMap();
        // Wegsuche nur mit einer Karte dieses Levels, auf der die Figur steht.
        boolean walkable = map != null && map.zoneId == save.areaId
                && map.getCellState((int) save.worldX, (int) save.worldY) != -1;

        for (int k = 0; k < candidates.size() && k < 4; k++) {
            Candidate c = (Candidate) candidates.get(k);

            double walkDist = c.distance;
            if (walkable) {
                int budget = (int) Math.min(1500, Math.max(1, c.distance) * 40);
                PathFinder.PathResult path = PathFinder.findPath(map,
                        (int) save.worldX, (int) save.worldY,
                        (int) Math.round(c.x), (int) Math.round(c.y), budget);
                if (path == null || path.partial) {
                    this.retryAt.put(Long.valueOf(c.target.id), now + 60000);
                    continue;
                }
                walkDist = pathLength(save, path);
                // Zu großer Umweg oder Weg durch gemiedene Zellen.
                if (walkDist > Math.max(c.distance * 1.5, c.distance + 2)
                        || pathBlocked(room, path)) {
                    this.retryAt.put(Long.valueOf(c.target.id), now + 60000);
                    continue;
                }
            }

            return buildAction(save, c, walkDist, now);
        }
        return null;
    }

    /**
     * Führt einen Schritt zum Ziel aus: hinlaufen, bis die Lage sicher ist,
     * dann tippen. {@code false} beendet den Auftrag.
     */
    @Override
    public boolean canApply(Placement batch, SaveState save, Navigator.MoveCommand step, long now) {
        if (this.firstSeenAt == 0) this.firstSeenAt = now;

        // Ein nicht sticky gebliebener Tipp gilt als nicht erfolgt.
        if (this.pendingStep != null) {
            if (!this.pendingStep.handled) {
                this.interactTime = 0;
            }
            this.pendingStep = null;
        }

        // Brunnen hat gewirkt, wenn Leben oder Mana um 10 gestiegen sind.
        if (this.targetType == 4 && this.interactTime > 0
                && (save.lifePct >= this.startHp + 10
                        || save.manaPct >= this.startMp + 10)) {
            this.abandoned = true;
            return false;
        }
        if (now - this.firstSeenAt > 5000) {
            return false;
        }
        SaveState.Unit target = findObject(save, batch.time, this.targetType);
        if (target == null) {
            return false;
        }

        // Nach dem Tipp nur warten.
        if (this.interactTime > 0) {
            if (step.label.isEmpty()) {
                step.label = batch.name + ": warten ("
                        + (now - this.interactTime) + " ms nach dem Tipp)";
            }
            return true;
        }

        // Noch nicht sicher: weiter auf das Ziel zu.
        if (!isSafeToUse(save, target, false)) {
            step.angle = Math.atan2(target.y - save.py, target.x - save.px);
            if (step.label.isEmpty()) {
                step.label = batch.name + ": näher heran";
            }
            return true;
        }
        // Eine schon gesetzte Aktion hat Vorrang.
        if (step.tapKey != null) return true;

        // Regeln direkt vor dem Tipp erneut prüfen.
        double[] mark = Navigator.interactionPoint(save, target);
        double targetRadius = Math.hypot(mark[0] - save.worldX, mark[1] - save.worldY);
        ContainerRules.RuleContext ctx = makeRuleContext(save);
        ctx.enemyNearby = isNearPlayerOrTarget(save, collectCandidates(save, this.player, now), mark[0], mark[1], targetRadius);
        String blocked = ContainerRules.blockReason(target.type, target.flags,
                save.objectDetails.get(Long.valueOf(target.id)), ctx);
        if (blocked != null) {
            this.skipped = true;
            if (step.label.isEmpty()) {
                step.label = batch.name + ": nicht mehr erlaubt (" + blocked + ")";
            }
            return false;
        }

        step.angle = Double.NaN;
        step.tapKey = "interact";
        step.label = batch.name + ": Nehmen";
        // Bezugswerte für die Brunnenprüfung.
        this.startHp = save.lifePct;
        this.startMp = save.manaPct;
        this.interactTime = now;
        this.pendingStep = step;
        return true;
    }

    /**
     * Wertet das Ende eines Auftrags aus: Erledigtes wird abgehakt, sonst
     * später erneut versucht, nach zu vielen Versuchen abgehakt.
     */
    @Override
    public void applyStep(Placement batch, int result, long now) {
        boolean abandoned = this.abandoned;
        if (abandoned) {
            abandonedCount++;
            doneIds.add(batch.time);
        } else if (!skipped && (result != 2 || !bot.isBusy())) {
            failedCount++;
            if (failCounts.merge(batch.time, 1, Integer::sum) >= 2) {
                doneIds.add(batch.time);
            } else {
                retryAt.put(batch.time, now + 60000);
            }
        } else {
            skippedCount++;
            if (skipCounts.merge(batch.time, 1, Integer::sum) >= 3) {
                doneIds.add(batch.time);
            } else {
                retryAt.put(batch.time, now + 10000);
            }
        }
        this.interactTime = 0;
        this.firstSeenAt = 0;
        this.pendingStep = null;
        this.skipped = false;
        this.abandoned = false;
    }

    /** Richtet den Auftrag auf die aktuelle Position des Ziels aus, {@code null} beendet ihn. */
    @Override
    public Placement update(Placement batch, SaveState save, long now) {
        SaveState.Unit target = findObject(save, batch.time, this.targetType);
        if (target == null) {
            // Nach dem Tipp verschwunden: erledigt (außer beim Brunnen).
            if (this.interactTime > 0 && this.targetType != 4) {
                this.abandoned = true;
            }
            return null;
        }
        if (save.isExcluded(target)) {
            return null;
        }
        double[] mark = Navigator.interactionPoint(save, target);
        if (this.interactTime == 0 && isNearAnyPoint(save, collectCandidates(save, this.player, now),
                Math.hypot(mark[0] - save.worldX, mark[1] - save.worldY))) {
            this.skipped = true;
            return null;
        }
        return batch.withPosition(mark[0], mark[1]);
    }

    /** Kandidat mit Aktionspunkt und Luftlinie zur Figur. */
    private static final class Candidate {
        final SaveState.Unit target;
        final double x, y;
        final double distance;
        Candidate(SaveState.Unit target, double x, double y, double distance) {
            this.target = target;
            this.x = x;
            this.y = y;
            this.distance = distance;
        }
    }

    /** Ergebnis von {@link #chooseTarget}. */
    public static final class Choice {
        public SaveState.Unit target;
        public boolean primary;
        public boolean tied;
    }

}
