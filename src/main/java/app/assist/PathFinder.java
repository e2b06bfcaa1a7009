package app.assist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * A*-Pfadfinder für das Raster von {@link TileMap} mit acht Nachbarn.
 *
 * <p>Kostenmodell:</p>
 * <ul>
 *   <li>Orthogonaler Schritt = 10</li>
 *   <li>Diagonaler Schritt = 14</li>
 *   <li>Zelle mit Zustand -1: +60</li>
 *   <li>Zelle neben einer nicht begehbaren Zelle: +50</li>
 *   <li>Zelle mit Zustand 0 ist nicht begehbar</li>
 *   <li>Ein diagonaler Schritt ist nur erlaubt, wenn keine der beiden
 *       orthogonalen Nachbarzellen nicht begehbar ist.</li>
 * </ul>
 *
 * <p>Heuristik: {@code h = 1,5 · (10·max(dx,dy) + 4·min(dx,dy))}, also
 * gewichtet und nicht zulässig.</p>
 */
public abstract class PathFinder {

    /**
     * The first four directions are orthogonal, the last four diagonal; the search treats i >= 4
     * as diagonal.
     */
    private static final int[] DX = { 1, -1, 0, 0, 1,  1, -1, -1 };
    private static final int[] DY = { 0, 0, 1, -1, 1, -1,  1, -1 };

    private static final int COST_ORTHO = 10;
    private static final int COST_DIAG = 14;

    /** Aufschlag für Zellen neben einer nicht begehbaren Zelle. */
    private static final int COST_EDGE = 50;

    /** Aufschlag für das Betreten einer Zelle, -1 wenn nicht begehbar. */
    static int stepCost(TileMap map, int x, int y) {
        // Every state other than 0 and -1 enters with no surcharge.
        int cell = map.getCellState(x, y);
        if (cell == 0) return -1; // nicht begehbar
        int cost = 0;
        if (cell == -1) cost += 60;
        // The +50 is added once, however many blocked neighbours there are. A -1 cell next to a
        // wall costs 110.
        for (int i = 0; i < 8; i++)
            if (map.getCellState(x + DX[i], y + DY[i]) == 0) {
                cost += COST_EDGE;
                break;
            }
        return cost;
    }

    /** Nächste Zelle mit Zustand 1 in Ringen bis maxRadius um (cx, cy), null wenn keine. */
    static Point findNearestWalkable(TileMap map, int cx, int cy, int maxRadius) {
        // The centre itself is never tested. Only state 1 counts, not -1. Within a ring, the top
        // row is scanned first, left to right.
        for (int radius = 1; radius <= maxRadius; radius++)
            for (int dy = -radius; dy <= radius; dy++)
                for (int dx = -radius; dx <= radius; dx++)
                    // Nur Zellen auf dem Ring prüfen, das Innere lag im vorigen Radius.
                    if (Math.max(Math.abs(dx), Math.abs(dy)) == radius
                            && map.getCellState(cx + dx, cy + dy) == 1)
                        return new Point(cx + dx, cy + dy);
        return null;
    }

    /** Schätzung 10·max + 4·min, mit 1,5 gewichtet. */
    static long heuristic(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        // dx = 3, dy = 1 gives (30 + 4) * 1.5 = 51. The 1.5 weight can yield a longer path than
        // the cheapest.
        return Math.round((Math.max(dx, dy) * 10L + Math.min(dx, dy) * 4L) * 1.5);
    }

    // Schlüssel: x in den oberen 32 Bit, y in den unteren 32 Bit.
    private static long packPoint(int x, int y) {
        // The mask keeps a negative y from filling the x bits: (2, -1) becomes 0x00000002FFFFFFFF.
        // Unpack with (int) (key >> 32) and (int) key.
        return (((long) x) << 32) | (y & 0xFFFFFFFFL);
    }

    private static int compareEntries(long[] a, long[] b) {
        // Only f is compared; the order among equal f is unspecified.
        return Long.compare(a[0], b[0]);
    }

    private static PathResult withDestination(PathResult r, int destX, int destY) {
        r.destination = new Point(destX, destY);
        return r;
    }

    /** Weg vom Start zum Ziel aus den Vorgängern, auf wenige Wegpunkte ausgedünnt. */
    private static List<Point> reconstructPath(Map<Long, Long> cameFrom, long start, long goal) {
        List<Point> rawPath = new ArrayList<>();
        long current = goal;
        // The start is not part of the path, and start == goal gives an empty list. Every key on
        // the chain needs an entry in cameFrom.
        while (current != start) {
            rawPath.add(new Point((int) (current >> 32), (int) current));
            current = cameFrom.get(current);
        }
        java.util.Collections.reverse(rawPath);

        // Behalten werden der Punkt vor jedem Richtungswechsel, auf geraden
        // Stücken jeder sechste Punkt und zuletzt das Ende.
        List<Point> points = new ArrayList<>();
        int px = (int) (start >> 32), py = (int) start;
        int prevDirX = 0, prevDirY = 0, sinceKept = 0;
        for (int i = 0; i < rawPath.size(); i++) {
            Point node = rawPath.get(i);
            int dirX = Integer.signum(node.x - px);
            int dirY = Integer.signum(node.y - py);
            // The first step can never be a bend, since there is no earlier direction.
            boolean bend = i > 0 && (dirX != prevDirX || dirY != prevDirY);
            // Reference comparison is enough because all points come from rawPath.
            if (bend && !points.isEmpty() && points.get(points.size() - 1) != rawPath.get(i - 1))
                points.add(rawPath.get(i - 1));
            else if (bend && points.isEmpty())
                points.add(rawPath.get(i - 1));
            if (bend)
                sinceKept = 0;
            else
                sinceKept++;
            // On a straight run of 14 cells, the 6th, 12th and 14th are kept.
            if (sinceKept >= 6) {
                points.add(node);
                sinceKept = 0;
            }
            px = node.x;
            py = node.y;
            prevDirX = dirX;
            prevDirY = dirY;
        }
        Point end = rawPath.isEmpty() ? null : rawPath.get(rawPath.size() - 1);
        if (end != null && (points.isEmpty() || points.get(points.size() - 1) != end))
            points.add(end);
        return points;
    }

    /** Wie {@link #findPathWithTimeout} mit einem Zeitbudget von 250 ms. */
    public static PathResult findPath(TileMap map, int sx, int sy,
            int gx, int gy, int maxNodes) {
        return findPathWithTimeout(map, sx, sy, gx, gy, maxNodes, 250L);
    }

    /**
     * Sucht einen Weg vom Start (sx, sy) zum Ziel (gx, gy). Ist das Ziel nicht
     * begehbar, wird die nächste begehbare Zelle im Umkreis 6 genommen.
     *
     * @param map Kollisionskarte
     * @param maxExpansions höchstens so viele Expansionen, danach ein Teilweg
     *     zum dem Ziel nächsten bearbeiteten Knoten
     * @param maxMillis Zeitbudget, 0 oder weniger für unbegrenzt; bei Ablauf
     *     ebenfalls ein Teilweg mit {@code timedOut}
     * @return das Ergebnis, oder {@code null}, wenn das Ziel nicht erreichbar
     *     ist oder keine begehbare Ersatzzelle hat
     */
    public static PathResult findPathWithTimeout(TileMap map, int sx, int sy,
            int gx, int gy, int maxExpansions, long maxMillis) {
        long deadline = maxMillis > 0 ? System.nanoTime() + maxMillis * 1_000_000L : Long.MAX_VALUE;
        // Only the goal is replaced; the start is used as given.
        if (map.getCellState(gx, gy) == 0) { // Ziel nicht begehbar: nächste begehbare Zelle nehmen
            Point near = findNearestWalkable(map, gx, gy, 6);
            if (near == null) return null;
            gx = near.x;
            gy = near.y;
        }
        // Liegt das Ziel selbst außerhalb, dürfen außen liegende Zellen mit
        // Zustand -1 in seiner Nähe betreten werden.
        boolean outsideGoal = map.isOutsideBounds(gx, gy, 2);

        Map<Long, Integer> costs = new HashMap<>();
        Map<Long, Long> parentKeys = new HashMap<>();
        // Einträge {f, Schlüssel}, nach f sortiert
        PriorityQueue<long[]> open = new PriorityQueue<>((left, right) -> compareEntries(left, right));

        long startKey = packPoint(sx, sy);
        long goalKey = packPoint(gx, gy);
        costs.put(startKey, 0);
        open.add(new long[] { heuristic(sx, sy, gx, gy), startKey });

        // Dem Ziel nächster bearbeiteter Knoten für Teilwege
        long bestH = heuristic(sx, sy, gx, gy);
        long bestKey = startKey;
        int expanded = 0;
        while (!open.isEmpty()) {
            long[] entry = open.poll();
            long key = entry[1];
            int cx = (int) (key >> 32);
            int cy = (int) key;
            int cg = costs.get(key);
            // Veralteter Eintrag: der Knoten wurde inzwischen billiger erreicht
            if (entry[0] - heuristic(cx, cy, gx, gy) > cg)
                continue;

            // The goal is tested when popped, not when queued, so its cost is final.
            if (key == goalKey)
                return withDestination(
                        new PathResult(reconstructPath(parentKeys, startKey, goalKey), cg, expanded, false),
                        gx, gy);
            expanded++;
            // maxExpansions of 0 returns a partial result on the first node that is not the goal.
            if (expanded > maxExpansions)
                return withDestination(
                        new PathResult(reconstructPath(parentKeys, startKey, bestKey),
                                costs.get(bestKey), expanded, true),
                        gx, gy);
            // The clock is read only every 256 expansions.
            if ((expanded & 0xFF) == 0 && System.nanoTime() > deadline) {
                PathResult r = withDestination(new PathResult(reconstructPath(parentKeys, startKey, bestKey),
                        costs.get(bestKey), expanded, true), gx, gy);
                r.timedOut = true;
                return r;
            }

            long h = heuristic(cx, cy, gx, gy);
            if (h < bestH) {
                bestH = h;
                bestKey = key;
            }

            for (int i = 0; i < 8; i++) {
                boolean diag = i >= 4;
                int nx = cx + DX[i];
                int ny = cy + DY[i];

                int penalty = stepCost(map, nx, ny);
                if (penalty < 0) continue;
                // Außen liegende Zellen mit Zustand -1 meiden, außer nahe einem außen liegenden Ziel.
                if (penalty >= COST_EDGE && map.getCellState(nx, ny) == -1
                        && map.isOutsideBounds(nx, ny, 2)
                        && !(outsideGoal && Math.max(Math.abs(nx - gx), Math.abs(ny - gy)) <= 12)) continue;

                // No cutting corners past a blocked orthogonal neighbour.
                if (diag && (map.getCellState(cx + DX[i], cy) == 0 || map.getCellState(cx, cy + DY[i]) == 0))
                    continue;

                // A diagonal step into a -1 cell next to a wall costs 14 + 60 + 50 = 124.
                int tentativeG = cg + (diag ? COST_DIAG : COST_ORTHO) + penalty;
                long neighborKey = packPoint(nx, ny);
                Integer old = costs.get(neighborKey);
                // Nodes already expanded are queued again when reached more cheaply, which the
                // inexact heuristic can cause.
                if (old == null || old > tentativeG) {
                    costs.put(neighborKey, tentativeG);
                    parentKeys.put(neighborKey, key);
                    open.add(new long[] { tentativeG + heuristic(nx, ny, gx, gy), neighborKey });
                }
            }
        }
        // The open list ran empty, so the goal is unreachable from the start.
        return null;
    }

    /** Ergebnis einer Pfadsuche. */
    public static final class PathResult {
        /**
         * Points exclude the start cell and are thinned by reconstructPath.
         */
        public final List<Point> points;
        public final int cost;
        public final int expanded;
        /** true = Teilweg bis zum dem Ziel nächsten bearbeiteten Knoten. */
        public final boolean partial;
        /** Tatsächlich angesteuertes Ziel, bei nicht begehbarem Ziel die Ersatzzelle. */
        public Point destination;
        /** Suche wurde durch das Zeitbudget abgebrochen. */
        public boolean timedOut;

        PathResult(List<Point> points, int cost, int expanded, boolean partial) {
            this.points = points;
            this.cost = cost;
            this.expanded = expanded;
            this.partial = partial;
        }
    }

    /** Rasterzelle (x, y). */
    public static final class Point {
        public final int x, y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return x + "," + y;
        }
    }
}
