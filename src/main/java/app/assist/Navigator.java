package app.assist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Führt die Figur durch ein Gebiet: kämpft gegen nahe Monster, arbeitet die
 * Aufträge der Verhalten ab (Jagd, Truhen und Schreine) und deckt sonst das
 * Gebiet über das Raster der Räume ab. Ein Aufruf von {@link #nextMove}
 * liefert einen {@link MoveCommand} für den {@link SkillCaster}.
 */
public final class Navigator {

    /** Ein Bewegungsbefehl: Richtung, gehaltene Taste, Tipp, Spielpunkt oder Auftrag an den Mod. */
    public static final class MoveCommand {
        /** Joystick-Richtung in Bogenmaß (Bildschirm), NaN: stehen. */
        public double angle = Double.NaN;
        /** Absicht in Worten. */
        public String label = "";
        /** Einmal zu tippende Taste. */
        public String tapKey;
        /** Gehaltene Taste (Finger 1), gilt bei {@link #hasKey}. */
        public String key;
        public boolean hasKey;
        /** Textauftrag an den Mod. */
        public String command;
        /** Ob der Mod den Auftrag angenommen hat. */
        public boolean orderAccepted;
        /** Ob der Tipp ausgeführt wurde. */
        public boolean handled;
        /** Spielpunkt [x, y, Breite, Höhe] des Bildes, auf das getippt wird. */
        public int[] spot;
        /** Haltezeit nach einem Tipp, 0: keine. */
        public long holdMs;
        /** Gehaltene Taste loslassen. */
        public boolean release;
    }

    /** Länge einer Subtile-Diagonale auf dem Bild, mit doppelt gezähltem y (32 x 16 Pixel). */
    public static final double tileDiagonal = 32.0;

    /** Angriffsweite auf dem Bild (wie {@link SaveState#scaledDistance}). */
    private static final double FIGHT_RANGE = 400.0;
    /** Nähe zum Ziel eines Auftrags oder Rasterpunkts, in Subtiles. */
    private static final double ARRIVE = 3.0;
    /** Ohne Fortschritt der Abdeckung so lange gilt das Gebiet als leer. */
    private static final long STANDSTILL_MS = 180_000L;

    public final CombatController combat = new CombatController();
    public final List<Behavior> strategies = new ArrayList<>();
    public final SightCache fadeTracker = new SightCache();
    public final InteractionTracker interactions = new InteractionTracker();
    /** Aufgehobene Gegenstände und ihre Entscheidung. */
    public final Map<Long, LootFilter.Decision> pickups = new HashMap<>();

    public boolean active;
    /** Ob das Gebiet über das Raster abgedeckt wird. */
    public boolean covering = true;
    /** Gebiet, das abgedeckt werden soll; 0 oder weniger: das aktuelle. */
    public int levelId;
    /** Höchste Zeit in einem Gebiet, in Sekunden. */
    public int maxLevelTime;
    public SaveState.ControlSettings controls;
    public String navText = "";
    /** Keine Abdeckung mehr seit {@link #STANDSTILL_MS}. */
    public boolean stalled;
    /** Zeitpunkt, an dem zuletzt etwas in die Truhe ging (TownWalker.sellable). */
    public long stashRules;
    public int wallHits;

    private TileMap map;
    private ItemSlotGrid grid;
    private final Random random = new Random(1);
    private final Set<Long> ignored = new HashSet<>();
    private final List<PathFinder.Point> monsterPoints = new ArrayList<>();

    private Behavior current;
    private Behavior.Placement plan;
    private long planStart;
    private int lastArea = Integer.MIN_VALUE;
    private long levelStart;
    private long fightStart = -1;
    private boolean fighting;
    private boolean attacking;
    private int[] slot;
    private int lastCollected = -1;
    private long lastProgress;
    private double planAngle = Double.NaN;

    public Navigator(long now) {
        levelStart = now;
        lastProgress = now;
    }

    /** Höchste Zeit je Gebiet in Sekunden: 5 Minuten und 6 s je Prozent Rückzugsschwelle. */
    public static int levelTimeFor(int retreatLifePercent) {
        return 300 + 6 * Math.max(0, retreatLifePercent);
    }

    /** Joystick-Richtung auf dem Bild für einen Weg (dx, dy) in Weltkoordinaten. */
    public static double headingFor(double dx, double dy) {
        // Umkehrung von WalkPlanner.targetPosition: Bild x = 16 (dx - dy), Bild y = 8 (dx + dy).
        return Math.atan2((dx + dy) * 8.0, (dx - dy) * 16.0);
    }

    /** Ob der Punkt in einem zu meidenden Feld des Raums liegt: vor einem Durchgang in ein anderes Gebiet. */
    public static boolean isAvoidedCell(SaveState.Room room, double x, double y) {
        if (room == null) return false;
        for (SaveState.Room.Exit exit : room.exits) {
            if (exit.kind == 1 && Math.abs(x - exit.x) <= 3 && Math.abs(y - exit.y) <= 3) return true;
        }
        return false;
    }

    /** Ob die Einheit in einem zu meidenden Feld steht. */
    public static boolean isAvoided(SaveState state, SaveState.Room room, SaveState.Unit unit) {
        double[] p = interactionPoint(state, unit);
        return isAvoidedCell(room, p[0], p[1]);
    }

    /** Weltposition einer Einheit. */
    public static double[] interactionPoint(SaveState state, SaveState.Unit unit) {
        return WalkPlanner.targetPosition(state, unit);
    }

    public TileMap tileMap() {
        return map;
    }

    public void setTileMap(TileMap map) {
        this.map = map;
        if (grid != null) grid.setSource(map);
    }

    /** Die Karte, wenn sie zum Gebiet der letzten Lage gehört. */
    public TileMap currentMap() {
        return map != null && map.zoneId == lastArea ? map : null;
    }

    /** Raster des aktuellen Raums, null vor dem ersten Raum. */
    public ItemSlotGrid gridForCurrentArea() {
        return grid;
    }

    /** Gesperrte Monster: ausgelassene und solche, an denen die Figur scheiterte. */
    public Set<Long> blockedMonsterIds(long now) {
        return ignored;
    }

    /** Weltpositionen der lebenden Monster der letzten Lage. */
    public List<PathFinder.Point> getMonsters() {
        return monsterPoints;
    }

    /** Kampf im Gang: Aufträge gelten dann als unterbrochen. */
    public boolean isBusy() {
        return fighting;
    }

    /** Ob gerade ein Ziel angegriffen wird. */
    public boolean target() {
        return attacking;
    }

    /** Setzt eine feste Richtung, das Zielgebiet, den Text und die Abdeckung. */
    public void setPlan(double angle, int levelId, String text, boolean covering) {
        this.planAngle = angle;
        this.levelId = levelId;
        this.navText = text;
        this.covering = covering;
        dropPlan(1, 0);
        slot = null;
    }

    /** Tasten, die über die Tastatur gehalten werden: Umschalt beim Angriff (stehen bleiben). */
    public Set<String> heldKeys(long now) {
        return attacking ? Collections.singleton("shift") : Collections.<String>emptySet();
    }

    /** Leer: keine Monster, kein Rasterpunkt offen, Zeit um oder Stillstand. */
    public boolean isCleared(long now) {
        if (stalled) return true;
        if (maxLevelTime > 0 && now - levelStart > maxLevelTime * 1000L) return true;
        if (fighting || plan != null || !monsterPoints.isEmpty()) return false;
        return covering && grid != null && grid.isValid() && grid.countReady(now) == 0;
    }

    /** Stand der Abdeckung in Worten. */
    public String coverageSummary(long now) {
        if (grid == null) return "kein Raster";
        return "offen " + grid.countReady(now) + ", gesehen " + grid.countMarked()
                + ", besucht " + grid.countDone() + ", " + (now - levelStart) / 1000 + " s";
    }

    /** Der nächste Schritt: Kampf, Auftrag eines Verhaltens oder Abdeckung. */
    public MoveCommand nextMove(SaveState state, SaveState.Room room, long now) {
        MoveCommand move = new MoveCommand();
        if (state.areaId != lastArea) {
            lastArea = state.areaId;
            levelStart = now;
            lastProgress = now;
            stalled = false;
            ignored.clear();
            interactions.reset();
            dropPlan(1, now);
            slot = null;
            grid = null;
        }
        if (room != null && room.areaId == state.areaId && (grid == null || !grid.matches(room))) {
            grid = new ItemSlotGrid(map, room);
            slot = null;
        }
        monsterPoints.clear();
        List<SaveState.Unit> alive = state.aliveMonsters();
        for (SaveState.Unit u : alive) {
            if (ignored.contains(u.id) || state.isExcluded(u)) continue;
            double[] p = interactionPoint(state, u);
            monsterPoints.add(new PathFinder.Point((int) Math.floor(p[0]), (int) Math.floor(p[1])));
        }
        // Je Gegenstand am Boden die Entscheidung des Beutefilters ("beute": Art, Qualität, Flags mit 4 = gesockelt).
        for (SaveState.Unit item : state.items) {
            SaveState.Loot loot = state.lootById.get(item.id);
            LootFilter.Decision decision = loot != null ? LootFilter.DEFAULT.decide(loot.kind, loot.amount, loot.rarity & 4, -1) : null;
            if (decision != null) pickups.put(item.id, decision);
        }
        TileMap seen = currentMap();
        if (seen != null) fadeTracker.updateSight(state, seen, alive, now);
        if (grid != null && state.hasWorldPos()) grid.markNear(state.worldX, state.worldY, 6.0);
        trackProgress(now);

        attacking = false;
        SaveState.Unit enemy = nearestEnemy(state);
        fighting = enemy != null;
        if (fighting) {
            if (fightStart < 0) fightStart = now;
            List<MonsterPacks.Pack> packs = MonsterPacks.groupMonsters(state, ignored);
            String key = controls != null
                    ? combat.chooseAction(state, controls, fightStart, now - fightStart,
                            MonsterPacks.findPackById(packs, enemy.id), now)
                    : "attack";
            if (key == null) {
                move.label = "Kampf: " + combat.status;
            } else {
                move.key = key;
                move.hasKey = true;
                attacking = true;
                move.label = "Kampf gegen " + enemy.id + (combat.status.isEmpty() ? "" : " (" + combat.status + ")");
            }
            return say(move);
        }
        fightStart = -1;

        // A door on the way (WalkPlanner.findTarget while walking): open it first.
        InteractionTracker.Status door = interactions.update(state, move, now);
        if (door == InteractionTracker.Status.HIN || door == InteractionTracker.Status.GETIPPT) {
            move.label = "Tür öffnen (" + interactions.getTarget() + ")";
            return say(move);
        }

        if (plan == null) pickPlan(state, room, now);
        if (plan != null) {
            Behavior.Placement next = current.update(plan, state, now);
            if (next == null) {
                dropPlan(2, now);
            } else if (now - planStart > next.expiry) {
                plan = next;
                dropPlan(0, now);
            } else {
                plan = next;
                double dist = Math.hypot(plan.x - state.worldX, plan.y - state.worldY);
                if (dist <= ARRIVE) {
                    if (!current.canApply(plan, state, move, now)) dropPlan(2, now);
                } else {
                    walkTo(state, plan.x, plan.y, move, now);
                    move.label = plan.name;
                    current.canApply(plan, state, move, now);
                }
                return say(move);
            }
        }

        if (!Double.isNaN(planAngle)) {
            move.angle = planAngle;
            move.label = "Richtung " + Math.round(Math.toDegrees(planAngle)) + "°";
            return say(move);
        }
        if (!covering || grid == null || !state.hasWorldPos()) {
            move.label = "Warten";
            return say(move);
        }
        if (slot == null || grid.isSelectionStale()) slot = grid.pickSlot(state.worldX, state.worldY, random, now);
        if (slot == null) {
            move.label = "Erkunden: nichts offen";
            return say(move);
        }
        double dist = Math.hypot(slot[0] + 0.5 - state.worldX, slot[1] + 0.5 - state.worldY);
        if (dist <= ARRIVE) {
            grid.advanceSlot();
            slot = null;
            move.label = "Erkunden: Punkt erreicht";
            return say(move);
        }
        walkTo(state, slot[0] + 0.5, slot[1] + 0.5, move, now);
        move.label = "Erkunden (" + slot[0] + "," + slot[1] + ", " + Math.round(dist) + " Subtiles)";
        return say(move);
    }

    private MoveCommand say(MoveCommand move) {
        navText = move.label;
        return move;
    }

    /** Nächstes lebendes, nicht gesperrtes Monster in Angriffsweite. */
    private SaveState.Unit nearestEnemy(SaveState state) {
        SaveState.Unit best = null;
        for (SaveState.Unit u : state.aliveMonsters()) {
            if (ignored.contains(u.id) || state.isExcluded(u)) continue;
            double d = state.scaledDistance(u);
            if (d <= FIGHT_RANGE && (best == null || d < state.scaledDistance(best))) best = u;
        }
        return best;
    }

    private void pickPlan(SaveState state, SaveState.Room room, long now) {
        for (Behavior b : strategies) {
            Behavior.Placement p = b.onEnter(state, room, now);
            if (p != null) {
                current = b;
                plan = p;
                planStart = now;
                return;
            }
        }
    }

    /** Beendet den Auftrag: 0 Zeit um, 1 verworfen, 2 beendet. */
    private void dropPlan(int status, long now) {
        if (plan != null && current != null) current.applyStep(plan, status, now);
        plan = null;
        current = null;
    }

    private void trackProgress(long now) {
        int collected = grid != null ? grid.collected : -1;
        if (collected != lastCollected || fighting) {
            lastCollected = collected;
            lastProgress = now;
        } else if (covering && now - lastProgress > STANDSTILL_MS) {
            stalled = true;
        }
    }

    /**
     * Richtung zum Ziel, über die Karte um Hindernisse herum, wenn es eine gibt; eine Tür am Weg
     * wird für den nächsten Schritt vorgemerkt.
     */
    private void walkTo(SaveState state, double tx, double ty, MoveCommand move, long now) {
        double gx = tx, gy = ty;
        TileMap seen = currentMap();
        if (seen != null && state.hasWorldPos()) {
            PathFinder.PathResult route = PathFinder.findPath(seen, (int) state.worldX, (int) state.worldY,
                    (int) Math.floor(tx), (int) Math.floor(ty), 4000);
            if (route != null) {
                SaveState.Unit blocker = WalkPlanner.findTarget(state, seen, route.points, 0, interactions, true);
                if (blocker != null && !interactions.hasTarget()) interactions.begin(blocker.id, state.areaId, now);
                for (PathFinder.Point p : route.points) {
                    gx = p.x + 0.5;
                    gy = p.y + 0.5;
                    if (Math.hypot(gx - state.worldX, gy - state.worldY) >= 2.0) break;
                }
            } else {
                wallHits++;
            }
        }
        move.angle = headingFor(gx - state.worldX, gy - state.worldY);
    }
}
