/*
 * Streams game data as newline-terminated JSON lines to local TCP clients on a loopback port.
 * start launches an accept thread and, when given a log file, a thread that tails it; each
 * accepted socket becomes a Client thread with its own bounded queue, and broadcast appends a line
 * to every client's queue. Game-side callers push state, figure, targets, slot, trace and prepared
 * lines through the public methods, which parse little-endian packets or build JSON, throttle
 * where required, and cache the latest line of some kinds so a newly connected client receives
 * them right after its greeting. A watcher thread started by setSavesDir polls a directory for
 * .d2s changes. checkAdbToken and isFreshShellFile gate features on files in /data/local/tmp owned
 * by the shell user.
 */
package com.caltania.d2;

import android.content.Intent;
import android.os.SystemClock;
import android.system.Os;
import android.system.StructStat;

import app.archive.DebugLog;
import app.archive.QuestRecord;

import app.assist.SaveState;
import app.assist.SkillTable;

import com.caltania.diablo2.BlobHeader;
import com.caltania.diablo2.GameSession;
import com.caltania.diablo2.InventoryState;
import com.caltania.diablo2.MercenaryInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and nested types; being abstract it is not instantiated directly, and
 * its static fields are shared by the accept, log-tail, save-watcher and client threads and by the
 * game-side callers.
 */
public abstract class Codec {
    /**
     * A copy-on-write list lets broadcast iterate while acceptLoop adds and Client.run removes
     * entries, without locking; each iteration sees a snapshot.
     */
    private static final CopyOnWriteArrayList<Client> clients = new CopyOnWriteArrayList<>();
    /**
     * Main switch: every loop checks it between passes, start uses it to stay idempotent, and most
     * publish methods return early while it is false.
     */
    private static volatile boolean running;
    /**
     * Set by acceptLoop only after a successful bind, so stop can close it and unblock the pending
     * accept().
     */
    private static volatile ServerSocket serverSocket;
    /**
     * Uptime of the last state line sent; broadcastState uses it for its 100 ms throttle.
     */
    private static volatile long lastStateMs;
    /**
     * Uptime of the last line from sendThrottled; acceptLoop resets it to 0 on each connect so the
     * next throttled line is not held back.
     */
    private static volatile long lastSuppliedMs;
    /** Last targets packet (area, box, exits); handed to late connectors. */
    private static volatile String lastTargetsJson;
    /** Last own figure packet; handed to late connectors. */
    private static volatile String lastFigureJson;
    /** Last line built from a QuestRecord; handed to late connectors. */
    private static volatile String lastSlotsJson;
    /** The current character; asked to resend its data when a client connects. */
    private static volatile GameSession game;
    /** Directory watched for .d2s save files. */
    private static volatile File savesDir;
    /** Last file list the watchman sent, so that a late-connector gets it straight away. */
    private static volatile String lastSavesJson;
    /** The mod log file that is tailed to the clients. */
    private static volatile File logDir;
    /** Builds the class-dependent extra line; set from outside. */
    private static volatile SkillTable extraProvider;
    /** Class id and JSON of the extra line that was last sent. */
    private static volatile int lastClassId = Integer.MIN_VALUE;
    /**
     * setExtraProvider clears this together with lastClassId, so a new provider's line goes out on
     * the next state with a valid class.
     */
    private static volatile String lastExtraJson;
    /** IDs reported in the state packets as "ausgelassen". */
    private static volatile Set<Long> excludedIds = Collections.emptySet();

    /** Cached playtester presence, rechecked at most every 500 ms. */
    private static volatile long lastPlaytesterCheckMs;
    /**
     * stop resets this to false and the check time to 0, so a restarted port rechecks the file on
     * its first call.
     */
    private static volatile boolean playtesterRunning;

    /** Last figure packet whose weapon index was computed, and that index. */
    private static byte[] lastFigureBytes;
    /**
     * -1 means no index; both fields are read and written only inside the synchronized
     * parseWeaponIndex, and the packet is compared by identity, so an equal but new array is
     * parsed again.
     */
    private static int lastWeaponIndex = -1;

    /** Starts the port (idempotent). externalFilesDir: the mod log file to tail, or null. */
    public static synchronized void start(File externalFilesDir) {
        // The check runs under the class lock, so a second call leaves the existing threads alone
        // and ignores its argument.
        if (running) return;
        running = true;
        logDir = externalFilesDir;
        // Daemon threads do not keep the process alive; they end when running turns false or the
        // JVM exits.
        Thread accept = new Thread(Codec::acceptLoop, "D2SpieltestPort");
        accept.setDaemon(true);
        accept.start();
        // The tail thread is only started for a non-null file; tailModLog rereads logDir on every
        // pass.
        if (externalFilesDir != null) {
            Thread tail = new Thread(Codec::tailModLog, "D2SpieltestModLog");
            tail.setDaemon(true);
            tail.start();
        }
        DebugLog.log("spieltest port 7960 on");
    }

    public static synchronized void stop() {
        // Clearing running first lets each loop exit at its next check; closing the server socket
        // then makes the blocked accept() throw, which acceptLoop swallows without logging because
        // running is already false.
        running = false;
        playtesterRunning = false;
        lastPlaytesterCheckMs = 0;
        excludedIds = Collections.emptySet();
        // With savesDir back to null, the next setSavesDir after a restart counts as the first
        // call and starts a new watcher.
        savesDir = null;
        lastSavesJson = null;
        ServerSocket s = serverSocket;
        serverSocket = null;
        if (s != null) try { s.close(); } catch (IOException ignored) {}
        // Client.close interrupts each sender blocked in take(); their finally blocks also remove
        // themselves from the list, which the copy-on-write list tolerates alongside clear.
        for (Client c : clients) c.close();
        clients.clear();
    }

    private static void acceptLoop() {
        // Binds to the loopback address only, with a backlog of 2; try-with-resources closes the
        // socket when the loop ends or accept throws.
        try (ServerSocket s = new ServerSocket()) {
            // Address reuse must be set before bind so a restarted port can rebind while the old
            // connection is still in TIME_WAIT.
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 7960), 2);
            serverSocket = s;
            // accept() blocks, so the loop normally ends through the exception raised when stop
            // closes the socket.
            while (running) {
                Socket accepted = s.accept();
                try {
                    // A socket whose input cannot be shut down is closed and skipped without
                    // becoming a client.
                    accepted.shutdownInput(); // streaming only: the client sends nothing
                } catch (IOException e) {
                    try { accepted.close(); } catch (IOException ignored) {}
                    continue;
                }
                // Registered before its thread starts: lines enqueued from here on wait in its
                // queue until start() below begins writing them.
                Client client = new Client(accepted);
                clients.add(client);
                // The greeting carries protocol version 2 and the current uptime, which later
                // lines' "ms" values are measured against.
                client.enqueue(new JSONObject().put("t", "hallo").put("v", 2)
                        .put("ms", SystemClock.uptimeMillis()).toString());
                // A late connector also gets the latest targets, figure and lists immediately.
                String targets = lastTargetsJson;
                if (targets != null) client.enqueue(targets);
                String figur = lastFigureJson;
                if (figur != null) client.enqueue(figur);
                String slots = lastSlotsJson;
                if (slots != null) client.enqueue(slots);
                String extra = lastExtraJson;
                if (extra != null) client.enqueue(extra);
                String saves = lastSavesJson;
                // The cached save list is stored without a fresh time, so it gets the current
                // uptime before each send.
                if (saves != null) client.enqueue(addTimestamp(saves));
                lastSuppliedMs = 0; // the next throttled line goes out immediately
                GameSession game = Codec.game;
                if (game != null) game.getSender().resend();
                client.start();
            }
        } catch (Exception e) {
            // Exceptions after stop are the expected result of closing the socket, so only
            // failures while running are logged.
            if (running) DebugLog.log("spieltest port: " + e.getMessage());
        }
    }

    public static boolean isRunning() { return running; }

    /** The current game state -- throttled to one line per 100 ms. */
    public static void broadcastState(BlobHeader state, GameSession game) {
        // Stored even when nobody listens, so acceptLoop can ask the current session to resend
        // when a client connects.
        Codec.game = game; // also used for late connectors
        if (running && !clients.isEmpty()) {
            long now = SystemClock.uptimeMillis();
            // A null state sends a status line on every call, without the 100 ms throttle, and
            // nothing when game is also null.
            if (state == null) {
                // No game state: send the connection status instead.
                if (game != null) broadcast(new JsonBuilder("status").put("ms", now)
                        .put("verbunden", game.isConnected()).put("text", game.statusText()).build());
                return;
            }
            // On a class change the extra line goes out first, then the state.
            SkillTable prov = extraProvider;
            // The class check runs before the throttle, so a class change is not swallowed by it;
            // lastClassId changes only when the provider returns a line, so a null result is
            // retried on the next state. Example: class 1 then 3 sends the extra line for 3, then
            // the state.
            if (prov != null && state.classId >= 0 && state.classId != lastClassId) {
                JSONObject extra = prov.toJson(state.classId, now);
                if (extra != null) {
                    lastClassId = state.classId;
                    lastExtraJson = extra.toString();
                    broadcast(lastExtraJson);
                }
            }
            // Example: calls at uptime t, t+40 and t+110 send lines at t and t+110 and drop the
            // one at t+40.
            if (now - lastStateMs < 100) return;
            lastStateMs = now;
            broadcast(stateJson(state, now, game));
        }
    }

    private static JSONArray itemsToJson(List<BlobHeader.TableEntry> list) {
        // A null list yields an empty array, so the key is always present in the line.
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (BlobHeader.TableEntry e : list) {
            // In the order SaveState.fromJson reads: id, x, y, type, state.
            arr.put(new JSONArray().put(e.id).put(e.x).put(e.y).put(e.type).put(e.state));
        }
        return arr;
    }

    /** The state packet, with the current excluded IDs. */
    static String stateJson(BlobHeader state, long now, GameSession game) {
        // Reads the volatile set once, so one line is built from a single snapshot of the excluded
        // IDs.
        return buildStateJson(state, now, game, excludedIds);
    }

    public static String buildStateJson(BlobHeader state, long now, GameSession game, Set<Long> excluded) {
        // The whole build sits in one try, so a missing or short array in the state becomes a
        // "fehler" line instead of an exception in the caller.
        try {
            JSONObject j = new JSONObject();
            j.put("t", "zustand").put("ms", now).put("seq", state.sequence);
            j.put("gw", state.gridWidth).put("gh", state.gridHeight);
            j.put("gebiet", state.levelId).put("stadt", state.inTown).put("pause", state.isPaused());
            // The mask goes out as a hex string, for example 416 becomes "1a0".
            j.put("fenster", Long.toHexString(state.panelMask))
                    .put("panel", state.hasAnyBit())
                    .put("npc", state.npcId != 0);
            j.put("px", state.marginX).put("py", state.marginY);
            j.put("lebenPct", state.lifePercent).put("manaPct", state.manaPercent);
            j.put("portale", state.extraCount);
            j.put("leben", state.life).put("lebenMax", state.lifeMax)
                    .put("mana", state.mana).put("manaMax", state.manaMax);
            j.put("klasse", state.classId).put("links", state.leftSkill).put("rechts", state.rightSkill);
            j.put("heilGuertel", state.beltPotionCounts[0]).put("manaGuertel", state.beltPotionCounts[1]);
            j.put("heilWirkt", state.healActive).put("manaWirkt", state.manaActive);
            j.put("letzterTrank", state.lastPotion);
            // 16 key slots: id and flag.
            JSONArray fk = new JSONArray();
            // slotIds and slotFlags must each hold at least 16 entries; fewer ends in the error
            // line below.
            for (int i = 0; i < 16; i++) fk.put(new JSONArray().put(state.slotIds[i]).put(state.slotFlags[i] ? 1 : 0));
            j.put("fk", fk);
            // The session-dependent keys "puffer" and "fkStufe" are only present when the session
            // returns an array.
            int[] puffer = game != null ? game.getBuffs() : null;
            int[] fkStufen = game != null ? game.getSkillLevels() : null;
            if (puffer != null) {
                JSONArray pa = new JSONArray();
                for (int v : puffer) pa.put(v);
                j.put("puffer", pa);
            }
            if (fkStufen != null) {
                JSONArray fa = new JSONArray();
                for (int v : fkStufen) fa.put(v);
                j.put("fkStufe", fa);
            }
            // Example: both free gives 3, only skill points gives 2.
            j.put("punkte", (state.statPointsFree ? 1 : 0) | (state.skillPointsFree ? 2 : 0)); // 1 = stat points, 2 = skill points
            // 255 means nothing hovered.
            j.put("hover", state.hoverCode == 0xFF ? -1 : state.hoverCode).put("hoverId", state.hoverId);
            // Repeated state lines with the same figure packet array reuse the cached index
            // instead of parsing again; -1 leaves the key out.
            int waffe = game != null ? parseWeaponIndex(game.getFigurePacket()) : -1;
            if (waffe >= 0) j.put("waffen", waffe);
            if (state.hasExtents) {
                // Rounds to two decimals: 12.3456 becomes 12.35.
                j.put("wx", Math.round(state.worldX * 100.0) / 100.0)
                 .put("wy", Math.round(state.worldY * 100.0) / 100.0);
                j.put("modus", state.mode).put("stufe", state.level)
                 .put("erfahrung", state.experience).put("gold", state.gold)
                 .put("goldTruhe", state.stashGold);
            }
            JSONArray m = new JSONArray();
            for (BlobHeader.RecordEntry re : state.monsters) {
                // In the order SaveState.fromJson reads: id, x, y, life %, mode, then the type as the name.
                m.put(new JSONArray().put(re.id).put(re.x).put(re.y).put(re.lifePct).put(re.mode).put(String.valueOf(re.type)));
            }
            j.put("monster", m);
            j.put("items", itemsToJson(state.items));
            InventoryState inv = game != null ? game.getInventory() : null;
            if (inv != null) {
                JSONArray b = new JSONArray();
                for (InventoryState.Item it : inv.items) {
                    // The flag value packs identified as 1, ethereal 2, socketed 4 and
                    // personalized 8; identified and socketed gives 5. The last element is always
                    // -1.
                    b.put(new JSONArray().put(it.uniqueId).put(it.kind).put(it.quality)
                            .put((it.isIdentified ? 1 : 0) | (it.isEthereal ? 2 : 0) | (it.isSocketed ? 4 : 0) | (it.isPersonalized ? 8 : 0))
                            .put(it.width).put(it.height).put(it.cellWidth).put(it.cellHeight)
                            .put(-1));
                }
                j.put("beute", b).put("zellen", inv.getGridLow()).put("zellen2", inv.getGridHigh())
                 .put("rasterHoehe", inv.getGridHeight());
            }
            j.put("objekte", itemsToJson(state.objects));
            // Only type codes 128..137 count as shrines.
            MapObjects.MapObject[] entries = game != null ? game.getMapObjects() : null;
            if (entries != null) {
                JSONArray sch = new JSONArray();
                for (MapObjects.MapObject ms : entries) {
                    if (ms.typeCode >= 128 && ms.typeCode <= 137) sch.put(ms.typeCode);
                }
                j.put("schreine", sch);
            }
            // Flat array, three values per object.
            long[] details = game != null ? game.getNearbyDetails(2000L) : null;
            if (details != null) {
                JSONArray nb = new JSONArray();
                // The bound i + 2 < length drops a trailing partial triple: seven values yield two
                // triples and the seventh is ignored.
                for (int i = 0; i + 2 < details.length; i += 3)
                    nb.put(new JSONArray().put(details[i]).put(details[i + 1]).put(details[i + 2]));
                j.put("objektDetails", nb);
            }
            JSONArray condArr = new JSONArray();
            // durabilityMax must be at least as long as durability.
            for (int i = 0; i < state.durability.length; i++) {
                condArr.put(new JSONArray().put(state.durability[i]).put(state.durabilityMax[i]));
            }
            j.put("haltbarkeit", condArr);
            JSONArray menu = new JSONArray();
            if (state.menuIds != null) for (int v : state.menuIds) menu.put(v);
            j.put("menue", menu);
            MercenaryInfo.MercenaryData merc = inv != null ? inv.mercenary : null;
            // Kind 29 is a repair.
            if (merc != null && merc.kind == 29) {
                j.put("reparatur", new JSONArray().put(merc.itemId).put(merc.price).put(merc.amount)
                        .put(merc.srcX).put(merc.srcY));
            }
            if (merc != null) {
                j.put("ladenAuftrag", new JSONArray().put(merc.itemId).put(merc.kind).put(merc.price)
                        .put(merc.amount).put(merc.srcX).put(merc.srcY));
            }
            JSONArray belt = new JSONArray();
            for (int c : state.beltCodes) belt.put(c);
            j.put("guertel", belt);
            if (inv != null) {
                j.put("guertelReihen", inv.beltRows).put("heilInventar", inv.statBonus[0])
                        .put("manaInventar", inv.statBonus[1])
                        .put("foliant", inv.portalIndex).put("rollen", inv.portalLevel);
            }
            j.put("leichen", itemsToJson(state.corpses));
            // The key is left out when the set is null or empty.
            if (excluded != null && !excluded.isEmpty()) {
                JSONArray ids = new JSONArray();
                for (long id : excluded) ids.put(id);
                j.put("ausgelassen", ids);
            }
            return j.toString();
        } catch (Exception e) { // never break the stream: report the error as a line
            // JSONObject.quote escapes the exception text, so the error line is itself valid JSON.
            return "{\"t\":\"fehler\",\"text\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
    }

    /** Sends a trace line to the clients. */
    public static void sendTrace(String text) {
        // Trace lines are neither throttled nor cached for late connectors.
        if (running && !clients.isEmpty()) {
            broadcast(new JsonBuilder("spur").put("l", text).build());
        }
    }

    /**
     * Accepts only if the token file /data/local/tmp/d2android-spieltest.ok belongs to the shell
     * user (uid 2000), is not readable or writable by group or others, and is at most 60 s old.
     */
    public static boolean checkAdbToken(String source) {
        try {
            StructStat st = Os.stat("/data/local/tmp/d2android-spieltest.ok");
            // Age in whole seconds since the file's modification; up to 5 s in the future is
            // tolerated. Example: a file touched 70 s ago gives 70 and is refused.
            long ageSeconds = System.currentTimeMillis() / 1000 - st.st_mtime;
            // Checks run in order owner, permissions, age, and the first failing reason is logged.
            // The mask 0077 selects the group and other permission bits: mode 0600 passes, 0644
            // fails.
            String reject = st.st_uid != 2000 ? "not from the shell user"
                    : (st.st_mode & 0077) != 0 ? "readable or writable by others"
                            : ageSeconds > 60 || ageSeconds < -5 ? "too old (" + ageSeconds + " s)" : null;
            DebugLog.log(source + ": adb token " + (reject == null ? "ok" : reject + ", refused"));
            return reject == null;
        } catch (Exception e) {
            // A missing file or any stat error also refuses.
            DebugLog.log(source + ": no adb token (" + e.getMessage() + "), refused");
            return false;
        }
    }

    /** Sends the weapon index of the given figure packet, cached per packet array. */
    static synchronized int parseWeaponIndex(byte[] packet) {
        // A null packet returns -1 without touching the cache.
        if (packet == null) return -1;
        if (packet != lastFigureBytes) {
            lastFigureBytes = packet;
            // The parse gets time 0 since only the profile is needed; a null result or a JSON
            // error caches -1 for this array, so it is not retried.
            String figurJson = parseFigure(packet, packet.length, 0L);
            try {
                lastWeaponIndex = figurJson == null ? -1
                        : SaveState.Profile.fromJson(new JSONObject(figurJson)).countMarked();
            } catch (JSONException ignored) {
                lastWeaponIndex = -1;
            }
        }
        return lastWeaponIndex;
    }

    /** Sets "ms" to the current uptime; returns the input unchanged on errors. */
    private static String addTimestamp(String json) {
        try {
            // Overwrites any existing "ms" value.
            return new JSONObject(json).put("ms", SystemClock.uptimeMillis()).toString();
        } catch (Exception e) {
            return json;
        }
    }

    /** Sends the own figure packet and keeps it for late connectors. */
    public static void publishFigure(byte[] packet, int length) {
        if (!running) return;
        // A malformed packet sends nothing and keeps the previously cached figure line.
        String json = parseFigure(packet, length, SystemClock.uptimeMillis());
        if (json == null) return;
        lastFigureJson = json;
        broadcast(json);
    }

    /** Parses the little-endian figure packet from offset 6; null if it is malformed. */
    public static String parseFigure(byte[] packet, int length, long now) {
        try {
            // Wrapping only length bytes makes any read past it throw BufferUnderflowException,
            // which the catch turns into null.
            ByteBuffer buffer = ByteBuffer.wrap(packet, 0, length).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buffer).position(6);
            // Masking reads the shorts as unsigned: the bytes FF FF give 65535, not -1.
            int seq = buffer.getShort() & 0xffff;
            JSONObject j = new JSONObject().put("t", "figur").put("ms", now).put("seq", seq);
            j.put("gen", buffer.getShort() & 0xffff).put("modMs", buffer.getInt() & 0xffffffffL);
            byte[] nameBytes = new byte[16];
            buffer.get(nameBytes);
            int nameLength;
            // The name field is 16 Latin-1 bytes, cut at the first zero byte or kept whole if it
            // has none.
            for (nameLength = 0; nameLength < 16 && nameBytes[nameLength] != 0; nameLength++) {}
            j.put("name", new String(nameBytes, 0, nameLength, StandardCharsets.ISO_8859_1));
            JSONArray values = new JSONArray();
            for (int i = 0; i < 4; i++) {
                values.put(buffer.getShort() & 0xffff);
            }
            j.put("werte", values);
            j.put("punkte", new JSONArray().put(buffer.getShort() & 0xffff).put(buffer.getShort() & 0xffff));
            j.put("stufe", buffer.get() & 0xff).put("gold", buffer.getInt() & 0xffffffffL)
                    .put("goldTruhe", buffer.getInt() & 0xffffffffL);
            j.put("zeiger", buffer.getInt() & 0xffffffffL);
            // The place count sits at offset 55 (6 header + 2 seq + 2 gen + 4 modMs + 16 name + 8
            // values + 4 points + 1 level + 4 gold + 4 stash + 4 pointer); each place takes 11
            // bytes, so with two places the corpse flag is at offset 78.
            int placeCount = buffer.get() & 0xff;
            JSONArray places = new JSONArray();
            for (int i = 0; i < placeCount; i++) {
                int kind = buffer.get() & 0xff;
                int id = buffer.getShort() & 0xffff;
                long value = buffer.getInt() & 0xffffffffL;
                places.put(new JSONArray().put(kind).put(id).put(value).put(buffer.getShort() & 0xffff)
                        .put(buffer.getShort() & 0xffff));
            }
            j.put("orte", places);
            // The corpse coordinates are read even when the flag is zero, so the fixed layout of
            // the following fields is kept.
            boolean hasCorpse = buffer.get() != 0;
            int corpseX = buffer.getShort() & 0xffff;
            int corpseY = buffer.getShort() & 0xffff;
            j.put("leiche", hasCorpse ? new JSONArray().put(corpseX).put(corpseY) : JSONObject.NULL);
            j.put("gegenstaende", readItemList(buffer));
            j.put("laden", readItemList(buffer));
            // The trailing byte is optional: a packet that ends here reports 0.
            j.put("voll", buffer.hasRemaining() ? buffer.get() & 0xff : 0);
            // FigureDetails reads the same packet separately; a null result leaves the "details"
            // key out.
            FigureDetails.Detail[] details = FigureDetails.parse(packet, length);
            if (details != null) {
                JSONArray detailArr = new JSONArray();
                for (FigureDetails.Detail d : details) {
                    detailArr.put(new JSONArray().put(d.id).put(d.slot).put(d.x).put(d.y));
                }
                j.put("details", detailArr);
            }
            return j.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Sends the targets packet and keeps it for late connectors. */
    public static void publishTargets(byte[] packet, int length) {
        if (!running) return;
        String json = parseTargets(packet, length, SystemClock.uptimeMillis());
        if (json == null) return;
        lastTargetsJson = json;
        broadcast(json);
    }

    /** Parses the little-endian targets packet from offset 6; null if it is malformed. */
    public static String parseTargets(byte[] packet, int length, long now) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(packet, 0, length).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buffer).position(6);
            int seq = buffer.getShort() & 0xffff;
            JSONObject j = new JSONObject().put("t", "ziele").put("ms", now).put("seq", seq);
            // Layout after the header: seq, area (u16), ready (u8), box as four u16, then the exit
            // count at offset 19 and 17 bytes per exit, so the second exit starts at offset 37.
            j.put("gebiet", buffer.getShort() & 0xffff).put("bereit", buffer.get() & 0xff);
            j.put("box",
                    new JSONArray().put(buffer.getShort() & 0xffff).put(buffer.getShort() & 0xffff)
                    .put(buffer.getShort() & 0xffff).put(buffer.getShort() & 0xffff));
            int exitCount = buffer.get() & 0xff;
            JSONArray exits = new JSONArray();
            for (int i = 0; i < exitCount; i++) {
                int kind = buffer.get() & 0xff;
                // The offsets are read as signed bytes, so 0xFF is put as -1 while all other
                // fields are unsigned.
                byte offsetX = buffer.get();
                byte offsetY = buffer.get();
                int x = buffer.getShort() & 0xffff;
                int y = buffer.getShort() & 0xffff;
                int area = buffer.getShort() & 0xffff;
                int boxLeft = buffer.getShort() & 0xffff;
                int boxTop = buffer.getShort() & 0xffff;
                int boxRight = buffer.getShort() & 0xffff;
                int boxBottom = buffer.getShort() & 0xffff;
                // In the order SaveState.Room reads: kind, target area, x, y, then the two offsets.
                exits.put(new JSONArray().put(kind).put(area).put(x).put(y).put(offsetX).put(offsetY).put(boxLeft)
                        .put(boxTop).put(boxRight).put(boxBottom));
            }
            j.put("ausgaenge", exits);
            return j.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads a count byte followed by that many 16-byte item records. */
    private static JSONArray readItemList(ByteBuffer buffer) {
        // Each record is 16 bytes: a 4-byte id, a 4-byte code and eight single bytes.
        int count = buffer.get() & 0xff;
        JSONArray arr = new JSONArray();
        for (int i = 0; i < count; i++) {
            long id = buffer.getInt() & 0xffffffffL;
            byte[] code = new byte[4];
            buffer.get(code);
            int x = buffer.get() & 0xff;
            int y = buffer.get() & 0xff;
            int width = buffer.get() & 0xff;
            int height = buffer.get() & 0xff;
            int quality = buffer.get() & 0xff;
            int location = buffer.get() & 0xff;
            int amount = buffer.get() & 0xff;
            byte packed = buffer.get();
            // The code is trimmed, so "ab  " becomes "ab"; the last byte is split into nibbles, so
            // 0x35 gives 3 and 5.
            arr.put(new JSONArray().put(id).put(new String(code, StandardCharsets.US_ASCII).trim()).put(x).put(y)
                    .put(width).put(height).put(quality).put(location).put(amount).put((packed & 0xff) >> 4)
                    .put(packed & 0xf));
        }
        return arr;
    }

    /** A prepared line from Java. */
    public static void publish(String json) {
        // Sent as given, with no throttle, timestamp or caching.
        if (running) broadcast(json);
    }

    /** Newest file first. */
    private static int compareNewestFirst(File first, File second) {
        // Arguments are swapped in the compare, so a larger modification time sorts first.
        return Long.compare(second.lastModified(), first.lastModified());
    }

    /**
     * At most one line every 2 seconds.
     * The JSON is built only when it may be sent.
     */
    public static void sendThrottled(Supplier<String> jsonSupplier) {
        if (!running || clients.isEmpty()) return;
        long now = SystemClock.uptimeMillis();
        // The supplier runs only when a line may go out, so its work is skipped while throttled; a
        // null result still uses up the 2-second slot.
        if (now - lastSuppliedMs < 2000) return;
        lastSuppliedMs = now;
        String line = jsonSupplier.get();
        if (line != null) broadcast(line);
    }

    /** Replaces the IDs reported as excluded in the state packets. */
    static void setExcludedIds(Set<Long> ids) {
        // Copies into an unmodifiable set, so later changes to the caller's set do not leak into
        // state lines; null or empty share the empty set.
        excludedIds = ids == null || ids.isEmpty()
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new HashSet<>(ids));
    }

    /** True if the file belongs to the shell user and was modified within 3 s before nowMs. */
    static boolean isFreshShellFile(String path, long nowMs) {
        boolean fresh = false;
        try {
            StructStat st = Os.stat(path);
            // st_mtime is in seconds and is scaled to ms. Example: nowMs 10 000 and mtime 6 s give
            // an age of 4000 ms, outside the 3 s window; a stat failure also gives false.
            long ageMs = nowMs - st.st_mtime * 1000L;
            if (st.st_uid == 2000 && ageMs <= 3000L && ageMs > -5000L) {
                fresh = true;
            }
        } catch (Exception ignored) {
        }
        return fresh;
    }

    /** Playtester presence via /data/local/tmp/d2android-spieltester.laeuft; logs each change. */
    public static boolean isPlaytesterRunning() {
        if (!running) return false;
        long now = SystemClock.uptimeMillis();
        // Example: calls at uptime t, t+300 and t+600 stat the file only at t and t+600; the call
        // at t+300 returns the cached value.
        if (now - lastPlaytesterCheckMs >= 500L) {
            lastPlaytesterCheckMs = now;
            boolean present = isFreshShellFile("/data/local/tmp/d2android-spieltester.laeuft", System.currentTimeMillis());
            // Only changes are logged, not every check.
            if (present != playtesterRunning) {
                DebugLog.log("spieltest: playtester "
                        + (present ? "running: its touch-layer ways on" : "gone: normal controls"));
            }
            playtesterRunning = present;
        }
        return playtesterRunning;
    }

    /** Sends the line built from a QuestRecord and keeps it for late connectors. */
    public static void publishSlots(QuestRecord record, int length) {
        if (!running) return;
        // A null result sends nothing and keeps the previously cached line.
        String json = QuestRecord.toJson(record, length, SystemClock.uptimeMillis());
        if (json == null) return;
        lastSlotsJson = json;
        broadcast(json);
    }

    /** True if the intent asks for the playtest and the adb token is valid. */
    public static boolean isSpieltestIntent(Intent intent) {
        // A missing extra counts as false, so the token file is only stat'ed when the intent asks
        // for the playtest.
        if (intent != null && intent.getBooleanExtra("d2_spieltest", false)) {
            return checkAdbToken("spieltest");
        }
        return false;
    }

    /** Sets the save directory; the first call starts the watcher thread. */
    public static synchronized void setSavesDir(File dir) {
        // Ignored while the port is off or dir is null; later calls only swap the directory, which
        // the running watcher rereads on each pass.
        if (running && dir != null) {
            boolean first = savesDir == null;
            savesDir = dir;
            if (!first) return;
            Thread watcher = new Thread(Codec::watchSaves, "D2SpieltestSaves");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    /** The .d2s saves in the directory, newest first, without extension. */
    static String savesJson(File dir, File[] files) throws JSONException {
        List<File> list = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                // The suffix test ignores case: "Hero.D2S" is listed as "Hero", since the last
                // four characters are cut off.
                if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".d2s")) {
                    list.add(file);
                }
            }
        }
        Collections.sort(list, Codec::compareNewestFirst);
        JSONArray arr = new JSONArray();
        for (File file : list) {
            String name = file.getName();
            // Each entry is the name and its modification time in ms.
            arr.put(new JSONArray().put(name.substring(0, name.length() - 4)).put(file.lastModified()));
        }
        return new JSONObject().put("t", "spielstaende").put("ordner", dir.getAbsolutePath()).put("liste", arr)
                .toString();
    }

    /** Every 2 s: sends the save list when it has changed. */
    private static void watchSaves() {
        while (running) {
            try {
                File dir = savesDir;
                // The cached string has no "ms", so an unchanged list compares equal; renaming or
                // rewriting a save changes the string and triggers a send.
                String json = dir != null ? savesJson(dir, dir.listFiles()) : null;
                if (json != null && !json.equals(lastSavesJson)) {
                    lastSavesJson = json;
                    broadcast(addTimestamp(json));
                }
                Thread.sleep(2000);
            } catch (InterruptedException ie) {
                break;
            } catch (Exception ignored) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
    }

    private static void broadcast(String text) {
        // enqueue does not block, so a slow client loses old lines instead of stalling the caller.
        for (Client c : clients) c.enqueue(text);
    }

    /** Sets the extra provider and forgets the cached extra line. */
    public static void setExtraProvider(SkillTable provider) {
        extraProvider = provider;
        // Integer.MIN_VALUE never equals a class id of 0 or more, so the next state with a valid
        // class sends the new provider's line.
        lastClassId = Integer.MIN_VALUE;
        lastExtraJson = null;
    }

    /** Reads new lines of the mod log and sends each as a "modlog" line. */
    private static void tailModLog() {
        StringBuilder pending = new StringBuilder();
        // -1 means no position yet.
        long position = -1;
        while (running) {
            try {
                File file = logDir;
                if (file == null || !file.isFile()) {
                    Thread.sleep(500);
                    continue;
                }
                long length = file.length();
                // first pass starts at the end; a shrunk file is read from the beginning
                if (position < 0 || length < position) position = length < position ? 0 : length;
                if (length > position) {
                    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                        raf.seek(position);
                        // At most 256 KiB per pass; the rest follows on later passes, 500 ms
                        // apart.
                        int toRead = (int) Math.min(length - position, 262144);
                        byte[] buf = new byte[toRead];
                        raf.readFully(buf);
                        position += toRead;
                        pending.append(new String(buf, StandardCharsets.UTF_8));
                    }
                    int idx;
                    // A partial last line stays in pending until its newline arrives; lines found
                    // while no client is connected are consumed and dropped.
                    while ((idx = pending.indexOf("\n")) >= 0) {
                        String line = pending.substring(0, idx).replace("\r", "");
                        pending.delete(0, idx + 1);
                        if (!clients.isEmpty()) broadcast(new JsonBuilder("modlog").put("l", line).build());
                    }
                }
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                break;
            } catch (Exception ignored) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
    }

    /** Builds a JSON line whose "t" field is set first. */
    static final class JsonBuilder {
        /**
         * Keys keep their insertion slot only as far as JSONObject keeps order; "t" is simply put
         * first.
         */
        private final JSONObject j = new JSONObject();

        JsonBuilder(String type) {
            put("t", type);
        }

        /**
         * An entry that JSONObject rejects, such as a NaN number, is left out instead of failing
         * the whole line; returning this allows chaining.
         */
        JsonBuilder put(String key, Object value) {
            try {
                j.put(key, value);
            } catch (Exception ignored) {
            }
            return this;
        }

        String build() {
            return j.toString();
        }
    }

    private static final class Client extends Thread {
        private final Socket socket;
        /**
         * The queue itself is unbounded; enqueue keeps it near 400 lines.
         */
        private final LinkedBlockingQueue<String> outgoing = new LinkedBlockingQueue<>();
        /**
         * Set by close or by run's finally; after that enqueue drops every line.
         */
        private volatile boolean closed;

        Client(Socket socket) {
            super("D2SpieltestClient");
            setDaemon(true);
            this.socket = socket;
        }

        void enqueue(String line) {
            if (closed) return;
            // Example: with 400 lines queued, a new line drops the oldest and the size stays 400.
            if (outgoing.size() >= 400) outgoing.poll(); // full: drop the oldest line
            outgoing.offer(line);
        }

        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            // The interrupt wakes a sender blocked in take() so the thread can end.
            interrupt();
        }

        @Override
        public void run() {
            try (OutputStream out = socket.getOutputStream()) {
                while (!closed && running) {
                    // take() blocks until a line arrives or close interrupts the thread.
                    String line = outgoing.take();
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    // A burst of lines is written before one flush, instead of flushing after each
                    // line.
                    if (outgoing.isEmpty()) out.flush(); // flush once the queue is drained
                }
            } catch (Exception ignored) {
            } finally {
                // A write error, such as the peer disconnecting, or an interrupt ends the thread
                // here, which unregisters the client so broadcasts stop queuing for it.
                closed = true;
                clients.remove(this);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
