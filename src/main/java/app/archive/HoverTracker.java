/*
 * Tracks whether the pointer is over a button anchored to the bottom of the area or, once hovered,
 * over the popup column above it. The state persists between update calls, so the popup stays open
 * while the pointer moves from the button into it.
 */
package app.archive;

public final class HoverTracker {
    private boolean hovered;

    public boolean isHovered() {
        return hovered;
    }

    public void reset() {
        hovered = false;
    }

    public boolean update(int x, int y, int width, int height, int popupHeight) {
        if (width <= 0 || height <= 0 || popupHeight <= 0) {
            hovered = false;
            return false;
        }
        int left = width / 2 + 24;
        int right = width / 2 + 145;
        boolean inX = x >= left && x <= right;
        boolean inButton = inX && y >= height - 38 && y <= height - 10;
        int bottom = height - 10;
        // The popup is capped at four rows of 31 pixels: height 600 gives bottom 590, and
        // popupHeight 6 gives top 590 - 124 = 466.
        int top = bottom - Math.min(popupHeight, 4) * 31;
        boolean inPopup = inX && y >= top && y <= bottom;
        // Entering the popup alone never starts a hover; it only keeps one that already exists.
        hovered = inButton || (hovered && inPopup);
        return hovered;
    }
}
