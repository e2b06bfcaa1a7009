/*
 * Draws a gold focus frame: a faint fill, gradients fading inward, three nested bands and bright
 * corner brackets, all scaled by one factor. FocusDrawable watches the view's state array for the
 * focused flag and redraws only when that flag flips. When focused, it copies its integer bounds
 * into a reused RectF and hands them to drawFrame, using its radius as the scale. drawFrame paints
 * in a fixed order (fill, edge gradients, bands, brackets), so later layers cover earlier ones.
 */
package com.caltania.diablo2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Zeichnet den kombinierten Fokusrahmen aus einem {@link RectF}.
 */
abstract class FocusFrameRenderer {

    /**
     * Ein Fokusrahmen als {@link Drawable}; gezeichnet wird nur im fokussierten Zustand.
     */
    static final class FocusDrawable extends Drawable {

        /**
         * Passed to drawFrame as the scale factor, so every band width, glow depth and bracket
         * length grows with it.
         */
        private final float radius;
        /**
         * Reused on each draw to avoid allocating a RectF per frame.
         */
        private final RectF bounds = new RectF();
        private boolean focused;

        FocusDrawable(float radius) {
            this.radius = radius;
        }

        @Override
        public void draw(Canvas canvas) {
            if (!focused) {
                return;
            }
            Rect area = getBounds();
            bounds.set(area);
            drawFrame(canvas, bounds, radius);
        }

        @Override
        protected boolean onStateChange(int[] states) {
            // Walks the whole array, since the focused flag can sit at any position.
            boolean nowFocused = false;
            for (int state : states) {
                if (state == android.R.attr.state_focused) {
                    nowFocused = true;
                }
            }
            // Returning false on an unchanged state skips a needless invalidate; true tells the
            // caller the look changed.
            if (nowFocused == focused) {
                return false;
            }
            focused = nowFocused;
            invalidateSelf();
            return true;
        }

        @Override
        public boolean isStateful() {
            // Without this, the view never forwards state changes and onStateChange is never
            // called.
            return true;
        }

        @Override
        public boolean hasFocusStateSpecified() {
            return true;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // The fill and gradients are partly transparent, so the drawable cannot report itself
            // as opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Zeichnet eine halbtransparente Fläche, nach innen ausblendende Verläufe an den Innenkanten,
     * drei verschachtelte Rahmenbänder und helle Eckwinkel. Flächen unter 4 Pixeln werden übersprungen.
     */
    static void drawFrame(Canvas canvas, RectF rect, float scale) {
        if (rect.width() < 4f || rect.height() < 4f) {
            return;
        }
        // At scale 1 this gives widths 2, 1 and 1, glow 6, reach 12 and corner thickness 3. At
        // scale 4 it gives 7, 2 and 2, then 24, 48 and 11.
        int outerWidth = Math.max(2, Math.round(1.75f * scale));
        float thin = 0.6f * scale;
        int middleWidth = Math.max(1, Math.round(thin));
        int innerWidth = Math.max(1, Math.round(thin));
        int glowDepth = Math.round(6f * scale);
        int reach = Math.round(12f * scale);
        int cornerThickness = Math.max(1, Math.round(scale)) + outerWidth;

        Paint paint = new Paint();
        // Edges are rounded to whole pixels, so bands and brackets line up without blurred seams.
        float l = Math.round(rect.left);
        float t = Math.round(rect.top);
        float r = Math.round(rect.right);
        float b = Math.round(rect.bottom);

        paint.setColor(0x1EE8CF8A);
        canvas.drawRect(l, t, r, b, paint);

        // Verläufe an den Innenkanten der drei Bänder
        float inset = outerWidth + middleWidth + innerWidth;
        // The inset equals the sum of the three band widths (4 at scale 1), so each gradient
        // starts just inside the innermost band.
        float inX = l + inset;
        float iT = t + inset;
        float iR = r - inset;
        float iB = b - inset;
        float glow = glowDepth;
        drawGradientEdge(canvas, inX, iT, inX, iT + glow, iR, true);   // oben
        drawGradientEdge(canvas, inX, iB, inX, iB - glow, iR, true);   // unten
        drawGradientEdge(canvas, inX, iT, inX + glow, iT, iB, false);  // links
        drawGradientEdge(canvas, iR, iT, iR - glow, iT, iB, false);    // rechts

        // Drei verschachtelte Bänder von außen nach innen
        drawBorder(canvas, paint, 0xFFECD48C, l, t, r, b, outerWidth);
        // Each band's rectangle shrinks by the previous band's width, so the bands touch without
        // overlapping.
        float il = l + outerWidth, it = t + outerWidth, ir = r - outerWidth, ib = b - outerWidth;
        drawBorder(canvas, paint, 0xFF1A1208, il, it, ir, ib, middleWidth);
        il += middleWidth; it += middleWidth; ir -= middleWidth; ib -= middleWidth;
        drawBorder(canvas, paint, 0xFF8C7440, il, it, ir, ib, innerWidth);

        // Eckwinkel
        paint.setColor(0xFFFFECAA);
        // The bracket length is capped at a third of the shorter side, so brackets at opposite
        // corners never meet. For example, a 30×100 rectangle with reach 12 gives s = 10.
        float s = Math.min(reach, Math.min(rect.width(), rect.height()) / 3f);
        float th = cornerThickness;
        // oben-links
        canvas.drawRect(l, t, l + s, t + th, paint);
        canvas.drawRect(l, t, l + th, t + s, paint);
        // oben-rechts
        canvas.drawRect(r - s, t, r, t + th, paint);
        canvas.drawRect(r - th, t, r, t + s, paint);
        // unten-links
        canvas.drawRect(l, b - th, l + s, b, paint);
        canvas.drawRect(l, b - s, l + th, b, paint);
        // unten-rechts
        canvas.drawRect(r - s, b - th, r, b, paint);
        canvas.drawRect(r - th, b - s, r, b, paint);
    }

    /** Linearer Verlauf von halbtransparent nach durchsichtig entlang einer Kante bis {@code across}. */
    private static void drawGradientEdge(Canvas canvas, float x0, float y0, float x1, float y1, float across, boolean horizontal) {
        Paint p = new Paint();
        // The gradient fades from a translucent gold to fully transparent. CLAMP holds those end
        // colours beyond the two points.
        p.setShader(new LinearGradient(x0, y0, x1, y1, 0x60E8CF8A, 0, Shader.TileMode.CLAMP));
        // The points may run in either direction (the bottom and right edges fade backwards), so
        // min and max keep the rectangle's coordinates ordered.
        if (horizontal) canvas.drawRect(x0, Math.min(y0, y1), across, Math.max(y0, y1), p);
        else canvas.drawRect(Math.min(x0, x1), y0, Math.max(x0, x1), across, p);
    }

    private static void drawBorder(Canvas canvas, Paint paint, int color, float l, float t, float r, float b, float w) {
        // A band is skipped when it would fill the whole interior. For example, a width of 4 with
        // w = 2 leaves nothing inside.
        if (r - l <= 2f * w || b - t <= 2f * w) return; // Figur zu klein
        paint.setColor(color);
        // The top and bottom bars span the full width, while the side bars fit between them, so no
        // pixel is painted twice.
        canvas.drawRect(l, t, r, t + w, paint);
        canvas.drawRect(l, b - w, r, b, paint);
        canvas.drawRect(l, t + w, l + w, b - w, paint);
        canvas.drawRect(r - w, t + w, r, b - w, paint);
    }
}
