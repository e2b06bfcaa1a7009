package app.assist;

/**
 * Quest planner: decides the next step of a quest from the current area, the level and
 * the quest state bits (bit 1: quest done, bit 2: target area empty).
 *
 * Phases:
 * <ol>
 *   <li>{@link Phase#VORBEREITEN} - level up at the stated location until the required
 *       level is reached.</li>
 *   <li>{@link Phase#REISEN} - travel to the target area.</li>
 *   <li>{@link Phase#ERLEDIGEN} - clear the target area.</li>
 *   <li>{@link Phase#ABGEBEN} - walk to the target and hand in; without a reward the
 *       quest goes back to the target area, at most twice.</li>
 * </ol>
 * Deaths keep the current phase; too many deaths end the quest.
 */
public final class QuestTracker {

  public enum Phase { VORBEREITEN, REISEN, ERLEDIGEN, ABGEBEN, FERTIG }

  /** What the bot should do next. */
  public enum Action { WARTEN, TOT, LEEREN, HINGEHEN, STADTGANG, ENDE }

  /** Why the quest ended. */
  public enum Outcome {
    ABGESCHLOSSEN, SCHON_ERLEDIGT, ZU_OFT_GESTORBEN,
    NICHT_LEER,
    KEINE_BELOHNUNG,
    NICHT_ERREICHT,
    ZEIT_UM,
    KAPUTT
  }

  /** The quest to do. */
  public final QuestDefinition target;
  public final int maxDeaths;
  public final String emptyMessage;
  public final String noRewardMessage;
  public final String notReachedMessage;

  private Phase phase;
  private long phaseStart;
  /** Time spent in each phase. */
  private final java.util.Map<Phase, Long> phaseTimes = new java.util.EnumMap<>(Phase.class);
  public Outcome outcome;
  public int deaths;
  public int searches;
  /** Another search of the target area was requested; read and reset by consumeSearchPending. */
  private boolean searchPending;

  /** No town portal: walking to town instead. */
  private boolean portalTried;
  /** Last reported area; a change counts as progress. */
  private int lastKey = -1;
  private long lastActionTime;
  private Action lastAction;
  private int lastSlot = -1;

  /** Set once a hand-in was reported or a level was recorded by setLootLevel. */
  private boolean hasLoot;
  /** Level recorded by setLootLevel; a higher level on the next visit counts as completion. */
  private int lootLevel = -1;
  /** Visits to the target without a reward. */
  public int noRewardCount;
  public int portalFailures;
  public void walkToTown() {
    if (phase != Phase.ABGEBEN || portalTried) return;
    portalTried = true;
    status = "kein Stadtportal: zu Fuß in die Stadt, dann zu " + target.targetName;
  }

  private boolean dead;
  private boolean searched;
  /** Start of the searches of the target area (0 = not started). */
  private long clearStart;
  /** Reference time of the last search of the target area. */
  private long lastSearch;
  private int clearSearches;

  public String status = "";
  /** Reason the quest ended. */
  public String lastMessage;

  public QuestTracker(QuestDefinition target, int maxDeaths) {
    if (!target.isClearArea())
      throw new IllegalArgumentException(target + ": target type " + target.goal + " not driven yet");
    this.target = target;
    // At least one, so with 0 or less the first death ends the quest.
    this.maxDeaths = Math.max(1, maxDeaths);
    this.emptyMessage = target.wordName + " nicht leer";
    this.noRewardMessage = "keine Belohnung bei " + target.targetName;
    this.notReachedMessage = target.targetName + " nicht erreicht";
  }

  /**
   * Sets the phase the current state suggests; called before the quest is started.
   * Already done goes to FERTIG immediately.
   */
  public void start(int level, int preconditions, long now) {
    // Negative preconditions means unknown and skips both bits; bit 1 wins over bit 2. A negative
    // level skips levelling.
    if (preconditions >= 0 && (preconditions & 1) != 0) finish(Outcome.SCHON_ERLEDIGT,
            "schon erledigt", now);
    else if (preconditions >= 0 && (preconditions & 2) != 0)
      enter(Phase.ABGEBEN, now, target.wordName + " schon leer: zu " + target.targetName);
    else if (level >= 0 && level < target.sequence)
      enter(Phase.VORBEREITEN, now, "Leveln (" + target.location + ") bis Stufe " + target.sequence);
    else enter(Phase.REISEN, now, "Ziel: " + target.title);
  }

  /**
   * Decides the next step. Before the first phase is set, a negative level means: wait.
   */
  public Action nextAction(int region, int level, int preconditions, long now) {
    if (phase == null) {
      if (level < 0) return Action.WARTEN;
      start(level, preconditions, now);
    }
    if (phase == Phase.FERTIG) return Action.ENDE;
    // Quest state reports the quest as done.
    if (preconditions >= 0 && (preconditions & 1) != 0) {
      // ABGESCHLOSSEN only when a hand-in or loot level was seen during ABGEBEN; otherwise the
      // done bit means the quest was done beforehand.
      if (phase == Phase.ABGEBEN && hasLoot) finish(Outcome.ABGESCHLOSSEN, "Quest abgeschlossen", now);
      else finish(Outcome.SCHON_ERLEDIGT, "schon erledigt", now);
      return Action.ENDE;
    }

    // Stalled guard: walking for 4 min without an area change or a new walking target ends the quest.
    if (region != lastKey) { lastKey = region; lastActionTime = now; }
    Action action = decide(region, level, preconditions, now);
    // Read after decide, because decide may change the phase and with it the target.
    int slot = currentTargetArea();
    // Time only counts while walking to the same target.
    if (action == Action.HINGEHEN && (lastAction != Action.HINGEHEN || slot != lastSlot))
      lastActionTime = now;
    lastAction = action;
    lastSlot = slot;
    // Only continuous walking to one target counts, since the timer restarts on an area change,
    // when walking starts and on a new target; 240000 ms is 4 min and must be exceeded.
    if (action == Action.HINGEHEN && now - lastActionTime > 240_000) {
      finish(Outcome.ZEIT_UM, "kein Fortschritt: 4 min ohne Gebietswechsel"
          + " auf dem Weg nach Gebiet " + currentTargetArea() + " (Phase " + phase + ")", now);
      return Action.ENDE;
    }
    return action;
  }

  /** Phase logic of nextAction. */
  private Action decide(int region, int level, int preconditions, long now) {
    // Quest state reports the target area as empty: go hand in.
    if (phase != Phase.ABGEBEN && preconditions >= 0
        && (preconditions & 2) != 0)
      enter(Phase.ABGEBEN, now, target.wordName + " leer (Quest-Stand): zu " + target.targetName);

    int goal = target.firstWordId();
    switch (phase) {
      case VORBEREITEN: {
        if (level >= target.sequence) {
          enter(Phase.REISEN, now, "Stufe " + level + ": Ziel " + target.title);
          // Reaching the level while already in the goal area starts clearing in the same call.
          return region == goal ? startClearing(now) : Action.HINGEHEN;
        }
        return region == target.level ? Action.LEEREN : Action.HINGEHEN;
      }
      case REISEN:
        return region == goal ? startClearing(now) : Action.HINGEHEN;
      case ERLEDIGEN:
        return region == goal ? Action.LEEREN : Action.HINGEHEN;
      default: // ABGEBEN: town trip, or walking there when no town portal is available
        // Until a portal report switches to walking, the town trip is always taken; afterwards the
        // bot walks until region equals target.rewardCount and takes the trip there.
        return !portalTried || region == target.rewardCount ? Action.STADTGANG : Action.HINGEHEN;
    }
  }

  public void setLastSearch(long now) { lastSearch = now; }
  /**
   * Ignored once finished, so the first outcome stays.
   */
  public void fail(String reason, long now) { if (phase != Phase.FERTIG) finish(Outcome.KAPUTT, reason, now); }
  /**
   * Handles an "area empty" report: ends levelling in VORBEREITEN, or ends clearing in
   * ERLEDIGEN unless the quest state shows neither bit and another search is still allowed.
   */
  public void onAreaReport(String report, int region, int preconditions, long now) {
    if (!"Gebiet leer".equals(report)) return;
    if (phase == Phase.VORBEREITEN && region == target.level) {
      enter(Phase.REISEN, now, target.location + " leer: Ziel " + target.title);
    } else if (phase == Phase.ERLEDIGEN && region == target.firstWordId()) {
      String searching = null;
      // With negative preconditions the quest state is unknown, so clearing ends on the first
      // empty report without any search.
      if (preconditions >= 0 && (preconditions & 3) == 0) {
        // Quest state not yet done nor empty: search again, at most five times and eight minutes,
        // and only within four minutes of the last search.
        if (clearStart == 0) { clearStart = now; lastSearch = now; clearSearches = 0; }
        // The first empty report opens the search window; exits are checked in this order: five
        // searches, 8 min (480000 ms) since that report, 4 min (240000 ms) since lastSearch, which
        // only setLastSearch moves afterwards. Example: reports at 0 and 250000 without
        // setLastSearch end with "4 min ohne Monster".
        if (clearSearches >= 5) searching = "5 Nachsuchen";
        else if (now - clearStart >= 8 * 60_000) searching = "8 min Nachsuche";
        else if (now - lastSearch < 4 * 60_000) {
          searchPending = true;
          searches++;
          clearSearches++;
          status = "Abdeckung leer, Quest-Stand noch nicht: Nachsuche " + searches + " (" + target.wordName + ")";
          return;
        } else searching = "4 min ohne Monster";
      }
      finishClearing(now, searching);
    }
  }

  /**
   * One-shot: a second call returns false until another search is requested.
   */
  public boolean consumeSearchPending() { boolean p = searchPending; searchPending = false; return p; }

  /** Nothing left to fight in the target area: clearing ends. */
  public void finishIfNothingLeft(long now) {
    if (phase == Phase.ERLEDIGEN) finishClearing(now, "nichts mehr offen");
  }

  /**
   * Mop-up ended: from now on, only walking back and turning in follow.
   */
  private void finishClearing(long now, String searching) {
    searched = true;
    clearStart = 0;
    enter(Phase.ABGEBEN, now, target.wordName + " leer (Abdeckung"
        + (searches > 0 ? ", nach " + searches + " Nachsuchen" : "")
        + (searching != null ? ", Notausgang: " + searching : "") + "): zu " + target.targetName);
  }

  public Phase getPhase() { return phase; }

  private void enter(Phase next, long now, String reason) {
    // Time in FERTIG is never recorded; re-entering a phase adds to its earlier total.
    if (phase != null && phase != Phase.FERTIG)
      phaseTimes.merge(phase, now - phaseStart, Long::sum);
    phase = next;
    phaseStart = now;
    status = reason;
  }

  private Action startClearing(long now) {
    enter(Phase.ERLEDIGEN, now, "im Zielgebiet (" + target.wordName + "): leeren");
    return Action.LEEREN;
  }

  private void finish(Outcome result, String reason, long now) {
    outcome = result;
    enter(Phase.FERTIG, now, "Ende: " + reason);
    lastMessage = reason;
  }

  /**
   * Visit to the target in ABGEBEN: the quest is done, the target is visited again, or the
   * quest goes back to the target area; after more than two visits without reward it ends.
   */
  public void onTargetVisited(int level, int preconditions, long now) {
    if (phase != Phase.ABGEBEN) return;
    hasLoot = true;
    // Completion also counts when the level rose above the one setLootLevel recorded; that level
    // is used for one visit only.
    boolean done = preconditions >= 0 && (preconditions & 1) != 0
        || lootLevel >= 0 && level > lootLevel;
    lootLevel = -1;
    if (done) {
      finish(Outcome.ABGESCHLOSSEN, "Quest abgeschlossen", now);
      return;
    }
    boolean areaEmpty = preconditions >= 0 && (preconditions & 2) != 0;
    // The third visit without reward ends the quest; bit 2 decides between an empty area
    // (KEINE_BELOHNUNG) and one not empty (NICHT_LEER).
    if (++noRewardCount > 2) {
      if (areaEmpty) finish(Outcome.KEINE_BELOHNUNG, noRewardMessage, now);
      else finish(Outcome.NICHT_LEER, emptyMessage, now);
      return;
    }
    // Area already empty per quest state: stay in ABGEBEN and talk to the target again instead of
    // clearing.
    if (areaEmpty) {
      status = target.targetName + " ohne Belohnung, das Ziel ist laut Quest-Stand erledigt: noch einmal ansprechen ("
          + noRewardCount + " von 2)";
      return;
    }
    searched = false;
    enter(Phase.ERLEDIGEN, now, target.targetName + " ohne Belohnung: zur\u00fcck ins Zielgebiet (" + noRewardCount + " von 2)");
  }

  public void onPortalFailed(String reason, long now) {
    if (phase != Phase.ABGEBEN) return;
    // The first "no portal" report switches to walking and is not counted; every later failure
    // counts, and the third ends the quest.
    if ((reason.startsWith("kein Portal") || reason.startsWith("Portal nimmt nicht an")) && !portalTried) {
      // No portal available: walk to town instead.
      walkToTown();
    } else if (++portalFailures >= 3) {
      finish(Outcome.NICHT_ERREICHT, notReachedMessage + " (" + reason + ")", now);
    } else {
      status = "Stadtgang abgebrochen (" + reason + "): noch einmal (" + portalFailures + " von 3)";
    }
  }

  public void onDeath(long now) {
    if (phase == Phase.FERTIG) return;
    deaths++;
    if (deaths >= maxDeaths) finish(Outcome.ZU_OFT_GESTORBEN, "zu oft gestorben", now);
    else status = "Tod " + deaths + " in Phase " + phase + ": weiter in derselben Phase";
  }

  public Action setDead(boolean dead, long now) {
    if (!dead) { this.dead = false; return phase == Phase.FERTIG ? Action.ENDE : null; }
    // Only the change from alive to dead counts a death, so repeated dead reports add nothing.
    if (!this.dead) { this.dead = true; onDeath(now); }
    return phase == Phase.FERTIG ? Action.ENDE : Action.TOT;
  }

  public void setLootLevel(int level) { hasLoot = true; this.lootLevel = level; }

  /** Target of the current phase within the quest, as a stop condition for the map walker. */
  public int currentTargetArea() {
    // REISEN, ERLEDIGEN and FERTIG all aim at the first word area.
    return phase == Phase.VORBEREITEN ? target.level
        : phase == Phase.ABGEBEN ? target.rewardCount : target.firstWordId();
  }
}
