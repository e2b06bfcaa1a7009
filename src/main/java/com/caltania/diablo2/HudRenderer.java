/*
 * Reads UI frames, fonts and excel tables from an archive once, in the private constructor reached
 * through open, and turns them into Android bitmaps, width tables and per-skill arrays that the
 * draw and getter methods then only read. Draw calls map HUD-space coordinates through a scale and
 * an origin onto a Canvas. They share scratch rects and paints that each call overwrites, so draws
 * must not run concurrently. Larger icons go through prepareAsync, which queues an upscale on one
 * background thread and draws the small bitmap until storeScaled fills scaledCache and invalidates
 * the view registered by prefetch. bitmapCache, ringCache and discCache build composite bitmaps on
 * demand and are cleared wholesale once past a size cap.
 */
package com.caltania.diablo2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.View;

import app.archive.LocalizedStrings;
import app.archive.RecordParser;
import app.archive.TileUtils;
import app.archive.XbrScaler;
import app.assist.SkillTable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Caches bitmaps decoded from the game's own assets and draws the in-game HUD
 * closely following the original D2 bottom panel, including percent-fill
 * globes.
 */
public final class HudRenderer {

    /**
     * Indexes 0 to 6 each select an icon sheet through spellIconPath. Index 7 holds the empty
     * code, which gives the path with no prefix. getSkillIcon and getIconName use that entry for
     * icon codes outside 0 to 6.
     */
    private static final String[] skillCodes = {"Am", "So", "Ne", "Pa", "Ba", "Dr", "As", ""};

    /**
     * Created lazily inside prepareAsync under the scaledCache lock. With a core size of 0, a
     * maximum of 1 and an unbounded queue, at most one upscale runs at a time, and the idle thread
     * ends after 2 seconds.
     */
    private ThreadPoolExecutor scaleExecutor;
    /**
     * Written by prefetch on the caller's thread and read by storeScaled on the worker, hence
     * volatile. The weak reference lets the view be collected while scales are still queued.
     */
    private volatile WeakReference<View> owner;

    /**
     * Slots 1 to 5 come from invhp1 to invhp5 (and invmp for the mana array); slot 0 is never
     * filled. getIconFrame accepts only 1 to 5.
     */
    private final Bitmap[] hpIcons = new Bitmap[6];
    private final Bitmap[] mpIcons = new Bitmap[6];
    /**
     * Slot 0 is loaded from invrps and slot 1 from invrpl; either stays null when its file is
     * absent.
     */
    private final Bitmap[] rejuvIcons = new Bitmap[2];
    /**
     * Indexed by the position of the item code returned from misc.bin; slots without a code or
     * without frames stay null.
     */
    private final Bitmap[] itemIcons = new Bitmap[SkillGrid.SKILL_COUNT];
    /**
     * One decoded frame array per skillCodes entry, null when that sheet is absent; rows are
     * chosen by rowIndex.
     */
    private final Bitmap[][] spellIcons = new Bitmap[8][];
    /**
     * Keyed by packed width, height and colour as built in cachedCircle; emptied once it holds
     * more than 64 entries.
     */
    private final LongSparseArray<Bitmap> bitmapCache = new LongSparseArray<>();
    /**
     * Keyed by the disc's unscaled pixel size, see drawDisc.
     */
    private final HashMap<Integer, Bitmap> discCache = new HashMap<>();
    /**
     * Holds the icons under the keys "vps", "yps", "wms" and "level"; read by getHudIcon.
     */
    private final HashMap<String, Bitmap> namedIcons = new HashMap<>();
    /**
     * Indexed by merc id minus 128, see getMercPortrait.
     */
    private final Bitmap[] mercPortraits = new Bitmap[10];
    /**
     * Draws with bitmap filtering. drawScaledBitmap and drawCachedRect change its alpha for one
     * draw and then set it back to 255.
     */
    private final Paint filterPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Unfiltered, used where a bitmap is drawn at its exact pixel size or scaled by a whole
     * factor.
     */
    private final Paint plain = new Paint();
    /**
     * Unfiltered and tinted with the same gold matrix as textPaint; used by drawTextSmall and
     * drawTextLarge.
     */
    private final Paint dim = new Paint();
    /**
     * Guarded, together with pendingScales, by synchronizing on scaledCache. Keys are the caller's
     * key shifted left by 8 with the zoom in the low byte.
     */
    private final LongSparseArray<Bitmap> scaledCache = new LongSparseArray<>();
    /**
     * Keys that are queued for upscaling but not stored yet; this stops the same scale from being
     * queued twice.
     */
    private final HashSet<Long> pendingScales = new HashSet<>();
    /**
     * Tinted gold in the constructor. drawTextAlpha changes its alpha per call and restores the
     * previous value.
     */
    private final Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Its matrix zeroes red, green and blue and multiplies alpha by 0.85, so every glyph draws as
     * a dark shadow.
     */
    private final Paint outlinePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * One tint paint per colour value, created on first use and kept for the renderer's lifetime.
     */
    private final SparseArray<Paint> tintPaints = new SparseArray<>();
    private final Paint hiPaint = new Paint();
    private final Paint loPaint = new Paint();
    /**
     * Scratch rectangles reused by almost every draw method; their contents are valid only during
     * one call.
     */
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    /**
     * Keyed by style, width and height as packed in drawCachedRing; emptied once past 32 entries.
     */
    private final LongSparseArray<Bitmap> ringCache = new LongSparseArray<>();
    /**
     * Its colour is reset on each pass of drawSign.
     */
    private final Paint signPaint = new Paint();

    /**
     * Frames 0 and 5 of the control panel sheet, flipped horizontally when decoded.
     */
    private final Bitmap panelLeft;
    private final Bitmap panelRight;
    private final Bitmap hpOrbFrame;
    private final Bitmap mpOrbFrame;
    private final Bitmap hpOrbBack;
    private final Bitmap mpOrbBack;
    /**
     * The 392-by-49 strip built by mergeBar, repeated by drawTiledBar.
     */
    private final Bitmap barTile;
    /**
     * At least 16 trimmed frames. drawOrb and prefetch use the frame index as their scale cache
     * key.
     */
    private final Bitmap[] minipanelButtons;
    private final Bitmap[] runButtons;
    private final Bitmap[] menuButtons;
    /**
     * The last cursor frame with blank border trimmed, or null when the cursor file is absent or
     * empty.
     */
    private final Bitmap cursorIcon;
    /**
     * The untrimmed first cursor frame; its hotspot offsets are kept below.
     */
    private final Bitmap cursorBitmap;
    /**
     * Frame 0's offsetX, or 0 without a cursor; getOrbSizes returns this pair.
     */
    private final int cursorOffsetX;
    /**
     * Frame 0's offsetY minus its height, or 0 without a cursor.
     */
    private final int cursorOffsetY;
    private final Bitmap levelFrame;
    private final Bitmap rogueIcon;
    private final Bitmap invBox;
    private final Bitmap[] durabilityIcons;
    /**
     * 256 glyph bitmaps indexed directly by character code, paired with the width table below.
     */
    private final Bitmap[] latinFont16;
    private final int[] font16Widths;
    private final Bitmap[] latinFont8;
    private final int[] font8Widths;
    /**
     * Null unless the exocet sheet has at least 256 frames, and its widths are null with it;
     * drawLabel checks for null before using either.
     */
    private final Bitmap[] exocetFont;
    private final int[] exocetWidths;
    /**
     * Null, together with font6Widths, unless both the frames and the width table are present.
     */
    private final Bitmap[] font6;
    private final int[] font6Widths;
    /**
     * Raw ARGB crops: a 33-by-33 orb piece, a 40-by-6 belt sheet and a 124-by-6 strip. Each is
     * null when its crop falls outside its frame.
     */
    private final int[] orbSheet;
    private final int[] beltSheet;
    private final int[] beltStrip;
    /**
     * The first two buysellbtn frames widened to 96 pixels by stretchButton, or null when they are
     * not 32-by-32.
     */
    private final Bitmap[] buySellIcons;
    /**
     * Null when Layout.load finds nothing. cachedCircle, and with it drawRoundedRect and
     * createFrameDrawable, needs it non-null; hasSpellTable reports it.
     */
    private final Layout runeSheets;
    private final int[][] discRows;
    /**
     * Frames 0 and 1 of buysellbtn decoded as they are; the sell pair below uses frames 6 and 7.
     */
    private final Bitmap[] tradeButtons;
    private final Bitmap[] sellButtons;
    private final Bitmap[] mediumButtons;
    private final GameAssets catalog;
    private final LocalizedStrings strings;
    private final String localeName;
    public final SkillTable skillTable;
    /**
     * Per-skill flags parsed from skills.bin; null leaves isSkillEnabled false for every id.
     */
    private final boolean[] enabled;
    private final boolean[] extraFlags;
    public final BinaryRuleTable weapons;
    public final int[][] runeTable;
    public final int[][] runeTableAlt;
    /**
     * Set only when the animdata table decodes and verifyTable reports no mismatches; null
     * otherwise.
     */
    public final Map animData;
    /**
     * The per-skill arrays below all have the record count from the skills.bin header; each is
     * empty when that file is missing or too short.
     */
    private final int[] iconCodes;
    private final int[] rowIndex;
    private final int[] colorCodes;
    private final String[] skillNames;
    private final String[] skillDescs;
    private final int[][] skillRows;

    /**
     * The frames loaded through requireFrames are mandatory and throw IOException when missing;
     * every other asset is optional and leaves null or an empty array. The archive is open only
     * for the length of this call, see open.
     */
    private HudRenderer(Archive archive) throws IOException {
        // Each call states the fewest frames its later indexing needs; for example panel[5] below
        // needs at least 6 frames.
        Archive.Dc6Frame[] panel = requireFrames(archive, "data\\global\\ui\\PANEL\\800ctrlpnl7.dc6", 6);
        Archive.Dc6Frame[] orb = requireFrames(archive, "data\\global\\ui\\PANEL\\hlthmana.dc6", 2);
        Archive.Dc6Frame[] globe = requireFrames(archive, "data\\global\\ui\\PANEL\\overlap.dc6", 2);
        Archive.Dc6Frame[] cap = requireFrames(archive, "data\\global\\ui\\PANEL\\800BorderFrame.dc6", 9);
        panelLeft = mirror(decode(panel[0]));
        panelRight = mirror(decode(panel[5]));
        hpOrbFrame = mirror(decode(orb[0]));
        mpOrbFrame = mirror(decode(orb[1]));
        hpOrbBack = mirror(decode(globe[0]));
        mpOrbBack = mirror(decode(globe[1]));
        // Joins frame 3 and frame 8 of the border sheet into one tile, see mergeBar.
        barTile = mergeBar(cap[3], cap[8]);
        minipanelButtons = decodeTrimmedAll(requireFrames(archive, "data\\global\\ui\\PANEL\\minipanelbtn.dc6", 16));
        runButtons = decodeTrimmedAll(requireFrames(archive, "data\\global\\ui\\PANEL\\runbutton.dc6", 4));
        menuButtons = decodeTrimmedAll(requireFrames(archive, "data\\global\\ui\\PANEL\\menubutton.dc6", 4));
        Archive.Dc6Frame[] cursor = archive.getFrames("data\\global\\ui\\CURSOR\\ohand.dc6");
        // Both cursor bitmaps need a non-empty frame array. The offsets test cursorBitmap, so they
        // fall back to 0 exactly when it is null.
        cursorIcon = cursor != null && cursor.length > 0 ? decodeTrimmed(cursor[cursor.length - 1]) : null;
        cursorBitmap = cursor != null && cursor.length > 0 ? decode(cursor[0]) : null;
        cursorOffsetX = cursorBitmap != null ? cursor[0].offsetX : 0;
        cursorOffsetY = cursorBitmap != null ? cursor[0].offsetY - cursor[0].height : 0;
        Archive.Dc6Frame[] level = archive.getFrames("data\\global\\ui\\PANEL\\level.dc6");
        levelFrame = level != null && level.length > 0 ? decodeTrimmed(level[0]) : null;
        Archive.Dc6Frame[] rogue = archive.getFrames("data\\global\\ui\\Hireables\\RogueIcon.dc6");
        rogueIcon = rogue != null && rogue.length > 0 ? decodeTrimmed(rogue[0]) : null;
        Archive.Dc6Frame[] box = archive.getFrames("data\\global\\items\\invbox.dc6");
        invBox = box != null && box.length > 0 ? decodeTrimmed(box[0]) : null;
        Archive.Dc6Frame[] durability = archive.getFrames("data\\global\\ui\\PANEL\\DuroIcon.dc6");
        // A missing file gives a zero-length array; drawDurabilityStrip then fails its length
        // check and draws nothing.
        durabilityIcons = new Bitmap[durability != null ? durability.length : 0];
        for (int i = 0; i < durabilityIcons.length; i++) {
            durabilityIcons[i] = decodeTrimmed(durability[i]);
        }
        // 256 frames are required so that every character code below 256 has a glyph. The width
        // table falls back to 10 (and font8 to 6) for every character when it is missing or short.
        latinFont16 = decodeAll(requireFrames(archive, "data\\local\\font\\latin\\font16.dc6", 256));
        font16Widths = buildWidths(archive.getBytes("data\\local\\font\\latin\\font16.tbl"), 10);
        latinFont8 = decodeAll(requireFrames(archive, "data\\local\\font\\latin\\font8.dc6", 256));
        font8Widths = buildWidths(archive.getBytes("data\\local\\font\\latin\\font8.tbl"), 6);
        Archive.Dc6Frame[] exocet = archive.getFrames("data\\local\\font\\latin\\fontexocet10.dc6");
        exocetFont = exocet != null && exocet.length >= 256 ? decodeAll(exocet) : null;
        exocetWidths = exocetFont != null
                ? buildWidths(archive.getBytes("data\\local\\font\\latin\\fontexocet10.tbl"), 9) : null;
        Archive.Dc6Frame[] small = archive.getFrames("data\\local\\font\\latin\\font6.dc6");
        // font6's width table is read only when the frames qualify. Both font6 arrays hinge on
        // that table, so both are null together.
        byte[] smallTable = small != null && small.length >= 256
                ? archive.getBytes("data\\local\\font\\latin\\font6.tbl") : null;
        font6 = smallTable != null ? decodeAll(small) : null;
        font6Widths = smallTable != null ? buildWidths(smallTable, 5) : null;
        // cropRegion returns null when the region passes the frame's right or bottom edge, which
        // leaves hasRunes false.
        orbSheet = cropRegion(panel[1], 40, 15, 33, 33);
        int[] beltLeft = cropRegion(panel[1], 89, 14, 36, 6);
        int[] beltRight = cropRegion(panel[2], 80, 14, 4, 6);
        if (beltLeft != null && beltRight != null) {
            // six rows of 36 + 4 pixels joined into one 40-pixel-wide sheet
            beltSheet = new int[240];
            // Worked example for row 2: output starts at 80, left pixels 72 to 107 go to 80 to
            // 115, and right pixels 8 to 11 go to 116 to 119.
            for (int row = 0; row < 6; row++) {
                int out = row * 40;
                System.arraycopy(beltLeft, row * 36, beltSheet, out, 36);
                System.arraycopy(beltRight, row * 4, beltSheet, out + 36, 4);
            }
        } else {
            beltSheet = null;
        }
        beltStrip = cropRegion(panel[3], 0, 9, 124, 6);
        Archive.Dc6Frame[] buySell = archive.getFrames("data\\global\\ui\\PANEL\\buysellbtn.dc6");
        // Both frames must be 32-by-32 because stretchButton copies fixed 8, 16 and 8 pixel column
        // ranges.
        buySellIcons = buySell != null && buySell.length >= 2 && isButtonFrame(buySell[0]) && isButtonFrame(buySell[1])
                ? new Bitmap[] {stretchButton(buySell[0]), stretchButton(buySell[1])} : null;
        // Starts at 1, so slot 0 of both potion arrays stays null.
        for (int i = 1; i <= 5; i++) {
            Archive.Dc6Frame[] hp = archive.getFrames("data\\global\\items\\invhp" + i + ".dc6");
            Archive.Dc6Frame[] mp = archive.getFrames("data\\global\\items\\invmp" + i + ".dc6");
            hpIcons[i] = hp != null && hp.length > 0 ? decodeTrimmed(hp[0]) : null;
            mpIcons[i] = mp != null && mp.length > 0 ? decodeTrimmed(mp[0]) : null;
        }
        for (int i = 0; i < 2; i++) {
            // i of 0 builds the "s" path and i of 1 builds the "l" path.
            Archive.Dc6Frame[] rejuv = archive.getFrames("data\\global\\items\\invrp" + (i == 0 ? "s" : "l") + ".dc6");
            rejuvIcons[i] = rejuv != null && rejuv.length > 0 ? decodeTrimmed(rejuv[0]) : null;
        }
        runeSheets = Layout.load(archive);
        // discRows exists only when runeSheets does; hasBelt reports it.
        discRows = runeSheets != null ? runeSheets.sampleStrips() : null;

        String[] names = {"vps", "yps", "wms"};
        for (String n : names) {
            Archive.Dc6Frame[] frames = archive.getFrames(
                    "data\\global\\items\\inv" + n + ".dc6");
            if (frames != null && frames.length > 0) {
                namedIcons.put(n, decodeTrimmed(frames[0]));
            }
        }
        // A null result skips the loop; null codes or files without frames leave that slot null.
        String[] itemCodes = SkillGrid.parseSkillNames(archive.getBytes("data\\global\\excel\\misc.bin"));
        for (int i = 0; itemCodes != null && i < SkillGrid.SKILL_COUNT; i++) {
            Archive.Dc6Frame[] frames = itemCodes[i] != null
                    ? archive.getFrames("data\\global\\items\\" + itemCodes[i] + ".dc6") : null;
            if (frames != null && frames.length > 0) {
                itemIcons[i] = decodeTrimmed(frames[0]);
            }
        }
        Archive.Dc6Frame[] trade = archive.getFrames("data\\global\\ui\\PANEL\\buysellbtn.dc6");
        // Uses the raw, unstretched frames, unlike buySellIcons built from the same file.
        tradeButtons = trade != null && trade.length >= 2 ? new Bitmap[] {decode(trade[0]), decode(trade[1])} : null;
        sellButtons = trade != null && trade.length > 7 ? new Bitmap[] {decode(trade[6]), decode(trade[7])} : null;
        Archive.Dc6Frame[] medium = archive.getFrames("data\\global\\ui\\FrontEnd\\MediumButtonBlank.dc6");
        mediumButtons = medium != null && medium.length >= 2
                ? new Bitmap[] {decode(medium[0]), decode(medium[1])} : null;
        catalog = GameAssets.create(archive, text -> translate((String) text));
        // Any RuntimeException from overlay loading ends the loop. Portraits built before it stay
        // set and the rest stay null; at most 10 are kept.
        try {
            ShrineOverlayTable.OverlayInfo[] portraits = ShrineOverlayTable.loadOverlays(archive);
            for (int i = 0; i < portraits.length && i < mercPortraits.length; i++) {
                ShrineOverlayTable.OverlayInfo image = portraits[i];
                if (image != null) {
                    mercPortraits[i] = Bitmap.createBitmap(image.palette, image.width, image.height,
                            Bitmap.Config.ARGB_8888);
                }
            }
        } catch (RuntimeException e) {
            // portraits are optional
        }
        // Stored untrimmed under "level", unlike levelFrame, which is the trimmed bitmap of the
        // same frame.
        Archive.Dc6Frame[] lv = archive.getFrames("data\\global\\ui\\PANEL\\level.dc6");
        if (lv != null && lv.length > 0) {
            namedIcons.put("level", decode(lv[0]));
        }

        // strings must exist before the LevelTable parse and the name and description lookups
        // further down.
        strings = new LocalizedStrings(archive);
        // Sets a shared LevelTable instance as a side effect of loading.
        LevelTable.setInstance(LevelTable.parse(archive.getBytes("data\\global\\excel\\levels.bin"), strings));
        localeName = strings.getLanguage();
        byte[] skillsBin = archive.getBytes("data\\global\\excel\\skills.bin");
        byte[] descBin = archive.getBytes("data\\global\\excel\\skilldesc.bin");
        skillTable = SkillTable.parse(skillsBin);
        enabled = RecordParser.parseRecordsType44(skillsBin);
        extraFlags = RecordParser.parseRecordsType37(skillsBin);
        weapons = BinaryRuleTable.load(archive.getBytes("data\\global\\excel\\weapons.bin"),
                archive.getBytes("data\\global\\excel\\itemtypes.bin"));
        byte[] runesBin = archive.getBytes("data\\global\\excel\\runes.bin");
        runeTable = CharacterFileCodec.parseEntries(runesBin, false);
        runeTableAlt = CharacterFileCodec.parseEntries(runesBin, true);
        // The table is kept only when decoding succeeds and the check against the hand tables
        // finds nothing. Differences are logged and the table is then dropped.
        Map animation = FrameTable.decodeTable(archive.getBytes("data\\global\\animdata.d2"));
        List mismatches = animation != null ? FrameTable.verifyTable(animation) : null;
        if (mismatches != null && !mismatches.isEmpty()) {
            Log.w("D2Hud", "animdata.d2 differs from the hand tables: " + mismatches);
        }
        animData = mismatches != null && mismatches.isEmpty() ? animation : null;
        // The record count is the little-endian int in the first 4 bytes; a file of 4 bytes or
        // less counts as empty.
        int skillCount = skillsBin != null && skillsBin.length > 4 ? readInt(skillsBin, 0) : 0;
        int descCount = descBin != null && descBin.length > 4 ? readInt(descBin, 0) : 0;
        iconCodes = new int[Math.max(0, skillCount)];
        rowIndex = new int[Math.max(0, skillCount)];
        colorCodes = new int[Math.max(0, skillCount)];
        skillNames = new String[Math.max(0, skillCount)];
        skillDescs = new String[Math.max(0, skillCount)];
        skillRows = ItemTables.buildIndex(skillsBin);
        if (skillCount > 0 && descCount > 0) {
            // Records are assumed equal-sized after the 4-byte header. For example, 1004 bytes
            // with 10 records gives a stride of 100, so skill 3's icon byte is read at 316.
            int skillStride = (skillsBin.length - 4) / skillCount;
            int descStride = (descBin.length - 4) / descCount;
            for (int id = 0; id < skillCount; id++) {
                int base = id * skillStride;
                // A Java byte is signed, so values from 128 up are stored negative; getSkillIcon
                // then falls back to sheet 7.
                iconCodes[id] = skillsBin[base + 16];
                // A little-endian 16-bit description index. For example, 0x34 at 408 and 0x12 at
                // 409 give 0x1234.
                int desc = (skillsBin[base + 409] & 0xff) << 8 | skillsBin[base + 408] & 0xff;
                // An index past descCount leaves rowIndex at -1, colorCodes at 0 and the name and
                // description null.
                rowIndex[id] = desc < descCount ? descBin[desc * descStride + 11] & 0xff : -1;
                if (desc < descCount) {
                    int entry = desc * descStride;
                    // Packs bytes 6, 7 and 8 into the high, middle and low byte; getOwnColor later
                    // checks each part's range.
                    colorCodes[id] = (descBin[entry + 6] & 0xff) << 16 | (descBin[entry + 7] & 0xff) << 8
                            | descBin[entry + 8] & 0xff;
                    // Both string ids are little-endian 16-bit values, from bytes 12-13 and 14-15.
                    skillNames[id] = strings.getString(descBin[entry + 12] & 0xff | (descBin[entry + 13] & 0xff) << 8);
                    skillDescs[id] = strings.getString((descBin[entry + 15] & 0xff) << 8 | descBin[entry + 14] & 0xff);
                }
            }
        }
        for (int i = 0; i < skillCodes.length; i++) {
            Archive.Dc6Frame[] frames = archive.getFrames(spellIconPath(i));
            // A missing sheet leaves its entry null; getSkillIcon then returns null for skills
            // using it.
            if (frames != null) {
                spellIcons[i] = decodeAll(frames);
            }
        }
        // Multiplies red by 0.78, green by 0.7 and blue by 0.47, leaving alpha unchanged.
        ColorMatrix gold = new ColorMatrix(new float[] {0.78f, 0f, 0f, 0f, 0f, 0f, 0.7f, 0f, 0f, 0f,
                0f, 0f, 0.47f, 0f, 0f, 0f, 0f, 0f, 1f, 0f});
        textPaint.setColorFilter(new ColorMatrixColorFilter(gold));
        plain.setFilterBitmap(false);
        dim.setFilterBitmap(false);
        dim.setColorFilter(new ColorMatrixColorFilter(gold));
        hiPaint.setFilterBitmap(false);
        loPaint.setFilterBitmap(false);
        // Scales all three colour channels by the same factor, giving a darker label.
        loPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {0.4117647f, 0f, 0f, 0f, 0f,
                0f, 0.4117647f, 0f, 0f, 0f, 0f, 0f, 0.4117647f, 0f, 0f, 0f, 0f, 0f, 1f, 0f})));
        // Keeps red in full and cuts green to 0.25 and blue to 0.2.
        hiPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {1f, 0f, 0f, 0f, 0f, 0f,
                0.25f, 0f, 0f, 0f, 0f, 0f, 0.2f, 0f, 0f, 0f, 0f, 0f, 1f, 0f})));
        outlinePaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {0f, 0f, 0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.85f, 0f})));
    }

    /**
     * Index 7 gives the path with no prefix, since its code is empty.
     */
    private static String spellIconPath(int icon) {
        return "data\\global\\ui\\SPELLS\\" + skillCodes[icon] + "Skillicon.dc6";
    }

    /**
     * fitScale's result is read as zoom, width and height, and the image is centred on whole
     * pixels in dst. The upscaled copy is used once ready, and the original is drawn meanwhile.
     * For example, a 32-pixel icon fitted as zoom 3 into 96 by 96 draws unfiltered when the
     * 96-pixel copy exists, and stretched with filtering while it is pending. key must be unique
     * per bitmap: buttons 0 to 15, 100 up, 200 up, 300, 400, 500 and skillId plus 1000.
     */
    private void drawScaledBitmap(Canvas canvas, Bitmap bitmap, int key,
                                  RectF dst, int alpha) {
        int[] geom = XbrScaler.fitScale(bitmap.getWidth(), bitmap.getHeight(),
                dst.width(), dst.height());
        int zoom = geom[0];
        int w = geom[1], h = geom[2];
        float ox = Math.round(dst.centerX() - w / 2f);
        float oy = Math.round(dst.centerY() - h / 2f);
        Bitmap source = prepareAsync(bitmap, key, zoom);
        if (source == null) {
            source = bitmap;
        }
        boolean fits = source.getWidth() == w && source.getHeight() == h;
        Paint p = fits ? plain : filterPaint;
        p.setAlpha(alpha);
        if (fits) {
            canvas.drawBitmap(source, ox, oy, p);
        } else {
            dstRect.set(ox, oy, ox + w, oy + h);
            canvas.drawBitmap(source, null, dstRect, p);
        }
        // Resets the shared paint, since plain and filterPaint are reused elsewhere at full
        // opacity.
        p.setAlpha(255);
    }

    private void drawFramedLabel(Canvas canvas, Bitmap[] frames, String text,
                                 boolean pressed, boolean shaded, RectF rect) {
        drawLabeledFrame(canvas, frames, text, pressed, shaded, rect, false);
    }

    /**
     * Centres on cx using the measured width and puts the top 7 scaled pixels above cy. Each glyph
     * is aligned to the bottom of a 14-pixel cell, and its character code indexes the 256-entry
     * glyph and width arrays directly.
     */
    private void drawSmallText(Canvas canvas, String text, float cx, float cy, float scale, Paint paint) {
        float x = cx - measureSmallText(text) * scale / 2f;
        float top = cy - 7f * scale;
        String clean = TextSanitizer.toAsciiSafe(text);
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            Bitmap glyph = latinFont8[c];
            dstRect.set(x, (14 - glyph.getHeight()) * scale + top, glyph.getWidth() * scale + x, 14f * scale + top);
            canvas.drawBitmap(glyph, null, dstRect, paint);
            x += font8Widths[c] * scale;
        }
    }

    /**
     * In wrap mode the frame stretches to fill rect, and the label scale is the whole number of
     * frame heights in rect, at least 1. Otherwise TileUtils picks a scale and a box centred on
     * rect. A pressed state draws frame 1 and shifts the label one scale unit right and down.
     */
    private void drawLabeledFrame(Canvas canvas, Bitmap[] pair, String text, boolean pressed,
                                  boolean muted, RectF rect, boolean wrap) {
        int width = pair[0].getWidth();
        int height = pair[0].getHeight();
        int scale = wrap ? Math.max(1, (int) (rect.height() / height))
                : TileUtils.roundedDivision(rect.height(), height);
        int[] box = wrap ? new int[] {Math.round(rect.left), Math.round(rect.top),
                Math.round(rect.width()), Math.round(rect.height())}
                : TileUtils.computeRect(rect.centerX(), rect.centerY(), width, height, scale);
        dstRect.set(box[0], box[1], box[0] + box[2], box[1] + box[3]);
        canvas.drawBitmap(pair[pressed ? 1 : 0], null, dstRect, plain);
        float drop = pressed ? scale : 0f;
        drawLabel(canvas, text, box[0] + box[2] / 2f + drop,
                box[1] + box[3] / 2f + drop, scale, width, muted);
    }

    private static boolean isButtonFrame(Archive.Dc6Frame frame) {
        // stretchButton's fixed column ranges need exactly this size.
        return frame.width == 32 && frame.height == 32;
    }

    /**
     * Tries the upper-cased label in the exocet font if it fits the inner width: 96 for a
     * 128-pixel frame, otherwise the frame width minus 12. Otherwise it uses font8 with the
     * original case and lowers the scale through TileUtils.maxScaleFactor when the text is wider
     * than the inner space.
     */
    private void drawLabel(Canvas canvas, String text, float cx, float cy, int zoom,
                           int frameWidth, boolean highlighted) {
        if (text == null) {
            return;
        }
        String label = text.toUpperCase(Locale.ROOT);
        int inner = frameWidth == 128 ? 96 : frameWidth - 12;
        if (exocetFont != null && TextSanitizer.measureAsciiWidth(exocetWidths, label) <= inner) {
            drawTextWithWidths(canvas, label, cx, cy, zoom, exocetFont, exocetWidths, 18, 9,
                    highlighted ? hiPaint : loPaint);
            return;
        }
        int small = TextSanitizer.measureAsciiWidth(font8Widths, text);
        int step = small <= inner ? zoom : TileUtils.maxScaleFactor(small, frameWidth, zoom);
        Paint paint = highlighted ? hiPaint : exocetFont != null ? loPaint : plain;
        drawTextWithWidths(canvas, text, cx, cy, step, latinFont8, font8Widths, 14, 7, paint);
    }

    /**
     * Needs a table of at least 3596 bytes. Character c's width is the byte at c*14 plus 15, so
     * 'A' (65) reads byte 925. A null or shorter table gives the fallback width for all 256 codes.
     */
    private static int[] buildWidths(byte[] tbl, int fallback) {
        int[] w = new int[256];
        for (int c = 0; c < 256; c++) {
            w[c] = tbl != null && tbl.length >= 3596 ? tbl[c * 14 + 15] & 255 : fallback;
        }
        return w;
    }

    /**
     * Maps item type ids to columns of the durability sheet; any other id gives -1, and
     * drawDurabilityStrip skips that icon.
     */
    private static int toIconColumn(int itemTypeId) {
        switch (itemTypeId) {
            case 1: return 1;
            case 3: return 4;
            case 4: return 6;
            case 5: return 8;
            case 8: return 2;
            case 9: return 3;
            case 10: return 0;
            default: return -1;
        }
    }

    /**
     * Returns the zoom factor fitScale chooses, its first element, not a pixel width; prefetch
     * passes it to prepareAsync as the zoom.
     */
    private static int scaledWidth(Bitmap bitmap, RectF rect) {
        return XbrScaler.fitScale(bitmap.getWidth(), bitmap.getHeight(),
                rect.width(), rect.height())[0];
    }

    /**
     * Both sides are clamped to at least 6. The key puts width in bits 48 and up, height in bits
     * 32 to 47 and the colour in the low 32 bits. Rendering calls runeSheets.renderBox, so
     * runeSheets must be non-null.
     */
    private Bitmap cachedCircle(int cellW, int cellH, int packed) {
        int w = Math.max(6, cellW);
        int h = Math.max(6, cellH);
        long key = ((long) w << 48) | ((long) h << 32) | (packed & 0xffffffffL);
        Bitmap cached = bitmapCache.get(key);
        if (cached == null) {
            if (bitmapCache.size() > 64) {
                bitmapCache.clear();
            }
            cached = Bitmap.createBitmap(runeSheets.renderBox(w, h, packed),
                    w, h, Bitmap.Config.ARGB_8888);
            bitmapCache.put(key, cached);
        }
        return cached;
    }

    /**
     * Same layout as drawSmallText but with font16: a 16-pixel cell, and the top 8 scaled pixels
     * above cy.
     */
    private void drawLargeText(Canvas canvas, String text, float cx, float cy, float scale, Paint paint) {
        float x = cx - measureLargeText(text) * scale / 2f;
        float top = cy - 8f * scale;
        String clean = TextSanitizer.toAsciiSafe(text);
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            Bitmap glyph = latinFont16[c];
            dstRect.set(x, (16 - glyph.getHeight()) * scale + top, glyph.getWidth() * scale + x, 16f * scale + top);
            canvas.drawBitmap(glyph, null, dstRect, paint);
            x += font16Widths[c] * scale;
        }
    }

    /**
     * Start x and top are rounded to whole pixels and the zoom is an integer, so glyph edges stay
     * on pixel boundaries. cellHeight is the glyph cell height, and half is how far above cy the
     * top sits in unscaled pixels.
     */
    private void drawTextWithWidths(Canvas canvas, String text, float cx, float cy, int zoom,
                                    Bitmap[] glyphs, int[] widths, int cellHeight, int half, Paint paint) {
        float x = Math.round(cx - TextSanitizer.measureAsciiWidth(widths, text) * zoom / 2f);
        float top = Math.round(cy - half * zoom);
        String clean = TextSanitizer.toAsciiSafe(text);
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            Bitmap glyph = glyphs[c];
            dstRect.set(x, (cellHeight - glyph.getHeight()) * zoom + top, glyph.getWidth() * zoom + x,
                    cellHeight * zoom + top);
            canvas.drawBitmap(glyph, null, dstRect, paint);
            x += (float) (widths[c] * zoom);
        }
    }

    /**
     * Bounds are in unscaled HUD pixels and are mapped through s and the origin. With alignRatio,
     * tiles run from the right, and the leftmost partial tile shows the right part of the tile.
     * For example, with 0 to 500 and the 392-pixel tile, 108 to 500 is drawn in full, then 0 to
     * 108 takes source columns 284 to 392.
     */
    private void drawTiledBar(Canvas canvas, int left, int right, int y,
                              float s, float originX, float originY, boolean alignRatio) {
        int w = barTile.getWidth();
        if (right <= left) return;
        if (alignRatio) {
            // tiles are laid from the right edge towards the left
            while (right > left) {
                int start = Math.max(left, right - w);
                srcRect.set(w - (right - start), 0, w, barTile.getHeight());
                dstRect.set(start * s + originX, y * s + originY,
                        right * s + originX, (barTile.getHeight() + y) * s + originY);
                canvas.drawBitmap(barTile, srcRect, dstRect, filterPaint);
                right -= w;
            }
        } else {
            while (left < right) {
                int next = left + w;
                int end = Math.min(right, next);
                srcRect.set(0, 0, end - left, barTile.getHeight());
                dstRect.set(left * s + originX, y * s + originY,
                        end * s + originX, (barTile.getHeight() + y) * s + originY);
                canvas.drawBitmap(barTile, srcRect, dstRect, filterPaint);
                left = next;
            }
        }
    }

    /**
     * Assumes frame.pixels already holds width times height ARGB values.
     */
    private static Bitmap decode(Archive.Dc6Frame frame) {
        return Bitmap.createBitmap(frame.pixels, frame.width, frame.height,
                Bitmap.Config.ARGB_8888);
    }

    private static Bitmap[] decodeAll(Archive.Dc6Frame[] frames) {
        Bitmap[] out = new Bitmap[frames.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = decode(frames[i]);
        }
        return out;
    }

    /**
     * The bitmap keeps its native size in HUD pixels, placed at x and y, and the whole box is
     * scaled by s and shifted by the origin.
     */
    private void drawScaledRect(Canvas canvas, Bitmap bitmap, int x, int y,
                                float s, float originX, float originY) {
        dstRect.set(x * s + originX, y * s + originY,
                (x + bitmap.getWidth()) * s + originX,
                (y + bitmap.getHeight()) * s + originY);
        canvas.drawBitmap(bitmap, null, dstRect, filterPaint);
    }

    /**
     * Multiplies red, green and blue by the colour's own channels over 255, keeping alpha. Callers
     * change the cached paint's alpha only temporarily.
     */
    private Paint tintPaint(int color) {
        Paint paint = tintPaints.get(color);
        if (paint == null) {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
                    (color >> 16 & 0xff) / 255f, 0f, 0f, 0f, 0f,
                    0f, (color >> 8 & 0xff) / 255f, 0f, 0f, 0f,
                    0f, 0f, (color & 0xff) / 255f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f})));
            tintPaints.put(color, paint);
        }
        return paint;
    }

    /**
     * A daemon thread, so a pending upscale does not keep the process alive.
     */
    private static Thread newPrefetchThread(Runnable r) {
        Thread t = new Thread(r, "D2Hud-xbr");
        t.setDaemon(true);
        return t;
    }

    /**
     * Copies a w by h block starting at (sx, sy) into out at column ox, using outW as the row
     * stride. Source pixels past the frame's right or bottom edge are skipped, which leaves those
     * output pixels 0.
     */
    private static void copyFrame(Archive.Dc6Frame f, int sx, int sy, int w, int h,
                                  int[] out, int outW, int ox) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (sx + x < f.width && sy + y < f.height) {
                    out[y * outW + ox + x] = f.pixels[(sy + y) * f.width + sx + x];
                }
            }
        }
    }

    /**
     * Runs on the scale worker. The cache put and the pending removal happen under one lock, so
     * prepareAsync always sees the key as either pending or cached. The view is invalidated
     * afterwards so the next draw picks up the new bitmap.
     */
    private void storeScaled(int[] pixels, int width, int height, int zoom, long key) {
        Bitmap bitmap = Bitmap.createBitmap(XbrScaler.xbrScale(pixels, width, height, zoom),
                width * zoom, height * zoom, Bitmap.Config.ARGB_8888);
        synchronized (scaledCache) {
            scaledCache.put(key, bitmap);
            pendingScales.remove(key);
        }
        Reference<View> ref = owner;
        View view = ref != null ? ref.get() : null;
        if (view != null) {
            view.postInvalidate();
        }
    }

    /**
     * Returns null for a null frame or a region past the right or bottom edge, otherwise copies w
     * pixels per row for h rows.
     */
    private static int[] cropRegion(Archive.Dc6Frame frame, int x, int y, int w, int h) {
        if (frame == null || x + w > frame.width || y + h > frame.height) {
            return null;
        }
        int[] out = new int[w * h];
        for (int j = 0; j < h; j++) {
            System.arraycopy(frame.pixels, (y + j) * frame.width + x, out, j * w, w);
        }
        return out;
    }

    /**
     * Crops to the bounding box of non-zero pixels. For example, content at columns 3 to 10 and
     * rows 2 to 5 gives an 8-by-4 bitmap. A frame with no non-zero pixel is returned whole.
     */
    private static Bitmap decodeTrimmed(Archive.Dc6Frame f) {
        int x0 = f.width, y0 = f.height, x1 = -1, y1 = -1;
        for (int y = 0; y < f.height; y++) {
            for (int x = 0; x < f.width; x++) {
                if (f.pixels[y * f.width + x] != 0) {
                    x0 = Math.min(x0, x);
                    x1 = Math.max(x1, x);
                    y0 = Math.min(y0, y);
                    y1 = Math.max(y1, y);
                }
            }
        }
        return x1 < 0 ? decode(f)
                : Bitmap.createBitmap(decode(f), x0, y0, x1 - x0 + 1, y1 - y0 + 1);
    }

    private static Bitmap[] decodeTrimmedAll(Archive.Dc6Frame[] frames) {
        Bitmap[] out = new Bitmap[frames.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = decodeTrimmed(frames[i]);
        }
        return out;
    }

    /**
     * The archive is closed by try-with-resources as soon as construction ends, so every asset
     * must be read inside the constructor. The skill table is also registered with Codec. A
     * failing constructor propagates its IOException after the archive closes.
     */
    public static HudRenderer open(File file) throws IOException {
        HudRenderer renderer;
        try (Archive archive = new Archive(file)) {
            renderer = new HudRenderer(archive);
            com.caltania.d2.Codec.setExtraProvider(renderer.skillTable);
        }
        return renderer;
    }

    /**
     * A scale of -1 on x flips the bitmap horizontally without filtering.
     */
    private static Bitmap mirror(Bitmap bitmap) {
        Matrix m = new Matrix();
        m.setScale(-1f, 1f);
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), m, false);
    }

    /**
     * The grid is built in unscaled pixels, region divided by s, and each side is at least twice
     * inset plus 1. Style 2 fixes the height to the piece and stretches it. Style 4 tiles with no
     * inset and a transparent fill. Other styles tile with inset and opaque black. For example,
     * the oval at 200 by 100 with s 2 builds a 100-by-50 grid.
     */
    private void drawCachedRing(Canvas canvas, RectF region, float s, int style,
                                int[] piece, int pieceWidth, int pieceHeight, int inset) {
        int minSize = inset * 2 + 1;
        int width = Math.max(minSize, Math.round(region.width() / s));
        int height = Math.max(minSize, Math.round(region.height() / s));
        if (style == 2) {
            height = pieceHeight;
        }
        long key = ((long) style << 40) | ((long) width << 20) | height;
        Bitmap ring = ringCache.get(key);
        if (ring == null) {
            if (ringCache.size() > 32) {
                ringCache.clear();
            }
            int[] grid;
            if (style == 2) {
                grid = HudLayout.stretchGrid(piece, pieceWidth, pieceHeight, inset, width);
            } else if (style == 4) {
                grid = HudLayout.tileGrid(piece, pieceWidth, pieceHeight, 0, width, height, 0);
            } else {
                grid = HudLayout.tileGrid(piece, pieceWidth, pieceHeight, inset, width, height,
                        0xff000000);
            }
            ring = Bitmap.createBitmap(grid, width, height, Bitmap.Config.ARGB_8888);
            ringCache.put(key, ring);
        }
        canvas.drawBitmap(ring, null, region, plain);
    }

    /**
     * Throws instead of returning null so that the constructor fails on a missing mandatory sheet.
     */
    private static Archive.Dc6Frame[] requireFrames(Archive archive, String path, int count) throws IOException {
        Archive.Dc6Frame[] frames = archive.getFrames(path);
        if (frames == null || frames.length < count) {
            throw new IOException("missing " + path);
        }
        return frames;
    }

    /**
     * Draws the text eight times around the centre with outlinePaint, then once on top with the
     * untinted filterPaint. For example, zoom 2 gives an offset of 1.6 and zoom 1 the minimum of
     * 1.
     */
    private void drawOutlinedText(Canvas canvas, String text, float cx, float cy, float zoom) {
        float off = Math.max(1f, 0.8f * zoom);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    drawLargeText(canvas, text, cx + dx * off, cy + dy * off, zoom, outlinePaint);
                }
            }
        }
        drawLargeText(canvas, text, cx, cy, zoom, filterPaint);
    }

    /**
     * Percent is clamped to 0 to 100, and 0 draws nothing. Any positive value shows at least one
     * row from the bottom. For example, an 80-pixel globe at 25 percent shows its bottom 20 rows,
     * placed 60 pixels below y.
     */
    private void drawPartialBottom(Canvas canvas, Bitmap bitmap, int x, int y,
                                   int percent, float s, float originX, float originY) {
        percent = Math.max(0, Math.min(100, percent));
        if (percent <= 0) return;
        int visible = Math.max(1, Math.round(percent * bitmap.getHeight() / 100f));
        srcRect.set(0, bitmap.getHeight() - visible, bitmap.getWidth(), bitmap.getHeight());
        dstRect.set(x * s + originX,
                (y + bitmap.getHeight() - visible) * s + originY,
                (x + bitmap.getWidth()) * s + originX,
                (y + bitmap.getHeight()) * s + originY);
        canvas.drawBitmap(bitmap, srcRect, dstRect, filterPaint);
    }

    /**
     * Places a 196-by-49 block from the top frame at (60, 22) left of one from the bottom frame at
     * (0, 22), making 392 pixels wide. Empty pixels become opaque black, and the rows are then
     * flipped vertically.
     */
    private static Bitmap mergeBar(Archive.Dc6Frame top, Archive.Dc6Frame bottom) {
        int w = 196, h = 49;
        int[] out = new int[w * 2 * h];

        copyFrame(top, 60, 22, w, h, out, w * 2, 0);
        copyFrame(bottom, 0, 22, w, h, out, w * 2, w);
        for (int i = 0; i < out.length; i++) {
            if (out[i] == 0) {
                out[i] = 0xff000000;
            }
        }
        int[] flipped = new int[out.length];
        for (int y = 0; y < h; y++) {
            System.arraycopy(out, y * w * 2, flipped, (h - 1 - y) * w * 2, w * 2);
        }
        return Bitmap.createBitmap(flipped, w * 2, h, Bitmap.Config.ARGB_8888);
    }

    /** Widens a 32-pixel button to 96 pixels by repeating its 16-pixel middle part five times. */
    private static Bitmap stretchButton(Archive.Dc6Frame frame) {
        int height = frame.height;
        int[] pixels = new int[height * 96];
        for (int y = 0; y < height; y++) {
            int out = y * 96;
            // The left 8 columns are copied once, and the right 8 (from column 24) land at 88.
            // Together with the repeated middle this fills 8 + 80 + 8 = 96 columns.
            System.arraycopy(frame.pixels, frame.width * y, pixels, out, 8);
            for (int i = 0; i < 5; i++) {
                System.arraycopy(frame.pixels, frame.width * y + 8, pixels, out + 8 + i * 16, 16);
            }
            System.arraycopy(frame.pixels, frame.width * y + 24, pixels, out + 88, 8);
        }
        return Bitmap.createBitmap(pixels, 96, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Little-endian: the byte at offset is the least significant.
     */
    private static int readInt(byte[] data, int offset) {
        return (data[offset + 3] & 0xff) << 24 | (data[offset + 2] & 0xff) << 16
                | (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
    }

    /**
     * Returns the cached upscaled bitmap, or null while it is being built in the background;
     * a zoom of 1 or less returns the bitmap itself.
     */
    private Bitmap prepareAsync(Bitmap bitmap, int key, int zoom) {
        if (zoom <= 1) {
            return bitmap;
        }
        // For example, key 1003 with zoom 3 gives (1003 << 8) | 3 = 256771.
        long cacheKey = (long) key << 8 | zoom;
        synchronized (scaledCache) {
            Bitmap scaled = scaledCache.get(cacheKey);
            // A failed add means the key is already queued, so null is returned and the caller
            // draws the original.
            if (scaled != null || !pendingScales.add(cacheKey)) {
                return scaled;
            }
            if (scaleExecutor == null) {
                scaleExecutor = new ThreadPoolExecutor(0, 1, 2L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                        HudRenderer::newPrefetchThread);
            }
        }
        // The pixels are copied on the calling thread, so the worker gets its own array.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        scaleExecutor.execute(() -> storeScaled(pixels, width, height, zoom, cacheKey));
        return null;
    }

    /**
     * The frame index is slot plus 1 for mana, capped at the last button. It also serves as the
     * scale cache key.
     */
    public void drawOrb(Canvas canvas, int slot, boolean mana, RectF rect) {
        int index = Math.min(minipanelButtons.length - 1, slot + (mana ? 1 : 0));
        drawScaledBitmap(canvas, minipanelButtons[index], index, rect, 255);
    }

    /**
     * False for a missing table or an out-of-range id.
     */
    public boolean isSkillEnabled(int skillId) {
        return enabled != null && skillId >= 0 && skillId < enabled.length && enabled[skillId];
    }

    /**
     * Decorated layouts place the counters at fixed offsets from the screen centre; otherwise they
     * sit at 32 and at the width minus 112. For example, width 800 decorated gives leftX 53, so
     * the health text centres at 93 scaled pixels. Mana text is skipped when mpMax is 0 or less.
     */
    public void drawCounts(Canvas canvas, int screenWidth, int screenHeight,
                           float scale, float originX, float originY, boolean decorated,
                           int hpCurrent, int hpMax, int mpCurrent, int mpMax,
                           boolean showHpText, boolean showMpText) {
        int leftX;
        int rightX;
        if (decorated) {
            int center = screenWidth / 2;
            leftX = center - 347;
            rightX = center + 267;
        } else {
            rightX = screenWidth - 112;
            leftX = 32;
        }
        float textY = originY + (screenHeight - 105) * scale;
        if (showHpText) drawOutlinedText(canvas,
                hpCurrent + " / " + hpMax, originX + (leftX + 40f) * scale, textY, scale);
        if (showMpText && mpMax > 0) drawOutlinedText(canvas,
                mpCurrent + " / " + mpMax, originX + (rightX + 40f) * scale, textY, scale);
    }

    /**
     * Returns the raw icon byte, which may be negative, or -1 for an unknown id.
     */
    public int getIconCode(int skillId) {
        if (skillId >= 0 && skillId < iconCodes.length) {
            return iconCodes[skillId];
        }
        return -1;
    }

    /**
     * The disc is built at radius times 2 over scale unscaled pixels, at least 8, then drawn
     * filtered into the radius box. For example, radius 30 at scale 2 gives size 30.
     */
    public void drawDisc(Canvas canvas, float cx, float cy, float radius, float scale) {
        int size = Math.max(8, Math.round(2f * radius / scale));
        Bitmap disc = discCache.get(size);
        if (disc == null) {
            if (discCache.size() > 32) {
                discCache.clear();
            }
            disc = Bitmap.createBitmap(Layout.renderRadial(size, discRows), size, size, Bitmap.Config.ARGB_8888);
            discCache.put(size, disc);
        }
        dstRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawBitmap(disc, null, dstRect, filterPaint);
    }

    /**
     * Icon codes outside 0 to 6 use sheet 7. Returns null when that sheet is absent or the row is
     * -1 or past the sheet's end.
     */
    public Bitmap getSkillIcon(int skillId) {
        if (skillId < 0 || skillId >= iconCodes.length) {
            return null;
        }
        int icon = iconCodes[skillId];
        int row = rowIndex[skillId];
        Bitmap[] frames = spellIcons[icon < 0 || icon >= 7 ? 7 : icon];
        return frames != null && row >= 0 && row < frames.length ? frames[row] : null;
    }

    /**
     * Index 0 to 3: plus 2 for up and plus 1 for runes. The cache key adds 100 so it cannot
     * collide with minipanel indexes.
     */
    public void drawBeltSlot(Canvas canvas, boolean up, boolean runes, RectF rect) {
        int index = (up ? 2 : 0) + (runes ? 1 : 0);
        drawScaledBitmap(canvas, runButtons[index], index + 100, rect, 255);
    }

    /**
     * -1 unless getSkillIcon finds an icon, so the row is always valid for its sheet.
     */
    int getRowIndex(int skillId) {
        return getSkillIcon(skillId) != null ? rowIndex[skillId] : -1;
    }

    public void drawText(Canvas canvas, String text, float x, float y, float scale) {
        drawTextAlpha(canvas, text, x, y, scale, 255);
    }

    /**
     * Returns the same sheet path getSkillIcon used, minus its 4-character ".dc6" suffix.
     */
    String getIconName(int skillId) {
        if (getSkillIcon(skillId) == null) {
            return null;
        }
        int icon = iconCodes[skillId];
        String path = spellIconPath(icon < 0 || icon >= 7 ? 7 : icon);
        return path.substring(0, path.length() - 4);
    }

    /**
     * Restores the paint's previous alpha, not 255, so an alpha set elsewhere survives.
     */
    public void drawTextAlpha(Canvas canvas, String text, float x, float y, float scale, int alpha) {
        int a0 = textPaint.getAlpha();
        textPaint.setAlpha(alpha);
        drawSmallText(canvas, text, x, y, scale, textPaint);
        textPaint.setAlpha(a0);
    }

    public String getSkillName(int skillId) {
        return skillId >= 0 && skillId < skillNames.length ? skillNames[skillId] : null;
    }

    public void drawTextTinted(Canvas canvas, String text, float x, float y,
                               float scale, int alpha, int color) {
        Paint tint = tintPaint(color);
        int a0 = tint.getAlpha();
        tint.setAlpha(alpha);
        drawSmallText(canvas, text, x, y, scale, tint);
        tint.setAlpha(a0);
    }

    /**
     * Returns 1 or 0, or -1 when the table is missing or the id is out of range.
     */
    public int getEnabledFlag(int skillId) {
        return extraFlags != null && skillId >= 0 && skillId < extraFlags.length
                ? (extraFlags[skillId] ? 1 : 0) : -1;
    }

    /**
     * Uses an integer scale and rounded placement, unlike drawText, which takes a float scale.
     */
    public void drawTextSmall(Canvas canvas, String text, float x, float y, int scale) {
        drawTextWithWidths(canvas, text, x, y, scale, latinFont8, font8Widths, 14, 7, dim);
    }

    public String getDescription(int skillId) {
        return skillId >= 0 && skillId < skillDescs.length ? skillDescs[skillId] : null;
    }

    /**
     * Style 4: tiled without inset and with transparent fill.
     */
    public void drawSpellStrip(Canvas canvas, RectF rect, float scale) {
        drawCachedRing(canvas, rect, scale, 4, beltStrip, 124, 6, 0);
    }

    /** Returns the packed colour code of a skill, or 0 when any of its three parts is out of range. */
    public int getOwnColor(int skillId) {
        if (skillId >= 0 && skillId < colorCodes.length) {
            int packed = colorCodes[skillId];
            int high = packed >> 16 & 0xff;
            int middle = packed >> 8 & 0xff;
            int low = packed & 0xff;
            // For example, 0x020501 passes and is returned; 0x000501 fails on its high part and
            // gives 0.
            if (high >= 1 && high <= 3 && middle >= 1 && middle <= 6 && low >= 1 && low <= 3) {
                return packed;
            }
        }
        return 0;
    }

    /**
     * Width in unscaled font8 pixels; multiply by the draw scale for screen size.
     */
    public int measureSmallText(String text) {
        return TextSanitizer.measureAsciiWidth(font8Widths, text);
    }

    /** Draws a minus sign, or a plus sign when {@code plus} is set, with a dark outline. */
    public void drawSign(Canvas canvas, boolean plus, float cx, float cy, float scale) {
        // Pass 0 draws a larger 0x505050 shape and pass 1 a smaller 0x040404 one on top. For
        // example, at scale 2 the half-lengths are 16 then 14 and the half-thicknesses 5 then 3.
        for (int pass = 0; pass < 2; pass++) {
            int grow = pass == 0 ? 1 : 0;
            signPaint.setColor((pass == 0 ? 0x505050 : 0x040404) | 0xff000000);
            float halfLength = (7 + grow) * scale;
            float halfThickness = (grow + 1.5f) * scale;
            canvas.drawRect(cx - halfLength, cy - halfThickness, cx + halfLength, cy + halfThickness, signPaint);
            if (plus) {
                canvas.drawRect(cx - halfThickness, cy - halfLength, cx + halfThickness, cy + halfLength, signPaint);
            }
        }
    }

    public void drawTextBold(Canvas canvas, String text, float x, float y, float scale) {
        drawLargeText(canvas, text, x, y, scale, textPaint);
    }

    /**
     * Returns the internal array itself.
     */
    public int[][] getSkillRows() {
        return skillRows;
    }

    public void drawTextBoldTinted(Canvas canvas, String text, float x, float y,
                                   float scale, int color) {
        drawLargeText(canvas, text, x, y, scale, tintPaint(color));
    }

    public void drawTextLarge(Canvas canvas, String text, float x, float y, int scale) {
        drawTextWithWidths(canvas, text, x, y, scale, latinFont16, font16Widths, 16, 8, dim);
    }

    public int measureLargeText(String text) {
        return TextSanitizer.measureAsciiWidth(font16Widths, text);
    }

    /**
     * Style 3: the 40-by-6 belt sheet tiled with an inset of 2 and opaque black fill.
     */
    public void drawSkillStrip(Canvas canvas, RectF rect, float scale) {
        drawCachedRing(canvas, rect, scale, 3, beltSheet, 40, 6, 2);
    }

    public Bitmap getHudIcon(String name) {
        // "hp" and "mp" give the size-3 potion icons; other names come from namedIcons, and null
        // gives null.
        return "hp".equals(name) ? hpIcons[3] : "mp".equals(name) ? mpIcons[3] : name != null ? namedIcons.get(name) : null;
    }

    /**
     * Draws through drawRoundedRect, so runeSheets must be present. Padding is scale times 5,
     * rounded, on every side. Alpha and colour filters set on the drawable are ignored.
     */
    public Drawable createFrameDrawable(float scale, int color) {
        return new Drawable() {
            private final RectF bounds = new RectF();

            @Override
            public void draw(Canvas canvas) {
                bounds.set(getBounds());
                HudRenderer.this.drawRoundedRect(canvas, bounds, scale, color);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            public boolean getPadding(Rect rect) {
                int padding = Math.round(scale * 5f);
                rect.set(padding, padding, padding, padding);
                return true;
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter filter) {
            }
        };
    }

    public String translate(String key) {
        return strings.findStringByText(key);
    }

    public Bitmap getCursorIcon() {
        return cursorIcon;
    }

    public boolean hasRunes() {
        // True only when all three crops fit their frames.
        return orbSheet != null && beltSheet != null && beltStrip != null;
    }

    public boolean hasSpellTable() {
        return runeSheets != null;
    }

    public boolean hasBuySell() {
        return buySellIcons != null;
    }

    public boolean hasBelt() {
        return discRows != null;
    }

    public String getLocaleName() {
        return localeName;
    }

    GameAssets getCatalog() {
        return catalog;
    }

    /**
     * The bars span 0 to centre minus 235, aligned to the right, and centre plus 235 to the screen
     * width. For example, width 800 gives 0 to 165 and 635 to 800. Each globe's fill is drawn
     * before its overlay so the overlay sits on top.
     */
    public void drawFrame(Canvas canvas, int screenWidth, int screenHeight,
                          float scale, float originX, float originY,
                          int hpPercent, int mpPercent) {
        int center = screenWidth / 2;
        int rightStart = center + 235;
        int barTop = screenHeight - 49;
        drawTiledBar(canvas, 0, center - 235, barTop, scale, originX, originY, true);
        drawTiledBar(canvas, rightStart, screenWidth, barTop, scale, originX, originY, false);

        int orbTop = screenHeight - 104;
        drawScaledRect(canvas, panelLeft, center - 352, orbTop, scale, originX, originY);

        int globeTop = screenHeight - 96;
        int leftX = center - 347;
        drawPartialBottom(canvas, hpOrbFrame, leftX, globeTop, hpPercent, scale, originX, originY);
        drawScaledRect(canvas, hpOrbBack, leftX, globeTop, scale, originX, originY);

        drawScaledRect(canvas, panelRight, rightStart, orbTop, scale, originX, originY);
        drawPartialBottom(canvas, mpOrbFrame, center + 267, globeTop, mpPercent, scale, originX, originY);
        drawScaledRect(canvas, mpOrbBack, center + 265, screenHeight - 100, scale, originX, originY);
    }

    public Bitmap getItemIcon(int index) {
        return index >= 0 && index < itemIcons.length ? itemIcons[index] : null;
    }

    /**
     * Returns false and draws nothing without the sell frames. A null paint uses filterPaint.
     */
    public boolean drawOptionalBelt(Canvas canvas, boolean mirrored, RectF rect,
                                    Paint paint) {
        if (sellButtons == null) {
            return false;
        }
        canvas.drawBitmap(sellButtons[mirrored ? 1 : 0], null, rect,
                paint != null ? paint : filterPaint);
        return true;
    }

    /**
     * Width of the first trimmed minipanel button in unscaled pixels.
     */
    public int getOrbWidth() {
        return minipanelButtons[0].getWidth();
    }

    /**
     * Cache keys 200 to 203 keep these apart from the run buttons.
     */
    public void drawSlotFrame(Canvas canvas, boolean up, boolean mana, RectF rect) {
        int index = (up ? 2 : 0) + (mana ? 1 : 0);
        drawScaledBitmap(canvas, menuButtons[index], index + 200, rect, 255);
    }

    public boolean drawOptionalBitmap(Canvas canvas, boolean mirrored, RectF rect,
                                      Paint paint) {
        if (tradeButtons == null) {
            return false;
        }
        canvas.drawBitmap(tradeButtons[mirrored ? 1 : 0], null, rect,
                paint != null ? paint : filterPaint);
        return true;
    }

    /**
     * Style 1: the 33-by-33 orb piece with an inset of 4 and black fill.
     */
    public void drawCachedOval(Canvas canvas, RectF rect, float scale) {
        drawCachedRing(canvas, rect, scale, 1, orbSheet, 33, 33, 4);
    }

    public boolean drawOptionalIcon(Canvas canvas, RectF rect) {
        if (invBox == null) {
            return false;
        }
        drawScaledBitmap(canvas, invBox, 500, rect, 255);
        return true;
    }

    /** Draws the durability icons of the given item types right-aligned at {@code right}. */
    public void drawDurabilityStrip(Canvas canvas, int[] itemTypes, int[] levels, float right, float top,
                                    float scale, Paint fill, Paint border) {
        // At least 33 icons are needed for three rows of 11. Column indexes reach 8 and row
        // indexes 2, so the highest index read is 30.
        if (itemTypes.length != 0 && durabilityIcons.length >= 33) {
            float pad = 3f * scale;
            float gap = scale * 2f;
            float doublePad = pad * 2f;
            // Width starts at both pads minus one gap, and each icon adds its width plus a gap.
            // For example, at scale 1 two 10-pixel icons give 4 + 12 + 12 = 28, which is 3 + 10 +
            // 2 + 10 + 3.
            float width = doublePad - gap;
            int count = itemTypes.length;
            Bitmap[] icons = new Bitmap[count];
            float maxHeight = 0f;
            for (int i = 0; i < itemTypes.length; i++) {
                int column = toIconColumn(itemTypes[i]);
                // A level below 2 uses row 1, and any other level row 2; levels must be at least
                // as long as itemTypes.
                int row = levels[i] < 2 ? 1 : 2;
                Bitmap icon = column >= 0 ? durabilityIcons[row * 11 + column] : null;
                icons[i] = icon;
                if (icon != null) {
                    width += icon.getWidth() * scale + gap;
                    maxHeight = Math.max(maxHeight, icons[i].getHeight() * scale);
                }
            }
            // No type mapped to an icon, so neither frame nor icons are drawn.
            if (maxHeight == 0f) {
                return;
            }
            float height = maxHeight + doublePad;
            float left = right - width;
            dstRect.set(left, top, right, top + height);
            // With runeSheets the frame is enlarged by 2 scaled pixels on every side and drawn
            // with the fill colour; otherwise fill and border rectangles are drawn.
            if (runeSheets != null) {
                RectF frame = new RectF(dstRect);
                float outset = -2f * scale;
                frame.inset(outset, outset);
                drawRoundedRect(canvas, frame, scale, fill.getColor());
            } else {
                canvas.drawRect(dstRect, fill);
                canvas.drawRect(dstRect, border);
            }
            float x = left + pad;
            for (int i = 0; i < count; i++) {
                Bitmap icon = icons[i];
                if (icon != null) {
                    float w = icon.getWidth() * scale;
                    float h = icon.getHeight() * scale;
                    canvas.drawBitmap(icon, null,
                            new RectF(x, (height - h) / 2f + top, x + w, (h + height) / 2f + top), filterPaint);
                    x += w + gap;
                }
            }
        }
    }

    public void drawRoundedRect(Canvas canvas, RectF rect, float scale, int color) {
        drawCachedRect(canvas, rect, scale, color, 255);
    }

    public Bitmap getCursorBitmap() {
        return cursorBitmap;
    }

    /**
     * The tile is built at rect divided by scale, with color as its packed key, then drawn
     * filtered at the given alpha, which is reset to 255.
     */
    public void drawCachedRect(Canvas canvas, RectF rect, float scale, int color, int alpha) {
        Bitmap tile = cachedCircle(Math.round(rect.width() / scale), Math.round(rect.height() / scale), color);
        filterPaint.setAlpha(alpha);
        canvas.drawBitmap(tile, null, rect, filterPaint);
        filterPaint.setAlpha(255);
    }

    /**
     * Returns the cursor hotspot offsets computed in the constructor.
     */
    public int[] getOrbSizes() {
        return new int[] {cursorOffsetX, cursorOffsetY};
    }

    /**
     * Scaled by a whole zoom, so the drawn size is the tile size times zoom. It can differ from
     * rect when rect is not a multiple of zoom or is smaller than 6 units.
     */
    public void drawCachedCircle(Canvas canvas, RectF rect, int zoom, int packed) {
        Bitmap tile = cachedCircle(Math.round(rect.width() / zoom), Math.round(rect.height() / zoom), packed);
        dstRect.set(rect.left, rect.top, tile.getWidth() * zoom + rect.left,
                rect.top + tile.getHeight() * zoom);
        canvas.drawBitmap(tile, null, dstRect, plain);
    }

    public Bitmap getIconFrame(boolean hp, int percent) {
        // Only 1 to 5 are valid; slot 0 was never loaded.
        return percent >= 1 && percent <= 5 ? (hp ? hpIcons : mpIcons)[percent] : null;
    }

    public void drawWrappedText(Canvas canvas, String text, boolean bright, boolean armed,
                                RectF rect) {
        // Uses wrap mode with buySellIcons, which must be non-null; hasBuySell reports this.
        drawLabeledFrame(canvas, buySellIcons, text, bright, armed, rect, true);
    }

    /** Starts upscaling the HUD buttons and the given skill icon for the given target sizes. */
    public void prefetch(RectF buttonRect, RectF menuRect, int skillId, View view) {
        owner = new WeakReference<>(view);
        // Each start index is followed by the one after it, so buttons 0-1, 2-3, 4-5, 8-9, 12-13
        // and 14-15 are prepared.
        int[] firstFrames = {0, 2, 4, 8, 12, 14};
        for (int first : firstFrames) {
            for (int index = first; index <= first + 1 && index < minipanelButtons.length; index++) {
                Bitmap bitmap = minipanelButtons[index];
                // Uses the same keys as the draw methods so that their later prepareAsync calls
                // hit the cache.
                prepareAsync(bitmap, index, scaledWidth(bitmap, buttonRect));
            }
        }
        for (int i = 0; i < runButtons.length; i++) {
            Bitmap bitmap = runButtons[i];
            prepareAsync(bitmap, i + 100, scaledWidth(bitmap, buttonRect));
        }
        for (int i = 0; i < menuButtons.length; i++) {
            Bitmap bitmap = menuButtons[i];
            prepareAsync(bitmap, i + 200, scaledWidth(bitmap, menuRect));
        }
        Bitmap icon = getSkillIcon(skillId);
        if (icon != null) {
            prepareAsync(icon, skillId + 1000, scaledWidth(icon, buttonRect));
        }
    }

    public void drawOrbBackground(Canvas canvas, RectF rect) {
        if (levelFrame != null) {
            // Nothing is drawn when the level frame is absent.
            drawScaledBitmap(canvas, levelFrame, 300, rect, 255);
        }
    }

    public Bitmap getRejuvIcon(boolean large) {
        // Either slot may be null when its file is absent.
        return rejuvIcons[large ? 1 : 0];
    }

    /**
     * Returns false without the medium button frames; otherwise draws a non-wrapping label that is
     * never muted.
     */
    public boolean drawOptionalText(Canvas canvas, String text, boolean pressed,
                                    RectF rect) {
        if (mediumButtons == null) {
            return false;
        }
        drawFramedLabel(canvas, mediumButtons, text, pressed, false, rect);
        return true;
    }

    public boolean drawSkillIcon(Canvas canvas, int skillId, RectF rect, int alpha) {
        Bitmap icon = getSkillIcon(skillId);
        if (icon == null) {
            return false;
        }
        // Key skillId plus 1000 matches the one prefetch uses for the same icon.
        drawScaledBitmap(canvas, icon, skillId + 1000, rect, alpha);
        return true;
    }

    public boolean drawOrbCap(Canvas canvas, RectF rect) {
        if (rogueIcon == null) {
            return false;
        }
        drawScaledBitmap(canvas, rogueIcon, 400, rect, 255);
        return true;
    }

    public Bitmap getMercPortrait(int merc) {
        // Ids 128 to 137 map to slots 0 to 9; anything else gives null.
        merc -= 128;
        return merc >= 0 && merc < mercPortraits.length ? mercPortraits[merc] : null;
    }
}
