/*
 * Builds a full-screen yes/no prompt for sending statistics. Its background, scrolling text panel
 * and buttons are pixel images built at a coarse cell resolution and drawn enlarged by a
 * whole-number scale, with bitmap filtering off. onSizeChanged converts the view size into cells,
 * rebuilds every bitmap and places both buttons inside a bottom bar 92 cells tall. Each
 * ChoiceButton tracks its own pressed state, redraws its bitmap when that state changes, and on a
 * completed press logs the answer and reports it through ChoiceListener.
 */
package com.caltania.diablo2;

import android.content.Context;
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

final class TelemetryPromptView extends FrameLayout {
    interface ChoiceListener {
        void onChoice(boolean accepted);
    }

    private final ChoiceScreen.Resources2 source;
    private final ChoiceListener listener;
    private final int scale;
    private final Paint paint = new Paint();
    private final View bitmapView;
    private final ChoiceButton yesButton;
    private final ChoiceButton noButton;
    private final Function textResolver;
    private Bitmap previewBitmap;
    private Bitmap rawBitmap;

    TelemetryPromptView(Context context, ChoiceScreen.Resources2 source, ChoiceListener listener) {
        super(context);
        this.source = source;
        this.listener = listener;
        // For example, a display density of 2.625 gives a scale of 3, and 0.75 is raised to 1, so
        // every cell maps to a whole number of screen pixels.
        this.scale = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        // With filtering off, enlarged bitmaps keep hard pixel edges instead of being blurred.
        this.paint.setFilterBitmap(false);
        // Looks up a string resource by name and gives an empty string when there is none.
        this.textResolver = (Function<String, String>) key -> resolveString(context, key);
        setBackgroundColor(Color.BLACK);
        // The children are stacked in the order they are added: the stretched background, then the
        // scrolling panel, the bottom bar and, on top, the two buttons.
        addView(new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (rawBitmap != null) {
                    canvas.drawBitmap(
                            rawBitmap,
                            null,
                            new Rect(0, 0, getWidth(), getHeight()),
                            paint);
                }
            }
        }, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ScrollView scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.bitmapView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                // The panel is centred across the width at the scaled size and drawn from the top
                // of the scrolled content.
                if (previewBitmap == null) return;
                int left = (getWidth() - previewBitmap.getWidth() * scale) / 2;
                canvas.drawBitmap(
                        previewBitmap,
                        null,
                        new Rect(
                                left,
                                0,
                                left + previewBitmap.getWidth() * scale,
                                previewBitmap.getHeight() * scale),
                        paint);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Reporting the scaled bitmap height lets the ScrollView scroll when the panel is
                // taller than the space between the margins; before the first bitmap is built the
                // height is 0.
                setMeasuredDimension(
                        MeasureSpec.getSize(widthMeasureSpec),
                        previewBitmap != null ? previewBitmap.getHeight() * scale : 0);
            }
        };
        scroll.addView(this.bitmapView);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The bottom margin keeps the panel clear of the 92-cell bar, whose height matches the bar
        // view and the offset used in placeButton.
        scrollParams.bottomMargin = scale * 92;
        scrollParams.topMargin = scale * 18;
        addView(scroll, scrollParams);
        addView(new View(context) {
            private final Paint tint = new Paint();

            @Override
            protected void onDraw(Canvas canvas) {
                tint.setColor(-1073741824);
                // The tint starts one scale unit down, leaving room for the line drawn along the
                // top edge.
                canvas.drawRect(
                        0f,
                        scale,
                        getWidth(),
                        getHeight(),
                        tint);
                int cells = visibleCellCount();
                // The line is 24 cells narrower than the visible width and centred: a 1080-pixel
                // view at scale 3 has 360 cells, so the line is 1008 pixels wide and starts at 36.
                int innerW = (cells - 24) * scale;
                int innerL = (getWidth() - innerW) / 2;
                tint.setColor(-7571386);
                canvas.drawRect(
                        innerL,
                        0f,
                        innerL + innerW,
                        scale,
                        tint);
            }
        }, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, scale * 92, Gravity.BOTTOM));
        this.yesButton = new ChoiceButton(context, true);
        this.noButton = new ChoiceButton(context, false);
        addView(this.yesButton);
        addView(this.noButton);
    }

    private int visibleCellCount() {
        // The width in cells is limited to between 1 and 400: 1080 pixels at scale 3 gives 360,
        // while 2560 at scale 2 is capped at 400.
        return Math.min(
                400,
                Math.max(1, getWidth() / scale));
    }

    private static String resolveString(Context context, String name) {
        // getIdentifier returns 0 when no resource has that name.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }

    View getYesButton() {
        return yesButton;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmaps cannot be made with a zero size, so nothing is rebuilt until the view has a real
        // size.
        if (w <= 0 || h <= 0) return;
        int cells = Math.max(1, w / scale);
        int rows = Math.max(1, h / scale);
        // The background is built at the full cell size of the view and later stretched to cover
        // it. The panel uses the capped width, so on wide screens it is narrower than the view and
        // centred.
        int[] background = ChoiceScreen.scaleBackground(source, cells, rows);
        rawBitmap = Bitmap.createBitmap(background, cells, rows, Bitmap.Config.ARGB_8888);
        ImageFactory.PixelGrid panel = TelemetryLayout.buildPanel(source, textResolver, visibleCellCount());
        previewBitmap = Bitmap.createBitmap(
                panel.pixels,
                panel.width,
                panel.height,
                Bitmap.Config.ARGB_8888);
        // The unselected yes image is built only to size both buttons, so the yes and no buttons
        // get the same dimensions.
        ImageFactory.PixelGrid yes = TelemetryLayout.buildYesButton(source, textResolver, false);
        placeButton(yesButton, TelemetryLayout.computeCenteredBounds(yes, cells), h);
        placeButton(noButton, TelemetryLayout.computeButtonBounds(yes, cells), h);
        // The layout requests are posted so they run after the current size pass, not during it.
        post(this::relayoutButtons);
        invalidate();
    }

    private void relayoutButtons() {
        bitmapView.requestLayout();
        yesButton.requestLayout();
        noButton.requestLayout();
    }

    /**
     * bounds holds x, y, width and height in cells. The y value is measured from the top of the
     * bottom bar, which starts 92 cells above the view's bottom edge.
     */
    private void placeButton(ChoiceButton button, int[] bounds, int viewHeight) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                bounds[2] * scale,
                bounds[3] * scale);
        params.leftMargin = bounds[0] * scale;
        params.topMargin = viewHeight - 92 * scale
                + bounds[1] * scale;
        button.setLayoutParams(params);
        button.rebuildBitmap();
    }

    private final class ChoiceButton extends View {
        private final boolean isYes;
        private final Paint strokePaint = new Paint();
        private Bitmap bitmap;
        private boolean selected;

        ChoiceButton(Context context, boolean isYes) {
            super(context);
            this.isYes = isYes;
            setClickable(true);
            setFocusable(true);
            // The spoken label comes from the same string lookup as the drawn text, so it is an
            // empty string when the resource is missing.
            setContentDescription((CharSequence) textResolver.apply(isYes ? "telemetry_yes" : "telemetry_no"));
            setOnClickListener(view -> onChoiceClicked(isYes, view));
        }

        private void onChoiceClicked(boolean yes, View view) {
            DebugLog.log("statistics question: " + (yes ? "yes" : "no"));
            listener.onChoice(yes);
        }

        private void updateSelection(boolean value) {
            // The bitmap is rebuilt only when the pressed state actually changes, not on every
            // move event.
            if (selected == value) return;
            selected = value;
            rebuildBitmap();
        }

        void rebuildBitmap() {
            ImageFactory.PixelGrid grid;
            if (isYes) {
                grid = TelemetryLayout.buildYesButton(source, textResolver, selected);
            } else {
                grid = TelemetryLayout.buildNoButton(source, textResolver, selected);
            }
            bitmap = Bitmap.createBitmap(grid.pixels, grid.width, grid.height, Bitmap.Config.ARGB_8888);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null) return;
            int width = bitmap.getWidth() * scale;
            int height = bitmap.getHeight() * scale;
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            canvas.drawBitmap(
                    bitmap,
                    null,
                    new Rect(left, top, left + width, top + height),
                    paint);
            // The focus frame appears only when the view is focused outside touch mode. It is
            // inset by half the stroke width so it lies fully inside the view.
            if (isFocused() && !isInTouchMode()) {
                strokePaint.setColor(-3624844);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(scale);
                canvas.drawRect(
                        scale / 2f,
                        scale / 2f,
                        getWidth() - scale / 2f,
                        getHeight() - scale / 2f,
                        strokePaint);
            }
        }

        @Override
        protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean inside = event.getX() >= 0
                    && event.getY() >= 0
                    && event.getX() < getWidth()
                    && event.getY() < getHeight();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    updateSelection(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once the finger leaves the button, selected stays false even if it comes
                    // back inside, so that press can no longer turn into a click.
                    updateSelection(inside && selected);
                    break;
                case MotionEvent.ACTION_UP:
                    // The button counts as clicked only if the press stayed selected and ended
                    // inside; performClick then runs the click listener set in the constructor.
                    boolean clicked = selected && inside;
                    updateSelection(false);
                    if (clicked) performClick();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    updateSelection(false);
                    break;
            }
            // Returning true for every action keeps the rest of the gesture coming to this view.
            return true;
        }
    }
}
