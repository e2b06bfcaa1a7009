/*
 * Builds draw commands for an overlay on open game panels, drawing a header label, a 32x32 cell
 * for each target that currently has bounds, and a tooltip for the selected target. The selection
 * is set by handleClick or pickTarget and read through currentTarget, which drops it once expired.
 * buildPanel writes the tooltip rectangle into outBounds in panel-local coordinates, and
 * handleClick takes that array back to tell a click on the tooltip from a click on a cell.
 * targetBounds supplies all cell positions from the PanelState flags, in an 800x600 space.
 */
package com.caltania.diablo2;

final class HoverPanel {
    enum PanelTarget { SHOP, MERC, STASH, CUBE, INVENTORY }

    /**
     * Plain flag holder filled by the caller; anyOpen looks only at the five open flags, not at
     * locked or full.
     */
    static final class PanelState {
        boolean stashOpen;
        boolean cubeOpen;
        boolean inventoryOpen;
        boolean shopOpen;
        boolean mercOpen;
        boolean stashLocked;
        boolean stashFull;
        boolean cubeFull;

        boolean anyOpen() {
            return stashOpen || cubeOpen || inventoryOpen || shopOpen || mercOpen;
        }
    }

    interface TargetFilter {
        boolean isBlocked(PanelTarget t);
    }

    interface LabelProvider {
        String labelFor(PanelTarget target, boolean isFull, boolean dragging);
    }

    /**
     * Selected target, or null; activeSince holds the time it was chosen and is reset on every new
     * selection.
     */
    private PanelTarget activeTarget;
    private long activeSince;

    void reset() {
        this.activeTarget = null;
    }

    /**
     * Returns null when no panel is open, the display has no size, or nothing was drawn;
     * outBounds, when given, needs four slots, and index 2 is zeroed first so a width of 0 means
     * no tooltip.
     */
    PacketBuilder buildPanel(
            final PanelRenderer2.PanelData panelRenderer,
            final PanelState state,
            final LabelProvider labelProvider,
            final int displayWidth,
            final int displayHeight,
            final long now,
            final int[] outBounds
    ) {
        if (outBounds != null) {
            outBounds[2] = 0;
        }
        if (!state.anyOpen() || displayWidth <= 0 || displayHeight <= 0) {
            return null;
        }
        // Panel coordinates are laid out for 800x600 and centred on the display.
        int offsetX = Math.round((displayWidth - 800) / 2.0f), offsetY = Math.round((displayHeight - 600) / 2.0f);
        PacketBuilder builder = new PacketBuilder();
        // Only one header label block is drawn, and the merc check comes first.
        if (state.mercOpen) {
            PanelTarget panelTarget = PanelTarget.SHOP;
            String labelText;
            labelText = labelProvider.labelFor(panelTarget, state.cubeFull, false);
            drawLabels(builder, splitLabels(labelText), offsetX + 388, offsetY + 105);
        } else if (state.shopOpen) {
            PanelTarget panelTarget = PanelTarget.MERC;
            String labelText;
            labelText = labelProvider.labelFor(panelTarget, state.cubeFull, false);
            drawLabels(builder, splitLabels(labelText), offsetX + 344, offsetY + 460);
        }
        PanelTarget[] panelTargets = PanelTarget.values();
        // SHOP and MERC never get bounds from targetBounds, so at most three cells are drawn, each
        // with a frame, a button image and a centred "?".
        for (PanelTarget target : panelTargets) {
            int[] bounds = targetBounds(target, state);
            if (bounds != null) {
                PanelRenderer2.drawInsetFrame(builder, panelRenderer, offsetX + bounds[0], offsetY + bounds[1], 32, 32);
                builder.addItemDef(1, "data\\global\\ui\\PANEL\\buysellbtn", 0, 0, 0, 0, 0, offsetX + bounds[0], offsetY + bounds[1], 32, 32);
                PanelRenderer2.drawCenteredText(builder, panelRenderer, "?", bounds[0] + offsetX + 16, bounds[1] + offsetY + 16, 24);
            }
        }
        int[] tooltipBounds = null;
        // currentTarget may clear an expired selection here as a side effect.
        PanelTarget target2 = currentTarget(now);
        if (target2 != null) {
            tooltipBounds = targetBounds(target2, state);
        }
        if (tooltipBounds != null) {
            PanelTarget target = target2;
            String[] tooltipLines = splitLabels(labelProvider.labelFor(target, state.cubeFull, state.cubeOpen));
            int bgWidth = 0;
            for (String line : tooltipLines) {
                bgWidth = Math.max(bgWidth, panelRenderer.measureText(0, line));
            }
            // Width is the widest line plus 10 px padding, and height is 12 px per line plus 8.
            bgWidth += 10;
            // The box is right-aligned to the cell's right edge and clamped at local x 0: cell x
            // 42 with width 100 gives max(0, 74 - 100) = 0.
            int bgHeight = tooltipLines.length * 12 + 8, maxLocalX = Math.max(0, tooltipBounds[0] + 32 - bgWidth);
            // The box sits 4 px above the cell's top edge.
            int localY = tooltipBounds[1] - 4 - bgHeight;
            int absX = maxLocalX + offsetX, absY = localY + offsetY;
            builder.addPair(absX, absY, bgWidth, bgHeight, panelRenderer.getColor(0), 2);
            int textY = localY + 16;
            for (String line : tooltipLines) {
                int textX = bgWidth / 2 + absX;
                int absTextY = textY + offsetY;
                builder.addText(textX, absTextY, 0, 0, 1, line);
                textY += 12;
            }
            // Stored without the display offset, so handleClick must be given mouse coordinates in
            // the same 800x600 panel space.
            if (outBounds != null) {
                outBounds[0] = maxLocalX;
                outBounds[1] = localY;
                outBounds[2] = bgWidth;
                outBounds[3] = bgHeight;
            }
        }
        if (builder.isEmpty()) {
            return null;
        }
        return builder;
    }

    // The selected target expires 10 seconds after it was chosen.
    PanelTarget currentTarget(final long now) {
        if (activeTarget != null && now - activeSince >= 10000L) {
            activeTarget = null;
        }
        return activeTarget;
    }

    /**
     * Returns true when the click is used: inside the tooltip rectangle it clears the selection;
     * within 4 px around a cell it toggles that target, clearing it if already selected, otherwise
     * selecting it and restarting its timer.
     */
    boolean handleClick(
            final float mouseX,
            final float mouseY,
            final PanelState state,
            final long now,
            final int[] bounds
    ) {
        PanelTarget target = currentTarget(now);
        // bounds is the x, y, width, height array filled by buildPanel; with no live selection the
        // tooltip test is skipped.
        if (target != null && bounds != null && mouseX >= bounds[0] && mouseX < bounds[0] + bounds[2] && mouseY >= bounds[1] && mouseY < bounds[1] + bounds[3]) {
            activeTarget = null;
            return true;
        }
        for (PanelTarget panelTarget2 : PanelTarget.values()) {
            int[] cellBounds = targetBounds(panelTarget2, state);
            // The hit area is 40x40, four pixels larger than the 32x32 cell on each side.
            if (cellBounds != null && mouseX >= cellBounds[0] - 4 && mouseX < cellBounds[0] + 32 + 4 && mouseY >= cellBounds[1] - 4 && mouseY < cellBounds[1] + 32 + 4) {
                if (target == panelTarget2) {
                    activeTarget = null;
                } else {
                    activeTarget = panelTarget2;
                    activeSince = now;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the first of STASH, CUBE, INVENTORY that has bounds and is not blocked, only when
     * nothing is selected; a selection still in force makes it return null.
     */
    PanelTarget pickTarget(
            final PanelState state,
            final TargetFilter excluded,
            final long now
            ) {
        PanelTarget target = currentTarget(now);
        // A selection whose target lost its bounds in this state is dropped, so a new one can be
        // picked.
        if (target != null && targetBounds(target, state) == null) {
            activeTarget = null;
        }
        if (activeTarget != null) {
            return null;
        }
        PanelTarget[] panelTarget = {PanelTarget.STASH, PanelTarget.CUBE, PanelTarget.INVENTORY};
        for (PanelTarget panelTarget2 : panelTarget) {
            if (targetBounds(panelTarget2, state) != null && !excluded.isBlocked(panelTarget2)) {
                activeTarget = panelTarget2;
                activeSince = now;
                return panelTarget2;
            }
        }
        return null;
    }

    /**
     * Returns the cell's top-left x and y in 800x600 space, or null when the state hides it; the
     * STASH x moves from 316 to 42 when stashFull is set.
     */
    static int[] targetBounds(
            final PanelTarget target,
            final PanelState panelState
    ) {
        switch (target) {
            case STASH:
                if (!panelState.cubeOpen || panelState.stashLocked) {
                    return null;
                }
                int stashX = panelState.stashFull ? 42 : 316;
                return new int[]{stashX, 446};
            case CUBE:
                if (!panelState.inventoryOpen) {
                    return null;
                }
                return new int[]{355, 406};
            case INVENTORY:
                if (!panelState.stashOpen || panelState.mercOpen) {
                    return null;
                }
                return new int[]{726, 446};
            default:
                return null;
        }
    }

    /**
     * Each label line is drawn 13 px below the previous one, starting at y.
     */
    private static void drawLabels(
            final PacketBuilder builder,
            final String[] labels,
            final int x,
            int y
    ) {
        for (String text : labels) {
            builder.addText(x, y, 0, 4, 2, text);
            y += 13;
        }
    }

    /**
     * Null or empty text gives no lines; String.split also drops trailing empty pieces, so "a|b|"
     * gives two lines.
     */
    static String[] splitLabels(final String text) {
        if (text == null || text.isEmpty()) {
            return new String[0];
        }
        return text.split("\\|");
    }

    static boolean anyOf(final boolean a, final boolean b, final boolean c) {
        return a || b || c;
    }
}
