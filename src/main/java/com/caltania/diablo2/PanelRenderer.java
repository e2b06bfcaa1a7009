/*
 * Draws a bottom control panel into a PacketBuilder from a PanelState, in up to three parts, each
 * with its own flags: a labelled 124x33 box, a row of item texts, and a menu button. When the skin
 * has alternate art, boxes are built from sprite tiles by drawTiledGrid. It maps each target pixel
 * to a source column and row with tileIndices, then merges runs of adjacent pixels into single
 * draws. Otherwise boxes are delegated to PanelRenderer2.drawBorderedBox. TileGrid holds the three
 * static source layouts, and PanelSkin supplies text measurement, colours and button frame
 * rectangles.
 */
package com.caltania.diablo2;

import java.util.function.ToIntFunction;

abstract class PanelRenderer {
    /**
     * All 124 columns use source frame 3 at x 0..123, with 6 rows starting at 9. This matches the
     * panel width exactly, so with slice radius 0 drawTiledGrid emits the whole strip as a single
     * 124x6 draw.
     */
    static final TileGrid HEADER_TILES = TileGrid.createGrid(3, 0, 9, 124, 6);
    /**
     * 33 columns of frame 1 at x 40..72 and 33 rows from 15. The rows map one to one onto the
     * 33-pixel panel height, while the 124-pixel width repeats the middle 25 columns.
     */
    static final TileGrid FOOTER_TILES = TileGrid.createGrid(1, 40, 15, 33, 33);
    static final TileGrid BUTTON_TILES = createDefaultGrid();

    /**
     * 40 columns: indices 0..35 use frame 1 at x 89..124, and indices 36..39 use frame 2 at x
     * 80..83, with 6 rows from 14. The change of frame at index 36 always ends a merged run in
     * drawTiledGrid.
     */
    private static TileGrid createDefaultGrid() {
        int[] columnFrames = new int[40];
        int[] columnOffsets = new int[40];
        int[] rowFrames = new int[6];
        for (int i = 0; i < 40; i++) {
            columnFrames[i] = i < 36 ? 1 : 2;
            columnOffsets[i] = i < 36 ? i + 89 : i + 44;
        }
        for (int i = 0; i < 6; i++) {
            rowFrames[i] = i + 14;
        }
        return new TileGrid(columnFrames, columnOffsets, rowFrames);
    }

    static void drawPanel(PacketBuilder packet, PanelSkin skin, int screenWidth, int screenHeight, PanelState state) {
        packet.setVersion(1);
        int centerX = Math.round(screenWidth / 2.0f);
        if (state.enabled) {
            // The box spans from 146 to 22 pixels left of centre, giving 124 wide, and from 39 to
            // 6 pixels above the bottom, giving 33 high.
            int leftX = centerX - 146;
            int rightX = centerX - 22;
            int topEdge = screenHeight - 39;
            int bottomEdge = screenHeight - 6;
            if (skin.hasAltArt()) {
                drawTiledGrid(packet, HEADER_TILES, 0, leftX, topEdge - 6, rightX - leftX, 6, -1);
                drawTiledGrid(packet, FOOTER_TILES, 4, leftX, topEdge, rightX - leftX, bottomEdge - topEdge, skin.getColor(0));
            } else {
                PanelRenderer2.drawBorderedBox(packet, skin, leftX, topEdge, rightX - leftX, bottomEdge - topEdge, 0);
            }
            // After a 4-pixel inset the 2x2 cells are (124-8)/2 = 58 wide and (33-8)/2 = 12.5
            // high. Label i goes to column i%2 and row i/2 and is centred in its cell.
            float cellWidth = (rightX - leftX - 8.0f) / 2.0f;
            float cellHeight = (bottomEdge - topEdge - 8.0f) / 2.0f;
            for (int i = 0; i < 4; i++) {
                String text = state.labels[i];
                if (text != null && !text.isEmpty()) {
                    int cx = Math.round((leftX + 4.0f) + (i % 2) * cellWidth + cellWidth / 2.0f);
                    int cy = Math.round((topEdge + 4.0f) + (i / 2) * cellHeight + cellHeight / 2.0f);
                    int availableWidth = Math.round(cellWidth - 4.0f);
                    int textColor = state.labelEnabled[i] ? 0 : 4;
                    // The limit is 58-4 = 54 pixels measured in font 0. Longer labels are
                    // shortened using textWidth and drawn 2 pixels higher in style 6.
                    if (skin.measureText(0, text) <= availableWidth) {
                        packet.addText(cx, cy + 7, 0, textColor, 1, text);
                    } else {
                        packet.addText(cx, cy + 5, 6, textColor, 1, SkillGrid.truncateToWidth(text, (ToIntFunction<String>) s -> textWidth(skin, s), availableWidth));
                    }
                }
            }
        }
        if (state.showTitle && state.showItems) {
            // The start value of 10 covers 5 pixels of padding on each side, and items are
            // separated by 8. For example, widths 30 and 40 give 10+70+8 = 88.
            int totalWidth = 10;
            int itemCount = 0;
            for (String item : state.items) {
                if (item != null && !item.isEmpty()) {
                    totalWidth += skin.measureText(0, item);
                    itemCount++;
                }
            }
            // If every item is null or empty, neither the box nor any text is drawn.
            if (itemCount > 0) {
                int boxWidth = totalWidth + (itemCount - 1) * 8;
                float[] rect = HudLayout.rowRect(screenWidth, screenHeight, boxWidth, state.centered);
                int boxX = Math.round(rect[0]);
                int boxY = Math.round(rect[1]);
                int boxHeight = Math.round(rect[3] - rect[1]);
                if (skin.hasAltArt()) {
                    drawTiledGrid(packet, BUTTON_TILES, 2, boxX, boxY, boxWidth, boxHeight, skin.getColor(0));
                } else {
                    PanelRenderer2.drawBorderedBox(packet, skin, boxX, boxY, boxWidth, boxHeight, 0);
                }
                int textX = boxX + 5;
                int textY = boxY + boxHeight / 2 + 7;
                // itemEnabled is read at the same index as items, so it must be at least as long.
                for (int i = 0; i < state.items.length; i++) {
                    String item = state.items[i];
                    if (item != null && !item.isEmpty()) {
                        packet.addText(textX, textY, 0, state.itemEnabled[i] ? 0 : 4, 0, item);
                        textX += skin.measureText(0, item) + 8;
                    }
                }
            }
        }
        if (state.showButton) {
            // Frame 2 is used while the item row is shown, otherwise frame 0. Indices 2..5 of the
            // frame rect give the source position and size, and the button is centred in
            // HudLayout.topRect. A null rect skips the button.
            int buttonFrame = state.showItems ? 2 : 0;
            int[] frameRect = skin.getFrameRect(buttonFrame);
            float[] button = HudLayout.topRect(screenWidth, screenHeight);
            if (frameRect != null) {
                int buttonX = Math.round((button[0] + button[2]) / 2.0f - frameRect[4] / 2.0f);
                int buttonY = Math.round((button[1] + button[3]) / 2.0f - frameRect[5] / 2.0f);
                packet.addItemDef(83, "data\\global\\ui\\PANEL\\menubutton", buttonFrame,
                        frameRect[2], frameRect[3], frameRect[4], frameRect[5],
                        buttonX, buttonY, frameRect[4], frameRect[5]);
            }
        }
    }

    /**
     * Uses font 6, the same style the truncated label is drawn with.
     */
    private static int textWidth(PanelSkin skin, String text) {
        return skin.measureText(6, text);
    }

    /** 边框图块 9 宫格绘制。 */
    static void drawTiledGrid(PacketBuilder packet, TileGrid tiles, int sliceRadius, int x, int y, int width, int height, int fillColor) {
        // Each target pixel column is mapped through tileIndices over the columnOffsets length,
        // and each pixel row over the rowFrames length. Runs are then emitted as one addItemDef
        // each, with the same run size used for source and destination.
        int frameCount = tiles.columnOffsets.length;
        int offsetCount = tiles.rowFrames.length;
        int[] columnFrames = tileIndices(frameCount, sliceRadius, width);
        int[] columnOffsets = tileIndices(offsetCount, sliceRadius, height);
        // The centre is filled with one solid rectangle only when radius, colour and size allow
        // it. Middle cells are skipped below whenever the radius is positive, so with a negative
        // fillColor the centre stays empty.
        if (sliceRadius > 0 && fillColor >= 0 && width > sliceRadius * 2 && height > sliceRadius * 2) {
            packet.addPair(x + sliceRadius, y + sliceRadius, width - sliceRadius * 2, height - sliceRadius * 2, fillColor, 3);
        }
        int currentHeight = 0;
        while (currentHeight < height) {
            int drawHeight;
            // Extends the row run while the source rows stay consecutive and the row stays on the
            // same side of the edge/middle boundary.
            for (drawHeight = currentHeight + 1; drawHeight < height
                    && tiles.rowFrames[columnOffsets[drawHeight]] == tiles.rowFrames[columnOffsets[drawHeight - 1]] + 1
                    && isInsideMiddle(drawHeight, sliceRadius, height) == isInsideMiddle(currentHeight, sliceRadius, height); drawHeight++) {
            }
            int segmentY = currentHeight;
            int currentWidth = 0;
            while (currentWidth < width) {
                int drawRatio;
                // A column run needs the same frame as its start, consecutive source x offsets and
                // an unchanged edge/middle side, so edge and tiled-middle pixels are never merged.
                for (drawRatio = currentWidth + 1; drawRatio < width
                        && tiles.columnFrames[columnFrames[drawRatio]] == tiles.columnFrames[columnFrames[currentWidth]]
                        && tiles.columnOffsets[columnFrames[drawRatio]] == tiles.columnOffsets[columnFrames[drawRatio - 1]] + 1
                        && isInsideMiddle(drawRatio, sliceRadius, width) == isInsideMiddle(currentWidth, sliceRadius, width); drawRatio++) {
                }
                if (sliceRadius <= 0 || !isInsideMiddle(segmentY, sliceRadius, height) || !isInsideMiddle(currentWidth, sliceRadius, width)) {
                    packet.addItemDef(82, "data\\global\\ui\\PANEL\\800ctrlpnl7", tiles.columnFrames[columnFrames[currentWidth]], tiles.columnOffsets[columnFrames[currentWidth]],
                            tiles.rowFrames[columnOffsets[segmentY]], drawRatio - currentWidth, drawHeight - segmentY, x + currentWidth, y + segmentY, drawRatio - currentWidth, drawHeight - segmentY);
                }
                currentWidth = drawRatio;
            }
            currentHeight = drawHeight;
        }
    }

    static int[] tileIndices(int frameCount, int sliceRadius, int targetSize) {
        // The first sliceRadius indices map to themselves and the last sliceRadius indices map to
        // the source's last ones. The middle cycles through maxSize source indices. For example,
        // frameCount 33, radius 4, target 124 gives maxSize 25: column 29 maps to 25%25+4 = 4, and
        // column 121 maps to 33-3 = 30.
        int maxSize = Math.max(1, frameCount - sliceRadius * 2);
        int[] x = new int[targetSize];
        for (int column = 0; column < targetSize; column++) {
            x[column] = column < sliceRadius ? column
                    : column >= targetSize - sliceRadius ? frameCount - (targetSize - column)
                    : (column - sliceRadius) % maxSize + sliceRadius;
        }
        return x;
    }

    /**
     * True for indices in [sliceRadius, targetSize - sliceRadius). With radius 0 this covers every
     * index.
     */
    private static boolean isInsideMiddle(int index, int sliceRadius, int targetSize) {
        return index >= sliceRadius && index < targetSize - sliceRadius;
    }

    /**
     * Parallel arrays of the source frame and x offset per column, and a source row per row. The
     * arrays are shared by reference, not copied.
     */
    static final class TileGrid {
        final int[] columnFrames;
        final int[] columnOffsets;
        final int[] rowFrames;

        TileGrid(int[] columnFrames, int[] columnOffsets, int[] rowFrames) {
            this.columnFrames = columnFrames;
            this.columnOffsets = columnOffsets;
            this.rowFrames = rowFrames;
        }

        static TileGrid createGrid(int columnFrameValue, int columnStartOffset, int rowStartFrame, int columnCount, int rowCount) {
            int[] columnFrames = new int[columnCount];
            int[] columnOffsets = new int[columnCount];
            int[] rowFrames = new int[rowCount];
            for (int i = 0; i < columnCount; i++) {
                columnFrames[i] = columnFrameValue;
                columnOffsets[i] = columnStartOffset + i;
            }
            for (int i = 0; i < rowCount; i++) {
                rowFrames[i] = rowStartFrame + i;
            }
            return new TileGrid(columnFrames, columnOffsets, rowFrames);
        }
    }

    /**
     * labels and labelEnabled are fixed at four entries, one per 2x2 cell. items and itemEnabled
     * are replaced as a matching pair.
     */
    static final class PanelState {
        boolean enabled;
        boolean showTitle;
        boolean showButton;
        boolean showItems;
        boolean centered;
        final String[] labels = new String[4];
        final boolean[] labelEnabled = new boolean[4];
        String[] items = new String[0];
        boolean[] itemEnabled = new boolean[0];
    }

    /**
     * hasAltArt selects tiled art over bordered boxes. getFrameRect may return null, which
     * suppresses the button.
     */
    interface PanelSkin extends PanelRenderer2.PanelData {
        boolean hasAltArt();

        int[] getFrameRect(int frameIndex);
    }
}
