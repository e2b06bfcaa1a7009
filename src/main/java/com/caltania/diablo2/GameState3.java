package com.caltania.diablo2;

/**
 * The game state as {@link DrinkScheduler} reads it, taken from the mod's state record ({@link BlobHeader}):
 * slot 0 is life, slot 1 mana, with the belt's potion counts and whether a potion of that kind works. Slot 3 (the
 * mercenary), the phase and the detail values (best, bestExtra, reference, extraCount) are in no report of the mod;
 * they keep the values the scheduler takes for unknown (max3 0, hasDetail false, extraCount -1).
 */
public final class GameState3 {
    public int level0, max0, level1, max1, level3, max3, count3;
    public boolean tracking0, tracking1, blocked3;
    public int phase;
    public final int[] stock = new int[2], extraStock = new int[2], best = new int[2], bestExtra = new int[2], reference = new int[2];
    public boolean hasDetail;
    public int extraCount = -1;
    /** The belt's codes of the bottom row (1 heal, 2 mana, 3 rejuvenation). */
    private final BlobHeader state;

    public GameState3(BlobHeader state) {
        this.state = state;
        level0 = state.life;
        max0 = state.lifeMax;
        level1 = state.mana;
        max1 = state.manaMax;
        tracking0 = state.healActive;
        tracking1 = state.manaActive;
        stock[0] = state.beltPotionCounts[0];
        stock[1] = state.beltPotionCounts[1];
    }

    /** The belt's bottom row holds a potion of the kind (3: rejuvenation, which the scheduler's kind 2 drinks). */
    public boolean hasFlag(int kind) {
        return BeltInfo.column(state, kind) >= 0;
    }
}
