/*
 * Computes, for one screen size, the positions and sizes of a menu panel, a list of rows and a
 * stack of button slots, all as multiples of one unit scale fitted to a 1480x1000 design in
 * landscape or 900x1321 in portrait. The constructor fills every final field once; slotX, columnX,
 * fitTextScale and layoutText derive further values from them. The static placeMain and
 * placeButton work apart from this, placing fixed 96x32 rectangles relative to an 800x600 panel
 * centred on the screen.
 */
package com.caltania.diablo2;

import java.util.Collections;
import java.util.List;

final class PanelLayout {
   final int screenWidth;
   final int screenHeight;
   final boolean wide;
   final float scale;
   final float canvasScale;
   final int bgHeight;
   final float panelTop;
   final float panelBottom;
   final float buttonWidth;
   final float buttonHeight;
   final float slotGapFirst;
   final float slotGap;
   final float summaryY;
   final float backHintY;
   final float rowHeight;
   final float itemHeight;
   final float imageScale;
   final float lineSpacing;
   final float unitScale;
   final float summaryScale;
   final float backHintScale;
   final float sideWidth;
   final float centerX;
   final float scrollX;
   final float panelLeft;
   final float panelRight;
   final float left;
   final float right;
   final float rowLeft;
   final float rowRight;
   final float sideMargin;
   final float bannerTop;
   final float top;
   final float bottom;
   final float columnStart;
   final float columnAlt;
   final float slotBaseX;
   final float textInset;
   final float bannerX;
   final float iconCenterX;
   final float textLeft;
   final float rightX;
   final float dividerY;
   final float scrollbarX;

   PanelLayout(int w, int h) {
      this.screenWidth = w;
      this.screenHeight = h;
      // Landscape layout needs the width to be at least 1.25 times the height; 1600x1280 just
      // qualifies.
      this.wide = w >= h * 1.25F;
      // One unit is the smaller of the two fits. For 1920x1080 it is min(1.08, 1.297) = 1.08; for
      // 1080x1920 it is min(1.2, 1.453) = 1.2.
      this.scale = this.wide ? Math.min(h / 1000.0F, w / 1480.0F) : Math.min(w / 900.0F, h / 1321.0F);
      this.canvasScale = this.scale * 1.95F;
      // The screen height in canvas units, rounded up plus one so the background always reaches
      // the bottom edge. For h 1080 at unit 1.08, canvasScale is 2.106, giving 513 + 1 = 514.
      this.bgHeight = (int)Math.ceil(h / this.canvasScale) + 1;
      this.panelTop = this.scale * 450.0F;
      this.panelBottom = this.scale * 522.0F;
      this.buttonWidth = this.scale * 598.4F;
      this.buttonHeight = this.scale * 77.0F;
      this.slotGapFirst = this.scale * 22.0F;
      this.slotGap = this.scale * 10.0F;
      this.summaryY = h - this.scale * 34.0F;
      this.backHintY = this.summaryY - this.scale * 40.0F;
      this.rowHeight = this.scale * 214.0F;
      this.itemHeight = this.scale * 200.0F;
      this.imageScale = this.scale * 2.0F;
      this.lineSpacing = this.scale * 2.4F;
      this.unitScale = this.scale * 1.0F;
      this.summaryScale = this.unitScale * 1.728F;
      this.backHintScale = this.unitScale * 1.5120001F;
      if (this.wide) {
         // The side area is 42% of the width, clamped to between 780 and 900 units. At 1920 wide
         // and unit 1.08 that is max(842.4, min(806.4, 972)) = 842.4 pixels.
         this.sideWidth = Math.max(this.scale * 780.0F, Math.min(w * 0.42F, this.scale * 900.0F));
         this.centerX = this.sideWidth / 2.0F;
         // Shifts the 800-wide canvas so that its middle, x 400, lands on centerX.
         this.scrollX = 400.0F - this.centerX / this.canvasScale;
         this.panelLeft = this.centerX - this.scale * 360.0F;
         this.panelRight = this.centerX + this.scale * 360.0F;
         this.left = this.sideWidth;
         this.right = w;
         // Rows are at most 808 units wide, centred in the space right of the side area and moved
         // 10 units to the right.
         float inner = Math.min(this.scale * 808.0F, w - this.sideWidth - this.scale * 70.0F);
         float extra = w - this.sideWidth - this.scale * 50.0F;
         this.rowLeft = this.sideWidth + extra / 2.0F - inner / 2.0F + this.scale * 10.0F;
         this.rowRight = this.rowLeft + inner;
         this.sideMargin = this.sideWidth;
         this.bannerTop = this.scale * 44.0F;
         this.top = this.scale * 96.0F;
         this.bottom = h - this.scale * 62.0F;
         this.columnStart = this.bottom + this.scale * 6.0F;
         this.columnAlt = -1.0F;
         this.slotBaseX = this.scale * 552.0F;
         this.textInset = this.scale * 8.0F;
      } else {
         // In portrait the content is one column 900 units wide, centred, with the panel and rows
         // inset from its edges.
         this.sideWidth = w;
         this.centerX = w / 2.0F;
         this.left = (w - this.scale * 900.0F) / 2.0F;
         this.right = this.left + this.scale * 900.0F;
         // Centres the 800-wide canvas on the screen width.
         this.scrollX = (800.0F - w / this.canvasScale) / 2.0F;
         this.panelLeft = this.left + this.scale * 30.0F;
         this.panelRight = this.right - this.scale * 30.0F;
         this.rowLeft = this.left + this.scale * 30.0F;
         this.rowRight = this.right - this.scale * 62.0F;
         this.sideMargin = 0.0F;
         this.bannerTop = this.scale * 532.0F;
         this.top = this.scale * 574.0F;
         // The second inner term is 478 units, so the 533-unit reserve decides. bottom is
         // never less than 214 units below top.
         this.bottom = Math.max(this.top + this.scale * 214.0F, h - Math.max(this.scale * 533.0F, this.scale * 58.0F + this.buttonHeight * 4.0F + this.slotGapFirst + this.slotGap * 2.0F + this.scale * 70.0F));
         this.columnStart = this.bottom + this.scale * 8.0F;
         this.columnAlt = this.bottom + this.scale * 40.0F;
         // In portrait the column and slot positions are measured from bottom; in landscape they
         // are fixed offsets.
         this.slotBaseX = this.bottom + this.scale * 58.0F;
         this.textInset = this.panelBottom + this.scale * 3.0F;
      }

      // In landscape the banner centre is the middle of the row area; in portrait it is the middle
      // of the screen.
      float textTop = this.wide ? this.rowLeft + this.rowRight : w;
      textTop /= 2.0F;
      this.bannerX = textTop;
      this.iconCenterX = this.rowLeft + this.scale * 75.0F;
      this.textLeft = this.rowLeft + this.scale * 170.0F;
      this.rightX = this.rowRight - this.scale * 20.0F;
      this.dividerY = this.top - this.scale * 3.0F;
      this.scrollbarX = this.rowRight + this.scale * 22.0F;
   }

   float slotX(int i) {
      // The first gap is slotGapFirst and each later one slotGap. In units: slot 0 at the base,
      // slot 1 at base + 77 + 22, slot 2 at base + 154 + 22 + 10.
      return this.slotBaseX + i * this.buttonHeight + (i > 0 ? this.slotGapFirst + (i - 1) * this.slotGap : 0.0F);
   }

   float columnX(int col) {
      // In portrait all columns share columnStart. In landscape they step by 214 units, capped at
      // bottom.
      return !this.wide ? this.columnStart : Math.min(this.bottom, this.top + col * this.rowHeight - this.scale * 6.0F) + this.scale * 12.0F;
   }

   float fitTextScale(float len, float maxW) {
      // Shrinks proportionally when too wide, but never below 60% of imageScale. len is floored
      // at 1 to avoid dividing by zero.
      return len * this.imageScale <= maxW ? this.imageScale : Math.max(this.imageScale * 0.6F, maxW / Math.max(1.0F, len));
   }

   // Shrinks the line scale step by step until the wrapped text fits the available height.
   PanelLayout.TextLayout layoutText(ImageFactory font, String text) {
      // The text band runs from textInset down to dividerY, three units above top.
      float lineAdvance = font.lineHeight * 0.9F;
      float availH = this.dividerY - this.textInset;
      float availW = this.wide ? this.rowRight - this.rowLeft - 16.0F * this.scale : this.right - this.left - 60.0F * this.scale;
      // Starts at 2.4 units and drops 0.1 unit per pass until the text fits or the next step would
      // go below 1.0 unit, so there are at most 15 passes. The 0.001 tolerance keeps float drift
      // from ending the loop before 1.0 is tried.
      float scale = this.lineSpacing;
      float usedW;
      float firstTop;
      List<String> lines;
      while (true) {
         // The wrap width is in font pixels, so it grows as scale shrinks.
         lines = font.wrap(text, availW / scale);
         if (lines.isEmpty()) {
            // An empty wrap falls back to the whole trimmed text as a single line.
            lines = Collections.singletonList(text.trim());
         }

         int[] firstRows = ImageFactory.findVisibleRows(font.render(lines.get(0), 16777215));
         int[] lastRows = ImageFactory.findVisibleRows(font.render(lines.get(lines.size() - 1), 16777215));
         // usedW is the block's height: from firstRows[0] on the first line to lastRows[1] on the
         // last, plus the line advances between them, times scale.
         float lastBottom = (lines.size() - 1) * lineAdvance + lastRows[1];
         firstTop = firstRows[0];
         usedW = (lastBottom - firstTop) * scale;
         if (usedW <= availH) {
            break;
         }

         if (scale - this.scale * 0.1F < this.scale * 1.0F - 0.001F) {
            break;
         }

         scale -= this.scale * 0.1F;
      }

      // Centres the block in the band, shifted by firstTop so the first visible row, not the
      // line's top, sits at the centred position.
      return new PanelLayout.TextLayout(lines, scale, this.textInset + Math.max(0.0F, availH - usedW) / 2.0F - firstTop * scale, lineAdvance * scale);
   }

   /**
    * The result of layoutText; lineHeight is already multiplied by lineScale.
    */
   static final class TextLayout {
      final List<String> lines;
      final float lineScale;
      final float startX;
      final float lineHeight;

      TextLayout(List<String> lines, float lineScale, float startX, float lineHeight) {
         this.lines = lines;
         this.lineScale = lineScale;
         this.startX = startX;
         this.lineHeight = lineHeight;
      }
   }

  // Two 96x32 rectangles on the 800x600 panel, which is centred on the screen.

  /**
   * The rectangle at +92,+406 of the panel.
   */
  static void placeMain(int screenWidth, int screenHeight, float[] out) {
    final int SPRITE_W = 800;
    final int SPRITE_H = 600;
    // The origin goes negative on screens smaller than 800x600, placing the rectangle partly off
    // screen.
    float originX = (screenWidth - SPRITE_W) / 2f;
    float originY = (screenHeight - SPRITE_H) / 2f;
    float x = originX + 92;
    float y = originY + 406;
    writeRect(out, x, y);
  }

  /**
   * The rectangle whose right edge lies 5 pixels left of x 721 of the panel, and whose top lies 15
   * pixels above y 461.
   */
  static void placeButton(int screenW, int screenH, float[] out) {
    final int REGION_X = 721,REGION_Y = 461,SPRITE_W = 800,
            SPRITE_H = 600;
    float originX = (screenW - SPRITE_W) / 2f;
    float originY = (screenH - SPRITE_H) / 2f;
    float regionX = originX + REGION_X;
    float regionY = originY + REGION_Y;
    // For 1920x1080 the origin is 560,240, the region point 1281,701, and the rectangle lands at
    // 1180,686.
    float frameRealX = regionX - 5 - 96;
    float frameRealY = regionY - 16 + 1;
    writeRect(out, frameRealX, frameRealY);
  }

  /**
   * out needs at least four entries: x, y, width 96 and height 32.
   */
  private static void writeRect(float[] out, float frameRealX, float frameRealY) {
    out[0] = frameRealX;
    out[1] = frameRealY;
    out[2] = 96;
    out[3] = 32;
  }

  /**
   * True for zero and for any negative value.
   */
  static boolean isNotPositive(int active) {
    return active <= 0;
  }
}
