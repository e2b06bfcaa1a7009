package app.assist;

import java.util.ArrayList;
import java.util.List;

/**
 * Sucht unter den nahen Monstern das Ziel mit dem kürzesten Weg, nicht das
 * mit der kürzesten Luftlinie.
 */
public final class TargetPicker {

    /** Filter für Ziele, die übersprungen werden sollen. */
    public interface TargetFilter {
        boolean isBlocked(SaveState.Unit unit);
        /** Meldet ein Ziel, zu dem kein Weg gefunden wurde. */
        void onUnreachable(SaveState.Unit unit);
    }

    public static final class Candidate {
        public final SaveState.Unit monster;
        public final double screenX;
        public final double screenY;
        public final double distance;
        public double score;
        public PathFinder.PathResult route;

        Candidate(SaveState.Unit unit, double screenX, double screenY, double distance) {
            this.monster = unit;
            this.screenX = screenX;
            this.screenY = screenY;
            this.distance = distance;
        }
    }

    // Dauer der letzten Suche und Höchstwert in Millisekunden.
    public long lastMs;
    public long maxMs;

    /** Prüft jeden Wegpunkt gegen den Raum; true beim ersten Treffer. */
    static boolean anyInRange(SaveState.Room room, List ring) {
        if (room == null || ring == null) return false;
        for (PathFinder.Point p : (List<PathFinder.Point>) ring) {
            if (Navigator.isAvoidedCell(room, p.x, p.y)) return true;
        }
        return false;
    }

    /** Zahl der übersprungenen, unerreichbaren Ziele. */
    public int skipCount;

    private static int byDistance(Candidate a, Candidate b) {
        return Double.compare(a.distance, b.distance);
    }

    public Candidate pick(SaveState state, SaveState.Room room, TileMap grid, SightCache seen, double zoomF, TargetFilter filter) {
        skipCount = 0;
        if (!state.hasWorldPos() || grid == null || grid.zoneId != state.areaId) return null;
        if (grid.getCellState((int) state.worldX, (int) state.worldY) == -1) return null;
        long t0 = System.nanoTime();
        // Alle Kandidaten sammeln
        List<Candidate> all = new ArrayList<>();
        for (SaveState.Unit m : state.aliveMonsters()) {
            if (filter != null && filter.isBlocked(m)) continue;
            SightCache.State cached = seen != null ? seen.getState(m.id) : null;
            if (cached != null && cached.seen && !cached.reachable) { skipCount++; continue; }
            if (state.scaledDistance(m) < zoomF) continue;
            if (Navigator.isAvoided(state, room, m)) continue;
            double[] pos = Navigator.interactionPoint(state, m);
            double dist = Math.hypot(pos[0] - state.worldX, pos[1] - state.worldY);
            if (dist <= 120.0) all.add(new Candidate(m, pos[0], pos[1], dist));
        }
        all.sort((x, y) -> byDistance(x, y));

        // Höchstens acht Kandidaten, mit gemeinsamem Suchbudget.
        Candidate best = null;
        int budget = 8000;
        for (int i = 0; i < all.size() && i < 8 && budget > 0; i++) {
            Candidate c = all.get(i);
            int want = (int) Math.min(Math.min(4000, budget), Math.max(1.0, c.distance) * 40.0);
            PathFinder.PathResult route = PathFinder.findPath(grid, (int) state.worldX, (int) state.worldY,
                    (int) Math.round(c.screenX), (int) Math.round(c.screenY), want);
            int used = route != null ? route.expanded : want;
            budget -= used;
            if (route == null) {
                skipCount++;
                if (filter != null) filter.onUnreachable(c.monster);
                continue;
            }
            if (anyInRange(room, route.points)) continue;
            c.route = route;
            // Teilwege mit Aufschlag; nahe Gruppen verkürzen die Wertung.
            double crowd = Math.pow(0.85, Math.min(3, crowdCount(all, c)));
            c.score = (route.partial ? c.distance + 10000 : walkedDistance(state, route)) * crowd;
            if (best == null || c.score < best.score) best = c;
            // Abbruch, wenn der nächste Kandidat selbst im besten Fall nicht besser wäre.
            if (best.score < 10000 && i + 1 < all.size() && best.score < all.get(i + 1).distance * Math.pow(0.85, 3)) break;
        }
        lastMs = (System.nanoTime() - t0) / 1000000;
        maxMs = Math.max(maxMs, lastMs);
        return best;
    }

    /** Länge des Weges von der Figur über alle Wegpunkte. */
    private static double walkedDistance(SaveState state, PathFinder.PathResult route) {
        double total = 0;
        double x = state.worldX, y = state.worldY;
        for (PathFinder.Point p : route.points) {
            total += Math.hypot(p.x - x, p.y - y);
            x = p.x; y = p.y;
        }
        return total;
    }

    /** Zählt andere Kandidaten im Umkreis von 10. */
    private static int crowdCount(List<Candidate> all, Candidate c) {
        int n = 0;
        for (Candidate other : all) {
            if (other == c) continue;
            if (Math.hypot(other.screenX - c.screenX, other.screenY - c.screenY) <= 10) n++;
        }
        return n;
    }
}
