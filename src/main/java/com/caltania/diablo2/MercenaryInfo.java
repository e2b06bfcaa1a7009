package com.caltania.diablo2;

/** The shop order the mod reports behind the inventory (kind 16 buy, 17 sell, 18 stash, 29 repair). */
public final class MercenaryInfo {
    private MercenaryInfo() {
    }

    /** One order: the item, its kind, price and amount, and the cell it came from. */
    public static final class MercenaryData {
        public final long itemId;
        public final int kind, price, amount, srcX, srcY;

        public MercenaryData(long itemId, int kind, int price, int amount, int srcX, int srcY) {
            this.itemId = itemId;
            this.kind = kind;
            this.price = price;
            this.amount = amount;
            this.srcX = srcX;
            this.srcY = srcY;
        }
    }
}
