/*
 * Reads a length-prefixed binary record into a resume position: level, coordinates, a 32-bit seed,
 * room origin and size, difficulty and four status bytes, plus offer fields when the record is
 * long enough. parse checks the size byte against the buffer, reads 16-bit values little-endian,
 * and for shorter records leaves the mutable offer fields at their defaults. isValid and toString
 * only interpret what parse stored.
 */
package app.archive;

public final class ResumeInfo {
    public final int level;
    public final int x;
    public final int y;
    public final long seed;
    public final int roomX;
    public final int roomY;
    public final int width;
    public final int height;
    public final int difficulty;
    public final int caps;
    public final int state;
    public final int reason;
    public final int guard;
    /**
     * The fields below are set only when the size byte is at least 124; otherwise they keep false
     * and 0.
     */
    public boolean hasOffer;
    public boolean regen;
    public boolean direct;
    public int offer;
    public int offerLevel;
    public int exit;

    ResumeInfo(int level,
               int x,
               int y,
               long seed,
               int roomX,
               int roomY,
               int width,
               int height,
               int difficulty,
               int caps,
               int state,
               int reason,
               int guard) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.seed = seed;
        this.roomX = roomX;
        this.roomY = roomY;
        this.width = width;
        this.height = height;
        this.difficulty = difficulty;
        this.caps = caps;
        this.state = state;
        this.reason = reason;
        this.guard = guard;
    }

    public static ResumeInfo parse(byte[] data, int length, int offset) {
        // The byte at offset is the payload size, so the record spans offset + 1 through offset +
        // size; size 97 is the least that still reaches the guard byte at offset + 97.
        if (offset < 0 || length <= offset) return null;
        int size = data[offset] & 255;
        if (size < 97 || length < offset + 1 + size) return null;
        // 255 marks an unknown difficulty and becomes -1.
        int difficulty = data[offset + 93] & 255;
        ResumeInfo resume = new ResumeInfo(
                readShort(data, offset + 75),
                readShort(data, offset + 77),
                readShort(data, offset + 79),
                readUnsignedInt(data, offset + 81),
                readShort(data, offset + 85),
                readShort(data, offset + 87),
                readShort(data, offset + 89),
                readShort(data, offset + 91),
                difficulty == 255 ? -1 : difficulty,
                data[offset + 94] & 255,
                data[offset + 95] & 255,
                data[offset + 96] & 255,
                data[offset + 97] & 255);
        // At size 124 the byte at offset + 124, read as exit, is the last one inside the record.
        if (size >= 124) {
            resume.hasOffer = true;
            int flags = data[offset + 121] & 255;
            // Bit 1 of the flags byte means regen and bit 0 direct, so flags 3 sets both.
            resume.regen = (flags & 2) != 0;
            resume.direct = (flags & 1) != 0;
            resume.offer = data[offset + 122] & 255;
            resume.offerLevel = data[offset + 123] & 255;
            resume.exit = data[offset + 124] & 255;
        }
        return resume;
    }

    private static int readShort(byte[] data, int offset) {
        // Little-endian unsigned 16-bit read, always between 0 and 65535.
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
    }

    private static long readUnsignedInt(byte[] data, int offset) {
        long low = readShort(data, offset);
        long high = readShort(data, offset + 2);
        // Combining two unsigned halves in a long keeps the seed unsigned: bytes 01 00 00 80 give
        // 0x80000001.
        return (low | (high << 16)) & 0xffffffffL;
    }

    public boolean isValid() {
        // Requires positive level, position and size and a non-zero seed; room origin, difficulty
        // and status bytes are not checked.
        return level > 0 && x > 0 && y > 0 && seed != 0 && width > 0 && height > 0;
    }

    @Override
    public String toString() {
        return "resume level " + level
                + " at " + x + "," + y
                + " seed " + Long.toHexString(seed)
                + " room " + roomX + "," + roomY
                + " " + width + "x" + height
                + " difficulty " + difficulty
                + " caps " + caps
                + " state " + state
                + " reason " + reason
                + " guard " + guard
                + (hasOffer
                ? " offer " + offer + " level " + offerLevel + " exit " + exit
                + (regen ? " regen" : "") + (direct ? " direct" : "")
                : "");
    }
}
