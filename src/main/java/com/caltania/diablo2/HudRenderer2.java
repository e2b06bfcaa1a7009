/*
 * Draws a heads-up overlay of short metric texts: a two-by-two grid of four ids and a single row
 * of ids, plus a framed title slot and up to two log/action lines. loadSettings fills the enable
 * flags, slot ids and per-id highlight flags from LaunchSettings, and the setters push in live
 * data (sensor triple, DPS array, thread and pending counts, log folder). draw paints straight
 * onto a Canvas, mapping native-unit rectangles by a scale and offset, while buildScene fills a
 * reusable PanelState for PanelRenderer instead. Both paths get text from getMetricText, which
 * refreshes the FPS and battery values lazily and throttles them by time.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.BatteryManager;

import com.caltania.R;

import java.io.File;
import java.util.Calendar;

public final class HudRenderer2 {
	final private Context context;
	private final int[] topRowIds = HudLayout.FIRST_TIERS.clone();
	private final int[] bottomRowIds = HudLayout.SECOND_TIERS.clone();
	private final boolean[] activeFlags = new boolean[8];
	private boolean statsEnabled;
	private boolean graphEnabled;
	private boolean detailsEnabled;
	private boolean sensorEnabled;
	private boolean extraEnabled;
	private int batteryPercent = -1;
	private int fps = -1;
	private final Paint paint = new Paint();
	private long batteryPollTime = Long.MIN_VALUE;
	private long fpsSampleTime = Long.MIN_VALUE;
	private int lastFrameCount;
	private long logTime;
	private long logPollTime = Long.MIN_VALUE;
	private String logName;
	private final RectF topRect = new RectF();
	private final RectF bottomRect = new RectF();
	private final PanelRenderer.PanelState sceneData = new PanelRenderer.PanelState();
	private long[] sensorValues;
	private long sensorHoldTime;
	private int[] dpsData;
	private int threadCount;
	private int pendingCount;
	private File logFile;

	/**
	 * Formats whole elapsed units, truncating: 125000 ms gives 125 s, which is at least 60, so "2
	 * min"; 7200000 ms gives "2 h". Negative input becomes "0 s".
	 */
	static String formatDuration(long ms) {
		long seconds = Math.max(0, ms / 1000);
		if (seconds < 60) {
			return seconds + " s";
		}
		if (seconds < 3600) {
			return (seconds / 60) + " min";
		}
		return (seconds / 3600) + " h";
	}

	public HudRenderer2(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Matches "<logName>.d2s" ignoring case and returns the first match's modification time. It
	 * returns 0 when the name is null or empty, the folder can't be listed, or nothing matches;
	 * buildLogLines treats 0 as no log.
	 */
	static long lastLogModified(File folder, String logName) {
		if (logName == null || logName.isEmpty()) return 0;
		File[] files = folder.listFiles();
		if (files == null) return 0;
		for (File file : files) {
			if (file.getName().equalsIgnoreCase(logName + ".d2s")) {
				return file.lastModified();
			}
		}
		return 0;
	}

	/**
	 * The first call only records a baseline, so fps stays -1 until a later call at least 1 s on.
	 * Example: 90 frames over 1500 ms gives round(90000 / 1500) = 60.
	 */
	private void updateFps(long nowMs) {
		int frames = GameScreen.Renderer.framesShown;
		if (fpsSampleTime == Long.MIN_VALUE) {
			fpsSampleTime = nowMs;
			lastFrameCount = frames;
			return;
		}
		long elapsed = nowMs - fpsSampleTime;
		if (elapsed < 1000) return;
		fps = Math.round((frames - lastFrameCount) * 1000f / elapsed);
		fpsSampleTime = nowMs;
		lastFrameCount = frames;
	}

	private boolean usesNonEnglishLocale() {
		return !"en".equals(LocaleUtils.getLocaleTag(context));
	}

	/**
	 * Monotonic milliseconds from nanoTime; only differences are meaningful, so it serves
	 * throttling and hold timers, not clock display.
	 */
	static long nowMillis() {
		return System.nanoTime() / 1000000L;
	}

	/**
	 * Polls at most every 30 s. Registering a null receiver returns the sticky battery intent
	 * without keeping a receiver. Example: level 45 of scale 50 gives 90. A missing level, a scale
	 * of zero or less, or a RuntimeException leaves -1, shown as "-".
	 */
	private void updateBattery(long nowMs) {
		if (batteryPollTime != Long.MIN_VALUE && nowMs - batteryPollTime < 30000) return;
		batteryPollTime = nowMs;
		try {
			Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (battery == null) return;
			int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			batteryPercent = level >= 0 && scale > 0 ? Math.round(level * 100f / scale) : -1;
		} catch (RuntimeException ignored) {
			batteryPercent = -1;
		}
	}

	/**
	 * The array is left, top, right, bottom in native units; each edge is scaled, then shifted by
	 * the offset.
	 */
	private static void mapRect(RectF out, float[] rect, float scale, float offsetX, float offsetY) {
		out.set(rect[0] * scale + offsetX, rect[1] * scale + offsetY, rect[2] * scale + offsetX, rect[3] * scale + offsetY);
	}

	public void toggleDetails() {
		detailsEnabled = !detailsEnabled;
		LaunchSettings.setBoxOpen(context, detailsEnabled);
	}

	/**
	 * Bit 1 means the sensor bar is on, bit 2 the extra option, bit 4 the caller's dirty state.
	 * The result is 0 whenever the sensor bar is off, even if dirty.
	 */
	public int getFlags(boolean dirty) {
		if (!sensorEnabled) return 0;
		int flags = 1 | (extraEnabled ? 2 : 0);
		return flags | (dirty ? 4 : 0);
	}

	/**
	 * A negative progress fraction marks an invalid reading.
	 */
	public boolean hasSensorReading() {
		if (!sensorEnabled || sensorValues == null) return false;
		return HudLayout.progressFraction(sensorValues[0], sensorValues[1], sensorValues[2]) >= 0f;
	}

	public boolean isActive() {
		return statsEnabled || graphEnabled;
	}

	public void loadSettings() {
		statsEnabled = LaunchSettings.isInfoGrid(context);
		graphEnabled = LaunchSettings.isClockTop(context);
		detailsEnabled = LaunchSettings.isBoxOpen(context);
		sensorEnabled = LaunchSettings.isXpBar(context);
		extraEnabled = LaunchSettings.isXpLevel(context);
		// Only the first four grid slots and three row slots are read from settings; any further
		// entries keep the values cloned from HudLayout.
		for (int i = 0; i < 4; i++) {
			topRowIds[i] = HudLayout.pickLevel(LaunchSettings.getGridSlot(context, i), i);
		}
		for (int i = 0; i < 3; i++) {
			bottomRowIds[i] = HudLayout.pickTier(LaunchSettings.getBoxSlot(context, i), i);
		}
		for (int i = 0; i < 8; i++) {
			activeFlags[i] = LaunchSettings.isToggleOn(context, i);
		}
		// Clearing the timestamps makes the next FPS request take a fresh baseline and the next
		// battery request poll at once.
		fpsSampleTime = Long.MIN_VALUE;
		batteryPollTime = Long.MIN_VALUE;
	}

	/**
	 * Returns the row's native rectangle, sized the same way draw sizes it, or null when the row
	 * is off, hidden, or all its texts are empty.
	 */
	public float[] buildGraph(HudRenderer renderer, int cw, int ch, boolean hidden) {
		if (graphEnabled && detailsEnabled && renderer != null && !hidden) {
			int width = measureRowWidth(renderer, System.currentTimeMillis(), nowMillis());
			if (width > 0) {
				return HudLayout.rowRect(cw, ch, width, hasSensorReading());
			}
		}
		return null;
	}

	public boolean isGraphEnabled() {
		return graphEnabled;
	}

	public boolean isDetailsEnabled() {
		return detailsEnabled;
	}

	// Text widths plus 8 units between entries and 10 units of padding.
	int measureRowWidth(HudRenderer renderer, long nowMs, long wallTime) {
		// Example: texts of width 30, 40 and 20 give 30 + 8 + 40 + 8 + 20 + 10 = 116; an empty
		// text adds neither width nor gap.
		int width = 0;
		int seen = 0;
		for (int id : bottomRowIds) {
			String text = getMetricText(id, nowMs, wallTime);
			if (text.isEmpty()) continue;
			if (seen++ > 0) width += 8;
			width += renderer.measureSmallText(text);
		}
		return seen == 0 ? 0 : width + 10;
	}

	public void draw(Canvas canvas, HudRenderer renderer, int cw, int ch, float dst, float left, float top, boolean shown, boolean skillWindowOpen, boolean dirty) {
		// Width and height must be positive; a zero-sized surface draws nothing.
		if (renderer == null || cw <= 0 || ch <= 0) return;
		long nowMs = System.currentTimeMillis();
		long wallTime = nowMillis();
		// -1 stands for no reading, so showSensor is false when sensorValues is null.
		float sensorFrac = sensorValues != null ? HudLayout.progressFraction(sensorValues[0], sensorValues[1], sensorValues[2]) : -1f;
		boolean showSensor = sensorEnabled && sensorFrac >= 0f;
		boolean rings = renderer.hasRunes();
		if (statsEnabled && shown) {
			float[] topNative = HudLayout.bottomRect(cw, ch);
			mapRect(topRect, topNative, dst, left, top);
			if (rings) {
				float midScreen = cw / 2f;
				// A thin strip ending just left of the screen's horizontal center, 6 units tall
				// near the bottom edge.
				float[] spellNative = {midScreen - 146f, ch - 45f, midScreen - 23f + 1f, ch - 39f};
				mapRect(bottomRect, spellNative, dst, left, top);
				renderer.drawSpellStrip(canvas, bottomRect, dst);
				// The strip is drawn before the oval, so the oval overlaps it.
				renderer.drawCachedOval(canvas, topRect, dst);
			} else {
				paint.setColor(Color.BLACK);
				canvas.drawRect(topRect, paint);
				if (renderer.hasBelt()) {
					renderer.drawRoundedRect(canvas, topRect, dst, 0xD8080705);
				}
			}
			float padding = 4f * dst;
			float cellW = (topRect.width() - padding * 2f) / 2f;
			float cellH = (topRect.height() - padding * 2f) / 2f;
			for (int i = 0; i < 4; i++) {
				String text = getDisplayText(topRowIds[i], nowMs, wallTime);
				if (text.isEmpty()) continue;
				int col = i % 2;
				int row = i / 2;
				float cx = topRect.left + padding + col * cellW + cellW / 2f;
				float cy = topRect.top + padding + row * cellH + cellH / 2f;
				// The cell width is converted back to native units, less 4 units of margin, to
				// compare with measureSmallText.
				float maxWidth = cellW / dst - 4.0f;
				float textWidth = renderer.measureSmallText(text);
				// Overlong text shrinks but never below 0.6 of normal: maxWidth 50 against
				// textWidth 100 gives a ratio of 0.5, clamped to 0.6, then multiplied by dst.
				float gridScale = textWidth > maxWidth ? Math.max(0.6f, maxWidth / textWidth) * dst : dst;
				// Ids with their toggle on are drawn white; the others use the muted gold tint.
				renderer.drawTextTinted(canvas, text, cx, cy, gridScale, 255, activeFlags[topRowIds[i]] ? 0xFFFFFF : 0xC8B074);
			}
		}
		if (graphEnabled && detailsEnabled && shown && !skillWindowOpen) {
			int rowWidth = measureRowWidth(renderer, nowMs, wallTime);
			if (rowWidth > 0) {
				float[] graphNative = HudLayout.rowRect(cw, ch, rowWidth, showSensor);
				// topRect is reused here; the grid has already been drawn from it, so overwriting
				// it is harmless.
				mapRect(topRect, graphNative, dst, left, top);
				if (rings) {
					renderer.drawSkillStrip(canvas, topRect, dst);
				} else {
					paint.setColor(Color.BLACK);
					canvas.drawRect(topRect, paint);
					if (renderer.hasBelt()) {
						renderer.drawRoundedRect(canvas, topRect, dst, 0xD8080705);
					}
				}
				// The 5-unit left inset is half of the 10 units of padding that measureRowWidth
				// adds.
				float drawX = topRect.left + 5f * dst;
				for (int i = 0; i < bottomRowIds.length; i++) {
					String text = getMetricText(bottomRowIds[i], nowMs, wallTime);
					if (text.isEmpty()) continue;
					float w = dst * renderer.measureSmallText(text);
					// drawTextTinted is given the text's center, so x is half a width past the
					// running left edge.
					float x = drawX + w / 2f;
					renderer.drawTextTinted(canvas, text, x, topRect.centerY(), dst, 255, activeFlags[bottomRowIds[i]] ? 0xFFFFFF : 0xC8B074);
					drawX += w + dst * 8f;
				}
			}
		}
		// The title frame is drawn whenever the row feature is on; detailsEnabled only selects its
		// open or closed look.
		if (graphEnabled && shown) {
			float[] titleNative = HudLayout.topRect(cw, ch);
			mapRect(bottomRect, titleNative, dst, left, top);
			renderer.drawSlotFrame(canvas, detailsEnabled, false, bottomRect);
		}
	}

	/**
	 * Ids 1 to 7 map to metrics; any other id returns "", which every caller skips. Asking for ids
	 * 1 or 2 also refreshes the FPS or battery value as a side effect.
	 */
	String getMetricText(int id, long nowMs, long wallTime) {
		switch (id) {
			case 1:
				updateFps(wallTime);
				return fps >= 0 ? fps + " FPS" : "- FPS";
			case 2:
				updateBattery(wallTime);
				return batteryPercent >= 0 ? LocaleUtils.getString(context, R.string.hud2_battery, batteryPercent) : "-";
			case 3:
				return pendingCount > 0 ? LocaleUtils.getString(context, R.string.hud2_pending, pendingCount) : "-";
			case 4:
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(nowMs);
				return HudLayout.formatClock(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			case 5:
				return threadCount > 0 ? LocaleUtils.getString(context, R.string.hud2_threads, threadCount) : "-";
			case 6:
				if (dpsData != null && dpsData[0] >= 0) {
					// A fourth element, when present, supplies the maximum; otherwise -1 is
					// passed.
					int max = dpsData.length > 3 ? dpsData[3] : -1;
					return HudLayout.formatDpsPair(dpsData[0], max, usesNonEnglishLocale());
				}
				return "- DPS";
			case 7:
				return dpsData != null ? LocaleUtils.getString(context, R.string.hud2_dps_mana, HudLayout.formatCount(dpsData[1], usesNonEnglishLocale())) : "-";
			default:
				return "";
		}
	}

	/**
	 * Id 6 in the grid uses the range format; every other id, and id 6 without valid data, falls
	 * back to the row text.
	 */
	String getDisplayText(int id, long nowMs, long wallTime) {
		if (id == 6 && dpsData != null && dpsData[0] >= 0) {
			int max = dpsData.length > 3 ? dpsData[3] : -1;
			return HudLayout.formatDpsRange(dpsData[0], max, usesNonEnglishLocale());
		}
		return getMetricText(id, nowMs, wallTime);
	}

	public boolean isStatsEnabled() {
		return statsEnabled;
	}

	PacketBuilder buildScene(PanelRenderer.PanelSkin skin, int cw, int ch, boolean shown, boolean skillWindowOpen) {
		PacketBuilder out = new PacketBuilder();
		// A fresh, empty builder is returned for a null skin or an empty surface, so callers never
		// get null.
		if (skin == null || cw <= 0 || ch <= 0) return out;
		long nowMs = System.currentTimeMillis();
		long wallTime = nowMillis();
		sceneData.enabled = statsEnabled && shown;
		sceneData.showTitle = graphEnabled && shown && !skillWindowOpen;
		sceneData.showItems = detailsEnabled;
		sceneData.showButton = graphEnabled && shown;
		sceneData.centered = sensorEnabled && sensorValues != null && HudLayout.progressFraction(sensorValues[0], sensorValues[1], sensorValues[2]) >= 0f;
		for (int i = 0; i < 4; i++) {
			sceneData.labels[i] = sceneData.enabled ? getDisplayText(topRowIds[i], nowMs, wallTime) : null;
			sceneData.labelEnabled[i] = activeFlags[topRowIds[i]];
		}
		// The item arrays are reallocated only when the row length changes; otherwise they are
		// reused from frame to frame.
		if (sceneData.items.length != bottomRowIds.length) {
			sceneData.items = new String[bottomRowIds.length];
			sceneData.itemEnabled = new boolean[bottomRowIds.length];
		}
		for (int i = 0; i < bottomRowIds.length; i++) {
			// Row items are null unless both the title and details are shown, so the panel draws
			// no entries.
			sceneData.items[i] = sceneData.showTitle && detailsEnabled ? getMetricText(bottomRowIds[i], nowMs, wallTime) : null;
			sceneData.itemEnabled[i] = activeFlags[bottomRowIds[i]];
		}
		PanelRenderer.drawPanel(out, skin, cw, ch, sceneData);
		return out;
	}

	String[] buildLogLines(long nowMs, long wallTime, boolean hasBuild, String buildName) {
		String logLine = null;
		if (!hasBuild) {
			logLine = LocaleUtils.getString(context, R.string.hud2_no_log);
		} else {
			// A change of build name, including to or from null, forces a re-read of the log's
			// modification time.
			boolean buildChanged = buildName != null ? !buildName.equals(logName) : logName != null;
			// The folder is re-scanned at most every 2 s, except on the first poll or a build
			// change; without a log folder the previous time is kept.
			if (logFile != null && (buildChanged || logPollTime == Long.MIN_VALUE || wallTime - logPollTime > 2000)) {
				logPollTime = wallTime;
				logName = buildName;
				logTime = lastLogModified(logFile, buildName);
			}
			// Wall-clock now minus the file's modification time: a save 125 s ago reads "2 min".
			logLine = logTime > 0 ? LocaleUtils.getString(context, R.string.hud2_log_played, formatDuration(nowMs - logTime)) : null;
		}
		String actionLine = pendingCount > 0 ? LocaleUtils.getString(context, R.string.hud2_actions, pendingCount) : null;
		// Returns zero, one or two lines, with the log line always first.
		if (logLine == null) return actionLine == null ? new String[0] : new String[]{actionLine};
		if (actionLine == null) return new String[]{logLine};
		return new String[]{logLine, actionLine};
	}

	public String[] getLogLines(long nowMs, boolean hasBuild, String buildName) {
		return buildLogLines(nowMs, nowMillis(), hasBuild, buildName);
	}

	// An invalid reading replaces a valid one only after it persists for 1.5 s.
	public void setSensorValues(long[] sensor) {
		if (sensor != null && HudLayout.progressFraction(sensor[0], sensor[1], sensor[2]) < 0f
			&& sensorValues != null && HudLayout.progressFraction(sensorValues[0], sensorValues[1], sensorValues[2]) >= 0f) {
			long nowMs = nowMillis();
			// The hold timer starts at the first invalid reading that follows a valid one; a valid
			// reading or null goes straight through and resets it.
			if (sensorHoldTime == 0) sensorHoldTime = nowMs;
			if (nowMs - sensorHoldTime < 1500) return;
		}
		sensorHoldTime = 0;
		sensorValues = sensor;
	}

	public void setDpsData(int[] data) {
		dpsData = data;
	}

	public void setThreadCount(int count) {
		threadCount = count;
	}

	public void setPendingCount(int count) {
		pendingCount = count;
	}

	public void setLogFile(File file) {
		// Resetting the poll time makes the next buildLogLines scan the new folder at once.
		logFile = file;
		logPollTime = Long.MIN_VALUE;
	}

	public boolean hasVisibleRows() {
		// Only groups that are currently enabled are checked with HudLayout.containsSix.
		return (statsEnabled && HudLayout.containsSix(topRowIds)) || (graphEnabled && HudLayout.containsSix(bottomRowIds));
	}
}
