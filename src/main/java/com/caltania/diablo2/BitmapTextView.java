/*
 * Draws a paragraph as pre-rendered text bitmaps, each scaled up by the integer resources.scale
 * with filtering off. An optional label, rendered in font16, sits beside the first line or wraps
 * below it, right-aligned. onMeasure and onDraw both call layoutLines, which wraps and renders the
 * lines once per content width and keeps them until the width changes or setLabel clears the
 * cache. The nested button view draws an uppercase caption centred on the stones bitmap.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.archive.TileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntPredicate;

final class BitmapTextView extends View implements KeyNavigator.Scrollable {
	private final ThemeCache resources;
	private final ImageFactory metrics;
	private final int color;
	private final int lineScale;
	private String text;
	private final List<Bitmap> textLines = new ArrayList<>();
	private final List<Bitmap> trailingLines = new ArrayList<>();
	/**
	 * Content width the cached line bitmaps were built for; -1 makes the next layoutLines call
	 * rebuild them.
	 */
	private int cachedWidth = -1;

	boolean fixedWidth;
	/** Caps the wrap width, in unscaled font units; 0 for none. */
	int maxWidth;
	/**
	 * Gets a key navigation direction and returns whether it was handled; null makes the view
	 * unscrollable.
	 */
	IntPredicate clickFilter;
	private String label;
	private int labelSize;
	/**
	 * The label rendered as one unwrapped bitmap, or null without a label; its width decides
	 * whether the label goes beside or below.
	 */
	private Bitmap icon;
	private final Paint bitmapPaint = new Paint();
	private final Paint pressedPaint = new Paint();
	private final RectF drawBounds = new RectF();

	BitmapTextView(Context context, ThemeCache resources, ImageFactory metrics, int color, String text) {
		super(context);
		this.resources = resources;
		this.metrics = metrics;
		this.color = color;
		this.text = text != null ? text : "";
		// Extra line spacing in font units added to every line step: 1 for fontFormal10, 3 for any
		// other font.
		lineScale = metrics == resources.fontFormal10 ? 1 : 3;
		bitmapPaint.setFilterBitmap(false);
		pressedPaint.setColor(0x30c8b074);
		updateContentDescription();
	}

	private void updateContentDescription() {
		setContentDescription(label == null ? text : text + ", " + label);
	}

	@Override
	public boolean canScroll() {
		return clickFilter != null && isEnabled() && isClickable();
	}

	@Override
	public boolean scrollBy(int direction) {
		return clickFilter != null && clickFilter.test(direction);
	}

	private void layoutLines(int paragraphWidth) {
		if (cachedWidth == paragraphWidth) return;
		cachedWidth = paragraphWidth;
		textLines.clear();
		trailingLines.clear();

		// Works in unscaled font units with a 40-unit floor: a 600-pixel width at scale 3 gives
		// 200, which maxWidth 150 then caps to 150.
		float paragraphWidthCode = Math.max(40, (float)paragraphWidth / resources.scale);
		if (maxWidth > 0) paragraphWidthCode = Math.min(paragraphWidthCode, Math.max(40, maxWidth));
		// the label stays beside the text if it takes at most half the width, otherwise it goes below
		boolean sideBySide = icon != null && icon.getWidth() + 12 <= paragraphWidthCode / 2
			|| icon == null;
		// At 150 units, a 60-unit label needs 72 ≤ 75, so it stays beside and the text wraps to 78
		// units; a 70-unit label needs 82, so it goes below, the text gets all 150 and the label
		// wraps to 138.
		float textWidth = sideBySide ? Math.max(40, paragraphWidthCode - (icon != null ? icon.getWidth() + 12 : 0)) : paragraphWidthCode;
		for (String wrappedLine : metrics.wrap(text, textWidth)) textLines.add(ThemeCache.renderTextScaled(metrics, wrappedLine, color, textAlpha));
		if (!sideBySide) {
			for (String wrappedLine : resources.font16.wrap(label, paragraphWidthCode - 12))
				trailingLines.add(ThemeCache.renderText(resources.font16, wrappedLine, labelSize));
		}
	}

	void setLabel(String label, int labelSize) {
		this.label = label;
		this.labelSize = labelSize;
		icon = label == null ? null : ThemeCache.renderText(resources.font16, label, labelSize);
		// Makes layoutLines rebuild even when the width is unchanged.
		cachedWidth = -1;
		updateContentDescription();
		requestLayout();
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws so the pressed overlay follows the press state.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int scale = resources.scale;
		layoutLines(getWidth() - getPaddingLeft() - getPaddingRight());
		boolean pressable = isPressed() && isClickable() && isEnabled();
		if (pressable) canvas.drawRect(0, 0, getWidth(), getHeight(), pressedPaint);

		float top = getPaddingTop();
		for (Bitmap bitmap : textLines) {
			drawBounds.set(getPaddingLeft(), top, getPaddingLeft() + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
			canvas.drawBitmap(bitmap, null, drawBounds, bitmapPaint);
			// Each step is (lineHeight + lineScale) × scale, the same step onMeasure uses, so the
			// measured height fits the drawn lines.
			top += (metrics.lineHeight + lineScale) * scale;
		}
		if (!trailingLines.isEmpty()) {
			float right = getWidth() - getPaddingRight();
			for (Bitmap bitmap : trailingLines) {
				drawBounds.set(right - bitmap.getWidth() * scale, top, right, top + bitmap.getHeight() * scale);
				canvas.drawBitmap(bitmap, null, drawBounds, bitmapPaint);
				top += (resources.font16.lineHeight + lineScale) * scale;
			}
		} else if (icon != null) {
			float right = getWidth() - getPaddingRight();
			// Centres the label on the first text line by offsetting it by half the difference of
			// the two line heights.
			float bottom = getPaddingTop() + (metrics.lineHeight - resources.font16.lineHeight) * scale / 2f;
			drawBounds.set(right - icon.getWidth() * scale, bottom, right, bottom + icon.getHeight() * scale);
			canvas.drawBitmap(icon, null, drawBounds, bitmapPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		// With no width limit, the whole text fits on one line plus 8 units, scaled; padding is
		// not added in this case.
		if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) measuredWidth = (metrics.textWidth(text) + 8) * resources.scale;
		else if (fixedWidth) measuredWidth = Math.min(measuredWidth, (metrics.textWidth(text) + 2) * resources.scale + getPaddingLeft() + getPaddingRight());
		layoutLines(measuredWidth - getPaddingLeft() - getPaddingRight());
		int scale = resources.scale;
		// Counts at least one text line even for empty text, then adds the label lines wrapped
		// below it.
		setMeasuredDimension(measuredWidth,
			Math.max(1, textLines.size()) * (metrics.lineHeight + lineScale) * scale + getPaddingTop() + getPaddingBottom() +
			trailingLines.size() * (resources.font16.lineHeight + lineScale) * scale);
	}

	/**
	 * Alpha passed to renderTextScaled for each text line; a change only shows once layoutLines
	 * rebuilds.
	 */
	int textAlpha = 100;

	static final class IconButtonView extends View {
		private final ThemeCache resources;
		private final Bitmap background;
		private final Bitmap icon;
		private final Paint paint = new Paint();
		private final RectF bounds = new RectF();

		IconButtonView(Context context, ThemeCache resources, boolean small, String text, Runnable action) {
			super(context);
			this.resources = resources;
			background = resources.stonesBitmap;
			icon = ThemeCache.renderText(resources.fontExocet10, text.toUpperCase(Locale.ROOT), 0x696969);
			paint.setFilterBitmap(false);
			setClickable(true);
			setOnClickListener(v -> action.run());
			FocusHighlighter.styleFocusable(this);
			setContentDescription(text);
		}

		@Override
		protected void drawableStateChanged() {
			super.drawableStateChanged();
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int scale = resources.scale;
			// When pressed, the caption shifts one scaled pixel left and one down.
			int pressOffset = isPressed() ? scale : 0;
			paint.setAlpha(isEnabled() ? 255 : 0x73);
			bounds.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(background, null, bounds, paint);
			int factor = TileUtils.maxScaleFactor(icon.getWidth(), background.getWidth(), scale);
			float width = icon.getWidth() * factor;
			float height = icon.getHeight() * factor;
			float left = (getWidth() - width) / 2f - pressOffset;
			// Adding factor lowers the caption by one of its own scaled pixels below centre.
			float top = (getHeight() - height) / 2f + factor + pressOffset;
			bounds.set(left, top, left + width, top + height);
			canvas.drawBitmap(icon, null, bounds, paint);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Always takes the background bitmap's size times scale, whatever the parent's measure
			// specs allow.
			setMeasuredDimension(background.getWidth() * resources.scale, background.getHeight() * resources.scale);
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			// Redraws so the alpha chosen in onDraw follows the new enabled state.
			invalidate();
		}
	}
}
