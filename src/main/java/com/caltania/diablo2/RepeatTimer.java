/*
 * Schedules repeated use of one slot. arm(), or 2 s with no press and nothing pending, sets a due
 * time. update(), polled with the clock, fires the slot when it is due. It then retries every
 * second until a call sees the current slot equal to it 700 ms after the last use, and gives up
 * with -2 after three uses. assign() bumps a generation so that armIfCurrent() drops arms
 * requested before a reassignment.
 */
package com.caltania.diablo2;

final class RepeatTimer {
    private int slot = -1;
    private int generation;
    private long readyAt = -1;
    private long lastUse = -1;
    private int uses;
    private long holdStart = -1;

    /**
     * Takes newSlot only when no slot is held, so a later assign keeps the first slot; every call
     * still invalidates older generations and clears the pending and retry state.
     */
    void assign(int oldSlot, int newSlot) {
        generation++;
        if (slot < 0 && newSlot >= 0 && newSlot != oldSlot) {
            slot = newSlot;
        }
        readyAt = -1;
        lastUse = -1;
        uses = 0;
    }

    void armIfCurrent(long now, boolean held, int expectedGeneration) {
        if (expectedGeneration == generation) {
            arm(now, held);
        }
    }

    void arm(long now, boolean held) {
        if (slot < 0 || lastUse >= 0) {
            return;
        }
        readyAt = now + (held ? 900 : 150);
    }

    void reset() {
        slot = -1;
        holdStart = -1;
        readyAt = -1;
        lastUse = -1;
        uses = 0;
    }

    int getSlot() {
        return slot;
    }

    int getGeneration() {
        return generation;
    }

    // Returns the slot to use, -1 for nothing, or -2 once the retries are used up
    int update(long now, int current, boolean down) {
        if (slot < 0) {
            return -1;
        }

        if (down || readyAt >= 0 || lastUse >= 0) {
            holdStart = -1;
        } else if (holdStart < 0) {
            holdStart = now;
        } else if (now - holdStart >= 2000) {
            holdStart = -1;
            readyAt = now;
        }
        if (lastUse >= 0 && current == slot && now - lastUse >= 700) {
            reset();
            return -1;
        }
        if (readyAt >= 0 && now >= readyAt) {
            readyAt = -1;
            lastUse = now;
            uses++;
            return slot;
        }
        // Example: a fire at 0 makes uses 1, retries at 1000 and 2000 bring it to 3, and the call
        // at 3000 resets and returns -2.
        if (lastUse >= 0 && now - lastUse >= 1000) {
            if (uses >= 3) {
                reset();
                return -2;
            }
            lastUse = now;
            uses++;
            return slot;
        }
        return -1;
    }

    int consume(long now) {
        if (slot < 0 || readyAt < 0) {
            return -1;
        }
        readyAt = -1;
        lastUse = now;
        uses++;
        return slot;
    }
}
