/*
 * Loads the start-screen graphics and fonts from an Archive once, in the constructor reached
 * through create, and keeps them as fields. A missing required graphic or font ends construction
 * with an IOException. Static helpers turn DC6 frames into ARGB int arrays and PixelGrids by
 * composing frame tiles into an 800x600 image, joining frame pairs, tiling borders and tinting
 * colours. buildBackground and buildSideStrip extend that composed 800-column background to taller
 * or wider areas by mirroring and dimming its rows or columns. Class button frames are loaded on
 * demand and cached per class under a lock.
 */
package com.caltania.diablo2;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Start-screen asset loader: background, logo, buttons, fonts, colour/image helpers. */
final class AssetStore {

	/**
	 * Read after construction only by loadClassButton.
	 */
	private final Archive archive;

	/** Composed 800x600 background. */
	final int[] background;
	/**
	 * Each of the four is loaded with the "Sky" palette and is required, so a missing file makes
	 * construction throw.
	 */
	final Archive.Dc6Frame[] logoBlackLeft, logoBlackRight, logoFireLeft, logoFireRight;
	final ImageFactory.PixelGrid wideButton;
	final ImageFactory.PixelGrid wideButtonAlt;
	final ImageFactory font16, fontFormal10, fontExocet10;
	final ImageFactory.PixelGrid charSelectBox;
	final Archive.Dc6Frame[] itemIcons;
	final Map cache = new HashMap();
	private static final String[] heroClassNames = {
		"amazon", "sorceress", "necromancer", "paladin", "barbarian", "druid", "assassin"};
	private static final String[] heroClassCodes = {
		"am", "so", "ne", "pa", "ba", "dz", "as"};
	/** Item codes looked up in misc.bin; the first frame of each item graphic is loaded. */
	private static final String[] itemCodes = {"gpw", "gpg", "gpy", "gpr"};

	static AssetStore create(Archive archive) throws IOException {
		return new AssetStore(archive);
	}

	/**
	 * Turns a null load result into an IOException, so a missing required asset stops construction
	 * at once.
	 */
	private static Object requireGraphic(Object g) throws IOException {
		if (g == null) throw new IOException("start page graphic missing");
		return g;
	}

	private static ImageFactory requireFont(ImageFactory f) throws IOException {
		if (f == null) throw new IOException("start page font missing");
		return f;
	}

	/**
	 * Required assets load first and throw when absent. The char-select box may be missing or
	 * short, and loadItemIcons catches its own failures.
	 */
	private AssetStore(Archive archive) throws IOException {
		this.archive = archive;
		background = composeFrames(
			(Archive.Dc6Frame[]) requireGraphic(archive.loadDc6WithPalette(
				"data\\global\\ui\\FrontEnd\\gameselectscreenEXP.dc6", "Sky")),
			800, 600);
		logoBlackLeft = (Archive.Dc6Frame[]) requireGraphic(archive.loadDc6WithPalette("data\\global\\ui\\FrontEnd\\D2logoBlackLeft.dc6", "Sky"));
		logoBlackRight = (Archive.Dc6Frame[]) requireGraphic(archive.loadDc6WithPalette("data\\global\\ui\\FrontEnd\\D2logoBlackRight.dc6", "Sky"));
		logoFireLeft = (Archive.Dc6Frame[]) requireGraphic(archive.loadDc6WithPalette("data\\global\\ui\\FrontEnd\\D2logoFireLeft.dc6", "Sky"));
		logoFireRight = (Archive.Dc6Frame[]) requireGraphic(archive.loadDc6WithPalette("data\\global\\ui\\FrontEnd\\D2logoFireRight.dc6", "Sky"));
		Archive.Dc6Frame[] wb = (Archive.Dc6Frame[]) requireGraphic(archive.loadDc6WithPalette(
			"data\\global\\ui\\FrontEnd\\widebuttonblank.dc6", "Sky"));
		// The two button variants use frames 0-1 and 2-3, so a file with fewer than four frames is
		// reported with its frame count.
		if (wb.length < 4)
			throw new IOException("WideButtonBlank: " + wb.length + " frames");
		wideButton = joinFramesHorizontally(wb[0], wb[1]);
		wideButtonAlt = joinFramesHorizontally(wb[2], wb[3]);
		font16 = requireFont(ImageFactory.load(archive, "font16"));
		fontFormal10 = requireFont(ImageFactory.load(archive, "fontformal10"));
		fontExocet10 = requireFont(ImageFactory.load(archive, "fontexocet10"));
		Archive.Dc6Frame[] box = archive.loadDc6WithPalette("data\\global\\ui\\CharSelect\\charselectbox.dc6", "Sky");
		// Null when the file is absent or has fewer than two frames, so users of this field must
		// check for null.
		charSelectBox = (box != null && box.length >= 2)
			? joinFramesHorizontally(box[0], box[1]) : null;
		itemIcons = loadItemIcons(archive);
	}

	/**
	 * Uses the same arithmetic as dimColor across a whole 800-pixel row, from row srcY of full to
	 * row dstY of out. Alpha is dropped and the result is opaque.
	 */
	private static void copyRowDimmed(int[] full, int srcY, int[] out, int dstY, int dim) {
		final int w = 800;
		for (int x = 0; x < w; x++) {
			int c = full[srcY * w + x];
			int r = (((c >> 16) & 0xFF) * dim / 100);
			int g = (((c >> 8) & 0xFF) * dim / 100);
			int b = ((c & 0xFF) * dim / 100);
			out[dstY * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
		}
	}

	/** Scales the RGB channels of {@code c} by {@code dim}/100 and makes the result opaque. */
	static int dimColor(int c, int dim) {
		int r = ((c >> 16) & 0xFF) * dim / 100;
		int g = ((c >> 8) & 0xFF) * dim / 100;
		int b = (c & 0xFF) * dim / 100;
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	/**
	 * Builds an {@code sw}x{@code sh} strip from the background's right 240 columns, run back and
	 * forth, dimmed to 90%.
	 */
	static int[] buildSideStrip(int[] full, int sh, int sw) {
		final int w = 800;
		// Math.max keeps the size from going negative when sw is negative, and with sw <= 0 the
		// loop does not run.
		int[] out = new int[Math.max(0, sw) * sh];
		for (int x = 0; x < sw; x++) {
			int seg = x / 240;
			int off = x % 240;
			// Columns ping-pong over source columns 560-799: x=0 reads 799, x=239 reads 560, x=240
			// reads 560 again, and x=479 reads 799.
			int srcX = (seg % 2 == 0) ? (799 - off) : (560 + off);
			// Rows are read straight from full, so sh must not exceed the 600 rows it holds.
			for (int y = 0; y < sh; y++)
				out[y * sw + x] = dimColor(full[y * w + srcX], 90);
		}
		return out;
	}

	/**
	 * Tiles the {@code border}-px edges of {@code src} around a {@code frameWidth}x{@code frameHeight}
	 * frame; the interior stays transparent.
	 */
	static int[] tileFrame(ImageFactory.PixelGrid src, int border, int frameWidth, int frameHeight) {
		int[] out = new int[frameWidth * frameHeight];
		int sw = src.width;
		int sh = src.height;
		// The middle span repeats, and keeping it at least 1 stops the modulo from dividing by
		// zero when the source is no wider than two borders.
		int midW = Math.max(1, sw - 2 * border);
		int midH = Math.max(1, sh - 2 * border);
		for (int y = 0; y < frameHeight; y++) {
			boolean top = y < border;
			boolean bot = y >= frameHeight - border;
			int sy;
			// Top rows copy the source's top rows. Bottom rows line up with the source's bottom
			// edge, so the last frame row reads the last source row. Middle rows cycle through the
			// source's middle.
			if (top) sy = y;
			else if (bot) sy = sh - (frameHeight - y);
			else sy = border + ((y - border) % midH);
			for (int x = 0; x < frameWidth; x++) {
				boolean left = x < border;
				boolean right = x >= frameWidth - border;
				// Interior pixels are skipped and keep 0, which is fully transparent.
				if (!top && !bot && !left && !right) continue;
				int sx;
				// Example with a 20x20 source, border 4 and frame width 100: midW is 12, x=50
				// reads 4+46%12=14, and x=97 reads 20-3=17.
				if (left) sx = x;
				else if (right) sx = sw - (frameWidth - x);
				else sx = border + ((x - border) % midW);
				out[y * frameWidth + x] = src.pixels[sy * sw + sx];
			}
		}
		return out;
	}

	/** One DC6 frame per item code; null entries where unresolvable. */
	static Archive.Dc6Frame[] loadItemIcons(Archive archive) {
		Archive.Dc6Frame[] out = new Archive.Dc6Frame[itemCodes.length];
		// An IOException or runtime failure stops the loop but keeps the slots already filled, so
		// this method does not throw those and always returns an array of itemCodes.length.
		try {
			String[] names = SkillGrid.parseSkillNames(archive.readFile("data\\global\\excel\\misc.bin"));
			if (names == null) return out;
			for (int k = 0; k < itemCodes.length; k++) {
				// The row that SkillGrid.indexOfName gives for the code indexes the parsed
				// misc.bin names. A negative row or a null name leaves the slot null.
				int row = SkillGrid.indexOfName(itemCodes[k]);
				String name = row >= 0 ? names[row] : null;
				Archive.Dc6Frame[] tile = name != null ? archive.loadDc6("data\\global\\items\\" + name + ".dc6") : null;
				if (tile != null && tile.length > 0) out[k] = tile[0];
			}
		} catch (IOException | RuntimeException ignored) {
		}
		return out;
	}

	/** Joins two DC6 frames side by side into one PixelGrid; the taller frame sets the height. */
	private static ImageFactory.PixelGrid joinFramesHorizontally(Archive.Dc6Frame l, Archive.Dc6Frame r) {
		// Rows below the shorter frame stay 0. For example, 100x30 and 80x40 give 180x40, and the
		// left part is empty in rows 30-39.
		int w = l.width + r.width;
		int h = Math.max(l.height, r.height);
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			if (y < l.height)
				System.arraycopy(l.pixels, y * l.width, pixels, y * w, l.width);
			if (y < r.height)
				System.arraycopy(r.pixels, y * r.width, pixels, y * w + l.width, r.width);
		}
		return new ImageFactory.PixelGrid(w, h, pixels);
	}

	/**
	 * Rows are 19 characters wide; buildLogoPattern maps K, G, D and R to colours and any other
	 * character to transparent.
	 */
	private static final String[] logoPattern = {
		"........K..........",
		".......KGK.....G...",
		"......KGDK......G..",
		".KKKKKGDDK...G...G.",
		"KGGGGGDDDK....G..G.",
		"KGDDDDDDDK....G..G.",
		"KGDDDDDDDK....G..G.",
		"KGGGGGDDDK....G..G.",
		".KKKKKGDDK...G...G.",
		"......KGDK......G..",
		".......KGK.....G...",
		"........K..........",
	};

	/**
	 * These eight columns replace columns 11-18 of each logoPattern row when flame is false.
	 */
	private static final String[] logoOverlay = {
		"........",
		"........",
		"..R...R.",
		"...R.R..",
		"....R...",
		"....R...",
		"...R.R..",
		"..R...R.",
		"........",
		"........",
		"........",
		"........",
	};

	/** Small icon from the raster above; with {@code flame} false it is dimmed and gets a red cross. */
	static ImageFactory.PixelGrid buildLogoPattern(boolean flame) {
		final int width = logoPattern[0].length();
		final int height = logoPattern.length;
		int[] p = new int[width * height];
		for (int y = 0; y < height; y++) {
			String near = logoPattern[y];
			if (!flame)
				near = near.substring(0, 11) + logoOverlay[y];
			for (int x = 0; x < width; x++) {
				final char ch = near.charAt(x);
				int c = 0;
				if (ch == 'K') c = 0xFF0A0A0A;
				else if (ch == 'G') c = 0xFFC8B074;
				else if (ch == 'D') c = 0xFF78643C;
				else if (ch == 'R') c = 0xFFB02828;
				// Only G and D are dimmed to 60%; the K outline and the R overlay keep full
				// strength.
				if (!flame && (ch == 'G' || ch == 'D'))
					c = dimColor(c, 60);
				p[y * width + x] = c;
			}
		}
		return new ImageFactory.PixelGrid(width, height, p);
	}

	/** Lays the frames out left to right, wrapping rows, into a {@code viewW x viewH} image on black. */
	static int[] composeFrames(Archive.Dc6Frame[] frames, int viewW, int viewH) {
		int[] out = new int[viewW * viewH];
		Arrays.fill(out, 0xFF000000);
		int cx = 0;
		int rowY = 0;
		int rowH = 0;
		for (Archive.Dc6Frame df : frames) {
			// Wrapping is checked only before each frame. A frame that overruns the right edge is
			// clipped, and the next frame starts below the tallest frame of the row. With 256-wide
			// frames in 800 columns, frames sit at x 0, 256, 512 and 768, the last is cut to 32
			// columns, and the fifth wraps.
			if (cx >= viewW) {
				rowY += rowH;
				cx = 0;
				rowH = 0;
			}
			for (int py = 0; py < df.height && rowY + py < viewH; py++)
				for (int px = 0; px < df.width && cx + px < viewW; px++) {
					int argb = df.pixels[py * df.width + px];
					// Zero pixels count as transparent and leave the black fill showing.
					if (argb != 0)
						out[(rowY + py) * viewW + cx + px] = argb;
				}
			cx += df.width;
			rowH = Math.max(rowH, df.height);
		}
		return out;
	}

	/** Tints a non-transparent colour: mode 2 reddens by brightness, mode 1 brightens to 120%, others darken to 75%. */
	static int shadeColor(int c, int mode) {
		int a = (c >>> 24);
		int r = (c >> 16) & 0xFF;
		int g = (c >> 8) & 0xFF;
		int b = c & 0xFF;
		// Fully transparent colours come back unchanged; otherwise alpha is kept.
		if (a == 0) return c;
		int rm, gm, bm;
		if (mode == 2) {
			// Example: 0xFF6040A0 has lum 160, giving red 176, green 35 and blue 28.
			int lum = Math.max(r, Math.max(g, b));
			rm = Math.min(255, lum * 110 / 100);
			gm = lum * 22 / 100;
			bm = lum * 18 / 100;
		} else {
			// Channels are clamped, so under mode 1 a channel of 230 becomes 276 and then 255.
			int f = (mode == 1) ? 120 : 75;
			rm = Math.min(255, r * f / 100);
			gm = Math.min(255, g * f / 100);
			bm = Math.min(255, b * f / 100);
		}
		return (a << 24) | (rm << 16) | (gm << 8) | bm;
	}

	/**
	 * Background at {@code bgH} rows: the art, up to 360 mirrored rows at 55%, then rows 446..599
	 * run back and forth at 40%.
	 */
	int[] buildBackground(int bgH) {
		final int w = 800;
		final int art = 600;
		// Heights below 600 are raised to 600, so the output always holds the full art.
		bgH = Math.max(art, bgH);
		int[] out = new int[w * bgH];
		System.arraycopy(background, 0, out, 0, w * art);
		// Up to 360 extra rows mirror the art upward from its bottom: row 600 copies row 599 and
		// row 601 copies row 598.
		final int blackExtra = Math.min(360, bgH - art);
		for (int i = 0; i < blackExtra; i++)
			copyRowDimmed(background, (art - 1) - i, out, art + i, 55);
		for (int y = art + blackExtra; y < bgH; y++) {
			int rem = y - (art + blackExtra);
			// Past the mirror, rows ping-pong over rows 446-599 in 154-row legs. With bgH 1200,
			// row 960 copies 446, row 1113 copies 599, and row 1114 copies 599 again before moving
			// back up.
			int seg = rem / 154;
			int off = rem % 154;
			int srcY = (seg % 2 == 0) ? (446 + off) : (599 - off);
			copyRowDimmed(background, srcY, out, y, 40);
		}
		// Soft edge feather.
		for (int i = 0; i < 30; i++) {
			int y = art - 15 + i;
			// The factor falls from 100 at row 585 to 65 at row 600, then rises to 98 at row 614,
			// softening the seam between the art and the extension.
			int fac = 100 - ((15 - (Math.abs(i - 15))) * 35 / 15);
			// At bgH 600 the rows from 600 on are outside the image and are skipped.
			if (y >= 0 && y < bgH)
				for (int x = 0; x < w; x++) {
					int idx = y * w + x;
					out[idx] = dimColor(out[idx], fac);
				}
		}
		return out;
	}

	/** Per-class frame lists, loaded lazily. */
	private final Archive.Dc6Frame[][] frameCache = new Archive.Dc6Frame[heroClassCodes.length][];

	/** Frames for {@code charClass}, or null when out of range or unreadable. */
	synchronized Archive.Dc6Frame[] loadClassButton(int charClass) {
		if (charClass < 0 || charClass >= heroClassCodes.length)
			return null;
		// A thrown or null load leaves the slot null, so the next call for that class tries the
		// archive again. Because the method is synchronized, two callers cannot load the same
		// class at once.
		if (frameCache[charClass] == null)
			try {
				String code = heroClassCodes[charClass];
				frameCache[charClass] = archive.loadDc6WithPalette(
					"data\\global\\ui\\FrontEnd\\" + heroClassNames[charClass] + "\\" + code + "nu1.dc6", "fechar");
			} catch (IOException ex) {
				return null;
			}
		return frameCache[charClass];
	}

}
