/*
 * Shows a choice between playstyle presets as pixel art that ChoiceScreen renders at one cell per
 * scale device pixels, and hands the confirmed preset to an OnChoiceListener. Three stacked
 * children share the chooser's fields: a full-size view that stretches the background bitmap, a
 * ScrollView holding the option grid, and a confirm button fixed at the bottom. A size change
 * builds the background and then calls rebuildBitmaps, which renders the option image and the
 * button for the current selection. A tap on an option row, or a click on the grid, changes
 * selected and runs the same rebuild. The button passes selected to the listener.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import app.archive.DebugLog;

import java.util.function.Function;

/**
 * Graphical playstyle picker: the choices are drawn as pixel art in a scrolling
 * list over a scaled background, with a confirm button at the bottom.
 */
final class PlaystyleChooser extends FrameLayout {
    private final PlaystyleGrid grid;
    private final ConfirmButton button;
    private final ScrollView scroll;
    private final Paint paint = new Paint();
    /**
     * Device pixels per art cell: the display density rounded and never below 1, so every bitmap
     * is enlarged by a whole number.
     */
    private final int scale;
    private final ChoiceScreen.Resources2 source;
    private final Function stringResolver;
    private final OnChoiceListener listener;

    /**
     * Result of the last render, null until the view has a width; the grid's measuring, drawing
     * and touch handling read its image height, option ranges and row lookup.
     */
    private ChoiceScreen.ChoiceLayout layout;
    /**
     * These bitmaps hold one pixel per cell and are enlarged by scale only when drawn.
     */
    private Bitmap overlayBitmap;
    private Bitmap choiceBitmap;
    private Bitmap buttonBitmap;
    /**
     * True while a touch that began on the confirm button's image stays on it; renderGoButton
     * receives it to draw the pressed look.
     */
    private boolean buttonPressed;
    /**
     * Preset shown as chosen and sent to the listener; it starts as the normalized current preset.
     */
    private String selected;

    interface OnChoiceListener {
        void onChoice(String preset);
    }

    PlaystyleChooser(Context context, ChoiceScreen.Resources2 source, String currentPreset,
                     OnChoiceListener listener) {
        super(context);
        this.source = source;
        this.listener = listener;
        this.selected = SkillSettings.normalizePreset(currentPreset);
        // Example: a density of 2.625 rounds to 3, so each cell is 3×3 device pixels; a density
        // below 0.5 would round to 0 and is raised to 1.
        scale = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        // Nearest-neighbour scaling keeps the enlarged pixel art sharp; the grid and the button
        // also draw their bitmaps with this paint.
        paint.setFilterBitmap(false);
        // Looks up a string resource by name, null when there is none
        stringResolver = key -> {
            Resources resources = context.getResources();
            int id = resources.getIdentifier((String) key, "string", context.getPackageName());
            return id != 0 ? context.getString(id) : null;
        };

        setBackgroundColor(Color.BLACK);
        // Bottom layer that stretches the background bitmap over the whole chooser; it draws
        // nothing until onSizeChanged has built that bitmap.
        addView(new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (overlayBitmap != null) {
                    canvas.drawBitmap(overlayBitmap, null, new Rect(0, 0, getWidth(), getHeight()), paint);
                }
            }
        }, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(OVER_SCROLL_NEVER);
        grid = new PlaystyleGrid(context);
        scroll.addView(grid);
        LayoutParams scrollParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The bottom margin keeps the list clear of the 62-cell-tall button, and the top margin
        // leaves an 18-cell band above the list.
        scrollParams.bottomMargin = scale * 62;
        scrollParams.topMargin = scale * 18;
        addView(scroll, scrollParams);

        button = new ConfirmButton(context);
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT,
                scale * 62, Gravity.BOTTOM));
    }

    View getButtonView() {
        return button;
    }

    void selectDefault() {
        // Switches to whatever preset SkillSettings.otherPreset returns for the current one; the
        // grid's performClick uses this, so a click without a touch position still changes the
        // choice.
        selectPlaystyle(SkillSettings.otherPreset(selected));
    }

    private void selectPlaystyle(String preset) {
        // Null comes from a tap outside any option row; repeating the current choice skips a
        // needless re-render.
        if (preset == null || preset.equals(selected)) {
            return;
        }
        selected = preset;
        DebugLog.log("playstyle choice: " + selected + " tapped");
        rebuildBitmaps();
    }

    private int getCellCount() {
        // Width of the art in cells. Example: 1080 px at scale 3 gives 360 cells, while 1440 px
        // gives 480, which is capped at 400, and getOffsetX splits the surplus into side margins.
        return Math.min(400, Math.max(1, getWidth() / scale));
    }

    private void rebuildBitmaps() {
        // The width is zero before the first layout; onSizeChanged calls back here once a size is
        // known.
        if (getWidth() <= 0) {
            return;
        }
        layout = ChoiceScreen.renderChoiceScreen(source, stringResolver, getCellCount(), selected);
        ImageFactory.PixelGrid image = layout.image;
        // The render returns raw ARGB ints, one per cell, which are wrapped as a bitmap of the
        // same cell size.
        choiceBitmap = Bitmap.createBitmap(image.pixels, image.width, image.height, Bitmap.Config.ARGB_8888);
        ImageFactory.PixelGrid go = ChoiceScreen.renderGoButton(source, stringResolver, selected, buttonPressed);
        buttonBitmap = Bitmap.createBitmap(go.pixels, go.width, go.height, Bitmap.Config.ARGB_8888);
        // The grid's measured height comes from layout.image, so it must be measured again;
        // posting the request runs it after the current pass rather than inside it.
        grid.post(grid::requestLayout);
        grid.invalidate();
        button.invalidate();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // The background covers the whole view in cells. Example: 1080×1920 at scale 3 gives a
            // 360×640 image, which the bottom layer stretches back to full size.
            int cells = Math.max(1, w / scale);
            int rows = Math.max(1, h / scale);
            int[] bg = ChoiceScreen.scaleBackground(source, cells, rows);
            overlayBitmap = Bitmap.createBitmap(bg, cells, rows, Bitmap.Config.ARGB_8888);
            rebuildBitmaps();
        }
    }

    private final class PlaystyleGrid extends View {
        private final Paint paint = new Paint();

        PlaystyleGrid(Context context) {
            super(context);
            setClickable(true);
            setFocusable(true);
        }

        /**
         * Centers the art horizontally. Example: width 1440, 400 cells and scale 3 give (1440 -
         * 1200) / 2 = 120 px on each side.
         */
        private int getOffsetX() {
            return (getWidth() - getCellCount() * scale) / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (choiceBitmap == null) {
                return;
            }
            int offsetX = getOffsetX();
            canvas.drawBitmap(choiceBitmap, null,
                    new Rect(offsetX, 0, offsetX + choiceBitmap.getWidth() * scale,
                            choiceBitmap.getHeight() * scale), PlaystyleChooser.this.paint);
            // The focus frame is drawn only for key navigation, because focus is not shown in
            // touch mode.
            if (isFocused() && !isInTouchMode() && layout != null) {
                // Each range holds the first row and the row count of one option; any preset other
                // than "classic" frames the enhanced option.
                int[] span = "classic".equals(selected) ? layout.classicRange : layout.enhancedRange;
                paint.setColor(0xFFC8B074);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(scale);
                // The frame spans the art width less 9 cells on each side and reaches 3 rows past
                // the option. Example: range {40, 20} at scale 3 gives a top of 111 px and a
                // bottom of 189 px.
                int left = offsetX + 9 * scale;
                int right = offsetX + (getCellCount() - 9) * scale;
                canvas.drawRect(left, (span[0] - 3) * scale, right, (span[0] + span[1] + 3) * scale, paint);
            }
        }

        @Override
        protected void onFocusChanged(boolean gainFocus, int direction, Rect previousRect) {
            super.onFocusChanged(gainFocus, direction, previousRect);
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height is the rendered image in device pixels and is zero before the first
            // render, so the ScrollView can scroll when the options are taller than the space
            // between its margins.
            int height = layout != null ? layout.image.height * scale : 0;
            setMeasuredDimension(width, height);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only ACTION_UP selects, and taps in the side margins outside the art are ignored.
            if (event.getAction() == MotionEvent.ACTION_UP && layout != null) {
                float x = event.getX() - getOffsetX();
                if (x >= 0 && x < getCellCount() * scale) {
                    // Touch y divided by scale gives the row in the rendered image; optionAt
                    // returns the preset at that row, and selectPlaystyle ignores null.
                    int row = (int) (event.getY() / scale);
                    selectPlaystyle(layout.optionAt(row));
                }
            }
            // Consuming every event makes sure the ACTION_UP of a gesture reaches this view.
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            selectDefault();
            return true;
        }
    }

    private final class ConfirmButton extends View {
        private final Paint paint = new Paint();

        ConfirmButton(Context context) {
            super(context);
            setClickable(true);
            setFocusable(true);
        }

        /**
         * The button image is rendered again only when the pressed state changes, so repeated move
         * events with the same state do no work.
         */
        private void setPressedState(boolean pressed) {
            if (buttonPressed == pressed) {
                return;
            }
            buttonPressed = pressed;
            ImageFactory.PixelGrid go = ChoiceScreen.renderGoButton(source, stringResolver,
                    selected, buttonPressed);
            buttonBitmap = Bitmap.createBitmap(go.pixels, go.width, go.height, Bitmap.Config.ARGB_8888);
            invalidate();
        }

        private Rect getButtonBounds() {
            if (buttonBitmap == null) {
                return new Rect();
            }
            int width = buttonBitmap.getWidth() * scale;
            int height = buttonBitmap.getHeight() * scale;
            int left = (getWidth() - width) / 2;
            // Centers the image within the bottom 53 cells of the 62-cell button view. Example: at
            // scale 3 with a view height of 186 and an image 10 cells (30 px) tall, top = 186 -
            // 159 + (159 - 30) / 2 = 91.
            int top = getHeight() - scale * 53
                    + (scale * 53 - height) / 2;
            return new Rect(left, top, left + width, top + height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(0xC0000000);
            // Translucent dark backing below the separator row, which is one scale tall.
            canvas.drawRect(0, scale, getWidth(), getHeight(), paint);
            // The separator is 12 cells shorter than the art on each side and centered; for
            // example, 360 cells at scale 3 give 1008 px.
            int separatorWidth = (getCellCount() - 24) * scale;
            int separatorLeft = (getWidth() - separatorWidth) / 2;
            paint.setColor(0xFF8C7846);
            canvas.drawRect(separatorLeft, 0, separatorLeft + separatorWidth, scale, paint);
            if (buttonBitmap != null) {
                canvas.drawBitmap(buttonBitmap, null, getButtonBounds(), PlaystyleChooser.this.paint);
            }
            if (isFocused() && !isInTouchMode()) {
                paint.setColor(0xFFC8B074);
                Rect frame = getButtonBounds();
                // The frame sits 2 cells outside the image and is drawn as four strips, each one
                // scale thick.
                frame.inset(-2 * scale, -2 * scale);
                canvas.drawRect(frame.left, frame.top, frame.right, frame.top + scale, paint);
                canvas.drawRect(frame.left, frame.bottom - scale, frame.right, frame.bottom, paint);
                canvas.drawRect(frame.left, frame.top, frame.left + scale, frame.bottom, paint);
                canvas.drawRect(frame.right - scale, frame.top, frame.right, frame.bottom, paint);
            }
        }

        @Override
        protected void onFocusChanged(boolean gainFocus, int direction, Rect previousRect) {
            super.onFocusChanged(gainFocus, direction, previousRect);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean shouldLaunch = false;
            boolean inside = getButtonBounds().contains((int) event.getX(), (int) event.getY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press starts only on the image itself, not on the rest of the bottom band.
                    setPressedState(inside);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Leaving the image releases the press, and sliding back onto it does not
                    // restore it.
                    setPressedState(inside && buttonPressed);
                    break;
                case MotionEvent.ACTION_UP:
                    // A launch needs both conditions: the press survived every move, and the lift
                    // happens on the image.
                    shouldLaunch = buttonPressed && inside;
                    setPressedState(false);
                    if (shouldLaunch) {
                        performClick();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    setPressedState(false);
                    break;
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            DebugLog.log("playstyle choice: " + selected + " taken");
            // Runs for taps and for key or accessibility clicks alike, and always sends the
            // current selection.
            listener.onChoice(selected);
            return true;
        }
    }
}
