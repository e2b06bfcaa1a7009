package com.caltania.diablo2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import com.caltania.R;
import com.caltania.diablo2.SkillGrid.Snapshot;
import com.caltania.diablo2.PanelRenderer2.PanelState;

import app.archive.DebugLog;

import java.util.Locale;

final class MaterialsPanel {
	interface Host {
		void showMessage(String text);
		void setCursorText(String text);
		void refresh();
		void postDelayed(Runnable action, long delay);
		void removeCallbacks(Runnable action);
		void sendCraft(int slot, int recipe, int charges);
		boolean isReady();
		boolean isBusy();
		void requestOpen();
		void useItem(int key);
		String getItemName(int key);
		boolean hasItemOnCursor();
		String getString(int id, Object... args);
	}

	private final Host host;
	private final SkillGrid.ActionLog orders = new SkillGrid.ActionLog();
	private boolean confirming;
	private int activeTab = 0;
	private int selectedIndex = -1;
	private int hoveredIndex = -1;
	private int pendingItem = -1;
	private boolean requested;
	private float scale;
	private float originX;
	private float originY;
	private float offsetX;
	private float offsetY;
	private int width;
	private Snapshot grid;
	private boolean visible;
	private int hitIndex = -1;
	private boolean moved;
	private boolean overCraft;
	private boolean overEmpty;
	private boolean pressed;
	private boolean pendingSelect;
	private final Paint fillPaint = new Paint();
	private final Paint strokePaint = new Paint();
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint dimPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF cellRect = new RectF();
	private final RectF bitmapRect = new RectF();
	/**
	 * Kept as one instance so removeCallbacks matches the exact Runnable that postDelayed queued.
	 */
	private final Runnable delayedSelect = () -> selectHovered();
	private long hoverStartTime = -1;
	private final PanelState tooltipData = new PanelState();

	MaterialsPanel(Host host) {
		this.host = host;
		strokePaint.setStyle(Paint.Style.STROKE);
		ColorMatrix gray = new ColorMatrix();
		gray.setSaturation(0f);
		// Dimmed state: fully desaturated at alpha 150.
		dimPaint.setColorFilter(new ColorMatrixColorFilter(gray));
		dimPaint.setAlpha(150);
	}

	/**
	 * selectedIndex is kept, so the selection survives closing and reopening.
	 */
	private void resetSelection() {
		confirming = false;
		hoveredIndex = -1;
		orders.clearQueue();
	}

	private boolean inPanel(float x, float y) {
		float gx = (x - originX) / scale;
		float gy = (y - originY) / scale;
		float pw = 400, ph = 600;
		// The 400x600 region is anchored offsetX from the right edge, unlike toGridX, which shifts
		// by offsetX from the left.
		float px0 = width - offsetX - pw;
		return gx >= px0 && gx < px0 + pw && gy >= offsetY && gy < offsetY + ph;
	}

	/**
	 * Inverse of setCellRect: screen to panel units.
	 */
	private float toGridX(float x) { return (x - originX) / scale - offsetX; }

	private float toGridY(float y) { return (y - originY) / scale - offsetY; }

	private void selectHovered() {
		if (hitIndex >= 0 && !moved) {
			pendingSelect = true;
			hoveredIndex = hitIndex;
			selectedIndex = hitIndex;
			host.refresh();
		}
	}

	private void sendOrder(int slot, int recipe, int charges) {
		// A nonzero result means the order was refused; that code picks the message.
		int blocked = orders.pushOrBlock(slot, recipe, charges, host.hasItemOnCursor());
		if (blocked != 0) {
			DebugLog.log("materials: order " + slot + " arg " + recipe + " not sent: an item on the cursor");
			host.showMessage(describeError(blocked));
		}
	}

	static boolean hasFreshOrder(Snapshot snap, boolean visible, long nowMs) {
		return visible && snap != null && nowMs - snap.timestamp < FRESH_MS && snap.hasFlag4();
	}

	private String describeError(int code) {
		switch (code) {
			case 1: return host.getString(R.string.проблема_Позолоти_не_хватает);
			case 2: return host.getString(R.string.проблема_Формуле_нужен_заполненный_сокет);
			case 6: return host.getString(R.string.проблема_Дополни_предмет_петтингом);
			case 7: return host.getString(R.string.проблема_Формулы_нужен_свободный_сокет);
			case 12: return host.getString(R.string.проблема_На_курсоре_вещь);
			case 9: return host.getString(R.string.проблема_Проект_исчерпан);
			case 3: return host.getString(R.string.проблема_Формулы_так_не_прокачать);
			case 5: return host.getString(R.string.проблема_Неулучшаемое);
			case 10: return host.getString(R.string.проблема_Нужно_больше_уровней);
			case 11: return host.getString(R.string.проблема_Нужен_предварительный_уровень);
			case 4: return host.getString(R.string.проблема_Нет_сокета);
			// Also used for 0, 8 and any unlisted code.
			default: return host.getString(R.string.проблема_Распределите_очки);
		}
	}

	private void setCellRect(float x, float y, float width, float height) {
		float cellX = originX + (offsetX + x) * scale;
		float cellY = originY + (offsetY + y) * scale;
		cellRect.set(cellX, cellY, cellX + width * scale, cellY + height * scale);
	}

	private static final long FRESH_MS = 3000;

	// Layout positions and sizes in panel units
	private static final float OK_X = 313, OK_Y = 447, OK_W = 32, OK_H = 32;
	private static final float TOOLTIP_X = 92, TOOLTIP_Y = 70, TOOLTIP_W = 298, TOOLTIP_H = 364;
	private static final float TAB_X = 130, TAB_Y = 100, TAB_W = 108, TAB_H = 24, TAB_GAP = 6;
	private static final int GRID_ROWS = 6, GRID_COLS = 6;
	private static final float GRID_X = 154, GRID_Y = 142, GRID_CELL = 30;
	private static final float INFO_Y = 336;
	private static final float OKBTN_X = 177, OKBTN_Y = 383, OKBTN_W = 128, OKBTN_H = 35;

	// Hit-test codes for the tab and craft buttons
	private static final int HIT_TAB_LEFT = -3, HIT_TAB_RIGHT = -4, HIT_OK = -5;

	static boolean isActive(Snapshot snap, boolean shown, boolean focused, long nowMs) {
		return focused && shown && snap != null && nowMs - snap.timestamp < FRESH_MS && snap.isReady();
	}

	void onAbort(boolean dropPending) {
		// Clearing requested lets the next update call requestOpen again. Only with dropPending
		// false are queued orders dropped and an error shown.
		requested = false;
		if (!dropPending) {
			orders.reset();
			host.showMessage(host.getString(R.string.проблема_Не_удалось_открыть_формулы));
		}
	}

	boolean isOverSlot(float screenX, float screenY, boolean focused, long nowMs) {
		if (scale <= 0 || !isActive(grid, visible, focused, nowMs)) {
			return false;
		}
		float gx = toGridX(screenX);
		float gy = toGridY(screenY);
		// Grid cells count as a target only while confirming.
		return SkillGrid.isOnActionButton(gx, gy) || (confirming && SkillGrid.isInsidePanel(gx, gy));
	}

	void onPress(float screenX, float screenY) {
		float gx = toGridX(screenX), gy = toGridY(screenY);
		// The assignment is the point: overCraft records where the press began, and onRelease
		// reads it, so it stays set until release.
		if (overCraft = SkillGrid.isOnActionButton(gx, gy)) {
			pressed = true;
			overEmpty = false;
			moved = false;
			pendingSelect = false;
			hitIndex = -1;
			return;
		}
		// Same pattern: overEmpty marks a press outside the grid, which onRelease turns into a
		// selection reset.
		if (overEmpty = !SkillGrid.isInsidePanel(gx, gy)) {
			pressed = true;
			hitIndex = -1;
			moved = false;
			pendingSelect = false;
			return;
		}
		pressed = true;
		hitIndex = SkillGrid.hitTest(activeTab, gx, gy);
		moved = false;
		pendingSelect = false;
		if (hitIndex >= 0 && grid != null && grid.points[hitIndex] > 0) {
			// If the hover popup is open and the press lands on one of its slots, no long-press is
			// scheduled, so release can pick that slot.
			if (hoveredIndex >= 0 && SkillGrid.cellButtonAt(hoveredIndex, grid.points[hoveredIndex], gx, gy) >= 0) {
				return;
			}
			// A 400 ms hold selects the cell, unless onMove leaves the cell first or onRelease
			// comes earlier.
			host.postDelayed(delayedSelect, 400);
		}
	}

	void draw(Canvas canvas, HudRenderer hud, boolean focused, long nowMs) {
		Snapshot snap = grid;
		if (hud == null || scale <= 0 || !isActive(snap, visible, focused, nowMs)) {
			return;
		}
		// Grayed when flag 8 is set or flag 1 is clear; onRelease refuses to toggle under the same
		// test.
		boolean dim = snap.hasFlag8() || !snap.hasFlag1();

		setCellRect(OK_X, OK_Y, OK_W, OK_H);
		if (!hud.drawOptionalBitmap(canvas, confirming || overCraft, cellRect, dim ? dimPaint : null)) {
			fillPaint.setColor(Color.argb(220, 20, 18, 16));
			canvas.drawRect(cellRect, fillPaint);
		}
		if (confirming) {
			// Outline sits 2 units outside the 32x32 button, with a stroke 2 units wide at any
			// scale.
			setCellRect(OK_X - 2, OK_Y - 2, OK_W + 4, OK_H + 4);
			strokePaint.setStrokeWidth(2f * scale);
			strokePaint.setColor(Color.rgb(220, 190, 110));
			canvas.drawRect(cellRect, strokePaint);
		}

		// Tabs, grid, info line and popup are drawn only while confirming.
		if (!confirming) {
			return;
		}

		setCellRect(TOOLTIP_X, TOOLTIP_Y, TOOLTIP_W, TOOLTIP_H);
		fillPaint.setColor(Color.rgb(9, 8, 7));
		canvas.drawRect(cellRect, fillPaint);

		String mainLabel = selectedIndex >= 0 ? SkillGrid.localizedSkillName(selectedIndex,
				hud.translate(SkillGrid.skillName(selectedIndex))) : null;
		float labelY = originY + (offsetY + TOOLTIP_Y + 12) * scale;
		if (mainLabel == null) {
			hud.drawTextBold(canvas, host.getString(R.string.формулы_заголовок).toUpperCase(Locale.ROOT), cellRect.centerX(), labelY, scale);
		} else if (hud.measureLargeText(mainLabel) <= 282) {
			hud.drawTextBold(canvas, mainLabel, cellRect.centerX(), labelY, scale);
		} else {
			hud.drawText(canvas, SkillGrid.truncateToWidth(mainLabel, hud::measureSmallText, 282), cellRect.centerX(), labelY, scale);
		}
		for (int i = 0; i < 2; i++) {
			boolean active = i == activeTab;
			setCellRect(TAB_X + i * (TAB_W + TAB_GAP), TAB_Y, TAB_W, TAB_H);
			int fill = active ? Color.argb(240, 46, 38, 22) : Color.argb(220, 16, 15, 14);
			if (hud.hasBelt()) {
				hud.drawCachedRect(canvas, cellRect, scale, fill, active ? 255 : 150);
			} else {
				fillPaint.setColor(fill);
				canvas.drawRect(cellRect, fillPaint);
			}
			hud.drawTextAlpha(canvas, host.getString((i == 0) ? R.string.формулы_вкладка_нападения : R.string.формулы_вкладка_защиты).toUpperCase(Locale.ROOT), cellRect.centerX(), cellRect.centerY(), scale, active ? 255 : 130);
		}

		for (int r = 0; r < GRID_ROWS; r++) {
			for (int c = 0; c < GRID_COLS; c++) {
				int idx = SkillGrid.mapCellIndex(activeTab, c, r);
				if (idx < 0) {
					continue;
				}
				// A 1-unit inset leaves a 28x28 square in each 30-unit cell, so neighbours show a
				// gap.
				setCellRect(GRID_X + c * GRID_CELL + 1, GRID_Y + r * GRID_CELL + 1, GRID_CELL - 2, GRID_CELL - 2);
				fillPaint.setColor(Color.argb(255, 22, 22, 30));
				canvas.drawRect(cellRect, fillPaint);
				strokePaint.setStrokeWidth(Math.max(1f, scale));
				strokePaint.setColor(idx == selectedIndex ? Color.rgb(220, 190, 110) : Color.rgb(52, 52, 64));
				canvas.drawRect(cellRect, strokePaint);
				int points = snap.points[idx];
				Bitmap iconBitmap = hud.getItemIcon(idx);
				if (iconBitmap != null) {
					float maxIcon = scale * 24f;
					// The icon keeps its scaled size up to a 24-unit cap. A 32 px bitmap at scale
					// 2 gives min(64, 48) = 48.
					float w = Math.min(iconBitmap.getWidth() * scale, maxIcon), h = Math.min(iconBitmap.getHeight() * scale, maxIcon);
					// Raised 2 units to leave room for the points label at the bottom.
					float cx = cellRect.centerX(), cy = cellRect.centerY() - 2 * scale;
					bitmapRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
					bitmapPaint.setAlpha(points > 0 ? 255 : 80);
					canvas.drawBitmap(iconBitmap, null, bitmapRect, bitmapPaint);
					// bitmapPaint is shared across cells, so alpha is restored after each draw.
					bitmapPaint.setAlpha(255);
				} else {
					hud.drawTextAlpha(canvas, SkillGrid.skillName(idx), cellRect.centerX(), cellRect.centerY(), scale, points > 0 ? 255 : 90);
				}
				String pointsLabel = Integer.toString(points);
				hud.drawTextTinted(canvas, pointsLabel, cellRect.right - (3 + hud.measureSmallText(pointsLabel) / 2f) * scale, cellRect.bottom - 7 * scale, scale, points > 0 ? 255 : 110, points > 0 ? 0xFFFFFF : 0x808080);
			}
		}
		String selectedLabel = selectedIndex >= 0
				? host.getString(R.string.формулы_очки_и_уровень, snap.points[selectedIndex], snap.counts[selectedIndex])
				: host.getString(R.string.формулы_выберите_формулу);
		selectedLabel = SkillGrid.truncateToWidth(selectedLabel, hud::measureSmallText, 282);
		// TOOLTIP_X + 149 = 241, the centre of the tooltip (92 + 298 / 2).
		hud.drawTextTinted(canvas, selectedLabel, originX + (offsetX + TOOLTIP_X + 149) * scale, originY + (offsetY + INFO_Y) * scale, scale, 255, 0xC0C0C0);
		setCellRect(OKBTN_X, OKBTN_Y, OKBTN_W, OKBTN_H);
		String okLabel = host.getString(R.string.формулы_скрафтить);
		// -5 is HIT_OK.
		if (!hud.drawOptionalText(canvas, okLabel, pressed && hitIndex == -5, cellRect)) {
			if (hud.hasBelt()) {
				hud.drawRoundedRect(canvas, cellRect, scale, Color.argb(240, 40, 34, 22));
			}
			hud.drawText(canvas, okLabel.toUpperCase(Locale.ROOT), cellRect.centerX(), cellRect.centerY(), scale);
		}

		if (hoveredIndex >= 0) {
			int[] pos = SkillGrid.cellPosition(hoveredIndex);
			// 114 units wide holds three 38-unit columns, centred at 19, 57 and 95.
			setCellRect(pos[0], pos[1], 114, 28);
			if (hud.hasBelt()) {
				hud.drawRoundedRect(canvas, cellRect, scale, Color.argb(250, 10, 10, 10));
			} else {
				fillPaint.setColor(Color.argb(250, 10, 10, 10));
				canvas.drawRect(cellRect, fillPaint);
			}
			String[] bonuses = {"1", "3", host.getString(R.string.формулы_с_высотой).toUpperCase(Locale.ROOT)};
			for (int i = 0; i < 3; i++) {
				float bx = originX + (offsetX + pos[0] + (i + 0.5f) * 38) * scale;
				float by = originY + (offsetY + pos[1] + 14) * scale;
				// The middle "3" is grayed while the hovered formula has fewer than 3 points.
				if (i == 1 && snap.points[hoveredIndex] < 3) {
					hud.drawTextBoldTinted(canvas, bonuses[i], bx, by, scale, 0x606060);
				} else {
					hud.drawTextBold(canvas, bonuses[i], bx, by, scale);
				}
			}
		}
	}

	RectF getActionRect(boolean focused, long nowMs) {
		if (scale <= 0 || !isActive(grid, visible, focused, nowMs)) {
			return null;
		}
		// The OK button (313, 447, 32x32) grown by 1 unit on each side.
		float left = originX + (offsetX + 312) * scale;
		float top = originY + (offsetY + 446) * scale;
		return new RectF(left, top, left + 34 * scale, top + 34 * scale);
	}

	PacketBuilder buildTooltip(HudRenderer hud, boolean focused, long nowMs) {
		GameAssets catalog = hud != null ? hud.getCatalog() : null;
		if (catalog == null) {
			return null;
		}
		PacketBuilder out = new PacketBuilder();
		Snapshot snap = grid;
		boolean active = isActive(snap, visible, focused, nowMs);
		// Hover start is passed on only while a fresh order flag is present, otherwise -1.
		long since = hasFreshOrder(snap, visible, nowMs) ? hoverStartTime : -1;
		// An empty builder means nothing to show; null is returned only when there is no catalog.
		if (scale <= 0 || !(active || since >= 0)) {
			return out;
		}

		PanelState s = tooltipData;
		s.isVisible = active;
		s.goldAmount = since;
		s.ownerName = host.getString(R.string.предмет_тип_формулы);
		s.showDetails = confirming;
		s.isHighlighted = overCraft;
		s.isCompact = pressed;
		s.isMarked = snap.hasFlag8() || !snap.hasFlag1();
		s.selectedTab = activeTab;
		s.selectedIndex = selectedIndex;
		s.hoverIndex = hoveredIndex;
		s.kindCode = hitIndex;
		s.originX = Math.round(offsetX);
		s.originY = Math.round(offsetY);
		s.primaryText = host.getString(R.string.формулы_заголовок);
		s.leftLabel = host.getString(R.string.формулы_вкладка_нападения);
		s.rightLabel = host.getString(R.string.формулы_вкладка_защиты);
		s.titleText = selectedIndex >= 0
				? host.getString(R.string.формулы_очки_и_уровень, snap.points[selectedIndex], snap.counts[selectedIndex])
				: host.getString(R.string.формулы_выберите_формулу);
		s.footerText = host.getString(R.string.формулы_скрафтить);
		s.subtitle = host.getString(R.string.формулы_с_высотой);
		s.description = (selectedIndex >= 0 && hoveredIndex < 0) ? host.getItemName(selectedIndex) : null;
		PanelRenderer2.drawItemPanel(out, catalog, snap, s);
		return out;
	}

	void setGrid(Snapshot grid, float[] meta, int width, int bottom, long nowMs) {
		this.grid = grid;
		// meta holds scale, originX and originY in that order.
		scale = meta[0];
		originX = meta[1];
		originY = meta[2];
		this.width = width;
		// Needs a positive, finite scale. Offsets update only while visible, so a hidden panel
		// keeps the last ones.
		boolean visible = SkillGrid.canShowPanel(grid, width, bottom, nowMs) && scale > 0 && !Float.isInfinite(scale);
		this.visible = visible;
		if (visible) {
			offsetX = grid.originX;
			offsetY = grid.originY;
		}
	}

	void onMove(float screenX, float screenY) {
		// Once the long-press has fired (pendingSelect), movement no longer cancels anything.
		if (hitIndex >= 0 && !pendingSelect) {
			if (SkillGrid.hitTest(activeTab, toGridX(screenX), toGridY(screenY)) == hitIndex) {
				return;
			}
			moved = true;
			host.removeCallbacks(delayedSelect);
		}
	}

	boolean hasOutput(Snapshot snap) {
		return SkillGrid.soundKindFor(snap) != 0;
	}

	String getHoverMessage(long nowMs) {
		int kind = SkillGrid.recentSoundKind(grid, nowMs);
		return kind != 0 ? describeError(kind) : null;
	}

	void setHoverStart(long nowMs) { hoverStartTime = nowMs; }


	boolean isOverTarget(float screenX, float screenY, boolean focused, boolean hasSlot, long nowMs) {
		Snapshot snap = grid;
		if (scale <= 0 || !isActive(snap, visible, focused, nowMs)) {
			return false;
		}
		float gx = toGridX(screenX), gy = toGridY(screenY);
		if (SkillGrid.isOnActionButton(gx, gy)) {
			return true;
		}
		if (!confirming) {
			return false;
		}
		if (SkillGrid.isInsidePanel(gx, gy)) {
			return true;
		}
		// While confirming, a point outside the panel counts when the caller has no slot there.
		return !hasSlot && !inPanel(screenX, screenY);
	}

	void onRelease(float screenX, float screenY, boolean cancelled) {
		// Cancel first, so the long-press cannot fire after the finger is up.
		host.removeCallbacks(delayedSelect);
		pressed = false;
		Snapshot snap = grid;
		float gx = toGridX(screenX), gy = toGridY(screenY);
		// Read before clearing, so every early return below leaves overCraft false.
		boolean pressedOk = overCraft;
		overCraft = false;
		if (cancelled || snap == null) {
			return;
		}
		if (pressedOk) {
			// The craft button needs both press and release on it; sliding off aborts the tap.
			if (!SkillGrid.isOnActionButton(gx, gy)) {
				return;
			}
			// Same test as the dim flag in draw: the button shows a message instead of toggling
			// confirming.
			if (snap.hasFlag8() || !snap.hasFlag1()) {
				host.showMessage(describeError(SkillGrid.classToLevelCap(snap.subCount)));
				return;
			}
			if (confirming) {
				resetSelection();
			} else {
				confirming = true;
			}
			return;
		}
		if (overEmpty) {
			resetSelection();
			return;
		}
		if (hoveredIndex >= 0) {
			int hit = SkillGrid.cellButtonAt(hoveredIndex, snap.points[hoveredIndex], gx, gy);
			if (hit >= 0) {
				sendOrder(2, hoveredIndex, SkillGrid.mapMode(hit));
				hoveredIndex = -1;
				return;
			}
			// This release ends the long-press that opened the popup, so the popup stays open.
			if (pendingSelect) {
				return;
			}
			hoveredIndex = -1;
			return;
		}
		if (selectedIndex >= 0 && SkillGrid.isOnInfoLine(gx, gy) && SkillGrid.isOnInfoLine(toGridX(screenX), toGridY(screenY)) && host.getItemName(selectedIndex) != null) {
			host.useItem(selectedIndex);
			return;
		}
		int hit2 = SkillGrid.hitTest(activeTab, gx, gy);
		// A tap only counts if release hits the same target as the press and nothing moved.
		if (hit2 != hitIndex || moved) {
			return;
		}
		// Hit codes below -1 are the tab and craft buttons; -1 matches no branch and does nothing.
		if (hit2 == HIT_TAB_LEFT || hit2 == HIT_TAB_RIGHT) {
			activeTab = (hit2 == HIT_TAB_LEFT) ? 0 : 1;
		} else if (hit2 == HIT_OK) {
			int total = 0;
			for (int dec : snap.counts) {
				total += dec;
			}
			if (total == 0) {
				host.showMessage(host.getString(R.string.проблема_Нет_превращаемых_формул));
			} else {
				sendOrder(3, 0, 0);
			}
		} else if (hit2 >= 0) {
			selectedIndex = hit2;
			// Selecting always happens; an order with charge 1 is sent only if the formula has
			// points.
			if (snap.points[hit2] > 0) {
				sendOrder(2, hit2, 1);
			}
		}
	}

	void update(Snapshot snap, boolean focused, long nowMs) {
		boolean shown = isActive(snap, visible, focused, nowMs);
		if (!shown) {
			// The queue is dropped whenever the panel is not active.
			orders.reset();
		}
		if (confirming && (!shown || !snap.hasFlag1() || snap.hasFlag8())) {
			resetSelection();
		}
		int[] result = orders.poll(snap, nowMs);
		if (result != null && snap != null) {
			int message = SkillGrid.sfxVolumeFor(result[0], result[1], snap.subCount);
			if (message != 0) {
				host.showMessage(describeError(message));
			} else if (result[1] == 1 && pendingItem >= 0) {
				host.setCursorText(SkillGrid.soundPathFor(pendingItem));
			}
			// Cleared after any polled result, so a stale target never labels a later order.
			pendingItem = -1;
		}
		if (orders.clearIfFlagged(host.hasItemOnCursor())) {
			DebugLog.log("materials: waiting orders dropped: an item on the cursor");
			host.showMessage(describeError(12));
		}
		if (!orders.hasQueue()) {
			return;
		}
		if (!host.isReady()) {
			// requestOpen runs once per request. While requested stays set, startNext is told it
			// may not start.
			if (!requested) {
				requested = true;
				host.requestOpen();
			}
			return;
		}
		int[] started = orders.startNext(snap, nowMs, !requested && !host.isBusy());
		if (started != null) {
			// The target is remembered so a later result can put its name on the cursor.
			pendingItem = SkillGrid.pickTarget(started[0], started[1], snap);
			host.sendCraft(started[0], started[1], started[2]);
		}
	}

	boolean isInteractive(boolean focused, long nowMs) {
		return confirming && isActive(grid, visible, focused, nowMs);
	}
}
