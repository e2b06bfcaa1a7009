/*
 * Stateless hit-testing and gating checks over plain flag holders. zoneOf classifies a point over
 * a small fixed box from a ViewState, inDropArea tests screen regions measured from the display
 * centre and bottom, and isClear is true as soon as any of its listed InputSnapshot conditions
 * holds. cooldownPassed compares two millisecond values against a 400 ms gap.
 */
package com.caltania.diablo2;

public abstract class PanelGeometry {
    public static boolean cooldownPassed(final long deltaMs, final long elapsedMs) {
        // An elapsedMs of 0 always passes; otherwise deltaMs must exceed it by 400 or more: 1000
        // and 600 pass, 1000 and 601 do not.
        return elapsedMs == 0L || deltaMs - elapsedMs >= 400L;
    }

    public static int zoneOf(final float mouseX, final float mouseY, final ViewState s) {
        // Zone 0 means no hit; since && binds tighter than ||, locked only blocks when hidden is
        // false.
        if (!s.visible || s.locked && !s.hidden || !s.ready || s.cellIndex < 0 || s.selected || s.confirmed) {
            return 0;
        }
        // The box runs from 10 to 66 in x and 10 to 68 in y, edges included.
        if (mouseX < 10.0f || mouseX > 66.0f || mouseY < 10.0f || mouseY > 68.0f) {
            return 0;
        }
        if (!s.dirty) {
            return 0;
        }
        if (s.active) {
            return 2;
        }
        // Active gives zone 2 even when blocked or hovered; otherwise zone 1 unless either of
        // those is set.
        return s.blocked || s.hovered ? 0 : 1;
    }

    public static boolean onlyFirst(final boolean des, final boolean visibility, final boolean present) {
        return des && !visibility && !present;
    }

    public static boolean inDropArea(
            final float mouseX,
            final float mouseY,
            final int displayWidth,
            final int displayHeight,
            final int offsetTop,
            final boolean cursorHasItem,
            final boolean 释放,
            final boolean hasStash,
            final boolean inventoryOpen
    ) {
        // A display with no size counts every point as inside.
        if (displayWidth <= 0 || displayHeight <= 0) {
            return true;
        }
        float widthM = displayWidth / 2.0f;
        int heightM = displayHeight - offsetTop;
        // The strip at and below height minus offsetTop counts whole when the inventory is closed,
        // else only within 235 px of the centre.
        if (mouseY >= heightM) {
            if (!inventoryOpen) {
                return true;
            }
            return Math.abs(mouseX - widthM) <= 235.0f;
        }
        // With 释放 set, a band 80 px either side of centre reaching 26 px above the strip also
        // counts.
        if (释放 && Math.abs(mouseX - widthM) <= 80.0f && mouseY >= heightM - 26) {
            return true;
        }
        // With hasStash, the area right of centre up to 180 px and within 100 px above the strip
        // counts.
        if (hasStash && mouseX >= widthM && mouseX <= widthM + 180.0f && mouseY >= heightM - 100) {
            return true;
        }
        // The item box spans x 20 to 105 and from 170 up to 85 px above the bottom edge.
        return cursorHasItem && mouseX >= 20.0f && mouseX <= 105.0f && mouseY >= displayHeight - 170 && mouseY <= displayHeight - 85;
    }

    public static boolean isClear(final InputSnapshot snapshot) {
        if (snapshot.menuOpen || snapshot.cursorLocked || snapshot.modalOpen) {
            return true;
        }
        if (!snapshot.hasTarget || !snapshot.canDrop) {
            return true;
        }
        // Any nonzero holdStartMs counts, whatever its value.
        if (snapshot.holdStartMs != 0L) {
            return true;
        }
        if (snapshot.dragging || snapshot.overButton || snapshot.overSlot || snapshot.pressed) {
            return true;
        }
        return snapshot.released;
    }

    public static final class ViewState {
        public boolean visible;
        public boolean locked;
        public boolean hidden;
        public boolean ready;
        public int cellIndex = -1;
        public boolean active;
        public boolean dirty = true;
        public boolean blocked;
        public boolean hovered;
        public boolean selected;
        public boolean confirmed;
    }

    public static final class InputSnapshot {
        public boolean menuOpen;
        public boolean cursorLocked;
        public boolean modalOpen;
        public boolean hasTarget;
        public boolean canDrop;
        public long holdStartMs;
        public boolean dragging;
        public boolean overButton;
        public boolean overSlot;
        public boolean pressed;
        public boolean released;
    }
}
