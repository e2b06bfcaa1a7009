/*
 * Loads one language's string tables from an Archive and looks entries up by numeric key or by key
 * text. The constructor picks the language: the caller's choice if given, else the code named by
 * the archive's language file. It falls back to eng when the base or expansion table is missing.
 * getString and findStringByText then read only the three byte arrays it kept, decoding each value
 * as strict UTF-8 or, failing that, windows-1252.
 */
package app.archive;

import android.content.Context;
import android.util.Log;

import com.caltania.diablo2.LaunchSettings;
import com.caltania.diablo2.Archive;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** Reads Diablo II string tables and strips their color codes. */
public final class LocalizedStrings {

    /**
     * A position in this list is the value of the first byte of the language file; values past the
     * end map to eng.
     */
    private static final String[] LANGUAGE_CODES = {
        "eng", "esp", "deu", "fra", "por", "ita", "jpn", "kor", "sin", "chi", "pol", "rus"
    };

    private final String language;

    /**
     * Slots 0, 1 and 2 hold the base, patch and expansion tables; the patch slot may stay null.
     */
    private final byte[][] tables = new byte[3][];

    public LocalizedStrings(Archive mpq) {
        this(mpq, null);
    }

    public LocalizedStrings(Archive mpq, String preferredLanguage) {
        String language = preferredLanguage;
        if (language == null) {
            byte[] use = mpq.readFile("data\\local\\use");
            int index = use == null || use.length == 0 ? 0 : use[0] & 255;
            language = index < LANGUAGE_CODES.length ? LANGUAGE_CODES[index] : "eng";
        }
        String selected = null;

        // A candidate is used only when both string.tbl and expansionstring.tbl exist; if neither
        // candidate has them, language stays null and every lookup returns null.
        String[] candidates = {language, "eng"};
        for (String candidate : candidates) {
            byte[] base = mpq.readFile("data\\local\\lng\\" + candidate + "\\string.tbl");
            byte[] expansion = mpq.readFile("data\\local\\lng\\" + candidate + "\\expansionstring.tbl");
            if (base == null || expansion == null) continue;
            selected = candidate;
            tables[0] = base;
            tables[1] = mpq.readFile("data\\local\\lng\\" + candidate + "\\patchstring.tbl");
            tables[2] = expansion;
            break;
        }

        this.language = selected;
    }

    public String getLanguage() {
        return language;
    }

    /** Reads the game's language setting from the archive file and stores it. */
    public static void applyLanguageFromFile(Context context, File mpqFile) {
        // try-with-resources closes the archive; any failure, Throwable included, is only logged,
        // and the stored setting is left unchanged.
        try (Archive mpq = new Archive(mpqFile)) {
            byte[] use = mpq.readFile("data\\local\\use");
            int language = use == null || use.length == 0 ? 0 : use[0] & 255;
            LaunchSettings.setGameLanguage(context, language < LANGUAGE_CODES.length ? LANGUAGE_CODES[language] : "eng");
        } catch (Throwable error) {
            Log.w("D2Strings", "game language not read", error);
        }
    }

    public String getString(int key) {
        if (key < 0) return null;

        // Keys below 10000 use the base table, 10000 to 19999 the patch table, and 20000 and above
        // the expansion table; key 20005 reads id 5 of the expansion table.
        int tableIndex = key >= 20000 ? 2 : (key >= 10000 ? 1 : 0);
        byte[] table = tables[tableIndex];
        int id = key - tableIndex * 10000;
        // The 16-bit count at offset 2 is the number of index slots, which are two bytes each and
        // start at offset 21.
        if (table == null || table.length < 21 || id >= readUInt16(table, 2)) return null;

        int bucketSize = readUInt16(table, 2), bucketsAddress = 21, bucket = id;
        if (bucketsAddress + bucket * 2 + 2 > table.length) return null;

        // The index slot for this id names a 17-byte entry after the index table.
        int entry = bucketsAddress + bucketSize * 2 + readUInt16(table, bucketsAddress + bucket * 2) * 17;
        // Example: with 100 slots and a slot value of 3, the entry starts at 21 + 200 + 51 = 272.
        // A zero first byte marks an unused entry.
        if (entry + 17 > table.length || table[entry] == 0) return null;
        // The value starts at the 32-bit offset stored at entry+11 and is read up to a zero byte
        // or at most the 16-bit length at entry+15, taken as at least 1.
        int valueOffset = readInt32(table, entry + 11),
            limit = Math.max(readUInt16(table, entry + 15), 1);
        if (valueOffset < 0 || valueOffset >= table.length) return null;
        int end = valueOffset;
        while (end < table.length && end - valueOffset < limit && table[end] != 0) end++;
        return decodeText(table, valueOffset, end);
    }

    public String findStringByText(String text) {
        byte[] key = text.getBytes(Charset.forName("windows-1252"));
        // Patch strings are searched first, then expansion, then base, so the first match in that
        // order wins.
        for (int tableIndex : new int[] {1, 2, 0}) {
            byte[] table = tables[tableIndex];
            if (table == null || table.length < 21) continue;
            // The 32-bit count at offset 4 gives how many 17-byte entries follow the index slots;
            // each one is scanned in order.
            int bucketCount = readUInt16(table, 2), entries = readInt32(table, 4),
                first = 21 + bucketCount * 2;
            for (int index = 0; index < entries; index++) {
                int entry = first + index * 17;
                if (entry + 17 > table.length || table[entry] == 0) continue;
                int text16 = readInt32(table, entry + 7);
                // The key text at the offset stored in entry+7 must equal the windows-1252 bytes
                // of text and be followed directly by a zero byte, so a longer key sharing the
                // same prefix does not match.
                if (text16 < 0 || text16 + key.length >= table.length || table[text16 + key.length] != 0) continue;
                boolean equal = true;
                for (int i = 0; equal && i < key.length; i++) equal = table[text16 + i] == key[i];
                if (!equal) continue;
                int valueOffset = readInt32(table, entry + 11),
                    limit = Math.max(readUInt16(table, entry + 15), 1);
                if (valueOffset < 0 || valueOffset >= table.length) return null;
                int end = valueOffset;
                while (end < table.length && end - valueOffset < limit && table[end] != 0) end++;
                return decodeText(table, valueOffset, end);
            }
        }
        return null;
    }

    private static String decodeText(byte[] data, int offset, int end) {
        String decoded;
        try {
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
            // If any sequence in the value is malformed, the whole value falls back to
            // windows-1252.
            decoded = decoder.decode(ByteBuffer.wrap(data, offset, end - offset)).toString();
        } catch (CharacterCodingException ignored) {
            decoded = new String(data, offset, end - offset, Charset.forName("windows-1252"));
        }
        return decoded.replaceAll("\u00ffc.", "");
    }

    private static int readUInt16(byte[] data, int offset) {
        return (data[offset] & 255) | (data[offset + 1] & 255) << 8;
    }

    /**
     * Reads little-endian; a set top bit yields a negative value, which callers reject as an
     * offset.
     */
    private static int readInt32(byte[] data, int offset) {
        return (data[offset] & 255) | (data[offset + 1] & 255) << 8 |
            (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
    }
}
