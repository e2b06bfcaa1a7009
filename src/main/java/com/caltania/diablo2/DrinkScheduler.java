/*
 * Turns a per-tick copy of game values into at most three drink decisions, keeping timers and peak
 * levels between calls so that repeated ticks don't drink too often. DrinkSnapshot.from copies the
 * values. plan reads them with the tunables, stores slot 0 levels in a 64-entry ring, and fills a
 * DrinkPlan whose primary handles life, secondary handles mana and tertiary handles the third
 * resource. recordEvent and isRecent use the same timestamp fields as plan, so drinks reported
 * through recordEvent also move the cooldowns forward.
 */
package com.caltania.diablo2;

/** Drink decision logic: decides per tick which potion slot to drink from. */
public final class DrinkScheduler {

    /** A decision snapshot of the game state. Scalars and arrays are copied by value. */
    public static final class DrinkSnapshot {
        /**
         * level3, max3, count3 and blocked3 feed only the tertiary check in plan, while life and
         * mana drive the other two branches.
         */
        public int life, lifeMax, mana, manaMax, level3, max3, count3;
        public boolean healActive, manaActive, blocked3, flag3;
        public int phase;
        /**
         * In plan, index 0 belongs to life and index 1 to mana; best, bestExtra and reference stay
         * zero unless the source has detail.
         */
        public final int[] stock = new int[2], extraStock = new int[2], best = new int[2], bestExtra = new int[2], reference = new int[2];
        public boolean hasDetail;
        /**
         * Stays -1 without detail, so the useMax test extraCount == 0 in plan is false then.
         */
        public int extraCount = -1;

        /** Build from the current game state. */
        public static DrinkSnapshot from(BlobHeader v) {
            DrinkSnapshot s = new DrinkSnapshot();
            s.life = v.life; s.lifeMax = v.lifeMax; s.mana = v.mana; s.manaMax = v.manaMax;
            s.level3 = v.level3; s.max3 = v.max3; s.count3 = v.count3;
            s.healActive = v.healActive; s.manaActive = v.manaActive; s.blocked3 = v.blocked3;
            for (int x = 0; x < 2; x++) {
                // Copies element by element, so the snapshot does not share the source arrays.
                s.stock[x] = v.beltPotionCounts[x]; s.extraStock[x] = v.extraStock[x];
            }
            s.flag3 = v.hasFlag(3);
            s.phase = v.phase;
            // the detail arrays are only filled when the game state provides them
            if (s.hasDetail = v.hasDetail) {
                for (int x = 0; x < 2; x++) {
                    s.best[x] = v.best[x]; s.bestExtra[x] = v.bestExtra[x]; s.reference[x] = v.reference[x];
                }
                s.extraCount = v.extraCount;
            }
            return s;
        }
    }

    /** A decided action. */
    public static final class Drink {
        /** Which slot to drink from. */
        public final int kind;
        public final boolean belt;
        public final boolean largest;
        public final boolean bigger;

        Drink(int kind, boolean belt, boolean largest, boolean bigger) {
            this.kind = kind; this.belt = belt; this.largest = largest; this.bigger = bigger;
        }

        @Override
        public String toString() {
            return "drink " + kind + (belt ? " belt" : "") + (largest ? " largest" : "") + (bigger ? " bigger" : "");
        }
    }

    /** A plan per tick. Each one can contribute a drink. */
    public static final class DrinkPlan {
        /**
         * Each stays null when its branch decides nothing; primary is kind 0 or 2, secondary kind
         * 1, tertiary kind 3.
         */
        public Drink primary, secondary, tertiary;
        /**
         * Set when no primary was chosen and the tick is not settling.
         */
        public boolean idle;
    }

    // Tunables.
    public int ratioA, ratioB, ratioC;
    /**
     * Acts as a floor for the life threshold of the slot 0 path, taken as the max with ratioA.
     */
    public int rollingPeak;
    /**
     * When set, stock counts add extraStock, levelOf takes the larger best value, and drinks are
     * not marked as from the belt.
     */
    public boolean useMax;
    public boolean emergencyEnabled;
    /**
     * Lets the mana branch run even when mana is above ratioC.
     */
    public boolean extraArmed;

    // State.
    private boolean armed = true;
    /**
     * -1 means no peak; while the heal or mana effect is active this holds the level used to spot
     * drops of 5 % of max.
     */
    private int peakLevelA = -1, peakLevelB = -1;
    private long suppressedUntil = 0;

    private long lastDrinkTimeA = 0;
    private long lastDrinkTimeB = 0;
    private long lastPressureTime = 0;
    private long lastEmergencyTime = 0;
    private long lastFastTimeA = 0, lastFastTimeB = 0;

    // Rolling window of the last samples of slot 0.
    private final long[] historyTimes = new long[64];
    private final int[] historyLevels = new int[64];
    /**
     * Next slot to overwrite; it wraps at 64, so the oldest sample is replaced.
     */
    private int historyIndex = 0;
    /**
     * Grows to 64 and then stays there, bounding the scan in recordSample.
     */
    private int historyCount = 0;

    public static boolean allOf(boolean first, boolean second, boolean third) {
        return first && second && third;
    }

    /**
     * Returns 0 unless both flags hold, e.g. (true, false, 5) gives 0.
     */
    public static int valueIfBoth(boolean first, boolean second, int value) {
        return !first || !second ? 0 : value;
    }

    private int levelOf(DrinkSnapshot v, int slot) {
        return useMax ? Math.max(v.best[slot], v.bestExtra[slot]) : v.best[slot];
    }

    /** Records the sample and reports whether slot 0 dropped by at least 10 % within the last second. */
    private boolean recordSample(DrinkSnapshot v, long now) {
        historyTimes[historyIndex] = now;
        historyLevels[historyIndex] = v.life;
        historyIndex = (historyIndex + 1) % historyTimes.length;
        if (historyCount < historyTimes.length) historyCount++;
        int peakA = v.life;
        // Order does not matter because only the timestamp filters; seeding with the current life
        // keeps the drop from going negative.
        for (int i = 0; i < historyCount; i++) {
            if (now - historyTimes[i] <= 1000 && historyLevels[i] > peakA) peakA = historyLevels[i];
        }
        // E.g. lifeMax 400, peak 300, now 260: 40 * 100 >= 400 * 10, so true. A max of 0 never
        // reports.
        return v.lifeMax > 0 && (peakA - v.life) * 100 >= v.lifeMax * 10;
    }

    /**
     * Steps run in a fixed order: record the sample, reset or seed the peaks, check re-arming,
     * then the life, mana and emergency branches, each stamping its own timer when it picks a
     * drink.
     */
    public DrinkPlan plan(DrinkSnapshot v, long now) {
        DrinkPlan p = new DrinkPlan();
        boolean fromBelt = !useMax;

        boolean rollingHit = recordSample(v, now);

        // Peaks reset once the effect has been off for over a second since the last drink; while
        // active, the first tick seeds them, e.g. heal starting at life 300 sets peakLevelA to
        // 300.
        if (!v.healActive && now - lastDrinkTimeA > 1000) {
            peakLevelA = -1;
        } else if (v.healActive && peakLevelA < 0) {
            peakLevelA = v.life;
        }
        if (!v.manaActive && now - lastDrinkTimeB > 1000) {
            peakLevelB = -1;
        } else if (v.manaActive && peakLevelB < 0) {
            peakLevelB = v.mana;
        }

        // Within 300 ms of a kind 2 action and without detail, idle, mana and emergency are held
        // back; the life branch still runs.
        boolean settling = !v.hasDetail && (now - lastPressureTime) < 300;

        if (!armed && (now - lastPressureTime) > 200
                && (now - lastPressureTime) < 1000 && v.phase == 3) { armed = true; suppressedUntil = now + 1000; }

        int ratioA = this.ratioA;
        // Ratios are percent of max, e.g. ratioA 50 and lifeMax 400: pressure below 200.
        boolean pressureA = ratioA > 0 && v.life * 100 < v.lifeMax * ratioA;

        // E.g. ratioA 30, rollingPeak 50, lifeMax 400: pressureAB fires below 200, while pressureA
        // still needs below 120.
        int tightRatio = Math.max(ratioA, rollingPeak);
        boolean pressureAB = tightRatio > 0 && v.life * 100 < tightRatio * v.lifeMax;

        int ratioB = this.ratioB;
        boolean pressureB = ratioB > 0 && v.life * 100 < v.lifeMax * ratioB;

        if (pressureAB || pressureB) {
            // Counts only slot 0 stock, plus its extra stock under useMax.
            int available0 = v.stock[0] + (useMax ? v.extraStock[0] : 0);
            // Chooses between the slot 0 path and a kind 2 action; kind 2 needs flag3 or useMax
            // with a nonzero extraCount, no suppression, over 500 ms since the last one, and
            // either pressureB or pressureA with empty slot 0 and no active heal.
            if (!v.flag3 && (!useMax || v.extraCount == 0) || now <= suppressedUntil || now - lastPressureTime <= 500
                    || !pressureB && (!pressureA || available0 != 0 || v.healActive)) {
                // Also waits 300 ms after a kind 2 action and over a second since the last slot 0
                // drink.
                if (pressureAB && available0 > 0 && (now - lastPressureTime) >= 300 && (now - lastDrinkTimeA) > 1000) {
                    // Without ratioB, pressureB means below half of ratioA, e.g. ratioA 50, lifeMax
                    // 400: below 100.
                    if (ratioB <= 0) pressureB = v.life * 200 < ratioA * v.lifeMax;
                    // E.g. lifeMax 400, peak 300, life 280: 20 * 100 >= 400 * 5, so fastDrop.
                    boolean fastDrop = v.healActive && peakLevelA >= 0 && (peakLevelA - v.life) * 100 >= v.lifeMax * 5;
                    boolean hpCatchHit = v.hasDetail && (pressureB || fastDrop || rollingHit);

                    Drink drink;
                    // Without an active heal a drink always goes out, marked largest only on
                    // hpCatchHit; with one, a drink goes out only if hpCatchHit holds and levelOf
                    // exceeds reference[0].
                    if (!v.healActive) {
                        drink = new Drink(0, fromBelt, hpCatchHit, false);
                    } else if (hpCatchHit && v.reference[0] > 0 && levelOf(v, 0) > v.reference[0]) {
                        drink = new Drink(0, fromBelt, true, true);
                    } else {
                        drink = null;
                    }

                    if (drink != null) {
                        lastDrinkTimeA = now;
                        lastFastTimeA = now;
                        // Restarting the peak at the current life keeps fastDrop from firing again
                        // on the same drop.
                        peakLevelA = v.life;
                        p.primary = drink;
                    }
                }
            } else {
                // Stamping lastPressureTime blocks the slot 0 path for 300 ms and another kind 2
                // for 500 ms.
                lastPressureTime = now;
                armed = false;
                p.primary = new Drink(2, fromBelt, false, false);
            }
        }

        p.idle = p.primary == null && !settling;

        int ratioC = this.ratioC;
        boolean pressureC = ratioC > 0 && v.mana * 100 < v.manaMax * ratioC;

        // Mirrors the life branch against slot 1 stock, but without a kind 2 path.
        if (!settling && v.manaMax > 0 && (pressureC || extraArmed) && (now - lastDrinkTimeB) > 1000
                && (v.stock[1] + (useMax ? v.extraStock[1] : 0)) > 0) {
            boolean fastDrop = v.manaActive && peakLevelB >= 0 && (peakLevelB - v.mana) * 100 >= v.manaMax * 5;
            // Half of ratioC, e.g. ratioC 40 and manaMax 200: mana below 40 sets mpTrust.
            boolean mpTrust = v.hasDetail && (v.mana * 200 < ratioC * v.manaMax || fastDrop);

            Drink drink;
            if (!v.manaActive) {
                drink = new Drink(1, fromBelt, mpTrust, false);
            } else if (mpTrust && v.reference[1] > 0 && levelOf(v, 1) > v.reference[1]) {
                drink = new Drink(1, fromBelt, true, true);
            } else {
                drink = null;
            }

            if (drink != null) {
                lastDrinkTimeB = now;
                lastFastTimeB = now;
                peakLevelB = v.mana;
                p.secondary = drink;
            }
        }

        // level3 * 10 <= max3 means a tenth or less is left, e.g. max3 500 needs level3 at most
        // 50; it fires at most once per 2 s.
        if (!settling && emergencyEnabled && v.max3 > 0 && v.level3 * 10 <= v.max3 && v.count3 > 0 && !v.blocked3
                && (now - lastEmergencyTime) > 2000) {
            lastEmergencyTime = now;
            p.tertiary = new Drink(3, false, false, false);
        }

        return p;
    }

    /** Records that a drink of the given kind was taken at the given time. */
    public void recordEvent(int kind, long now) {
        // Clearing the peak lets the next active tick seed it afresh; kinds other than 0, 1 and 2
        // change nothing.
        if (kind == 0) { lastDrinkTimeA = now; peakLevelA = -1; }
        else if (kind == 1) { lastDrinkTimeB = now; peakLevelB = -1; }
        else if (kind == 2) { lastPressureTime = now; armed = false; }
    }

    /**
     * Only the lastFast times set by plan count here, and recordEvent leaves them alone; other
     * kinds always give false.
     */
    public boolean isRecent(int kind, long now) {
        if (kind == 0) return (now - lastFastTimeA) < 1000;
        if (kind == 1) return (now - lastFastTimeB) < 1000;
        return false;
    }
}
