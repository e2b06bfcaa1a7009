package app.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltania.diablo2.Archive;
import com.caltania.diablo2.BinaryRuleTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GameFolderMaker;

/** The assist's jobs through its own classes: hunting, town trip, waypoint, quest step, auto-equip. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AssistJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Fingers the skill caster puts down: "press track x y", "move track x y", "release track". */
    static final class Touches implements TouchControl {
        final List<String> log = new ArrayList<>();
        private final boolean[] down = new boolean[3];

        @Override public void pressAt(int track, float x, float y) {
            down[track] = true;
            log.add("press " + track + " " + Math.round(x) + " " + Math.round(y));
        }

        @Override public void moveTo(int track, float x, float y) {
            log.add("move " + track + " " + Math.round(x) + " " + Math.round(y));
        }

        @Override public void release(int track) {
            if (down[track]) log.add("release " + track);
            down[track] = false;
        }

        @Override public void releaseAll() {
            for (int i = 0; i < 3; i++) release(i);
        }

        @Override public boolean isDown(int track) {
            return down[track];
        }
    }

    /** A state line as the mod's state record becomes JSON (Codec.buildStateJson's keys). */
    private static JSONObject state(int area, boolean town, double wx, double wy) throws Exception {
        return new JSONObject().put("gebiet", area).put("stadt", town).put("px", 400).put("py", 300)
                .put("gw", 800).put("gh", 600).put("wx", wx).put("wy", wy).put("lebenPct", 100)
                .put("leben", 50).put("lebenMax", 50);
    }

    private static SaveState save(JSONObject j) {
        return SaveState.fromJson(j, j.toString());
    }

    /** Screen position of a world point seen from the hero at (wx, wy) on screen (400, 300). */
    private static int[] screen(double wx, double wy, double tx, double ty) {
        double dx = tx - wx, dy = ty - wy;
        return new int[]{(int) Math.round(400 + (dx - dy) * 16), (int) Math.round(300 + (dx + dy) * 8)};
    }

    private static TileMap openMap(int area) {
        TileMap map = new TileMap(area);
        byte[] rows = new byte[8 * 64];
        java.util.Arrays.fill(rows, (byte) 0xFF);
        map.putChunkData(1, 0, 0, 64, 64, 0, 64, rows, 0);
        map.updateChunks(1, Collections.emptyList());
        return map;
    }

    private static SaveState.Room room(int area) throws Exception {
        return SaveState.Room.fromJson(new JSONObject().put("gebiet", area).put("bereit", 2)
                .put("box", new JSONArray().put(0).put(0).put(64).put(64)).put("ausgaenge", new JSONArray()));
    }

    @Test
    public void huntingPicksATargetWalksToItAndAttacks() throws Exception {
        Navigator nav = new Navigator(0);
        nav.setTileMap(openMap(2));
        nav.strategies.add(new HuntingStrategy(nav));
        nav.controls = SaveState.ControlSettings.fromJson(new JSONObject());
        Touches fingers = new Touches();
        SkillCaster caster = new SkillCaster(fingers, (kind, text) -> { });

        // A monster 25 subtiles east: too far to fight, so it is hunted.
        int[] far = screen(20, 20, 45, 20);
        JSONObject j = state(2, false, 20, 20).put("monster",
                new JSONArray().put(new JSONArray().put(77).put(far[0]).put(far[1]).put(100).put(0).put("1")));
        Navigator.MoveCommand move = nav.nextMove(save(j), room(2), 1000);
        assertTrue(move.label, move.label.startsWith("Jagd 77"));
        assertFalse(move.hasKey);
        // Along the path found on the map: roughly east in world terms.
        assertEquals(Navigator.headingFor(25, 0), move.angle, 0.3);
        caster.update(move, nav.controls, 1000);
        assertEquals("press 0 370 760", fingers.log.get(0));
        assertTrue(fingers.log.toString(), fingers.log.get(2).startsWith("move 0 "));

        // Close by now: the attack key is held, the joystick let go.
        int[] near = screen(20, 20, 22, 20);
        j = state(2, false, 20, 20).put("monster",
                new JSONArray().put(new JSONArray().put(77).put(near[0]).put(near[1]).put(100).put(0).put("1")));
        move = nav.nextMove(save(j), room(2), 1100);
        assertTrue(move.hasKey);
        assertEquals("attack", move.key);
        assertTrue(nav.isBusy());
        caster.update(move, nav.controls, 1100);
        assertTrue(fingers.log.toString(), fingers.log.contains("release 0"));
        assertTrue(fingers.log.toString(), fingers.log.contains("press 1 2180 756"));
        assertFalse(nav.isCleared(1100));
    }

    @Test
    public void aDoorOnTheWayIsOpenedBeforeWalkingOn() throws Exception {
        Navigator nav = new Navigator(0);
        nav.setTileMap(openMap(2));
        nav.controls = SaveState.ControlSettings.fromJson(new JSONObject());
        // A closed door (object type 0, flags 8) two subtiles ahead, nothing else in sight.
        int[] at = screen(20, 20, 22, 20);
        JSONObject j = state(2, false, 20, 20).put("objekte",
                new JSONArray().put(new JSONArray().put(9).put(at[0]).put(at[1]).put(0).put(8)));
        Navigator.MoveCommand move = nav.nextMove(save(j), room(2), 1000);
        assertTrue(move.label, move.label.startsWith("Erkunden"));
        move = nav.nextMove(save(j), room(2), 1100);
        assertEquals("interact", move.tapKey);
        assertTrue(move.label, move.label.startsWith("Tür öffnen (9)"));
        new SkillCaster(new Touches(), (kind, text) -> { }).update(move, nav.controls, 1100);
        assertTrue(move.handled);
        // Gone after the tap: opened, the walk goes on.
        move = nav.nextMove(save(state(2, false, 20, 20)), room(2), 1300);
        assertEquals(1, nav.interactions.successCount);
        assertNull(move.tapKey);
    }

    private static JSONObject npcs(double x, double y) throws Exception {
        // Akara (text 148) is healer and merchant in the camp; the chest (category 2).
        return new JSONObject().put("orte", new JSONArray()
                .put(new JSONArray().put(1).put(148).put(1).put(x).put(y))
                .put(new JSONArray().put(2).put(0).put(1).put(30).put(40)));
    }

    @Test
    public void townTripWalksToTheMerchantAndBuysPotions() throws Exception {
        TownWalker walker = new TownWalker();
        walker.smithEnabled = false;
        walker.returnToChest = false;
        walker.orderPicker = (s, p) -> new TownWalker.Supplies(3, 2, 0, 0, 0, 5, 100L);
        SaveState.Profile p = SaveState.Profile.fromJson(npcs(60, 60));
        walker.start(0);

        walker.step(save(state(1, true, 20, 20)), p, 10_100);
        assertEquals(TownWalker.State.ZUM_HEILER, walker.getState());
        Navigator.MoveCommand out = walker.step(save(state(1, true, 20, 20)), p, 10_200);
        assertTrue(out.label, out.label.contains("zum Heiler 148"));
        assertEquals(Navigator.headingFor(40, 40), out.angle, 1e-6);

        walker.step(save(state(1, true, 60, 60)), p, 10_300);
        out = walker.step(save(state(1, true, 60, 60)), p, 10_400);
        assertEquals("interact", out.tapKey);
        walker.step(save(state(1, true, 60, 60).put("npc", true)), p, 10_500);
        walker.step(save(state(1, true, 60, 60)), p, 10_600);
        assertEquals(TownWalker.State.ZUM_HAENDLER, walker.getState());
        walker.step(save(state(1, true, 60, 60)), p, 10_700);
        assertEquals(TownWalker.State.REDEN_HAENDLER, walker.getState());
        // The shop window (flag 12) is open: the purchase goes to the mod as an order.
        walker.step(save(state(1, true, 60, 60).put("fenster", "1000")), p, 10_800);
        assertEquals(TownWalker.State.EINKAUFEN, walker.getState());
        out = walker.step(save(state(1, true, 60, 60).put("fenster", "1000")), p, 10_900);
        assertNotNull(out.command);
        assertTrue(out.command, out.command.matches("traenke \\d+ 3 2 0 0 100"));
    }

    @Test
    public void townTripWithoutStashTouchesTheChestOnceAndHeadsBack() throws Exception {
        TownWalker walker = new TownWalker();
        walker.smithEnabled = false;
        walker.returnToChest = true;
        SaveState.Profile p = SaveState.Profile.fromJson(npcs(20, 20));
        walker.start(0);
        walker.step(save(state(1, true, 20, 20)), p, 100);
        walker.step(save(state(1, true, 20, 20)), p, 200);
        walker.step(save(state(1, true, 20, 20)), p, 300);
        walker.step(save(state(1, true, 20, 20).put("npc", true)), p, 400);
        walker.step(save(state(1, true, 20, 20)), p, 500);
        assertEquals(TownWalker.State.ZUR_TRUHE, walker.getState());
        walker.step(save(state(1, true, 30, 40)), p, 600);
        assertEquals(TownWalker.State.TRUHE, walker.getState());
        Navigator.MoveCommand out = walker.step(save(state(1, true, 30, 40)), p, 3200);
        assertEquals("interact", out.tapKey);
        // The chest was touched: with no window left open the walker goes on to the portal.
        walker.step(save(state(1, true, 30, 40)), p, 3300);
        assertEquals(TownWalker.State.ZUM_PORTAL, walker.getState());
    }

    @Test
    public void townTripStashesTheLootOnceAndHeadsBack() throws Exception {
        TownWalker walker = new TownWalker();
        walker.smithEnabled = false;
        walker.itemStates = new java.util.HashMap<>(Collections.singletonMap(501L, LootFilter.Decision.TRUHE));
        SaveState.Profile p = SaveState.Profile.fromJson(npcs(20, 20).put("gegenstaende",
                new JSONArray().put(new JSONArray().put(501).put("x").put(0).put(0).put(0).put(0))));
        walker.start(0);
        walker.step(save(state(1, true, 20, 20)), p, 100);
        walker.step(save(state(1, true, 20, 20)), p, 200);
        walker.step(save(state(1, true, 20, 20)), p, 300);
        walker.step(save(state(1, true, 20, 20).put("npc", true)), p, 400);
        walker.step(save(state(1, true, 20, 20)), p, 500);
        assertEquals(TownWalker.State.ZUR_TRUHE, walker.getState());
        walker.step(save(state(1, true, 30, 40)), p, 600);
        walker.step(save(state(1, true, 30, 40)), p, 3200);
        // The chest window (flag 25) is open: the item goes to the mod as a stash order.
        walker.step(save(state(1, true, 30, 40).put("fenster", "2000000")), p, 3300);
        Navigator.MoveCommand out = walker.step(save(state(1, true, 30, 40).put("fenster", "2000000")), p, 3400);
        assertTrue(out.command, out.command.matches("truhe \\d+ 0 501"));
        long id = Long.parseLong(out.command.split(" ")[1]);
        walker.step(save(state(1, true, 30, 40).put("fenster", "2000000")
                .put("ladenAuftrag", new JSONArray().put(id).put(18).put(2).put(0).put(1).put(0))), p, 3500);
        assertEquals(TownWalker.State.TRUHE_ZU, walker.getState());
        // The chest closed: stashed once, the walker heads for the portal.
        walker.step(save(state(1, true, 30, 40)), p, 3600);
        assertEquals(TownWalker.State.ZUM_PORTAL, walker.getState());
    }

    @Test
    public void waypointRouteTravelsToTheNextWaypointArea() throws Exception {
        WaypointRoute route = new WaypointRoute();
        Navigator nav = new Navigator(0);
        route.startRoute(2);
        int[] wp = screen(20, 20, 21, 20);
        JSONArray objects = new JSONArray().put(new JSONArray().put(5).put(wp[0]).put(wp[1]).put(3).put(0));
        SaveState.Profile p = SaveState.Profile.fromJson(new JSONObject());

        Navigator.MoveCommand cmd = route.tick(save(state(2, false, 20, 20).put("objekte", objects)), room(2), p, nav, 10_000);
        assertEquals("interact", cmd.tapKey);
        assertEquals(3, route.getTargetArea());
        // The waypoint window (flag 20) opens: the act tab, then the row of Cold Plains.
        JSONObject open = state(2, false, 20, 20).put("objekte", objects).put("fenster", "100000");
        route.tick(save(open), room(2), p, nav, 10_100);
        cmd = route.tick(save(open), room(2), p, nav, 10_200);
        assertEquals(115, cmd.spot[0]);
        assertEquals(75, cmd.spot[1]);
        cmd = route.tick(save(open), room(2), p, nav, 10_900);
        assertEquals(200, cmd.spot[0]);
        assertEquals(138 + 35, cmd.spot[1]);
        assertEquals(WaypointRoute.Status.LAEUFT, route.state);
        route.tick(save(state(3, false, 50, 50)), room(3), p, nav, 12_000);
        assertEquals(WaypointRoute.Status.ANGEKOMMEN, route.state);
        assertEquals(1, route.arrivals);
    }

    private static final class FarmHost implements ZoneFarmer.Host {
        @Override public void log(String tag, String message) { }
        @Override public void setPaused(boolean paused) { }
        @Override public SaveState.Profile getRoute() { return null; }
        @Override public TownWalker.OrderPicker getRetreatSettings() { return null; }
        @Override public int getPortalCount() { return 3; }
        @Override public String getZoneName(int zoneId) { return "Gebiet " + zoneId; }
        @Override public long getSpawnTime() { return 0; }
        @Override public SaveState.Room getLastMove() { return null; }
        @Override public int getRouteIndex() { return 0; }
        @Override public long getTime() { return 0; }
        @Override public boolean showStatus(String s) { return true; }
        @Override public boolean stopWith(String reason, boolean normalEnd, SaveState.ControlSettings ctl) { return true; }
    }

    private static final class Listener implements QuestController.QuestListener {
        final Set<Long> blocked;

        Listener() {
            this(Collections.emptySet());
        }

        Listener(Set<Long> blocked) {
            this.blocked = blocked;
        }

        @Override public boolean isReachable(SaveState.Profile target) { return true; }
        @Override public void markAttempt(SaveState.Profile target, SaveState.ControlSettings controls) { }
        @Override public SaveState.Profile currentTarget() { return null; }
        @Override public Set<Long> blockedSpots() { return blocked; }
        @Override public void close() { }
        @Override public void log(String category, String detail) { }
    }

    @Test
    public void denOfEvilClearedInTheCaveGoesOnToTheHandIn() {
        Navigator nav = new Navigator(0);
        SkillCaster caster = new SkillCaster(new Touches(), (kind, text) -> { });
        ZoneFarmer farmer = new ZoneFarmer(nav, caster, new FarmHost());
        QuestController quest = new QuestController(QuestCatalog.caveQuest, 1, nav, caster, new TownWalker(),
                farmer, new Listener());
        // Level 5 in the cave (area 8): clearing starts.
        assertEquals(QuestTracker.Action.LEEREN, quest.questState.nextAction(8, 5, -1, 1000));
        assertEquals(QuestTracker.Phase.ERLEDIGEN, quest.questState.getPhase());
        farmer.zoneId = 8;
        // The farmer reports the cave empty: the quest goes on to Akara.
        assertFalse(quest.handleStatus("Gebiet leer"));
        assertEquals(QuestTracker.Phase.ABGEBEN, quest.questState.getPhase());
    }

    @Test
    public void theHandInInTownOpensTheQuestLogFirst() throws Exception {
        Navigator nav = new Navigator(0);
        List<String> taps = new ArrayList<>();
        SkillCaster caster = new SkillCaster(new Touches(), (kind, text) -> taps.add(text));
        ZoneFarmer farmer = new ZoneFarmer(nav, caster, new FarmHost());
        QuestController quest = new QuestController(QuestCatalog.caveQuest, 1, nav, caster, new TownWalker(),
                farmer, new Listener());
        quest.questState.nextAction(8, 5, -1, 1000);
        farmer.zoneId = 8;
        quest.handleStatus("Gebiet leer");
        // In town, no window open, the quest word says the cave is empty but not yet rewarded: the log is opened.
        quest.updateQuestWord(new int[]{0, 2}, 2000);
        SaveState.ControlSettings controls = SaveState.ControlSettings.fromJson(new JSONObject());
        assertFalse(quest.step(save(state(1, true, 20, 20)), controls, 2000));
        assertFalse(quest.step(save(state(1, true, 20, 20)), controls, 2700));
        assertTrue(taps.toString(), taps.stream().anyMatch(t -> t.startsWith("Quest-Log öffnen")));
    }

    /** Clears the cave with the quest word known but not done: the search reopens the spots of live monsters only. */
    private static QuestTracker.Phase searchAfterEmptyCave(Set<Long> killed) throws Exception {
        long now = android.os.SystemClock.uptimeMillis();
        Navigator nav = new Navigator(now);
        nav.setTileMap(openMap(8));
        SkillCaster caster = new SkillCaster(new Touches(), (kind, text) -> { });
        ZoneFarmer farmer = new ZoneFarmer(nav, caster, new FarmHost());
        QuestController quest = new QuestController(QuestCatalog.caveQuest, 1, nav, caster, new TownWalker(),
                farmer, new Listener(killed));
        int[] at = screen(20, 20, 21, 20);
        JSONObject j = state(8, false, 20, 20).put("monster",
                new JSONArray().put(new JSONArray().put(77).put(at[0]).put(at[1]).put(100).put(0).put("1")));
        // The hero walks the cave: the coverage grid marks the cells around him.
        nav.nextMove(save(state(8, false, 20, 20)), room(8), now);
        nav.nextMove(save(state(8, false, 20, 20)), room(8), now + 100);
        assertTrue(nav.gridForCurrentArea().countMarked() > 0);
        quest.updateQuestWord(new int[]{0, 4}, now);
        quest.questState.nextAction(8, 5, 4, now);
        assertTrue(quest.step(save(j), SaveState.ControlSettings.fromJson(new JSONObject()), now));
        farmer.zoneId = 8;
        quest.handleStatus("Gebiet leer");
        return quest.questState.getPhase();
    }

    @Test
    public void caveSearchSkipsTheSpotsOfKilledMonsters() throws Exception {
        assertEquals(QuestTracker.Phase.ERLEDIGEN, searchAfterEmptyCave(Collections.emptySet()));
        assertEquals(QuestTracker.Phase.ABGEBEN, searchAfterEmptyCave(Collections.singleton(77L)));
    }

    @Test
    public void autoEquipSendsTheUsableWeaponAndWaitsForTheAnswer() throws Exception {
        File game = tmp.newFolder("game");
        GameFolderMaker.make(game);
        BinaryRuleTable table;
        try (Archive a = new Archive(game)) {
            table = BinaryRuleTable.load(a.getBytes("data\\global\\excel\\weapons.bin"),
                    a.getBytes("data\\global\\excel\\itemtypes.bin"));
        }
        assertNotNull(table);
        // Nothing in the hand, a hand axe in the inventory (category 0, kind 16).
        JSONObject profile = new JSONObject().put("stufe", 5).put("werte", new JSONArray().put(20).put(10).put(20).put(20))
                .put("gegenstaende", new JSONArray()
                        .put(new JSONArray().put(501).put("hax").put(16).put(0).put(0).put(0).put(0)));
        SaveState.Profile p = SaveState.Profile.fromJson(profile);
        WeaponRules.Context context = WeaponRules.createContext(p, 0, new int[]{20, 10, 20, 20});
        assertNull(WeaponRules.explainUnusable(table, context, "hax", false));

        SendTracker tracker = new SendTracker();
        SendTracker.Result r = tracker.update(table, p, context, false, true, 0, 0, 10_000);
        assertEquals(SendTracker.Action.SENDEN, r.action);
        assertEquals(501, r.itemId);
        r = tracker.update(table, p, context, false, true, 0, 0, 10_500);
        assertEquals(SendTracker.Action.HALTEN, r.action);
        // The mod's answer (a new answer number, outcome 1): worn.
        r = tracker.update(table, p, context, false, true, 1, 1, 11_000);
        assertEquals("angelegt", r.message);
        assertFalse(tracker.isBusy(11_000));
    }
}
