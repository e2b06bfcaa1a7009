/*
 * Swaps a dialog's two standard buttons for drawn ones in a ButtonRow added to the same container,
 * while the originals stay hidden and still receive clicks. mergeButtons first checks whether the
 * theme sprite and label fit the screen. It then builds both replacements through createButton and
 * hides every non-button child of the container. BitmapButton instances align themselves after
 * attachment: each one walks the whole view tree and widens all of them to the widest one's tile
 * count. ButtonRow decides at measure time whether the pair fits side by side or must be stacked.
 */
package com.caltania.diablo2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.archive.TileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Ersetzt die beiden Textknöpfe eines Dialogs durch gezeichnete Knöpfe in einer eigenen Zeile.
 *
 * <p>Die ursprünglichen Knöpfe werden nicht entfernt, sondern ausgeblendet ({@code GONE}) und
 * weiterhin per {@code performClick()} ausgelöst.</p>
 */
abstract class DialogButtons {

    /**
     * Führt {@code ok} und {@code dc} zu einer Knopfzeile zusammen. Das klassische Aussehen bleibt,
     * wenn der Dialog breiter als 95 % des Bildschirms würde oder die Beschriftung nicht in einen Knopf passt.
     */
    static void mergeButtons(Dialog dialog, Button ok, Button dc) {
        ThemeCache assets = ThemeCache.getInstance();
        if (assets == null || ok == null || dc == null) return;
        if (!(ok.getParent() instanceof ViewGroup) || ok.getVisibility() != View.VISIBLE || dc.getVisibility() != View.VISIBLE)
            return;
        ViewGroup buttonContainer = (ViewGroup) ok.getParent();
        Context context = ok.getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Minimum width for the drawn row: the scaled stone sprite plus 64 dp. For example, a 200
        // px sprite at scale 2 on a density-2 screen gives 400 + 128 = 528, and on a 540 px wide
        // screen that exceeds 513 (95 %), so the method returns early.
        int paddedSize = assets.stonesBitmap.getWidth() * assets.scale + Math.round(64 * metrics.density);
        if (paddedSize > metrics.widthPixels * 0.95F) return;
        // Trims the trailing ellipsis and uppercases with Locale.ROOT, so this label is measured
        // in the same form as the drawn buttons render it; it must stay 32 px narrower than the
        // sprite.
        String titleOrNull = ok.getText().toString().replace(" \u2026", "").replace(" ...", "")
                .toUpperCase(Locale.ROOT);
        if (assets.fontExocet10.textWidth(titleOrNull) > assets.stonesBitmap.getWidth() - 32)
            return; // breiter als ein Knopf
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            android.view.WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
            // Only an explicit positive width is widened; MATCH_PARENT and WRAP_CONTENT are
            // negative constants and are left alone.
            if (attributes.width > 0 && attributes.width < paddedSize)
                dialogWindow.setLayout(paddedSize, attributes.height);
        }
        // Both replacements forward to performClick on the hidden originals, so whatever click
        // handling the dialog attached to them still runs. Cancel becomes a styled text button
        // (type 3), while type 1 makes OK a framed menu button.
        View cancelView = createButton(context, assets, 3, dc.getText().toString(), () -> dc.performClick());
        View okView = createButton(context, assets, 1, ok.getText().toString(), () -> ok.performClick());
        okView.setEnabled(ok.isEnabled());
        ButtonRow bar = new ButtonRow(context, cancelView, okView);
        // The originals become GONE rather than being removed, so references the dialog keeps to
        // them stay valid.
        ok.setVisibility(View.GONE);
        dc.setVisibility(View.GONE);
        dc.setTag(cancelView);
        // alles außer den Knöpfen aus der Knopfzeile ausblenden
        for (int childIndex = 0; childIndex < buttonContainer.getChildCount(); childIndex++) {
            View child = buttonContainer.getChildAt(childIndex);
            if (!(child instanceof Button)) child.setVisibility(View.GONE);
        }
        buttonContainer.addView(bar, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Typ 3: gestylter Textknopf; Typ 2: Bitmapknopf, sofern dessen Grafik vorhanden ist;
     * sonst ein gerahmter Menüknopf.
     */
    static View createButton(Context context, ThemeCache assets, int type, String text, Runnable runnable) {
        // Type 3 gets the raw text; the other types use the label without the ellipsis suffix.
        // Type 2 falls back to the framed button when buySellUpPixels is missing.
        if (type == 3) {
            return ButtonFactory.createStyledButton(context, assets, text, runnable);
        }
        String label = text.replace(" \u2026", "").replace(" ...", "");
        if (type == 2 && assets.buySellUpPixels != null) {
            return new BitmapButton(context, assets, label, runnable);
        }
        return new BitmapTextView.IconButtonView(context, assets, true, label, runnable);
    }

    /** Knopf aus gekachelter Bitmap mit zentrierter, ganzzahlig skalierter Beschriftung. */
    static final class BitmapButton extends View {
        private final ThemeCache theme;
        private final Paint paint = new Paint();
        private final RectF destRect = new RectF();
        private Bitmap normalBitmap, pressedBitmap;
        private final Bitmap textBitmap;
        /**
         * Tile count this button's own label needs; centerAll raises every button to the largest
         * such value.
         */
        private final int requiredScale;
        private int currentScale;

        BitmapButton(Context context, ThemeCache strings, String text, Runnable runnable) {
            super(context);
            this.theme = strings;
            this.textBitmap = ThemeCache.renderText(strings.fontExocet10, text.toUpperCase(Locale.ROOT),
                    6908265);
            this.requiredScale = TileUtils.paddingSteps(textBitmap.getWidth());
            // currentScale starts at 0, so this call builds the bitmaps at the button's own width.
            rebuildBitmaps(requiredScale);
            paint.setFilterBitmap(false);
            setClickable(true);
            setOnClickListener(view -> runnable.run());
            FocusHighlighter.styleFocusable(this);
            setContentDescription(text);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the measure specs: the size is always the background bitmap times the theme
            // scale.
            setMeasuredDimension(normalBitmap.getWidth() * theme.scale, normalBitmap.getHeight() * theme.scale);
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            invalidate(); // Gedrückt/Gesperrt sofort sichtbar
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // alle Bitmapknöpfe im Fenster angleichen und zentrieren
            post(this::realign);
        }

        /**
         * Depth-first search of the tree below root, collecting every BitmapButton found.
         */
        private static void collectViews(View root, List<BitmapButton> result) {
            if (root instanceof BitmapButton) result.add((BitmapButton) root);
            else if (root instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) root;
                for (int i = 0; i < vg.getChildCount(); i++) collectViews(vg.getChildAt(i), result);
            }
        }

        /**
         * Zentriert alle {@link BitmapButton}s horizontal und gibt ihnen
         * dieselbe Breite (die des breitesten).
         */
        private static void centerAll(View root) {
            List<BitmapButton> found = new ArrayList<>();
            collectViews(root, found);
            int maxScale = 0;
            for (BitmapButton candidate : found) maxScale = Math.max(maxScale, candidate.requiredScale);
            for (BitmapButton button : found) {
                button.rebuildBitmaps(maxScale);
                ViewGroup.LayoutParams lp = button.getLayoutParams();
                // setLayoutParams is called only when the gravity actually changes, to avoid
                // triggering another layout pass. Parents other than LinearLayout or FrameLayout
                // keep their layout params.
                if (lp instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) lp).gravity != Gravity.CENTER_HORIZONTAL) {
                    ((LinearLayout.LayoutParams) lp).gravity = Gravity.CENTER_HORIZONTAL;
                    button.setLayoutParams(lp);
                } else if (lp instanceof FrameLayout.LayoutParams && ((FrameLayout.LayoutParams) lp).gravity != Gravity.CENTER_HORIZONTAL) {
                    ((FrameLayout.LayoutParams) lp).gravity = Gravity.CENTER_HORIZONTAL;
                    button.setLayoutParams(lp);
                }
            }
        }

        private void realign() {
            centerAll(getRootView());
        }

        private void rebuildBitmaps(int newScale) {
            // Rebuilding is skipped for an unchanged scale, which keeps repeated realign passes
            // from reallocating bitmaps.
            if (newScale == currentScale) return;
            currentScale = newScale;
            int newWidth = TileUtils.paddedSize(newScale);
            // Both state bitmaps are 32 px high and newWidth wide, built from the tiled pixel
            // arrays. requestLayout follows because the measured width depends on these bitmaps.
            normalBitmap = Bitmap.createBitmap(TileUtils.padTiles(theme.buySellUpPixels, newScale, 32),
                    newWidth, 32, Bitmap.Config.ARGB_8888);
            pressedBitmap = Bitmap.createBitmap(TileUtils.padTiles(theme.buySellDownPixels, newScale, 32),
                    newWidth, 32, Bitmap.Config.ARGB_8888);
            requestLayout();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int scale = theme.scale;
            // A disabled button never shows the pressed sprite. The alpha of 115 dims both
            // background and text, since they share one paint.
            boolean pressed = isPressed() && isEnabled();
            paint.setAlpha(isEnabled() ? 255 : 115); // gesperrt: klar ausgegraut
            destRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(pressed ? pressedBitmap : normalBitmap, null, destRect, paint);
            // Beschriftung zentriert, gedrückt um scale versetzt, ganzzahliger Faktor
            int textScale = TileUtils.maxScaleFactor(textBitmap.getWidth(),
                    normalBitmap.getWidth() + 8, scale);
            float textWidth = textBitmap.getWidth() * textScale, textHeight = textBitmap.getHeight() * textScale;
            float offset = pressed ? scale : 0;
            // For example, a 256×64 view with 100×10 text at factor 2 gives left 28 and top 22.
            // When pressed at scale 2 the text moves to 26, 24 (left and down), and rounding keeps
            // it on whole pixels.
            float left = Math.round((getWidth() - textWidth) / 2f - offset);
            float top = Math.round((getHeight() - textHeight) / 2f + offset);
            destRect.set(left, top, left + textWidth, top + textHeight);
            canvas.drawBitmap(textBitmap, null, destRect, paint);
        }

        /** Neu zeichnen, damit der Sperrzustand sofort sichtbar wird. */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            invalidate();
        }
    }

    /**
     * Zeile mit zwei Knöpfen; reicht die Breite nebeneinander nicht, werden sie untereinander gestapelt.
     */
    private static final class ButtonRow extends LinearLayout {
        private final View cancelView;
        private final View okView;
        private boolean vertical;

        ButtonRow(Context context, View cancelView, View okView) {
            super(context);
            this.cancelView = cancelView;
            this.okView = okView;
            int margin = Math.round(8 * context.getResources().getDisplayMetrics().density);
            // Margin is applied left, right and bottom only; the top of the row sits directly
            // under the dialog content.
            setPadding(margin, 0, margin, margin);
            setVertical(false); // onMeasure stellt bei Bedarf um
        }

        private void setVertical(boolean vertical) {
            this.vertical = vertical;
            // Every orientation switch detaches both buttons and re-adds them in the order for
            // that orientation.
            removeAllViews();
            setOrientation(vertical ? VERTICAL : HORIZONTAL);
            // Horizontal mode right-aligns the pair; vertical mode centers the stack.
            setGravity(vertical ? Gravity.CENTER_HORIZONTAL : (Gravity.END | Gravity.CENTER_VERTICAL));
            // horizontal: CANCEL links, OK rechts; vertikal: OK oben
            addView(vertical ? okView : cancelView);
            addView(vertical ? cancelView : okView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int available = View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            // natürliche Breite beider Knöpfe zusammen
            int neededWidth = 0;
            for (View button : new View[]{cancelView, okView}) {
                // Each button is measured unconstrained to get its natural width.
                button.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                neededWidth += button.getMeasuredWidth();
            }
            // Stacking only happens under a bounded width. For example, 400 px available and two
            // 220 px buttons (440) switches to vertical.
            boolean vertical = View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED && neededWidth > available;
            // The switch happens before super.onMeasure, so the current pass already lays out the
            // new order. Comparing with the stored flag avoids re-adding views on every pass.
            if (vertical != this.vertical) setVertical(vertical);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private abstract static class ButtonFactory {
        /** gestylter Textknopf mit Mindesthöhe von 48 dp. */
        static BitmapTextView createStyledButton(Context context, ThemeCache strings, String text,
                                                 Runnable runnable) {
            BitmapTextView button = new BitmapTextView(context, strings, strings.font16,
                    13152372, text);
            button.fixedWidth = true;
            float density = context.getResources().getDisplayMetrics().density;
            int sidePadding = Math.round(10 * density);
            // Innenabstand so, dass der Knopf mindestens 48 dp hoch wird, aber nie unter 6 dp
            int frameHeight = Math.round(48 * density);
            // For example, at density 2 the frame is 96 px. With font16.lineHeight 16 and scale 2
            // the text takes (16 + 3) × 2 = 38, so the padding is (96 − 38) / 2 = 29, which is
            // above the 12 px floor.
            int verticalPadding = Math.max(Math.round(6 * density),
                    (frameHeight - (strings.font16.lineHeight + 3) * strings.scale) / 2);
            button.setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding);
            button.setClickable(true);
            button.setOnClickListener(view -> runnable.run());
            FocusHighlighter.styleFocusable(button);
            return button;
        }

    }
}
