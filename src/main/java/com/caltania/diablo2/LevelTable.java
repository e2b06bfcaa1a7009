package com.caltania.diablo2;

import app.archive.LocalizedStrings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Parses {@code levels.bin} into the list of area names, indexed by level number.
 *
 * <p>After a little-endian record count, each 544-byte record carries its own index as a
 * little-endian 16-bit value at offset 0 and a null-terminated zone name (at most 40
 * bytes) at offset 245.
 *
 * <p>Every record's index must match its position and record 2 must read "Blood Moor",
 * else the table is refused. Zone names are translated through {@link LocalizedStrings}
 * when available.
 */
public final class LevelTable {

    private static final int RECORD_SIZE = 544;
    private static final int OFFSET_LEVEL_NO = 0;
    private static final int OFFSET_ZONE_NAME = 245;
    private static final int ZONE_NAME_LENGTH = 40;

    /**
     * Written and read from different threads, so volatile keeps the latest table visible to
     * readers.
     */
    private static volatile LevelTable instance;

    private final String[] names;
    private final LocalizedStrings translator;

    private LevelTable(String[] names, LocalizedStrings translator) {
        this.names = names;
        this.translator = translator;
    }

    /** The mounted instance, or {@code null} if none was set. */
    static LevelTable getInstance() {
        return instance;
    }

    /** Reads and parses {@code data/global/excel/levels.bin} from the game archive (null on failure). */
    static LevelTable load(Archive archive) {
        try {
            return parse(archive.readFile("data\\global\\excel\\levels.bin"),
                    new LocalizedStrings(archive));
        } catch (Exception e) {
            // An IOException while reading the table yields no table.
            if (e instanceof IOException) return null;
            // Runtime exceptions from reading or parsing are not swallowed and reach the caller.
            throw e;
        }
    }

    /**
     * Parses the raw table or returns null on any inconsistency (short buffer, bad record
     * count, record index mismatch, or the "Blood Moor" anchor missing).
     */
    public static LevelTable parse(byte[] data, LocalizedStrings translator) {
        // Four count bytes plus at least three records, so record 2 exists for the "Blood Moor"
        // check.
        if (data == null || data.length < 4 + 3 * RECORD_SIZE) return null;
        int n = data[0] & 0xff | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
        // The product is taken as a long so a huge count cannot overflow. Trailing bytes are
        // refused: 100 records must be exactly 4 + 54400 = 54404 bytes.
        if (n <= 2 || (long) n * RECORD_SIZE + 4 != data.length) return null;
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            int base = 4 + i * RECORD_SIZE;
            // Only the low 16 bits are compared, so the index check holds for tables up to 65536
            // records.
            int levelNo = data[base + OFFSET_LEVEL_NO] & 0xff | (data[base + OFFSET_LEVEL_NO + 1] & 0xff) << 8;
            if (levelNo != i) return null;
            // The scan stops at the first zero or after 40 bytes. A name filling all 40 bytes has
            // no terminator and is taken whole.
            int start = base + OFFSET_ZONE_NAME, end = start;
            while (end < start + ZONE_NAME_LENGTH && data[end] != 0) end++;
            // ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes.
            names[i] = new String(data, start, end - start, StandardCharsets.ISO_8859_1);
        }
        if (!"Blood Moor".equals(names[2])) return null;
        return new LevelTable(names, translator);
    }

    /**
     * Translated zone name for {@code wLevel}, or null when it is out of range or the
     * stored name is empty. Falls back to the raw name when no translation is found.
     */
    public String getString(int wLevel) {
        if (wLevel >= 0 && wLevel < names.length && !names[wLevel].isEmpty()) {
            String localized = translator != null ? translator.findStringByText(names[wLevel]) : null;
            return localized != null && !localized.isEmpty() ? localized : names[wLevel];
        }
        return null;
    }

    /** Sets the mounted instance. */
    static void setInstance(LevelTable table) {
        instance = table;
    }
}
