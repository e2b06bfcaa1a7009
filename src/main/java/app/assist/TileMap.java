/*
 * Keeps one area's walkability map as rectangular chunks whose bitmaps arrive row by row, one bit
 * per pixel, and answers point, path, exit and bounds queries over them. Chunk objects enter
 * through updateChunks, which also sets the minimum chunk count, or through putChunkData, which
 * creates or replaces a chunk and copies raw rows into it; both clear the cached bounding box.
 * getCellState finds a chunk with getChunkAt, reads the pixel bit only once that chunk is
 * complete, and lets reported wall hits in the blocked set override a free bit. exitDirection
 * builds on getCellState, while isPathClear and isOutsideBounds also require the chunk count to
 * reach minChunks.
 */
package app.assist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Kachel-Karte eines Gebiets: je Kachel 1 Bit pro Pixel, zeilenweise nachgeladen.
public final class TileMap {

    /**
     * Only assigned in the constructor; no method of this class reads it.
     */
    public final int zoneId;
    /**
     * Keys are the boxed Chunk.key values, so putting a chunk under an existing key replaces the
     * old one. Iterating a ConcurrentHashMap while another thread puts does not throw.
     */
    private final Map chunks = new ConcurrentHashMap(); // key -> Chunk
    /**
     * One-entry cache for getChunkAt; it is reused only while the map still holds this exact
     * object under its key.
     */
    private volatile Chunk lastChunk;                   // zuletzt gefundene Kachel
    /**
     * Set only by updateChunks, so isOutsideBounds and isPathClear report "unknown" until that has
     * run once.
     */
    private volatile int minChunks = -1;                // -1 = Karte ungueltig
    /**
     * Holds Long keys with x in the high 32 bits and y in the low 32 bits. For x=3, y=5 the key is
     * 3<<32 | 5 = 12884901893. Masking y with 0xffffffffL stops a negative y from sign-extending
     * into the x half.
     */
    private final Set blocked = new HashSet();          // gemeldete Wandkollisionen
    /**
     * Slot 4 is the chunk count the box was built for. Adding or replacing a chunk clears the
     * box, so it is rebuilt on the next query.
     */
    private volatile int[] bounds;                      // {minX,minY,maxX,maxY,chunkCount-Cache}

    public TileMap(int zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * Pixel rectangle from (originX, originY) with exclusive right and bottom edges at
     * originX+width and originY+height. Chunks passed to updateChunks can have null data until
     * putChunkData allocates it.
     */
    public static final class Chunk {
        public final int key, originX, originY, width, height;
        public final boolean persistent;
        byte[] data;                                    // 1 Bit pro Pixel, null bis erster Block da ist; zeilenweise mit (width+7)/8 Bytes
        boolean[] rowLoaded;                            // welche Zeilen schon ankamen
        /**
         * Rises only when a row is loaded for the first time, so it equals height exactly when
         * every row has arrived.
         */
        int loadedRows;                                 // wie viele Zeilen da sind

        public Chunk(int key, int originX, int originY, int width, int height, boolean persistent) {
            this.key = key;
            this.originX = originX;
            this.originY = originY;
            this.width = width;
            this.height = height;
            this.persistent = persistent;
        }

        public boolean hasData() {
            return data != null;
        }

        /**
         * Cell queries treat a chunk as unknown until this holds: with height 3, all three rows
         * must have been loaded.
         */
        public boolean isComplete() {
            return data != null && loadedRows == height;
        }

        /**
         * Rounds up to whole bytes: width 10 gives 17/8 = 2 bytes, and the top 6 bits of each
         * row's second byte stay unused.
         */
        int getRowBytes() {
            return (width + 7) / 8;
        }
    }

    public int getChunkCount() {
        return chunks.size();
    }

    /**
     * Returns the map's live value view, not a copy, so later puts show up in it.
     */
    public Collection<Chunk> getChunks() {
        return chunks.values();
    }

    // Liegt der Punkt (mit Rand) ausserhalb des bekannten Kachelverbands?
    public boolean isOutsideBounds(int px, int py, int margin) {
        int count = chunks.size();
        // With too few chunks, the point counts as inside, so a partial map never reports a point
        // as out of bounds.
        if (minChunks < 0 || count < minChunks || count == 0) {
            return false;   // Kartendaten unvollstaendig
        }
        // Begrenzung nur nach neuen oder ersetzten Kacheln neu berechnen
        int[] b = bounds;
        // The cache is reused only if the chunk count still matches. Replacing a chunk under the
        // same key leaves the count unchanged, which is why both loaders also set bounds to null.
        if (b == null || b[4] != count) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            for (Iterator it = chunks.values().iterator(); it.hasNext();) {
                Chunk c = (Chunk) it.next();
                minX = Math.min(minX, c.originX);
                minY = Math.min(minY, c.originY);
                // Stores the exclusive far edge, matching the >= comparisons below.
                maxX = Math.max(maxX, c.originX + c.width);
                maxY = Math.max(maxY, c.originY + c.height);
            }
            b = new int[]{minX, minY, maxX, maxY, count};
            bounds = b;
        }
        // Example: chunks spanning x 0..199 give b[0]=0 and b[2]=200. With margin 10, px -11 and
        // 210 are outside, while -10 and 209 are inside.
        return px < b[0] - margin || py < b[1] - margin
                || px >= b[2] + margin || py >= b[3] + margin;
    }

    // Richtungswert aus den freien Laengen waagrecht und senkrecht;
    // 0 = Punkt nicht frei oder keine freie Laenge.
    public int exitDirection(int px, int py, int searchRadius) {
        // Only a cell in state 1 (free) is examined. A missing chunk, an incomplete chunk, or a
        // blocked cell returns 0.
        if (getCellState(px, py) != 1) {
            return 0;
        }
        // An open length of 0 means that one side found no blocked cell within the radius, so that
        // axis is unbounded rather than closed.
        int right = openLength(px, py, 1, 0, searchRadius);
        int down = openLength(px, py, 0, 1, searchRadius);
        if (right == 0 && down == 0) {
            return 0;
        }
        // An unbounded vertical axis gives 1, and an unbounded horizontal axis gives 2.
        if (down == 0) {
            return 1;
        }
        if (right == 0) {
            return 2;
        }
        // Example: walls 3 to the left and 4 to the right give 3+4-1 = 6, and walls 2 above and 2
        // below give 3. Since 6 > 3, the result is 2. Equal lengths give 1.
        return right > down ? 2 : 1;
    }

    private int openLength(int px, int py, int dx, int dy, int radius) {
        // The first blocked step on each side, minus 1 for the start cell counted twice, gives the
        // number of non-blocked cells between the two walls.
        int neg = findFreeStep(px, py, -dx, -dy, radius);
        int pos = findFreeStep(px, py, dx, dy, radius);
        if (neg == 0 || pos == 0) {
            return 0;
        }
        return neg + pos - 1;
    }

    // Schritte bis zur ersten gesperrten Zelle in Richtung (dx, dy), 0 = keine im Radius
    private int findFreeStep(int px, int py, int dx, int dy, int radius) {
        for (int step = 1; step <= radius; step++) {
            // Only state 0 stops the scan. Unknown cells (-1), outside any complete chunk, are
            // passed over like free ones.
            if (getCellState(px + step * dx, py + step * dy) == 0) {
                return step;
            }
        }
        return 0;
    }

    // Bit des Pixels in der Kachel, ohne Pruefung auf Wandmeldungen
    static boolean isBitSet(Chunk c, int px, int py) {
        // This helper has no bounds check, so the point must lie inside c and c.data must be set.
        // Bits are read least significant first: offset 10 reads byte 1 of the row, shifted by 2.
        int bit = px - c.originX;
        int row = py - c.originY;
        return (c.data[row * c.getRowBytes() + bit / 8] >> bit % 8 & 1) != 0;
    }

    // Nummern der Bloecke (je blockBytes Bytes), in denen noch Zeilen fehlen.
    public List findUnloadedBlocks(Chunk c, int blockBytes) {
        // With no data yet, only block 0 is reported.
        List ret = new ArrayList();
        if (c.data == null) {
            ret.add(Integer.valueOf(0));
            return ret;
        }
        // Example: width 100 gives 13 row bytes. blockBytes 512 then gives 39 rows per block, and
        // height 100 gives 3 blocks covering rows 0-38, 39-77 and 78-99. If blockBytes is smaller
        // than one row, or is 0, each block is one row.
        int rowsPerBlock = Math.max(1, blockBytes / c.getRowBytes());
        int blockCount = (c.height + rowsPerBlock - 1) / rowsPerBlock;
        for (int block = 0; block < blockCount; block++) {
            boolean missing = false;
            int row = block * rowsPerBlock;
            int rowEnd = Math.min(c.height, (block + 1) * rowsPerBlock);
            for (; row < rowEnd; row++) {
                if (!c.rowLoaded[row]) {
                    missing = true;
                    break;
                }
            }
            if (missing) {
                ret.add(Integer.valueOf(block));
            }
        }
        return ret;
    }

    public int getCellState(int px, int py) {
        // Returns -1 for unknown (no chunk, or a chunk not yet complete), 0 for blocked, and 1 for
        // free.
        Chunk c = getChunkAt(px, py);
        if (c == null || !c.isComplete()) {
            return -1;
        }
        int bit = px - c.originX;
        int by = c.data[(py - c.originY) * c.getRowBytes() + bit / 8];
        if ((by >> (bit % 8) & 1) == 0) {
            return 0;
        }
        // The packing matches addBlockedCell. The isEmpty test skips boxing a Long when no wall
        // hits have been reported.
        if (!blocked.isEmpty() && blocked.contains(Long.valueOf(py & 0xffffffffL | (long) px << 32))) {
            return 0;   // frei nach Bitmap, untragbar nach Wandmeldung
        }
        return 1;
    }

    /**
     * Does not read bitmap bits. It fails only when a sample point lies in a chunk that is not
     * complete, or when minChunks is not met. Sample points outside every chunk are accepted.
     */
    public boolean isPathClear(int x1, int y1, int x2, int y2, int margin) {
        if (minChunks < 0 || chunks.size() < minChunks) {
            return false;
        }
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dist = Math.hypot(dx, dy);
        // Samples about every 10 pixels: a distance of 35 gives 3 steps at t = 0, 1/3, 2/3 and 1.
        // A zero-length path still checks the start point twice.
        int steps = Math.max(1, (int) (dist / 10.0));
        for (int step = 0; step <= steps; step++) {
            double t = (double) step / steps;
            int cx = (int) Math.round(x1 + t * dx);
            int cy = (int) Math.round(y1 + t * dy);
            // Checks a 3x3 grid at offsets -margin, 0 and +margin. With margin 0 the step is 1, so
            // only the centre is checked. With a negative margin the loop body never runs.
            for (int oy = -margin; oy <= margin; oy += Math.max(1, margin)) {
                for (int ox = -margin; ox <= margin; ox += Math.max(1, margin)) {
                    Chunk c = getChunkAt(cx + ox, cy + oy);
                    if (c != null && !c.isComplete()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public int getMinChunks() {
        return minChunks;
    }

    /**
     * Overlapping chunks resolve to whichever one the map iteration reaches first, and that chunk
     * is then cached.
     */
    public Chunk getChunkAt(int px, int py) {
        Chunk c = lastChunk;
        if (c != null && px >= c.originX && py >= c.originY
                && px < c.originX + c.width && py < c.originY + c.height
                && chunks.get(c.key) == c) {
            return c;   // Treffer im Zwischenspeicher
        }
        for (Iterator it = chunks.values().iterator(); it.hasNext();) {
            c = (Chunk) it.next();
            if (px >= c.originX && py >= c.originY && px < c.originX + c.width && py < c.originY + c.height) {
                lastChunk = c;
                return c;
            }
        }
        return null;
    }

    public void putChunkData(int key, int originX, int originY, int width, int height,
            int startRow, int rowCount, byte[] src, int off) {
        // Sizes outside 1..4096 and negative row numbers are dropped without touching the map.
        if (width <= 0 || height <= 0 || width > 4096 || height > 4096 || startRow < 0 || rowCount < 0) {
            return; // unsinnige Header
        }
        Chunk c = (Chunk) chunks.get(key);
        // A changed origin or size discards the old chunk and all of its loaded rows.
        if (c == null || c.originX != originX || c.originY != originY || c.width != width || c.height != height) {
            // neue Kachel oder andere Groesse: ersetzen
            c = new Chunk(key, originX, originY, width, height, true);
            chunks.put(key, c);
            bounds = null;
        }
        // Also covers chunks installed by updateChunks, which keep their object but get their
        // buffers allocated here.
        if (c.data == null) {
            c.data = new byte[c.getRowBytes() * height];
            c.rowLoaded = new boolean[height];
        }
        int rowBytes = c.getRowBytes();
        for (int r = 0; r < rowCount; r++) {
            int row = startRow + r;
            // Rows past the chunk height are dropped, and so are all rows after them.
            if (row >= height) {
                break;
            }
            // Copies only whole rows. With rowBytes 13, off 4 and src.length 40, rows 0 and 1 fit
            // (ending at 17 and 30), but row 2 would end at 43, so copying stops after two rows.
            if (off + (r + 1) * rowBytes > src.length) {
                break;  // Paket zu kurz
            }
            System.arraycopy(src, off + r * rowBytes, c.data, row * rowBytes, rowBytes);
            // A row sent again overwrites its bytes but is counted only once.
            if (!c.rowLoaded[row]) {
                c.rowLoaded[row] = true;
                c.loadedRows++;
            }
        }
    }

    // Gemeldete Wandkollision: dieses Pixel gilt danach als gesperrt.
    public void addBlockedCell(int x, int y) {
        // Only matters for cells whose bitmap bit is set, because getCellState checks the bit
        // first.
        blocked.add(y & 0xffffffffL | (long) x << 32);
    }

    public void updateChunks(int minChunks, List provided) {
        // Set before the loop, so even an empty list makes the threshold known.
        this.minChunks = minChunks;
        for (Iterator it = provided.iterator(); it.hasNext();) {
            Chunk incoming = (Chunk) it.next();
            Chunk existing = (Chunk) chunks.get(incoming.key);
            if (existing != null && existing.originX == incoming.originX
                    && existing.originY == incoming.originY && existing.width == incoming.width
                    && existing.height == incoming.height) {
                // The existing object is kept together with its loaded rows, and the incoming one
                // is ignored.
                continue;   // genau diese Kachel ist schon da
            }
            // neue Kachel oder gleicher Key mit anderer Groesse: ersetzen
            chunks.put(incoming.key, incoming);
            bounds = null;
        }
    }
}
