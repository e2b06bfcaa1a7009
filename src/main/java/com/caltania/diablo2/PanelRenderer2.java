/*
 * Builds draw commands for a skill panel into a PacketBuilder: a gold counter, a toggle button
 * and, when details are shown, a titled window with two tabs, a grid of up to 6x6 skill cells, a
 * caption and a footer button. PanelData supplies colors, text widths, item icon rectangles and
 * paths, and an optional Layout whose paintBox callbacks place frame pieces. drawItemPanel is the
 * entry point; it reads every position and flag from PanelState, relative to its origin, and
 * per-cell points from an optional SkillGrid.Snapshot. Text that could overflow is truncated or
 * ellipsized to a pixel width measured through PanelData.
 */
package com.caltania.diablo2;

import java.util.Locale;

abstract class PanelRenderer2 {
   private static void drawBoxPiece(
      PacketBuilder b, int x, int y, int frame, int srcX, int srcY, int srcW, int srcH, int dx, int dy
   ) {
      b.addItemDef(0, "data\\global\\ui\\MENU\\boxpieces", frame, srcX, srcY, srcW, srcH, x + dx, y + dy, srcW, srcH);
   }

   /**
    * Both the piece offset and its size are multiplied by scale, while the origin is not; with
    * scale 2, dx 5 and srcW 10 the piece lands at x+10 and is 20 wide.
    */
   private static void drawBoxPieceScaled(
      PacketBuilder b, int x, int scale, int y, int frame, int srcX, int srcY, int srcW, int srcH, int dx, int dy
   ) {
      b.addItemDef(0, "data\\global\\ui\\MENU\\boxpieces", frame, srcX, srcY, srcW, srcH, x + dx * scale, y + dy * scale, srcW * scale, srcH * scale);
   }

   private static int measureLabelWidth(PanelRenderer2.PanelData panel, String text) {
      return panel.measureText(0, text);
   }

   private static int measureHeaderWidth(PanelRenderer2.PanelData panel, String text) {
      return panel.measureText(0, text);
   }

   private static int measureFooterWidth(PanelRenderer2.PanelData panel, String text) {
      return panel.measureText(0, text);
   }

   /**
    * Draws only when both the size array and the image path exist; sz[2..5] form the source
    * rectangle, and the layer id is the item index plus 3.
    */
   private static void drawItemIcon(PacketBuilder b, PanelRenderer2.PanelData panel, int item, int x, int y, int w, int h) {
      int[] sz = panel.getItemSize(item);
      String path = panel.getItemImagePath(item);
      if (sz != null && path != null) {
         b.addItemDef(item + 3, "data\\global\\items\\" + path, 0, sz[2], sz[3], sz[4], sz[5], x, y, w, h);
      }
   }

   static void drawItemPanel(PacketBuilder b, PanelRenderer2.PanelData panel, SkillGrid.Snapshot snap, PanelRenderer2.PanelState ps) {
      int x = ps.originX;
      int y = ps.originY;
      // A gold amount of -1, the PanelState default, hides the counter, and it is also hidden
      // while the details window is open.
      if (ps.goldAmount >= 0L && (!ps.isVisible || !ps.showDetails)) {
         drawGoldCounter(b, panel, x + 152, y + 61, ps.ownerName, ps.goldAmount);
      }

      if (ps.isVisible) {
         // The button uses frame 7 when details are shown or the button is highlighted, and frame
         // 6 otherwise.
         int frame = (ps.showDetails || ps.isHighlighted) ? 1 : 0;
         drawInsetFrame(b, panel, x + 313, y + 447, 32, 32);
         b.addItemDef(1, "data\\global\\ui\\PANEL\\buysellbtn", 6 + frame, 0, 0, 0, 0, x + 313, y + 447, 32, 32);
         if (ps.isMarked) {
            b.addPair(x + 313, y + 447, 32, 32, 0, 1);
         }

         if (ps.showDetails) {
            // Two nested outlines, 36 and 34 pixels wide, surround the 32-pixel button to mark it
            // as active.
            b.addStats(x + 311, y + 445, 36, 36, panel.getColor(14466670));
            b.addStats(x + 312, y + 446, 34, 34, panel.getColor(14466670));
         }

         if (ps.showDetails) {
            b.addPair(x + 92, y + 70, 298, 364, panel.getColor(591879), 3);
            int selected = ps.selectedIndex;
            // A title exists only for a selected skill; a null localized name falls back to the
            // upper-cased primary text.
            String title = selected >= 0 ? SkillGrid.localizedSkillName(selected, panel.localize(SkillGrid.skillName(selected))) : null;
            if (title == null) {
               b.addText(x + 241, y + 90, 1, 4, 1, toUpper(ps.primaryText));
            } else if (panel.measureText(1, title) <= 282) {
               b.addText(x + 241, y + 90, 1, 4, 1, title);
            } else {
               b.addText(x + 241, y + 89, 0, 4, 1, SkillGrid.truncateToWidth(title, v -> measureLabelWidth(panel, v), 282));
            }

            for (int tab = 0; tab < 2; tab++) {
               boolean sel = tab == ps.selectedTab;
               // Tab 0 starts at x+130 and tab 1 at x+244, which leaves 6 pixels between the
               // 108-wide tabs; each label is centred at tx+54.
               int tx = x + 114 + 16 + tab * 114;
               int ty = y + 100;
               drawBorderedBox(b, panel, tx, ty, 108, 24, sel ? 3024406 : 1052430);
               if (!sel) {
                  b.addPair(tx, ty, 108, 24, 0, 1);
               }

               String label = tab == 0 ? ps.leftLabel : ps.rightLabel;
               b.addText(tx + 54, y + 119, 0, sel ? 4 : 5, 1, toUpper(label));
            }

            int border = panel.getColor(1447454);
            int dark = panel.getColor(3421248);
            int selectedFill = panel.getColor(14466670);

            for (int row = 0; row < 6; row++) {
               for (int col = 0; col < 6; col++) {
                  // A negative index marks an empty grid position, which is skipped entirely.
                  int idx = SkillGrid.mapCellIndex(ps.selectedTab, col, row);
                  if (idx >= 0) {
                     // Cells sit on a 30-pixel pitch with a 28-pixel inner square inset by 1; for
                     // example, column 2, row 1 gives cx = x+214 and cy = y+172.
                     int cx = x + 154 + col * 30;
                     int cy = y + 142 + row * 30;
                     b.addPair(cx + 1, cy + 1, 28, 28, border, 3);
                     b.addStats(cx + 1, cy + 1, 28, 28, idx == ps.selectedIndex ? selectedFill : dark);
                     // Without a snapshot every cell shows 0 points, so every icon gets the
                     // zero-points overlay.
                     int points = snap != null ? snap.points[idx] : 0;
                     int[] sz = panel.getItemSize(idx);
                     if (sz != null) {
                        // Icons are clamped to 28 pixels and centred in the cell; a 20x36 icon
                        // becomes 20x28 and is drawn at cx+5, cy+1.
                        int iconW = Math.min(sz[4], 28);
                        int iconH = Math.min(sz[5], 28);
                        int ix = cx + 1 + (28 - iconW) / 2;
                        int iy = cy + 1 + (28 - iconH) / 2;
                        drawItemIcon(b, panel, idx, ix, iy, iconW, iconH);
                        if (points == 0) {
                           b.addPair(ix, iy, iconW, iconH, 0, 2);
                        }
                     } else {
                        // A cell with no icon size shows the skill name in place of the image.
                        b.addText(cx + 15, cy + 22, 0, points > 0 ? 0 : 5, 1, SkillGrid.skillName(idx));
                     }

                     b.addText(cx + 26, cy + 29, 0, points > 0 ? 0 : 5, 2, Integer.toString(points));
                  }
               }
            }

            b.addText(x + 241, y + 343, 0, 5, 1, SkillGrid.truncateToWidth(ps.titleText, v -> measureHeaderWidth(panel, v), 282));
            if (ps.description != null) {
               String descText = ps.description;
               String fitted = SkillGrid.truncateToWidth(descText, v -> measureFooterWidth(panel, v), 266);
               // The pill is the fitted text width plus 16 and is centred on x+241; text 100
               // pixels wide gives pillW 116 and pillX x+183.
               int pillW = panel.measureText(0, fitted) + 16;
               int pillX = x + 241 - pillW / 2;
               int pillY = y + 346;
               drawBorderedBox(b, panel, pillX, pillY, pillW, 20, 3024406);
               b.addText(x + 241, y + 363, 0, 4, 1, fitted);
            }

            // Only a compact panel with kindCode -5 uses button frame 1, and that case also moves
            // the footer label one pixel right and down.
            int btnOffset = (!ps.isCompact || ps.kindCode != -5) ? 0 : 1;
            b.addItemDef(2, "data\\global\\ui\\FrontEnd\\MediumButtonBlank", btnOffset, 0, 0, 0, 0, x + 177, y + 383, 128, 35);
            drawCenteredText(b, panel, ps.footerText, x + 60 + 181 + btnOffset, y + 303 + 97 + btnOffset, 96);
            if (ps.hoverIndex >= 0) {
               // cellPosition returns an offset from the origin; the 114x28 box drawn there holds
               // three labels placed 38 pixels apart, starting at ox+19.
               int[] xy = SkillGrid.cellPosition(ps.hoverIndex);
               int ox = x + xy[0];
               int oy = y + xy[1];
               drawBorderedBox(b, panel, ox, oy, 114, 28, 657930);
               String[] counts = new String[]{"1", "3", toUpper(ps.subtitle)};

               for (int i = 0; i < counts.length; i++) {
                  // the middle entry is dimmed until the hovered cell has at least 3 points
                  boolean faded = i == 1 && (snap == null || snap.points[ps.hoverIndex] < 3);
                  b.addText(ox + 19 + i * 38, oy + 22, 1, faded ? 5 : 4, 1, counts[i]);
               }
            }
         }
      }
   }

   /**
    * The width is measured on the upper-cased text in font 9; a null panel or text counts as not
    * wider.
    */
   static boolean isTextWider(PanelRenderer2.PanelData panel, String text, int maxWidth) {
      return panel == null || text == null ? false : panel.measureText(9, toUpper(text)) > maxWidth;
   }

   /**
    * Without a canvas the fill covers the whole rectangle; with one, the fill is inset by 1 pixel
    * and paintBox draws the frame pieces around it.
    */
   static void drawBorderedBox(PacketBuilder b, PanelRenderer2.PanelData panel, int x, int y, int w, int h, int fillColor) {
      Layout bx = panel.canvas();
      if (bx == null) {
         b.addPair(x, y, w, h, panel.getColor(fillColor), 3);
      } else {
         b.addPair(x + 1, y + 1, w - 2, h - 2, panel.getColor(fillColor), 3);
         bx.paintBox(w, h, (frame, srcX, srcY, srcW, srcH, dx, dy) -> drawBoxPiece(b, x, y, frame, srcX, srcY, srcW, srcH, dx, dy));
      }
   }

   /**
    * The button is 96 pixels wide: an 8-pixel left cap, five 16-pixel middle slices taken from
    * source x 8, and an 8-pixel right cap at x+88; the pressed frame also shifts the label by 1
    * pixel.
    */
   static void drawButtonWithLabel(PacketBuilder b, PanelRenderer2.PanelData panel, String text, int x, int y, boolean down, int color) {
      b.addItemDef(1, "data\\global\\ui\\PANEL\\buysellbtn", down ? 1 : 0, 0, 0, 8, 32, x, y, 8, 32);

      for (int seg = 0; seg < 5; seg++) {
         b.addItemDef(1, "data\\global\\ui\\PANEL\\buysellbtn", down ? 1 : 0, 8, 0, 16, 32, x + 8 + seg * 16, y, 16, 32);
      }

      b.addItemDef(1, "data\\global\\ui\\PANEL\\buysellbtn", down ? 1 : 0, 24, 0, 8, 32, x + 88, y, 8, 32);
      drawFittedText(b, panel, text, x + 48 + (down ? 1 : 0), y + 16 + (down ? 1 : 0), 88, color);
   }

   /**
    * The target size is divided by scale and rounded to get base units, and the pieces are then
    * scaled back up; w 101 at scale 2 gives base 51, which paints 102 pixels.
    */
   static void drawScaledLayer(PacketBuilder b, Layout bx, int x, int y, int w, int h, int scale) {
      if (bx != null) {
         float sc = scale;
         int baseW = Math.round(w / sc);
         int baseH = Math.round(h / sc);
         bx.paintBox(baseW, baseH, (frame, srcX, srcY, srcW, srcH, dx, dy) -> drawBoxPieceScaled(b, x, scale, y, frame, srcX, srcY, srcW, srcH, dx, dy));
      }
   }

   static void drawGoldCounter(PacketBuilder b, PanelRenderer2.PanelData panel, int x, int y, String label, long gold) {
      b.addItemDef(91, "data\\global\\ui\\PANEL\\TradeStash", 0, 72, 22, 179, 20, x, y, 179, 20);
      b.addItemDef(92, "data\\global\\ui\\Panel\\goldcoinbtn", 0, 0, 0, 0, 0, x + 3, y, 20, 18);
      String goldText = Long.toString(gold);
      int textX = x + 174;
      int textY = y + 18;
      b.addText(textX, textY, 1, 0, 2, goldText);
      if (label != null) {
         int labelX = x + 27;
         // The label has the space between x+27 and 4 pixels before the right-aligned gold text;
         // with gold text 40 pixels wide, 103 pixels are left, and a label that is too long is
         // dropped rather than truncated.
         int available = textX - labelX - 4 - panel.measureText(1, goldText);
         if (panel.measureText(1, label) <= available) {
            b.addText(labelX, textY, 1, 4, 0, label);
         }
      }
   }

   static void drawInsetFrame(PacketBuilder b, PanelRenderer2.PanelData panel, int x, int y, int w, int h) {
      int light = panel.getColor(11312228);
      int shadow = panel.getColor(12105912);
      int dark = panel.getColor(263172);
      // A light fill 1 pixel larger than the area is drawn first, then 1-pixel lines: shadow along
      // the top and right edges, dark along the bottom and left edges.
      b.addStats(x - 1, y - 1, w + 2, h + 2, light);
      b.addPair(x - 2, y - 2, w + 4, 1, shadow, 3);
      b.addPair(x + w + 1, y - 1, 1, h + 3, shadow, 3);
      b.addPair(x - 2, y + h + 1, w + 3, 1, dark, 3);
      b.addPair(x - 2, y - 1, 1, h + 2, dark, 3);
   }

   static void drawCenteredText(PacketBuilder b, PanelRenderer2.PanelData panel, String text, int centerX, int y, int maxWidth) {
      drawFittedText(b, panel, text, centerX, y, maxWidth, 5);
   }

   static void drawFittedText(PacketBuilder b, PanelRenderer2.PanelData panel, String text, int centerX, int y, int maxWidth, int color) {
      if (text != null) {
         // Text that is too wide upper-cased in font 9 falls back to font 0 in its original case,
         // drawn one pixel lower, and is still ellipsized to maxWidth.
         boolean big = isTextWider(panel, text, maxWidth);
         int font = big ? 0 : 9;
         b.addText(centerX, y + 2 + (big ? 7 : 6), font, color, 1, InputBox.ellipsizeEnd(panel, font, big ? text : toUpper(text), maxWidth));
      }
   }

   private static String toUpper(String s) {
      // Locale.ROOT keeps the mapping independent of the device language.
      return s == null ? null : s.toUpperCase(Locale.ROOT);
   }

   interface PanelData {
      int getColor(int rgb);

      int measureText(int font, String text);

      int[] getItemSize(int item);

      String getItemImagePath(int item);

      Layout canvas();

      int getMaxRows();

      String localize(String key);
   }

   /**
    * The defaults hide the gold counter (-1), mean no selection or hover (index -1) and show the
    * panel.
    */
   static final class PanelState {
      int originX;
      int originY;
      long goldAmount = -1L;
      boolean showDetails;
      boolean isHighlighted;
      boolean isCompact;
      String ownerName;
      String primaryText;
      String leftLabel;
      String rightLabel;
      String titleText;
      String footerText;
      String subtitle;
      String description;
      boolean isMarked;
      int selectedTab = 0;
      int selectedIndex = -1;
      int hoverIndex = -1;
      int kindCode = -1;
      boolean isVisible = true;
   }
}
