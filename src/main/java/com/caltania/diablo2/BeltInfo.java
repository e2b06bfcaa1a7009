package com.caltania.diablo2;

/** The belt as the inventory report tells it. */
final class BeltInfo {
    /** No slot of the belt takes another potion. */
    final boolean full;

    BeltInfo(boolean full) {
        this.full = full;
    }

    /** The bottom-row column (0..3) of the state's belt codes holding a potion of the kind (1 heal, 2 mana, 3 rejuvenation), or -1. */
    static int column(BlobHeader state, int kind) {
        for (int c = 0; state != null && c < 4; c++) {
            if (state.beltCodes[c] == kind) return c;
        }
        return -1;
    }
}
