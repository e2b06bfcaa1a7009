package com.caltania.diablo2;

/**
 * Plant den Tränkekauf eines Stadtbesuchs: zuerst die leeren Gürtelplätze der Spalten, die Heil-
 * oder Manatränke tragen sollen, dann der Vorrat im Inventar bis zum Ziel, begrenzt durch die
 * freien Inventarzellen.
 */
public final class ItemPacker {
    /** Belt slot contents and column targets: 0 empty / none, 1 healing, 2 mana. */
    static final int HEAL = 1, MANA = 2;

    private ItemPacker() {
    }

    /**
     * Potions to buy; the belt ones take no inventory cell. {@code complete}: nothing was missing;
     * {@code partial}: the free cells cut the inventory part.
     */
    public static final class PotionPlan {
        public final int heal, mana, beltHeal, beltMana;
        public final boolean complete, partial;

        PotionPlan(int heal, int mana, int beltHeal, int beltMana, boolean complete, boolean partial) {
            this.heal = heal;
            this.mana = mana;
            this.beltHeal = beltHeal;
            this.beltMana = beltMana;
            this.complete = complete;
            this.partial = partial;
        }

        /** Nothing to buy. */
        public boolean isEmpty() {
            return heal + mana == 0;
        }
    }

    /**
     * @param beltSlots   16 belt slots, row by row (slot = row * 4 + column), 0 = empty
     * @param beltRows    rows the belt has (1 to 4)
     * @param beltTargets the potion each of the 4 columns should carry (1 healing, 2 mana, else none)
     * @param healStock   healing potions in the inventory
     * @param manaStock   mana potions in the inventory
     * @param healTarget  healing potions wanted in the inventory
     * @param manaTarget  mana potions wanted in the inventory
     * @param freeCells   free inventory cells
     */
    public static PotionPlan planPotions(int[] beltSlots, int beltRows, int[] beltTargets, int healStock,
                                         int manaStock, int healTarget, int manaTarget, int freeCells) {
        int beltHeal = 0, beltMana = 0;
        int rows = Math.max(0, Math.min(4, beltRows));
        for (int column = 0; column < 4 && beltTargets != null && column < beltTargets.length; column++) {
            for (int row = 0; row < rows; row++) {
                int slot = row * 4 + column;
                if (slot >= beltSlots.length || beltSlots[slot] != 0) continue;
                if (beltTargets[column] == HEAL) beltHeal++;
                else if (beltTargets[column] == MANA) beltMana++;
            }
        }
        int invHeal = Math.max(0, healTarget - healStock);
        int invMana = Math.max(0, manaTarget - manaStock);
        boolean complete = beltHeal + beltMana + invHeal + invMana == 0;
        boolean partial = invHeal + invMana > Math.max(0, freeCells);
        // Not enough room: the larger shortfall gives way first, mana on a tie.
        while (invHeal + invMana > Math.max(0, freeCells)) {
            if (invMana >= invHeal) invMana--;
            else invHeal--;
        }
        return new PotionPlan(beltHeal + invHeal, beltMana + invMana, beltHeal, beltMana, complete, partial);
    }
}
