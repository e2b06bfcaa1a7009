package com.caltania.diablo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.caltania.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen overlay holding one menu box. Each build lays its children and text out from y = 0,
 * and layoutRows then shifts everything down once to centre the box.
 */
final class OverlayMenuView extends FrameLayout {
    interface MenuListener {
        void onConfirm();

        void onChoose(int index);

        void close();
    }

    private final AssetStore theme;
    private final Paint bitmapPaint = new Paint();
    private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint accentPaint = new Paint();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final List<float[]> bitmapBounds = new ArrayList<>();
    private final RectF bounds = new RectF();
    private final PanelLayout metrics;
    private final SaveFiles.SaveInfo info;
    private final MenuListener listener;
    private final Bitmap normalButtonBg;
    private final Bitmap pressedButtonBg;
    private Bitmap backdrop;
    private boolean highlighted;
    private float separatorY = -1f;

    OverlayMenuView(Context context, AssetStore theme, PanelLayout metrics, SaveFiles.SaveInfo info, MenuListener listener) {
        super(context);
        this.theme = theme;
        this.metrics = metrics;
        this.info = info;
        this.listener = listener;
        // FrameLayout is a ViewGroup, which skips onDraw unless this is cleared, so the backdrop,
        // text and separator would never be painted.
        setWillNotDraw(false);
        // The box frame and the button backgrounds are stretched without filtering, so their
        // pixels stay sharp.
        bitmapPaint.setFilterBitmap(false);
        shadePaint.setColor(Color.argb(235, 0, 0, 0));
        accentPaint.setColor(Color.rgb(110, 96, 60));
        normalButtonBg = toBitmap(theme.wideButton);
        pressedButtonBg = toBitmap(theme.wideButtonAlt);
        buildDefaultLayout();
    }

    /** Adds a button as a child at the given position and size. */
    private void addButton(MenuButton button, float x, float y, float width, float height) {
        LayoutParams params = new LayoutParams(Math.round(width), Math.round(height));
        params.leftMargin = Math.round(x);
        params.topMargin = Math.round(y);
        addView(button, params);
    }

    /** Passes the chosen act to the listener. */
    private void notifyChoice(int index) {
        listener.onChoose(index);
    }

    /** Converts packed ARGB pixels into an Android bitmap. */
    private static Bitmap toBitmap(ImageFactory.PixelGrid data) {
        return Bitmap.createBitmap(data.pixels, data.width, data.height, Bitmap.Config.ARGB_8888);
    }

    /** Width of the menu box, bounded by the screen, the button width and the content area. */
    private float menuWidth() {
        PanelLayout c = metrics;
        // For example, with scale 1, screenWidth 1280, buttonWidth 400 and a content width of
        // 1000: min(1256, max(560, min(1000, 720))) = 720. The screen cap is applied last, so it
        // keeps a 12 * scale margin on each side even on narrow screens.
        return Math.min(c.screenWidth - 24f * c.scale,
                Math.max(c.buttonWidth + 160f * c.scale, Math.min(c.rowRight - c.rowLeft, 720f * c.scale)));
    }

    /** Moves focus to the button marked for default focus, if any. */
    private void requestSelectedFocus() {
        View selected = findSelectedButton();
        if (selected != null) selected.requestFocus();
    }

    /** Moves focus to the button marked for default focus, if any. */
    private void requestSelectedFocusNow() {
        View selected = findSelectedButton();
        if (selected != null)
            selected.requestFocus();
    }

    /** Text shown under an act button that can't be chosen, or null for none. */
    static String optionLabel(Context context, SaveFiles.SaveInfo info, int act) {
        SaveFiles.SaveStatus status = info.getStatus();
        // When the save status is not NONE, only act 0 gets a label. Acts 1 and 2 return null.
        if (status == SaveFiles.SaveStatus.DEAD_HARDCORE) {
            return act == 0 ? context.getString(R.string.normal_dead_label) : null;
        }
        if (status != SaveFiles.SaveStatus.NONE) {
            return act == 0 ? context.getString(R.string.create_new_character) : null;
        }
        final int resource;
        if (act == 1) {
            resource = info.isExpansion() ? R.string.normal_single_player : R.string.single_player;
        } else {
            resource = info.isExpansion() ? R.string.expansion_character_type : R.string.classic_character_type;
        }
        return context.getString(resource);

    }

    /**
     * Adds contentTop to every stored text top, the separator and every child margin, so it must
     * run exactly once after each build. A second call would shift everything again.
     */
    private void layoutRows(float x, float width, float height, int type) {
        // The box is centred vertically but never starts above 12 * scale. For example, a 900 px
        // box on a 720 px screen starts at 12 * scale and runs past the bottom.
        float contentTop = Math.max(12f * metrics.scale, (metrics.screenHeight - height) / 2f);
        bounds.set(x, contentTop, x + width, contentTop + height);
        // Everything was laid out from y = 0; shift it down so the box is vertically centered.
        for (float[] bitmapBound : bitmapBounds) {
            bitmapBound[1] += contentTop;
        }
        if (separatorY >= 0f) {
            separatorY += contentTop;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            params.topMargin += Math.round(contentTop);
            child.setLayoutParams(params);
        }
        // Cleared first so that a theme without charSelectBox falls back to the stroked border in
        // onDraw.
        backdrop = null;
        if (theme.charSelectBox != null) {
            // The frame is tiled in source pixels, then stretched to the box. For example, width
            // 600 at canvasScale 3 gives 200 cells, with at least 9 in each direction.
            int cellWidth = Math.max(9, Math.round(width / metrics.canvasScale));
            int cellHeight = Math.max(9, Math.round(height / metrics.canvasScale));
            int headerSize = 4;
            int[] framePixels = AssetStore.tileFrame(theme.charSelectBox, headerSize, cellWidth, cellHeight);
            for (int i = 0; i < framePixels.length; i++) framePixels[i] = AssetStore.shadeColor(framePixels[i], type);
            backdrop = Bitmap.createBitmap(framePixels, cellWidth, cellHeight, Bitmap.Config.ARGB_8888);
        }
        invalidate();
    }

    /** Rebuilds the default menu and, without touch input, focuses its default button. */
    private void rebuildAndFocus() {
        buildDefaultLayout();
        // Posted so that focus is requested after the rebuilt children are attached.
        if (!isInTouchMode()) post(this::requestSelectedFocusNow);
    }

    /** Builds the default menu: title, info line, one button per act and the two bottom rows. */
    private void buildDefaultLayout() {
        // The lists must be emptied before rebuilding, because layoutRows shifts every entry they
        // hold and stale entries would be drawn and shifted twice.
        highlighted = false;
        removeAllViews();
        bitmaps.clear();
        bitmapBounds.clear();
        Context c = getContext();
        float s = metrics.scale;
        float f = metrics.imageScale;
        float w = menuWidth(), left = (metrics.screenWidth - w) / 2f, cx = metrics.screenWidth / 2f;
        int strong = info.isHardcore() ? 0xD03030 : 0xC8B074;
        // Falls back to the save file name when the character name is empty.
        String name = info.charName.isEmpty() ? info.fileName : info.charName;
        float y = addTextBlock(theme.font16.render(name, strong), cx, 34f * s, f);
        ImageFactory.PixelGrid title = theme.fontFormal10.render(
                c.getString(R.string.character_title, LibraryView.getStatusLabel(c, info.classId), info.level),
                0xA0A0A0);
        y = addTextBlock(title, cx, y + 6f * s, 1.2f * f);
        y += 26f * s;
        // Any status other than NONE makes maxAct -1. That locks all three acts, leaves nothing
        // selected and gives the Delete button default focus.
        int maxAct = info.getStatus() == SaveFiles.SaveStatus.NONE ? info.getMaxAct() : -1;
        int selected = maxAct >= 0 ? info.getValidAct() : -1;
        for (int act = 0; act < 3; act++) {
            boolean locked = act > maxAct;
            ImageFactory.PixelGrid label = theme.fontExocet10.render(LibraryView.getLevelLabel(c, act), 0x696969);
            boolean isSelected = act == selected;
            final int chosenAct = act;
            // Locked acts get no action, so MenuButton draws them dimmed and not focusable.
            Runnable action = locked ? null : () -> notifyChoice(chosenAct);
            MenuButton button = new MenuButton(c, label, true, !locked, isSelected, action);
            addButton(button, cx - metrics.buttonWidth / 2f, y, metrics.buttonWidth, metrics.buttonHeight);
            y += metrics.buttonHeight + 2f * s;
            String reason = act == selected ? c.getString(R.string.continue_campaign)
                    : locked ? optionLabel(c, info, act) : null;
            if (reason != null) {
                ImageFactory.PixelGrid row = theme.fontFormal10.render(
                        reason,
                        act == selected ? 0xC8B074 : 0x909090);
                y = addTextBlock(row, cx, y, 1.2f * f);
            } else {
                // With no label, the line height is still reserved so that every act row takes the
                // same vertical space.
                y += theme.fontFormal10.lineHeight * f * 1.2f;
            }
            y += 12f * s;
        }
        separatorY = y + 6f * s;
        y += 22f * s;
        // Row height is never below 48 dp, whatever the font size.
        float rowHeight = Math.max(theme.font16.lineHeight * f + 24f * s,
                48f * getResources().getDisplayMetrics().density);
        MenuButton confirm = new MenuButton(c,
                theme.font16.render(c.getString(R.string.delete), 0xD03030),
                false, true, maxAct < 0, listener::onConfirm);
        addButton(confirm, left + 20f * s, y, w - 40f * s, rowHeight);
        y += rowHeight;
        MenuButton close = new MenuButton(c,
                theme.font16.render(c.getString(R.string.cancel), 0xC8B074),
                false, true, false, listener::close);
        addButton(close, left + 20f * s, y, w - 40f * s, rowHeight);
        y += rowHeight + 20f * s;
        // y is now the total box height, measured from 0.
        layoutRows(left, w, y, 1);
    }

    /** Adds a centered text bitmap at y, scaled to fit the menu width; returns the y below it. */
    private float addTextBlock(ImageFactory.PixelGrid data, float cx, float y, float maxScale) {
        Bitmap bitmap = toBitmap(data);
        // Text is shrunk to fit the menu width minus 20 * scale on each side. For example, a 700
        // px bitmap in a 600 px menu at scale 1 gives min(maxScale, 560 / 700) = 0.8.
        // Math.max(1, ...) avoids dividing by a zero width.
        float scale = Math.min(maxScale, (menuWidth() - 40f * metrics.scale) / Math.max(1, bitmap.getWidth()));
        bitmaps.add(bitmap);
        // Stores {left, top, scale}. top is still relative to 0 until layoutRows adds contentTop.
        bitmapBounds.add(new float[]{cx - bitmap.getWidth() * scale / 2f, y, scale});
        return y + bitmap.getHeight() * scale;
    }

    /** Save file name this overlay was built for. */
    String getName() {
        return info.fileName;
    }

    boolean isHighlighted() {
        return highlighted;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dims the whole screen behind the box.
        canvas.drawColor(Color.argb(150, 0, 0, 0));

        canvas.drawRect(bounds, shadePaint);
        if (backdrop != null) canvas.drawBitmap(backdrop, null, bounds, bitmapPaint); else {
            Paint border = new Paint();
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(3f * metrics.scale);
            // The border is red in the error layout, where highlighted is true.
            border.setColor(highlighted ? Color.rgb(170, 30, 30) : Color.rgb(200, 176, 116));
            canvas.drawRect(bounds, border);
        }
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap bitmap = bitmaps.get(i);
            float[] placement = bitmapBounds.get(i);
            float left = placement[0], top = placement[1], scale = placement[2];
            canvas.drawBitmap(bitmap, null,
                    new RectF(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale),
                    iconPaint);
        }
        if (separatorY >= 0f) {
            float s = metrics.scale;
            canvas.drawRect(bounds.left + 40f * s, separatorY, bounds.right - 40f * s,
                    separatorY + Math.max(1f, 2f * s), accentPaint);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every event so that the ACTION_DOWN is consumed and the later ACTION_UP
        // arrives here. Touches never pass to views underneath. Lifting a finger outside the box
        // closes the menu.
        if (event.getAction() == MotionEvent.ACTION_UP && !bounds.contains(event.getX(), event.getY())) listener.close();
        return true;
    }

    /** Returns the first button marked for default focus, or null. */
    View findSelectedButton() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MenuButton && ((MenuButton) child).defaultFocus) return child;
        }
        return null;
    }

    /** Builds the error menu shown for a save that can't be used. */
    void buildErrorLayout() {
        // Makes the fallback border red.
        highlighted = true;
        removeAllViews();
        bitmaps.clear();
        bitmapBounds.clear();
        Context c = getContext();
        float s = metrics.scale;
        float f = metrics.imageScale;
        float width = menuWidth(), left = (metrics.screenWidth - width) / 2f, cx = metrics.screenWidth / 2f;
        String fileName = info.charName.isEmpty() ? info.fileName : info.charName;
        float y = addTextBlock(theme.font16.render(c.getString(R.string.save_corrupt, fileName), 0xD03030), cx, 34f * s, f);
        ImageFactory.PixelGrid infoLine = theme.fontFormal10.render(
                c.getString(R.string.character_title, LibraryView.getStatusLabel(c, info.classId), info.level), 0xA0A0A0);
        y = addTextBlock(infoLine, cx, y + 6f * s, 1.2f * f);
        y += 22f * s;
        int[] messages = {R.string.save_corrupt_line_1, R.string.save_corrupt_line_2, R.string.save_corrupt_line_3};
        for (int message : messages)
            y = 6f * s + addTextBlock(theme.fontFormal10.render(c.getString(message), 0xC0C0C0), cx, y, 1.2f * f);
        y += 22f * s;
        // The error layout has no separator.
        separatorY = -1f;

        MenuButton main = new MenuButton(c, theme.fontExocet10.render(c.getString(R.string.main_menu), 0x696969),
                true, true, false, listener::onConfirm);
        addButton(main, cx - metrics.buttonWidth / 2f, y, metrics.buttonWidth, metrics.buttonHeight);
        y += metrics.buttonHeight + 8f * s;

        float rowHeight = Math.max(theme.font16.lineHeight * f + 24f * s,
                48f * getResources().getDisplayMetrics().density);
        MenuButton restore = new MenuButton(c, theme.font16.render(c.getString(R.string.cancel), 0xC8B074),
                false, true, true, this::rebuildAndFocus);
        addButton(restore, left + 20f * s, y, width - 40f * s, rowHeight);
        y += rowHeight + 20f * s;

        layoutRows(left, width, y, 2);
        if (!isInTouchMode()) post(this::requestSelectedFocus);
    }

    /** Focusable button that draws a pre-rendered label, optionally on a framed background. */
    private final class MenuButton extends View {
        final boolean defaultFocus;
        private final Bitmap icon;
        private final boolean framed;
        private Bitmap scaledBitmap;
        private int scale;

        MenuButton(Context context, ImageFactory.PixelGrid data, boolean framed,
                   boolean enabled, boolean defaultFocus, Runnable action) {
            super(context);
            icon = toBitmap(data);
            this.framed = framed;
            // A disabled button never takes default focus, so findSelectedButton can only return a
            // button that accepts focus.
            this.defaultFocus = defaultFocus && enabled;
            if (enabled && action != null) {
                setClickable(true);
                setOnClickListener(view -> action.run());
                FocusHighlighter.styleFocusable(this);
            } else {
                // Buttons without an action can't be focused and are drawn at 40% opacity.
                setFocusable(false);
                setAlpha(0.4f);
            }
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            // Redraws on press-state changes so that the pressed background and offset show.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // When pressed, the label moves left and down by imageScale pixels.
            float s = metrics.imageScale, press = isPressed() ? s : 0f;
            if (framed)
                canvas.drawBitmap(isPressed() ? pressedButtonBg : normalButtonBg, null,
                        new RectF(0f, 0f, getWidth(), getHeight()), bitmapPaint);
            float natural = framed ? s : s * 1.15f;
            float scale = Math.min(natural, (getWidth() - 16f * metrics.scale) / Math.max(1, icon.getWidth()));
            float width = icon.getWidth() * scale, height = icon.getHeight() * scale;
            float left = getWidth() / 2f - width / 2f - press, top = getHeight() / 2f - height / 2f + (framed ? 2f * metrics.scale : 0f) + press;
            // The label is first enlarged by a whole number without filtering, then filtered down
            // to the exact size. For example, scale 2.5 gives 3, and 2.005 gives 2 because of the
            // 0.01 tolerance.
            int integerScale = Math.max(1, (int) Math.ceil(scale - 0.01f));
            // The enlarged copy is rebuilt only when that whole-number factor changes.
            if (scaledBitmap == null || this.scale != integerScale) {
                scaledBitmap = integerScale == 1 ? icon : Bitmap.createScaledBitmap(
                        icon, icon.getWidth() * integerScale, icon.getHeight() * integerScale, false);
                this.scale = integerScale;
            }
            canvas.drawBitmap(scaledBitmap, null,
                    new RectF(left, top, left + width, top + height), iconPaint);
        }
    }
}
