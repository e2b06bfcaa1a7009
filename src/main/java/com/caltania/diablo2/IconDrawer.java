package com.caltania.diablo2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Small hand-drawn icons: an oval toggle and a callout arrow.
 */
abstract class IconDrawer {

    /**
     * Shared by both methods, so they must not run concurrently.
     */
    private static final RectF scratchRect = new RectF();

    /**
     * Oval toggle: a cross inside when on, a small filled oval when off.
     * The stroke paint's width is restored afterwards.
     */
    static void drawToggle(Canvas canvas, float cx, float cy, float scale, boolean on,
            Paint fill, Paint stroke) {
        float savedStroke = stroke.getStrokeWidth();
        // At scale 1 the oval is 36 by 18. drawArrow() relies on the same 18 and 9 radii.
        float rx = 18f * scale;
        float ry = 9f * scale;
        RectF r = scratchRect;
        r.set(cx - rx, cy - ry, cx + rx, cy + ry);
        // Dark outline under the colored ring.
        stroke.setStrokeWidth(3.5f * scale);
        stroke.setColor(0xFF141414);
        canvas.drawOval(r, stroke);
        stroke.setStrokeWidth(2f * scale);
        stroke.setColor(on ? 0xFFB0281E : 0xFF7B704D);
        canvas.drawOval(r, stroke);
        // Shrinks the same rectangle in place for the inner ring.
        r.inset(1.2f * scale, 0.6f * scale);
        stroke.setStrokeWidth(0.8f * scale);
        stroke.setColor(on ? 0xFF141414 : 0xFF554D2E);
        canvas.drawOval(r, stroke);
        if (on) {
            // Cross: a dark pass, then a colored pass on top.
            float tick = 0.45f;
            for (int pass = 0; pass < 2; pass++) {
                stroke.setStrokeWidth((pass == 0 ? 3.5f : 2f) * scale);
                stroke.setColor(pass == 0 ? 0xFF141414 : 0xFFB0281E);
                canvas.drawLine(cx - rx * tick, cy - ry * tick,
                        cx + rx * tick, cy + ry * tick, stroke);
                canvas.drawLine(cx - rx * tick, cy + ry * tick,
                        cx + rx * tick, cy - ry * tick, stroke);
            }
        } else {
            // Small dark oval with a lighter inner fill.
            rx = 2.5f * scale;
            ry = 1.25f * scale;
            r.set(cx - rx, cy - ry, cx + rx, cy + ry);
            fill.setColor(0xFF141414);
            canvas.drawOval(r, fill);
            r.inset(0.8f * scale, 0.4f * scale);
            fill.setColor(0xFF7B704D);
            canvas.drawOval(r, fill);
        }
        stroke.setStrokeWidth(savedStroke);
    }

    /**
     * Callout arrow: a line from the edge of the toggle oval around (x2, y2)
     * to (x1, y1), ending in a small oval. Nothing is drawn when (x1, y1)
     * lies inside that oval.
     */
    static void drawArrow(Canvas canvas, float x1, float y1, float x2, float y2, float scale,
            Paint stroke) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        // Normalized distance from the oval center, which is exactly 1 on the oval's edge.
        // Example: dx 36, dy 0, scale 1 gives k 2, so bx lands 18 to the right of x2.
        float k = (float) Math.sqrt(dx * dx / (18f * 18f * scale * scale)
                + dy * dy / (9f * 9f * scale * scale));
        // Also keeps k away from 0 before the divisions below.
        if (k <= 1f) return;
        float savedStroke = stroke.getStrokeWidth();
        stroke.setStrokeWidth(2.4f * scale);
        stroke.setColor(0xFF141414);
        float bx = x2 + dx / k;
        float by = y2 + dy / k;
        canvas.drawLine(bx, by, x1, y1, stroke);
        stroke.setStrokeWidth(1f * scale);
        stroke.setColor(0xFF554D2E);
        canvas.drawLine(bx, by, x1, y1, stroke);
        RectF r = scratchRect;
        float hx = 1.8f * scale;
        float hy = 0.9f * scale;
        r.set(x1 - hx, y1 - hy, x1 + hx, y1 + hy);
        // The end oval uses the thin, light stroke set just above.
        canvas.drawOval(r, stroke);
        stroke.setStrokeWidth(savedStroke);
    }

}
