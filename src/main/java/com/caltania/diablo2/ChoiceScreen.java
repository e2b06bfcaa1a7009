/*
 * Builds the Classic/Enhanced preset choice screen as one ARGB image and reports where each
 * preset's panel sits so a y coordinate can be mapped back to a preset. Resources2 gathers fonts,
 * frames and a dimmed 800x600 background once, and renderChoiceScreen draws with them.
 * renderChoiceScreen measures everything first (intro, panel heights, table columns, footer),
 * sizes a Canvas2 to the total, then draws top to bottom with the same offsets. The measuring and
 * drawing passes must stay in step, or content is clipped at the bottom or leaves a gap. Labels
 * come from the caller's string function, keyed as listed in localeKeys, and a null result means
 * the key has no text.
 */
package com.caltania.diablo2;

import com.caltania.diablo2.ImageFactory.PixelGrid;
import com.caltania.diablo2.Archive.Dc6Frame;

import java.io.IOException;
import java.util.Locale;
import java.util.function.Function;

/**
 * Renders the Classic/Enhanced choice screen into a single pixel image: the
 * title, the intro text, one panel per preset, a table of the options whose
 * Classic and Enhanced defaults are compared, and a footer.
 */
abstract class ChoiceScreen {

    /**
     * Size of the background art; scaleBackground indexes res.background as WIDTH x HEIGHT pixels.
     */
    private static final int WIDTH = 800;
    private static final int HEIGHT = 600;
    /**
     * Panels and text start at PADDING / 2 from the left. The content width is width - PADDING,
     * and text inside panels wraps at width - 2 * PADDING.
     */
    private static final int PADDING = 24;

    /**
     * Pixel step between wrapped lines of list-font text in panels and bullets. The intro and
     * footer step by 13 instead.
     */
    private static final int LINE_HEIGHT = 14;

    /** Every key {@link ChoiceScreen} asks the caller's string function for. */
    static final String[] localeKeys = {
            "choice_title", "choice_intro", "choice_classic_sub", "choice_classic_points",
            "choice_enhanced_sub", "choice_enhanced_points", "choice_chosen", "choice_default",
            "choice_chosen_default", "choice_differences", "choice_footer", "choice_go_classic",
            "choice_go_enhanced",
            "settings_sw_classic", "settings_sw_enhanced",
            // Row titles and value labels for the table, plus the pieces
            // valueLabel() builds values from.
            "choice_row_quality", "choice_row_nodrop", "choice_row_runes", "choice_row_boss",
            "choice_row_uniques", "choice_row_gamble", "choice_row_exp", "choice_row_density",
            "choice_row_inventory", "choice_row_shared", "choice_row_sort", "choice_row_respec",
            "choice_row_ladder", "choice_row_cow", "choice_row_uber", "choice_row_world",
            "settings_sw_nodrop_one", "settings_sw_nodrop_stage", "settings_sw_exp_0",
            "choice_inv_small", "choice_inv_big", "settings_sw_stage_original", "settings_sw_quality_1",
            "settings_sw_quality_2", "settings_sw_runes_stage", "settings_sw_boss_1", "settings_sw_boss_2",
            "settings_sw_density_0", "settings_sw_density_1", "settings_sw_density_2",
            "settings_sw_density_3", "settings_sw_density_4", "settings_sw_gamble_1",
            "settings_sw_gamble_2", "settings_sw_exp_1", "settings_sw_exp_2", "settings_on",
            "settings_off", "choice_val_quality_2", "choice_val_runes_2", "choice_val_exp_0",
            "choice_val_exp_2", "choice_val_boss_2"};

    /** Localized row title for an option. */
    static String rowTitle(SkillSettings.SkillSetting option, Function<String, String> string) {
        // Builds keys such as "choice_row_exp". It inherits rowKey's exception for options that
        // have no row name.
        return string.apply("choice_row_" + rowKey(option));
    }

    /**
     * Maps an option to the suffix used in choice_row_ and choice_val_ keys by identity
     * comparison. Any option not listed here throws, so a new per-preset option in
     * SkillSettings.ALL makes renderChoiceScreen fail until it is added.
     */
    static String rowKey(SkillSettings.SkillSetting option) {
        if (option == SkillSettings.QUALITY) return "quality";
        if (option == SkillSettings.NO_DROP) return "nodrop";
        if (option == SkillSettings.RUNES) return "runes";
        if (option == SkillSettings.BOSS) return "boss";
        if (option == SkillSettings.UNIQUES) return "uniques";
        if (option == SkillSettings.GAMBLE) return "gamble";
        if (option == SkillSettings.EXP) return "exp";
        if (option == SkillSettings.DENSITY) return "density";
        if (option == SkillSettings.BIG_INVENTORY) return "inventory";
        if (option == SkillSettings.LADDER) return "ladder";
        if (option == SkillSettings.SHARED) return "shared";
        if (option == SkillSettings.SORT) return "sort";
        if (option == SkillSettings.RESPEC) return "respec";
        if (option == SkillSettings.COW) return "cow";
        if (option == SkillSettings.UBER) return "uber";
        if (option == SkillSettings.WORLD) return "world";
        throw new IllegalArgumentException("no row name for " + option.name);
    }

    /**
     * Label for one value of an option. A {@code choice_val_} string wins;
     * otherwise the label is built from the settings strings.
     */
    static String valueLabel(SkillSettings.SkillSetting option, int value, Function<String, String> string) {
        // An override key such as "choice_val_exp_2" is tried first. The fallbacks below apply
        // only when the string function returns null for it.
        String overrideStr = string.apply("choice_val_" + rowKey(option) + "_" + value);
        if (overrideStr != null) return overrideStr;
        // Shared label for value 0 of QUALITY, RUNES and GAMBLE.
        String origOff = string.apply("settings_sw_stage_original");
        if (option == SkillSettings.QUALITY) return value == 0 ? origOff : string.apply("settings_sw_quality_" + value);
        if (option == SkillSettings.NO_DROP) {
            // Value 0 has its own label. Values 1 to 3 index the table and give 3, 5 or 8 for the
            // format, and value 4 or more throws ArrayIndexOutOfBoundsException.
            return value == 0 ? string.apply("settings_sw_nodrop_one")
                    : String.format(Locale.ROOT, string.apply("settings_sw_nodrop_stage"), new int[]{1, 3, 5, 8}[value]);
        }
        // The stage number doubles per value: value 1 formats 2 and value 3 formats 8. Value 2
        // normally resolves earlier through choice_val_runes_2.
        if (option == SkillSettings.RUNES) return value == 0 ? origOff : String.format(Locale.ROOT, string.apply("settings_sw_runes_stage"), 1 << value);
        if (option == SkillSettings.BOSS) return value == 0 ? string.apply("settings_off") : string.apply("settings_sw_boss_" + value);
        if (option == SkillSettings.DENSITY) return string.apply("settings_sw_density_" + value);
        if (option == SkillSettings.GAMBLE) return value == 0 ? origOff : string.apply("settings_sw_gamble_" + value);
        if (option == SkillSettings.EXP) return string.apply("settings_sw_exp_" + value);
        // Any non-zero value counts as the big inventory.
        if (option == SkillSettings.BIG_INVENTORY) return string.apply(value == 0 ? "choice_inv_small" : "choice_inv_big");
        // The remaining options (uniques, ladder, shared, sort, respec, cow, uber, world) are
        // treated as on/off, with any non-zero value meaning on.
        return string.apply(value != 0 ? "settings_on" : "settings_off");
    }

    /** The rendered image plus the {@code [top, height]} pixel range of the
     *  Classic panel and of the Enhanced panel. */
    static final class ChoiceLayout {
        final PixelGrid image;
        /**
         * Each range is {top, height} in image pixels, taken from the panel rectangles drawn in
         * renderChoiceScreen.
         */
        final int[] classicRange;
        final int[] enhancedRange;
        /** True when the differences table fit at the panel font, false when it
         *  fell back to the list font. */
        final boolean enhancedSelected;

        ChoiceLayout(PixelGrid image, int[] classicRange, int[] enhancedRange, boolean enhancedSelected) {
            this.image = image;
            this.classicRange = classicRange;
            this.enhancedRange = enhancedRange;
            this.enhancedSelected = enhancedSelected;
        }

        /** Maps a y coordinate within this layout's image to "classic", "enhanced",
         *  or null (outside either panel). */
        String optionAt(int y) {
            // Half-open ranges: a panel with top 100 and height 50 covers y 100 to 149. The gap
            // between panels maps to null.
            if (y >= classicRange[0] && y < classicRange[0] + classicRange[1]) return "classic";
            if (y >= enhancedRange[0] && y < enhancedRange[0] + enhancedRange[1]) return "enhanced";
            return null;
        }
    }

    /** A table row: the option plus its Classic and Enhanced defaults. */
    static final class OptionRow {
        final SkillSettings.SkillSetting option;
        final int classicValue;
        final int enhancedValue;

        OptionRow(SkillSettings.SkillSetting option) {
            this.option = option;
            // Both defaults are read once at construction, so a row reflects the defaults at the
            // time visibleOptions was called.
            this.classicValue = option.defaultFor("classic");
            this.enhancedValue = option.defaultFor("enhanced");
        }

        boolean hasDifference() {
            return classicValue != enhancedValue;
        }
    }

    /**
     * Keeps only options flagged perPreset, in SkillSettings.ALL order, which becomes the table's
     * row order.
     */
    static java.util.List<OptionRow> visibleOptions() {
        java.util.ArrayList<OptionRow> visible = new java.util.ArrayList<>();
        for (SkillSettings.SkillSetting option : SkillSettings.ALL) {
            if (option.perPreset) visible.add(new OptionRow(option));
        }
        return visible;
    }

    /** Fonts, the dimmed background and both button frames, built once. */
    static final class Resources2 {
        final ImageFactory smallFont;
        final ImageFactory largeFont;
        final ImageFactory panel;
        final ImageFactory list;
        final ImageFactory.PixelGrid overlay;
        final ImageFactory table;
        final PixelGrid defaultFrame;
        final PixelGrid altFrame;
        final int[] background;

        /**
         * Fonts and frames come from the store as loaded. Only the two large fonts are checked,
         * and if either is missing an IOException is thrown and construction fails.
         */
        Resources2(AssetStore store, Archive dc6) throws IOException {
            panel = store.font16;
            list = store.fontFormal10;
            table = store.fontExocet10;
            overlay = store.charSelectBox;
            defaultFrame = store.wideButton;
            altFrame = store.wideButtonAlt;
            smallFont = ImageFactory.load(dc6, "font24");
            largeFont = ImageFactory.load(dc6, "font30");
            if (smallFont == null || largeFont == null) throw new IOException("choice fonts missing");
            // The TCP/IP screen's Sky frames, or the store's own background
            // when they can't be read; dimmed either way.
            Dc6Frame[] bgFrames = dc6.loadFrames("data\\global\\ui\\FrontEnd\\TCPIPscreen.dc6", "Sky");
            // composeFrames is asked for a WIDTH x HEIGHT result, and the fallback clones so
            // dimming below doesn't change the store's own background array.
            int[] bgPixels = bgFrames != null ? AssetStore.composeFrames(bgFrames, WIDTH, HEIGHT) : store.background.clone();
            // Dims every pixel in place with strength 35, after which the array belongs to this
            // instance.
            for (int i = 0; i < bgPixels.length; i++) bgPixels[i] = AssetStore.dimColor(bgPixels[i], 35);
            this.background = bgPixels;
        }
    }

    /** The go button: the highlighted frame when asked for and available,
     *  with the preset's caption centered on it (nudged when highlighted). */
    static PixelGrid renderGoButton(Resources2 res, Function<String, String> string,
            String preset, boolean goHighlighted) {
        // Falls back to the normal frame when the highlighted frame isn't loaded, but the caption
        // offset below still follows goHighlighted.
        PixelGrid frame = goHighlighted && res.altFrame != null ? res.altFrame : res.defaultFrame;
        Canvas2 canvas = new Canvas2(frame.width, frame.height);
        canvas.drawImage(frame, 0, 0);
        // Any preset other than "enhanced", null included, gets the Classic caption.
        String goKey = "enhanced".equals(preset) ? "choice_go_enhanced" : "choice_go_classic";
        PixelGrid goText = res.table.render(string.apply(goKey), 0x696969);
        // Integer centering: on a 200-pixel frame with 60-pixel text the caption starts at x 70,
        // and y gets one extra pixel. Highlighting shifts the caption one more pixel right and
        // down.
        canvas.drawImage(goText,
                (frame.width - goText.width) / 2 + (goHighlighted ? 1 : 0),
                (frame.height - goText.height) / 2 + 1 + (goHighlighted ? 1 : 0));
        return canvas.toBitmap();
    }

    /**
     * Left edges of the name, Classic and Enhanced columns within
     * {@code innerWidth}: names at 0, the Enhanced column right-aligned to its
     * widest entry, the Classic column just before it. Headers are measured
     * with {@code headerFont}, rows with {@code font}.
     *
     * Returns {@code null} when the widest entries of all three columns plus
     * their gaps don't fit.
     */
    static int[] computeColumnWidths(ImageFactory font, String[][] rows, ImageFactory headerFont,
            String classicHeader, String enhancedHeader, int innerWidth) {
        // Headers count toward the widths of the Classic and Enhanced columns, so a long header
        // widens its column even when every value is short. Each row must hold at least three
        // strings.
        int classicMax = headerFont.textWidth(classicHeader);
        int enhancedMax = headerFont.textWidth(enhancedHeader);
        int modifierMax = 0;
        for (String[] row : rows) {
            modifierMax = Math.max(modifierMax, font.textWidth(row[0]));
            classicMax = Math.max(classicMax, font.textWidth(row[1]));
            enhancedMax = Math.max(enhancedMax, font.textWidth(row[2]));
        }
        int padding = 10;
        // The fit test packs the columns left to right with 10-pixel gaps.
        int column1Left = modifierMax + padding;
        int column2Left = column1Left + classicMax + padding;
        // Example: names up to 200, Classic up to 100, Enhanced up to 120 in 776 pixels gives 320
        // + 120 = 440, which fits.
        if (column2Left + enhancedMax > innerWidth) return null;

        int enhancedLeft = innerWidth - enhancedMax;
        // When the columns fit they are pushed right instead: in the example the Enhanced column
        // starts at 776 - 120 = 656 and the Classic column at 656 - 10 - 100 = 546, giving {0,
        // 546, 656}.
        return new int[]{0, enhancedLeft - padding - classicMax, enhancedLeft};
    }

    /**
     * Renders the title, the intro, one full-width panel per preset (the
     * chosen one highlighted), the differences table and the footer.
     */
    static ChoiceLayout renderChoiceScreen(Resources2 res, Function<String, String> string,
            int width, String preset) {
        // Any preset string other than "enhanced" renders with Classic chosen.
        final boolean enhanced = "enhanced".equals(preset);
        int contentWidth = width - PADDING;

        String titleText = string.apply("choice_title");
        // Drops to the smaller title font only when the large one would overflow the content
        // width.
        ImageFactory titleFont = res.largeFont.textWidth(titleText) <= contentWidth ? res.largeFont : res.smallFont;
        String introText = string.apply("choice_intro");
        java.util.List<String> introLines = res.list.wrap(introText, contentWidth);

        // Each entry is {name, subtitle, bullet text} for Classic (index 0) and Enhanced (index
        // 1). The panel loops and panelRanges depend on this order.
        String[][] columns = {
                {string.apply("settings_sw_classic"), string.apply("choice_classic_sub"),
                        string.apply("choice_classic_points")},
                {string.apply("settings_sw_enhanced"), string.apply("choice_enhanced_sub"),
                        string.apply("choice_enhanced_points")},
        };
        int[] panelHeights = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            int detailHeight = 0;
            for (String bullet : splitLines(columns[i][2])) {
                // Measure-only call: with a null canvas and y = 0 it returns lines * LINE_HEIGHT,
                // so the division yields a line count. A bullet wrapping to 3 lines adds 3.
                detailHeight += drawBulletList(null, res.list, bullet, 0, 0, 0, width - 2 * PADDING) / LINE_HEIGHT;
            }
            // The panel height is the subtitle lines plus bullet lines at 14 pixels each, plus 48
            // pixels of fixed space for the name row and margins. Example: 2 subtitle lines and 5
            // bullet lines give 28 + 44 + 70 + 4 = 146.
            panelHeights[i] = res.list.wrap(columns[i][1], width - 2 * PADDING).size() * LINE_HEIGHT + 44 + detailHeight * LINE_HEIGHT + 4;
        }

        java.util.List<OptionRow> rowList = visibleOptions();
        String[][] rows = new String[rowList.size()][3];
        for (int i = 0; i < rowList.size(); i++) {
            OptionRow row = rowList.get(i);
            rows[i] = new String[]{
                    rowTitle(row.option, string),
                    valueLabel(row.option, row.classicValue, string),
                    valueLabel(row.option, row.enhancedValue, string),
            };
        }
        String classicHeader = string.apply("settings_sw_classic");
        String enhancedHeader = string.apply("settings_sw_enhanced");
        // First try: values in the panel font, headers always in the list font.
        int[] columnLefts = computeColumnWidths(res.panel, rows, res.list,
                classicHeader, enhancedHeader, contentWidth);
        boolean denseFallback = columnLefts == null;
        ImageFactory tableFont = denseFallback ? res.list : res.panel;
        if (denseFallback) {
            // Second try with the smaller list font, whose rows use the 14-pixel LINE_HEIGHT
            // instead of 18.
            columnLefts = computeColumnWidths(res.list, rows, res.list,
                    classicHeader, enhancedHeader, contentWidth);
        }
        if (columnLefts == null) {
            // Still no fit at the list font: fixed column positions.
            columnLefts = new int[]{0, contentWidth / 2, contentWidth * 3 / 4};
        }
        int rowHeight = denseFallback ? LINE_HEIGHT : 18;
        String footerText = string.apply("choice_footer");
        java.util.List<String> footerLines = res.list.wrap(footerText, contentWidth);

        // Total image height mirrors the drawing pass. 56 is the 48-pixel intro top plus the
        // 8-pixel gap, 36 is the gap after the second panel plus the 28-pixel table header, and 12
        // is the bottom margin.
        int y = introLines.size() * 13 + 56
                + panelHeights[0] + 8 + panelHeights[1] + 36
                + rowList.size() * rowHeight + 2
                + footerLines.size() * 13 + 12;
        // A new canvas starts fully transparent, so areas left undrawn stay transparent in the
        // result.
        Canvas2 canvas = new Canvas2(width, y);
        canvas.drawText(titleFont, titleText, 0xC8B074,
                PADDING / 2, titleFont == res.largeFont ? PADDING / 2 : PADDING * 2 / 3);
        int introTop = PADDING * 2;
        for (String line : introLines) {
            canvas.drawText(res.list, line, 0xA0A0A0, PADDING / 2, introTop);
            introTop += 13;
        }
        y = introTop + 8;
        int[][] panelRanges = new int[columns.length][];
        for (int i = 0; i < columns.length; i++) {
            // Panel 0 is selected when the preset is Classic and panel 1 when it is Enhanced, so
            // exactly one panel is highlighted.
            boolean selected = (i == 1) == enhanced;
            int panelTop = y;
            int panelHeight = panelHeights[i];
            panelRanges[i] = new int[]{panelTop, panelHeight};
            // Translucent fill, then either the tiled overlay frame (shaded by
            // selection) or a plain one-pixel border.
            int panelFill = selected ? 0xD0140F08 : 0xB0000000;
            canvas.fillRect(PADDING / 2, panelTop, contentWidth, panelHeight, panelFill);
            if (res.overlay != null) {
                // The frame is tiled to the panel size, then each pixel is shaded one way for the
                // selected panel and another for the other panel.
                int[] panelChrome = AssetStore.tileFrame(res.overlay, 4, contentWidth, panelHeight);
                for (int i2 = 0; i2 < panelChrome.length; i2++) panelChrome[i2] = AssetStore.shadeColor(panelChrome[i2], selected ? 1 : 0);
                canvas.drawImage(new PixelGrid(contentWidth, panelHeight, panelChrome), PADDING / 2, panelTop);
            } else {
                int border = selected ? 0xFFC8B074 : 0xFF5A4A30;
                canvas.fillRect(PADDING / 2, panelTop, contentWidth, 1, border);
                canvas.fillRect(PADDING / 2, panelTop + panelHeight - 1, contentWidth, 1, border);
                canvas.fillRect(PADDING / 2, panelTop, 1, panelHeight, border);
                // The right border lands on the panel's last column, since 12 + contentWidth - 1
                // equals width - 13.
                canvas.fillRect(width - PADDING / 2 - 1, panelTop, 1, panelHeight, border);
            }
            int panelTextLeft = PADDING;

            canvas.drawText(res.smallFont, columns[i][0], selected ? 0xC8B074 : 0x9A9488,
                    panelTextLeft, panelTop + 8);
            // Enhanced always carries a default note; Classic only a chosen one.
            String selectedNote = i == 1
                    ? string.apply(selected ? "choice_chosen_default" : "choice_default")
                    : selected ? string.apply("choice_chosen") : "";
            if (!selectedNote.isEmpty()) {
                ImageFactory noteFont = res.list;
                int noteWidth = noteFont.textWidth(selectedNote);
                canvas.drawText(noteFont, selectedNote, selected ? 0xC8B074 : 0x808080,
                        width - PADDING - noteWidth, panelTop + 14);
            }
            int textTop = panelTop + 34;
            // The subtitle wraps at the same width used when measuring panelHeights. The returned
            // y is just below its last line, and 4 more pixels precede the bullets.
            int detailTop = canvas.drawWrappedText(res.list, columns[i][1], selected ? 0xD2CEC6 : 0x9A9488,
                    panelTextLeft, textTop, width - 2 * PADDING, LINE_HEIGHT) + 4;
            for (String bullet : splitLines(columns[i][2])) {
                detailTop = drawBulletList(canvas, res.list, bullet, selected ? 0xD2CEC6 : 0x8A857C,
                        panelTextLeft, detailTop, width - 2 * PADDING);
            }
            // Advances past the panel plus the 8-pixel gap that the precomputed height also
            // counts.
            y += panelHeight + 8;
        }

        int tableTop = y;
        canvas.drawText(res.panel, string.apply("choice_differences"), 0xC8B074,
                PADDING / 2, tableTop + 6);
        int headerTop = tableTop + 10;
        // Headers are offset by the same column lefts as the row values below them.
        canvas.drawText(res.list, classicHeader, 0x9A9488, PADDING / 2 + columnLefts[1], headerTop);
        canvas.drawText(res.list, enhancedHeader, 0x9A9488, PADDING / 2 + columnLefts[2], headerTop);
        int rowTop = tableTop + 28;
        // A one-pixel rule sits between the headers and the first row, which starts 4 pixels below
        // it.
        canvas.fillRect(PADDING / 2, tableTop + 24, contentWidth, 1, 0xFF5A4A30);
        for (int i = 0; i < rowList.size(); i++) {
            OptionRow optionRow = rowList.get(i);
            boolean differs = optionRow.hasDifference();
            canvas.drawText(tableFont, rows[i][0], 0xD2CEC6, PADDING / 2, rowTop);
            // A value is highlighted only when it differs between presets and belongs to the
            // chosen preset's column. Equal values stay dim in both columns.
            canvas.drawText(tableFont, rows[i][1],
                    !enhanced && differs ? 0xC8B074 : 0x8A857C, PADDING / 2 + columnLefts[1], rowTop);
            canvas.drawText(tableFont, rows[i][2],
                    enhanced && differs ? 0xC8B074 : 0x8A857C, PADDING / 2 + columnLefts[2], rowTop);
            rowTop += rowHeight;
        }
        rowTop += 2;
        for (String line : footerLines) {
            canvas.drawText(res.list, line, 0x808080, PADDING / 2, rowTop);
            rowTop += 13;
        }

        // The last flag is true when the table used the panel font and false when it fell back to
        // the list font.
        return new ChoiceLayout(canvas.toBitmap(), panelRanges[0], panelRanges[1], !denseFallback);
    }

    /** Scales the 800x600 background to {@code displayWidth x displayHeight}:
     *  aspect-fill, center-crop, nearest-neighbor. */
    static int[] scaleBackground(Resources2 res, int displayWidth, int displayHeight) {
        int[] scaled = new int[displayWidth * displayHeight];
        // Aspect-fill: the larger ratio makes the image cover the whole display. For 1920x1080 the
        // scale is max(1.8, 2.4) = 2.4, so the source covers 1920x1440.
        float scale = Math.max(displayHeight / 600f, displayWidth / 800f);
        int offsetX = (int) ((WIDTH * scale - displayWidth) / 2f);
        // Centers the crop. In the 1920x1080 example offsetY is (1440 - 1080) / 2 = 180 and
        // offsetX is 0.
        int offsetY = (int) ((HEIGHT * scale - displayHeight) / 2f);
        for (int y = 0; y < displayHeight; y++) {
            // Nearest-neighbor source row. Display row 0 reads source row 180 / 2.4 = 75, and the
            // clamp guards the last row against float rounding.
            int sourceY = Math.min(HEIGHT - 1, (int) ((y + offsetY) / scale));
            for (int x = 0; x < displayWidth; x++) {
                int sourceX = Math.min(WIDTH - 1, (int) ((x + offsetX) / scale));
                scaled[y * displayWidth + x] = res.background[sourceY * WIDTH + sourceX];
            }
        }
        return scaled;
    }

    /** Draws each line as "- " plus wrapped text, continuation lines aligned
     *  under the text instead of the dash; returns the next free y. With a
     *  null canvas it only measures. */
    private static int drawBulletList(Canvas2 canvas, ImageFactory font, String text,
                int color, int x, int y, int width) {
        // Continuation lines are indented by the dash's width, and the wrap width shrinks by the
        // same amount.
        int dashWidth = font.textWidth("- ");
        java.util.List<String> bulletLines = font.wrap(text, width - dashWidth);
        if (canvas != null) {
            canvas.drawText(font, "- ", color, x, y);
            for (int i = 0; i < bulletLines.size(); i++) {
                canvas.drawText(font, bulletLines.get(i), color, x + dashWidth, y + i * LINE_HEIGHT);
            }
        }
        // The return value is the same whether or not drawing happened, which lets the measuring
        // pass in renderChoiceScreen reuse this method.
        return y + bulletLines.size() * LINE_HEIGHT;
    }

    /** Multi-line source text into its non-empty, trimmed lines. */
    static java.util.List<String> splitLines(String text) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        // Splits on "\n" only, and trim removes any trailing "\r". For " a \n\n b" the result is
        // ["a", "b"].
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) lines.add(line.trim());
        }
        return lines;
    }

    /** The normalized "swPreset" value of a settings map. */
    static String getPreset(java.util.Map<String, Object> settings) {
        Object v = settings.get("swPreset");
        // A missing or non-String value is passed on as null for SkillSettings to normalize.
        return SkillSettings.normalizePreset(v instanceof String ? (String) v : null);
    }

    /** True when no choice was recorded, no preset is stored and no custom
     *  settings exist. */
    static boolean isUnset(java.util.Map<String, Object> settings) {
        // Only a Boolean TRUE counts as chosen. containsKey treats a present but null swPreset as
        // stored.
        return !Boolean.TRUE.equals(settings.get("swChosen"))
                && !settings.containsKey("swPreset")
                && !SkillSettings.hasCustomSettings(settings);
    }

    /** Alpha-composites ARGB {@code above} over {@code below}. */
    static int blendPixel(int above, int below) {
        // Unsigned shift, so alpha stays in 0 to 255 even when the top bit is set.
        int aboveAlpha = (above >>> 24);
        // An opaque or fully transparent source skips the arithmetic.
        if (aboveAlpha == 0xFF) return above;
        if (aboveAlpha == 0) return below;
        int belowAlpha = (below >>> 24);
        // Source-over on non-premultiplied colors. For 0x80FF0000 over opaque black, alpha is 128
        // + 255 * 127 / 255 = 255.
        int alpha = aboveAlpha + belowAlpha * (0xFF - aboveAlpha) / 0xFF;
        // Guards the divisions below, though any non-zero aboveAlpha already keeps alpha above 0.
        if (alpha == 0) return 0;
        int other = 0xFF - aboveAlpha;
        // The channels are weighted by each layer's coverage and divided by the resulting alpha.
        // In the example red is 255 * 128 / 255 = 128, giving 0xFF800000. Products stay well
        // inside int range.
        int red = (((above >> 16) & 0xFF) * aboveAlpha + ((below >> 16) & 0xFF) * belowAlpha * other / 0xFF) / alpha;
        int green = (((above >> 8) & 0xFF) * aboveAlpha + ((below >> 8) & 0xFF) * belowAlpha * other / 0xFF) / alpha;
        int blue = ((above & 0xFF) * aboveAlpha + (below & 0xFF) * belowAlpha * other / 0xFF) / alpha;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /** An ARGB working surface. */
    static final class Canvas2 {
        final int width;
        final int height;
        final int[] pixels;

        Canvas2(int width, int height) {
            this.width = width;
            this.height = height;
            // Pixels start at 0, fully transparent, which blendPixel treats as empty beneath
            // anything drawn.
            pixels = new int[width * height];
        }

        /** Stamps an image at (x, y) with alpha blending, skipping fully
         *  zero pixels and anything off the canvas. */
        void drawImage(PixelGrid image, int x, int y) {
            for (int row = 0; row < image.height; row++) {
                int targetY = y + row;
                if (targetY < 0 || targetY >= height) continue;
                for (int column = 0; column < image.width; column++) {
                    int pixel = image.pixels[row * image.width + column];
                    int targetX = x + column;
                    // A pixel equal to 0 is skipped outright. Other pixels with zero alpha reach
                    // blendPixel, which returns the pixel below unchanged.
                    if (pixel == 0 || targetX < 0 || targetX >= width) continue;
                    int index = targetY * width + targetX;
                    pixels[index] = ChoiceScreen.blendPixel(pixel, pixels[index]);
                }
            }
        }

        /** Blends an ARGB color over a rectangle clamped to the canvas. */
        void fillRect(int x, int y, int rectWidth, int rectHeight, int color) {
            // Both loop bounds are clamped, so rectangles partly off the canvas draw only their
            // visible part, and those fully off draw nothing.
            for (int row = Math.max(0, y); row < Math.min(height, y + rectHeight); row++) {
                for (int column = Math.max(0, x); column < Math.min(width, x + rectWidth); column++) {
                    int index = row * width + column;
                    pixels[index] = ChoiceScreen.blendPixel(color, pixels[index]);
                }
            }
        }

        /** Exposes the finished canvas as a {@link PixelGrid}. */
        PixelGrid toBitmap() {
            // Wraps the same pixel array the canvas holds.
            return new PixelGrid(width, height, pixels);
        }

        /**
         * Returns the rendered text's pixel width, which callers can use to place following text.
         */
        int drawText(ImageFactory font, String text, int color, int x, int y) {
            PixelGrid image = font.render(text, color);
            drawImage(image, x, y);
            return image.width;
        }

        /**
         * Returns the y just below the last line, with one lineHeight step per wrapped line. Empty
         * wrap output returns y unchanged.
         */
        int drawWrappedText(ImageFactory font, String text, int color, int x, int y, int wrapWidth, int lineHeight) {
            for (String line : font.wrap(text, wrapWidth)) {
                drawText(font, line, color, x, y);
                y += lineHeight;
            }
            return y;
        }
    }
}
