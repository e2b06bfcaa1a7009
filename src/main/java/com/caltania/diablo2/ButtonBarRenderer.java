/*
 * Renders a row of button hints into one bitmap. Each key becomes a rounded slot holding a glyph,
 * followed by its label in grey, with a line-height gap between entries. A first pass sums the
 * widths so the bitmap is sized exactly, and a second pass draws with the same advances.
 * PreviewView shows a strip at an integer scale without filtering, stepping the scale down until
 * the strip fits the view width.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws the button hint strip: for each entry a rounded button glyph followed by its label.
 * {@link PreviewView} shows that strip scaled up without filtering.
 */
abstract class ButtonBarRenderer {
    /**
     * Wraps the grid's ARGB ints in a bitmap of the grid's size, so the pixel array must hold at
     * least width times height values.
     */
    private static Bitmap toBitmap(ImageFactory.PixelGrid data) {
        return Bitmap.createBitmap(data.pixels, data.width, data.height, Bitmap.Config.ARGB_8888);
    }

    // Keys 5, 6 and 8 get a wider slot than the other buttons.
    private static int slotWidth(int key, int radius) {
        return (key == 5 || key == 6 || key == 8) ? radius * 3 : radius * 2;
    }

    private static String labelFor(int key) {
        switch (key) {
            case 1: return "A";
            case 2: return "B";
            case 3: return "X";
            case 4: return "Y";
            case 5: return "LB";
            case 6: return "RB";
            default: return "";
        }
    }

    /**
     * Labels needs at least as many entries as keys, and extra labels are ignored. With lineHeight
     * 10, radius is 6 and height is max(10, 13) = 13. Key 1 with a 20-pixel label takes 12 + 5 +
     * 20 = 37, so adding key 5 with a 30-pixel label gives 37 + 10 + 18 + 5 + 30 = 100.
     */
    static Bitmap buildButtonStrip(ImageFactory images, int[] keys, String[] labels) {
        final int lineHeight = images.lineHeight;
        final int radius = (lineHeight / 2) + 1;
        final int height = Math.max(lineHeight, radius * 2 + 1);
        Bitmap[] labelBitmaps = new Bitmap[labels.length];
        int width = 0;
        for (int i = 0; i < keys.length; i++) {
            labelBitmaps[i] = toBitmap(images.render(labels[i], 0xA0A0A0));
            // This sum must match the x advances in the drawing loop: slot, half line-height,
            // label, then a gap only between entries. Changing one without the other clips or pads
            // the strip.
            width += slotWidth(keys[i], radius) + (lineHeight / 2) + labelBitmaps[i].getWidth();
            if (i + 1 < keys.length) width += lineHeight;
        }
        // An empty keys array sums to width 0, which createBitmap rejects, hence the floor of 1.
        Bitmap out = Bitmap.createBitmap(Math.max(1, width), height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.rgb(34, 28, 20));
        border.setColor(Color.rgb(200, 176, 116));
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(1f);
        icon.setColor(Color.rgb(240, 224, 170));
        float x = 0;
        float centerY = height / 2f;
        for (int i = 0; i < keys.length; i++) {
            int slotWidth = slotWidth(keys[i], radius);
            // The half-pixel inset keeps the 1-pixel stroke inside the slot. A corner radius equal
            // to the half-height makes the slot ends round.
            RectF oval = new RectF(x + 0.5f, centerY - radius + 0.5f, x + slotWidth - 0.5f, centerY + radius - 0.5f);
            c.drawRoundRect(oval, radius, radius, fill);
            c.drawRoundRect(oval, radius, radius, border);
            float centerX = x + (slotWidth / 2f);
            // Keys 7 and 8 are drawn as shapes. Every other key gets its text from labelFor, drawn
            // centred in the slot.
            if (keys[i] == 7) {
                // Three horizontal bars.
                float w = radius * 0.9f;
                for (int line = -1; line <= 1; line++) {
                    c.drawRect(centerX - (w / 2f), centerY + line * radius * 0.4f - 0.5f, centerX + (w / 2f), centerY + line * radius * 0.4f + 0.5f, icon);
                }
            } else if (keys[i] == 8) {
                // Two triangles pointing outwards.
                float gap = radius * 0.45f;
                float offset = radius * 0.85f;
                Path p = new Path();
                p.moveTo(centerX - offset, centerY);
                p.lineTo(centerX - offset + gap, centerY - gap);
                p.lineTo(centerX - offset + gap, centerY + gap);
                p.close();
                p.moveTo(centerX + offset, centerY);
                p.lineTo(centerX + offset - gap, centerY - gap);
                p.lineTo(centerX + offset - gap, centerY + gap);
                p.close();
                c.drawPath(p, icon);
            } else {
                Bitmap b = toBitmap(images.render(labelFor(keys[i]), 0xF0E0A0));
                c.drawBitmap(b, centerX - b.getWidth() / 2f, centerY - b.getHeight() / 2f, null);
            }
            x += slotWidth + lineHeight / 2;
            c.drawBitmap(labelBitmaps[i], x, (height - labelBitmaps[i].getHeight()) / 2f, null);
            x += labelBitmaps[i].getWidth();
            if (i + 1 < keys.length) x += lineHeight;
        }
        return out;
    }

    static final class PreviewView extends View {
        private final Paint bitmapPaint = new Paint();
        private final Paint backgroundPaint = new Paint();
        private final Paint borderPaint = new Paint();
        private final int maxScale;
        private Bitmap bitmap;
        PreviewView(Context context) { super(context); bitmapPaint.setFilterBitmap(false); backgroundPaint.setColor(0xEB0A0805); borderPaint.setColor(0xFF5A4A30); float density = context.getResources().getDisplayMetrics().density; int scale = Math.max(2, Math.round(1.25f * density)); maxScale = scale; setVisibility(GONE); }
        void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; setVisibility(bitmap == null ? GONE : VISIBLE); requestLayout(); invalidate(); }
        /**
         * The height uses the full maxScale plus 6 dp of padding on each side, even when onDraw
         * later picks a smaller scale. With no bitmap, the height is 0 and the view is also GONE.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { int height = 0; if (bitmap != null) { int padding = Math.round(6 * getResources().getDisplayMetrics().density); height = 2 * padding + bitmap.getHeight() * maxScale; } setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height); }
        /**
         * Example: a 100-pixel strip in a 300-pixel view with maxScale 4 tries 400 and 300, both
         * above 284, and settles on 2. The scale never drops below 1, so a wider strip is centred
         * and cropped on both sides. The top border is one density-pixel tall, at least 1.
         */
        @Override protected void onDraw(Canvas canvas) { if (bitmap == null) return; canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint); canvas.drawRect(0, 0, getWidth(), Math.max(1f, getResources().getDisplayMetrics().density), borderPaint); int scale = maxScale; int padding = 8; while (scale > 1 && bitmap.getWidth() * scale > getWidth() - 2 * padding) --scale; float width = bitmap.getWidth() * scale; float height = bitmap.getHeight() * scale; float drawX = (getWidth() - width) / 2f; float drawY = (getHeight() - height) / 2f; canvas.drawBitmap(bitmap, null, new RectF(drawX, drawY, drawX + width, drawY + height), bitmapPaint); }
    }
}
