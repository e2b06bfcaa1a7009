package com.caltania.diablo2;

/** The belt as the inventory report tells it. */
final class BeltInfo {
    /** No slot of the belt takes another potion. */
    final boolean full;

    BeltInfo(boolean full) {
        this.full = full;
    }
}
