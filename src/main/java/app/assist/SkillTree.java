package app.assist;

/**
 * Reihenfolge und Voraussetzungen der Fertigkeiten.
 */
public abstract class SkillTree {

    public static final int[] SKILL_ORDER = {
        1, 2, 3, 4, 10,
        5, 6, 7,
        26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37
    };

    /** Voraussetzung: [ich, brauche]. */
    private static final int[][] PREREQUISITES = {
        {8, 2}, {9, 3}, {13, 9}, {17, 3}, {18, 17}, {19, 17},
        {11, 6}, {15, 11}, {12, 7}, {16, 12}, {14, 10},
        {20, 6}, {21, 20}, {22, 21}, {23, 22}, {24, 23}, {25, 24}
    };

    public static int prerequisiteOf(int skill) {
        for (int[] p : PREREQUISITES) if (p[0] == skill) return p[1];
        return 0;
    }

    public static int nextSkill(int skill) {
        int i = indexOf(skill);
        return i >= 0 && i + 1 < SKILL_ORDER.length ? SKILL_ORDER[i + 1] : 0;
    }

    /**
     * Nächster Schritt von a in Richtung b, 0 wenn keiner bestimmbar ist.
     */
    public static int compareSkills(int a, int b) {
        if (a <= 0 || b <= 0 || a == b) return 0;
        // Liegt a in der Voraussetzungskette von b, folgt das Glied nach a.
        int prev = 0;
        for (int s = b; s != 0; s = prerequisiteOf(s)) {
            if (s == a) return prev;
            prev = s;
        }
        // Hat a selbst eine Voraussetzung, geht es dorthin zurück.
        int onA = prerequisiteOf(a);
        if (onA != 0) return onA;
        // Sonst entlang der Grundreihe zur Wurzel von b.
        while (prerequisiteOf(b) != 0) b = prerequisiteOf(b);
        if (indexOf(a) < 0 || indexOf(b) < 0) return 0;
        int ia = indexOf(a), ib = indexOf(b);
        return ib > ia ? nextSkill(a) : previousSkill(a);
    }

    /** Position in der Grundreihe, -1 wenn nicht enthalten. */
    public static int indexOf(int skill) {
        for (int i = 0; i < SKILL_ORDER.length; i++) if (SKILL_ORDER[i] == skill) return i;
        return -1;
    }

    public static int previousSkill(int skill) {
        int i = indexOf(skill);
        return i > 0 ? SKILL_ORDER[i - 1] : 0;
    }

    public static boolean isBefore(int earlier, int later) {
        return indexOf(earlier) >= 0 && indexOf(later) > indexOf(earlier);
    }
}
