/*
 * Draws a row of up to 12 timed slot icons, each with a countdown or percentage caption, plus a
 * tooltip shown on tap. parseSlots() decodes the slot list from a byte payload. setSlots() stores
 * that list and orders its ids through ItemTables.rankCodes, using tiers and each item's
 * first-seen time. Each frame, render() either emits draw commands into a PacketBuilder or gives
 * up, and draw() paints onto a Canvas. Both record each drawn cell's rectangle and id for
 * hitTest() and onTap(), so taps only land on a layout drawn within the last 600 ms.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.caltania.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SkillBarRenderer {

    /**
     * Looked up by item id. A non-negative atlasIndex is a skill icon code; otherwise resourceName
     * names a HUD icon. Ids 128–137 are the range isShrine() accepts.
     */
    private static final SlotInfo[] slotInfos = {
            new SlotInfo(128, "ShrId6", R.string.mercid6, 104, null),
            new SlotInfo(129, "ShrId7", R.string.mercid7, 98, null),
            new SlotInfo(130, "ShrId10", R.string.mercid10, 110, null),
            new SlotInfo(131, "ShrId8", R.string.mercid8, 100, null),
            new SlotInfo(132, "ShrId9", R.string.mercid9, 105, null),
            new SlotInfo(133, "ShrId11", R.string.mercid11, 109, null),
            new SlotInfo(134, "ShrId12", R.string.mercid12, 155, null),
            new SlotInfo(135, "ShrId13", R.string.mercid13, 120, null),
            new SlotInfo(136, "ShrId14", R.string.mercid14, 115, null),
            new SlotInfo(137, "ShrId15", R.string.mercid15, -1, "level"),
            new SlotInfo(100, "hp3", R.string.hp3, -1, "hp"),
            new SlotInfo(106, "mp3", R.string.mp3, -1, "mp"),
            new SlotInfo(180, "vps", R.string.vps, -1, "vps"),
            new SlotInfo(178, "yps", R.string.yps, -1, "yps"),
            new SlotInfo(179, "wms", R.string.wms, -1, "wms")
    };

    /**
     * Indexed by the result of ItemTables.findRangeIndex, giving the tooltip label for ids inside
     * its ranges.
     */
    private static final int[] potionLabelIds = {
            R.string.mp4, R.string.hp4, R.string.mp1,
            R.string.mp2, R.string.mp5, R.string.hp1, R.string.hp2
    };

    /**
     * Cell side in layout units; icons are inset 3 units on each side, leaving the 41-unit square
     * used in render().
     */
    private static final int ICON_CELL = 47;
    private static final float ICON_PADDING = 3;
    private static final int MAX_SHOWN = 12;
    /**
     * Pulsing toggles every 400 ms, and a tooltip stays for 4000 ms after a tap.
     */
    private static final int PULSE_MS = 400;
    private static final int TOOLTIP_MS = 4000;

    /**
     * key serves both as the translation key and as the fallback name; resId is the description
     * string.
     */
    private static final class SlotInfo {
        final String key;
        final int id;
        final int resId;
        final int atlasIndex;
        final String resourceName;

        SlotInfo(int id, String key, int resId, int atlasIndex, String resourceName) {
            this.id = id;
            this.key = key;
            this.resId = resId;
            this.atlasIndex = atlasIndex;
            this.resourceName = resourceName;
        }

        boolean isShrine() {
            return id >= 128 && id <= 137;
        }
    }

    /**
     * One decoded slot: time and progress are raw 16-bit values, and showPercent selects a
     * percentage caption instead of a time.
     */
    public static final class SlotState {
        public final int itemId;
        public final int time;
        public final int progress;
        public final boolean showPercent;

        SlotState(int itemId, int time, int progress, boolean showPercent) {
            this.itemId = itemId;
            this.time = time;
            this.progress = progress;
            this.showPercent = showPercent;
        }
    }

    private HudRenderer dataSource;
    private Context context;
    /**
     * slots is the latest list from setSlots; slotIds holds the same ids in ranked draw order, and
     * each one is looked up back in slots every frame.
     */
    private SlotState[] slots = new SlotState[0];
    private int[] slotIds = new int[0];
    /**
     * Maps each item id to the time it was first seen while continuously present; this feeds the
     * ranking.
     */
    private final Map lastSeen = new HashMap();
    /**
     * The first drawCount entries are filled each frame and read by hitTest().
     */
    private final RectF[] slotRects = new RectF[MAX_SHOWN];
    private final int[] drawnIds = new int[MAX_SHOWN];
    private int drawCount;
    /**
     * Time of the last render or draw call, so that hitTest can ignore a stale layout.
     */
    private long frameTime;
    private String tooltip;
    private long tooltipUntil;
    private final Paint dimPaint = new Paint();
    private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF slotRect = new RectF();
    private final ItemTables.NameSlots textures = new ItemTables.NameSlots();
    private final Paint blackPaint = new Paint();

    public SkillBarRenderer() {
        for (int i = 0; i < MAX_SHOWN; i++) {
            slotRects[i] = new RectF();
        }
        dimPaint.setColor(0xA0000000);
        blackPaint.setColor(0xFF000000);
    }

    /**
     * Returns an empty string until setContext supplies a Context.
     */
    private String getString(int res, Object... args) {
        return context == null ? "" : LocaleUtils.getString(context, res, args);
    }

    private static SlotInfo findInfo(int itemId) {
        for (SlotInfo info : slotInfos) {
            if (info.id == itemId) {
                return info;
            }
        }
        return null;
    }

    /**
     * True when an icon source exists: a table entry, a named vendor icon, or a skill icon
     * resolved through the skill rows. setSlots uses the result to choose between classifying the
     * item and giving it tier -1.
     */
    private boolean hasIcon(int itemId) {
        if (findInfo(itemId) != null) {
            return true;
        }
        int vendorIndex = ItemTables.findRangeIndex(itemId);
        if (vendorIndex >= 0 && ItemTables.vendorNames[vendorIndex] != null) {
            return true;
        }
        int code = ItemTables.lookupCode(itemId, (dataSource != null) ? dataSource.getSkillRows() : null);
        return code >= 0 && dataSource != null && dataSource.getSkillIcon(code) != null;
    }

    /**
     * Returns true whenever a drawn cell is hit, even when its slot has since gone and no tooltip
     * is set.
     */
    public boolean onTap(float touchX, float touchY, long now) {
        int itemId = hitTest(touchX, touchY, now);
        if (itemId < 0) {
            return false;
        }
        SlotState slot = findSlot(itemId);
        if (slot != null) {
            tooltip = describe(slot);
            tooltipUntil = now + TOOLTIP_MS;
        }
        return true;
    }

    /**
     * The label comes from the fixed table, the vendor labels, or the skill name plus its
     * description ('?' when no name is found). A suffix then adds the percent, or the remaining
     * time (with the mp7 string for shrine ids), or, for ids not in the table, one of two strings
     * chosen by whether classifyItem returns 5.
     */
    private String describe(SlotState slot) {
        SlotInfo info = findInfo(slot.itemId);
        String text;
        if (info != null) {
            text = slotName(info) + ": " + getString(info.resId);
        } else {
            int vendorIndex = ItemTables.findRangeIndex(slot.itemId);
            if (vendorIndex >= 0) {
                text = getString(potionLabelIds[vendorIndex]);
            } else {
                int code = ItemTables.lookupCode(slot.itemId, (dataSource != null) ? dataSource.getSkillRows() : null);
                String skill = (dataSource != null) ? dataSource.getSkillName(code) : null;
                String desc = (dataSource != null) ? dataSource.getDescription(code) : null;
                text = (skill != null ? skill : "?") + (desc != null ? ": " + desc : "");
            }
        }
        if (slot.showPercent && slot.progress > 0) {
            return text + " - " + getString(R.string.mp6,
                    ItemTables.percentOf(slot.time, slot.progress),
                    slot.time, slot.progress);
        }
        if (slot.progress > 0) {
            String sec = formatTime(slot.time);
            String shrineTag = (info != null && info.isShrine()) ? " " + getString(R.string.mp7) : "";
            return text + " - " + getString(2131689869, sec) + shrineTag;
        }
        if (info != null) {
            return text;
        }
        int code = ItemTables.lookupCode(slot.itemId, (dataSource != null) ? dataSource.getSkillRows() : null);
        boolean known = ItemTables.classifyItem(slot.itemId,
                (dataSource != null) ? dataSource.getSkillRows() : null,
                (dataSource != null) ? dataSource.getIconCode(code) : -1, false) == 5;
        return text + " - " + getString(known ? 2131689883 : 2131689882);
    }

    public void setContext(Context ctx, HudRenderer renderer) {
        context = ctx;
        dataSource = renderer;
    }

    /**
     * Returns false when it can't finish: renderer or assets are missing, or a shrine slot has a
     * mercenary portrait. Cells recorded before that point stay hit-testable.
     */
    boolean render(PacketBuilder packet, HudRenderer hudRenderer, GameAssets assets,
                   int screenWidth, int screenHeight, float componentScale,
                   float origin, float yOffset, long now) {
        // Reset before the null check, so a failed call still clears the hit areas.
        drawCount = 0;
        frameTime = now;
        if (hudRenderer == null || assets == null) {
            return false;
        }

        packet.setVersion(2);
        textures.tick();
        int showLimit = MAX_SHOWN;
        for (int itemId : slotIds) {
            if (drawCount >= showLimit) {
                break;
            }
            SlotState slot = findSlot(itemId);
            if (slot == null) {
                continue;
            }

            // The cell offset comes from the draw position, not from the slot's index in the list,
            // so skipped ids leave no gaps.
            int[] cellPos = ItemTables.cellPosition(drawCount);
            slotRect.set(origin + cellPos[0] * componentScale,
                    yOffset + cellPos[1] * componentScale,
                    origin + (cellPos[0] + ICON_CELL) * componentScale,
                    yOffset + (cellPos[1] + ICON_CELL) * componentScale);
            slotRects[drawCount].set(slotRect);
            drawnIds[drawCount] = slot.itemId;
            drawCount++;

            // Mercenary portraits can only be drawn on the canvas path
            SlotInfo slotInfo = findInfo(itemId);
            if (slotInfo != null && slotInfo.isShrine()
                    && hudRenderer.getMercPortrait(itemId) != null) {
                return false;
            }

            PanelRenderer2.drawBorderedBox(packet, assets, cellPos[0], cellPos[1], ICON_CELL, ICON_CELL, 0x080705);

            // Table entries without an atlas index use their resource name; vendor names are used
            // only for ids that are not in the table.
            String hudResourceName = null;
            if (slotInfo != null && slotInfo.atlasIndex < 0) {
                hudResourceName = slotInfo.resourceName;
            }
            int vendorIndex = ItemTables.findRangeIndex(itemId);
            if (hudResourceName == null && slotInfo == null && vendorIndex >= 0) {
                hudResourceName = ItemTables.vendorNames[vendorIndex];
            }

            String textureName = null;
            int[] sprite = null;
            int iconListIdx = -1;

            if (hudResourceName != null) {
                textureName = assets.getPanelName(hudResourceName);
                sprite = assets.getPanelSprite(hudResourceName);
                iconListIdx = 0;
            } else {
                // Any other case resolves to a skill icon, whose bitmap size becomes the full
                // source rectangle.
                int code = (slotInfo != null) ? slotInfo.atlasIndex : ItemTables.lookupCode(itemId, hudRenderer.getSkillRows());
                Bitmap icon = (code >= 0) ? hudRenderer.getSkillIcon(code) : null;
                if (icon != null) {
                    textureName = hudRenderer.getIconName(code);
                    iconListIdx = hudRenderer.getRowIndex(code);
                    sprite = new int[]{icon.getWidth(), icon.getHeight(), 0, 0, icon.getWidth(), icon.getHeight()};
                }
            }

            int drawX = cellPos[0] + 3;
            int drawY = cellPos[1] + 3;

            int nameIndex = -1;
            // An icon is emitted only when a texture name, a sprite and a row index were all found
            // and the texture tracker yields an index.
            if (textureName != null && sprite != null && iconListIdx >= 0) {
                nameIndex = textures.lookup(textureName);
            }

            if (nameIndex >= 0) {
                // Fits the sprite inside 41 units, keeping its aspect and centring it. For
                // example, a 60x30 sprite scales by 0.683 to 41x21 and sits 10 units lower.
                float inset = 41;
                float scale = Math.min(inset / sprite[4], inset / sprite[5]);
                int scaledW = Math.max(1, Math.round(sprite[4] * scale));
                int scaledH = Math.max(1, Math.round(sprite[5] * scale));
                int dx = drawX + ((int) inset - scaledW) / 2;
                int dy = drawY + ((int) inset - scaledH) / 2;
                packet.addItemDef(nameIndex, textureName, iconListIdx,
                        sprite[2], sprite[3], sprite[4], sprite[5],
                        dx, dy, scaledW, scaledH);
                // When time is at most 100, every other 400 ms interval draws an overlay across
                // the icon.
                boolean pulsing = !slot.showPercent && slot.progress > 0 && slot.time <= 100 && ((now / PULSE_MS) % 2) == 0;
                if (pulsing) {
                    packet.addPair(dx, dy, scaledW, scaledH, assets.getColor(0), 1);
                }
            }

            if (slot.progress > 0) {
                float ratio = ItemTables.remainingRatio(slot.time, slot.progress);
                // The overlay height follows the remaining ratio from the top, e.g. 0.5 gives
                // round(20.5) = 21 units; a height of zero skips it.
                int fill = Math.round(41 * ratio);
                if (fill > 0) {
                    packet.addPair(drawX, drawY, 41, fill, assets.getColor(0), 1);
                }
                String countdown = slot.showPercent
                        ? ItemTables.percentOf(slot.time, slot.progress) + "%"
                        : formatTime(slot.time);
                // The caption is placed 23 units into the cell and 14 units below the cell's
                // bottom edge.
                packet.addText(cellPos[0] + 23, cellPos[1] + 61, 0, 4, 1, countdown);
            }
        }

        if (tooltip != null && now < tooltipUntil) {
            // The box is the text width plus 28, centred horizontally and placed at 28% of the
            // screen height.
            int boxWidth = assets.measureText(1, tooltip) + 28;
            int boxHeight = 26;
            int cx = screenWidth / 2;
            int cy = Math.round(screenHeight * 0.28f);
            int bx = cx - boxWidth / 2;
            int by = cy - boxHeight / 2;
            PanelRenderer2.drawBorderedBox(packet, assets, bx, by, boxWidth, boxHeight, 0x080705);
            int textX = cx - assets.measureText(1, tooltip) / 2;
            int pos = 0;
            // Text is sent in chunks of at most 63 characters
            while (pos < tooltip.length()) {
                String chunk = tooltip.substring(pos, Math.min(tooltip.length(), pos + 63));
                packet.addText(textX, cy + 8, 1, 4, 0, chunk);
                // Each chunk starts where the measured width of the previous one ended, so the
                // pieces read as one line.
                textX += assets.measureText(1, chunk);
                pos += 63;
            }
        }
        return true;
    }

    /**
     * Rounds up to whole seconds: 125 gives 13, shown as "13", and 655 gives 66, shown as "1:06";
     * 60 s or more uses m:ss.
     */
    static String formatTime(int deciseconds) {
        int s = (deciseconds + 9) / 10;
        return s >= 60
                ? (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60)
                : Integer.toString(s);
    }

    /**
     * Uses the translation when dataSource gives one, else the raw key.
     */
    private String slotName(SlotInfo info) {
        String label = (dataSource != null) ? dataSource.translate(info.key) : null;
        return label != null ? label : info.key;
    }

    private SlotState findSlot(int itemId) {
        for (SlotState slot : slots) {
            if (slot.itemId == itemId) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Builds the largest aspect-preserving rectangle centred in slot; e.g. a 20x10 bitmap in a
     * 40x40 slot becomes 40x20.
     */
    private static RectF fitBitmap(Bitmap bitmap, RectF slot) {
        float scale = Math.min(slot.width() / bitmap.getWidth(), slot.height() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float hw = w / 2.0f;
        float hh = h / 2.0f;
        return new RectF(slot.centerX() - hw, slot.centerY() - hh,
                slot.centerX() + hw, slot.centerY() + hh);
    }

    /**
     * Tries in this order: a mercenary portrait for shrine ids, the table's atlas or HUD icon, a
     * vendor HUD icon, then a skill icon by code; returns null when none resolves.
     */
    private Bitmap loadIcon(HudRenderer r, int itemId) {
        SlotInfo info = findInfo(itemId);
        Bitmap merc = (info != null && info.isShrine()) ? r.getMercPortrait(itemId) : null;
        if (merc != null) {
            return merc;
        }
        if (info != null) {
            return info.atlasIndex >= 0 ? r.getSkillIcon(info.atlasIndex) : r.getHudIcon(info.resourceName);
        }
        int vendorIndex = ItemTables.findRangeIndex(itemId);
        if (vendorIndex >= 0) {
            String vendorIcon = ItemTables.vendorNames[vendorIndex];
            if (vendorIcon != null) {
                return r.getHudIcon(vendorIcon);
            }
        }
        int code = ItemTables.lookupCode(itemId, r.getSkillRows());
        return code >= 0 ? r.getSkillIcon(code) : null;
    }

    private static boolean containsSlot(SlotState[] slots, int itemId) {
        for (SlotState slot : slots) {
            if (slot.itemId == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * An identical array reference is ignored, so a change is only ranked when a new array is
     * passed.
     */
    public void setSlots(SlotState[] value, long now) {
        if (value == slots) {
            return;
        }

        Set activeItems = new HashSet();
        int[] itemIds = new int[value.length];
        int[] tiers = new int[value.length];
        int[][] runeTables = (dataSource != null) ? dataSource.getSkillRows() : null;

        for (int i = 0; i < value.length; i++) {
            SlotState slot = value[i];
            activeItems.add(slot.itemId);
            // Only the first appearance is stored, so an item keeps its age across updates.
            if (!lastSeen.containsKey(slot.itemId)) {
                lastSeen.put(slot.itemId, now);
            }
            itemIds[i] = slot.itemId;
            int code = ItemTables.lookupCode(slot.itemId, runeTables);
            // Items without any icon get tier -1 before ranking.
            if (hasIcon(slot.itemId)) {
                int icon = (dataSource != null) ? dataSource.getIconCode(code) : -1;
                tiers[i] = ItemTables.classifyItem(slot.itemId, runeTables, icon, slot.progress > 0);
            } else {
                tiers[i] = -1;
            }
        }

        // Drops ids missing from the new list, so an id that comes back later counts as new.
        lastSeen.keySet().retainAll(activeItems);
        slotIds = ItemTables.rankCodes(itemIds, tiers, lastSeen);
        slots = value;
        // An empty list also empties the hit areas at once.
        if (value.length == 0) {
            drawCount = 0;
        }
    }

    /**
     * Reads a little-endian unsigned 16-bit value.
     */
    private static int readShort(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8);
    }

    // Entries are 6 bytes from offset 10; the high bit of the id marks a percentage display
    static SlotState[] parseSlots(byte[] payload, int length) {
        if (length < 10) {
            return new SlotState[0];
        }
        // The count is one byte at offset 9, so there are at most 255 entries. For example, 3
        // entries need a length of at least 28; a shorter length yields an empty array.
        int count = payload[9] & 0xFF;
        if (length < 10 + 6 * count) {
            return new SlotState[0];
        }
        SlotState[] result = new SlotState[count];
        for (int i = 0; i < count; i++) {
            int off = 10 + i * 6;
            int idField = readShort(payload, off);
            result[i] = new SlotState(
                    idField & 0x7FFF,
                    readShort(payload, off + 2),
                    readShort(payload, off + 4),
                    (idField & 0x8000) != 0);
        }
        return result;
    }

    public int hitTest(float touchX, float touchY, long now) {
        // Hit areas from a frame more than 600 ms old are discarded.
        if (now - frameTime > 600) {
            drawCount = 0;
        }
        for (int i = 0; i < drawCount; i++) {
            // Also checks that the id is still in the current list, since setSlots may have
            // replaced the list after the frame.
            if (slotRects[i].contains(touchX, touchY) && containsSlot(slots, drawnIds[i])) {
                return drawnIds[i];
            }
        }
        return -1;
    }

    /**
     * Canvas counterpart of render() with the same cell layout and hit recording. A mercenary
     * portrait gets a black backdrop, and a pulsing icon fades to alpha 110 instead of getting an
     * overlay.
     */
    public void draw(Canvas canvas, HudRenderer r, int screenW, int screenH,
                     float scale, float left, float top, long now) {
        drawCount = 0;
        frameTime = now;
        if (r == null) {
            return;
        }

        for (int itemId : slotIds) {
            if (drawCount >= MAX_SHOWN) {
                break;
            }
            SlotState slot = findSlot(itemId);
            if (slot == null) {
                continue;
            }
            Bitmap icon = loadIcon(r, itemId);
            int[] c = ItemTables.cellPosition(drawCount);

            float x = left + c[0] * scale;
            float y = top + c[1] * scale;

            slotRect.set(x, y, left + (c[0] + ICON_CELL) * scale, top + (c[1] + ICON_CELL) * scale);
            slotRects[drawCount].set(slotRect);
            drawnIds[drawCount] = slot.itemId;
            drawCount++;

            boolean pulse = !slot.showPercent && slot.progress > 0 && slot.time <= 100 && ((now / PULSE_MS) % 2) == 0;
            SlotInfo info = findInfo(slot.itemId);
            boolean merc = r.getMercPortrait(slot.itemId) != null && info != null && info.isShrine();

            // A rounded backdrop is drawn only when hasBelt() is true; without it, only a portrait
            // gets a plain black rectangle.
            if (r.hasBelt()) {
                r.drawRoundedRect(canvas, slotRect, scale, merc ? 0xFF000000 : 0xD8080705);
            } else if (merc) {
                canvas.drawRect(slotRect, blackPaint);
            }

            float pad = ICON_PADDING * scale;
            // Builds a new RectF for each slot, with the icon inset by 3 scaled units.
            RectF target = new RectF(slotRect.left + pad, slotRect.top + pad, slotRect.right - pad, slotRect.bottom - pad);

            if (icon != null) {
                iconPaint.setAlpha(pulse ? 110 : 255);
                canvas.drawBitmap(icon, null, fitBitmap(icon, target), iconPaint);
            }

            if (slot.progress > 0) {
                float ratio = ItemTables.remainingRatio(slot.time, slot.progress);
                // Dims the top part of the icon area in proportion to the remaining ratio.
                canvas.drawRect(target.left, target.top, target.right,
                        target.top + target.height() * ratio, dimPaint);
                String caption = slot.showPercent
                        ? ItemTables.percentOf(slot.time, slot.progress) + "%"
                        : formatTime(slot.time);
                // The caption sits 7 scaled units below the cell.
                r.drawText(canvas, caption, slotRect.centerX(), slotRect.bottom + 7 * scale, scale);
            }
        }

        if (tooltip != null && now < tooltipUntil) {
            float width = r.measureLargeText(tooltip) * scale + 28 * scale;
            float height = 26 * scale;
            // The tooltip centre is the middle of the screen width at 28% of its height, mapped
            // through left, top and scale like the cells.
            float cx = left + screenW / 2f * scale;
            float cy = top + screenH * 0.28f * scale;
            slotRect.set(cx - width / 2f, cy - height / 2f, cx + width / 2f, cy + height / 2f);
            if (r.hasBelt()) {
                r.drawRoundedRect(canvas, slotRect, scale, 0xD8080705);
            }
            r.drawTextBold(canvas, tooltip, cx, cy, scale);
        }
    }

    /**
     * Stays active while any slot exists or a tooltip is still showing.
     */
    public boolean isActive(long now) {
        return slots.length > 0 || now < tooltipUntil;
    }
}
