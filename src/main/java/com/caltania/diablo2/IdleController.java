package com.caltania.diablo2;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import app.archive.DebugLog;
import app.archive.RepeatedLogFilter;
import app.archive.SaveRecord;

import app.assist.CombatController;
import app.assist.ContainerStrategy;
import app.assist.HuntingStrategy;
import app.assist.Navigator;
import app.assist.QuestCatalog;
import app.assist.QuestController;
import app.assist.QuestDefinition;
import app.assist.QuestTracker;
import app.assist.SkillTable;
import app.assist.WeaponRules;
import com.caltania.d2.Codec;
import app.assist.SaveState;
import app.assist.SendTracker;
import app.assist.SkillCaster;
import app.assist.TileMap;
import app.assist.TownVisit;
import app.assist.TownWalker;
import app.assist.WaypointRoute;
import app.assist.ZoneFarmer;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the idle mode: hunting a level, retreating to town, travelling on by
 * waypoint, or running a quest. Gives up with a short note when something is off.
 */
final class IdleController {

    interface Host {

        String getString(int resId, Object... formatArgs);

        GameSession getCharacter();

        void refresh();

        boolean hasOption(int key);

        BlobHeader getStatus();

        Set getOwnedSkills();

        SkillTable getConfig();

        boolean hasRoleAt(int classId, String characterName);

        TownWalker.Supplies resolveRoute(SaveState state);

        boolean isPauseWanted();

        BinaryRuleTable getInputState();

        void onTouch(MotionEvent event);

        String getUserName();

        void setHeld(Set keys);

        File getDataDir();

        void showMessage(String msg);

        void pause(boolean pauseWanted);

        SkillBuilds.Build findBuild(int classId, String characterName);

        /** The settings row "Beim Händler verkaufen": town trips sell what the loot filter marks for it. */
        boolean isAutoTrade();
    }

    enum State {OFF, WANTED, PREPARING, ACTIVE, RETREAT, RETURNING, TRAVEL}

    private int levelsCleared;
    private long brokenItemNoticeTime;
    private long fewPotionsNoticeTime;

    /**
     * set when the game state went missing outside; the pause is then made up for later.
     */
    private boolean pauseLater;
    private long pauseLaterUntil;

    /**
     * when the current level was entered.
     */
    private long levelChangedTime;
    private SkillBuilds.Build lastBuild;

    /**
     * the quest currently in progress, or null in the hunting mode.
     */
    private QuestDefinition quest;
    private QuestController questTracker;
    private ZoneFarmer questRunner;
    private boolean questEnded;
    private boolean questPaused;
    private SaveState.Profile lastSnapshot;
    private long lastSnapshotStamp;
    private long lastRoomTime;
    private SaveState.Room lastRoom;
    private long lastCoverageLog;
    private long stateSince;
    private long lastUpdate;
    private long activeSince;
    private int kills;
    private boolean pausedByMenu;
    private Navigator level;
    private ContainerStrategy levelState;
    private long lastSafetyCheck;
    private SendTracker equipper;
    private volatile boolean equipping;
    private long lastMana = -500L;
    private SkillCaster navigator;
    private String statusText = "";
    private TownVisit retreat;
    private WaypointRoute townTrip;
    private State state = State.OFF;

    /**
     * maximum duration of an active session (ms).
     */
    private long timeout = 900000L;

    /**
     * life percentage below which a retreat starts.
     */
    private int retreatLifePercent = 25;
    private final Set killedIds = new HashSet<>();
    private final Set killedIdsSeen = new HashSet<>();
    private boolean autoResume = true;
    private final ResumeTimer resumeTimer = new ResumeTimer(600000L);

    /**
     * sequence number and level at the start; -1 until the start point is secured.
     */
    private int seqAtStart = -1;
    private int levelAtStart = -1;
    private int lastLevel = -1;
    private final SkillRestorer navigationCheck = new SkillRestorer();
    private SkillPoints skillPoints = new SkillPoints();
    private int lastRoleLevel = -1;

    private final SkillRestorer.RestoreHost navListener =
            new SkillRestorer.RestoreHost() {
                @Override
                public void sendCommand(int key) {
                    host.getCharacter().pressKey(false, key);
                }

                @Override
                public void log(String msg) {
                    IdleController.log(msg);
                }

                @Override
                public boolean hasHotkey(int key) {
                    return host.hasOption(key);
                }
            };

    private String lastNavText = "";
    private final RepeatedLogFilter navLog = new RepeatedLogFilter();
    private final Map navLogs = new HashMap<>();

    private final SkillPoints.PointsListener skillPointsListener =
            new SkillPoints.PointsListener() {
                @Override
                public void onChange(int kind, int value) {
                    IdleController.log("points: " + (kind == 1 ? "skill " : "stat ")
                            + value + " (" + skillPoints + ")");
                    host.getCharacter().spendPoint(kind, value, -1);
                }

                @Override
                public void log(String msg) {
                    IdleController.log(msg);
                }
            };

    private final Host host;
    private final TouchSink pointer;

    IdleController(Host host) {
        this.host = host;
        pointer = new TouchSink(host::onTouch);
    }

    /**
     * re-evaluates at most every 5 s whether the level may still hold a key.
     */
    private void refreshSafetyFlag(GameSession character, long now) {
        if (levelState == null || now - lastSafetyCheck < 5000L) return;
        lastSafetyCheck = now;
        boolean hasKey = false;
        byte[] planBlob = character.getFigurePacket();
        if (planBlob != null) {
            try {
                String src = Codec.parseFigure(planBlob, planBlob.length, now);
                if (src != null) {
                    hasKey = ContainerStrategy.carriesKey(
                            SaveState.Profile.fromJson(new JSONObject(src)));
                }
            } catch (JSONException ignored) {
            }
        }
        levelState.hasKey = hasKey;
    }

    private TownWalker.Supplies lookupRoute(SaveState state_d2, SaveState.Profile profile) {
        return host.resolveRoute(state_d2);
    }

    private void resumePauseIfDue(long now) {
        if (!pauseLater) return;
        if (now > pauseLaterUntil) {
            pauseLater = false;
            log("pause later dropped: time up");
            return;
        }
        BlobHeader status = host.getStatus();
        if (status == null) return;
        pauseLater = false;
        if (status.inTown) {
            log("pause later dropped: in town");
            return;
        }
        log("pause made up for");
        host.pause(true);
    }

    /**
     * carries out a shop order: a command word followed by numbers.
     */
    private static boolean handleOrder(GameSession character, String order) {
        String[] parts = order.split(" ");
        if (character == null) return false;
        try {
            if (parts[0].equals("traenke") && parts.length == 7 && Long.parseLong(parts[1]) > 0L) {
                log("order " + order);
                character.buyPotions(Long.parseLong(parts[1]),
                        new PotionOrder.Counts(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                                Integer.parseInt(parts[4]), Integer.parseInt(parts[5])),
                        (int) Math.min(Integer.MAX_VALUE, Long.parseLong(parts[6])));
                return true;
            }
            if (parts[0].equals("rollen") && parts.length == 4 && Long.parseLong(parts[1]) > 0L) {
                log("order " + order);
                character.buyScrolls(Long.parseLong(parts[1]), Integer.parseInt(parts[2]),
                        (int) Math.min(Integer.MAX_VALUE, Long.parseLong(parts[3])), false);
                return true;
            }
            boolean toChest = parts[0].equals("truhe") && parts.length == 4;
            if ((parts[0].equals("verkaufen") && parts.length == 3 || toChest) && Long.parseLong(parts[1]) > 0L) {
                log("order " + order);
                String list = parts[parts.length - 1];
                String[] ids;
                if (list.equals("-")) {
                    ids = new String[0];
                } else {
                    ids = list.split(",");
                }
                long[] itemIds = new long[ids.length];
                for (int n = 0; n < ids.length; n++) {
                    itemIds[n] = Long.parseLong(ids[n]);
                }
                character.sellOrStash(!toChest, Long.parseLong(parts[1]), itemIds,
                        toChest ? Long.parseLong(parts[2]) : 0L);
                return true;
            }
            if (parts[0].equals("foliant") && parts.length == 3 && Long.parseLong(parts[1]) > 0L) {
                log("order " + order);
                character.buyScrolls(Long.parseLong(parts[1]), 1,
                        (int) Math.min(Integer.MAX_VALUE, Long.parseLong(parts[2])), true);
                return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        if (parts.length != 2) return false;
        try {
            long value = Long.parseLong(parts[1]);
            log("order " + order);
            if (parts[0].equals("npc") && value >= 0L && value < 16L) {
                character.talkToNpc((int) value);
                return true;
            }
            if (parts[0].equals("reparieren") && value > 0L) {
                character.repair(value);
                return true;
            }
        } catch (NumberFormatException ignored) {
        }
        return false;
    }

    private static boolean hasBlockingStatus(BlobHeader s) {
        return (s.panelMask & ~0x2001302L) != 0L;
    }

    private String statusSuffix() {
        SaveRecord figure = host.getCharacter().getFreshPoints(3000L);
        boolean hasUnspent = figure != null && (figure.maxPoints > 0 || figure.points > 0);
        String problem = skillPoints.problem();
        int leftOver = skillPoints.pendingSkills() + skillPoints.pendingStats();
        String note = null;
        String pointsNote;
        if (leftOver > 0) {
            pointsNote = host.getString(2131690224, skillPoints.pendingSkills(), skillPoints.pendingStats());
        } else {
            pointsNote = null;
        }
        if (hasUnspent && problem != null) {
            note = host.getString(2131690223,
                    host.getString("no build".equals(problem)
                            ? 2131690220
                            : "no effect".equals(problem)
                            ? 2131690221
                            : 2131690222));
        }
        if (pointsNote == null) {
            pointsNote = note;
        } else if (note != null) {
            pointsNote = pointsNote + ", " + note;
        }
        return pointsNote;
    }

    /**
     * re-reads the quest snapshot only when the game has written a new one.
     */
    private void updateSnapshot(GameSession character, long now) throws JSONException {
        long stamp = character.getFigureTime();
        if (stamp != lastSnapshotStamp) {
            byte[] blob = character.getFigurePacket();
            if (blob != null) {
                String src = Codec.parseFigure(blob, blob.length, now);
                if (src != null) {
                    lastSnapshot = SaveState.Profile.fromJson(new JSONObject(src));
                    lastSnapshotStamp = stamp;
                }
            }
        }
        SaveState.Profile snapshot = lastSnapshot;
        if (snapshot != null) {
            snapshot.timeMs = lastSnapshotStamp;
        }
        questTracker.onQuestWordUpdate(character.questState(), character.questFlags());
    }

    private void finishQuest(BlobHeader s) {
        QuestTracker result = questTracker.questState;
        String name = questName(quest);
        QuestTracker.Outcome reason = result.outcome;
        String message;
        if (reason == null) {
            message = host.getString(2131690235, name);
        } else {
            switch (reason) {
                case ABGESCHLOSSEN:
                    message = host.getString(2131690228, name);
                    break;
                case SCHON_ERLEDIGT:
                    message = host.getString(2131690226, name);
                    break;
                case ZU_OFT_GESTORBEN:
                    message = host.getString(2131690227, name);
                    break;
                case NICHT_LEER:
                    message = host.getString(2131690232, name);
                    break;
                case KEINE_BELOHNUNG:
                    message = host.getString(2131690230, name, quest.goal);
                    break;
                case NICHT_ERREICHT:
                    message = host.getString(2131690233, name, quest.goal);
                    break;
                case ZEIT_UM:
                    message = host.getString(2131690236, name, 4L);
                    break;
                case KAPUTT:
                    message = host.getString(2131690239, host.getString(2131690242));
                    break;
                default:
                    message = host.getString(2131690235, name);
                    break;
            }
        }
        log("quest ended: " + result.target + " (" + reason + ")");
        fail(message);
        if (!s.inTown && reason != QuestTracker.Outcome.ZU_OFT_GESTORBEN) {
            host.pause(true);
        }
    }

    private String questName(QuestDefinition definition) {
        if (definition.number == 1 && definition.questGroup == 1) {
            return host.getString(2131690229);
        }
        return definition.toString();
    }

    private void startSession(BlobHeader status, GameSession character, long now) {
        state = State.ACTIVE;
        lastRoomTime = now;
        lastUpdate = now;
        activeSince = now;
        kills = 0;
        killedIds.clear();
        killedIdsSeen.clear();
        questEnded = false;
        questPaused = false;
        lastSnapshot = null;
        lastSnapshotStamp = 0L;
        level = new Navigator(now);
        equipper = new SendTracker();
        equipping = false;
        skillPoints = new SkillPoints();
        level.maxLevelTime = Navigator.levelTimeFor(retreatLifePercent);
        level.combat.setSkillBook(host.getConfig());
        level.active = true;
        levelState = new ContainerStrategy(level);
        lastSafetyCheck = 0L;
        level.strategies.add(levelState);
        level.strategies.add(new HuntingStrategy(level));
        navigator = new SkillCaster(pointer, (kind, line) -> logIdle(kind, line));
        TownWalker walker = new TownWalker();
        walker.lastTripTime = 0L;
        walker.completedTrips = 0;
        ZoneFarmer runner = new ZoneFarmer(level, navigator, new ZoneFarmer.Host() {
            private TownWalker.Supplies lookup(SaveState state_d2, SaveState.Profile profile) {
                return host.resolveRoute(state_d2);
            }

            @Override
            public void log(String key, String text) {
                IdleController.log("quest " + key + ": " + text);
            }

            @Override
            public SaveState.Profile getRoute() {
                return lastSnapshot;
            }

            @Override
            public long getTime() {
                return SystemClock.uptimeMillis();
            }

            @Override
            public void setPaused(boolean paused) {
                questPaused = paused;
            }

            @Override
            public boolean stopWith(String command, boolean flag, SaveState.ControlSettings settings) {
                return questTracker.handleStatus(command);
            }

            @Override
            public boolean showStatus(String order) {
                return handleOrder(character, order);
            }

            @Override
            public int getPortalCount() {
                BlobHeader current = host.getStatus();
                return current != null ? current.extraCount : -1;
            }

            @Override
            public String getZoneName(int value) {
                return Integer.toString(value);
            }

            @Override
            public TownWalker.OrderPicker getRetreatSettings() {
                return (visitState, profile) -> lookup(visitState, profile);
            }

            @Override
            public int getRouteIndex() {
                return IdleController.this.kills;
            }

            @Override
            public SaveState.Room getLastMove() {
                return lastRoom;
            }

            @Override
            public long getSpawnTime() {
                return lastRoomTime;
            }
        });
        questRunner = runner;
        runner.lowHpThreshold = retreatLifePercent;
        runner.retreatPlanner.supplies.sellEnabled = host.isAutoTrade();
        questTracker = new QuestController(quest, 1, level, navigator, walker, runner,
                new QuestController.QuestListener() {
                    @Override
                    public void log(String key, String text) {
                        IdleController.log("quest " + key + ": " + text);
                    }

                    @Override
                    public SaveState.Profile currentTarget() {
                        return lastSnapshot;
                    }

                    @Override
                    public void close() {
                        questEnded = true;
                    }

                    @Override
                    public Set<Long> blockedSpots() {
                        return killedIdsSeen;
                    }

                    @Override
                    public boolean isReachable(SaveState.Profile profile) {
                        return true;
                    }

                    @Override
                    public void markAttempt(SaveState.Profile profile,
                                            SaveState.ControlSettings settings) {
                    }
                });
        navigationCheck.setSkill(status.rightSkill, status.classId,
                character.getCharName(), status.slotIds, status.slotFlags);
        log("quest mode active: " + quest + ", seq " + status.sequence);
        lastBuild = null;
        checkBuild(status, character);
        host.refresh();
    }

    /**
     * one tick of the quest mode.
     */
    private void tickPreparing(BlobHeader s, GameSession character, long now) {
        if (Pause.isPaused(host.isPauseWanted(), s.isPaused(),
                state == State.PREPARING, now - stateSince)) {
            log("pause in " + state + ": pauseWanted " + host.isPauseWanted()
                    + ", state paused " + s.isPaused()
                    + ", seq " + s.sequence + " (at unpause " + seqAtStart + ")");
            fail(host.getString(2131690219));
            return;
        }
        SaveState.Room ev = loadEncounter(character, s, now);
        if (ev != null) {
            lastRoom = ev;
            lastRoomTime = now;
        }
        if (state == State.PREPARING) {
            boolean waiting = seqAtStart >= 0 && (0xffff & s.sequence - seqAtStart) == 0
                    || s.isPaused()
                    || ev == null;
            if (waiting) {
                if (now - stateSince > 15000L) {
                    fail(host.getString(2131690207));
                }
            } else {
                startSession(s, character, now);
            }
            return;
        }
        if (state != State.ACTIVE) return;

        if (now - activeSince > timeout) {
            fail(host.getString(2131690256, timeout / 60000L, kills));
            if (!s.inTown) host.pause(true);
            return;
        }
        try {
            String figureSrc = Codec.buildStateJson(s, now, character, host.getOwnedSkills());
            SaveState state_d2 = SaveState.fromJson(new JSONObject(figureSrc), figureSrc);
            if (level.combat.getSkillBook() == null) {
                level.combat.setSkillBook(host.getConfig());
            }
            updateSnapshot(character, now);
            recordKills(state_d2);
            updateRoles(s, character, state_d2, now, questTracker.needsHandIn());
            SaveState.ControlSettings d2Menu = SaveState.ControlSettings.fromJson(
                    new JSONObject(host.getUserName()));
            navigator.checkRelease(now);
            boolean proceed = questTracker.process(state_d2, d2Menu, now);
            if (questEnded) {
                finishQuest(s);
                return;
            }
            if (!proceed) return;
            if (!navigator.handleState(state_d2, d2Menu, now, now)) {
                return;
            }
            if (ev == null) {
                navigator.release("keine Gebietsdaten");
                if (now - lastRoomTime > 20000L) {
                    fail(host.getString(2131690207));
                }
                return;
            }
            TileMap field = character.mapCache().getMap();
            if (field != null && level.tileMap() != field) {
                level.setTileMap(field);
            }
            level.controls = d2Menu;
            if (!questTracker.isMoverBusy() && !questTracker.hasPendingDialog()
                    && !state_d2.inTown
                    && equipItems(character, state_d2, now)) {
                return;
            }
            refreshSafetyFlag(character, now);
            Navigator.MoveCommand move = questTracker.nextMove(state_d2, ev, lastSnapshot, now);
            updateNavigation();
            if (questRunner.checkZoneEmptyDefault(questTracker.isMoverBusy(), d2Menu, now)) {
                if (questEnded) finishQuest(s);
                return;
            }
            if ("mana".equals(move.tapKey)) lastMana = now;
            navigator.update(move, d2Menu, now);
            host.setHeld(level.heldKeys(now));
        } catch (Exception e) {
            fail(host.getString(2131690195, e.getMessage()));
        }
    }

    private void runIdleCheck(long now) {
        if (!navigationCheck.isActive()) return;
        BlobHeader status = host.getStatus();
        SkillRestorer.RestoreResult r = status != null
                ? navigationCheck.tick(now, autoResume, true, status.rightSkill,
                status.classId, host.getCharacter().getCharName(),
                status.slotIds, status.slotFlags, navListener)
                : navigationCheck.tick(now, autoResume, false, -1, -1, null,
                null, null, navListener);
        if (r == SkillRestorer.RestoreResult.FAILED) {
            host.showMessage(host.getString(2131690254));
        }
    }

    /**
     * one tick in retreat: the town visit runs until it is back or gives up.
     */
    private void tickRetreat(BlobHeader s, GameSession character, long now) {
        if (s.life <= 0) {
            fail(host.getString(2131690186));
            return;
        }
        if (host.isPauseWanted() || s.isPaused()) {
            fail(host.getString(2131690219));
            return;
        }
        if (retreat.isInTown()
                ? hasBlockingStatus(s)
                : hasBadStatus(s)) {
            fail(host.getString(2131690260));
            return;
        }
        try {
            String figureSrc = Codec.buildStateJson(s, now, character, host.getOwnedSkills());
            SaveState state_d2 = SaveState.fromJson(new JSONObject(figureSrc), figureSrc);
            if (now - activeSince > timeout) {
                if (state_d2.inTown) {
                    retreat.cancel();
                    fail(host.getString(2131690256, timeout / 60000L, kills));
                    return;
                }
                if (!retreat.isTraveling()) {
                    retreat.cancel();
                    fail(host.getString(2131690256, timeout / 60000L, kills));
                    host.pause(true);
                    return;
                }
            }
            TownVisit.VisitResult status = retreat.update(state_d2, now);
            if (status == TownVisit.VisitResult.ENDE_STADT) {
                log("retreat ended in town: " + retreat.getDetails());
                fail(host.getString(2131690239, describeExit(retreat.getExitReason())));
                return;
            }
            if (status == TownVisit.VisitResult.ENDE_DRAUSSEN) {
                log("retreat ended outside: " + retreat.getDetails());
                fail(host.getString(2131690239, describeExit(retreat.getExitReason())));
                host.pause(true);
                return;
            }
            if (status == TownVisit.VisitResult.IN_STADT) {
                SkillCaster caster = navigator;
                caster.dialogs.windowOpen = false;
                caster.release();
                level.covering = false;
                townTrip.startRoute(levelAtStart);
                state = State.TRAVEL;
                stateSince = now;
                log("town round done, on by waypoint from level " + levelAtStart);
                host.refresh();
                return;
            }
            if (status == TownVisit.VisitResult.ZURUECK) {
                navigator.dialogs.windowOpen = false;
                state = State.RETURNING;
                stateSince = now;
                levelAtStart = s.levelId;
                log("retreat " + retreat.getStepCount() + " done, life " + s.lifePercent + " %");
                host.refresh();
                return;
            }
            // the snapshot still belongs to the previous level
            if (state_d2.inTown && character.getFigureTime() < levelChangedTime) {
                navigator.release();
                if (now - levelChangedTime > 5000L) {
                    fail(host.getString(2131690239, host.getString(2131690247)));
                }
                return;
            }
            byte[] blob = character.getFigurePacket();
            String profileSrc;
            SaveState.Profile profile;
            if (blob != null && (profileSrc = Codec.parseFigure(blob, blob.length, now)) != null) {
                profile = SaveState.Profile.fromJson(new JSONObject(profileSrc));
            } else {
                profile = null;
            }
            SaveState.ControlSettings d2Bot =
                    SaveState.ControlSettings.fromJson(new JSONObject(host.getUserName()));
            navigator.checkRelease(now);
            navigator.dialogs.windowOpen = retreat.isInTown();
            if (!navigator.handleState(state_d2, d2Bot, now, now)) {
                return;
            }
            Navigator.MoveCommand move = retreat.stepPortal(state_d2, profile, now);
            String order = move.command;
            if (order != null) {
                move.orderAccepted = handleOrder(character, order);
            }
            if (move.tapKey == null
                    && state_d2.inTown && navigator.menuOpened
                    && d2Bot.has("menu_toggle")) {
                move.tapKey = "menu_toggle";
                move.label = "fold the menu row back";
                navigator.menuOpened = false;
            }
            navigator.update(move, d2Bot, now);
        } catch (Exception e) {
            fail(host.getString(2131690195, e.getMessage()));
        }
    }

    /**
     * how a town visit ended, in plain text - for the note.
     */
    private String describeExit(TownVisit.ExitReason reason) {
        if (reason == null) return "";
        switch (reason) {
            case ZU_OFT:           return host.getString(2131690252);
            case NICHT_GEHEILT:    return host.getString(2131690249);
            case NICHT_AM_PORTAL:  return host.getString(2131690248);
            case KAPUTT:           return host.getString(2131690242);
            case TRAENKE:          return host.getString(2131690245);
            case ROLLEN:           return host.getString(2131690246);
            case TRUHE_VOLL:       return host.getString(2131690251);
            case INVENTAR_VOLL:    return host.getString(2131690243);
            case STADT_OHNE_PORTAL:   return host.getString(2131690253);
            case STADT_VERLASSEN_OHNE_PORTAL:
                return host.getString(2131690253);
            case NUR_AKT_1_2:
                return host.getString(2131690241);
            case KEIN_PORTAL:
                return host.getString(2131690244);
            case GEBIET_VERLASSEN: return host.getString(2131690204);
            case FALSCHE_STADT: return host.getString(2131690253);
            default:               return host.getString(2131690250);
        }
    }

    /**
     * updates skill points and, when build or character level changed, the combat roles.
     */
    private void updateRoles(BlobHeader s, GameSession character, SaveState state_d2, long now,
                             boolean questGoal) {
        Iterator iterator = state_d2.aliveMonsters().iterator();
        boolean enemyNear = false;
        while (iterator.hasNext()) {
            if (state_d2.distance((SaveState.Unit) iterator.next()) < 500.0) {
                enemyNear = true;
                break;
            }
        }
        String name = character.getCharName();
        SkillBuilds.Build build;
        if (name != null) {
            build = host.findBuild(s.classId, name);
        } else {
            build = null;
        }
        SaveRecord figure = character.getFreshPoints(1500L);
        skillPoints.update(build, host.getConfig(), figure, !enemyNear && !questGoal, now,
                skillPointsListener);
        if (figure != null && (build != lastBuild || figure.flags != lastRoleLevel)) {
            lastBuild = build;
            int roleLevel = lastRoleLevel = figure.flags;
            level.combat.setSkillSet(build != null ? SkillBuilds.toCombatProfile(build, roleLevel) : null);
            log("roles of " + (build != null ? build.id : "no build") + " at level " + figure.flags);
        }
    }

    /**
     * warns when the character has no usable build.
     */
    private void checkBuild(BlobHeader status, GameSession character) {
        String name = character.getCharName();
        SkillBuilds.Build build = null;
        if (name != null && status.classId >= 0) {
            build = host.findBuild(status.classId, name);
        }
        if (build == null) return;
        if (!host.hasRoleAt(status.classId, name)) {
            host.showMessage(host.getString(2131690183));
        } else if ("nein".equals(build.idle)) {
            host.showMessage(host.getString(CombatController.hasPrimarySkills(status.classId)
                    ? 2131690181
                    : 2131690182));
        }
    }

    private static void log(String message) {
        DebugLog.log("idle: " + message);
        Log.i("D2Idle", message);
    }

    private void handleStandstill() {
        resetNavigation();
        if (level.stalled) {
            log("level clear by standstill: no coverage progress for 180 s");
        }
    }

    private void updateNavigation() {
        long now = SystemClock.uptimeMillis();
        if (level.covering && now - lastCoverageLog >= 60000L) {
            lastCoverageLog = now;
            log("coverage: " + level.coverageSummary(now) + ", kills " + kills);
        }
        if (level.navText.equals(lastNavText)) return;
        String text = lastNavText = level.navText;
        Iterator iterator = navLog.filter(text, now).iterator();
        while (iterator.hasNext()) {
            log("navigation: " + (String) iterator.next());
        }
    }

    /**
     * one tick on the way on by waypoint.
     */
    private void tickTown(BlobHeader s, GameSession character, long now) {
        if (s.life <= 0) {
            fail(host.getString(2131690186));
            return;
        }
        if (host.isPauseWanted() || s.isPaused()) {
            fail(host.getString(2131690219));
            return;
        }
        if ((s.panelMask & ~0x100200L) != 0L || s.npcId != 0) {
            fail(host.getString(2131690260));
            return;
        }
        try {
            String figureSrc = Codec.buildStateJson(s, now, character, host.getOwnedSkills());
            SaveState state_d2 = SaveState.fromJson(new JSONObject(figureSrc), figureSrc);
            if (now - activeSince > timeout && state_d2.inTown) {
                fail(host.getString(2131690256, timeout / 60000L, kills));
                return;
            }
            if (state_d2.inTown && character.getFigureTime() < levelChangedTime) {
                navigator.release();
                if (now - levelChangedTime > 5000L) {
                    fail(host.getString(2131690213, host.getString(2131690247)));
                }
                return;
            }
            byte[] blob = character.getFigurePacket();
            String profileSrc;
            SaveState.Profile profile;
            if (blob != null && (profileSrc = Codec.parseFigure(blob, blob.length, now)) != null) {
                profile = SaveState.Profile.fromJson(new JSONObject(profileSrc));
            } else {
                profile = null;
            }
            SaveState.Room room = loadEncounter(character, s, now);
            TileMap field = host.getCharacter().mapCache().getMap();
            if (field != null && level.tileMap() != field) {
                level.setTileMap(field);
            }
            SaveState.ControlSettings d2Bot =
                    SaveState.ControlSettings.fromJson(new JSONObject(host.getUserName()));
            level.controls = d2Bot;
            navigator.checkRelease(now);
            navigator.dialogs.windowOpen = townTrip.isRunning();
            if (!navigator.handleState(state_d2, d2Bot, now, now)) {
                return;
            }
            WaypointRoute trip = townTrip;
            String stageBefore = trip.status;
            Navigator.MoveCommand move = trip.tick(state_d2, room, profile, level, now);
            if (!townTrip.status.equals(stageBefore)) {
                log("on: " + townTrip.status);
            }
            WaypointRoute.Status tripStatus = townTrip.state;
            if (tripStatus == WaypointRoute.Status.ANGEKOMMEN) {
                SkillCaster caster = navigator;
                caster.dialogs.windowOpen = false;
                caster.release();
                level.covering = true;
                level.levelId = levelAtStart = s.levelId;
                state = State.RETURNING;
                stateSince = now;
                log("on in level " + levelAtStart + " (trip " + townTrip.arrivals + ")");
                host.refresh();
                return;
            }
            if (tripStatus == WaypointRoute.Status.ENDE) {
                log("on ended: " + townTrip.failReason);
                fail(host.getString(2131690213,
                        host.getString(townTrip.result == WaypointRoute.Outcome.KEIN_GEBIET
                                ? 2131690214 : 2131690215)));
                return;
            }
            if (move == null) {
                move = level.nextMove(state_d2, room, now);
            }
            if (move.tapKey == null
                    && state_d2.inTown && navigator.menuOpened
                    && d2Bot.has("menu_toggle")) {
                move.tapKey = "menu_toggle";
                move.label = "fold the menu row back";
                navigator.menuOpened = false;
            }
            navigator.update(move, d2Bot, now);
        } catch (Exception e) {
            fail(host.getString(2131690195, e.getMessage()));
        }
    }

    /**
     * area data of the current level, or null if missing or for another level.
     */
    private static SaveState.Room loadEncounter(GameSession character, BlobHeader s, long now) {
        byte[] ev = character.getTargetsPacket();
        if (ev == null) return null;
        String src = Codec.parseTargets(ev, ev.length, now);
        if (src == null) return null;
        try {
            SaveState.Room room = SaveState.Room.fromJson(new JSONObject(src));
            return room.areaId == s.levelId
                    && room.ready == 2 ? room : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean hasBadStatus(BlobHeader s) {
        return (s.panelMask & ~0x200L) != 0L || s.npcId != 0;
    }

    /**
     * counts a kill once for every monster that was seen alive and is now among the dead.
     */
    private void recordKills(SaveState state_d2) {
        for (SaveState.Unit monster : state_d2.monsters) {
            if (monster.quantity > 0) {
                killedIds.add(monster.id);
            }
        }
        for (SaveState.Unit monster : state_d2.corpses) {
            if (killedIds.contains(monster.id) && killedIdsSeen.add(monster.id)) {
                kills++;
            }
        }
    }

    private void stop(String message) {
        end(message, false);
    }

    /**
     * ends the session.
     *
     * @param background true when the app is in the background
     */
    private void end(String baseNote, boolean background) {
        State previous = state;
        String note = baseNote;
        String suffix;
        if (previous != State.OFF && previous != State.WANTED) {
            suffix = statusSuffix();
        } else {
            suffix = null;
        }
        if (suffix != null) note = note + " \u00b7 " + suffix;
        boolean engagement = isRunning();
        state = State.OFF;
        pointer.releaseAll();
        host.setHeld(null);
        if (engagement) host.getCharacter().setAutomated(false);
        TownVisit visit = retreat;
        if (visit != null) visit.cancel();
        if (level != null) {
            navigationCheck.arm(SystemClock.uptimeMillis(), 600000L);
        }
        level = null;
        navigator = null;
        quest = null;
        questTracker = null;
        questRunner = null;
        statusText = note;
        resetNavigation();
        log("end in " + previous + (background ? " (background)" : "") + ": " + note);
        host.showMessage(note);
        if (background || !autoResume) {
            resumeTimer.record(note, SystemClock.elapsedRealtime());
        }
        if (!background) {
            runIdleCheck(SystemClock.uptimeMillis());
        }
        host.refresh();
    }

    /**
     * equips the item the planner picks; true while equipping keeps the tick busy.
     */
    private boolean equipItems(GameSession character, SaveState state_d2, long now) {
        SaveRecord figure = character.getFreshPoints(3000L);
        int panels = character.getFlags();
        boolean due = equipper.canStart(now);
        byte[] blob;
        if (due) {
            blob = character.getFigurePacket();
        } else {
            blob = null;
        }
        SaveState.Profile profile;
        if (blob != null) {
            try {
                String src = Codec.parseFigure(blob, blob.length, now);
                if (src != null) {
                    profile = SaveState.Profile.fromJson(new JSONObject(src));
                } else {
                    profile = null;
                }
            } catch (JSONException e) {
                profile = null;
            }
        } else {
            profile = null;
        }
        WeaponRules.Context pick = profile != null
                ? WeaponRules.createContext(profile, state_d2.classId,
                figure != null && figure.baseStats != null ? figure.baseStats : null)
                : null;
        SendTracker.Result step = equipper.update(host.getInputState(), profile, pick, level.target(),
                panels >= 0 && (panels & 4) != 0,
                character.equipAnswerKey(),
                character.equipAnswerCode(),
                now);
        equipping = equipper.isBusy(now);
        switch (step.action) {
            case SENDEN:
                equipping = true;
                navigator.release("Anlegen");
                log("equip " + step.message + " (id " + step.itemId + ")");
                character.sendEquip(step.itemId, 4);
                return true;
            case HALTEN:
                navigator.release("Anlegen");
                if (!step.message.isEmpty()) {
                    log("equip " + step.itemId + ": " + step.message + ", holding still");
                }
                return true;
            case ENDE:
                navigator.release("Anlegen");
                log("equip ended: " + (step.forced ? "no answer, " : "item on the cursor, ")
                        + step.message);
                fail(step.forced ? host.getString(2131690193) : host.getString(2131690194, step.message));
                host.pause(true);
                return true;
            default:
                if (!step.message.isEmpty()) {
                    log("equip " + step.itemId + ": " + step.message);
                }
                return false;
        }
    }

    /**
     * writes a log line of the skill caster, with repeats folded per kind.
     */
    private void logIdle(String kind, String line) {
        RepeatedLogFilter filter = (RepeatedLogFilter) navLogs.get(kind);
        if (filter == null) {
            filter = new RepeatedLogFilter();
            navLogs.put(kind, filter);
        }
        Iterator iterator = filter.filter(line, SystemClock.uptimeMillis()).iterator();
        while (iterator.hasNext()) {
            DebugLog.log("idle " + kind + ": " + (String) iterator.next());
        }
    }

    private static SaveState.Profile loadSnapshot(GameSession character, long now) {
        byte[] blob = character.getFigurePacket();
        if (blob == null) return null;
        try {
            String src = Codec.parseFigure(blob, blob.length, now);
            return src == null ? null
                    : SaveState.Profile.fromJson(new JSONObject(src));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * flushes the folded log lines and forgets the last navigation text.
     */
    private void resetNavigation() {
        long now = SystemClock.uptimeMillis();
        String summary = navLog.flush(now);
        if (summary != null) log("navigation: " + summary);
        for (Map.Entry entry : (Set<Map.Entry>) navLogs.entrySet()) {
            String entrySummary = ((RepeatedLogFilter) entry.getValue()).flush(now);
            if (entrySummary != null) {
                DebugLog.log("idle " + (String) entry.getKey() + ": " + entrySummary);
            }
        }
        lastNavText = "";
    }

    boolean wasActiveRecently(long now) {
        return isRunning() && now - lastMana < 500L;
    }

    /**
     * the player asks for the idle mode; {@link #setEnabled(boolean)} then starts it, or
     * {@link #tick()} drops the wish after 3 s.
     */
    void request() {
        if (state != State.OFF) return;
        state = State.WANTED;
        stateSince = SystemClock.uptimeMillis();
        host.refresh();
    }

    void setEnabled(boolean on) {
        long now = SystemClock.uptimeMillis();
        autoResume = on;
        if (!on) {
            if (isRunning()) fail(host.getString(2131690196));
            return;
        }
        String reminder = resumeTimer.take(SystemClock.elapsedRealtime());
        if (reminder != null) {
            host.showMessage(reminder);
        }
        if (state == State.OFF) {
            runIdleCheck(now);
        }
        if (state != State.WANTED) return;
        if (now - stateSince > 3000L) {
            stop(host.getString(2131690212));
            return;
        }
        String reason = getBlockReason();
        if (reason != null) {
            stop(host.getString(2131690225, reason));
            return;
        }
        pausedByMenu = host.isPauseWanted();
        if (pausedByMenu) host.pause(false);
        BlobHeader status = host.getStatus();
        seqAtStart = status != null ? status.sequence : -1;
        levelAtStart = status != null ? status.levelId : -1;
        quest = status != null && status.inTown
                ? QuestCatalog.findQuest(host.getCharacter().questState())
                : null;
        questTracker = null;
        questRunner = null;
        host.getCharacter().setAutomated(true);
        state = State.PREPARING;
        stateSince = now;
        log("preparing: seq " + seqAtStart
                + ", level " + levelAtStart
                + ", pausedByMenu " + pausedByMenu
                + ", state paused " + (status != null && status.isPaused()));
        host.refresh();
    }

    void onPlayerTookOver() {
        if (pauseLater) log("pause later dropped: the player took over");
        pauseLater = false;
        if (state == State.OFF) {
            navigationCheck.cancel(navListener);
        }
    }

    State getState() {
        return state;
    }

    boolean isRunning() {
        return state != State.OFF
                && state != State.WANTED;
    }

    void tick() {
        long now = SystemClock.uptimeMillis();
        if (state == State.OFF) {
            resumePauseIfDue(now);
            runIdleCheck(now);
            return;
        }
        long patience = 3000L;
        if (state == State.WANTED) {
            if (now - stateSince > 3000L) {
                stop(host.getString(2131690211));
            }
            return;
        }
        BlobHeader status = host.getStatus();
        GameSession character = host.getCharacter();
        boolean retreating = state == State.RETREAT;
        boolean travelling = state == State.TRAVEL;
        if (status == null) {
            // quests, town visits and travel may take longer while the game loads
            boolean longWait = quest != null
                    || (retreating && retreat.isTraveling())
                    || travelling;
            if (longWait) patience = 20000L;
            SkillCaster caster = navigator;
            if (caster != null) caster.release();
            if (now - Math.max(stateSince, character.lastStateTime()) > patience) {
                boolean pauseAfterwards = !(retreating && !longWait && retreat.isPortalOpen());
                fail(host.getString(2131690208));
                if (pauseAfterwards) {
                    pauseLater = true;
                    pauseLaterUntil = now + 120000L;
                    log("pause later: no state outside");
                }
            }
            return;
        }
        if (status.levelId != lastLevel) {
            lastLevel = status.levelId;
            levelChangedTime = now;
        }
        if (retreating || travelling || state == State.RETURNING
                || quest != null && state == State.ACTIVE) {
            long roomTime = character.getTargetsTime();
            if (roomTime < levelChangedTime) {
                if (now - levelChangedTime > 5000L) {
                    fail(host.getString(2131690206));
                    return;
                }
                SkillCaster caster = navigator;
                if (caster != null) caster.release();
                return;
            }
        }
        if (!character.isReady()) {
            fail(host.getString(2131690206));
            return;
        }
        if (quest != null) {
            tickPreparing(status, character, now);
            return;
        }
        if (retreating) {
            tickRetreat(status, character, now);
            return;
        }
        if (travelling) {
            tickTown(status, character, now);
            return;
        }
        if (status.inTown) {
            fail(host.getString(2131690259));
            return;
        }
        if (status.levelId != levelAtStart) {
            fail(host.getString(2131690204));
            return;
        }
        if (status.life <= 0) {
            fail(host.getString(2131690186));
            return;
        }
        if (Pause.isPaused(host.isPauseWanted(), status.isPaused(),
                state == State.PREPARING, now - stateSince)) {
            log("pause in " + state + ": pauseWanted " + host.isPauseWanted()
                    + ", state paused " + status.isPaused()
                    + ", seq " + status.sequence + " (at unpause " + seqAtStart + ")");
            fail(host.getString(2131690219));
            return;
        }
        if (hasBadStatus(status)) {
            fail(host.getString(2131690260));
            return;
        }

        SaveState.Room loot = loadEncounter(character, status, now);
        if (state == State.PREPARING) {
            boolean waiting = seqAtStart >= 0 && (0xffff & status.sequence - seqAtStart) == 0
                    || status.isPaused()
                    || loot == null;
            if (waiting) {
                if (now - stateSince > 15000L) {
                    fail(host.getString(2131690207));
                }
            } else {
                state = State.ACTIVE;
                lastUpdate = now;
                activeSince = now;
                kills = 0;
                killedIds.clear();
                killedIdsSeen.clear();
                level = new Navigator(now);
                equipper = new SendTracker();
                equipping = false;
                skillPoints = new SkillPoints();
                level.covering = true;
                levelState = new ContainerStrategy(level);
                level.strategies.add(levelState);
                level.strategies.add(new HuntingStrategy(level));
                level.maxLevelTime = Navigator.levelTimeFor(retreatLifePercent);
                level.levelId = status.levelId;
                level.combat.setSkillBook(host.getConfig());
                level.active = true;
                navigator = new SkillCaster(pointer, (kind, line) -> logIdle(kind, line));
                SkillCaster.DialogFlags flags = navigator.dialogs;
                flags.allowTips = false;
                flags.allowPause = false;
                flags.allowClose = false;
                retreat = new TownVisit();
                retreat.supplies.orderPicker = (visitState, profile) -> lookupRoute(visitState, profile);
                retreat.supplies.itemStates = level.pickups;
                retreat.supplies.sellEnabled = host.isAutoTrade();
                townTrip = new WaypointRoute();
                levelsCleared = 0;
                navigationCheck.setSkill(status.rightSkill, status.classId,
                        character.getCharName(), status.slotIds, status.slotFlags);
                log("active in level " + levelAtStart
                        + ", seq " + status.sequence + ", right skill " + status.rightSkill);
                lastBuild = null;
                checkBuild(status, character);
                host.refresh();
            }
            return;
        }

        if (state == State.RETURNING) {
            SkillCaster caster = navigator;
            if (caster != null) {
                caster.release("zur\u00fcck, warte auf Gebietsdaten");
            }
            if (loot != null) {
                state = State.ACTIVE;
                lastUpdate = now;
                log("active again after retreat " + retreat.getStepCount());
                host.refresh();
            } else if (now - stateSince > 15000L) {
                fail(host.getString(2131690207));
            }
            return;
        }

        if (loot != null) {
            lastUpdate = now;
        } else if (now - lastUpdate > 6000L) {
            fail(host.getString(2131690207));
            return;
        }
        if (now - activeSince > timeout) {
            fail(host.getString(2131690256, timeout / 60000L, kills));
            host.pause(true);
            return;
        }

        try {
            String state_d2p = Codec.buildStateJson(status, now, character, host.getOwnedSkills());
            SaveState state_d2 = SaveState.fromJson(new JSONObject(state_d2p), state_d2p);
            if (level.combat.getSkillBook() == null) {
                level.combat.setSkillBook(host.getConfig());
            }
            if (status.lifeMax > 0 && status.lifePercent < retreatLifePercent) {
                TownVisit.ExitReason absage = retreat.checkLimits(state_d2, status.extraCount, now);
                if (absage != null) {
                    log("no retreat through the portal: " + TownVisit.describeExit(absage));
                    fail(host.getString(2131690205, retreatLifePercent)
                            + " (" + describeExit(absage) + ")");
                    host.pause(true);
                    return;
                }
                navigator.release("R\u00fcckzug");
                retreat.begin(state_d2, now);
                state = State.RETREAT;
                stateSince = now;
                log("retreat " + retreat.getStepCount()
                        + " from level " + status.levelId
                        + " at life " + status.lifePercent
                        + " %, portals " + status.extraCount);
                host.refresh();
                return;
            }
            BeltInfo belt = character.belt();
            if (TownVisit.canReturnByPortal(state_d2, belt != null && belt.full)) {
                TownVisit.ExitReason blocker = retreat.checkLimits(state_d2, status.extraCount, now);
                if (blocker == null) {
                    navigator.release("R\u00fcckzug");
                    retreat.beginMarked(state_d2, now);
                    state = State.RETREAT;
                    stateSince = now;
                    log("retreat " + retreat.getStepCount()
                            + " to buy (healing potions "
                            + state_d2.healInventoryCount + " + "
                            + state_d2.healBelt
                            + ") from level " + status.levelId
                            + ", portals " + status.extraCount);
                    host.refresh();
                    return;
                }
                if (now - fewPotionsNoticeTime > 60000L) {
                    fewPotionsNoticeTime = now;
                    log("few healing potions, no retreat: " + TownVisit.describeExit(blocker));
                }
            }
            if (!level.pickups.isEmpty()
                    && retreat.canRecall(state_d2,
                    TownWalker.hasSellableItems(level.pickups, loadSnapshot(character, now)),
                    level.stashRules, now)
                    && retreat.checkLimits(state_d2, status.extraCount, now) == null) {
                navigator.release("R\u00fcckzug");
                retreat.beginWithPortalFlag(state_d2, now);
                state = State.RETREAT;
                stateSince = now;
                log("retreat " + retreat.getStepCount()
                        + " for the full inventory ("
                        + state_d2.freeCellCount()
                        + " cells free)"
                        + " from level " + status.levelId
                        + ", portals " + status.extraCount);
                host.refresh();
                return;
            }
            if (TownVisit.isClearOfMonsters(state_d2)) {
                TownVisit.ExitReason blocker = retreat.checkLimits(state_d2, status.extraCount, now);
                if (blocker == null) {
                    navigator.release("R\u00fcckzug");
                    retreat.begin(state_d2, now);
                    state = State.RETREAT;
                    stateSince = now;
                    log("retreat " + retreat.getStepCount()
                            + " to repair (a broken item)"
                            + " from level " + status.levelId
                            + ", portals " + status.extraCount);
                    host.refresh();
                    return;
                }
                if (now - brokenItemNoticeTime > 60000L) {
                    brokenItemNoticeTime = now;
                    log("broken item, no retreat: " + TownVisit.describeExit(blocker));
                }
            }

            recordKills(state_d2);
            updateRoles(status, character, state_d2, now, false);
            SaveState.ControlSettings d2Bot =
                    SaveState.ControlSettings.fromJson(new JSONObject(host.getUserName()));
            navigator.checkRelease(now);
            if (!navigator.handleState(state_d2, d2Bot, now, now)) {
                return;
            }
            if (loot == null) {
                navigator.release("keine Gebietsdaten");
                return;
            }
            TileMap field = host.getCharacter().mapCache().getMap();
            if (field != null && level.tileMap() != field) {
                level.setTileMap(field);
            }
            level.controls = d2Bot;
            if (equipItems(character, state_d2, now)) return;
            refreshSafetyFlag(character, now);
            Navigator.MoveCommand move = level.nextMove(state_d2, loot, now);
            updateNavigation();
            if (level.isCleared(now)) {
                handleStandstill();
                log("level clear: " + level.coverageSummary(now) + ", kills " + kills);
                levelsCleared++;
                TownVisit.ExitReason blocker = retreat.checkLimits(state_d2, status.extraCount, now);
                if (blocker != null && blocker != TownVisit.ExitReason.ZU_OFT) {
                    log("level clear, not on: " + TownVisit.describeExit(blocker));
                    fail(host.getString(2131690174, kills));
                    host.pause(true);
                    return;
                }
                navigator.release("weiter");
                retreat.beginRevisit(state_d2, now);
                state = State.RETREAT;
                stateSince = now;
                log("level " + levelAtStart + " clear (" + levelsCleared
                        + "): town round, then on by waypoint, portals " + status.extraCount);
                host.refresh();
                return;
            }
            if ("mana".equals(move.tapKey)) {
                lastMana = now;
            }
            navigator.update(move, d2Bot, now);
            host.setHeld(level.heldKeys(now));
        } catch (Exception e) {
            fail(host.getString(2131690195, e.getMessage()));
        }
    }

    void fail(String reason) {
        if (state == State.OFF) return;
        stop(host.getString(2131690192, reason));
    }

    /**
     * like {@link #fail(String)}, for a session ended while the app is in the background.
     */
    void stopInBackground(String reason) {
        if (state == State.OFF) return;
        end(host.getString(2131690192, reason), true);
    }

    /**
     * why the idle mode cannot start now, or null if it can.
     */
    String getBlockReason() {
        BlobHeader status = host.getStatus();
        GameSession character = host.getCharacter();
        if (status == null) {
            return host.getString(2131690216);
        }
        String saveName = character.saveName();
        Boolean hardcore = saveName != null ? SaveFiles.readHardcoreFlag(host.getDataDir(), saveName) : null;
        boolean ready = character.isReady();
        boolean inTown = status.inTown;
        Pause.Blocker blocker = Pause.checkStart(ready, saveName, hardcore, inTown, status.levelId,
                inTown ? character.questState() : null, status.life > 0, hasBadStatus(status));
        if (blocker == null) {
            return null;
        }
        switch (blocker) {
            case NUR_EINZELSPIELER:
                return host.getString(2131690218);
            case FIGUR_LAEDT:
                return host.getString(2131690184);
            case HC_UNBEKANNT:
                return host.getString(2131690202);
            case HARDCORE:
                return host.getString(2131690210);
            case QUEST_NUR_AKT1:
                return host.getString(2131690234);
            case QUEST_UNBEKANNT:
                return host.getString(2131690237);
            case QUEST_KEINE:
                return host.getString(2131690231);
            case TOT:
                return host.getString(2131690209);
            default:
                return host.getString(2131690185);
        }
    }

    String getStatusText() {
        if (state == State.PREPARING) {
            return host.getString(2131690177);
        }
        if (state == State.RETREAT
                || state == State.RETURNING) {
            return host.getString(2131690178, retreat.getStepCount());
        }
        if (state == State.TRAVEL) {
            return host.getString(2131690179, Math.max(0, townTrip.stepsLeft()));
        }
        if (state != State.ACTIVE) return null;
        long elapsed = (SystemClock.uptimeMillis() - activeSince) / 60000L;
        if (timeout >= 2305843009213693951L) {
            return host.getString(2131690180, elapsed, kills);
        }
        return host.getString(2131690176, elapsed, timeout / 60000L, kills);
    }

    boolean wantsInput() {
        if (quest != null) {
            return state == State.ACTIVE && questPaused;
        }
        return state == State.PREPARING
                || state == State.ACTIVE;
    }

    int getMaxLevelTime() {
        return Navigator.levelTimeFor(retreatLifePercent);
    }

    boolean isEquipping() {
        return equipping && state == State.ACTIVE;
    }
}
