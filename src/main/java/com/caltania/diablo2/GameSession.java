package com.caltania.diablo2;

import android.os.SystemClock;

import app.archive.DebugLog;
import app.archive.QuestRecord;
import app.archive.ResumeInfo;

import com.caltania.d2.Codec;
import com.caltania.d2.FigureDetails;
import com.caltania.d2.MapObjects;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The live link to the game's mod. The mod sends its "D2AM" reports as loopback UDP datagrams to
 * the port this session listens on (handed to the guest as {@link #PORT_ENV}); the session hands
 * each report to its parser and keeps the latest of each kind. Orders go back as "D2AC" frames
 * to the address the last report came from.
 */
public class GameSession implements AutoCloseable {
    /** The environment variable that tells the guest the port. */
    public static final String PORT_ENV = "D2_MOD_PORT";

    /** Report types (byte 5 of a report). */
    static final int REPORT_FIGURE = 2, REPORT_TARGETS = 3, REPORT_INVENTORY = 4, REPORT_RESUME = 6,
            REPORT_MAP = 8, REPORT_QUEST = 9, REPORT_SKILLS = 10, REPORT_START = 15;

    /** The layer report: capability flags u32 at 8, the mask of the overlay layers drawn u32 at 12. */
    static final int REPORT_LAYERS = 12;

    /** Order commands (byte 5 of a frame). */
    static final int CMD_SAVE = 20, CMD_PAUSE = 21, CMD_REVIVE = 22, CMD_PLACE = 23, CMD_WAY_OUT = 24,
            CMD_QUIT = 25, CMD_MAP = 26;
    /** Overlay orders: pick up an item (id u32), refill the belt with a potion type (u8, 0 heal 1 mana 2 rejuvenation). */
    static final int CMD_PICK = 27, CMD_BELT = 28;
    /**
     * Recipe book, materials and build orders (33 is taken by PacketBuilder's draw frames): move items
     * into the cube (PlacementSolver.encodeHeader), a materials order (kind u8, material u8, amount u16;
     * 0 = all), open the cube, a command (three u32).
     */
    static final int CMD_FETCH_SLOTS = 32, CMD_MATERIALS = 37, CMD_OPEN_CUBE = 34, CMD_COMMAND = 35;
    /** Spend points: kind u8 (1 skill, else stat), skill id or stat code u16, count i16 (-1 = one). */
    static final int CMD_SPEND = 36;
    /** The cube and inventory item lists the recipe book reads (ItemRules.parseEntries). */
    static final int REPORT_ITEMS = 5;
    /** The timed effects (shrines, potions, states): count u8 at 9, then id u16, time u16, duration u16 (SkillBarRenderer.parseSlots). */
    static final int REPORT_EFFECTS = 7;
    /** The answer to an equip order (idle mode): answer number u16 at 8, outcome u8 at 10 (1 worn, 2 refused, 3 item on the cursor). */
    static final int REPORT_EQUIP = 14;
    /**
     * Idle-mode orders: automation on/off (u8); buy potions (merchant id u32, heal, mana, belt heal,
     * belt mana u8, minimum gold u32); buy scrolls (merchant id u32, count u8, minimum gold u32, tome
     * u8); sell or stash (u8 1 sell, 0 stash; npc id u32, gold u32, count u8, item ids u32); talk to
     * the npc of a menu row (u8); repair at a smith (id u32); equip (item id u32, slot u8).
     */
    static final int CMD_AUTOMATED = 40, CMD_BUY_POTIONS = 41, CMD_BUY_SCROLLS = 42, CMD_SELL_STASH = 43,
            CMD_NPC = 44, CMD_REPAIR = 45, CMD_EQUIP = 46;
    /** The points record: free skill and stat points, base stats, skill levels (SaveRecord.parse from 8). */
    static final int REPORT_POINTS = 13;
    /**
     * The heal alarm's order (AlertController.sendAlert): request id u32, the caller's target u32,
     * potion count u8, a flag byte. The mod answers in the inventory report's order record.
     */
    static final int CMD_ALERT = 47;

    private final DatagramSocket socket;
    private volatile SocketAddress peer;
    private volatile boolean closed;
    private Thread receiver;

    private volatile BlobHeader state;
    private volatile int modFlags;
    private volatile int shownLayers = -1;
    private volatile long layerReportTime;
    private volatile long stateTime;
    private volatile DirectStartFiles.StateInfo stateInfo;
    private volatile ResumeInfo resumeInfo;
    private volatile InventoryState inventory;
    private volatile SkillGrid.Snapshot skills;
    private volatile QuestRecord quest;
    private volatile long questTime;
    private volatile byte[] figurePacket;
    private volatile long figureTime;
    private volatile byte[] targetsPacket;
    private volatile long targetsTime;
    private volatile int equipSeq = -1, equipCode;
    private volatile String charName;
    private volatile long lastReportTime;
    private volatile byte[] recipeData;
    private volatile byte[] effects;
    private volatile app.archive.SaveRecord points;
    private volatile long pointsTime;
    private volatile long lastSaveTime;
    private final MapTracker map = new MapTracker(this::requestMap);
    private volatile boolean automated;

    /** Opens the port on the loopback address; the system picks the number. */
    public GameSession() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Starts receiving reports (once). */
    public synchronized void start() {
        if (receiver != null || closed) return;
        receiver = new Thread(this::receiveLoop, "d2-mod-link");
        receiver.setDaemon(true);
        receiver.start();
        DebugLog.log("mod link: listening on port " + getPort());
    }

    @Override
    public void close() {
        closed = true;
        socket.close();
    }

    private void receiveLoop() {
        byte[] buf = new byte[65536];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                if (!closed) DebugLog.log("mod link: " + e);
                return;
            }
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            if (BlobHeader.readType(data, data.length) < 0) continue;
            peer = packet.getSocketAddress();
            handleReport(data, data.length, SystemClock.uptimeMillis());
        }
    }

    /** Hands one report to its parser and keeps the result. */
    void handleReport(byte[] data, int length, long now) {
        int type = BlobHeader.readType(data, length);
        lastReportTime = now;
        switch (type) {
            case BlobHeader.TYPE: {
                BlobHeader s = BlobHeader.parse(data, length);
                if (s != null) {
                    state = s;
                    stateTime = now;
                    Codec.broadcastState(s, this);
                    // The level map is fed (room lists and blocks asked for) while the idle mode drives the hero.
                    map.setLevel(s.levelId);
                    map.tick(now, automated, s.hasExtents ? s.worldX : Double.NaN, s.worldY);
                }
                break;
            }
            case REPORT_FIGURE:
                figurePacket = Arrays.copyOf(data, length);
                figureTime = now;
                Codec.publishFigure(data, length);
                // The name sits at offset 14, 16 bytes, zero padded.
                if (length >= 30) {
                    int end = 14;
                    while (end < 30 && data[end] != 0) end++;
                    charName = end > 14 ? new String(data, 14, end - 14, StandardCharsets.ISO_8859_1) : null;
                }
                break;
            case REPORT_TARGETS:
                targetsPacket = Arrays.copyOf(data, length);
                targetsTime = now;
                Codec.publishTargets(data, length);
                break;
            case REPORT_INVENTORY: {
                InventoryState inv = InventoryState.parse(data, length);
                if (inv != null) inventory = inv;
                break;
            }
            case REPORT_RESUME: {
                ResumeInfo info = ResumeInfo.parse(data, length, 8);
                if (info != null) resumeInfo = info;
                break;
            }
            case REPORT_MAP:
                map.parsePacket(data, length, now);
                break;
            case REPORT_QUEST: {
                QuestRecord q = QuestRecord.parse(data, length);
                if (q != null) {
                    quest = q;
                    questTime = now;
                    Codec.publishSlots(q, length);
                }
                break;
            }
            case REPORT_SKILLS: {
                SkillGrid.Snapshot snap = SkillGrid.parseSnapshot(data, length, now);
                if (snap != null) skills = snap;
                break;
            }
            case REPORT_LAYERS:
                if (length >= 16) {
                    ByteBuffer b = ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN);
                    modFlags = b.getInt(8);
                    shownLayers = b.getInt(12) & 0x7FFFFFFF;
                    layerReportTime = now;
                }
                break;
            case REPORT_ITEMS:
                recipeData = Arrays.copyOf(data, length);
                break;
            case REPORT_EFFECTS:
                effects = Arrays.copyOf(data, length);
                break;
            case REPORT_POINTS: {
                app.archive.SaveRecord record = app.archive.SaveRecord.parse(data, length, 8);
                if (record != null) {
                    points = record;
                    pointsTime = now;
                }
                break;
            }
            case REPORT_EQUIP:
                if (length >= 11) {
                    equipCode = data[10] & 0xFF;
                    equipSeq = (data[8] & 0xFF) | (data[9] & 0xFF) << 8;
                }
                break;
            case REPORT_START: {
                DirectStartFiles.StateInfo info = DirectStartFiles.StateInfo.parse(data, length);
                if (info != null) stateInfo = info;
                break;
            }
            default:
                break;
        }
    }

    /** Builds a "D2AC" frame: protocol 1, the command at byte 5, the payload from byte 8. */
    static byte[] frame(int command, byte[] payload) {
        byte[] f = new byte[8 + (payload != null ? payload.length : 0)];
        f[0] = 'D'; f[1] = '2'; f[2] = 'A'; f[3] = 'C';
        f[4] = 1;
        f[5] = (byte) command;
        if (payload != null) System.arraycopy(payload, 0, f, 8, payload.length);
        return f;
    }

    /** A capability the mod reports (64: it draws overlay layers). */
    public boolean hasFlag(int flag) {
        return (modFlags & flag) != 0;
    }

    /** The mask of the overlay layers the mod reports as drawn, -1 before its first layer report. */
    public int getLayerSource() {
        return shownLayers;
    }

    /** Uptime of the mod's latest layer report, 0 before the first. */
    public long getLayerTarget() {
        return layerReportTime;
    }

    /** Sends one frame as it is; false while the mod has not reported yet or the send failed. */
    public boolean layerAt(byte[] frame) {
        SocketAddress to = peer;
        if (to == null || closed || frame == null) return false;
        try {
            socket.send(new DatagramPacket(frame, frame.length, to));
            return true;
        } catch (IOException e) {
            DebugLog.log("mod link: send failed: " + e);
            return false;
        }
    }

    boolean sendOrder(int command, byte[] payload) {
        return layerAt(frame(command, payload));
    }

    /** Asks the mod to save the character now. */
    public boolean requestSave() {
        boolean sent = sendOrder(CMD_SAVE, null);
        if (sent) lastSaveTime = SystemClock.uptimeMillis();
        return sent;
    }

    /** Uptime of the last save order sent, 0 before the first. */
    public long getLastSaveTime() {
        return lastSaveTime;
    }

    /** The latest points record if it is at most {@code maxAgeMs} old, else null. */
    public app.archive.SaveRecord getFreshPoints(long maxAgeMs) {
        app.archive.SaveRecord p = points;
        return p != null && SystemClock.uptimeMillis() - pointsTime <= maxAgeMs ? p : null;
    }

    /** The latest timed-effects report (a new array per report), null before the first. */
    public byte[] getEffects() {
        return effects;
    }

    /** The latest item lists of the cube and inventory (a new array per report), null before the first. */
    public byte[] getRecipeData() {
        return recipeData;
    }

    /** The mod's capability flags (4: it can move items), -1 before its first layer report. */
    public int getFlags() {
        return layerReportTime == 0 ? -1 : modFlags;
    }

    /** Asks the mod to move the items with these ids into the cube. */
    public boolean setFetchSlots(int[] slots) {
        return sendOrder(CMD_FETCH_SLOTS, PlacementSolver.encodeHeader(slots, 0));
    }

    /** A materials order: kind 2 takes {@code amount} (0 = all) of a material, kind 3 converts. */
    public boolean queueFetch(int kind, int index, int amount) {
        return sendOrder(CMD_MATERIALS, new byte[]{(byte) kind, (byte) index, (byte) amount, (byte) (amount >> 8)});
    }

    public boolean openCube() {
        return sendOrder(CMD_OPEN_CUBE, null);
    }

    /** Spends {@code count} points (-1: one) on a skill (kind 1) or a stat (0 strength, 2 dexterity, 3 vitality). */
    public boolean spendPoint(int kind, int value, int count) {
        return sendOrder(CMD_SPEND, new byte[]{(byte) kind, (byte) value, (byte) (value >> 8), (byte) count,
                (byte) (count >> 8)});
    }

    /** A game command, e.g. 2 = bind skill {@code a} to F-key {@code b}. */
    public boolean sendCommand(int command, int a, int b) {
        ByteBuffer buf = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(command).putInt(a).putInt(b);
        return sendOrder(CMD_COMMAND, buf.array());
    }

    /** Pauses or continues the game. */
    public boolean sendPause(boolean paused) {
        return sendOrder(CMD_PAUSE, new byte[]{(byte) (paused ? 1 : 0)});
    }

    /** Asks the mod to bring a dead hero back to town. */
    public boolean sendRevive() {
        return sendOrder(CMD_REVIVE, null);
    }

    /** Asks the mod to end the game. */
    public boolean sendQuit() {
        return sendOrder(CMD_QUIT, null);
    }

    /** Sends the remembered place to resume at. */
    public boolean sendPlace(int level, int x, int y, long seed, int rx, int ry, int rw, int rh, int difficulty) {
        ByteBuffer b = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) level).putShort((short) x).putShort((short) y).putInt((int) seed)
                .putShort((short) rx).putShort((short) ry).putShort((short) rw).putShort((short) rh)
                .put((byte) difficulty);
        return sendOrder(CMD_PLACE, b.array());
    }

    /** Sends the way-out choice. */
    public boolean sendWayOut(int value) {
        return sendOrder(CMD_WAY_OUT, new byte[]{(byte) value});
    }

    /** MapTracker asks for a room list (type 0) or a room block (type 1). */
    private void requestMap(int type, int room, int block) {
        ByteBuffer b = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) type).putShort((short) room).putShort((short) block);
        sendOrder(CMD_MAP, b.array());
    }

    /** True once the mod has reported and can be sent to. */
    public boolean isConnected() {
        return peer != null && !closed;
    }

    public DirectStartFiles.StateInfo getStateInfo() {
        return stateInfo;
    }

    /** The state record while the hero is in a level, else null. */
    public BlobHeader getGameWorld() {
        BlobHeader s = state;
        return s != null && s.extentD > 0 ? s : null;
    }

    /** True once the mod has reported where the game is (front or game). */
    public boolean hasMenuState() {
        return stateInfo != null;
    }

    /** True while the mod reports the game outside a running game (front or left). */
    public boolean isInMenu() {
        DirectStartFiles.StateInfo info = stateInfo;
        return info != null && info.state != DirectStartFiles.StateInfo.IN_GAME;
    }

    /** True while the game's front screens are open: reported, neither in the game nor stopped. */
    public boolean isFrontOpen() {
        DirectStartFiles.StateInfo info = stateInfo;
        return info != null && info.state != DirectStartFiles.StateInfo.IN_GAME
                && info.state != DirectStartFiles.StateInfo.STOPPED;
    }

    public ResumeInfo getResumeInfo() {
        return resumeInfo;
    }

    public BlobHeader getGameState() {
        return state;
    }

    /** Time of the last state record, 0 before the first. */
    public long lastStateTime() {
        return stateTime;
    }

    /** Time of the last report of any kind, 0 before the first. */
    public long lastReportTime() {
        return lastReportTime;
    }

    /** True while the state record says single player; the resume needs it. */
    public boolean getModState() {
        BlobHeader s = state;
        return s != null && s.singlePlayer;
    }

    /** The character's name from the figure report, null before it. */
    public String getCharName() {
        return charName;
    }

    public InventoryState getInventory() {
        return inventory;
    }

    public SkillGrid.Snapshot getSkills() {
        return skills;
    }

    public MapTracker mapCache() {
        return map;
    }

    /** The quest words of the last quest report, null before it. */
    public int[] questState() {
        QuestRecord q = quest;
        return q != null ? q.getWordIds() : null;
    }

    public long questFlags() {
        return questTime;
    }

    public byte[] getFigurePacket() {
        return figurePacket;
    }

    /** Hands the latest reports to the playtest port again (a new client connected). */
    public final class Sender {
        public void resend() {
            byte[] figure = figurePacket;
            if (figure != null) Codec.publishFigure(figure, figure.length);
            byte[] targets = targetsPacket;
            if (targets != null) Codec.publishTargets(targets, targets.length);
            QuestRecord q = quest;
            if (q != null) Codec.publishSlots(q, 0);
            Codec.broadcastState(state, GameSession.this);
        }
    }

    private final Sender sender = new Sender();

    public Sender getSender() {
        return sender;
    }

    /** A line about the link for the playtest port. */
    public String statusText() {
        if (closed) return "Verbindung zum Mod geschlossen";
        long last = lastReportTime;
        if (peer == null || last == 0) return "Port " + getPort() + ", noch keine Meldung vom Mod";
        return "Port " + getPort() + ", letzte Meldung vor " + (SystemClock.uptimeMillis() - last) + " ms";
    }

    /** Active buffs: no report of the mod carries them, so there are none to give. */
    public int[] getBuffs() {
        return null;
    }

    /** The skill levels of the last skill snapshot, null before it. */
    public int[] getSkillLevels() {
        SkillGrid.Snapshot snap = skills;
        return snap != null ? snap.points.clone() : null;
    }

    /** The objects of the last state record, null before it. */
    public MapObjects.MapObject[] getMapObjects() {
        BlobHeader s = state;
        return s != null ? MapObjects.from(s.objects) : null;
    }

    /** The figure's details as id, x, y triples, while the figure report is at most maxAgeMs old. */
    public long[] getNearbyDetails(long maxAgeMs) {
        byte[] figure = figurePacket;
        if (figure == null || SystemClock.uptimeMillis() - figureTime > maxAgeMs) return null;
        FigureDetails.Detail[] details = FigureDetails.parse(figure, figure.length);
        if (details == null) return null;
        long[] out = new long[details.length * 3];
        for (int i = 0; i < details.length; i++) {
            out[i * 3] = details[i].id;
            out[i * 3 + 1] = details[i].x;
            out[i * 3 + 2] = details[i].y;
        }
        return out;
    }

    // --- the idle mode (IdleController) ---

    public long getFigureTime() {
        return figureTime;
    }

    public byte[] getTargetsPacket() {
        return targetsPacket;
    }

    public long getTargetsTime() {
        return targetsTime;
    }

    /** The save's name: the character's, in a single-player game only. */
    public String saveName() {
        return getModState() ? charName : null;
    }

    /** The character is in the game: a state record and a figure report have come. */
    public boolean isReady() {
        return state != null && charName != null;
    }

    /** The belt from the inventory report, null before it. */
    BeltInfo belt() {
        InventoryState inv = inventory;
        return inv != null ? new BeltInfo(!inv.beltFillable) : null;
    }

    /** Selects a skill for the left ({@code left}) or right mouse button: game command 13. */
    public boolean pressKey(boolean left, int skill) {
        return sendCommand(13, skill, left ? 1 : 0);
    }

    public boolean setAutomated(boolean on) {
        automated = on;
        return sendOrder(CMD_AUTOMATED, new byte[]{(byte) (on ? 1 : 0)});
    }

    boolean buyPotions(long merchantId, PotionOrder.Counts counts, int minGold) {
        ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt((int) merchantId).put((byte) counts.heal).put((byte) counts.mana).put((byte) counts.beltHeal)
                .put((byte) counts.beltMana).putInt(minGold);
        return sendOrder(CMD_BUY_POTIONS, b.array());
    }

    public boolean buyScrolls(long merchantId, int count, int minGold, boolean tome) {
        ByteBuffer b = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt((int) merchantId).put((byte) count).putInt(minGold).put((byte) (tome ? 1 : 0));
        return sendOrder(CMD_BUY_SCROLLS, b.array());
    }

    public boolean sellOrStash(boolean sell, long npcId, long[] itemIds, long gold) {
        ByteBuffer b = ByteBuffer.allocate(10 + 4 * itemIds.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) (sell ? 1 : 0)).putInt((int) npcId).putInt((int) gold).put((byte) itemIds.length);
        for (long id : itemIds) b.putInt((int) id);
        return sendOrder(CMD_SELL_STASH, b.array());
    }

    /** Queues the heal alarm's order under the request id {@code token}. */
    boolean queueAlert(long token, long target, int potions, int flags) {
        ByteBuffer b = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt((int) token).putInt((int) target).put((byte) potions).put((byte) flags);
        return sendOrder(CMD_ALERT, b.array());
    }

    public boolean talkToNpc(int row) {
        return sendOrder(CMD_NPC, new byte[]{(byte) row});
    }

    public boolean repair(long smithId) {
        return sendOrder(CMD_REPAIR, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) smithId).array());
    }

    public boolean sendEquip(long itemId, int slot) {
        return sendOrder(CMD_EQUIP, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).putInt((int) itemId)
                .put((byte) slot).array());
    }

    /** Number of the last equip answer, -1 before the mod's first. */
    public int equipAnswerKey() {
        return equipSeq;
    }

    /** Outcome of the last equip answer: 1 worn, 2 refused, 3 item on the cursor. */
    public int equipAnswerCode() {
        return equipCode;
    }
}
