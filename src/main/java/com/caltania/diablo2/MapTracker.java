/*
 * Keeps a tile map of the current zone built from map reports, and paces requests for the pieces
 * it still lacks. parsePacket turns kind 0 reports into room outlines, stored in rooms and passed
 * to TileMap.updateChunks. It turns kind 1 reports into row blocks of one room, passed to
 * putChunkData, and returns each report as a JSON line. tick sets whether parsing is enabled and,
 * at most once per second, asks the listener for the room list or for unloaded blocks, nearest to
 * a given position first. A zone change resets all state, while reload keeps the old map as
 * savedMap until the new map has caught up.
 */
package com.caltania.diablo2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.assist.TileMap;

/** Tracks the map of the current level and asks the server for missing pieces. */
public final class MapTracker {
    public interface Listener {
        /** Requests map data: type 0 asks for rooms starting at the given index, type 1 for a block of a room. */
        void onUpdate(int type, int room, int block);
    }

    /**
     * Upper bound on the total room count a kind 0 report may announce.
     */
    private static final int MAX_ROOMS = 2048;
    /**
     * Byte budget of one part: a room is split into parts of max(1, 960 / bytesPerRow) rows, and
     * the same value goes to findUnloadedBlocks.
     */
    private static final int MAX_PART_ROWS = 960;
    private static final long REST_INTERVAL_MS = 1_000L;
    /**
     * Most requests one tick may send, counting the room list request.
     */
    private static final int REST_REQUESTS_LIMIT = 40;
    /**
     * Largest number of room records one kind 0 report may carry.
     */
    private static final int ROWS_PER_BLOCK = 60;
    /**
     * Highest report kind handled: 0 is the room list, 1 a block of rows of one room.
     */
    private static final int ACCOUNT_LEVEL_MAX = 1;
    /**
     * Largest width or height a room may have to be stored or filled.
     */
    private static final int MAX_BLOCKS = 1024;
    /**
     * Cap on the summed full bitmap size of all rooms that have received data.
     */
    private static final long MAX_CACHE_BYTES = 8_388_608L;
    private final Listener listener;
    /**
     * Rooms of the current zone keyed by room id; its size is also the start index tick asks the
     * room list from.
     */
    private final TreeMap<Integer, TileMap.Chunk> rooms = new TreeMap<>();
    private TileMap map;
    /**
     * Total rooms announced by the server, or -1 before the first kind 0 report, in which case
     * tick asks for the list from index 0.
     */
    private int roomCount = -1;
    /**
     * Time of the last tick that passed the one second pacing check.
     */
    private long lastUpdate;
    /**
     * Current zone, -1 until setLevel receives a positive value.
     */
    private int level = -1;
    /**
     * Map from before reload, which getMap serves while it holds more complete chunks than the
     * live map.
     */
    private TileMap savedMap;
    /**
     * Bytes counted against MAX_CACHE_BYTES, added once per room on its first data.
     */
    private long cacheBytes;
    /**
     * Set by tick; parsePacket ignores every report while it is false.
     */
    private boolean enabled;

    public MapTracker(Listener listener) {
        this.listener = listener;
    }

    /**
     * Counts complete chunks, but returns -1 for null, a negative minimum or fewer chunks than the
     * minimum, so getMap ranks such a map below any valid one.
     */
    private static int countComplete(TileMap tileMap) {
        if (tileMap == null) {
            return -1;
        } else {
            int k = 0;

            for (TileMap.Chunk chunk : tileMap.getChunks()) {
                if (chunk.isComplete()) {
                    k++;
                }
            }

            if (tileMap.getMinChunks() >= 0 && tileMap.getChunkCount() >= tileMap.getMinChunks()) {
                return k;
            } else {
                return -1;
            }
        }
    }

    /**
     * Orders two chunks by the distance of their centres from (x, y); a chunk at 0,0 sized 10 by
     * 10 has its centre at 5,5.
     */
    private static int compareByDistance(double x, double y, TileMap.Chunk a, TileMap.Chunk b) {
        double d1 = a.originX + a.width / 2.0;
        double d2 = a.originY + a.height / 2.0;
        double d3 = b.originX + b.width / 2.0;
        double d4 = b.originY + b.height / 2.0;
        return Double.compare(Math.hypot(d1 - x, d2 - y), Math.hypot(d3 - x, d4 - y));
    }

    /**
     * Drops rooms, the announced total, savedMap and the cache count; a zone of 0 or below leaves
     * the map null.
     */
    private void resetMap(int zone) {
        this.savedMap = null;
        this.roomCount = -1;
        this.rooms.clear();
        this.cacheBytes = 0L;
        this.map = zone > 0 ? new TileMap(zone) : null;
    }

    public synchronized TileMap getMap() {
        // Drops the saved map once its zone differs or the live map has as many complete chunks;
        // saved 12 against live 12 serves the live map.
        if (this.savedMap != null && (this.savedMap.zoneId != this.level || countComplete(this.map) >= countComplete(this.savedMap))) {
            this.savedMap = null;
        }

        return this.savedMap != null ? this.savedMap : this.map;
    }

    public synchronized void setLevel(int newLevel) {
        // Only a new positive zone resets; repeating the current zone keeps all loaded rooms.
        if (newLevel != this.level && newLevel > 0) {
            this.level = newLevel;
            this.resetMap(newLevel);
        }
    }

    public synchronized void reload() {
        // Captured before resetMap, which clears savedMap, so the map shown so far survives as
        // savedMap if it belongs to this zone.
        TileMap previous = this.savedMap != null ? this.savedMap : this.map;
        this.resetMap(this.level);
        this.savedMap = previous != null && previous.zoneId == this.level ? previous : null;
    }

    public synchronized String parsePacket(byte[] data, int length, long timeMs) {
        if (!this.enabled) {
            return null;
        }

        // Only type 8 reports of at least 12 bytes are read. Bytes 0 to 7 are header, byte 8 is
        // the kind and bytes 9 and 10 are the zone.
        if (length >= 12 && BlobHeader.readType(data, length) == GameSession.REPORT_MAP) {
            // Fields are little-endian and read as unsigned by masking.
            ByteBuffer bytebuffer = ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) bytebuffer).position(8);
            int kind = bytebuffer.get() & 255;
            int zone = bytebuffer.getShort() & 65535;
            // Kinds above 1 and zone 0 are dropped; a new zone resets all state before the report
            // is applied.
            if (kind <= ACCOUNT_LEVEL_MAX && zone != 0) {
                this.setLevel(zone);
                if (kind == 0) {
                    try {
                        // After the zone, kind 0 holds a revision byte, total and first index as
                        // shorts, a count byte, then count records of 11 bytes.
                        int revision = bytebuffer.get() & 255;
                        int total = bytebuffer.getShort() & 65535;
                        int first = bytebuffer.getShort() & 65535;
                        int count = bytebuffer.get() & 255;
                        // Rejects oversized totals and counts, and a start index beyond the total.
                        if (total > MAX_ROOMS || count > ROWS_PER_BLOCK || first > total) {
                            return null;
                        }

                        this.roomCount = total;
                        List<TileMap.Chunk> list = new ArrayList<>();
                        JSONArray roomsJson = new JSONArray();

                        // Stops when fewer than 11 bytes remain, so a short report yields fewer
                        // rooms instead of an exception.
                        for (int index = 0; index < count && bytebuffer.remaining() >= 11; index++) {
                            int roomId = bytebuffer.getShort() & 65535;
                            int x = bytebuffer.getShort() & 65535;
                            int y = bytebuffer.getShort() & 65535;
                            int width = bytebuffer.getShort() & 65535;
                            int height = bytebuffer.getShort() & 65535;
                            boolean flag = (bytebuffer.get() & 1) != 0;
                            // A record with an id outside the total or an empty or oversized
                            // outline is skipped, but its 11 bytes are already consumed.
                            if (roomId >= total || width == 0 || height == 0 || width > MAX_BLOCKS || height > MAX_BLOCKS) {
                                continue;
                            }

                            TileMap.Chunk chunk = new TileMap.Chunk(roomId, x, y, width, height, flag);

                            TileMap.Chunk known = this.rooms.get(roomId);
                            // A known room with a different outline means the layout changed. The
                            // map is rebuilt for the zone, and the total and the rooms already
                            // read from this report are put back.
                            if (known != null
                                    && (known.originX != x || known.originY != y || known.width != width || known.height != height)) {
                                this.resetMap(zone);
                                this.roomCount = total;
                                known = null;
                                for (TileMap.Chunk earlier : list) {
                                    this.rooms.put(earlier.key, earlier);
                                }
                            }

                            list.add(chunk);
                            // A known room with the same outline keeps its stored chunk object;
                            // the new chunk only goes to updateChunks.
                            if (known == null) {
                                this.rooms.put(roomId, chunk);
                            }

                            roomsJson.put(new JSONArray().put(roomId).put(x).put(y).put(width).put(height).put(flag ? 1 : 0));
                        }

                        this.map.updateChunks(total, list);
                        return new JSONObject()
                            .put("t", "karte")
                            .put("ms", timeMs)
                            .put("gebiet", zone)
                            .put("stand", revision)
                            .put("gesamt", total)
                            .put("erster", first)
                            .put("raeume", roomsJson)
                            .toString();
                    } catch (Exception exception) {
                        // malformed packet: ignored
                    }
                } else {
                    try {
                        // Kind 1 holds room id, x, y, width and height as shorts, part and parts
                        // as bytes, first row and row count as shorts, then the rows.
                        int roomId = bytebuffer.getShort() & 65535;
                        int x = bytebuffer.getShort() & 65535;
                        int y = bytebuffer.getShort() & 65535;
                        int width = bytebuffer.getShort() & 65535;
                        int height = bytebuffer.getShort() & 65535;
                        int part = bytebuffer.get() & 255;
                        int parts = bytebuffer.get() & 255;
                        int row = bytebuffer.getShort() & 65535;
                        int rows = bytebuffer.getShort() & 65535;
                        // One bit per cell, rounded up to whole bytes; width 100 gives 13 bytes
                        // per row.
                        int bytesPerRow = (width + 7) / 8;
                        TileMap.Chunk room = this.rooms.get(roomId);
                        // Data is only taken for a known room whose outline matches exactly and
                        // whose row range fits inside its height.
                        if (room != null
                            && room.originX == x
                            && room.originY == y
                            && room.width == width
                            && room.height == height
                            && width <= MAX_BLOCKS
                            && height <= MAX_BLOCKS
                            && rows != 0
                            && row + rows <= height) {
                            if (bytebuffer.remaining() < bytesPerRow * rows) {
                                return null;
                            }

                            // Parts must match the split tick requests. With width 100, 13 bytes
                            // per row give 960 / 13 = 73 rows per part, so a room 200 high has 3
                            // parts starting at rows 0, 73 and 146.
                            int rowsPerPart = Math.max(1, MAX_PART_ROWS / bytesPerRow);
                            if (parts != (height + rowsPerPart - 1) / rowsPerPart || part >= parts || row != rowsPerPart * part) {
                                return null;
                            }

                            // The cache is capped at MAX_CACHE_BYTES of full room size. Rooms that
                            // already hold data are still accepted once the cap is reached.
                            if (!room.isComplete() && !room.hasData() && this.cacheBytes + (long)bytesPerRow * (long)height > MAX_CACHE_BYTES) {
                                return null;
                            }

                            // A room's full size is counted once, on its first data, whatever
                            // share of rows arrives.
                            if (!room.hasData()) {
                                this.cacheBytes += (long)bytesPerRow * (long)height;
                            }

                            byte[] bits = new byte[bytesPerRow * rows];
                            bytebuffer.get(bits);
                            this.map.putChunkData(roomId, x, y, width, height, row, rows, bits, 0);
                            // Echoes the report with its rows Base64 encoded.
                            return new JSONObject()
                                .put("t", "karte")
                                .put("ms", timeMs)
                                .put("gebiet", zone)
                                .put("raum", roomId)
                                .put("x", x)
                                .put("y", y)
                                .put("w", width)
                                .put("h", height)
                                .put("teil", part)
                                .put("teile", parts)
                                .put("zeile", row)
                                .put("zeilen", rows)
                                .put("bits", Base64.getEncoder().encodeToString(bits))
                                .toString();
                        }

                        return null;
                    } catch (Exception exception) {
                        // malformed packet: ignored
                    }
                }

                return null;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public synchronized void resetLevel() {
        // Starts the current zone over without keeping the old map, unlike reload.
        this.resetMap(this.level);
    }

    /**
     * Counts complete rooms against stored rooms and the announced total, such as "level 3: 5/20
     * rooms complete of 40".
     */
    public synchronized String getStatus() {
        int i = 0;

        for (TileMap.Chunk room : this.rooms.values()) {
            if (room.isComplete()) {
                i++;
            }
        }

        return "level " + this.level + ": " + i + "/" + this.rooms.size() + " rooms complete of " + this.roomCount;
    }

    /**
     * Returns whether any request was sent. While fewer rooms are stored than announced, the room
     * list is requested from index rooms.size(), and that request counts toward the limit of 40.
     */
    public synchronized boolean tick(long now, boolean active, double x, double y) {
        this.enabled = active;
        if (active && this.level > 0 && now - this.lastUpdate >= REST_INTERVAL_MS) {
            boolean flag = false;
            this.lastUpdate = now;
            if (this.roomCount < 0) {
                this.listener.onUpdate(0, 0, 0);
                flag = true;
            } else {
                int i = 0;
                if (this.rooms.size() < this.roomCount) {
                    this.listener.onUpdate(0, this.rooms.size(), 0);
                    flag = true;
                    i++;
                }

                // Sorts a copy by distance so the nearest rooms are requested first; a NaN x keeps
                // the TreeMap's room id order.
                List<TileMap.Chunk> list = new ArrayList<>(this.rooms.values());
                if (!Double.isNaN(x)) {
                    list.sort((Comparator<TileMap.Chunk>) (first, second) -> compareByDistance(x, y, first, second));
                }

                for (TileMap.Chunk room : list) {
                    if (i >= REST_REQUESTS_LIMIT) {
                        break;
                    }

                    if (!room.isComplete()) {
                        // Each unloaded block index of an incomplete room becomes one type 1
                        // request until the limit is reached.
                        for (int j : (List<Integer>) this.map.findUnloadedBlocks(room, MAX_PART_ROWS)) {
                            if (i >= REST_REQUESTS_LIMIT) {
                                break;
                            }

                            this.listener.onUpdate(1, room.key, j);
                            flag = true;
                            i++;
                        }
                    }
                }
            }

            return flag;
        } else {
            return false;
        }
    }
}
