package com.caltania.diablo2;

import java.util.Collections;
import java.util.List;

/**
 * Immutable layout computed once from the screen size in pixels. Most values are design units
 * multiplied by scale.
 */
final class PanelLayout2 {
   final int width;
   final int height;
   final boolean landscape;
   final float scale;
   final float rowHeight;
   final int rowCount;
   final float narrowWidth;
   final float midWidth;
   final float wideWidth;
   final float slotWidth;
   final float slotGapFirst;
   final float slotGap;
   final float bottomY;
   final float bottomInner;
   final float stepWidth;
   final float barWidth;
   final float minLineScale;
   final float lineSpacing;
   final float unitScale;
   final float cellSize;
   final float cellSizeAlt;
   final float panelWidth;
   final float halfWidth;
   final float topOffset;
   final float innerLeft;
   final float innerRight;
   final float leftX;
   final float rightX;
   final float contentLeft;
   final float contentRight;
   final float sideMargin;
   final float headerY;
   final float listTop;
   final float bottomEdge;
   final float columnStart;
   final float columnAlt;
   final float slotBaseX;
   final float textInset;
   final float centerX;
   final float labelX;
   final float valueX;
   final float labelRight;
   final float textMaxY;
   final float footerX;

   PanelLayout2(int w, int h) {
      this.width = w;
      this.height = h;
      // Landscape needs width of at least 1.25 times height. A 1920x1080 screen is landscape (1920
      // ≥ 1350).
      this.landscape = w >= h * 1.25F;
      // Scale fits a 1480x1000 design in landscape and 900x1321 in portrait. For 1920x1080 that is
      // min(1.08, 1.297) = 1.08.
      this.scale = this.landscape ? Math.min(h / 1000.0F, w / 1480.0F) : Math.min(w / 900.0F, h / 1321.0F);
      this.rowHeight = this.scale * 1.95F;
      // One extra row covers the partially visible last row.
      this.rowCount = (int)Math.ceil(h / this.rowHeight) + 1;
      this.narrowWidth = this.scale * 450.0F;
      this.midWidth = this.scale * 522.0F;
      this.wideWidth = this.scale * 598.4F;
      this.slotWidth = this.scale * 77.0F;
      this.slotGapFirst = this.scale * 22.0F;
      this.slotGap = this.scale * 10.0F;
      this.bottomY = h - this.scale * 34.0F;
      this.bottomInner = this.bottomY - this.scale * 40.0F;
      this.stepWidth = this.scale * 214.0F;
      this.barWidth = this.scale * 200.0F;
      this.minLineScale = this.scale * 2.0F;
      this.lineSpacing = this.scale * 2.4F;
      this.unitScale = this.scale * 1.0F;
      this.cellSize = this.unitScale * 1.728F;
      this.cellSizeAlt = this.unitScale * 1.5120001F;
      if (this.landscape) {
         // Prefers 42% of the width, clamped to 780–900 units. At 1920x1080 that is 806.4, raised
         // to 842.4.
         this.panelWidth = Math.max(this.scale * 780.0F, Math.min(w * 0.42F, this.scale * 900.0F));
         this.halfWidth = this.panelWidth / 2.0F;
         this.topOffset = 400.0F - this.halfWidth / this.rowHeight;
         this.innerLeft = this.halfWidth - this.scale * 360.0F;
         this.innerRight = this.halfWidth + this.scale * 360.0F;
         this.leftX = this.panelWidth;
         this.rightX = w;
         // The content area is at most 808 units wide and is centred in the space right of the
         // panel, then shifted 10 units.
         float inner = Math.min(this.scale * 808.0F, w - this.panelWidth - this.scale * 70.0F);
         float extra = w - this.panelWidth - this.scale * 50.0F;
         this.contentLeft = this.panelWidth + extra / 2.0F - inner / 2.0F + this.scale * 10.0F;
         this.contentRight = this.contentLeft + inner;
         this.sideMargin = this.panelWidth;
         this.headerY = this.scale * 44.0F;
         this.listTop = this.scale * 96.0F;
         this.bottomEdge = h - this.scale * 62.0F;
         this.columnStart = this.bottomEdge + this.scale * 6.0F;
         this.columnAlt = -1.0F;
         this.slotBaseX = this.scale * 552.0F;
         this.textInset = this.scale * 8.0F;
      } else {
         this.panelWidth = w;
         this.halfWidth = w / 2.0F;
         this.leftX = (w - this.scale * 900.0F) / 2.0F;
         this.rightX = this.leftX + this.scale * 900.0F;
         this.topOffset = (800.0F - w / this.rowHeight) / 2.0F;
         this.innerLeft = this.leftX + this.scale * 30.0F;
         this.innerRight = this.rightX - this.scale * 30.0F;
         this.contentLeft = this.leftX + this.scale * 30.0F;
         this.contentRight = this.rightX - this.scale * 62.0F;
         this.sideMargin = 0.0F;
         this.headerY = this.scale * 532.0F;
         this.listTop = this.scale * 574.0F;
         // The second inner term is 478 units, so the 533-unit reserve decides. bottomEdge is
         // never less than 214 units below listTop.
         this.bottomEdge = Math.max(this.listTop + this.scale * 214.0F, h - Math.max(this.scale * 533.0F, this.scale * 58.0F + this.slotWidth * 4.0F + this.slotGapFirst + this.slotGap * 2.0F + this.scale * 70.0F));
         this.columnStart = this.bottomEdge + this.scale * 8.0F;
         this.columnAlt = this.bottomEdge + this.scale * 40.0F;
         this.slotBaseX = this.bottomEdge + this.scale * 58.0F;
         this.textInset = this.midWidth + this.scale * 3.0F;
      }

      // Horizontal centre: the middle of the content area in landscape, the screen centre in
      // portrait.
      float textTop = this.landscape ? this.contentLeft + this.contentRight : w;
      textTop /= 2.0F;
      this.centerX = textTop;
      this.labelX = this.contentLeft + this.scale * 75.0F;
      this.valueX = this.contentLeft + this.scale * 170.0F;
      this.labelRight = this.contentRight - this.scale * 20.0F;
      this.textMaxY = this.listTop - this.scale * 3.0F;
      this.footerX = this.contentRight + this.scale * 22.0F;
   }

   float slotX(int i) {
      // The first gap is 22 units and later gaps are 10. Slot 2 is at base + 154 + 22 + 10 units.
      return this.slotBaseX + i * this.slotWidth + (i > 0 ? this.slotGapFirst + (i - 1) * this.slotGap : 0.0F);
   }

   float columnX(int col) {
      // In portrait all columns share columnStart. In landscape they step by 214 units, capped at
      // bottomEdge.
      return !this.landscape ? this.columnStart : Math.min(this.bottomEdge, this.listTop + col * this.stepWidth - this.scale * 6.0F) + this.scale * 12.0F;
   }

   float fitTextScale(float len, float maxW) {
      // Shrinks proportionally when too wide, but never below 60% of minLineScale. len is floored
      // at 1 to avoid dividing by zero.
      return len * this.minLineScale <= maxW ? this.minLineScale : Math.max(this.minLineScale * 0.6F, maxW / Math.max(1.0F, len));
   }

   // Shrinks the line scale step by step until the wrapped text fits the available height.
   PanelLayout2.TextLayout layoutText(BitmapFont font, String text) {
      float lineAdvance = font.lineHeight * 0.9F;
      float availH = this.textMaxY - this.textInset;
      float availW = this.landscape ? this.contentRight - this.contentLeft - 16.0F * this.scale : this.rightX - this.leftX - 60.0F * this.scale;
      float scale = this.lineSpacing;
      float usedW;
      float firstTop;
      List<String> lines;
      while (true) {
         lines = font.wrap(text, availW / scale);
         if (lines.isEmpty()) {
            // An empty wrap result becomes one trimmed line, so the first and last line lookups
            // below still work.
            lines = Collections.singletonList(text.trim());
         }

         int[] firstRows = BitmapFont.findVisibleRows(font.render(lines.get(0), 16777215));
         int[] lastRows = BitmapFont.findVisibleRows(font.render(lines.get(lines.size() - 1), 16777215));
         // The measured height runs from the first visible pixel row of the first line to the last
         // visible row of the last line.
         float lastBottom = (lines.size() - 1) * lineAdvance + lastRows[1];
         firstTop = firstRows[0];
         usedW = (lastBottom - firstTop) * scale;
         if (usedW <= availH) {
            break;
         }

         // Scale starts at 2.4 units and drops by 0.1 down to 1.0, at most 14 steps. The last
         // scale tried is kept even if it still overflows.
         if (scale - this.scale * 0.1F < this.scale * 1.0F - 0.001F) {
            break;
         }

         scale -= this.scale * 0.1F;
      }

      // The block is centred vertically in the available height, less the first line's blank top
      // rows.
      return new PanelLayout2.TextLayout(lines, scale, this.textInset + Math.max(0.0F, availH - usedW) / 2.0F - firstTop * scale, lineAdvance * scale);
   }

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
}
