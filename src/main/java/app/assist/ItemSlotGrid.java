package app.assist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Per-room lattice of candidate hover slots.
 *
 * <p>The room bounds are divided into 20x20-unit tiles and each tile into 5x5
 * slots of 4x4 cells. A slot's position is its usable cell closest to the slot
 * centre. States: PENDING (no usable cell), READY (can be picked), MARKED (was
 * near a position given to {@link #markNear}) and DONE (clicked twice via
 * {@link #advanceSlot}). {@link #markInRange} puts DONE slots and nearby MARKED
 * slots back to READY.</p>
 */
public final class ItemSlotGrid {
    // Slot states.
    private static final byte PENDING = 0;
    private static final byte READY = 1;
    private static final byte MARKED = 2;
    private static final byte DONE = 3;

    public final int areaId;

    /** Hover-clicks spent on the currently targeted slot; the second click acts. */
    private static final int HOVER_CLICKS_PER_SLOT = 2;

    private final SaveState.Room room;
    private final int minTileX;
    private final int minTileY;
    private final int maxTileX;
    private final int maxTileY;
    private final Map<Long, GridTile> tiles = new HashMap<Long, GridTile>();
    private TileMap source;
    private boolean scanned;
    private long lastScanTime = Long.MIN_VALUE;

    /** Bumped whenever slot states change. */
    public int collected;

    /** Slot returned by the last pickSlot call. */
    private GridTile pendingTile;
    private int pendingSlot = -1;

    /** Longest scan duration in ms. */
    public long scanMillis;

    public ItemSlotGrid(TileMap source, SaveState.Room room) {
        this.source = source;
        this.room = room;
        this.areaId = room.areaId;
        int[] bounds = room.bounds;
        // floorDiv rounds negative coordinates down, so x = -1 lies in tile -1 rather than tile 0.
        minTileX = Math.floorDiv(bounds[0], 20);
        minTileY = Math.floorDiv(bounds[1], 20);
        // The last tile is the one holding the last cell, bounds[0] + width - 1. For example, x 15
        // with width 30 covers cells 15..44, which gives tiles 0..2. Math.max(1, ...) gives a zero
        // or negative width one tile column.
        maxTileX = Math.floorDiv(bounds[0] + Math.max(1, bounds[2]) - 1, 20);
        maxTileY = Math.floorDiv(bounds[1] + Math.max(1, bounds[3]) - 1, 20);
    }

    /**
     * Recomputes the room's tiles against the current source, at most once every
     * 2 s after a completed scan. Slots that found a usable cell become READY;
     * MARKED and DONE slots keep their state.
     */
    private void scanTiles(long now) {
        // If the source is no longer valid, make no changes.
        if (!isValid()) return;

        // The throttle applies only after a completed scan. Because scanned is tested first, the
        // difference against Long.MIN_VALUE is never used, and the first scan after construction,
        // clear or setSource always runs.
        if (scanned && now - lastScanTime < 2000L) return;

        long t0 = System.nanoTime();
        for (int ty = minTileY; ty <= maxTileY; ty++) {
            for (int tx = minTileX; tx <= maxTileX; tx++) {
                GridTile tile = tiles.get(tileKey(tx, ty));
                // Computed tiles are only redone while not fully passable; the rest go through getTile.
                if (tile != null && tile.computed && !tile.passable) {
                    computeTile(tile);
                } else {
                    getTile(tx, ty);
                }
            }
        }
        scanned = true;
        lastScanTime = now;
        // Only the longest scan is kept, in whole milliseconds.
        long ms = (System.nanoTime() - t0) / 1000000L;
        scanMillis = Math.max(scanMillis, ms);
    }

    private static boolean hasReadySlot(GridTile tile) {
        for (byte state : tile.slotState) if (state == READY) return true;
        return false;
    }

    /**
     * Collects the chunks overlapping this 20x20 tile, then gives each of the 25 slots its usable
     * cell nearest the slot centre.
     */
    private void computeTile(GridTile tile) {
        int baseX = tile.tileX * 20;
        int baseY = tile.tileY * 20;
        List<TileMap.Chunk> obstacles = new ArrayList<TileMap.Chunk>();
        boolean fullyPassable = true;
        for (TileMap.Chunk chunk : source.getChunks()) {
            // Ranges are half-open, so a chunk that only touches a tile edge is not an obstacle
            // for this tile.
            if (chunk.originX >= baseX + 20
                    || chunk.originY >= baseY + 20
                    || chunk.originX + chunk.width <= baseX
                    || chunk.originY + chunk.height <= baseY) continue;
            obstacles.add(chunk);
            // The tile is only treated as fully passable if every chunk on it is complete.
            if (!chunk.isComplete()) fullyPassable = false;
        }
        int[] bounds = room.bounds;
        for (int sub = 0; sub < 25; sub++) {
            // Slots run row-major: sub 7 is column 2, row 1, so minX = baseX + 8 and minY = baseY
            // + 4.
            int minX = baseX + (sub % 5) * 4;
            int minY = baseY + (sub / 5) * 4;
            // Cells are measured at their centres (+0.5), so the four middle cells of a slot tie
            // at about 0.707. The strict < below keeps the first one in scan order.
            double cx = minX + 2.0;
            double cy = minY + 2.0;
            double best = Double.MAX_VALUE;
            int bestX = Integer.MIN_VALUE;
            int bestY = Integer.MIN_VALUE;
            for (int py = minY; py < minY + 4; py++) {
                for (int px = minX; px < minX + 4; px++) {
                    // Cells outside the room are skipped, so a slot on a tile that crosses the
                    // room edge can end up with no cell.
                    if (px < bounds[0] || py < bounds[1]
                            || px >= bounds[0] + bounds[2] || py >= bounds[1] + bounds[3]) continue;
                    if (isBlocked(obstacles, px, py)) continue;
                    double d = Math.hypot(px + 0.5 - cx, py + 0.5 - cy);
                    if (d < best) {
                        best = d;
                        bestX = px;
                        bestY = py;
                    }
                }
            }
            tile.slotX[sub] = bestX;
            tile.slotY[sub] = bestY;
            // A slot without a usable cell goes back to PENDING and is never picked.
            if (bestX == Integer.MIN_VALUE) tile.slotState[sub] = PENDING;
            else if (tile.slotState[sub] == PENDING) tile.slotState[sub] = READY;
        }
        // A tile left not passable is recomputed on every scan that is not throttled.
        tile.passable = fullyPassable && !obstacles.isEmpty();
        tile.computed = true;
    }

    /** True if the cell lies in no chunk, is unset in a complete chunk, or is blocked in the room. */
    private boolean isBlocked(List<TileMap.Chunk> obstacles, int x, int y) {
        // The first chunk containing the cell decides; later overlapping chunks are not looked at.
        TileMap.Chunk fillable = null;
        for (TileMap.Chunk chunk : obstacles) {
            if (x >= chunk.originX && y >= chunk.originY
                    && x < chunk.originX + chunk.width && y < chunk.originY + chunk.height) {
                fillable = chunk;
                break;
            }
        }
        if (fillable == null) return true;
        // In an incomplete chunk an unset cell is not blocked here; only the room check applies.
        if (fillable.isComplete() && !TileMap.isBitSet(fillable, x, y)) return true;
        return Navigator.isAvoidedCell(room, x + 0.5, y + 0.5);
    }

    private GridTile getTile(int tx, int ty) {
        // Tiles outside the room's tile range are never created; markNear relies on the null to
        // skip them.
        if (tx < minTileX || tx > maxTileX || ty < minTileY || ty > maxTileY) return null;
        long key = tileKey(tx, ty);
        GridTile tile = tiles.get(key);
        if (tile == null) {
            tile = new GridTile(tx, ty);
            tiles.put(key, tile);
        }
        if (!tile.computed) computeTile(tile);
        return tile;
    }

    private static long tileKey(int tx, int ty) {
        // ty is masked to its unsigned low 32 bits so a negative ty cannot sign-extend over tx.
        // For example, (1, -1) gives 0x00000001FFFFFFFF.
        return ((long) tx << 32) ^ (ty & 0xFFFFFFFFL);
    }

    /**
     * Swaps in another source map of the same area; returns false for null or a
     * map of another area. Marks every tile for recomputation on the next scan.
     */
    public boolean setSource(TileMap source) {
        if (source == null || source.zoneId != areaId) return false;
        this.source = source;
        // Clearing passable makes scanTiles recompute every computed tile. scanned = false lets
        // the next scan bypass the 2 s throttle.
        for (GridTile tile : tiles.values()) tile.passable = false;
        scanned = false;
        return true;
    }

    /**
     * Puts every DONE slot back to READY, and every MARKED slot whose position is
     * within {@code range} of one of the given positions. Clears the pending
     * selection and bumps collected when any slot changed.
     *
     * @return number of slots put back to READY
     */
    public int markInRange(List<double[]> positions, double range) {
        int marked = 0;
        for (GridTile tile : tiles.values()) {
            for (int sub = 0; sub < 25; sub++) {
                // DONE slots go back to READY whatever the positions and range, and their hit
                // count restarts so two clicks are needed again.
                if (tile.slotState[sub] == DONE) {
                    tile.slotState[sub] = READY;
                    tile.slotHits[sub] = 0;
                    marked++;
                    continue;
                }
                if (tile.slotState[sub] != MARKED) continue;
                for (double[] pos : positions) {
                    // Distance is measured from the centre of the slot's cell.
                    if (Math.hypot(tile.slotX[sub] + 0.5 - pos[0], tile.slotY[sub] + 0.5 - pos[1]) <= range) {
                        tile.slotState[sub] = READY;
                        marked++;
                        break;
                    }
                }
            }
        }
        // The selection is dropped even when no slot changed.
        pendingTile = null;
        pendingSlot = -1;
        if (marked > 0) collected++;
        return marked;
    }

    public int countReady(long now) {
        scanTiles(now);
        // -1 means no scan has completed yet, which holds while the source is not valid, because
        // scanTiles then returns early.
        return scanned ? countSlotsInState(READY) : -1;
    }

    /** Number of MARKED slots. */
    public int countMarked() {
        return countSlotsInState(MARKED);
    }

    /** Number of DONE slots. */
    public int countDone() {
        return countSlotsInState(DONE);
    }

    private int countSlotsInState(byte state) {
        int count = 0;
        for (GridTile tile : tiles.values()) {
            for (byte value : tile.slotState) if (value == state) count++;
        }
        return count;
    }

    public boolean matches(SaveState.Room candidate) {
        // Rooms match on area, bounds contents and the number of exits; the exits themselves are
        // not compared.
        return candidate.areaId == areaId
                && Arrays.equals(candidate.bounds, room.bounds)
                && candidate.exits.size() == room.exits.size();
    }

    /** True when the grid is populated from a chunk-filled source map and usable for picking. */
    public boolean isValid() {
        return source != null
                && source.zoneId == areaId
                && room.bounds[2] > 0
                && room.bounds[3] > 0
                && source.getMinChunks() >= 0
                && source.getChunkCount() >= source.getMinChunks();
    }

    /**
     * Marks every READY slot within {@code radius} of ({@code x}, {@code y}) as
     * MARKED and bumps collected for each.
     */
    public void markNear(double x, double y, double radius) {
        if (!isValid()) return;
        // Tile range covered by the circle.
        int tx0 = (int) Math.floor((x - radius) / 20.0);
        int tx1 = (int) Math.floor((x + radius) / 20.0);
        int ty0 = (int) Math.floor((y - radius) / 20.0);
        int ty1 = (int) Math.floor((y + radius) / 20.0);
        for (int ty = ty0; ty <= ty1; ty++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                // getTile computes any tile not yet computed, so slots can be marked before the
                // first scan.
                GridTile tile = getTile(tx, ty);
                if (tile == null) continue;
                for (int sub = 0; sub < 25; sub++) {
                    if (tile.slotState[sub] != READY) continue;
                    if (Math.hypot(tile.slotX[sub] + 0.5 - x, tile.slotY[sub] + 0.5 - y) <= radius) {
                        tile.slotState[sub] = MARKED;
                        collected++;
                    }
                }
            }
        }
    }

    public void clear() {
        tiles.clear();
        lastScanTime = Long.MIN_VALUE;
        scanned = false;
        pendingTile = null;
        pendingSlot = -1;
    }

    /**
     * Picks the READY slot to visit next: the tile nearest to the player, then
     * that tile's READY slot nearest to its centre. Returns the slot's cell, or
     * null if no slot is READY or the map is not yet valid.
     */
    public int[] pickSlot(double playerX, double playerY, Random random, long now) {
        // Refresh slot states from the current source first, only then choose the
        // next slot to click.
        scanTiles(now);
        // The old selection is dropped before the validity check, so a null result leaves no
        // selection.
        pendingTile = null;
        pendingSlot = -1;

        // Nothing to pick while the source is not valid.
        if (!isValid()) return null;

        // Nearest tile with at least one READY slot; a little noise breaks ties.
        GridTile bestTile = null;
        double bestTileDistance = Double.MAX_VALUE;

        for (GridTile tile : tiles.values()) {
            if (!hasReadySlot(tile)) continue;
            double distance = Math.hypot(
                    tile.tileX * 20 + 10.0 - playerX,
                    tile.tileY * 20 + 10.0 - playerY
            ) + random.nextDouble() * 0.01;
            if (distance < bestTileDistance) {
                bestTileDistance = distance;
                bestTile = tile;
            }
        }
        // Only tiles already in the map are candidates.
        if (bestTile == null) return null;

        // Within the tile, choose the READY slot nearest to the tile centre.
        double tcx = bestTile.tileX * 20 + 10.0;
        double tcy = bestTile.tileY * 20 + 10.0;
        double bestSlotDistance = Double.MAX_VALUE;
        for (int sub = 0; sub < 25; sub++) {
            if (bestTile.slotState[sub] != READY) continue;
            double distance = Math.hypot(bestTile.slotX[sub] + 0.5 - tcx, bestTile.slotY[sub] + 0.5 - tcy);
            if (distance < bestSlotDistance) {
                bestSlotDistance = distance;
                pendingSlot = sub;
            }
        }
        pendingTile = bestTile;
        // hasReadySlot guaranteed a READY slot, so pendingSlot is set here. The cell itself is
        // returned, not its centre.
        return new int[]{bestTile.slotX[pendingSlot], bestTile.slotY[pendingSlot]};
    }

    /** True when the picked slot is no longer READY. */
    public boolean isSelectionStale() {
        if (pendingTile == null) return false;
        // pendingSlot is valid whenever pendingTile is set, because both are set and cleared
        // together.
        return pendingTile.slotState[pendingSlot] != READY;
    }

    /**
     * Counts a click on the picked slot while it is READY: after
     * {@code HOVER_CLICKS_PER_SLOT} clicks the slot becomes {@code DONE}. Clears
     * the selection.
     */
    public void advanceSlot() {
        // With no selection, or a selection that is no longer READY, the click is ignored and the
        // selection stays as it is.
        if (pendingTile == null || pendingTile.slotState[pendingSlot] != READY) return;

        pendingTile.slotHits[pendingSlot]++;
        // The first click only counts. Every counted click clears the selection, so pickSlot must
        // run before the next click.
        if (pendingTile.slotHits[pendingSlot] >= HOVER_CLICKS_PER_SLOT) {
            pendingTile.slotState[pendingSlot] = DONE;
            collected++;
        }
        pendingTile = null;
        pendingSlot = -1;
    }

    /**
     * One room tile with its 25 slots. {@code passable}: at least one chunk lay over
     * the tile and every such chunk was complete at the last computation. {@code computed}: the slots have been
     * computed.
     */
    private static final class GridTile {
        final int tileX;
        final int tileY;
        final int[] slotX = new int[25];
        final int[] slotY = new int[25];
        final byte[] slotState = new byte[25];
        final byte[] slotHits = new byte[25];
        boolean passable;
        boolean computed;

        GridTile(int tileX, int tileY) {
            this.tileX = tileX;
            this.tileY = tileY;
            // Integer.MIN_VALUE marks a slot with no cell until computeTile finds one.
            Arrays.fill(this.slotX, Integer.MIN_VALUE);
            Arrays.fill(this.slotY, Integer.MIN_VALUE);
        }
    }
}
