/*
 * Holds the known speed breakpoint tables, decodes the frame record blob into a name-to-record
 * map, and encodes one class's records into a fixed 132-byte block. verifyTable ties these
 * together: each skill's alias names a decoded record, breakpoints recomputes the table from that
 * record through breakpoint and rateBonus, and any difference is reported. encodeTable finds
 * records by the same kind of name: a class code or shape prefix, then the speed type's two-letter
 * infix, then a weapon type, as in "DZ" + "SC" + "HTH" = "DZSCHTH".
 */
package com.caltania.diablo2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Speed breakpoint tables per class and speed type, decoding of the game's
 * frame record blob, and encoding of one class's frame data.
 */
public abstract class FrameTable {
    /**
     * baseRate is the percent speed with no bonus. rateCap limits rateBonus, so FCR gains at most
     * 75 while FHR and FBR are in effect uncapped. Declaration order sets the order of the three
     * sections in encodeTable's output.
     */
    public enum SpeedType {
        FCR(100, 75), FHR(50, Integer.MAX_VALUE), FBR(50, Integer.MAX_VALUE);
        final int baseRate;
        final int rateCap;
        SpeedType(int baseRate, int rateCap) { this.baseRate = baseRate; this.rateCap = rateCap; }

        /** Two-letter infix of this speed type's record names. */
        public String codePrefix() {
            return this == FCR ? "SC" : this == FHR ? "GH" : "BL";
        }
    }

    public static final class FrameRecord {
        public final int frames;
        public final int divisor;
        public FrameRecord(int frames, int divisor) { this.frames = frames; this.divisor = divisor; }
        @Override public String toString() { return frames + "/" + divisor; }
    }

    /** Weapon type codes, in encoding order. */
    public static final String[] weaponTypes = {
            "HTH", "1HS", "2HS", "1HT", "2HT", "STF", "BOW", "XBW",
            "HT1", "HT2", "1JS", "1JT", "1SS", "1ST"
    };
    /**
     * Indexed by classId, in step with classWidthA and classWidthB; index 5 ("DZ") is the only
     * class encodeTable accepts with a shape prefix.
     */
    public static final String[] classCodes = {"AM", "SO", "NE", "PA", "BA", "DZ", "AI"};
    /**
     * Index 0 means no prefix, so encodeTable uses the class code instead; the null is never read.
     */
    public static final String[] prefixes = {null, "40", "TG"};
    public static final int[] classWidthA = {12, 8, 8, 12, 16, 8, 12};
    public static final int[] classWidthB = {6, 8, 8, 6, 4, 8, 7};

    /**
     * frameTable has the shape breakpoints returns: the first value is the frame count with no
     * bonus, and each later value is a stat level at which the count drops by at least one. The
     * last value is the largest level that verifyTable checks.
     */
    public static final class Skill {
        public final String name;
        public final SpeedType type;
        public final String alias;
        public final int[] frameTable;
        Skill(String name, SpeedType type, String alias, int... frameTable) {
            this.name = name; this.type = type; this.alias = alias; this.frameTable = frameTable;
        }
    }

    public static final Map<String, Skill> skills;
    static {
        // A LinkedHashMap keeps the listed order, so verifyTable reports mismatches in this order.
        LinkedHashMap<String, Skill> m = new LinkedHashMap<>();
        // ---- FCR ----
        SpeedType fcr = SpeedType.FCR;
        addSkill(m, "FCR AM", fcr, "AMSCHTH", 19, 7, 14, 22, 32, 48, 68, 99, 152);
        addSkill(m, "FCR SO", fcr, "SOSCHTH", 13, 9, 20, 37, 63, 105, 200);
        addSkill(m, "FCR SO lightning", fcr, null, 19, 7, 15, 23, 35, 52, 78, 117, 194);
        addSkill(m, "FCR NE", fcr, "NESCHTH", 15, 9, 18, 30, 48, 75, 125);
        addSkill(m, "FCR PA", fcr, "PASCHTH", 15, 9, 18, 30, 48, 75, 125);
        addSkill(m, "FCR BA", fcr, "BASCHTH", 13, 9, 20, 37, 63, 105, 200);
        addSkill(m, "FCR DZ", fcr, "DZSCHTH", 18, 4, 10, 19, 30, 46, 68, 99, 163);
        addSkill(m, "FCR DZ bear", fcr, "TGSCHTH", 16, 7, 15, 26, 40, 63, 99, 163);
        addSkill(m, "FCR DZ wolf", fcr, "40SCHTH", 16, 6, 14, 26, 40, 60, 95, 157);
        addSkill(m, "FCR AI", fcr, "AISCHTH", 16, 8, 16, 27, 42, 65, 102, 174);
        // ---- FHR ----
        SpeedType fhr = SpeedType.FHR;
        addSkill(m, "FHR AM", fhr, "AMGHHTH", 11, 6, 13, 20, 32, 52, 86, 174, 600);
        addSkill(m, "FHR SO", fhr, "SOGHHTH", 15, 5, 9, 14, 20, 30, 42, 60, 86, 142, 280);
        addSkill(m, "FHR NE", fhr, "NEGHHTH", 13, 5, 10, 16, 26, 39, 56, 86, 152, 377);
        addSkill(m, "FHR PA", fhr, "PAGHHTH", 9, 7, 15, 27, 48, 86, 200);
        addSkill(m, "FHR PA spear", fhr, "PAGH2HT", 13, 3, 7, 13, 20, 32, 48, 75, 129, 280);
        addSkill(m, "FHR PA staff", fhr, "PAGHSTF", 13, 3, 7, 13, 20, 32, 48, 75, 129, 280);
        addSkill(m, "FHR BA", fhr, "BAGHHTH", 9, 7, 15, 27, 48, 86, 200);
        addSkill(m, "FHR DZ", fhr, "DZGHHTH", 13, 5, 10, 16, 26, 39, 56, 86, 152, 377);
        addSkill(m, "FHR DZ swing", fhr, "DZGH1HS", 14, 3, 7, 13, 19, 29, 42, 63, 99, 174, 456);
        addSkill(m, "FHR DZ bear", fhr, "TGGHHTH", 13, 5, 10, 16, 24, 37, 54, 86, 152, 360);
        addSkill(m, "FHR DZ wolf", fhr, "40GHHTH", 7, 9, 20, 42, 86, 280);
        addSkill(m, "FHR AI", fhr, "AIGHHTH", 9, 7, 15, 27, 48, 86, 200);
        // ---- FBR ----
        SpeedType fbr = SpeedType.FBR;
        addSkill(m, "FBR AM", fbr, "AMBLHTH", 5, 13, 32, 86, 600);
        addSkill(m, "FBR AM swing", fbr, "AMBL1HS", 17, 4, 6, 11, 15, 23, 29, 40, 56, 80, 120, 200, 480);
        addSkill(m, "FBR SO", fbr, "SOBLHTH", 9, 7, 15, 27, 48, 86, 200);
        addSkill(m, "FBR NE", fbr, "NEBLHTH", 11, 6, 13, 20, 32, 52, 86, 174, 600);
        addSkill(m, "FBR PA", fbr, "PABLHTH", 5, 13, 32, 86, 600);
        // Skills with a null alias, like this one and "FCR SO lightning", have no record to check
        // against, so verifyTable skips them.
        addSkill(m, "FBR PA holy shield", fbr, null, 2, 86);
        addSkill(m, "FBR BA", fbr, "BABLHTH", 7, 9, 20, 42, 86, 280);
        addSkill(m, "FBR DZ", fbr, "DZBLHTH", 11, 6, 13, 20, 32, 52, 86, 174, 600);
        addSkill(m, "FBR AI", fbr, "AIBLHTH", 5, 13, 32, 86, 600);
        skills = Collections.unmodifiableMap(m);
    }

    private static void addSkill(LinkedHashMap<String, Skill> m, String name,
                                 SpeedType type, String alias, int... table) {
        m.put(name, new Skill(name, type, alias, table));
    }

    /**
     * Little-endian; masking each byte with 0xff stops sign extension of bytes above 127.
     */
    private static int readUnsignedShort(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * Returned as a long so counts at or above 2^31 stay positive for the range checks in
     * decodeTable.
     */
    private static long readUnsignedInt(byte[] data, int offset) {
        return (data[offset] & 0xffL)
                | ((data[offset + 1] & 0xffL) << 8)
                | ((data[offset + 2] & 0xffL) << 16)
                | ((data[offset + 3] & 0xffL) << 24);
    }

    /** 256 groups, each a little-endian uint32 record count followed by
     * 160-byte records: an 8-byte NUL-padded name, a uint32 frame count
     * (1..1000), a uint16 divisor and a uint16 that must be zero. Null on any
     * malformed record or trailing bytes; the first duplicate name wins. */
    public static Map<String, FrameRecord> decodeTable(byte[] data) {
        if (data == null) return null;
        final int recordBytes = 160;
        Map<String, FrameRecord> records = new HashMap<>();
        int offset = 0;
        int prefixIndex = 0;
        while (prefixIndex < 256) {
            if (offset + 4 > data.length) return null;
            long count = readUnsignedInt(data, offset);
            // Division instead of count * 160 avoids overflow. It also guarantees that every
            // record in this group lies fully inside the array, so the reads below need no bounds
            // checks.
            if (count > (data.length - offset - 4) / (long) recordBytes) return null;
            offset += 4;
            for (long record = 0; record < count; record++) {
                int nameLength = 0;
                while (nameLength < 8 && data[offset + nameLength] != 0) nameLength++;
                /**
                 * The name must be 1 to 7 bytes followed by a NUL; a name filling all 8 bytes is
                 * rejected.
                 */
                if (nameLength == 0 || nameLength == 8) return null;
                String name = new String(data, offset, nameLength, StandardCharsets.US_ASCII);
                long framesCount = readUnsignedInt(data, offset + 8);
                int framesSpeed = readUnsignedShort(data, offset + 12);
                int code = readUnsignedShort(data, offset + 14);
                /**
                 * Only the first 16 bytes of each 160-byte record are read; the rest are skipped.
                 * A divisor of 0 is accepted here, and breakpoint then returns MAX_VALUE.
                 */
                if (framesCount <= 0 || framesCount > 1000 || code != 0) return null;
                records.putIfAbsent(name, new FrameRecord((int) framesCount, framesSpeed));
                offset += recordBytes;
            }
            prefixIndex++;
        }
        // Bytes left over after the 256th group make the whole blob invalid.
        return offset == data.length ? records : null;
    }

    /** Recomputes every skill's breakpoints from the records and lists the mismatches. */
    public static List<String> verifyTable(Map<String, FrameRecord> records) {
        List<String> mismatches = new ArrayList<>();
        for (Skill s : skills.values()) {
            if (s.alias == null) continue;
            FrameRecord rec = records.get(s.alias);
            if (rec == null) {
                mismatches.add(s.name + ": no record " + s.alias);
                continue;
            }
            // Passing the table's last entry as the upper limit means the computed table stops at
            // the same level, so only matching tables compare equal.
            int[] computed = breakpoints(s.type, rec, s.frameTable[s.frameTable.length - 1]);
            if (!Arrays.equals(computed, s.frameTable)) {
                mismatches.add(s.name + " (" + s.alias + " " + rec + "): computed " + Arrays.toString(computed)
                        + ", table " + Arrays.toString(s.frameTable));
            }
        }
        return mismatches;
    }

    /**
     * A diminishing curve: v=7 gives 840/127 = 6, and large v approaches 120. FCR is then capped
     * at 75.
     */
    public static int rateBonus(SpeedType type, int v) {
        if (v <= 0) return 0;
        return Math.min(type.rateCap, v * 120 / (v + 120));
    }

    /** Frames the animation takes at the given speed stat; MAX_VALUE when it
     * never advances. */
    public static int breakpoint(SpeedType type, FrameRecord f, int vitality) {
        // Example for a record of 20 frames with divisor 256, FCR: at v=0, speed = 256*100/100 =
        // 256 and (5120+255)/256 - 1 = 19. At v=7 the bonus is 6, speed = 271 and 5390/271 - 1 =
        // 18.
        int speed = f.divisor * (type.baseRate + rateBonus(type, vitality)) / 100;
        if (speed <= 0) return Integer.MAX_VALUE;
        // Integer division with speed-1 added gives the ceiling of frames*256/speed. Subtracting 1
        // gives the frame count.
        return (f.frames * 256 + speed - 1) / speed - 1;
    }

    public static int[] breakpoints(SpeedType type, FrameRecord f, int maxPowerLevel) {
        List<Integer> result = new ArrayList<>();
        int currentBreakpoint = breakpoint(type, f, 0);
        result.add(currentBreakpoint);
        // Checks every level one by one and keeps only those where the count falls below the last
        // kept value. With the example record above, the output starts [19, 7, ...].
        for (int vitality = 1; vitality <= maxPowerLevel; vitality++) {
            int breakpoint = breakpoint(type, f, vitality);
            if (breakpoint < currentBreakpoint) {
                result.add(vitality);
                currentBreakpoint = breakpoint;
            }
        }
        int[] table = new int[result.size()];
        for (int i = 0; i < table.length; i++) table[i] = result.get(i);
        return table;
    }

    /**
     * Returns 1 only for the character codes '1' and '5'; any other code gives 0.
     */
    public static int twoHandFlag(int code) {
        return code == '1' || code == '5' ? 1 : 0;
    }

    /**
     * Returns null for an out-of-range classId or prefix. The code argument is stored as one byte
     * without any check.
     */
    public static byte[] encodeTable(Map<String, FrameRecord> records, int classId, int prefix, int code) {
        if (classId < 0 || classId >= classCodes.length || prefix < 0 || prefix >= prefixes.length)
            return null;
        if (prefix != 0 && classId != 5) return null; // shape-shift prefixes (1 wolf, 2 bear) exist for DZ only
        String name = prefix == 0 ? classCodes[classId] : prefixes[prefix];
        // 6 header bytes + 3 speed types x 14 weapon types x 3 bytes
        byte[] out = new byte[132];
        // Header: a constant 1, the class, the prefix, the code and the two class widths, in that
        // order.
        out[0] = 1;
        out[1] = (byte) classId;
        out[2] = (byte) prefix;
        out[3] = (byte) code;
        out[4] = (byte) classWidthA[classId];
        out[5] = (byte) classWidthB[classId];
        int i = 6;
        // For each speed type and weapon type there are 3 bytes: the frame count, then the divisor
        // as low byte and high byte. A missing record writes zeros, and a frame count above 255
        // writes a frame byte of 0 but keeps the divisor.
        for (SpeedType speed : SpeedType.values()) {
            for (String weapon : weaponTypes) {
                FrameRecord rec = records != null ? records.get(name + speed.codePrefix() + weapon) : null;
                int frames = rec != null && rec.frames <= 255 ? rec.frames : 0;
                out[i] = (byte) frames;
                out[i + 1] = (byte) (rec != null ? rec.divisor : 0);
                out[i + 2] = (byte) (rec != null ? rec.divisor >> 8 : 0);
                i += 3;
            }
        }
        return out;
    }
}
