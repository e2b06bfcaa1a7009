package app.assist;

/**
 * Renews gain-state buffs: for each group of state ids the strongest castable slot is
 * looked up, and its state is renewed when it is missing. A cast whose state did not
 * appear within PUFFER_MS counts as a tip; after MAX_TIPS such tips in a row the group
 * is paused for PAUSE_MS.
 */
public final class BuffRenewer {
  /** Time after a cast within which the state has to appear. */
  static final long PUFFER_MS = 1500;
  /** Casts in a row without the state appearing before the group is paused. */
  static final int MAX_TIPS = 3;
  /** Pause after a buff ran out despite repeated tips. */
  static final long PAUSE_MS = 60_000;

  /** Level that groups was configured for. */
  private int cachedLevel = -2;
  private int[][] groups;

  /** Built-in gain-state groups per level. */
  static int[][] groupsFor(int level) {
    return switch (level) {
      case 1 -> new int[][]{{40, 50, 60}, {58}, {57}};
      case 2 -> new int[][]{{68}};
      case 4 -> new int[][]{{138}, {149}, {155}};
      // A level without groups makes nextRenewal return null and totalScore 0.
      default -> new int[0][];
    };
  }

  private int[][] config(int level) {
    // Configured groups apply only to the level passed to configure; any other level falls back to
    // the built-in groups.
    return level == cachedLevel && groups != null ? groups : groupsFor(level);
  }

  /** Castable slot with the highest expected damage whose skill has a state, or -1. */
  private static int bestSlot(SaveState s, SaveState.ControlSettings ctl, SkillTable table, int[] ids) {
    int best = -1;
    // Starting below zero lets a slot with zero expected damage still win; on equal damage the
    // earlier id stays.
    double bestDmg = -1;
    for (int id : ids) {
      int slot = CombatController.findCastableSlot(s, ctl, table, id);
      if (slot < 0) continue;
      SkillTable.SkillEntry sk = table.skill(id);
      if (!sk.hasState()) continue;
      double dmg = CombatController.expectedDamage(s, slot, sk);
      if (dmg > bestDmg) {
        bestDmg = dmg;
        best = slot;
      }
    }
    return best;
  }

  // per group: time of the last cast whose state has not shown yet (0 = none)
  private final long[] castTime = new long[8];
  // per group: after MAX_TIPS tips without reaction, no further auto cast before this time
  private final long[] pauseUntil = new long[8];
  // per group: tips spent for the current cast
  private final int[] tips = new int[8];

  private int lastLevel = -2;
  // group of the cast just proposed; confirmed through recordCast
  private int lastSlot = -1;

  public int casts;
  public int renewals;
  public int expired;
  public String status;
  public String message = "";

  /** Confirms the cast proposed by nextRenewal and stores its time if it was executed. */
  public void recordCast(boolean executed, long now) {
    // Cleared before the check so a proposal is confirmed at most once. The stored value is a
    // group index, which is what castTime is indexed by.
    int slot = lastSlot;
    lastSlot = -1;
    if (slot >= 0 && executed) {
      castTime[slot] = now;
      casts++;
    }
  }

  /**
   * Sum of the expected damage of the best slot per gain-state group, leaving out groups
   * that are still paused.
   */
  public double totalScore(SaveState s, SaveState.ControlSettings ctl, SkillTable table, long now) {
    int[][] cfg = config(s.classId);
    double total = 0;
    for (int g = 0; g < cfg.length; g++) {
      // Pauses belong to the level nextRenewal last saw, so they are ignored for any other level.
      if (g < pauseUntil.length && s.classId == lastLevel && now < pauseUntil[g]) continue;
      int slot = bestSlot(s, ctl, table, cfg[g]);
      if (slot >= 0) total += CombatController.expectedDamage(s, slot, table.skill(s.skillKeys[slot]));
    }
    return total;
  }

  /**
   * Returns the key of the slot to cast to renew a buff, or null. A state still missing
   * PUFFER_MS after its cast counts as a tip.
   */
  public String nextRenewal(SaveState s, SaveState.ControlSettings ctl, SkillTable table, double treasury, long now) {
    if (table == null || !s.hasSkillKeys || s.buffer == null || s.classId < 0) return null;
    // A level change drops all pending casts, tips and pauses, since the group indices then refer
    // to another group list.
    if (s.classId != lastLevel) {
      lastLevel = s.classId;
      java.util.Arrays.fill(castTime, 0L);
      java.util.Arrays.fill(pauseUntil, 0L);
      java.util.Arrays.fill(tips, 0);
      lastSlot = -1;
    }
    int[][] cfg = config(s.classId);
    for (int g = 0; g < cfg.length && g < castTime.length; g++) {
      int slot = bestSlot(s, ctl, table, cfg[g]);
      if (slot < 0) continue;
      SkillTable.SkillEntry sk = table.skill(s.skillKeys[slot]);
      if (s.hasPuffer(sk.stateId)) {
        // Counted only when one of our casts was pending, not when the state was already there.
        if (castTime[g] > 0) renewals++;
        castTime[g] = 0; // the state is there
        tips[g] = 0;
        continue;
      }
      if (now < pauseUntil[g]) continue; // paused after repeated tips
      if (castTime[g] > 0) {
        // Returning here holds back every later group while one cast still awaits its state.
        // Example: a cast at 10000 checked at 11000 gives 1000 < 1500, so wait; from 11500 on the
        // cast counts as a tip.
        if (now - castTime[g] < PUFFER_MS) return null; // state may still appear
        castTime[g] = 0; // the cast counts as a tip
        // The third tip in a row clears the count and pauses the group: a tip at 70000 blocks auto
        // casts until 130000, reported as "60 s Pause".
        if (++tips[g] >= MAX_TIPS) {
          tips[g] = 0;
          pauseUntil[g] = now + PAUSE_MS;
          expired++;
          message = status = "Puffer " + sk.index + " [F" + (slot + 1) + "]: Zustand "
              + sk.stateId + " nach " + MAX_TIPS + " Tipps nicht erschienen, " + (PAUSE_MS / 1000) + " s Pause";
          continue;
        }
      }
      double dmg = CombatController.expectedDamage(s, slot, sk);
      if (treasury < 400 || s.mana < dmg) continue; // not enough treasury or mana
      lastSlot = g;
      message = "Puffer " + sk.index + " [F" + (slot + 1) + "] erneuern (Zustand "
          + sk.stateId + ", Mana " + s.mana + ")";
      return "F" + (slot + 1);
    }
    return null;
  }

  /**
   * Adds the given state ids as single groups to the built-in groups of a level, skipping
   * ids already covered, up to eight groups.
   */
  public void configure(int level, int[] groupIds) {
    // Copied into an ArrayList because the list from asList has a fixed size. The cap of eight
    // matches the per-group arrays; a repeated id is skipped once its own group exists; null adds
    // nothing.
    java.util.List<int[]> l = new java.util.ArrayList<>(java.util.Arrays.asList(groupsFor(level)));
    for (int id : groupIds == null ? new int[0] : groupIds) {
      boolean covered = false;
      for (int[] ids : l) for (int e : ids) if (e == id) covered = true;
      if (!covered && l.size() < 8) l.add(new int[]{id});
    }
    cachedLevel = level;
    groups = l.toArray(new int[0][]);
  }
}
