/*
 * Keeps the browsing state of a paged recipe panel (open flag, tab, sub filter or category, search
 * text, item filter, page, row cursor, selected record) and turns it into draw commands on a fresh
 * PacketBuilder each time render is called. Input arrives two ways: hitTest maps a point to an
 * integer code that handleKey applies, while scrollBy, scrollPage, switchTab and cycleSubFilter
 * change the state directly. getVisibleItems is rebuilt from filterItems and the rules' results on
 * every call, so paging, hit tests and drawing all see the same list. Icon ids are assigned on the
 * first render, and the tab and button bounds recorded while drawing are read by later hitTest
 * calls.
 */
package com.caltania.diablo2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Crafting recipe browser panel: three tabs, a five-row paged list, a recipe
 * detail view and the Buy/Sell button, drawn into a {@link PacketBuilder}.
 */
public final class TradeScreen {

    /** Looks up sprite bounds by name; entries 2..5 are source x, y, width and height. */
    public interface SpriteSource {
        /**
         * Returning null makes drawItemIcon draw nothing and drawSelectedItem skip the icon frame;
         * only indices 2 to 5 of the array are read here.
         */
        int[] spriteBounds(String name);
    }

    /**
     * Source of every record scanned by the list, the lookups and the cube summary.
     */
    private final ItemData data;
    /**
     * Numbered message table; get takes the message number followed by its format arguments.
     */
    private final ItemData.StringTable strings;

    private final SpriteSource sprites;

    /**
     * open gates the main panel and most input; detailView is flipped by hit code 31 and cleared
     * by show, close, back and setFilter.
     */
    private boolean open, detailView;
    /**
     * When set, filterItems keeps only records that matchesFilter accepts; it is cleared by hit
     * code 33, by choosing a category on tab 1 and by cycling categories.
     */
    private ItemRules.Item filter;
    /**
     * Zero-based page of five rows, clamped by scrollPage and by each drawMainPanel.
     */
    private int page;
    /**
     * Non-null switches the panel to the detail view of this record and blocks row navigation.
     */
    private ItemData.ItemRecord selected;
    /** Scroll offset, in lines, of the selected recipe's description. */
    private int detailScroll;
    /**
     * Tab 0 lists records with a nonzero status, tab 1 lists one category (or all matches while
     * filtered), tab 2 lists special records.
     */
    private int tab = 0;
    /**
     * Category 0..4 listed on tab 1 when there is no filter or search, and the row button
     * highlighted there.
     */
    private int sortIndex = 0;
    /** Crafting tab filter: 0 all, 1 only status 4, 2 all but status 4. */
    private int subFilter = 0;

    /**
     * Index into {@link #getVisibleItems()} of the highlighted row, or -1 when
     * no row is highlighted. Moving it turns the page with it.
     */
    private int hoverIndex = -1;

    /** Sprite names mapped to the ids sent with each item definition. */
    private Map itemIds;
    /** {left, width} of each button in the row below the tabs, rebuilt by each drawButtons. */
    private int[][] buttonBounds;
    /** Left edges of the three tabs plus the right edge of the last one, rebuilt by computeColumns. */
    private int[] columnX;

    /** -1 for none, -2 for message 335, otherwise the value shown with message 334. */
    private int statusCode = -1;
    /**
     * Never null: setSearchText maps null to the empty string.
     */
    private String searchText = "";

    /** When false, hidden special records are shown locked. */
    private boolean allowHidden = true;

    /**
     * Never null after construction; replaced through setRules.
     */
    private ItemRules rules;

    public TradeScreen(ItemData data, ItemData.StringTable strings,
                       SpriteSource sprites) {
        this.data = data;
        this.strings = strings;
        this.sprites = sprites;
        // Keeps rules non-null before setRules is first called; setRules falls back to the same
        // construction when given null.
        this.rules = new ItemRules(null, null, null);
    }

    /**
     * Passed to drawButtonWithLabel for the detail-view button; set only by setFlag.
     */
    private boolean hintFlag;

    public boolean isOpen() {
        return open;
    }

    /**
     * Clears selection and the detail toggle but keeps tab, page, filter and search text from the
     * last session.
     */
    public void show() {
        open = true;
        selected = null;
        detailView = false;
    }

    /**
     * Also drops the cursor, so the next scrollBy starts again on the first row of the current
     * page.
     */
    public void close() {
        open = false;
        selected = null;
        detailView = false;
        hoverIndex = -1;
    }

    public void openWith(String code) {
        // The new filter replaces any earlier one and the search text is cleared, so the list
        // starts from tab 0, page 0 showing only records tied to this code.
        show();
        this.filter = new ItemRules.Item(0, code, 0, 0,
                -1, 0, 0, 1, 1, -1, -1, -1, -1);
        this.searchText = "";
        tab = 0;
        page = 0;
        // Nothing craftable for this item: fall back to the second tab, on the first match's category.
        if (getVisibleItems().isEmpty()) {
            tab = 1;
        }
        if (tab == 1) {
            // Only the first filtered record is examined; a special first record leaves sortIndex
            // as it was.
            for (ItemData.ItemRecord r : (List<ItemData.ItemRecord>) filterItems(null)) {
                sortIndex = r.isSpecial() ? sortIndex : r.category;
                break;
            }
        }
        page = 0;
    }

    public void cycleSubFilter(int delta) {
        // Ignored while closed or while a record is selected; tab 2 has nothing to cycle and
        // returns early.
        if (!open || selected != null) return;
        if (tab == 0) {
            // Adding 3 before the modulo keeps the result in 0..2 for negative steps down to -3,
            // e.g. subFilter 0 with delta -1 gives (0 - 1 + 3) % 3 = 2.
            subFilter = (subFilter + delta + 3) % 3;
        } else if (tab == 1) {
            // Same wrapping over the five categories; search and filter are cleared so that
            // getVisibleItems lists only the newly chosen category.
            sortIndex = (sortIndex + delta + 5) % 5;
            searchText = "";
            filter = null;
        } else {
            return;
        }
        // The list contents changed, so the old page and cursor no longer point at meaningful
        // rows.
        page = 0;
        hoverIndex = -1;
    }

    public void switchTab(int delta) {
        if (!open) return;
        // Wraps over the three tabs; selection is dropped but detailView and subFilter are kept.
        tab = (tab + delta + 3) % 3;
        page = 0;
        selected = null;
        hoverIndex = -1;
    }

    public boolean isShowingDetail() {
        return open && detailView;
    }

    /** Moves the row cursor in the list, or scrolls when the list is not shown. */
    public void scrollBy(int delta) {
        // With the panel closed or a record selected there is no row list, so the step goes to
        // scrollPage instead, which turns the page or scrolls the detail text.
        if (!open || selected != null) {
            scrollPage(delta);
            return;
        }
        List items = getVisibleItems();
        int count = items.size();
        if (count == 0) return;
        // The first move only places the cursor on the top row of the current page and ignores
        // delta, e.g. page 2 puts it on index 10.
        if (hoverIndex < 0) {
            hoverIndex = page * 5;
        } else {
            // Later moves are clamped to the list, and the page follows the cursor: index 7 gives
            // page 1.
            hoverIndex = Math.max(0, Math.min(count - 1, hoverIndex + delta));
        }
        page = hoverIndex / 5;
    }

    /** Opens the detail view of the row under the cursor. */
    public void selectHovered() {
        // Needs a cursor and the list view; the bound is rechecked because the list may have
        // shrunk since the cursor moved.
        if (!open || hoverIndex < 0 || selected != null) return;
        List items = getVisibleItems();
        if (hoverIndex >= items.size()) return;
        selected = (ItemData.ItemRecord) items.get(hoverIndex);
        detailScroll = 0;
    }

    public static boolean inPanelArea(float x, float y) {
        // Panel rectangle x 82..399, y 61..491, less the corner from x 300 and y 440 that
        // inSellArea covers; the constants are the same offsets drawMainPanel adds to its origin.
        return x >= 82 && x < 399 && y >= 61 && y < 491
                && !(x >= 300 && y >= 440);
    }

    /** Draws a sprite scaled down to fit a {@code size} square, optionally shaded and framed. */
    private void drawItemIcon(PacketBuilder out, String tileName,
                              int x, int y, int size, boolean glow, int border) {
        int[] bounds = sprites.spriteBounds(tileName);
        int id = itemIdOf(tileName);
        // A sprite without bounds or without an assigned id draws nothing at all, not even the
        // border.
        if (bounds == null || id < 0) return;
        // Scales to fit both sides and never enlarges: a 44x66 sprite in a 22 square gets min(0.5,
        // 0.333) = 0.333, so w = 15, h = 22 and dx = x + 3.
        float factor = Math.min(size / (float) bounds[4], size / (float) bounds[5]);
        factor = Math.min(1f, factor);
        // At least one pixel each way so tiny scales still draw.
        int w = Math.max(1, Math.round(bounds[4] * factor));
        int h = Math.max(1, Math.round(bounds[5] * factor));
        int dx = x + (size - w) / 2;
        int dy = y + (size - h) / 2;
        // Source rectangle comes from bounds 2..5; the destination is the scaled rectangle
        // centered in the square.
        out.addItemDef(id, "data\\global\\items\\" + tileName,
                0, bounds[2], bounds[3], bounds[4], bounds[5], dx, dy, w, h);
        if (glow) out.addPair(dx, dy, w, h, 0, 2);
        // The border sits one pixel outside the square on every side.
        if (border != 0) out.addStats(x - 1, y - 1, size + 2, size + 2, border);
    }

    /**
     * Builds the draw commands for the panel.
     *
     * @param buySell draw the Buy/Sell button, and the cube summary while the panel is closed
     * @param hovered highlight the cursor row
     */
    public PacketBuilder render(PanelRenderer2.PanelData ctx, int baseX, int baseY,
                                boolean buySell, boolean hovered) {
        PacketBuilder out = new PacketBuilder();
        // Always returns a builder; a null context gives an empty one.
        if (ctx == null) return out;
        // Ids are built once, lazily, because the context supplies the item image paths; later
        // renders reuse them.
        if (itemIds == null) buildIconIds(ctx);
        // hovered reaches drawMainPanel as itemMenuIdle, which both highlights the cursor row and
        // picks the hint text.
        if (open) drawMainPanel(out, ctx, baseX, baseY, hovered, buySell);
        if (buySell) {
            drawBuySellButton(out, ctx, baseX, baseY);
            // The cube summary replaces the panel only while it is closed.
            if (!open) drawFooter(out, ctx, baseX, baseY);
        }

        return out;
    }

    /** The records listed by the current tab, in display order. */
    public List getVisibleItems() {
        // Rebuilt on every call by scanning all records and querying the rules; pageCount, itemAt,
        // handleKey and hitTest each call it again.
        List<ItemData.ItemRecord> result = new ArrayList<>();
        if (tab == 0) {
            for (ItemData.ItemRecord r : (List<ItemData.ItemRecord>) filterItems(null)) {
                // Unlisted records never appear on tab 0, nor do hidden special records when
                // hidden ones are not allowed.
                if (!r.listed || (r.isSpecial() && r.hidden && !allowHidden)) continue;
                ItemRules.MatchResult stats = rules.getResult(r);
                // Status 0 records are never listed here; subFilter then keeps only status 4 (1)
                // or everything else (2).
                if (stats.status == 0) continue;
                if (subFilter == 1 && stats.status != 4) continue;
                if (subFilter == 2 && stats.status == 4) continue;
                result.add(r);
            }
            // Higher status first, then fewer missing ingredients, then category, as compareItems
            // defines.
            Collections.sort(result, (a, b) -> compareItems(a, b));
        } else if (tab == 2) {
            for (ItemData.ItemRecord r : (List<ItemData.ItemRecord>) filterItems(null)) {
                // Tab 2 keeps filterItems order for special records only.
                if (r.isSpecial()) result.add(r);
            }
            // Locked records go to the end.
            List<ItemData.ItemRecord> used = new ArrayList<>();
            for (ItemData.ItemRecord rune : result) {
                if (rune.hidden && !allowHidden) used.add(rune);
            }
            // Moves the locked records to the end keeping their relative order, e.g. [A, L, C]
            // becomes [A, C, L].
            result.removeAll(used); result.addAll(used);
        } else {
            // With a filter or search every category is listed; otherwise only the chosen one.
            boolean filtered = filter != null || !searchText.trim().isEmpty();
            for (ItemData.ItemRecord r : (List<ItemData.ItemRecord>) filterItems(null)) {
                // Special records show up on tab 1 only while search text is non-blank; a filter
                // alone does not bring them in.
                if ((r.isSpecial() && searchText.trim().isEmpty()) || (!filtered && r.category != sortIndex)) continue;
                result.add(r);
            }
            // Collections.sort is stable, so records of the same category keep their filterItems
            // order.
            if (filtered) Collections.sort(result, (a, b) -> compareByIndex(a, b));
        }
        return result;
    }

    /** Counts the listed recipes using {@code spell}, split by status 4 and the rest. */
    public String describeTally(String spell, String label) {
        // Counts over every record, ignoring the current search text and filter.
        int needed = 0;
        int missing = 0;
        for (ItemData.ItemRecord r : data.getRecords()) {
            boolean fits = false;
            for (ItemData.ItemRequirement req : r.requirements) {
                // A record counts when any one of its requirements matches the name.
                fits |= rules.matchesName(req, spell);
            }
            if (!fits || !r.listed
                    || (r.isSpecial() && r.hidden && !allowHidden)) continue;
            ItemRules.MatchResult stats = rules.getResult(r);
            // Status 4 goes to the first count, other nonzero statuses to the second, status 0 to
            // neither.
            if (stats.status == 4) needed++;
            else if (stats.status != 0) missing++;
        }
        return strings.get(329, label, needed, missing);
    }

    /** Resolves a record or requirement code to its display name, or returns the code. */
    String resolveBaseName(String ref) {
        // Record codes are searched first; only then requirements with exactly one code, and the
        // first match in record order wins.
        if (ref == null) return "";
        for (ItemData.ItemRecord r : data.getRecords()) {
            if (ref.equals(r.code)) return r.name;
        }
        for (ItemData.ItemRecord r : data.getRecords()) {
            for (ItemData.ItemRequirement req : r.requirements) {
                if (req.codes != null && req.codes.length == 1 && req.codes[0].equals(ref)) {
                    return req.name;
                }
            }
        }
        return ref;
    }

    private static int compareByIndex(ItemData.ItemRecord a, ItemData.ItemRecord b) {
        return Integer.compare(a.category, b.category);
    }

    private int compareItems(ItemData.ItemRecord a, ItemData.ItemRecord b) {
        ItemRules.MatchResult statsA = rules.getResult(a);
        ItemRules.MatchResult statsB = rules.getResult(b);
        int rankA = statsA.status;
        int rankB = statsB.status;
        // Higher status sorts first, so the arguments are swapped in this compare.
        if (rankA != rankB) return Integer.compare(rankB, rankA);
        int zeroA = statsA.missingCount;
        int zeroB = statsB.missingCount;
        // Fewer missing ingredients sort first.
        if (zeroA != zeroB) return Integer.compare(zeroA, zeroB);
        // Category 5 is mapped to -1 so it sorts before category 0; others keep their own order.
        return Integer.compare(normalizeKind(a.category), normalizeKind(b.category));
    }

    private static int normalizeKind(int kind) {
        return kind == 5 ? -1 : kind;
    }

    /**
     * Assigns sprite ids: the context's item images first, then one id from
     * 96 up to 255 per remaining icon name in sorted order.
     */
    private void buildIconIds(PanelRenderer2.PanelData ctx) {
        // Keys are image paths or icon names, values the ids passed to addItemDef.
        Map ids = new HashMap();
        for (int n = 0; n < SkillGrid.SKILL_COUNT; n++) {
            String img = ctx.getItemImagePath(n);
            // Context images take ids 3 up to SKILL_COUNT + 2; an icon name equal to such a path
            // keeps this id.
            if (img != null) ids.put(img, n + 3);
        }
        // The sorted, de-duplicated set gives each icon the same id for the same data, whatever
        // the record order.
        TreeSet<String> names = new TreeSet<>();
        // invbox is always included because drawBuySellButton draws it.
        names.add("invbox");
        for (ItemData.ItemRecord r : data.getRecords()) {
            if (r.icon != null) names.add(r.icon);
            for (ItemData.ItemRequirement req : r.requirements) {
                if (req.icon != null) names.add(req.icon);
            }
        }
        int id = 96;
        for (String n : names) {
            // Ids stop at 255, so at most 160 remaining names get one; names past that have none
            // and drawItemIcon skips them.
            if (!ids.containsKey(n) && id <= 0xff) ids.put(n, id++);
        }
        this.itemIds = ids;
    }

    /**
     * -1 for names without an id and before buildIconIds has run.
     */
    private int itemIdOf(String icon) {
        Map map = itemIds;
        Integer id = (map != null) ? (Integer) map.get(icon) : null;
        return id != null ? id : -1;
    }

    private String findItemIcon(String code) {
        // One pass in record order: a record's own code, then every alias of each of its
        // requirements; the icon returned may itself be null.
        for (ItemData.ItemRecord r : data.getRecords()) {
            if (code.equals(r.code)) return r.icon;
            for (ItemData.ItemRequirement req : r.requirements) {
                String[] aliases = req.codes;
                if (aliases == null) continue;
                for (String label : aliases) {
                    if (label.equals(code)) return req.icon;
                }
            }
        }
        return null;
    }

    private void drawScrollBar(PacketBuilder out, PanelRenderer2.PanelData ctx,
                               int x, int y) {
        // A 5 by 223 track at the right edge of the list area.
        int barX = x + 389;
        int barY = y + 170;
        out.addPair(barX, barY, 5, 223, ctx.getColor(0x0a0806), 3);
        out.addStats(barX, barY, 5, 223, ctx.getColor(0x463c28));
        int pages = pageCount();
        // Thumb height is the track split by the page count, at least 8: with 4 pages it is 55,
        // travel 168, and page 2 puts it 168 * 2 / 3 = 112 down.
        int thumb = Math.max(8, 223 / pages);
        int travel = 223 - thumb;
        out.addPair(x + 390, barY + (pages > 1 ? travel * page / (pages - 1) : 0),
                3, thumb, ctx.getColor(0xc7b377), 3);
        // The arrow is lit while later pages exist.
        drawArrow(out, ctx, x + 391, y + 397, page < pages - 1);
    }

    /** Search/filter field and the detail-view toggle beside it. */
    private void drawHeader(PacketBuilder out, PanelRenderer2.PanelData ctx,
                            int x, int y) {
        int barX = x + 96;
        int barY = y + 144;
        out.addPair(barX, barY, 180, 18, ctx.getColor(0x16161e), 3);
        // The outline turns active for a filter or any non-empty search text, untrimmed here.
        boolean active = filter != null || !searchText.isEmpty();
        out.addStats(barX, barY, 180, 18, ctx.getColor(active ? 0xdcbe6e : 0x343440));
        int textY = y + 160;
        // With a filter set its icon and resolved name are shown, with an x at x + 270 that lies
        // inside the clear-filter hit area 258..276.
        if (filter != null) {
            String icon = findItemIcon(filter.name);
            if (icon != null) drawItemIcon(out, icon, x + 99, y + 145, 16, false, 0);
            out.addText(x + 120, textY, 0, 0, 0,
                    fitText(ctx, resolveBaseName(filter.name), 136));
            out.addText(x + 270, textY, 0, 5, 2, "x");
        } else if (searchText.isEmpty()) {
            // Message 307 is the placeholder while there is neither filter nor search.
            out.addText(x + 102, textY, 0, 5, 0, strings.get(307));
        } else {
            out.addText(x + 102, textY, 0, 0, 0, fitText(ctx, searchText, 168));
        }
        // The toggle spans x + 282 to x + 384, the same range hitTest maps to code 31.
        int chipX = x + 282;
        int chipW = x + 384 - chipX;
        PanelRenderer2.drawBorderedBox(out, ctx, chipX, barY, chipW, 18, detailView ? 0x2e2616 : 0x100f0e);
        out.addText(chipX + chipW / 2, textY, 0, detailView ? 4 : 7, 1,
                fitText(ctx, strings.get(308), chipW - 4));
    }

    /** Formatted display name for a record or single-code requirement, or the code itself. */
    private String resolveName(String code) {
        // Same lookup order as resolveBaseName, but the name is formatted and a null code is not
        // accepted.
        for (ItemData.ItemRecord r : data.getRecords()) {
            if (code.equals(r.code)) return ItemData.formatName(r.name);
        }
        for (ItemData.ItemRecord rec : data.getRecords()) {
            for (ItemData.ItemRequirement req : rec.requirements) {
                String[] aliases = req.codes;
                if (aliases != null && aliases.length == 1 && aliases[0].equals(code))
                    return ItemData.formatName(req.name);
            }
        }
        return code;
    }

    /** Text color for a recipe status. */
    static int sizeOf(int nip) {
        // Status 2 and 3 give 4, status 4 gives 2, anything else 1; drawItemCard uses it as the
        // status text color.
        switch (nip) {
            case 2: case 3: return 4;
            case 4: return 2;
            default: return 1;
        }
    }

    /** Fills a rect with tiles of the invchar6 panel image, then shades it. */
    private static void drawPanelBackground(PacketBuilder out, int x, int y, int w, int h) {
        // Tiles of 112 by 98 are cut from the image at source 6, 70; the last tile in a row or
        // column is clipped, e.g. width 317 gives tiles 112, 112 and 93 wide.
        for (int py = 0; py < h; py += 98) for (int px = 0; px < w; px += 112) {
            int pw = Math.min(112, w - px), ph = Math.min(98, h - py);
            out.addItemDef(94, "data\\global\\ui\\PANEL\\invchar6", 2, 6, 70,
                    pw, ph, x + px, y + py, pw, ph);
        }
        // One shading pass over the whole rectangle after the tiles.
        out.addPair(x, y, w, h, 0, 2);
    }

    /** Two-line cube summary shown while the panel is closed. */
    private void drawFooter(PacketBuilder out, PanelRenderer2.PanelData ctx,
                            int x, int y) {
        // Nothing is drawn while the cube is empty.
        String[] lines = buildCubeInfo();
        if (lines == null) return;
        int boxX = x + 140;
        int boxY = y + 160;
        out.addPair(boxX, boxY, 204, 30, 0, 2);
        out.addStats(boxX, boxY, 204, 30, ctx.getColor(0x343440));
        String reqLine = fitText(ctx, lines[0], 198);
        int textX = x + 242;
        // Both lines are centered on x + 242 and fitted to 198 pixels.
        out.addText(textX, y + 173, 0, 0, 1, reqLine);
        out.addText(textX, y + 186, 0, 4, 1, fitText(ctx, lines[1], 198));
    }

    /** Tab edges estimated at 7 pixels per character, for hit tests before the first draw. */
    private int[] defaultColumns() {
        // Also stores the estimate in columnX, so hitTest does not recompute it until the next
        // draw.
        return computeColumns(null);
    }

    private int[] computeColumns(PanelRenderer2.PanelData ctx) {
        int[] labelWidths = new int[3];
        int textWidth = 0;
        for (int i = 0; i < 3; i++) {
            String label = tabLabel(i);
            // Real widths when a context is available, otherwise 7 pixels per character.
            labelWidths[i] = (ctx != null) ? ctx.measureText(0, label) : label.length() * 7;
            textWidth += labelWidths[i];
        }
        // The width left over from 284 is split into three gaps: labels 60, 70 and 80 give gap 24
        // and edges 94, 182, 280, 388.
        int gap = (284 - textWidth) / 3;
        int[] edges = new int[4];
        edges[0] = 94;
        for (int i = 0; i < 3; i++) edges[i + 1] = edges[i] + labelWidths[i] + gap + 4;
        // Stored so hitTest uses the layout of the last draw.
        columnX = edges;
        return edges;
    }

    private String tabLabel(int index) {
        // Tabs 0, 1 and 2 use messages 301, 302 and 303.
        return toUpperOrEmpty(strings.get(
                index == 0 ? 301 : (index == 1 ? 302 : 303)));
    }

    private void drawTabs(PacketBuilder out, PanelRenderer2.PanelData ctx, int x, int y) {
        int[] edges = computeColumns(ctx);
        for (int i = 0; i < 3; i++) {
            int tabX = x + edges[i];
            // Each tab is 4 pixels narrower than its column, leaving a spacer before the next.
            int tabW = edges[i + 1] - edges[i] - 4;
            int tabY = y + 94;
            boolean active = i == tab;
            PanelRenderer2.drawBorderedBox(out, ctx, tabX, tabY, tabW, 22, active ? 0x2e2616 : 0x100f0e);
            // Inactive tabs get an extra shading pass.
            if (!active) out.addPair(tabX, tabY, tabW, 22, 0, 1);
            out.addText(tabX + tabW / 2, y + 112, 0, active ? 4 : 5, 1, tabLabel(i));
        }
    }

    /** Small downward arrow, lit when there is more to scroll to. */
    private static void drawArrow(PacketBuilder out, PanelRenderer2.PanelData ctx,
                                  int cx, int cy, boolean lit) {
        // Five rows narrowing from 9 pixels to 1, centered on cx, form a downward triangle.
        int argb = ctx.getColor(lit ? 0xc7b377 : 0x504a3c);
        for (int row = 0; row < 5; row++) {
            out.addPair(cx - 4 + row, cy + row, 9 - 2 * row, 1, argb, 3);
        }
    }

    private boolean matchesFilter(ItemData.ItemRecord r,
                                  ItemRules.Item f) {
        // A record matches when its own code equals the filter name.
        if (f.name.equals(r.code)) return true;
        for (ItemData.ItemRequirement req : r.requirements) {
            // Requirements without explicit codes are matched by the rules.
            if (req.codes == null) {
                // A filter with a category of 0 or more is matched in full by the rules; otherwise
                // only by name.
                boolean match = f.category >= 0
                        ? rules.matches(req, f)
                        : rules.matchesName(req, f.name);
                if (match) return true;
                continue;
            }
            // Requirements with codes match when any one code equals the filter name.
            for (String label : req.codes) {
                if (label.equals(f.name)) return true;
            }
        }
        return false;
    }

    private int[][] getButtonBounds() {
        // Empty before the first drawButtons, so the button row hit test finds nothing.
        return (buttonBounds != null) ? buttonBounds : new int[0][];
    }

    /** Draws a centered row of buttons and records their bounds for hit testing. */
    private void drawButtons(PacketBuilder out, PanelRenderer2.PanelData ctx,
                             int x, int y, String[] names, int[] mode, int active) {
        int[] widths = new int[names.length];
        int totalWidth = 0;
        for (int i = 0; i < names.length; i++) {
            // Each button is its text plus 8 pixels, with 2 pixel gaps between buttons.
            widths[i] = ctx.measureText(0, names[i]) + 8;
            totalWidth += widths[i];
        }
        totalWidth += (names.length - 1) * 2;
        // The row is centered in the 308 pixels from 86: three 60 pixel buttons total 184, so the
        // first starts at 86 + 62 = 148.
        int cursor = 86 + (308 - totalWidth) / 2;
        int[][] hit = new int[names.length][];
        for (int i = 0; i < names.length; i++) {
            // Bounds are stored without the panel origin x, matching the coordinates hitTest
            // compares against.
            hit[i] = new int[]{cursor, widths[i]};
            // The active button gets a filled box and its own color from mode; others only an
            // outline and color 5.
            if (i == active) {
                PanelRenderer2.drawBorderedBox(out, ctx, x + cursor, y + 122, widths[i], 18, 0x2e2616);
            } else {
                out.addStats(x + cursor, y + 122, widths[i], 18, ctx.getColor(0x343440));
            }
            out.addText(x + cursor + widths[i] / 2, y + 138, 0,
                    i == active ? mode[i] : 5, 1, names[i]);
            cursor += widths[i] + 2;
        }
        // Replaced on each draw; tab 2 draws no buttons and hitTest skips the row there, so stale
        // bounds are not read.
        buttonBounds = hit;
    }

    static String toUpperOrEmpty(String value) {
        // Locale.ROOT keeps the case mapping independent of the default locale.
        return value != null ? value.toUpperCase(Locale.ROOT) : "";
    }

    private void drawMainPanel(PacketBuilder out, PanelRenderer2.PanelData ctx,
                               int x, int y, boolean itemMenuIdle, boolean buySell) {
        if (buySell) {
            // Two backgrounds leave out the corner x 300..399, y 440..491, the same corner
            // inSellArea covers.
            drawPanelBackground(out, x + 82, y + 61, 317, 379);
            drawPanelBackground(out, x + 82, y + 440, 218, 51);
        } else {
            // Without the button the whole panel is filled and framed one pixel outside its edge.
            drawPanelBackground(out, x + 82, y + 61, 317, 430);
            out.addStats(x + 81, y + 60, 319, 432, ctx.getColor(0xc7b377));
        }

        out.addText(x + 240, y + 84, 1, 4, 1, toUpperOrEmpty(strings.get(300)));
        drawTabs(out, ctx, x, y);

        // The detail view replaces the button row, header, list and hint, so nothing below is
        // drawn.
        if (selected != null) {
            drawSelectedItem(out, ctx, x, y);
            return;
        }

        if (tab == 0) {
            // Sub filter buttons with their counts.
            int[] counts = countItems();
            drawButtons(out, ctx, x, y, new String[]{
                            toUpperOrEmpty(strings.get(304, counts[0])),
                            toUpperOrEmpty(strings.get(305, counts[1])),
                            toUpperOrEmpty(strings.get(306, counts[2]))},
                    new int[]{4, 2, 4}, subFilter);
        } else if (tab == 1) {
            // Messages 100..104 label categories 0..4; no button is highlighted while a filter or
            // search is active.
            String[] names = new String[5];
            int[] modes = new int[5];
            for (int i = 0; i < names.length; i++) {
                names[i] = strings.get(100 + i);
                modes[i] = 4;
            }
            drawButtons(out, ctx, x, y, names, modes,
                    filter != null || !searchText.trim().isEmpty() ? -1 : sortIndex);
        }

        drawHeader(out, ctx, x, y);

        List items = getVisibleItems();
        // Clamps the page when the list has shrunk since it was set, e.g. after a search;
        // pageCount is at least 1 so the page stays at 0 or more.
        page = Math.min(page, pageCount() - 1);
        for (int slot = 0; slot < 5; slot++) {
            int index = page * 5 + slot;
            if (index >= items.size()) break;
            // Rows are 49 pixels apart starting at y + 166, the same slots hitTest uses.
            drawItemCard(out, ctx, x, y + 166 + slot * 49, (ItemData.ItemRecord) items.get(index),
                    itemMenuIdle && index == hoverIndex);
        }

        if (pageCount() > 1) drawScrollBar(out, ctx, x, y);

        String hint;
        // Priority: the detail toggle's text, then status messages on tab 0, then the empty-list
        // message, else page n of m with a second part chosen by itemMenuIdle.
        if (detailView) hint = strings.get(309);
        else if (tab == 0 && statusCode == -2) hint = strings.get(335);
        else if (tab == 0 && statusCode >= 0) hint = strings.get(334, statusCode);
        else if (items.isEmpty()) hint = strings.get(330);
        else hint = strings.get(314, page + 1, pageCount()) + "  \u00b7  "
                + strings.get(itemMenuIdle ? 316 : 315);
        out.addText(x + 240, y + 428, 0, detailView ? 4 : 5, 1, fitText(ctx, hint, 296));
    }

    /** Greedy word wrap of {@code text} to {@code maxWidth} pixels in the given font. */
    static List wrapText(PanelRenderer2.PanelData ctx, String text, int font,
                         int maxWidth) {
        List lines = new ArrayList();
        StringBuilder line = new StringBuilder();
        // Splits on single spaces; empty text yields no lines.
        for (String word : text.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            // A break only happens after a non-empty line, so a single word wider than maxWidth
            // stays on its own line uncut.
            if (ctx.measureText(font, next) > maxWidth && line.length() != 0) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    private void drawSelectedItem(PacketBuilder out, PanelRenderer2.PanelData ctx,
                                  int x, int y) {
        ItemData.ItemRecord item = selected;

        int backX = x + 98;
        // The back label sits in the band y 118..140 that hitTest maps to code 32.
        out.addText(backX, y + 134, 0, 5, 0, "< " + strings.get(317));
        int iconY = y + 142;
        int[] bounds = item.icon != null ? sprites.spriteBounds(item.icon) : null;
        if (bounds != null) {
            // The frame is the sprite plus 4 pixels, capped at 60 by 48 and centered on x + 240;
            // text starts 4 pixels below it.
            int w = Math.min(60, bounds[4] + 4);
            int h = Math.min(48, bounds[5] + 4);
            int iconX = x + 240 - w / 2;
            out.addPair(iconX, iconY, w, h, ctx.getColor(0x16161e), 3);
            out.addStats(iconX, iconY, w, h, ctx.getColor(0x343440));
            drawItemIcon(out, item.icon, iconX + 2, y + 144, Math.min(w, h) - 4, false, 0);
            iconY += h + 4;
        }

        // Wrapped description lines with {color, large} per line.
        List lines = new ArrayList();
        List colors = new ArrayList();
        for (ItemData.ItemLine line : item.lines) {
            for (String wrapped : (List<String>) wrapText(ctx, line.text, line.large ? 1 : 0, 280)) {
                lines.add(new String[]{wrapped});
                colors.add(new int[]{line.color, line.large ? 1 : 0});
            }
        }
        // Locked records add message 321 as a final line.
        if (item.isSpecial() && item.hidden && !allowHidden) {
            lines.add(new String[]{strings.get(321)});
            colors.add(new int[]{5, 0});
        }
        // The description box takes what the requirement list below leaves free.
        int reqH = Math.min(item.requirements.size(), 7) * 17 + 18;
        int bottom = y + 436;
        int limit = bottom - reqH - iconY - 8;
        // detailScroll can grow past the text; it is clamped to the last line only here.
        int start = Math.min(detailScroll, Math.max(0, lines.size() - 1));
        int height = 0, count = 0;
        // Lines are taken while they fit the limit: large ones 16 pixels, others 12.
        for (int i = start; i < lines.size(); i++) {
            int h = ((int[]) colors.get(i))[1] == 1 ? 16 : 12;
            if (height + h > limit) break;
            height += h;
            count++;
        }
        int boxX = x + 96;
        int textY = iconY;
        // The box is 8 pixels taller than the text it holds.
        out.addPair(boxX, textY, 288, height + 8, 0, 2);
        out.addStats(boxX, textY, 288, height + 8, ctx.getColor(0x343440));
        int cursor = textY + 4;
        for (int i = start; i < start + count; i++) {
            boolean big = ((int[]) colors.get(i))[1] == 1;
            cursor += big ? 16 : 12;
            out.addText(x + 240, cursor - 1, big ? 1 : 0, ((int[]) colors.get(i))[0], 1,
                    ((String[]) lines.get(i))[0]);
        }
        // The arrow marks lines hidden below the box.
        if (start + count < lines.size()) drawArrow(out, ctx, x + 376, textY + height + 1, true);
        int top = textY + height;

        ItemRules.MatchResult stats = rules.getResult(item);
        out.addText(backX, top + 24, 0, 7, 0, strings.get(320));
        int rowY = top + 28, rows = 0;
        while (rows < item.requirements.size() && rowY + (rows + 1) * 17 <= bottom) rows++;
        if (rows > 0) out.addPair(boxX, top + 26, 288, rows * 17 + 4, 0, 2);
        for (int i = 0; i < item.requirements.size(); i++) {
            if (rowY + 17 > bottom) break;
            ItemData.ItemRequirement req = item.requirements.get(i);
            // perEntryRequired is indexed like requirements; below the needed count marks the
            // ingredient missing.
            boolean missing = stats.perEntryRequired[i] < req.count;
            if (req.icon != null) {
                drawItemIcon(out, req.icon, x + 100, rowY, 15, missing,
                        missing ? ctx.getColor(0xc83030) : 0);
            }
            // Counts above one get a prefix such as "3x ".
            String name = (req.count > 1 ? req.count + "x " : "") + req.name;
            String tag = strings.get(missing ? 319 : 318);
            int tagW = ctx.measureText(0, tag);
            int textX = x + 122, textY2 = rowY + 13;
            // The name is fitted to 252 pixels minus the tag width, and the tag is right-aligned
            // 260 pixels further on.
            out.addText(textX, textY2, 0, missing ? 5 : 0, 0, fitText(ctx, name, 252 - tagW));
            out.addText(textX + 260, textY2, 0, missing ? 5 : 4, 2, tag);
            rowY += 17;
        }
        // Only non-special records get this button, at the same area hitTest maps to code 34.
        if (!item.isSpecial())
            PanelRenderer2.drawButtonWithLabel(out, ctx, strings.get(336), x + 166, y + 445, hintFlag, 5);
    }

    private void drawBuySellButton(PacketBuilder out, PanelRenderer2.PanelData ctx,
                                   int x, int y) {
        // When open, lift shifts the invbox icon by a pixel and is also passed as the third
        // addItemDef argument.
        int lift = open ? 1 : 0;
        PanelRenderer2.drawInsetFrame(out, ctx, x + 96, y + 446, 32, 32);
        out.addItemDef(1, "data\\global\\ui\\PANEL\\buysellbtn", lift, 0, 0, 0, 0,
                x + 96, y + 446, 32, 32);
        drawItemIcon(out, "invbox", x + 101 + lift, y + 451 + lift, 22, false, 0);
        // A double gold outline marks the button while the panel is open.
        if (open) {
            int gold = ctx.getColor(0xdcbe6e);
            out.addStats(x + 94, y + 444, 36, 36, gold);
            out.addStats(x + 95, y + 445, 34, 34, gold);
        }
    }

    /** Records matching the search text and the current filter. */
    private List filterItems(String query) {
        // Search text and filter come from the fields; with no filter every record passing the
        // search is kept.
        List result = new ArrayList();
        for (ItemData.ItemRecord r : data.getRecords()) {
            if (!ItemData.matchesSearch(r, searchText)) continue;
            ItemRules.Item f = filter;
            if (f != null && !matchesFilter(r, f)) continue;
            result.add(r);
        }
        return result;
    }

    /**
     * Truncates {@code text} to {@code maxWidth} pixels, appending {@code ...}
     * only when text is cut.
     */
    static String fitText(PanelRenderer2.PanelData ctx, String text, int maxWidth) {
        return fitTextAt(ctx, 0, text, maxWidth);
    }

    /** {@link #fitText} in the given font. */
    static String fitTextAt(PanelRenderer2.PanelData ctx, int font, String text, int maxWidth) {
        if (text == null) return "";
        // Text that already fits is returned unchanged.
        if (ctx.measureText(font, text) <= maxWidth) return text;
        String cut = text;
        // Drops one character at a time until the text plus "..." fits, so the cost grows with the
        // overflow.
        while (cut.length() > 0 && ctx.measureText(font, cut + "...") > maxWidth) {
            cut = cut.substring(0, cut.length() - 1);
        }
        // When nothing fits the result is empty rather than a bare "..."; trim removes a trailing
        // space before the ellipsis.
        return !cut.isEmpty() ? cut.trim() + "..." : "";
    }

    public static boolean inSellArea(float x, float y) {
        // The corner that inPanelArea leaves out.
        return x >= 300 && x < 399 && y >= 440 && y < 491;
    }

    public int pageCount() {
        // Ceiling of size / 5, at least 1: 0 rows give 1 page, 5 give 1, 6 give 2.
        return Math.max(1, (getVisibleItems().size() + 4) / 5);
    }

    public void setFilter(ItemRules.Item entry) {
        // The detail toggle is cleared even when entry is null; everything else is left alone
        // then.
        detailView = false;
        if (entry == null) return;
        filter = entry;
        selected = null;
        page = 0;
        // An item with no tab 0 rows falls back to tab 1.
        if (tab == 0 && getVisibleItems().isEmpty()) tab = 1;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String text) {
        // The filter is kept; page and selection are reset because the list changed.
        searchText = (text != null) ? text : "";
        page = 0;
        selected = null;
    }

    /** Status text for a recipe row. */
    String describeRequirement(ItemData.ItemRecord item, ItemRules.MatchResult stats) {
        // Statuses 4 down to 1 each have their own message; 0 and any other value use the default
        // branch.
        switch (stats.status) {
            case 4: return strings.get(310);
            case 3:
                // Status 3 picks 338 or 337 when matches exist, otherwise 311 with tcFromRune4.
                if (stats.matchedTotal > 0) {
                    return strings.get(stats.matchedEnabled ? 338 : 337, stats.matchedFrom);
                }
                return strings.get(311, stats.tcFromRune4);
            case 2: {
                // For status 2 and 1, missingIndex must be a valid requirement index.
                ItemData.ItemRequirement req = item.requirements.get(stats.missingIndex);
                return strings.get(313, ItemData.formatName(req.name),
                        stats.transmuteSize, ItemData.formatName(resolveBaseName(stats.transmuteName)));
            }
            case 1: {
                ItemData.ItemRequirement req = item.requirements.get(stats.missingIndex);
                String name = req.name;
                if (!req.hasFixedName())
                    name = ItemData.formatName(name);
                // A count above one is placed in front of the name.
                return strings.get(312, stats.missingCount > 1 ? stats.missingCount + " " + name : name);
            }
            default: {
                // Sums the shortfall of each ingredient: needing 3 and 2 while having 1 and 2
                // gives 2 + 0 = 2.
                int missing = 0;
                for (int i = 0; i < item.requirements.size(); i++) {
                    missing += Math.max(0,
                            item.requirements.get(i).count - stats.perEntryRequired[i]);
                }
                return strings.get(331, missing);
            }
        }
    }

    public void setStatusCode(int status) {
        // Read only by the tab 0 hint in drawMainPanel.
        this.statusCode = status;
    }

    /** Steps back one level: detail toggle, then selection, then closes. Returns whether the panel was open. */
    public boolean back() {
        // Steps out one level at a time; only a closed panel returns false.
        if (!open) return false;
        if (detailView) { detailView = false; return true; }
        if (selected != null) { selected = null; return true; }
        close();
        return true;
    }

    public ItemRules getRules() {
        return rules;
    }

    public void setRules(ItemRules rules, boolean allowHidden) {
        // Null falls back to the default rules; indexCandidates runs on all records before the
        // rules are used.
        this.rules = (rules != null) ? rules : new ItemRules(null, null, null);
        this.rules.indexCandidates(data.getRecords());
        // Decides whether hidden special records are locked in lists, counts and the detail view.
        this.allowHidden = allowHidden;
    }

    /** The record in list slot {@code slot} (40..44), or null. */
    public ItemData.ItemRecord itemAt(int slot) {
        // Slots follow the hit codes 40..44; null while closed, in the detail view or outside that
        // range.
        if (!open || selected != null || slot < 40 || slot >= 45) return null;
        List items = getVisibleItems();
        // Slot 42 on page 3 is index 3 * 5 + 2 = 17.
        int index = page * 5 + slot - 40;
        return index < items.size() ? (ItemData.ItemRecord) items.get(index) : null;
    }

    /**
     * Applies a hit code from {@link #hitTest}. Returns true only for 30, the
     * search field, which the caller handles.
     */
    public boolean handleKey(int key) {
        // Code 1 toggles the panel whatever its state.
        if (key == 1) { if (open) close(); else show(); return false; }
        if (!open) return false;
        // Same resets as switchTab, but with an absolute tab.
        if (key >= 10 && key < 13) { tab = key - 10; page = 0; selected = null; hoverIndex = -1; }
        else if (key >= 20 && key < 25) {
            // On tab 0 the index sets subFilter; on the other tabs it chooses a category and
            // clears search and filter.
            int index = key - 20;
            if (tab == 0) subFilter = index;
            else { sortIndex = index; searchText = ""; filter = null; }
            page = 0;
        } else if (key == 30) {
            // The search field is left to the caller, which learns of it through the true result.
            return true;
        } else if (key == 31) {
            detailView = !detailView;
        } else if (key == 33) { filter = null; page = 0; }
        else if (key == 32) selected = null;
        else if (key >= 40 && key < 45) {
            List items = getVisibleItems();
            int index = page * 5 + key - 40;
            // An empty slot leaves the state unchanged; a hit opens the detail view at its top.
            if (index < items.size()) { selected = (ItemData.ItemRecord) items.get(index); detailScroll = 0; }
        } else if (key == 50) scrollPage(-1);
        else if (key == 51) scrollPage(1);
        // Code 34 and unknown codes change nothing and return false.
        return false;
    }

    /** Scrolls the detail text when a recipe is selected, otherwise turns the page. */
    public void scrollPage(int delta) {
        // The detail scroll has no upper bound here; drawSelectedItem clamps it when drawing.
        if (selected != null) detailScroll = Math.max(0, detailScroll + delta);
        else page = Math.max(0, Math.min(pageCount() - 1, page + delta));
    }

    /** Listed recipe counts: all with a nonzero status, those with status 4, and the rest. */
    public int[] countItems() {
        // Applies the same skips as tab 0 of getVisibleItems, but no subFilter, so the three
        // counts cover every sub filter choice.
        int craft = 0, strict = 0;
        for (ItemData.ItemRecord r : (List<ItemData.ItemRecord>) filterItems(null)) {
            if (!r.listed || (r.isSpecial() && r.hidden && !allowHidden)) continue;
            ItemRules.MatchResult stats = rules.getResult(r);
            if (stats.status == 0) continue;
            craft++;
            if (stats.status == 4) strict++;
        }
        return new int[]{craft, strict, craft - strict};
    }

    String describeStats(ItemData.ItemRecord item, ItemRules.MatchResult stats) {
        // Special records always show their own description.
        if (item.isSpecial()) return item.description;
        List parts = new ArrayList();
        if (stats.tcType3Count > 0) parts.add(strings.get(323, stats.tcType3Count));
        if (stats.tcFromInv > 0) parts.add(strings.get(322, stats.tcFromInv));
        if (stats.tcFromRune3 > 0) parts.add(strings.get(324, stats.tcFromRune3));
        if (stats.tcFromRune4 > 0) parts.add(strings.get(325, stats.tcFromRune4));
        // Nonzero counts are joined with " · "; with none the description is used.
        return parts.isEmpty() ? item.description : String.join(" \u00b7 ", parts);
    }

    /**
     * One list row: name and status, the ingredient icons with their counts,
     * the result icon and a one- or two-line summary at the right.
     */
    private void drawItemCard(PacketBuilder out, PanelRenderer2.PanelData ctx,
                              int x, int y, ItemData.ItemRecord item, boolean hovered) {
        int cardX = x + 94;
        // Locked means special, hidden and hidden records not allowed.
        boolean locked = item.isSpecial() && item.hidden && !allowHidden;
        out.addPair(cardX, y, 292, 46, 0, 2);
        int gold = ctx.getColor(0xdcbe6e);
        // Hovered rows get a double gold outline.
        out.addStats(cardX, y, 292, 46, hovered ? gold : ctx.getColor(0x343440));
        if (hovered) {
            out.addStats(x + 95, y + 1, 290, 44, gold);
        }
        ItemRules.MatchResult stats = rules.getResult(item);
        // Locked rows show no status text.
        String status = locked ? null : describeRequirement(item, stats);
        int statusColor = sizeOf(stats.status);
        if (status != null) {
            // The status keeps room for up to 90 pixels of name: a 120 pixel name leaves the
            // status 272 - 90 = 182.
            status = fitText(ctx, status, 272 - Math.min(90, ctx.measureText(0, item.name)));
        }
        int statusW = status != null ? ctx.measureText(0, status) : 0;
        // The name gets whatever of the 272 pixels the status left.
        String name = fitText(ctx, item.name, 272 - statusW);
        int textX = x + 100;
        int nameY = y + 15;
        out.addText(textX, nameY, 0, locked ? 5 : item.color, 0, name);
        // The tag, message 333, marks every hidden special record, not only locked ones, and is
        // drawn only if it ends before the status.
        if (item.isSpecial() && item.hidden) {
            int tagX = ctx.measureText(0, name) + textX + 6;
            String tag = strings.get(333);
            if (tagX + ctx.measureText(0, tag) < x + 386 - statusW - 8) {
                out.addText(tagX, nameY, 0, 5, 0, tag);
            }
        }
        if (status != null) {
            out.addText(x + 380, nameY, 0, statusColor, 2, status);
        }
        int iconY = y + 19;
        // Locked rows show message 321 instead of ingredients and summary.
        if (locked) {
            out.addText(textX, y + 40, 0, 5, 0, fitText(ctx, strings.get(321), 280));
            return;
        }
        for (int n = 0; n < item.requirements.size(); n++) {
            ItemData.ItemRequirement req = item.requirements.get(n);
            // Ingredients stop once fewer than 52 pixels remain before the right edge x + 386.
            if (textX + 52 > x + 386) {
                break;
            }
            // A "+" between ingredients takes 8 pixels.
            if (n > 0) {
                out.addText(textX + 3, y + 34, 0, 5, 1, "+");
                textX += 8;
            }
            boolean missing = !locked && stats.perEntryRequired[n] < req.count;
            // The ingredient the status text is about.
            boolean blocking = missing && stats.status == 2 && n == stats.missingIndex;
            if (req.count > 1) {
                String qty = req.count + "x";
                // Quantity color: 4 for the blocking ingredient, 1 for other missing ones, 0 when
                // present.
                out.addText(textX, y + 34, 0, missing ? blocking ? 4 : 1 : 0, 0, qty);
                textX += ctx.measureText(0, qty) + 1;
            }
            if (req.icon != null) {
                // Missing ingredients are shaded, with a gold border when blocking and a red one
                // otherwise.
                drawItemIcon(out, req.icon, textX, iconY, 22, missing || locked,
                        missing ? blocking ? gold : ctx.getColor(0xc83030) : 0);
            } else {
                out.addText(textX + 11, y + 34, 0, 5, 1, "?");
            }
            // Each icon slot advances 24 pixels.
            textX += 24;
        }
        // The result icon after "=" needs 35 pixels of room and is never drawn for special
        // records.
        if (item.icon != null && !item.isSpecial() && textX + 35 < x + 386) {
            out.addText(textX + 6, y + 34, 0, 5, 1, "=");
            drawItemIcon(out, item.icon, textX + 13, iconY, 22, locked, 0);
            textX += 35;
        }
        String summary = locked ? strings.get(321) : describeStats(item, stats);
        if (summary != null) {
            int right = x + 380;
            textX += 8;
            // The summary is right-aligned at x + 380 in the room left after the icons plus 8
            // pixels.
            int room = right - textX;
            if (locked) {
                room = 280;
            }
            // A summary that fits goes on one line at y + 40 in font 0; below 21 pixels of room
            // nothing is drawn.
            if (room > 20 && ctx.measureText(0, summary) <= room) {
                out.addText(right, y + 40, 0, 5, 2, summary);
            } else if (room > 20) {
                // Small font, at most two lines; the second takes the rest of the text.
                List parts = wrapText(ctx, summary, 6, room);
                int shown = Math.min(2, parts.size());
                for (int n = 0; n < shown; n++) {
                    // The second row joins the second and third wrapped parts, and fitTextAt cuts
                    // the result to the room.
                    out.addText(right, y + 41 - (shown - 1 - n) * 9, 6, 5, 2,
                            fitTextAt(ctx, 6,
                                    n == 1 && parts.size() > 2 ? (String) parts.get(1) + " " + (String) parts.get(2)
                                            : (String) parts.get(n), room));
                }
            }
        }
    }

    /** Cube contents line and the best matching recipe line, or null when the cube is empty. */
    public String[] buildCubeInfo() {
        // Maps codes to their counts; an empty map means nothing to summarize.
        Map cube = rules.countType3();
        if (cube.isEmpty()) return null;
        StringBuilder reqs = new StringBuilder();
        for (Map.Entry e : (Set<Map.Entry>) cube.entrySet()) {
            if (reqs.length() > 0) reqs.append(", ");
            // Counts above one go before the resolved name, e.g. "2 " then the name.
            if (((Integer) e.getValue()).intValue() > 1) reqs.append(e.getValue()).append(' ');
            reqs.append(resolveName((String) e.getKey()));
        }
        int[] extra = new int[1];
        // findBest reports its extra number through extra[0].
        ItemData.ItemRecord best = rules.findBest(data.getRecords(), extra);
        String buy;
        // No match gives message 330, an extra of 0 gives 327, anything else 328 with the number.
        if (best == null) buy = strings.get(330);
        else if (extra[0] == 0) buy = strings.get(327, best.name);
        else buy = strings.get(328, best.name, Integer.valueOf(extra[0]));
        // The first line is message 326 with the joined contents.
        return new String[]{strings.get(326, reqs.toString()), buy};
    }

    /**
     * Maps a screen point to a hit code: 1 Buy/Sell button, 10..12 tabs,
     * 20..24 row buttons, 30 search field, 31 detail toggle, 32 back,
     * 33 clear filter, 34 detail button, 40..44 list rows, 50/51 page
     * back/forward, -1 nothing.
     */
    public int hitTest(float mouseX, float mouseY, boolean hovered) {
        // The button is tested first, whenever hovered is true, even while the panel is closed.
        if (hovered && mouseX >= 95 && mouseX < 129 && mouseY >= 445 && mouseY < 479) return 1;
        if (open && inPanelArea(mouseX, mouseY)) {
            if (mouseY >= 94 && mouseY < 116) {
                // Uses the edges of the last drawTabs, or an estimate before the first draw.
                int[] edges = columnX != null ? columnX : defaultColumns();
                for (int i = 0; i < 3; i++) {
                    // The last 2 pixels of each column do not hit its tab.
                    if (mouseX >= edges[i] && mouseX < edges[i + 1] - 2) return i + 10;
                }
                return -1;
            }
            // The detail view has only the back band and the detail button; the rest of the panel
            // gives -1.
            if (selected != null) {
                if (mouseY >= 118 && mouseY < 140) return 32;
                return !selected.isSpecial() && mouseX >= 166 && mouseX < 262 && mouseY >= 445 && mouseY < 477 ? 34 : -1;
            }
            // Tab 2 draws no row buttons, so this band falls through to the checks below there.
            if (mouseY >= 122 && mouseY < 140 && tab != 2) {
                int[][] buttons = getButtonBounds();
                for (int i = 0; i < buttons.length; i++) {
                    if (mouseX >= buttons[i][0] && mouseX < buttons[i][0] + buttons[i][1]) return i + 20;
                }
                return -1;
            }
            if (mouseY >= 144 && mouseY < 162) {
                // The clear control lies inside the search field, so it must be tested before code
                // 30.
                if (filter != null && mouseX >= 258 && mouseX < 276) return 33;
                if (mouseX >= 96 && mouseX < 276) return 30;
                if (mouseX >= 282 && mouseX < 384) return 31;
                return -1;
            }
            for (int slot = 0; slot < 5; slot++) {
                int top = 166 + slot * 49;
                if (mouseY >= top && mouseY < top + 46 && mouseX >= 94 && mouseX < 386) {
                    // A slot past the end of the list hits nothing.
                    return page * 5 + slot < getVisibleItems().size() ? 40 + slot : -1;
                }
            }
            if (mouseY >= 418 && mouseY < 440) {
                // Left of 188.67 pages back, right of 291.33 pages forward, and the middle hits
                // nothing.
                return mouseX < 188.66666F ? 50 : (mouseX > 291.3333F ? 51 : -1);
            }
        }
        return -1;
    }

    public void setFlag(boolean on) {
        // Read only when drawing the detail-view button.
        this.hintFlag = on;
    }

    public boolean allowsHidden() {
        return allowHidden;
    }

    /** The selected record, or {@code null} while the list is shown. */
    public ItemData.ItemRecord getSelected() {
        return selected;
    }
}
