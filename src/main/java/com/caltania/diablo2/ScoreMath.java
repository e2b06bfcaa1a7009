package com.caltania.diablo2;

import app.assist.SaveState;

/**
 * Stateless helpers on item kind codes, stack weights and shop lookups.
 */
abstract class ScoreMath {

    /**
     * Weight of an item: quantity per occupied cell, clamped to 1..99. Kind 19
     * always weighs 99. Kinds 6 and 7 add max(0, requiredPotionCount - potionMin)
     * when potionMin is set (>= 0).
     */
    static int computeWeight(SaveState.Profile.Item item, int slotQuantity, int potionMin, int requiredPotionCount) {
        if (isSentinelKind(item.kind)) {
            return 99;
        }
        // At least 1, so an item with a zero width (value) or height (extra) cannot divide by zero.
        int cellSize = Math.max(1, item.value * item.extra);
        // Example: quantity 10 on a 2x1 item gives 5. Integer division drops the remainder.
        int weight = Math.max(0, slotQuantity) / cellSize;
        boolean highStack = item.kind == 6 || item.kind == 7;
        if (highStack && potionMin >= 0) {
            // Example: potionMin 2 and requiredPotionCount 5 add 3.
            weight += Math.max(0, requiredPotionCount - potionMin);
        }
        // Never below 1, even for an empty stack.
        return Math.max(1, Math.min(99, weight));
    }

    /** True for kinds 2 to 7, 18 and 19. */
    static boolean isStandardKind(int kind) {
        switch (kind) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 18:
            case 19:
                return true;
            default:
                return false;
        }
    }

    /** Kind 19 is the sentinel kind. */
    static boolean isSentinelKind(int kind) {
        return kind == 19;
    }

    /**
     * Kinds 2, 3 and 5 allow up to 4 per cell; every other kind allows 1.
     */
    static int clampCount(SaveState.Profile.Item item, int quantity) {
        int maxPerCell = (item.kind == 2
                || item.kind == 3
                || item.kind == 5) ? 4 : 1;
        // Negative quantities pass through unchanged, since only the upper bound is applied.
        return Math.min(quantity, maxPerCell);
    }

    /**
     * Exact-identity lookup in the profile's items: only for mode 5 and a set
     * durability and charges; matches durability, charges and kind. Returns
     * null otherwise or on a miss.
     */
    static SaveState.Profile.Item findEntry(SaveState.Profile profile, int mode, int kind, int durability, int charges) {
        // Negative durability or charges mean unset, and no search is made.
        if (profile == null || mode != 5 || durability < 0 || charges < 0) {
            return null;
        }
        // The first matching shop item wins.
        for (SaveState.Profile.Item shopItem : profile.shopItems) {
            if (shopItem.durability == durability
                    && shopItem.charges == charges
                    && shopItem.kind == kind) {
                return shopItem;
            }
        }
        return null;
    }
}
