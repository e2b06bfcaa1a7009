package app.assist;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a nearby target object and finds the door cells around a position.
 */
public abstract class WalkPlanner
{
    /**
     * Distance of the point to the line segment "from..to".
     */
    static double segmentDistance(final double x, final double y,
                                  final double fromX, final double fromY,
                                  final double toX, final double toY)
    {
        double dx = toX - fromX;
        double dy = toY - fromY;
        final double lengthSquared = dx * dx + dy * dy;
        // The projection is clamped to the segment. A zero-length segment measures to its start.
        // Example: point (1,1), segment (0,0)-(2,0) gives t 0.5 and distance 1.
        double t = lengthSquared == 0 ? 0
                : Math.max(0, Math.min(1, ((x - fromX) * dx + (y - fromY) * dy) / lengthSquared));
        return Math.hypot(x - (fromX + t * dx), y - (fromY + t * dy));
    }

    /**
     * Does the path - from the character over the next up to four path points - pass
     * within 1.0 of any of the given cells?
     */
    static boolean segmentsBlocked(final List<int[]> blocked, final double chX, final double chY,
                                   final List<PathFinder.Point> path, final int pathIndex)
    {
        double fromX = chX, fromY = chY;
        // The first segment starts at the character. At most path points pathIndex..pathIndex+3
        // are used.
        for (int i = pathIndex; i < path.size() && i <= pathIndex + 3; i++)
        {
            final double toX = path.get(i).x, toY = path.get(i).y;
            for (final int[] cell : blocked)
                if (segmentDistance(cell[0] + 0.5, cell[1] + 0.5, fromX, fromY, toX, toY) <= 1.0)
                    return true;
            fromX = toX;
            fromY = toY;
        }
        return false;
    }

    /**
     * Finds the door cell in the 5x5 area around a position and collects up to five more cells
     * of the same door along it.
     * @return the door cells, the best one first; empty if there is none
     */
    public static List<int[]> buildPath(final TileMap map, final double chX, final double chY,
                                        final double startX, final double startY)
    {
        // Best door cell: close to the position, slightly preferring the side towards the start;
        // cells in the middle of a door run are penalized.
        final List<int[]> free = new ArrayList<>();
        // floor, not a cast, so negative coordinates land in the correct cell.
        final int cellX = (int) Math.floor(chX), cellY = (int) Math.floor(chY);
        int doorX = 0, doorY = 0, dir = 0;
        double doorScore = Double.MAX_VALUE;
        for (int y = cellY - 2; y <= cellY + 2; y++)
        {
            for (int x = cellX - 2; x <= cellX + 2; x++)
            {
                final int d = map.exitDirection(x, y, 4);
                if (d == 0) continue;
                boolean walledOff;
                if (d == 1)
                    walledOff = map.exitDirection(x - 1, y, 4) == 1
                            && map.exitDirection(x + 1, y, 4) == 1;
                else
                    walledOff = map.exitDirection(x, y - 1, 4) == 2
                            && map.exitDirection(x, y + 1, 4) == 2;
                // The 100 penalty outweighs any distance inside the 5x5 area (at most about 3.5).
                // The start bias is only 0.01 per unit, so it only breaks near ties.
                final double score = (walledOff ? 100 : 0)
                        + Math.hypot(x + 0.5 - chX, y + 0.5 - chY)
                        + Math.hypot(x + 0.5 - startX, y + 0.5 - startY) * 0.01;
                if (score < doorScore)
                {
                    doorScore = score;
                    doorX = x;
                    doorY = y;
                    dir = d;
                }
            }
        }
        // dir stays 0 only when no cell in the area has an exit direction.
        if (dir == 0) return free;
        free.add(new int[]
        {
            doorX, doorY
        });
        // Follow the door in both directions across its orientation, up to six cells in total.
        final int nextX = dir == 1 ? 1 : 0, nextY = dir == 1 ? 0 : 1;
        for (final int step : new int[]{-1, 1})
        {
            int n = 1;
            // The cap of six is shared. The -1 side may take all five extra cells before the +1
            // side adds any.
            while (free.size() < 6)
            {
                final int px = doorX + step * n * nextX, py = doorY + step * n * nextY;
                if (map.exitDirection(px, py, 4) != dir) break;
                free.add(new int[]
                {
                    px, py
                });
                n++;
            }
        }
        return free;
    }

    /**
     * Finds the closest targetable, not blocked object within 8 cells that is either within 4
     * cells (with close tolerance) or whose door cells lie along the upcoming path.
     */
    public static SaveState.Unit findTarget(final SaveState state, final TileMap map,
                                            final List<PathFinder.Point> path, final int pathIndex,
                                            final InteractionTracker interactions,
                                            final boolean closeTolerance)
    {
        // Without a world position or map no target can be judged.
        if (!state.hasWorldPos() || map == null) return null;
        SaveState.Unit best = null;
        double bestDistance = Double.MAX_VALUE;
        for (final SaveState.Unit unit : state.objects)
        {
            if (!isTargetable(unit) || interactions.isBlocked(unit.id)) continue;
            final double[] position = targetPosition(state, unit);
            final double distance = Math.hypot(position[0] - state.worldX, position[1] - state.worldY);
            // Units farther than 8, or not strictly closer than the best, are skipped, so the
            // first of equal distances wins.
            if (distance > 8 || distance >= bestDistance) continue;
            boolean close = closeTolerance && distance <= 4;
            // The path test runs only for a valid path index. Otherwise, only the close tolerance
            // can select a unit.
            if (!close && path != null && pathIndex >= 0 && pathIndex < path.size())
            {
                final List<int[]> blocked = buildPath(map, position[0], position[1], state.worldX, state.worldY);
                close = segmentsBlocked(blocked, state.worldX, state.worldY, path, pathIndex);
            }
            if (close)
            {
                best = unit;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Type 0 with flags 8.
     */
    public static boolean isTargetable(final SaveState.Unit unit)
    {
        return unit.type == 0 && unit.flags == 8;
    }

    /**
     * World position of a unit, from its offset to the player's screen position.
     */
    public static double[] targetPosition(final SaveState state, final SaveState.Unit unit)
    {
        // Screen offsets are scaled 16 per x and 8 per y, then rotated. Example: 32 px right and 0
        // down gives dx 2, so world x +1 and world y -1.
        final double dx = (unit.x - state.px) / 16.0, dy = (unit.y - state.py) / 8.0;
        return new double[]
        {
            state.worldX + (dx + dy) / 2, state.worldY + (dy - dx) / 2
        };
    }
}
