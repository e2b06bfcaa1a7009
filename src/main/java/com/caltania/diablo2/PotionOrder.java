package com.caltania.diablo2;

/** A potion purchase for the mod. */
final class PotionOrder {
    private PotionOrder() {
    }

    /** Healing and mana potions for the inventory and for the belt. */
    static final class Counts {
        final int heal, mana, beltHeal, beltMana;

        Counts(int heal, int mana, int beltHeal, int beltMana) {
            this.heal = heal;
            this.mana = mana;
            this.beltHeal = beltHeal;
            this.beltMana = beltMana;
        }
    }
}
