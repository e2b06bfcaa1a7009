/*
 * Shows a scrollable list of saved characters over a scaled, art-based backdrop, with a header
 * panel, animated logo sprites, four icon buttons, a footer summary line and a long-press context
 * menu. The constructor turns asset pixel grids into bitmaps and builds every child view, but
 * nothing is sized or drawn until onSizeChanged builds the shared PanelLayout in `layout`. It then
 * posts layoutChildren to place the children. Every inner view reads that field in onDraw and
 * returns early while it is null. Shared state such as cachedBitmaps, statusMap and contextMenu
 * lives on the outer instance, and setScrolling drives a 50 ms redraw loop for animated frames.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.archive.TitleFormatter;

import com.caltania.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Children are stacked in the order they are added. From bottom to top: backdrop, logo sprites,
 * the scrolling list, the scrollbar overlay, the four icon buttons, then three invisible tap
 * areas. A context menu, when shown, is added last and so sits above all of them.
 */
final class LibraryView extends FrameLayout {
    /**
     * Raw list of SaveFiles.SaveInfo. The constructor makes one EntryItemView per element, and
     * updateCountLabel counts this list rather than the list's child views.
     */
    private final List entries;
    private final ActionListener listener;
    private final AssetStore assets;
    /**
     * Maps a save file name to the FrameSet drawn as that row's icon. It is written by putStatus
     * and read by EntryItemView.onDraw, and a missing or null value just draws no icon.
     */
    private final Map statusMap = new HashMap();
    /**
     * Runs scrollTicker on the UI thread. setScrolling clears every pending callback on this
     * handler before posting, so tickers never pile up.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint bitmapPaint = new Paint();
    private final Paint spritePaint = new Paint(2);
    /**
     * Used only for the two fire sprite layers. ADD blending brightens the pixels beneath instead
     * of covering them.
     */
    private final Paint additivePaint = new Paint();
    /**
     * Reused by scrollTicker for each row's visibility test, to avoid allocating a Rect every 50
     * ms tick.
     */
    private final Rect tempRect = new Rect();
    /**
     * Width, in unscaled font units, of the identity label plus its three trailing spaces. That is
     * the offset where the release label starts inside summaryText.
     */
    private final int prefixWidth;
    private final int labelWidth;
    /**
     * labelWidth and summaryWidth are measured from the same strings that make up summaryBitmap.
     * This lets layoutChildren place the center tap area over just the middle label.
     */
    private final int summaryWidth;
    private final BackgroundView backgroundView;
    private final AnimatedSpritesView spritesView;
    private final ScrollView scrollContainer;
    private final LinearLayout itemList;
    private final View leftActionButton;
    private final View centerActionButton;
    private final View rightActionButton;

    /**
     * Stays null until the view first gets a positive size, and is replaced on every later size
     * change. Drawing, layout and row sizing all check it first.
     */
    private PanelLayout layout;
    /**
     * Non-null exactly while a menu is on screen. showContextMenu refuses to open a second one,
     * and getFocusZone reports zone 6 while it exists.
     */
    private OverlayMenuView contextMenu;
    private ScrollbarView scrollbarView;
    private Bitmap iconBitmap;
    private Bitmap titleBitmap;
    private Bitmap subtitleBitmap;
    private Bitmap arrowBitmap;
    private Bitmap[] skySprites;
    private Bitmap[] hillSprites;
    private Bitmap[] treeSprites;
    private Bitmap[] cloudSprites;
    private Bitmap normalButtonBitmap;
    private Bitmap pressedButtonBitmap;
    private Bitmap emptyBitmap;
    private Bitmap backHintBitmap;
    private Bitmap summaryBitmap;
    private Bitmap countBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap leftPanelBitmap;
    private Bitmap hintBitmap;
    private String filterText = "";
    /**
     * One rendered bitmap per wrapped line of filterText. It is replaced as a whole by setFilter,
     * and when empty the backdrop shows the hint or the empty-list message instead.
     */
    private List previewBitmaps = new ArrayList();
    private PanelLayout.TextLayout textLayout;
    private ActionBannerView actionBanner;
    private boolean hintsEnabled;
    private boolean refreshing;
    /**
     * Lazily built row backdrops, indexed by shade 0 to 2. Their pixel size depends on the current
     * layout, so onSizeChanged empties the array.
     */
    private final Bitmap[] cachedBitmaps = new Bitmap[3];
    private final List iconButtons = new ArrayList();
    /**
     * Added to the view tree on attach and removed on detach. Without removal the tree would keep
     * calling into a detached view.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener = (oldFocus, newFocus) -> onGlobalFocusChanged(oldFocus, newFocus);
    /**
     * Redraw loop for animation. Each run repaints the logo sprites and every row that is at least
     * partly visible, then reschedules itself 50 ms later. It stops on its own once refreshing
     * turns false.
     */
    private final Runnable scrollTicker = new Runnable() {
        public void run() {
            if (!LibraryView.this.refreshing) return;
            LibraryView.this.spritesView.invalidate();
            for (int idx = 0; idx < LibraryView.this.itemList.getChildCount(); idx++) {
                View v = LibraryView.this.itemList.getChildAt(idx);
                // getLocalVisibleRect is false for a row scrolled fully out of the viewport, so
                // off-screen rows are not redrawn.
                if (v.getLocalVisibleRect(LibraryView.this.tempRect)) v.invalidate();
            }
            LibraryView.this.mainHandler.postDelayed(this, 50L);
        }
    };

    /**
     * Everything that depends on screen size is left to onSizeChanged. Here the code only decodes
     * fixed bitmaps, measures the summary text and builds the children in their stacking order.
     */
    LibraryView(Context context, AssetStore assets, List entries, ActionListener listener) {
        super(context);
        this.assets = assets;
        this.listener = listener;
        this.entries = entries;
        this.setBackgroundColor(Color.BLACK);
        this.bitmapPaint.setFilterBitmap(false);
        this.additivePaint.setFilterBitmap(true);
        this.additivePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

        // Each bitmap array stays index-aligned with its source frame array. AnimatedSpritesView
        // reads the frame offsets from the same index it draws.
        this.skySprites = decodeFrames(assets.logoBlackLeft);
        this.hillSprites = decodeFrames(assets.logoBlackRight);
        this.treeSprites = decodeFrames(assets.logoFireLeft);
        this.cloudSprites = decodeFrames(assets.logoFireRight);
        this.normalButtonBitmap = decodeBitmap(assets.wideButton);
        this.pressedButtonBitmap = decodeBitmap(assets.wideButtonAlt);

        // Picks the idle message. An empty list gets the empty-list text; a list where any save is
        // in the NONE state gets the start-new text; otherwise it gets the tap-to-select text.
        int emptyStringId = entries.isEmpty()
                ? R.string.library_empty_characters : (CharacterListView.anyNoneState(entries) ? R.string.library_start_new : R.string.library_tap_select);
        this.emptyBitmap = decodeBitmap(assets.fontFormal10.render(context.getString(emptyStringId), 10526880));
        this.backHintBitmap = decodeBitmap(assets.fontFormal10.render(context.getString(R.string.overlay_momentai_ui_revision_03), 10526880));

        String identityLabel = context.getString(R.string.library_diablo_ii_identity);
        String releaseDate = context.getString(R.string.library_autumn_2000);
        String versionName = TitleFormatter.formatDisplayName(UpdateChecker.getVersionName(context));
        // Builds e.g. "Identity   Date   ·   Version". When the formatter returns null, the text
        // ends after the date with no separator.
        String summaryText = identityLabel + "   " + releaseDate + (versionName != null ? "   ·   " + versionName : "");
        this.summaryBitmap = decodeBitmap(assets.fontFormal10.render(summaryText, 8421504));

        // Widths come from the same font and strings as summaryBitmap, so they stay consistent
        // with what is drawn.
        this.prefixWidth = assets.fontFormal10.textWidth(identityLabel + "   ");
        this.labelWidth = assets.fontFormal10.textWidth(releaseDate);
        this.summaryWidth = assets.fontFormal10.textWidth(summaryText);

        this.backgroundView = new BackgroundView(context);
        this.addView(backgroundView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.spritesView = new AnimatedSpritesView(context);
        this.addView(spritesView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        this.scrollContainer = new ScrollView(context);
        this.scrollContainer.setVerticalScrollBarEnabled(false);
        // Edge overscroll effects are turned off; the scrollbar overlay draws its own track and
        // bottom fade.
        this.scrollContainer.setOverScrollMode(2);
        this.itemList = new LinearLayout(context);
        this.itemList.setOrientation(LinearLayout.VERTICAL);
        this.scrollContainer.addView(itemList);
        this.scrollContainer.setOnScrollChangeListener((v, sx, sy, osx, osy) -> onScrollChanged(v, sx, sy, osx, osy));
        // Height starts at 0, so the list takes no space until layoutChildren gives it the panel's
        // size.
        this.addView(scrollContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));

        this.scrollbarView = new ScrollbarView(context);
        this.addView(scrollbarView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Four icon buttons with indices 0 to 3. The index is both the action code passed to
        // onActionButton and the slot given to PanelLayout.slotX.
        int[] iconStrings = {R.string.overlay_use_better_insulin, R.string.overlay_use_next, R.string.text_stamina, R.string.common_refresh};
        for (int i = 0; i < 4; i++) {
            Bitmap label = decodeBitmap(assets.fontExocet10.render(context.getString(iconStrings[i]), 6908265));
            IconButtonView btn = new IconButtonView(context, i, label);
            iconButtons.add(btn);
            this.addView(btn, new FrameLayout.LayoutParams(0, 0));
        }

        // The three plain Views draw nothing. They are sized tap areas that layoutChildren places
        // over the back hint, the middle of the summary line and the header panel, and they send
        // action codes 6, 5 and 7.
        this.leftActionButton = new View(context);
        leftActionButton.setOnClickListener(v -> onRefreshClick(listener, v));
        this.addView(leftActionButton, new FrameLayout.LayoutParams(0, 0));
        this.centerActionButton = new View(context);
        centerActionButton.setOnClickListener(v -> onEditClick(listener, v));
        this.addView(centerActionButton, new FrameLayout.LayoutParams(0, 0));
        this.rightActionButton = new View(context);
        rightActionButton.setOnClickListener(v -> onDeleteClick(listener, v));
        this.addView(rightActionButton, new FrameLayout.LayoutParams(0, 0));

        // Every focusable control gets the shared focus styling. The rows are skipped; they draw
        // their own focus frame and implement HighlightExempt.
        for (IconButtonView b : (List<IconButtonView>) iconButtons) FocusHighlighter.styleFocusable(b);
        FocusHighlighter.styleFocusable(leftActionButton);
        FocusHighlighter.styleFocusable(centerActionButton);
        FocusHighlighter.styleFocusable(rightActionButton);

        for (Object saveObj : entries) {
            SaveFiles.SaveInfo save = (SaveFiles.SaveInfo) saveObj;
            // Only the first save, found by identity, is marked highlighted. It gets the brighter
            // border and shade, and findFirstSelectedItem looks for it.
            EntryItemView entryView = new EntryItemView(context, save, save == entries.get(0));
            this.itemList.addView(entryView);
        }
    }

    /**
     * Called with false while the context menu is open. Blocking the list's descendants and the
     * buttons keeps D-pad focus inside the menu; dismissContextMenu turns focus back on.
     */
    private void setFocusEnabled(boolean enabled) {
        scrollContainer.setDescendantFocusability(enabled ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
        for (IconButtonView b : (List<IconButtonView>) iconButtons) b.setFocusable(enabled);
        leftActionButton.setFocusable(enabled);
        centerActionButton.setFocusable(enabled);
        rightActionButton.setFocusable(enabled);
    }

    private static Bitmap decodeBitmap(ImageFactory.PixelGrid grid) {
        return Bitmap.createBitmap(grid.pixels, grid.width, grid.height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Turns each frame's pixel array into its own bitmap, in order. An empty frame array yields an
     * empty bitmap array.
     */
    private static Bitmap[] decodeFrames(Archive.Dc6Frame[] frames) {
        Bitmap[] bitmaps = new Bitmap[frames.length];
        for (int i = 0; i < frames.length; i++) {
            Archive.Dc6Frame f = frames[i];
            bitmaps[i] = Bitmap.createBitmap(f.pixels, f.width, f.height, Bitmap.Config.ARGB_8888);
        }
        return bitmaps;
    }

    /**
     * Builds the tiled row backdrop for one shade index on first use, sized in canvas units. For
     * example, a 900 px wide frame at canvasScale 1.5 gives a 600-unit-wide tile. Both sides are
     * clamped to at least 9. The result is cached by index only, so later callers with other sizes
     * get the first size until onSizeChanged clears the cache. When the box asset is absent it
     * returns null and callers fall back.
     */
    private Bitmap getSpriteBitmap(int index, PanelLayout layout, float width, float height) {
        if (assets.charSelectBox == null) return null;
        Bitmap bmp = cachedBitmaps[index];
        if (bmp != null) return bmp;
        int w = Math.max(9, Math.round(width / layout.canvasScale));
        int h = Math.max(9, Math.round(height / layout.canvasScale));
        int[] tiles = AssetStore.tileFrame(assets.charSelectBox, 4, w, h);
        // Each tiled pixel is recolored with the shade that matches the index, so the three cached
        // backdrops differ only in tint.
        for (int i = 0; i < tiles.length; i++) tiles[i] = AssetStore.shadeColor(tiles[i], index);
        bmp = Bitmap.createBitmap(tiles, w, h, Bitmap.Config.ARGB_8888);
        cachedBitmaps[index] = bmp;
        return bmp;
    }

    /**
     * Class ids 0 to 6 map to the seven class names in array order; anything outside that range
     * shows "?".
     */
    static String getStatusLabel(Context ctx, int classId) {
        int[] ids = {R.string.generic_amazon, R.string.generic_sorceress, R.string.library_necromancer, R.string.generic_paladin, R.string.generic_barbarian, R.string.generic_druid, R.string.generic_assassin};
        return (classId >= 0 && classId < 7) ? ctx.getString(ids[classId]) : "?";
    }

    /**
     * Clamps into 0 to 2 before indexing, so -1 gives the first label and 5 gives the last.
     */
    static String getLevelLabel(Context ctx, int level) {
        int[] ids = {R.string.level_act_v, R.string.level_act_iv, R.string.level_act_iii};
        return ctx.getString(ids[Math.max(0, Math.min(2, level))]);
    }

    /**
     * ElapsedFormatter yields a pair of kind and amount. Kinds 0 to 5 pick fixed or counted
     * strings, kinds 2 and 5 choose singular text when the amount is 1, and any other kind goes to
     * the default branch with the same singular check.
     */
    static String formatPlaytime(Context ctx, long now, long timestamp) {
        int[] result = ElapsedFormatter.format(now, timestamp);
        switch (result[0]) {
            case 0: return ctx.getString(R.string.library_last_used_now);
            case 1: return ctx.getString(R.string.library_last_used_minutes_ago, result[1]);
            case 2: int m = result[1]; return ctx.getString(m == 1 ? R.string.library_last_used_hour_ago : R.string.library_last_used_hours_ago, m);
            case 3: return ctx.getString(R.string.library_last_used_yesterday);
            case 4: return ctx.getString(R.string.library_last_used_days_ago, result[1]);
            case 5: int w = result[1]; return ctx.getString(w == 1 ? R.string.library_last_used_week_ago : R.string.library_last_used_weeks_ago, w);
            default: int mm = result[1]; return ctx.getString(mm == 1 ? R.string.library_last_used_long_ago : R.string.library_last_used_most_recent, mm);
        }
    }

    /**
     * Draws the header panel: a dark band with rules on its top and bottom edges, an optional
     * icon, the title with the subtitle under it, and a right-aligned arrow. It does nothing until
     * setHeader has made titleBitmap.
     */
    private void drawOverlay(Canvas cv, PanelLayout layout) {
        if (titleBitmap == null) return;
        float left = layout.panelLeft, right = layout.panelRight, top = layout.panelTop, bottom = layout.panelBottom;
        Paint bg = new Paint();
        bg.setColor(-1342177280);
        cv.drawRect(left, top, right, bottom, bg);
        bg.setColor(Color.rgb(110, 96, 60));
        float bw = Math.max(1f, 2f * layout.scale);
        cv.drawRect(left, top, right, top + bw, bg);
        cv.drawRect(left, bottom - bw, right, bottom, bg);
        float cursor = left + 14f * layout.scale;
        if (iconBitmap != null) {
            // Scales the icon to 52 * scale pixels tall. A 26 px icon at scale 1 is drawn at 2x,
            // and text then starts 14 * scale past its right edge.
            float s = 52f * layout.scale / Math.max(1, iconBitmap.getHeight());
            float dw = (float) iconBitmap.getWidth() * s, dh = (float) iconBitmap.getHeight() * s;
            float dy = (top + bottom) / 2f - dh / 2f;
            cv.drawBitmap(iconBitmap, null, new RectF(cursor, dy, cursor + dw, dy + dh), bitmapPaint);
            cursor += dw + 14f * layout.scale;
        }
        // The title is drawn at 2x and the subtitle at 1.7x of layout.scale. The subtitle's top is
        // the title's bottom.
        float ts = 2f * layout.scale, ss = 1.7f * layout.scale;
        cv.drawBitmap(titleBitmap, null, new RectF(cursor, top + 4f * layout.scale, cursor + (float) titleBitmap.getWidth() * ts, top + 4f * layout.scale + (float) titleBitmap.getHeight() * ts), spritePaint);
        float sy = top + 4f * layout.scale + (float) titleBitmap.getHeight() * ts;
        cv.drawBitmap(subtitleBitmap, null, new RectF(cursor, sy, cursor + (float) subtitleBitmap.getWidth() * ss, sy + (float) subtitleBitmap.getHeight() * ss), spritePaint);
        float ws = 2f * layout.scale;
        float ah = (float) arrowBitmap.getHeight() * ws;
        float ay = (top + bottom) / 2f - ah / 2f;
        // The arrow sits 14 * scale in from the panel's right edge and is centered vertically like
        // the icon.
        cv.drawBitmap(arrowBitmap, null, new RectF(right - 14f * layout.scale - (float) arrowBitmap.getWidth() * ws, ay, right - 14f * layout.scale, ay + ah), spritePaint);
    }

    /**
     * Frame index from uptime. With interval 50, 16 frames and uptime 12345, 12345 / 50 = 246, and
     * 246 % 16 = 6. The interval is clamped to at least 1, and one frame or fewer always gives 0.
     */
    private static int currentFrame(long interval, int total) {
        if (total <= 1) return 0;
        return (int) (SystemClock.uptimeMillis() / Math.max(1L, interval) % (long) total);
    }

    /**
     * Only the thumb position depends on scroll offset, so a redraw of the overlay is all that
     * scrolling needs.
     */
    private void onScrollChanged(View v, int sx, int sy, int osx, int osy) {
        if (scrollbarView != null) scrollbarView.invalidate();
    }

    private static void onRefreshClick(ActionListener l, View v) { l.onActionButton(6); }
    private static void onEditClick(ActionListener l, View v) { l.onActionButton(5); }
    private static void onDeleteClick(ActionListener l, View v) { l.onActionButton(7); }

    private void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (hintsEnabled) updateHoverHint();
    }

    /**
     * Classifies the focused view for FocusPolicy. An open menu outranks everything (6), then
     * preview rows (5), then save rows, then any other attached view (3). Null or detached views
     * give 0.
     */
    private int getFocusZone(View v) {
        if (contextMenu != null) return 6;
        if (v instanceof PreviewItemView) return 5;
        if (v instanceof EntryItemView) {
            EntryItemView e = (EntryItemView) v;
            // A save row with no status gives 4 if it has reached any act above 0, otherwise 1.
            // Rows that do have a status give 2.
            if (e.noStatus) return e.item.getMaxAct() > 0 ? 4 : 1;
            return 2;
        }
        if (v != null && v.getParent() != null) return 3;
        return 0;
    }

    /**
     * hints is a flat array of key and status pairs; an odd trailing element is ignored by the
     * integer halving. Keys 1 and 5 map to shape 1, 2 to 4, 4 to 2, and any other key to 7. Each
     * status becomes its label via getStatusMessage.
     */
    private Bitmap buildHintBitmap(int[] hints) {
        int count = hints.length / 2;
        int[] shapes = new int[count];
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            int key = hints[i * 2];
            int shape = key == 1 || key == 5 ? 1 : (key == 2 ? 4 : (key == 4 ? 2 : 7));
            shapes[i] = shape;
            labels[i] = getStatusMessage(hints[i * 2 + 1]);
        }
        return ButtonBarRenderer.buildButtonStrip(assets.fontFormal10, shapes, labels);
    }

    /**
     * Unlisted status codes, 3 included, fall back to the general creating-or-loading message.
     */
    private String getStatusMessage(int status) {
        int resId;
        switch (status) {
            case 1: resId = R.string.urge_create_a_new_character_or_select_one; break;
            case 2: resId = R.string.library_you_can_load_one_of_start; break;
            case 4: resId = R.string.go_back; break;
            case 5: resId = R.string.library_confirm_incinerate; break;
            case 6: resId = R.string.library_new_character_profile; break;
            case 7: resId = R.string.library_incinerate_this_truly_select; break;
            case 8: resId = R.string.library_open_character_preview; break;
            case 9: resId = R.string.library_this_character_is_still_locked; break;
            default: resId = R.string.library_creating_or_loading_a_character; break;
        }
        return getContext().getString(resId);
    }

    /**
     * Places children from the current PanelLayout and does nothing before one exists.
     * onSizeChanged posts it so it runs after the layout pass that delivered the new size.
     */
    private void layoutChildren() {
        PanelLayout l = layout;
        if (l == null) return;

        FrameLayout.LayoutParams scrollLp = (FrameLayout.LayoutParams) scrollContainer.getLayoutParams();
        scrollLp.topMargin = Math.round(l.top);
        scrollLp.height = Math.round(l.bottom - l.top);
        scrollLp.leftMargin = Math.round(l.left);
        scrollLp.width = Math.round(l.right - l.left);
        scrollContainer.setLayoutParams(scrollLp);

        for (int i = 0; i < itemList.getChildCount(); i++) {
            View child = itemList.getChildAt(i);
            // Every list child, including banners and preview rows, gets the same fixed row
            // height. The scroll and count checks multiply child count by rowHeight.
            child.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(l.rowHeight)));
        }

        for (IconButtonView btn : (List<IconButtonView>) iconButtons) {
            FrameLayout.LayoutParams blp = (FrameLayout.LayoutParams) btn.getLayoutParams();
            blp.width = Math.round(l.buttonWidth);
            blp.height = Math.round(l.buttonHeight);
            // Buttons are centered on centerX; their top offset comes from slotX with the button's
            // index.
            blp.leftMargin = Math.round(l.centerX - l.buttonWidth / 2f);
            blp.topMargin = Math.round(l.slotX(btn.index));
            btn.setLayoutParams(blp);
        }

        FrameLayout.LayoutParams leftLp = (FrameLayout.LayoutParams) leftActionButton.getLayoutParams();
        // Half of sideWidth wide and centered on centerX, since the left margin is centerX minus a
        // quarter of sideWidth. It sits just above the back hint line.
        leftLp.width = Math.round(l.sideWidth / 2f);
        leftLp.height = Math.round(34f * l.scale);
        leftLp.leftMargin = Math.round(l.centerX - l.sideWidth / 4f);
        leftLp.topMargin = Math.round(l.backHintY - 8f * l.scale);
        leftActionButton.setLayoutParams(leftLp);

        // The center button covers only the middle label of the summary line.
        FrameLayout.LayoutParams centerLp = (FrameLayout.LayoutParams) centerActionButton.getLayoutParams();
        // For example, with centerX 500, summaryWidth 300, summaryScale 2, prefixWidth 100,
        // labelWidth 80 and scale 1: the line spans 350 to 650, so the left margin is 350 + 200 -
        // 12 = 388. The width is 160 + 24 = 184, covering the label at 400 to 560 with 12 px to
        // spare on each side.
        float cs = l.centerX;
        float cw = summaryWidth * l.summaryScale;
        centerLp.width = Math.round((float) labelWidth * l.summaryScale + 24f * l.scale);
        centerLp.height = Math.round(34f * l.scale);
        centerLp.leftMargin = Math.round(cs - cw / 2f + (float) prefixWidth * l.summaryScale - 12f * l.scale);
        centerLp.topMargin = Math.round(l.summaryY - 10f * l.scale);
        centerActionButton.setLayoutParams(centerLp);

        FrameLayout.LayoutParams rightLp = (FrameLayout.LayoutParams) rightActionButton.getLayoutParams();
        // Covers the whole header panel, so tapping anywhere on it sends action 7.
        rightLp.width = Math.round(l.panelRight - l.panelLeft);
        rightLp.height = Math.round(l.panelBottom - l.panelTop);
        rightLp.leftMargin = Math.round(l.panelLeft);
        rightLp.topMargin = Math.round(l.panelTop);
        rightActionButton.setLayoutParams(rightLp);
    }

    /**
     * The count comes from entries, but the scroll test uses every list child, banners and
     * previews included. With no entries the label is dropped altogether.
     */
    private void updateCountLabel() {
        PanelLayout l = layout;
        // Without a layout the list is treated as not scrollable and gets the total wording.
        boolean scrollable = l != null && itemList.getChildCount() * l.rowHeight > l.bottom - l.top;
        int count = entries.size();
        if (count == 0) { countBitmap = null; return; }
        int resId = scrollable ? R.plurals.item_cell_scroll_for_more : R.plurals.item_cell_total;
        String text = getResources().getQuantityString(resId, count, count);
        countBitmap = decodeBitmap(assets.fontFormal10.render(text, 10526880));
    }

    /**
     * Rebuilds the hint strip from the zone of whatever view holds focus, then redraws the
     * backdrop that paints it.
     */
    private void updateHoverHint() {
        int zone = getFocusZone(findFocus());
        int[] config = FocusPolicy.slotsFor(zone);
        hintBitmap = buildHintBitmap(config);
        backgroundView.invalidate();
    }

    /**
     * Returns false when no menu is open, so callers can tell whether the call did anything. After
     * removing the menu it turns focus back on. In key mode it then moves focus to the row whose
     * file name matches the menu's name.
     */
    boolean dismissContextMenu() {
        if (contextMenu == null) return false;
        String name = contextMenu.getName();
        removeView(contextMenu);
        contextMenu = null;
        setFocusEnabled(true);
        if (!isInTouchMode()) {
            for (int i = 0; i < itemList.getChildCount(); i++) {
                View child = itemList.getChildAt(i);
                // The loop does not stop at the first match. If several rows share a file name,
                // each requests focus in turn and the last one keeps it.
                if (child instanceof EntryItemView && ((EntryItemView) child).item.fileName.equals(name)) child.requestFocus();
            }
        }
        if (hintsEnabled) updateHoverHint();
        return true;
    }

    /**
     * Ignored while a menu is already open or before the first layout, since the menu is sized
     * from `layout`.
     */
    void showContextMenu(SaveFiles.SaveInfo item) {
        if (contextMenu != null || layout == null) return;
        contextMenu = new OverlayMenuView(getContext(), assets, layout, item, new OverlayMenuView.MenuListener() {
            public void onConfirm() {
                if (contextMenu == null) return;
                // Confirming with no highlighted choice keeps the menu open and shows its error
                // layout instead of selecting.
                if (!contextMenu.isHighlighted()) {
                    contextMenu.buildErrorLayout();
                    return;
                }
                // The menu is dismissed before the listener runs, so the listener sees focus and
                // hints already restored.
                dismissContextMenu();
                listener.onItemSelected(item);
            }
            public void onChoose(int act) {
                dismissContextMenu();
                listener.onItemAction(item, act);
            }
            public void close() { dismissContextMenu(); }
        });
        addView(contextMenu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setFocusEnabled(false);
        // Posted on the menu so focus is requested after the new view has been attached and laid
        // out.
        if (!isInTouchMode()) contextMenu.post(() -> requestContextFocus());
        if (hintsEnabled) updateHoverHint();
    }

    private void requestContextFocus() {
        View v = contextMenu != null ? contextMenu.findSelectedButton() : null;
        if (v != null) v.requestFocus();
    }

    /**
     * Returns true when the key was consumed. FocusPolicy.pick maps key and zone to an action: 1
     * swallows the key, 2 long-clicks the view, 3 sends action button 1, 4 closes the menu.
     * Anything else falls through.
     */
    boolean handleKey(int keyCode, View v) {
        int zone = getFocusZone(v);
        int action = FocusPolicy.pick(keyCode, zone);
        switch (action) {
            case 1: return true;
            case 2: v.performLongClick(); return true;
            case 3: listener.onActionButton(1); return true;
            case 4: dismissContextMenu(); return true;
            default: return false;
        }
    }

    /**
     * Prefers the highlighted row, which the constructor sets only on the first save, and
     * otherwise returns the first icon button.
     */
    View findFirstSelectedItem() {
        for (int i = 0; i < itemList.getChildCount(); i++) {
            View child = itemList.getChildAt(i);
            if (child instanceof EntryItemView && ((EntryItemView) child).highlighted) return child;
        }
        return iconButtons.isEmpty() ? null : (View) iconButtons.get(0);
    }

    /**
     * Walks backwards so removing a child does not shift the indices still to visit. Old preview
     * rows go, and new ones are appended after the save rows.
     */
    void setPreviewItems(List items) {
        for (int i = itemList.getChildCount() - 1; i >= 0; i--) {
            if (itemList.getChildAt(i) instanceof PreviewItemView) itemList.removeViewAt(i);
        }
        PanelLayout l = layout;
        for (Object obj : items) {
            PreviewItemView pv = new PreviewItemView(getContext(), (SessionModel.CharacterEntry) obj);
            // Before the first layout the row wraps its content; layoutChildren later gives it the
            // fixed row height like every other child.
            int h = l != null ? Math.round(l.rowHeight) : LinearLayout.LayoutParams.WRAP_CONTENT;
            itemList.addView(pv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
        }
        updateCountLabel();
        backgroundView.invalidate();
        if (scrollbarView != null) scrollbarView.invalidate();
    }

    /**
     * Stores or replaces the icon frames for one save, then redraws only the rows showing that
     * file.
     */
    void putStatus(String name, FrameSet frequency) {
        statusMap.put(name, frequency);
        for (int i = 0; i < itemList.getChildCount(); i++) {
            View child = itemList.getChildAt(i);
            if (child instanceof EntryItemView && ((EntryItemView) child).item.fileName.equals(name)) child.invalidate();
        }
    }

    void setHeader(String title, String subtitle, int iconId) {
        this.titleBitmap = decodeBitmap(assets.font16.render(title, 13152372));
        this.subtitleBitmap = decodeBitmap(assets.fontFormal10.render(subtitle, 10526880));
        this.arrowBitmap = decodeBitmap(assets.font16.render(">", 10526880));
        // Ids outside itemIcons leave iconBitmap null, and drawOverlay then starts the title at
        // the left inset.
        Archive.Dc6Frame icon = iconId >= 0 && iconId < assets.itemIcons.length ? assets.itemIcons[iconId] : null;
        this.iconBitmap = icon != null ? Bitmap.createBitmap(icon.pixels, icon.width, icon.height, Bitmap.Config.ARGB_8888) : null;
        backgroundView.invalidate();
    }

    /**
     * Repeating the current setting is a no-op. Turning hints off drops the strip, so the backdrop
     * falls back to the empty-list message.
     */
    void setHintsEnabled(boolean on) {
        if (on == hintsEnabled) return;
        hintsEnabled = on;
        if (on) updateHoverHint();
        else { hintBitmap = null; backgroundView.invalidate(); }
    }

    /**
     * Also used to stop the loop: removeCallbacksAndMessages(null) drops every pending post, and
     * the ticker checks refreshing on each run.
     */
    void setScrolling(boolean on) {
        refreshing = on;
        mainHandler.removeCallbacksAndMessages(null);
        if (on) mainHandler.post(scrollTicker);
    }

    /**
     * Null is treated as empty. Lines are wrapped by the current layout, so before the first
     * layout the list stays empty; onSizeChanged calls this again with the stored text to rebuild
     * it.
     */
    void setFilter(String text) {
        this.filterText = text == null ? "" : text;
        List bitmaps = new ArrayList();
        PanelLayout l = layout;
        if (!filterText.isEmpty() && l != null) {
            this.textLayout = l.layoutText(assets.fontFormal10, filterText);
            for (String line : textLayout.lines) bitmaps.add(decodeBitmap(assets.fontFormal10.render(line, 13152372)));
        }
        this.previewBitmaps = bitmaps;
        backgroundView.invalidate();
    }

    /**
     * At most one banner exists. Any old one is removed, and a null title leaves none. A new
     * banner goes in at index 0, above the save rows.
     */
    void setBanner(String title, String message, Runnable action) {
        if (actionBanner != null) itemList.removeView(actionBanner);
        actionBanner = null;
        if (title != null) {
            actionBanner = new ActionBannerView(getContext(), title, message, action);
            PanelLayout l = layout;
            int h = l != null ? Math.round(l.rowHeight) : LinearLayout.LayoutParams.WRAP_CONTENT;
            itemList.addView(actionBanner, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
        }
        updateCountLabel();
        backgroundView.invalidate();
        if (scrollbarView != null) scrollbarView.invalidate();
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
    }

    protected void onDetachedFromWindow() {
        // Stops the redraw loop so the handler holds no pending reference to this view after
        // detach.
        setScrolling(false);
        getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
        super.onDetachedFromWindow();
    }

    /**
     * Zero sizes are ignored. Any open menu is closed because it was built from the old layout.
     * Size-dependent bitmaps and caches are then rebuilt, and child placement is posted.
     */
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (w <= 0 || h <= 0) return;
        dismissContextMenu();
        layout = new PanelLayout(w, h);
        int[] argb = assets.buildBackground(layout.bgHeight);
        // The backdrop is always 800 units wide and layout.bgHeight tall, in canvas units.
        // BackgroundView scales it by canvasScale.
        backgroundBitmap = Bitmap.createBitmap(argb, 800, layout.bgHeight, Bitmap.Config.ARGB_8888);
        PanelLayout l = layout;
        // On wide screens a strip is appended to the right of the 800 px background.
        int stripWidth = l.wide ? (int) Math.ceil((double) ((float) w / l.canvasScale - (800f - l.scrollX))) + 1 : 0;
        leftPanelBitmap = stripWidth > 0 ? Bitmap.createBitmap(AssetStore.buildSideStrip(argb, layout.bgHeight, stripWidth), stripWidth, layout.bgHeight, Bitmap.Config.ARGB_8888) : null;
        // Cached row backdrops were sized for the old layout, so they are dropped and rebuilt on
        // next draw.
        Arrays.fill(cachedBitmaps, null);
        updateCountLabel();
        setFilter(filterText);
        post(() -> layoutChildren());
    }

    /**
     * Action codes sent by this view: 0 to 3 from the icon buttons, 1 from handleKey, and 5, 6 and
     * 7 from the tap areas.
     */
    interface ActionListener {
        void onItemAction(SaveFiles.SaveInfo item, int act);
        void onActionButton(int which);
        void onPreviewClick(SessionModel.CharacterEntry entry);
        void onItemSelected(SaveFiles.SaveInfo item);
        void onPreviewLongClick(SessionModel.CharacterEntry entry);
        void onItemLongClick(SaveFiles.SaveInfo item);
    }

    /**
     * frameDelay is the milliseconds per frame. A value of 0 or less shows only the first frame.
     */
    static final class FrameSet {
        final Bitmap[] frames;
        final int frameDelay;
        FrameSet(Bitmap[] frames, int delay) { this.frames = frames; this.frameDelay = delay; }
    }

    private final class BackgroundView extends View {
        BackgroundView(Context ctx) { super(ctx); }

        /**
         * Draws bmp at the given scale with its top at y and centered horizontally on cx.
         */
        private void drawCenteredBitmap(Canvas cv, Bitmap bmp, float cx, float y, float scale) {
            float dw = (float) bmp.getWidth() * scale;
            cv.drawBitmap(bmp, null, new RectF(cx - dw / 2f, y, cx + dw / 2f, y + (float) bmp.getHeight() * scale), spritePaint);
        }

        /**
         * Darkens both side edges with gradients that fade inward over 60 * scale px. The left
         * edge is where the backdrop starts on screen: scrollX -100 at canvasScale 2 puts it at
         * 200. The right edge mirrors it.
         */
        private void drawEdgeShadows(Canvas cv, PanelLayout l) {
            float shadow = 60f * l.scale;
            float left = Math.max(0f, -l.scrollX * l.canvasScale);
            float right = getWidth() - left;
            Paint p = new Paint();
            p.setShader(new LinearGradient(left, 0f, left + shadow, 0f, Color.argb(190, 0, 0, 0), 0, Shader.TileMode.CLAMP));
            cv.drawRect(left, 0f, left + shadow, getHeight(), p);
            p.setShader(new LinearGradient(right - shadow, 0f, right, 0f, 0, Color.argb(190, 0, 0, 0), Shader.TileMode.CLAMP));
            cv.drawRect(right - shadow, 0f, right, getHeight(), p);
        }

        /**
         * Fills the whole view with the backdrop's middle 80%, stretched, then dims it. For an 800
         * wide bitmap the inset is 80 and the source width 640. In a 1000x2000 view the source
         * height is min(bgHeight, 1280), which keeps the view's aspect ratio.
         */
        private void drawBlurredBackground(Canvas cv) {
            int srcInset = backgroundBitmap.getWidth() / 10;
            int srcWidth = backgroundBitmap.getWidth() - srcInset * 2;
            int srcHeight = Math.min(backgroundBitmap.getHeight(), Math.round((float) (getHeight() * srcWidth) / (float) getWidth()));
            cv.drawBitmap(backgroundBitmap, new Rect(srcInset, 0, srcInset + srcWidth, srcHeight), new RectF(0f, 0f, getWidth(), getHeight()), spritePaint);
            Paint overlay = new Paint();
            overlay.setColor(Color.argb(190, 0, 0, 0));
            cv.drawRect(0f, 0f, getWidth(), getHeight(), overlay);
        }

        protected void onDraw(Canvas cv) {
            PanelLayout l = layout;
            if (l == null || backgroundBitmap == null) return;
            // The stretched fill is needed only when the panel is inset from the left and the
            // layout is not wide; otherwise the backdrop covers the screen.
            boolean blurred = l.left > 0f && !l.wide;
            if (blurred) drawBlurredBackground(cv);
            cv.save();
            cv.scale(l.canvasScale, l.canvasScale);
            cv.translate(-l.scrollX, 0f);
            cv.drawBitmap(backgroundBitmap, 0f, 0f, spritePaint);
            // The side strip starts at canvas x 800, right where the 800-unit backdrop ends.
            if (leftPanelBitmap != null) cv.drawBitmap(leftPanelBitmap, 800f, 0f, spritePaint);
            cv.restore();
            if (blurred) drawEdgeShadows(cv, l);
            float s = l.imageScale;
            drawOverlay(cv, l);

            // With no filter text the banner area shows the hint strip if hints are on, otherwise
            // the idle message chosen in the constructor.
            if (previewBitmaps.isEmpty()) {
                Bitmap hint = hintBitmap != null ? hintBitmap : emptyBitmap;
                if (l.wide) {
                    float x = l.rowLeft + 8f * l.scale;
                    // In wide layouts the hint is left-aligned and may only shrink: its scale is
                    // the smaller of imageScale and the width that fits before the row's right
                    // edge, and it also stays at least 130 dp from the screen's right side.
                    float maxW = Math.min(l.rowRight - 8f * l.scale, (float) getWidth() - getResources().getDisplayMetrics().density * 130f);
                    float hs = Math.min(s, Math.max(1f, maxW - x) / (float) hint.getWidth());
                    cv.drawBitmap(hint, null, new RectF(x, l.bannerTop, x + (float) hint.getWidth() * hs, l.bannerTop + (float) hint.getHeight() * hs), spritePaint);
                } else {
                    drawCenteredBitmap(cv, hint, l.bannerX, l.bannerTop, s);
                }
            } else {
                PanelLayout.TextLayout tl = textLayout;
                // Filter lines start at the layout's startX and step down by lineHeight, each
                // centered on bannerX.
                float y = tl.startX;
                for (Bitmap bmp : (List<Bitmap>) previewBitmaps) {
                    drawCenteredBitmap(cv, bmp, l.bannerX, y, tl.lineScale);
                    y += tl.lineHeight;
                }
            }

            // The count label's vertical position is derived from the number of list children by
            // the layout's columnX.
            if (countBitmap != null) drawCenteredBitmap(cv, countBitmap, l.bannerX, l.columnX(itemList.getChildCount()), s);
            // The divider is drawn only in non-wide layouts, 40 * scale in from each side of the
            // list area.
            if (!l.wide) {
                Paint line = new Paint();
                line.setColor(Color.rgb(110, 96, 60));
                float lx = l.left + 40f * l.scale, rx = l.right - 40f * l.scale;
                float ly = l.dividerY;
                cv.drawRect(lx, ly, rx, ly + Math.max(1f, 2f * l.scale), line);
            }

            drawCenteredBitmap(cv, backHintBitmap, l.centerX, l.backHintY, l.backHintScale);
            drawCenteredBitmap(cv, summaryBitmap, l.centerX, l.summaryY, l.summaryScale);
        }
    }

    private final class AnimatedSpritesView extends View {
        AnimatedSpritesView(Context ctx) { super(ctx); }

        /**
         * Wraps idx with the sprite array's own length, so arrays of other lengths cycle within
         * range. Each frame is placed from canvas point (400, 120), shifted by its offsets and
         * lifted by its height.
         */
        private void drawSprite(Canvas cv, Bitmap[] sprites, Archive.Dc6Frame[] frames, int idx, Paint p) {
            int i = idx % sprites.length;
            Bitmap b = sprites[i];
            Archive.Dc6Frame f = frames[i];
            cv.drawBitmap(b, (float) (800 / 2 + f.offsetX), (float) (120 - f.height + f.offsetY), p);
        }

        protected void onDraw(Canvas cv) {
            PanelLayout l = layout;
            if (l == null) return;
            // One frame counter drives all four layers, based on the tree layer's length and
            // advancing every 50 ms. The scrollTicker redraws this view at the same rate.
            int frame = currentFrame(50L, treeSprites.length);
            cv.save();
            cv.scale(l.canvasScale, l.canvasScale);
            cv.translate(-l.scrollX, 0f);
            drawSprite(cv, skySprites, assets.logoBlackLeft, frame, spritePaint);
            drawSprite(cv, hillSprites, assets.logoBlackRight, frame, spritePaint);
            // The two fire layers are drawn after the two base layers with additive blending, so
            // they light up what is beneath.
            drawSprite(cv, treeSprites, assets.logoFireLeft, frame, additivePaint);
            drawSprite(cv, cloudSprites, assets.logoFireRight, frame, additivePaint);
            cv.restore();
        }
    }

    private final class IconButtonView extends View {
        final int index;
        private final Bitmap icon;
        private Bitmap scaledBitmap;
        /**
         * Integer factor used to build scaledBitmap. The upscaled copy is rebuilt only when this
         * changes.
         */
        private int scaleFactor;

        IconButtonView(Context ctx, int i, Bitmap lbl) {
            super(ctx);
            this.index = i;
            this.icon = lbl;
            this.setClickable(true);
            this.setOnClickListener(v -> onIconClick(i, v));
        }

        private void onIconClick(int i, View v) { listener.onActionButton(i); }

        /**
         * Pressed state changes only the drawing, so a redraw is requested on every drawable state
         * change.
         */
        protected void drawableStateChanged() { super.drawableStateChanged(); invalidate(); }

        protected void onDraw(Canvas cv) {
            PanelLayout l = layout;
            if (l == null) return;
            Bitmap base = isPressed() ? pressedButtonBitmap : normalButtonBitmap;
            cv.drawBitmap(base, null, new RectF(0f, 0f, getWidth(), getHeight()), bitmapPaint);
            float s = l.imageScale;
            float iw = (float) icon.getWidth() * s, ih = (float) icon.getHeight() * s;
            // While pressed, the label moves left and down by imageScale, so it appears pushed
            // into the button.
            float offset = isPressed() ? l.imageScale : 0f;
            float dx = (float) getWidth() / 2f - iw / 2f - offset;
            float dy = (float) getHeight() / 2f - ih / 2f + 2f * l.scale + offset;
            // Rounds the draw scale up to a whole factor, ignoring tiny excess. 2.0 gives
            // ceil(1.99) = 2, 2.3 gives 3, and 0.5 gives 1. The label is upscaled once without
            // filtering, then drawn at the exact size, so its pixels stay sharp.
            int sf = Math.max(1, (int) Math.ceil((double) (s - 0.01f)));
            if (scaledBitmap == null || scaleFactor != sf) {
                scaledBitmap = sf == 1 ? icon : Bitmap.createScaledBitmap(icon, icon.getWidth() * sf, icon.getHeight() * sf, false);
                scaleFactor = sf;
            }
            cv.drawBitmap(scaledBitmap, null, new RectF(dx, dy, dx + iw, dy + ih), spritePaint);
        }
    }

    /**
     * Optional full-width row at the top of the list that runs the given action on click. It is
     * focusable and draws its own focus frame.
     */
    private final class ActionBannerView extends View implements FocusHighlighter.HighlightExempt {
        private final Bitmap labelBitmap;
        private final Bitmap subLabelBitmap;
        private final Paint bannerPaint = new Paint();

        ActionBannerView(Context ctx, String label, String message, Runnable action) {
            super(ctx);
            this.labelBitmap = decodeBitmap(assets.font16.render(label, 13152372));
            this.subLabelBitmap = message != null ? decodeBitmap(assets.fontFormal10.render(message, 10526880)) : null;
            this.bannerPaint.setColor(Color.argb(200, 0, 0, 0));
            this.setContentDescription(label);
            this.setOnClickListener(v -> action.run());
            this.setFocusable(true);
            this.setDefaultFocusHighlightEnabled(false);
        }

        protected void onDraw(Canvas cv) {
            PanelLayout l = layout;
            if (l == null) return;
            // Rows draw in whole-view coordinates while the row itself starts at l.left, so the
            // canvas is shifted back by that amount.
            cv.translate(-l.left, 0f);
            RectF frame = new RectF(l.rowLeft, 0f, l.rowRight, l.itemHeight);
            cv.drawRect(frame, bannerPaint);
            Bitmap bg = getSpriteBitmap(1, l, frame.width(), frame.height());
            if (bg != null) cv.drawBitmap(bg, null, frame, bitmapPaint);
            float s = l.imageScale;
            float cx = frame.centerX();
            float lw = (float) labelBitmap.getWidth() * s;
            // The title is lowered from 48 * scale to 78 * scale when there is no message line.
            float ly = (float) (subLabelBitmap != null ? 48 : 78) * l.scale;
            cv.drawBitmap(labelBitmap, null, new RectF(cx - lw / 2f, ly, cx + lw / 2f, ly + (float) labelBitmap.getHeight() * s), spritePaint);
            if (subLabelBitmap != null) {
                // The message may only shrink, to fit 40 * scale inside the frame. ms is
                // recomputed from that width so the height keeps its aspect ratio.
                float msgWidth = Math.min((float) subLabelBitmap.getWidth() * s, frame.width() - 40f * l.scale);
                float ms = msgWidth / (float) subLabelBitmap.getWidth();
                float msgY = 120f * l.scale;
                cv.drawBitmap(subLabelBitmap, null, new RectF(cx - msgWidth / 2f, msgY, cx + msgWidth / 2f, msgY + (float) subLabelBitmap.getHeight() * ms), spritePaint);
            }
            if (isFocused()) FocusFrameRenderer.drawFrame(cv, frame, getResources().getDisplayMetrics().density);
        }

        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
            invalidate();
        }
    }

    /**
     * Full-size overlay that paints a bottom fade, a track and a thumb only when the list is
     * taller than its viewport.
     */
    private final class ScrollbarView extends View {
        private final Paint fadePaint = new Paint();
        private final Paint trackPaint;
        private final Paint thumbPaint;

        ScrollbarView(Context ctx) {
            super(ctx);
            this.trackPaint = new Paint();
            this.thumbPaint = new Paint();
            this.trackPaint.setColor(Color.argb(220, 40, 34, 20));
            this.thumbPaint.setColor(Color.rgb(200, 176, 116));
        }

        protected void onDraw(Canvas cv) {
            PanelLayout l = layout;
            if (l == null) return;
            float content = (float) itemList.getChildCount() * l.rowHeight;
            float viewport = l.bottom - l.top;
            if (content <= viewport) return;
            float fade = 90f * l.scale;
            fadePaint.setShader(new LinearGradient(0f, l.bottom - fade, 0f, l.bottom, 0, Color.argb(200, 0, 0, 0), Shader.TileMode.CLAMP));
            cv.drawRect(l.rowLeft, l.bottom - fade, l.rowRight, l.bottom, fadePaint);
            cv.drawRect(l.scrollbarX - 4f * l.scale, l.top, l.scrollbarX + 4f * l.scale, l.bottom, trackPaint);
            // Example: a 600 px viewport over 1800 px of rows gives a 200 px thumb. At scrollY 600
            // of a possible 1200, the thumb sits 200 px below the top. The divisor is held at 1 or
            // more.
            float thumbH = viewport * viewport / content;
            float thumbY = l.top + (viewport - thumbH) * (float) scrollContainer.getScrollY() / Math.max(1f, content - viewport);
            cv.drawRect(l.scrollbarX - 6f * l.scale, thumbY, l.scrollbarX + 6f * l.scale, thumbY + thumbH, thumbPaint);
        }

        /**
         * Returning false lets touches pass to the list and buttons beneath this overlay.
         */
        public boolean onTouchEvent(MotionEvent e) { return false; }
    }

    /**
     * One save row. Its text is rendered once at construction, while the icon frames come from
     * statusMap at draw time.
     */
    private final class EntryItemView extends View implements FocusHighlighter.HighlightExempt {
        final SaveFiles.SaveInfo item;
        final boolean highlighted;
        final boolean noStatus;
        private final Bitmap nameBitmap;
        private final Bitmap dateBitmap;
        private final Bitmap infoBitmap;
        private final Bitmap statusBitmap;
        private final Paint shadowPaint = new Paint();
        private final Paint borderPaint = new Paint();

        EntryItemView(Context ctx, SaveFiles.SaveInfo saveItem, boolean hi) {
            super(ctx);
            this.item = saveItem;
            this.highlighted = hi;
            boolean hc = saveItem.isHardcore();
            ImageFactory f16 = assets.font16;
            // An empty character name falls back to the file name.
            String displayName = saveItem.charName.isEmpty() ? saveItem.fileName : saveItem.charName;
            this.nameBitmap = decodeBitmap(f16.render(displayName, hc ? 13643824 : 13152372));
            this.dateBitmap = decodeBitmap(assets.fontFormal10.render(formatPlaytime(ctx, System.currentTimeMillis(), saveItem.modifiedTime), 9474192));
            this.infoBitmap = decodeBitmap(f16.render(ctx.getString(R.string.library_levelx_statusx, getStatusLabel(ctx, saveItem.classId), saveItem.level), 15790320));
            // The default status shows the act and the stage, counted from 1. A stage string
            // cached in assets under the file name replaces the number, and hardcore saves get a
            // suffix.
            String statusStr = ctx.getString(R.string.library_progress_act_x_stage, getLevelLabel(ctx, saveItem.getValidAct()), saveItem.stage + 1);
            String cachedStage = (String) assets.cache.get(saveItem.fileName);
            if (cachedStage != null) statusStr = ctx.getString(R.string.library_progress_act_x, getLevelLabel(ctx, saveItem.getValidAct()), cachedStage);
            if (hc) statusStr = statusStr + "   " + ctx.getString(R.string.menu_hardcore);
            this.statusBitmap = decodeBitmap(f16.render(statusStr, hc ? 13643824 : 9474192));
            this.shadowPaint.setColor(Color.argb(175, 0, 0, 0));
            this.borderPaint.setStyle(Paint.Style.STROKE);
            int bc = hc ? Color.rgb(170, 30, 30) : (hi ? Color.rgb(200, 176, 116) : Color.rgb(110, 96, 60));
            this.borderPaint.setColor(bc);
            // Rows whose save has a status are drawn at half opacity. getFocusZone and the click
            // handler treat them differently as well.
            this.noStatus = saveItem.getStatus() == SaveFiles.SaveStatus.NONE;
            if (!noStatus) this.setAlpha(0.5f);
            this.setFocusable(true);
            this.setDefaultFocusHighlightEnabled(false);
            this.setOnClickListener(v -> onItemClick(saveItem, v));
            this.setOnLongClickListener(v -> onItemLongClick(saveItem, v));
        }

        /**
         * A row with no status acts on its current act; any other row sends the listener's
         * long-click callback instead.
         */
        private void onItemClick(SaveFiles.SaveInfo item, View v) {
            if (noStatus) listener.onItemAction(item, item.getValidAct());
            else listener.onItemLongClick(item);
        }

        /**
         * Long press always opens the context menu; showContextMenu ignores it while one is open.
         */
        private boolean onItemLongClick(SaveFiles.SaveInfo item, View v) {
            LibraryView.this.showContextMenu(item);
            return true;
        }

        private void drawScaled(Canvas cv, Bitmap bmp, float x, float y, float scale) {
            cv.drawBitmap(bmp, null, new RectF(x, y, x + (float) bmp.getWidth() * scale, y + (float) bmp.getHeight() * scale), spritePaint);
        }

        protected void onDraw(Canvas cv) {
            PanelLayout l = layout;
            if (l == null) return;
            boolean hc = item.isHardcore();
            // Hardcore rows use the strongest border and shade 2, the highlighted row shade 1, the
            // rest shade 0. The stroked border is drawn only when no tiled backdrop is available.
            int state = hc ? 1 : (highlighted ? 1 : 0);
            cv.translate(-l.left, 0f);
            RectF frame = new RectF(l.rowLeft, 0f, l.rowRight, l.itemHeight);
            cv.drawRect(frame, shadowPaint);
            int bgState = hc ? 2 : (highlighted ? 1 : 0);
            Bitmap bg = getSpriteBitmap(bgState, l, frame.width(), frame.height());
            if (bg != null) cv.drawBitmap(bg, null, frame, bitmapPaint);
            else { borderPaint.setStrokeWidth((float) (state != 0 ? 3 : 2) * l.scale); cv.drawRect(frame, borderPaint); }

            FrameSet fs = (FrameSet) statusMap.get(item.fileName);
            if (fs != null && fs.frames.length > 0) {
                // Animated sets pick a frame from uptime; static sets always show frame 0.
                int idx = fs.frameDelay > 0 ? currentFrame(fs.frameDelay, fs.frames.length) : 0;
                Bitmap b = fs.frames[idx];
                // The icon fills the row height minus an 8 * scale margin at top and bottom, keeps
                // its aspect ratio and is centered on iconCenterX.
                float s = (l.itemHeight - 16f * l.scale) / (float) b.getHeight();
                float dw = (float) b.getWidth() * s;
                cv.drawBitmap(b, null, new RectF(l.iconCenterX - dw / 2f, 8f * l.scale, l.iconCenterX + dw / 2f, l.itemHeight - 8f * l.scale), fs.frameDelay > 0 ? bitmapPaint : spritePaint);
            }

            float s = l.imageScale;
            float maxW = l.rowRight - 16f * l.scale - l.textLeft;
            // The name's width budget leaves room for the date drawn at the right edge and a 16 *
            // scale gap.
            drawScaled(cv, nameBitmap, l.textLeft, 22f * l.scale, l.fitTextScale(nameBitmap.getWidth(), maxW - (float) dateBitmap.getWidth() * s - 16f * l.scale));
            drawScaled(cv, dateBitmap, l.rightX - (float) dateBitmap.getWidth() * s, 26f * l.scale, s);
            drawScaled(cv, infoBitmap, l.textLeft, 78f * l.scale, l.fitTextScale(infoBitmap.getWidth(), maxW));
            drawScaled(cv, statusBitmap, l.textLeft, 130f * l.scale, l.fitTextScale(statusBitmap.getWidth(), maxW));
            if (isFocused()) FocusFrameRenderer.drawFrame(cv, frame, getResources().getDisplayMetrics().density);
        }

        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
            invalidate();
        }
    }

    /**
     * Time-limited preview row for a character entry. It is drawn dimmed with a faint class image,
     * and a double tap or long press reports the entry to the listener.
     */
    private final class PreviewItemView extends View implements FocusHighlighter.HighlightExempt {
        final SessionModel.CharacterEntry item;
        private final Bitmap nameBitmap;
        private final Bitmap dateBitmap;
        private final Bitmap countBitmap;
        private final Bitmap actionBitmap;
        private final Bitmap coverBitmap;
        private final Paint overlayPaint = new Paint();
        private long lastTapTime;

        PreviewItemView(Context ctx, SessionModel.CharacterEntry entry) {
            super(ctx);
            this.item = entry;
            SaveFiles.SaveInfo info = entry.info;
            this.nameBitmap = decodeBitmap(assets.font16.render(info.charName.isEmpty() ? info.fileName : info.charName, 9474192));
            this.dateBitmap = decodeBitmap(assets.fontFormal10.render(ctx.getString(R.string.library_levelx_statusx, getStatusLabel(ctx, info.classId), info.level), 9474192));
            // Remaining days are shown as at least 1, even at or past the end.
            int days = Math.max(1, entry.daysLeft(System.currentTimeMillis()));
            this.countBitmap = decodeBitmap(assets.font16.render(getResources().getQuantityString(R.plurals.library_ds2_days_left, days, days), 13643824));
            this.actionBitmap = decodeBitmap(assets.fontFormal10.render(ctx.getString(R.string.library_click_preview_double_click), 10526880));
            // The cover is the first frame of the class button art. A missing or empty frame set
            // just leaves no cover.
            Archive.Dc6Frame[] frames = assets.loadClassButton(info.classId);
            Bitmap cover = null;
            if (frames != null && frames.length > 0) {
                Archive.Dc6Frame f = frames[0];
                cover = Bitmap.createBitmap(f.pixels, f.width, f.height, Bitmap.Config.ARGB_8888);
            }
            this.coverBitmap = cover;
            this.overlayPaint.setColor(Color.argb(205, 0, 0, 0));
            this.setFocusable(true);
            this.setDefaultFocusHighlightEnabled(false);
            this.setOnClickListener(v -> onTap(v));
            this.setOnLongClickListener(v -> onLongPress(v));
        }

        // Two taps within 450 ms count as a double tap.
        private void onTap(View v) {
            long now = SystemClock.uptimeMillis();
            if (now - lastTapTime < 450L) {
                // Resetting to 0 means a third quick tap starts a new pair instead of firing
                // again.
                lastTapTime = 0L;
                listener.onPreviewClick(item);
            } else {
                lastTapTime = now;
            }
        }

        private boolean onLongPress(View v) {
            listener.onPreviewLongClick(item);
            return true;
        }

        private void drawScaled(Canvas cv, Bitmap bmp, float x, float y, float s) {
            cv.drawBitmap(bmp, null, new RectF(x, y, x + (float) bmp.getWidth() * s, y + (float) bmp.getHeight() * s), spritePaint);
        }

        protected void onDraw(Canvas cv) {
            PanelLayout l = layout;
            if (l == null) return;
            cv.translate(-l.left, 0f);
            RectF frame = new RectF(l.rowLeft, 0f, l.rowRight, l.itemHeight);
            cv.drawRect(frame, overlayPaint);
            // The shade 0 backdrop is drawn at alpha 110 and the cover at 90, so preview rows look
            // fainter than save rows.
            Bitmap bg = getSpriteBitmap(0, l, frame.width(), frame.height());
            Paint tinted = new Paint();
            tinted.setAlpha(110);
            if (bg != null) cv.drawBitmap(bg, null, frame, tinted);
            if (coverBitmap != null) {
                Paint coverPaint = new Paint(2);
                coverPaint.setAlpha(90);
                float cs = (l.itemHeight - 16f * l.scale) / (float) coverBitmap.getHeight();
                float dw = (float) coverBitmap.getWidth() * cs;
                cv.drawBitmap(coverBitmap, null, new RectF(l.iconCenterX - dw / 2f, 8f * l.scale, l.iconCenterX + dw / 2f, l.itemHeight - 8f * l.scale), coverPaint);
            }
            float s = l.imageScale;
            float maxW = l.rowRight - 16f * l.scale - l.textLeft;
            drawScaled(cv, nameBitmap, l.textLeft, 18f * l.scale, l.fitTextScale(nameBitmap.getWidth(), maxW));
            // The scale is capped at 1.2 times imageScale and by the available width; the width is
            // clamped to at least 1 so an empty bitmap cannot divide by zero.
            drawScaled(cv, dateBitmap, l.textLeft, 62f * l.scale, Math.min(1.2f * s, maxW / (float) Math.max(1, dateBitmap.getWidth())));
            drawScaled(cv, countBitmap, l.textLeft, 98f * l.scale, l.fitTextScale(countBitmap.getWidth(), maxW));
            drawScaled(cv, actionBitmap, l.textLeft, 146f * l.scale, Math.min(1.2f * s, maxW / (float) Math.max(1, actionBitmap.getWidth())));
            if (isFocused()) FocusFrameRenderer.drawFrame(cv, frame, getResources().getDisplayMetrics().density);
        }

        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
            invalidate();
        }
    }
}
