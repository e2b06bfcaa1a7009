/*
 * Shows the sound setting as a clickable icon plus label. It reads the on/off state from
 * LaunchSettings at each draw and measure rather than keeping it in a field. A click flips the
 * stored setting, refreshes title music and calls refresh, which updates visibility and the spoken
 * description and asks for a new layout. After that the optional clickListener runs. The label is
 * a pixel bitmap rendered from the current ThemeCache, cached per cache instance, or plain paint
 * text when no cache exists.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.caltania.R;

/**
 * Sound toggle: a pixel icon plus its label, rendered as pixel text when a
 * {@link ThemeCache} is available, otherwise drawn with a text paint. Hidden without a
 * game directory; runs {@link #clickListener} after toggling.
 */
final class ToggleView extends View {
    /**
     * Both icon bitmaps are built once per view and reused on every draw.
     */
    private final Bitmap on = createBitmap(AssetStore.buildLogoPattern(true));
    private final Bitmap off = createBitmap(AssetStore.buildLogoPattern(false));
    private final Paint bitmapPaint = new Paint();
    private final Paint textPaint = new Paint(
            Paint.ANTI_ALIAS_FLAG);
    private final Paint pressed = new Paint();
    private final RectF rect = new RectF();
    private final int scale;
    private final int gap;
    private final String label;
    private ThemeCache cachedSource;
    private Bitmap textOn, textOff;

    Runnable clickListener;

    ToggleView(Context context) {
        super(context);
        float d = context.getResources().getDisplayMetrics().density;
        // A whole-number scale of at least 2: density 1.0 gives round(1.25) = 1, raised to 2, and
        // density 3.0 gives round(3.75) = 4.
        scale = Math.max(2, Math.round(1.25f * d));
        gap = Math.round(5 * d);
        label = context.getString(R.string.music);
        // With filtering off, the integer-scaled pixel bitmaps stay sharp instead of blurred.
        bitmapPaint.setFilterBitmap(false);
        textPaint.setTextSize(13 * d);
        textPaint.setColor(0xffc7b377);
        pressed.setColor(0x30c8b074);
        int pad = Math.round(6 * d);
        setPadding(pad, pad, pad, pad);
        setClickable(true);
        FocusHighlighter.styleFocusable(this);
        setOnClickListener(v -> {
            LaunchSettings.setSound(context, !LaunchSettings.isSound(context));
            TitleMusic.refresh(context);
            refresh();
            // The field is read once into a local, so the null check and the call see the same
            // listener.
            Runnable listener = clickListener;
            if (listener != null) listener.run();
        });
        refresh();
    }

    private static Bitmap createBitmap(ImageFactory.PixelGrid grid) {
        return Bitmap.createBitmap(grid.pixels, grid.width, grid.height,
                Bitmap.Config.ARGB_8888);
    }

    /** The pixel label in the on or off tint; re-rendered only with a new source. */
    private Bitmap getTextBitmap(boolean on) {
        ThemeCache source = ThemeCache.getInstance();
        if (source == null) return null;
        // The cache is keyed on instance identity. The label never changes after construction, so
        // only a different ThemeCache forces both tints to re-render.
        if (source != cachedSource) {
            cachedSource = source;
            textOn = ThemeCache.renderText(source.fontFormal10, label, 0xc8b074);
            textOff = ThemeCache.renderText(source.fontFormal10, label, 0x8c8c8c);
        }
        return on ? textOn : textOff;
    }

    /** On-screen text width in px — pixel label or text paint. */
    private float textWidth(boolean on) {
        Bitmap text = getTextBitmap(on);
        // cachedSource is non-null here, because getTextBitmap sets it before it can return a
        // bitmap.
        return text != null ? text.getWidth() * cachedSource.scale
                : textPaint.measureText(label);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws on press-state changes so the pressed highlight in onDraw appears and
        // disappears.
        invalidate();
    }

    void refresh() {
        setVisibility(GameDirs.resolveGameDir(getContext()) != null
                ? VISIBLE : GONE);
        boolean on = LaunchSettings.isSound(getContext());
        setContentDescription(label + ", "
                + getContext().getString(on
                ? R.string.music_on : R.string.music_off));
        // The measured width depends on whether the pixel label exists yet, so layout is requested
        // again.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean on = LaunchSettings.isSound(getContext());
        if (isPressed()) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), pressed);
        }
        Bitmap icon = on ? this.on : off;
        float centerY = getHeight() / 2f;
        float left = getPaddingLeft();
        // The icon is scaled by the integer factor and centred vertically. For example, a
        // 16-pixel-tall icon at scale 2 spans centerY - 16 to centerY + 16.
        rect.set(left, centerY - icon.getHeight() * scale / 2f, left
                + icon.getWidth() * scale, centerY + icon.getHeight() * scale
                / 2f);
        canvas.drawBitmap(icon, null, rect, bitmapPaint);
        float textX = rect.right + gap;
        Bitmap text = getTextBitmap(on);
        if (text != null) {
            float s = cachedSource.scale;
            rect.set(textX, centerY - text.getHeight() * s / 2f, textX
                    + text.getWidth() * s, centerY + text.getHeight() * s / 2f);
            canvas.drawBitmap(text, null, rect, bitmapPaint);
        } else {
            // The colour is set on every draw because the paint is shared by both states.
            textPaint.setColor(on ? 0xffc7b377 : 0xff8c8c8c);
            // ascent is negative, so subtracting half of descent + ascent shifts the baseline
            // until the glyphs are centred on centerY.
            canvas.drawText(label, textX, centerY - (textPaint.descent()
                    + textPaint.ascent()) / 2f, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        boolean on = LaunchSettings.isSound(getContext());
        // Width is icon width plus gap plus label width plus horizontal padding, measured with the
        // "on" icon in either state.
        int width = Math.round(onBitmapWidth() + gap + textWidth(on))
                + getPaddingLeft() + getPaddingRight();
        int height = Math.max(onBitmapHeight(),
                Math.round(textPaint.getTextSize() * 1.3f)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    private int onBitmapWidth() {
        return on.getWidth() * scale;
    }

    private int onBitmapHeight() {
        return on.getHeight() * scale;
    }
}
