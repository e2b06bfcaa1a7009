package com.caltania.diablo2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Mitgeführtes Inventar, gelesen aus einem Zustandsdatensatz.
 *
 * <p><b>Rasterbit:</b> {@code 1} = besetzt/gesperrt, Freiplätze = Nullbits.</p>
 */
public final class InventoryState {
    /** Ein Item des Inventars. */
    public static final class Item {
        public final long uniqueId;
        public final String code;
        public final int kind, rawFlags, quality;
        public final boolean isIdentified, isEthereal, isSocketed, isRuneword, isPersonalized;
        public final int width, height, cellWidth, cellHeight, socketCount;
        public final String description;

        /**
         * The flags word is decoded into the five booleans and not kept. rawFlags is a separate
         * byte, stored as read.
         */
        Item(long uniqueId, String code, int kind, int rawFlags, int quality, int flags,
             int width, int height, int cellsPacked, int socketCount, String description) {
            this.uniqueId = uniqueId;
            this.code = code;
            this.kind = kind;
            this.rawFlags = rawFlags;
            this.quality = quality;
            this.isIdentified = (flags & 0x1) != 0;
            this.isEthereal = (flags & 0x2) != 0;
            this.isSocketed = (flags & 0x4) != 0;
            this.isRuneword = (flags & 0x8) != 0;
            this.isPersonalized = (flags & 0x10) != 0;
            this.width = width;
            this.height = height;
            // The packed byte holds width in the high nibble and height in the low one, so each is
            // 0 to 15. For example, 0x23 gives 2 wide and 3 high.
            this.cellWidth = cellsPacked >> 4;
            this.cellHeight = cellsPacked & 0xF;
            this.socketCount = socketCount;
            this.description = description;
        }

        /** @return description with line breaks replaced by spaces and trimmed. */
        public String getDescription() {
            return description.replace('\n', ' ').trim();
        }
    }

    public final boolean named, beltFillable, hasFlagc, hasFlagd, hasFlage, hasFlagf, hasFlagg;
    public final int level, beltRows, portalIndex, portalLevel, secondPortalIndex, extraCount;
    public final int[] statBase = new int[3], statBonus = new int[3];
    public final long experience;
    public final List<Item> items;
    public final MercenaryInfo.MercenaryData mercenary;
    public final int mercenaryFlags, trailerB, trailerC;
    public final int levelcapRaw;
    private int gridWidth = 10, gridHeight = 4;
    private long gridLow, gridHigh;

    /**
     * Reads strictly in file order from the current position. Each item takes 19 bytes plus its
     * description, and running out of bytes throws, which parse turns into null.
     */
    private InventoryState(java.nio.ByteBuffer buffer) {
        // Bit 0x80 of this byte is not stored as a field. It gates the three trailer bytes read at
        // the end.
        int flags = readUnsignedByte(buffer);
        this.named = (flags & 0x01) != 0;
        this.beltFillable = (flags & 0x02) != 0;
        this.hasFlagc = (flags & 0x04) != 0;
        this.hasFlagd = (flags & 0x08) != 0;
        this.hasFlage = (flags & 0x10) != 0;
        this.hasFlagf = (flags & 0x20) != 0;
        this.hasFlagg = (flags & 0x40) != 0;
        // ── Mittabschnitt: Level, Gürtelgröße und sechs Stat-Bytes ──
        this.level = readUnsignedByte(buffer);
        this.beltRows = readUnsignedByte(buffer);
        for (int i = 0; i < 3; i++) {
            this.statBase[i] = readUnsignedByte(buffer);
            this.statBonus[i] = readUnsignedByte(buffer);
        }
        int portalIndex = readUnsignedByte(buffer), portalLevel = readUnsignedByte(buffer);
        int secondIndex = readUnsignedByte(buffer), extra = readUnsignedByte(buffer);
        // 0xFF means no portal and is stored as -1, which describe prints as a dash.
        this.portalIndex = portalIndex == 0xFF ? -1 : portalIndex;
        this.portalLevel = portalLevel;
        this.secondPortalIndex = secondIndex == 0xFF ? -1 : secondIndex;
        this.extraCount = extra;
        long experienceValue = 0;
        // Five little-endian bytes, so the value is at most 2^40 - 1; bytes 01 02 00 00 00 give
        // 513. The cast to long must come before the shift, or the shift by 32 would wrap.
        for (int i = 0; i < 5; i++) experienceValue |= (long) (readUnsignedByte(buffer)) << (i * 8);
        this.experience = experienceValue;
        // die unteren Rasterbits starten mit diesem Wert, bis setGridBits sie ersetzt
        this.gridLow = experienceValue;
        // ── Items ──
        int itemCount = readUnsignedByte(buffer);
        List<Item> itemList = new ArrayList<>(itemCount);
        for (int i = 0; i < itemCount; i++) {
            // The id is unsigned 32-bit and is masked into a long.
            long unique = buffer.getInt() & 0xFFFFFFFFL;
            byte[] codeBytes = new byte[4];
            buffer.get(codeBytes);
            int kind = readUnsignedByte(buffer), rawFlags = readUnsignedByte(buffer), quality = readUnsignedByte(buffer);
            // Width is one byte but height is two, so swapping these reads shifts every later
            // field.
            int flagWord = readUnsignedByte(buffer), width = readUnsignedByte(buffer), height = readUnsignedShort(buffer);
            int cellPacked = readUnsignedByte(buffer), sockets = readUnsignedShort(buffer);
            byte[] descBytes = new byte[readUnsignedByte(buffer)];
            buffer.get(descBytes);
            itemList.add(new Item(unique, new String(codeBytes, StandardCharsets.US_ASCII).trim(), kind, rawFlags,
                    quality, flagWord, width, height, cellPacked, sockets,
                    new String(descBytes, StandardCharsets.UTF_8)));
        }
        this.items = Collections.unmodifiableList(itemList);
        boolean hasDigit = (flags & 0x80) != 0 && buffer.remaining() >= 3;
        // ── Söldnerdaten, wenn vor den drei Abschlussbytes noch mindestens 10 Bytes übrig sind ──
        boolean hasMercs = buffer.remaining() - (hasDigit ? 3 : 0) >= 10;
        this.mercenary = hasMercs
                ? new MercenaryInfo.MercenaryData(buffer.getInt() & 0xFFFFFFFFL, readUnsignedByte(buffer), readUnsignedByte(buffer),
                readUnsignedByte(buffer), readUnsignedByte(buffer), readUnsignedByte(buffer)) : null;
        this.mercenaryFlags = hasMercs ? readUnsignedByte(buffer) : 0;
        // The trailer is read by absolute index from the end and does not move the position. The
        // limit equals the length passed to parse.
        int limit = buffer.limit();
        this.trailerB = hasDigit ? buffer.get(limit - 2) & 0xFF : -1;
        this.trailerC = hasDigit ? buffer.get(limit - 1) & 0xFF : -1;
        this.levelcapRaw = hasDigit ? buffer.get(limit - 3) & 0xFF : -1;
    }

    /** Liest das Inventar; {@code null}, wenn der Typ nicht passt oder die Daten nicht lesbar sind. */
    public static InventoryState parse(byte[] data, int length) {
        // Only type 4 is accepted, and reading starts after an 8-byte header.
        if (BlobHeader.readType(data, length) != GameSession.REPORT_INVENTORY) return null;
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(data, 0, length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        bb.position(8);
        try {
            return new InventoryState(bb);
        } catch (RuntimeException ex) {
            return null; // unlesbare Daten
        }
    }

    /**
     * Tries every top-left position. Cells outside the grid count as blocked, so a shape larger
     * than the grid never fits, while a width or height of 0 fits at once.
     */
    public boolean canFit(int width, int height) {
        for (int top = 0; top + height <= gridHeight; top++) {
            for (int left = 0; left + width <= gridWidth; left++) {
                boolean free = true;
                for (int y = 0; free && y < height; y++)
                    for (int x = 0; free && x < width; x++) free = !isBlocked(left + x, top + y);
                if (free) return true;
            }
        }
        return false;
    }

    /** @return 2, 3, 4 als 0, 1, 2; sonst -1. */
    public static int difficultyFromCode(int code) {
        return code == 2 ? 0 : code == 3 ? 1 : code == 4 ? 2 : -1;
    }

    /** gib Item anhand seiner Uid zurück, sonst {@code null}. */
    public Item findItemById(long uniqueId) {
        for (Item item : items) if (item.uniqueId == uniqueId) return item;
        return null;
    }

    /** @return gesperrt? (außerhalb des Rasters oder Bit gesetzt) */
    public boolean isBlocked(int x, int y) {
        if (x < 0 || y < 0 || x >= gridWidth || y >= gridHeight) return true;
        // Row-major bit index: x 3, y 2 on a 10-wide grid is bit 23. Bits 64 and up live in
        // gridHigh.
        int bit = y * gridWidth + x;
        long word = bit < 64 ? gridLow >> bit : gridHigh >> (bit - 64);
        return (word & 1) != 0;
    }

    /**
     * übernimmt eine neue Rasterbelegung; unpassende Größen werden ignoriert.
     *
     * @param width Rasterbreite der Datei
     */
    public void setGridBits(int width, int height, byte[] bits) {
        // 16 by 8 caps the grid at 128 cells, exactly two longs. On rejection the previous grid
        // stays in place.
        if (width < 1 || width > 16 || height < 1 || height > 8 || bits == null || bits.length * 8 < width * height) return; // fremde Größe
        int low = width * height;
        long storageLow = 0, storageHigh = 0;
        for (int i = 0; i < low; i++) {
            // Bits are read least significant first within each byte, so 40 cells need 5 bytes.
            if (((bits[i / 8] >> (i % 8)) & 1) != 0) {
                if (i < 64) storageLow |= 1L << i;
                else storageHigh |= 1L << (i - 64);
            }
        }
        this.gridWidth = width;
        this.gridHeight = height;
        this.gridLow = storageLow;
        this.gridHigh = storageHigh;
    }

    /** @return Anzahl der freien Rasterzellen (Nullbits). */
    public int countFreeCells() {
        int cells = gridWidth * gridHeight;
        // The masks drop bits beyond the cell count. Java masks long shift distances to six bits,
        // so 1L << 64 would be 1, hence the explicit cases at 64 and above. A 10 by 4 grid gives a
        // 40-bit low mask and no high mask.
        long mask = cells >= 64 ? -1L : (1L << cells) - 1, mask2 = cells <= 64 ? 0L
                : (cells >= 128 ? -1L : (1L << (cells - 64)) - 1);
        return cells - Long.bitCount(gridLow & mask) - Long.bitCount(gridHigh & mask2);
    }

    /** @return kurze Zusammenfassung für die Anzeige. */
    public String describe() {
        StringBuilder desc = new StringBuilder(String.format(Locale.ROOT,
                "Mitgeführt: Gürtel %d Reihen, Heil %d+%d, Mana %d+%d, Verjüngung %d+%d, Portal %s+%d, frei %d%s%s  Boden:",
                beltRows, statBase[0], statBonus[0], statBase[1], statBonus[1], statBase[2], statBonus[2],
                portalIndex < 0 ? "–" : String.valueOf(portalIndex), portalLevel, countFreeCells(),
                named ? "" : " (ohne Namen)", beltFillable ? "" : " (Gürtel füllen nicht möglich)"));
        // Only the first four items are listed.
        for (int i = 0; i < Math.min(4, items.size()); i++) {
            Item item = items.get(i);
            desc.append(i > 0 ? " |" : "").append(' ').append(item.code).append(" k").append(item.kind)
                    .append(" q").append(item.quality).append(' ').append(item.getDescription());
        }
        return desc.toString();
    }

    public int getGridWidth() {
        return gridWidth;
    }

    public int getGridHeight() {
        return gridHeight;
    }

    public long getGridLow() {
        return gridLow;
    }

    public long getGridHigh() {
        return gridHigh;
    }

    /** Eines der beiden unteren Söldner-Flagbits gesetzt? */
    public boolean hasMercenary() {
        return (mercenaryFlags & 0x3) != 0;
    }

    /** @return {@link #levelcapRaw}, ersatzweise 20. */
    public int getLevelCap() {
        // Both 0 and the missing-trailer value -1 map to 20.
        return levelcapRaw <= 0 ? 20 : levelcapRaw;
    }

    private static int readUnsignedShort(java.nio.ByteBuffer buffer) {
        return buffer.getShort() & 0xFFFF;
    }

    private static int readUnsignedByte(java.nio.ByteBuffer buffer) {
        return buffer.get() & 0xFF;
    }
}
