/*
 * Maps input key codes onto a fixed set of target codes through two lookup tables, where -2 means
 * blocked and -1 means no own code.
 */
package app.archive;

// Codetabellen für die Zuordnung von Tastencodes.
public abstract class KeyCodeTable {
    public static final int[] PRIMARY_CODES = {0, 8, 22, 1, 2, 3, 4, 5, 6, 7, 9};

    public static final int[] KNOWN_CODES = {22, 8, 10, 11, 12, 13, 14, 15, 16, 17, 1, 2, 3, 4, 5, 6, 7, 9, 20, 21, 18, 19, -2};

    public static boolean isSpecialKey(int code) {
        return code == 0 || code == -1 || code == 8 || code == 9
                || isRangeCode(code) || code == 22;
    }

    public static boolean isRangeCode(int code) {
        return code >= 10 && code <= 17;
    }

    public static int findPrimary(int code) {
        for (int primary : PRIMARY_CODES) if (primary == code) return primary;
        return 0;
    }

    public static int findKnownOrDefault(int code, int defaultCode) {
        for (int known : KNOWN_CODES) if (known == code) return known;
        return defaultCode;
    }

    // Bildet einen Code auf den Zielcode ab: -2 = blockiert, -1 = kein eigener Code.
    // Ohne codeSkipMapping werden 0 und Bereichscodes zu -1, 4, 8 und 22 zu -2.
    public static int resolveKeyCode(int code, boolean codeSkipMapping, boolean useScopeFake) {
        if (useScopeFake) {
            code = 0;
        } else {
            // A code found in KNOWN_CODES keeps its value; otherwise PRIMARY_CODES is tried, with
            // 0 as the fallback. Without codeSkipMapping, 99 becomes 0 and ends as -1, while 4
            // stays 4 and ends as -2.
            code = (-2 == code) ? -2 : findKnownOrDefault(code, findPrimary(code));
        }
        if (code == -2) return -2;
        if (codeSkipMapping) return code;
        if (code == 0 || isRangeCode(code)) return -1;
        return (code == 4 || code == 8 || code == 22) ? -2 : code;
    }

    public static int toRangeIndex(int keyCode) {           // Array-Index innerhalb des Bereichs 10..17
        // Meaningful only when isRangeCode holds: 10 gives 0 and 17 gives 7.
        return keyCode - 10;
    }
}
