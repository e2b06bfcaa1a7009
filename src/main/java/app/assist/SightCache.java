package app.assist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks, per target, whether a straight line from the player to it is clear
 * and whether a walkable route reaches it. Route traces are limited per update
 * and are only redone when the stored result is stale or either end has moved.
 */
public final class SightCache {

  /** Route traces allowed per update. */
  private static final int MAX_TRACES_PER_FRAME = 2;

  public static final class State {
    public boolean reachable = true;
    public boolean lineClear = true;
    /** First route point more than two cells away from the origin. */
    public PathFinder.Point blocker;
    /** Route to the target; empty when already close, null if none was found. */
    public List path;
    /** False until the target has been evaluated at least once. */
    public boolean seen;
    long stamp;
    double lastTargetX, lastTargetY, lastOriginX, lastOriginY;
  }

  /** Targets farther than this scaled distance are not traced. */
  public double costLimit = Double.MAX_VALUE;

  private final Map states = new HashMap();

  public int traceCount, failCount;

  static long packCell(int x, int y) {
    // Masking y keeps its sign bits from spilling into x's half, so x=3, y=-1 packs to
    // 0x00000003FFFFFFFF.
    return ((long) x << 32) | (y & 0xffffffffL);
  }

  private static int compareByDistance(SaveState state, SaveState.Unit left, SaveState.Unit right) {
    return Double.compare(state.scaledDistance(left), state.scaledDistance(right));
  }

  /**
   * Walk the start-to-end integer cell grid (Amanatides & Woo). Every cell the
   * ray touches, other than the start and end cells, must have a non-zero cell
   * state and must not be in blocked. The walk stops once the segment's end is
   * reached (0.999999999 ~ 1.0).
   */
  public static boolean hasClearLine(TileMap map, Set blocked,
                                     double sx, double sy, double tx, double ty) {
    int x = (int) Math.floor(sx), y = (int) Math.floor(sy);
    int ex = (int) Math.floor(tx), ey = (int) Math.floor(ty);
    double dx = tx - sx, dy = ty - sy;
    int stepX = dx > 0 ? 1 : -1, stepY = dy > 0 ? 1 : -1;
    // Fraction of the segment needed to cross one cell in x, so tMaxX and tMaxY are both measured
    // in segment length from 0 to 1.
    double dtx = dx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
    double dty = dy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
    double tMaxX = dx == 0 ? Double.MAX_VALUE : (dx > 0 ? (x + 1 - sx) : (sx - x)) * dtx;
    double tMaxY = dy == 0 ? Double.MAX_VALUE : (dy > 0 ? (y + 1 - sy) : (sy - y)) * dty;

    // At most one step per cell boundary between start and end, plus slack, so the walk always
    // ends.
    int budget = Math.abs(ex - x) + Math.abs(ey - y) + 2;
    while (budget-- > 0) {
      if (x == ex && y == ey) return true;
      // Both next crossings lie at or past the segment's end, so no further cell is touched.
      if (Math.min(tMaxX, tMaxY) >= 0.999999999) break;
      if (tMaxX < tMaxY) { x += stepX; tMaxX += dtx; }
      else { y += stepY; tMaxY += dty; }
      if ((x == (int) Math.floor(sx) && y == (int) Math.floor(sy))
          || (x == ex && y == ey)) continue;  // start / end cell
      if (map.getCellState(x, y) == 0
          || (blocked != null && blocked.contains(packCell(x, y)))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Cells on the swept paths from each targetable object toward the player,
   * packed with packCell.
   */
  public static Set collectCells(SaveState state, TileMap map) {
    Set cells = new HashSet();
    if (!state.hasWorldPos()) return cells;
    List targets = state.objects;
    int tn = targets.size();
    for (int i = 0; i < tn; i++) {
      SaveState.Unit m = (SaveState.Unit) targets.get(i);
      if (!WalkPlanner.isTargetable(m)) continue;
      double[] p = WalkPlanner.targetPosition(state, m);
      List swept = WalkPlanner.buildPath(map, p[0], p[1], state.worldX, state.worldY);
      int n = swept.size();
      for (int j = 0; j < n; j++) {
        int[] c = (int[]) swept.get(j);
        cells.add(packCell(c[0], c[1]));
      }
    }
    return cells;
  }

  /** Finds a route to the target and records whether it is short enough to count as reachable. */
  static void traceRoute(TileMap map, double ox, double oy,
                         double tx, double ty, double distance, State out) {
    // The search budget grows with distance, so distance 10 gives 600 and the 3000 cap applies
    // from distance 70.
    int budget = (int) Math.min(3000.0, distance * 40.0 + 200.0);
    PathFinder.PathResult r = PathFinder.findPath(map, (int) Math.floor(ox), (int) Math.floor(oy),
        (int) Math.floor(tx), (int) Math.floor(ty), budget);
    out.blocker = null;
    out.path = null;
    // A partial route counts as unreachable and leaves path null.
    if (r == null || r.partial) {
      out.reachable = false;
      return;
    }
    out.path = r.points;
    double walked = 0, px = ox, py = oy;
    int n = r.points.size();
    for (int i = 0; i < n; i++) {
      PathFinder.Point p = r.points.get(i);
      walked += Math.hypot(p.x - px, p.y - py);
      px = p.x;
      py = p.y;
      if (out.blocker == null && Math.hypot(p.x - ox, p.y - oy) > 2.0) {
        out.blocker = p;  // first point more than two cells from the origin
      }
    }
    // The route must be at most twice the straight distance plus 10, so distance 10 allows a
    // 30-cell walk.
    out.reachable = walked <= distance * 2.0 + 10.0;
  }

  /** Refreshes the state of the given monsters, nearest first, and drops state of monsters not listed. */
  public void updateSight(SaveState state, TileMap map, List monsters, long now) {
    // Stored states are left unchanged when the map does not belong to the current area.
    if (!state.hasWorldPos() || map == null || map.zoneId != state.areaId) return;
    Set blocked = collectCells(state, map);
    ArrayList sorted = new ArrayList(monsters);
    sorted.sort((Comparator<SaveState.Unit>) (left, right) -> compareByDistance(state, left, right));
    Set live = new HashSet();
    int traced = 0;
    int sn = sorted.size();
    for (int si = 0; si < sn; si++) {
      SaveState.Unit m = (SaveState.Unit) sorted.get(si);
      live.add(m.id);
      double[] p = WalkPlanner.targetPosition(state, m);
      State st = (State) states.get(m.id);
      if (st == null) {
        st = new State();
        states.put(m.id, st);
      }
      st.lineClear = hasClearLine(map, blocked, state.worldX, state.worldY, p[0], p[1]);
      double d = Math.hypot(p[0] - state.worldX, p[1] - state.worldY);
      // This shortcut does not use the per-update trace allowance.
      if (d <= 2.5 && st.lineClear) {
        // Close and in plain sight: reachable without tracing a route.
        st.reachable = true;
        st.seen = true;
        st.blocker = null;
        st.path = Collections.emptyList();
        st.stamp = now;
        st.lastTargetX = p[0];
        st.lastTargetY = p[1];
        st.lastOriginX = state.worldX;
        st.lastOriginY = state.worldY;
        continue;
      }
      // Retrace only when never seen, stale, or either end has moved.
      boolean dirty = !st.seen || now - st.stamp > 1000L
          || Math.hypot(p[0] - st.lastTargetX, p[1] - st.lastTargetY) > 2.5
          || Math.hypot(state.worldX - st.lastOriginX, state.worldY - st.lastOriginY) > 2.5;
      if (!dirty) continue;
      // Skipped targets keep their stale result and are retried next update; nearest-first order
      // gives them the allowance first.
      if (traced >= SightCache.MAX_TRACES_PER_FRAME || state.scaledDistance(m) > costLimit) {
        continue;
      }
      traced++;
      traceCount++;
      // failCount only grows when an unseen or previously reachable target turns unreachable, not
      // on each retry of one that stays unreachable.
      boolean firstTrace = !st.seen || st.reachable;
      traceRoute(map, state.worldX, state.worldY, p[0], p[1], d, st);
      if (firstTrace && !st.reachable) failCount++;
      st.seen = true;
      st.stamp = now;
      st.lastTargetX = p[0];
      st.lastTargetY = p[1];
      st.lastOriginX = state.worldX;
      st.lastOriginY = state.worldY;
    }
    // Monsters missing from this update lose their state, so they are traced afresh if they
    // return.
    states.keySet().retainAll(live);
  }

  public State getState(long id) {
    return (State) states.get(id);
  }

  public void reset() {
    states.clear();
  }
}
