package app.archive;

// Wertet Tabellen aus Datensätzen zu je 572 Bytes aus, denen ein 4-Byte-Zähler (Little Endian) vorangeht.
public abstract class RecordParser {

    /**
     * Ein Eintrag zählt als aktiv, wenn eines der Flag-Bits 0x40F00000 oder Tastenbits gesetzt sind
     * und keines der Bits 0x29000030.
     */
    public static boolean isActiveButton(int flags, int buttons) {
        // A record with neither flag bits from the first mask nor buttons is never active,
        // whatever the other bits hold.
        if ((flags & 0x40F00000) == 0 && buttons == 0) return false;
        return (flags & 0x29000030) == 0;
    }

    /**
     * Liefert je Datensatz, ob Bit 0x10 der Flags gesetzt ist; null, wenn Länge oder Anzahl (mehr als 37)
     * nicht passen oder nicht Eintrag 37 gesetzt und Eintrag 36 frei ist.
     */
    public static boolean[] parseRecordsType37(byte[] au37) {
        if (au37 == null || au37.length < 4) return null;
        int count = readLittleEndianInt(au37, 0);
        // The long multiply prevents overflow. A negative count fails the first test, and the
        // length must match exactly.
        if (count <= 37 || 4L + count * 572L != au37.length) return null;
        boolean[] down = new boolean[count];
        for (int i = 0; i < count; i++) {
            // Flags sit 4 bytes into each record, after the 4-byte header.
            int flags = readLittleEndianInt(au37, 4 + i * 572 + 4);
            down[i] = (flags & 0x10) != 0;
        }
        // Indexes 36 and 37 exist because count is at least 38.
        return down[37] && !down[36] ? down : null;
    }

    /**
     * Liefert je Datensatz das Ergebnis von {@link #isActiveButton}; null, wenn Länge oder Anzahl (mehr als 44)
     * nicht passen oder nicht Eintrag 36 aktiv und Eintrag 44 inaktiv ist.
     */
    public static boolean[] parseRecordsType44(byte[] input) {
        if (input == null || input.length < 4) return null;
        int count = readLittleEndianInt(input, 0);
        if (count <= 44 || 4L + count * 572L != input.length) return null;
        boolean[] down = new boolean[count];
        for (int i = 0; i < count; i++) {
            int base = i * 572;
            // base + 8 is the same offset as 4 + i * 572 + 4 in parseRecordsType37.
            int flags = readLittleEndianInt(input, base + 8);
            // This is the unsigned byte at record offset 20.
            int buttons = input[base + 24] & 0xFF;
            down[i] = isActiveButton(flags, buttons);
        }
        // Index 44 exists because count is at least 45.
        return down[36] && !down[44] ? down : null;
    }

    private static int readLittleEndianInt(byte[] bytes, int offset) {
        int b0 = bytes[offset] & 0xFF;
        int b1 = bytes[offset + 1] & 0xFF;
        int b2 = bytes[offset + 2] & 0xFF;
        int b3 = bytes[offset + 3] & 0xFF;
        // For example, bytes 01 02 00 00 give 0x0201 = 513.
        return b0 | b1 << 8 | b2 << 16 | b3 << 24;
    }
}
