package app.assist;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Bündelt sichtbare Monster zu Gruppen (Packs).
 *
 * Monster, die nahe genug beieinander stehen, gelten als dieselbe Gruppe. Jede
 * Gruppe bekommt eine Stärke aus den Flags und der Menge ihrer Mitglieder, ihre
 * höchste Monsterstufe, ihren Schwerpunkt und den kleinsten skalierten Abstand.
 */
public abstract class MonsterPacks {

    /**
     * Eine Gruppe von Monstern.
     */
    public static final class Pack {
        /** Mitglieder der Gruppe. */
        public final List<SaveState.Unit> members = new ArrayList<>();
        /** Höchste Stufe unter den Mitgliedern (128, 8, 2, 1 oder 0). */
        public int flags;
        /** Summierte Stärke der Gruppe ({@code threatMultiplier} mal Mengenanteil pro Mitglied). */
        public double strength;
        /** Schwerpunkt der Gruppe. */
        public double centerX;
        public double centerY;
        /** Kleinster skalierter Abstand eines Mitglieds. */
        public double minDistance = Double.MAX_VALUE;

        public int size() {
            return members.size();
        }

        public boolean containsMonster(long id) {
            for (SaveState.Unit m : members) {
                if (m.id == id) {
                    return true;
                }
            }
            return false;
        }

        /** Zahl der Mitglieder, deren skalierter Abstand unter {@code radius} liegt. */
        public int countWithin(SaveState state, double radius) {
            int n = 0;
            for (SaveState.Unit m : members) {
                if (state.scaledDistance(m) < radius) {
                    n++;
                }
            }
            return n;
        }

        /** Starke Gruppe: hervorgehobenes Mitglied oder Stärke ab 6. */
        public boolean isElite() {
            return flags != 0 || strength >= 6.0;
        }

        /** Kurzbeschreibung für die Anzeige. */
        public String describe() {
            String s = "Gruppe " + size() + ", Stärke "
                    + String.format(Locale.GERMAN, "%.1f", strength);
            if (!isElite()) {
                return s;
            }
            s += ", stark"
                    + (flags == 128 ? " (Akt-Boss)"
                            : flags == 8 ? " (Superunique)"
                                    : flags == 2 ? " (Boss)"
                                            : flags == 1 ? " (Champion)" : "");
            return s;
        }
    }

    /**
     * Gewicht eines Monsters nach seinen Flags; das erste gesetzte Bit in der
     * Reihenfolge 8, 0x82, 1, 4 entscheidet, sonst 1.
     */
    static double threatMultiplier(int flags) {
        if ((flags & 8) != 0) {
            return 8.0;
        }
        if ((flags & 0x82) != 0) {
            return 6.0;
        }
        if ((flags & 1) != 0) {
            return 3.0;
        }
        if ((flags & 4) != 0) {
            return 1.5;
        }
        return 1.0;
    }

    /** Höchstes Stufen-Bit der Flags: 128 vor 8 vor 2 vor 1, sonst 0. */
    private static int topFlagBit(int flags) {
        if ((flags & 0x80) != 0) {
            return 128;
        }
        if ((flags & 8) != 0) {
            return 8;
        }
        if ((flags & 2) != 0) {
            return 2;
        }
        if ((flags & 1) != 0) {
            return 1;
        }
        return 0;
    }

    private static int rankOfFlag(int bit) {
        if (bit == 128) {
            return 4;
        }
        if (bit == 8) {
            return 3;
        }
        if (bit == 2) {
            return 2;
        }
        if (bit == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * Monster zu Gruppen verbinden (Union-Find über alle Paare, deren Abstand
     * mit doppelt gewichtetem y-Anteil unter 160 liegt). Monster mit einer ID
     * aus {@code excluded} bleiben außen vor.
     */
    public static List<Pack> groupMonsters(SaveState state, Set excluded) {
        List<SaveState.Unit> alive = new ArrayList<>();
        for (SaveState.Unit u : state.aliveMonsters()) {
            if (excluded != null && excluded.contains(u.id)) {
                continue;
            }
            alive.add(u);
        }
        int n = alive.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                SaveState.Unit a = alive.get(i);
                SaveState.Unit b = alive.get(j);
                if (Math.hypot(a.x - b.x, (a.y - b.y) * 2.0) < 160.0) {
                    parent[findRoot(parent, i)] = findRoot(parent, j);
                }
            }
        }
        List<Pack> packs = new ArrayList<>();
        Pack[] byRoot = new Pack[n];
        for (int i = 0; i < n; i++) {
            int root = findRoot(parent, i);
            if (byRoot[root] == null) {
                byRoot[root] = new Pack();
                packs.add(byRoot[root]);
            }
            Pack pack = byRoot[root];
            SaveState.Unit u = alive.get(i);
            pack.members.add(u);
            // Mengenanteil, mindestens ein Viertel
            double bulk = Math.max(0.25, Math.min(100, u.quantity) / 100.0);
            pack.strength += threatMultiplier(u.flags) * bulk;
            pack.minDistance = Math.min(pack.minDistance, state.scaledDistance(u));
            if (rankOfFlag(topFlagBit(u.flags)) > rankOfFlag(pack.flags)) {
                pack.flags = topFlagBit(u.flags);
            }
            pack.centerX += u.x;
            pack.centerY += u.y;
        }
        for (Pack p : packs) {
            p.centerX /= p.size();
            p.centerY /= p.size();
        }
        return packs;
    }

    private static int findRoot(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /** Die Gruppe mit dem Monster dieser ID, null wenn keine es enthält. */
    public static Pack findPackById(List<Pack> packs, long id) {
        for (Pack p : packs) {
            if (p.containsMonster(id)) {
                return p;
            }
        }
        return null;
    }
}
