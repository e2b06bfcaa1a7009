package com.caltania.diablo2;

/**
 * Limits of the merchant settings: the gold steps of the "minGold" slider and the upper bound of
 * the potion reserve kept when selling and buying.
 */
public abstract class ShopLimits {
    /** Gold kept on the character, one entry per slider step; step 0 keeps nothing. */
    static final int[] GOLD_STEPS = {0, 5000, 10000, 20000, 50000, 100000, 200000};

    /** The gold amount of a slider step; steps outside the table are clamped to its ends. */
    static int goldThreshold(int step) {
        return GOLD_STEPS[Math.max(0, Math.min(step, GOLD_STEPS.length - 1))];
    }

    /** Most potions of one kind held back: the big inventory has room for twice as many. */
    static int maxReserve(boolean bigInventory) {
        return bigInventory ? 20 : 10;
    }
}
