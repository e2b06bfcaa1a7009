package com.caltania.diablo2;

import app.archive.MpqArchive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The game's data files: one MPQ, or a game folder whose MPQs are stacked so that a file in the
 * patch hides the expansion's, and the expansion's the base game's. On top of the byte reads it
 * decodes DC6 sprites with a palette from {@code data\global\palette\<name>\pal.dat} and DCC files.
 */
public final class Archive implements AutoCloseable {

    /** The folder's archives in lookup order; names match case-insensitively. */
    static final String[] FOLDER_ORDER = {"patch_d2.mpq", "d2exp.mpq", "d2data.mpq", "d2char.mpq"};

    /** The palette used when a caller names none. */
    static final String DEFAULT_PALETTE = "act1";

    private final List<MpqArchive> archives = new ArrayList<>();
    /** Palettes read so far, by lower-case name; a missing palette is kept as null. */
    private final Map<String, int[]> palettes = new HashMap<>();

    /** Opens {@code path}: a game folder (its MPQs in {@link #FOLDER_ORDER}) or one MPQ file. */
    public Archive(File path) throws IOException {
        if (path == null) throw new IOException("no game data");
        if (!path.isDirectory()) {
            archives.add(new MpqArchive(path));
            return;
        }
        File[] files = path.listFiles();
        try {
            for (String name : FOLDER_ORDER) {
                for (File f : files != null ? files : new File[0]) {
                    if (f.isFile() && f.getName().equalsIgnoreCase(name)) { archives.add(new MpqArchive(f)); break; }
                }
            }
        } catch (IOException e) {
            close();
            throw e;
        }
        if (archives.isEmpty()) throw new IOException("no game archives in " + path);
    }

    @Override
    public void close() {
        for (MpqArchive a : archives) {
            try { a.close(); } catch (IOException ignored) { }
        }
    }

    // ---- bytes ----

    /** The file's bytes from the first archive that holds it, or null when none does or it cannot be read. */
    public byte[] readFile(String name) {
        for (MpqArchive a : archives) {
            try {
                byte[] data = a.readFile(name);
                if (data != null) return data;
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public byte[] getBytes(String name) { return readFile(name); }

    public byte[] readBytes(String name) { return readFile(name); }

    // ---- palettes ----

    /** The default (act 1) palette as 256 opaque ARGB colours, or null when the data has none. */
    public int[] getPalette() {
        return palette(DEFAULT_PALETTE);
    }

    /** Reads {@code pal.dat} (256 entries of blue, green, red) of the named palette, or null. */
    private synchronized int[] palette(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (palettes.containsKey(key)) return palettes.get(key);
        byte[] raw = readFile("data\\global\\palette\\" + name + "\\pal.dat");
        int[] argb = null;
        if (raw != null && raw.length >= 768) {
            argb = new int[256];
            for (int i = 0; i < 256; i++) {
                argb[i] = 0xFF000000 | (raw[i * 3 + 2] & 0xFF) << 16 | (raw[i * 3 + 1] & 0xFF) << 8 | raw[i * 3] & 0xFF;
            }
        }
        palettes.put(key, argb);
        return argb;
    }

    // ---- DC6 ----

    /** One decoded DC6 frame: ARGB pixels row by row from the top, 0 where transparent. */
    public static final class Dc6Frame {
        public final int width, height, offsetX, offsetY;
        public final int[] pixels;

        Dc6Frame(int width, int height, int offsetX, int offsetY, int[] pixels) {
            this.width = width;
            this.height = height;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.pixels = pixels;
        }
    }

    /** The sprite's frames (all directions in file order) in the act 1 palette; null when absent. */
    public Dc6Frame[] getFrames(String path) throws IOException { return readFrames(path, DEFAULT_PALETTE); }

    public Dc6Frame[] loadFrames(String path) throws IOException { return readFrames(path, DEFAULT_PALETTE); }

    public Dc6Frame[] readFrames(String path) throws IOException { return readFrames(path, DEFAULT_PALETTE); }

    public Dc6Frame[] loadDc6(String path) throws IOException { return readFrames(path, DEFAULT_PALETTE); }

    public Dc6Frame[] readDc6(String path) throws IOException { return readFrames(path, DEFAULT_PALETTE); }

    public Dc6Frame[] readDc6Frames(String path) throws IOException { return readFrames(path, DEFAULT_PALETTE); }

    public Dc6Frame[] loadFrames(String path, String palette) throws IOException { return readFrames(path, palette); }

    public Dc6Frame[] loadDc6WithPalette(String path, String palette) throws IOException { return readFrames(path, palette); }

    /** The sprite's frames in the named palette; null when the sprite is absent. */
    public Dc6Frame[] readFrames(String path, String palette) throws IOException {
        byte[] data = readFile(path);
        if (data == null) return null;
        int[] colors = palette(palette);
        if (colors == null) throw new IOException("no palette " + palette);
        try {
            return decodeDc6(data, colors);
        } catch (RuntimeException broken) {
            throw new IOException("DC6 broken: " + path, broken);
        }
    }

    /**
     * Decodes a DC6 file: a 24-byte header (version 6, flags, encoding, terminator, directions,
     * frames per direction), one offset per frame, and per frame a 32-byte header (flip, width,
     * height, offset x, offset y, unknown, next block, length) followed by its run-length data.
     * A byte 0x80 ends a row, a byte with the high bit set skips that many transparent pixels, any
     * other byte is followed by that many palette indexes. Rows run bottom-up unless flip is set.
     */
    static Dc6Frame[] decodeDc6(byte[] d, int[] palette) throws IOException {
        if (d.length < 24 || le(d, 0) != 6) throw new IOException("not a DC6");
        int count = le(d, 16) * le(d, 20);
        if (count < 0 || 24 + count * 4L > d.length) throw new IOException("DC6 frame count " + count);
        Dc6Frame[] frames = new Dc6Frame[count];
        for (int f = 0; f < count; f++) {
            int at = le(d, 24 + f * 4);
            boolean flip = le(d, at) != 0;
            int w = le(d, at + 4), h = le(d, at + 8);
            int length = le(d, at + 28);
            if (w < 0 || h < 0 || (long) w * h > 1 << 24) throw new IOException("DC6 frame size " + w + "x" + h);
            int[] px = new int[w * h];
            int x = 0, y = flip ? 0 : h - 1;
            for (int p = at + 32, end = p + length; p < end; ) {
                int b = d[p++] & 0xFF;
                if (b == 0x80) { x = 0; y += flip ? 1 : -1; }
                else if ((b & 0x80) != 0) x += b & 0x7F;
                else for (int n = 0; n < b; n++, x++) {
                    int index = d[p++] & 0xFF;
                    if (x < w && y >= 0 && y < h) px[y * w + x] = palette[index];
                }
            }
            frames[f] = new Dc6Frame(w, h, le(d, at + 12), le(d, at + 16), px);
        }
        return frames;
    }

    // ---- DCC ----

    /** The decoded DCC file, or null when absent. */
    public DccDecoder.DccFile loadDcc(String path) throws IOException {
        byte[] data = readFile(path);
        return data == null ? null : DccDecoder.decode(data);
    }

    private static int le(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
    }
}
