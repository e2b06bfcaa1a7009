// Stand-in: a made-up game folder in place of the user's own Diablo II 1.13d install.
// Writes Game.exe (a tiny file carrying only a PE version resource, 1.0.13.64), the DLLs the
// folder check names (small placeholder files), and the MPQs the code reads, holding small
// made-up data in the formats the readers read: palettes (pal.dat), DC6 sprites (plain shapes),
// fonts (.dc6 with a .tbl of widths; glyphs from a 5x7 dot pattern), string tables (.tbl),
// levels.bin, skills.bin, skilldesc.bin and two short sounds. The output is the same byte for byte on every run.
//
//   java -cp <classes> standin.GameFolderMaker <folder>
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GameFolderMaker {

    /** The DLLs of the folder check (GameInstallValidator.KNOWN_FILES without Game.exe). */
    public static final String[] DLLS = {
        "Bnclient.dll", "D2CMP.dll", "D2Client.dll", "D2Common.dll", "D2DDraw.dll", "D2Direct3D.dll",
        "D2Game.dll", "D2Gdi.dll", "D2Glide.dll", "D2Lang.dll", "D2Launch.dll", "D2MCPClient.dll",
        "D2Multi.dll", "D2Net.dll", "D2Win.dll", "D2gfx.dll", "D2sound.dll", "Fog.dll", "Storm.dll",
    };

    /** The palettes written, each a rotation of the same colour groups so they tell apart. */
    public static final String[] PALETTES = {"act1", "Sky", "fechar", "loading"};

    /** Palette groups of 32 shades: grey, red, green, blue, gold, purple, cyan, orange. */
    public static final int GREY = 0, RED = 1, GREEN = 2, BLUE = 3, GOLD = 4, PURPLE = 5, CYAN = 6, ORANGE = 7;
    private static final int[][] GROUP_RGB = {
        {255, 255, 255}, {255, 40, 40}, {40, 220, 60}, {60, 90, 255},
        {230, 200, 90}, {180, 70, 220}, {60, 210, 220}, {250, 140, 40},
    };

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: GameFolderMaker <folder>");
            System.exit(2);
        }
        make(new File(args[0]));
        System.out.println("game folder written: " + new File(args[0]).getAbsolutePath());
    }

    /** Writes the whole folder into {@code dir} (created when missing). */
    public static void make(File dir) throws IOException {
        dir.mkdirs();
        writeGameExe(new File(dir, "Game.exe"), 1, 0, 13, 64);
        for (String dll : DLLS) writeFile(new File(dir, dll), placeholderDll(dll));
        base().write(new File(dir, "d2data.mpq"));
        expansion().write(new File(dir, "d2exp.mpq"));
        patch().write(new File(dir, "patch_d2.mpq"));
        new MpqWriter().add("data\\global\\sfx\\cursor\\button.wav", wav(880, 2205)).write(new File(dir, "d2sfx.mpq"));
        new MpqWriter().add("data\\global\\music\\introedit.wav", wav(220, 22050)).write(new File(dir, "d2music.mpq"));
    }

    // ---- the archives ----

    private static MpqWriter base() {
        MpqWriter mpq = new MpqWriter();
        mpq.add("data\\local\\use", new byte[] {2}); // language index 2 = deu
        for (int p = 0; p < PALETTES.length; p++) {
            mpq.add("data\\global\\palette\\" + PALETTES[p] + "\\pal.dat", palette(p));
        }
        String[][] fonts = {
            {"font6", "1"}, {"font8", "1"}, {"fontexocet8", "1"}, {"font16", "2"}, {"fontformal10", "2"},
            {"fontformal12", "2"}, {"fontexocet10", "2"}, {"font24", "3"}, {"font30", "4"},
        };
        for (String[] f : fonts) {
            int scale = Integer.parseInt(f[1]);
            mpq.add("data\\local\\font\\latin\\" + f[0] + ".dc6", fontDc6(scale));
            mpq.add("data\\local\\font\\latin\\" + f[0] + ".tbl", fontTable(scale));
        }
        String ui = "data\\global\\ui\\";
        mpq.add(ui + "FrontEnd\\TCPIPscreen.dc6", sprite(12, 200, 200, BLUE, 10));
        mpq.add(ui + "FrontEnd\\D2logoBlackLeft.dc6", sprite(8, 120, 60, GREY, 6));
        mpq.add(ui + "FrontEnd\\D2logoBlackRight.dc6", sprite(8, 120, 60, GREY, 6));
        mpq.add(ui + "FrontEnd\\D2logoFireLeft.dc6", sprite(8, 120, 60, ORANGE, 16));
        mpq.add(ui + "FrontEnd\\D2logoFireRight.dc6", sprite(8, 120, 60, ORANGE, 16));
        mpq.add(ui + "FrontEnd\\WideButtonBlank.dc6", sprite(4, 136, 35, GOLD, 12));
        mpq.add(ui + "FrontEnd\\MediumButtonBlank.dc6", sprite(2, 128, 35, GOLD, 12));
        mpq.add(ui + "CharSelect\\charselectbox.dc6", sprite(2, 136, 60, CYAN, 14));
        String[][] heroes = {{"amazon", "am"}, {"sorceress", "so"}, {"necromancer", "ne"}, {"paladin", "pa"},
            {"barbarian", "ba"}, {"druid", "dz"}, {"assassin", "as"}};
        for (int i = 0; i < heroes.length; i++) {
            mpq.add(ui + "FrontEnd\\" + heroes[i][0] + "\\" + heroes[i][1] + "nu1.dc6", sprite(8, 90, 110, 1 + i, 18));
        }
        mpq.add(ui + "Loading\\loadingscreen.dc6", sprite(10, 80, 60, RED, 14));
        mpq.add(ui + "MENU\\boxpieces.dc6", sprite(22, 32, 32, GOLD, 20));
        mpq.add(ui + "PANEL\\buysellbtn.dc6", sprite(4, 32, 32, GOLD, 18));
        mpq.add(ui + "PANEL\\800ctrlpnl7.dc6", sprite(8, 128, 52, GREY, 8));
        mpq.add(ui + "PANEL\\hlthmana.dc6", sprite(2, 80, 80, RED, 20));
        mpq.add(ui + "PANEL\\overlap.dc6", sprite(2, 80, 80, GREY, 10));
        mpq.add(ui + "PANEL\\800BorderFrame.dc6", sprite(9, 64, 64, GREY, 12));
        mpq.add(ui + "PANEL\\level.dc6", sprite(2, 32, 32, GOLD, 20));
        mpq.add(ui + "PANEL\\DuroIcon.dc6", sprite(5, 32, 32, ORANGE, 20));
        mpq.add(ui + "PANEL\\menubutton.dc6", sprite(4, 32, 32, GREY, 16));
        mpq.add(ui + "PANEL\\minipanelbtn.dc6", sprite(16, 32, 32, BLUE, 12));
        mpq.add(ui + "PANEL\\runbutton.dc6", sprite(4, 32, 32, GOLD, 14));
        mpq.add(ui + "CURSOR\\ohand.dc6", sprite(1, 32, 27, GOLD, 24));
        mpq.add(ui + "Hireables\\RogueIcon.dc6", sprite(1, 32, 32, GREEN, 20));
        String items = "data\\global\\items\\";
        mpq.add(items + "invbox.dc6", sprite(1, 28, 28, GREY, 6));
        for (int i = 1; i <= 5; i++) {
            mpq.add(items + "invhp" + i + ".dc6", sprite(1, 28, 28, RED, 8 + i * 4));
            mpq.add(items + "invmp" + i + ".dc6", sprite(1, 28, 28, BLUE, 8 + i * 4));
        }
        mpq.add(items + "invrps.dc6", sprite(1, 28, 28, PURPLE, 18));
        mpq.add(items + "invrpl.dc6", sprite(1, 28, 28, PURPLE, 26));
        mpq.add("data\\global\\excel\\levels.bin", levels("None", "Rogue Encampment", "Blood Moor"));
        mpq.add("data\\global\\excel\\misc.bin", misc());
        mpq.add("data\\global\\excel\\skills.bin", skills());
        mpq.add("data\\global\\excel\\skilldesc.bin", skillDescs());
        ExcelTables.addTo(mpq);
        for (int i = 0; i < MATERIALS.length; i++) {
            mpq.add(items + "inv" + MATERIALS[i] + ".dc6", sprite(1, 28, 28, materialGroup(MATERIALS[i]), 10 + i % 5 * 4));
        }
        mpq.add("data\\local\\lng\\eng\\string.tbl", strings(
            "Rogue Encampment", "Rogue Encampment", "Blood Moor", "Blood Moor", "Cold Plains", "Cold Plains",
            "Stony Field", "Stony Field", "strCancel", "Cancel"));
        mpq.add("data\\local\\lng\\deu\\string.tbl", strings(
            "Rogue Encampment", "Lager der J\u00e4gerinnen", "Blood Moor", "Blutmoor", "Cold Plains",
            "Kalte Ebene", "Stony Field", "Steinfeld", "strCancel", "Abbrechen"));
        return mpq;
    }

    private static MpqWriter expansion() {
        MpqWriter mpq = new MpqWriter();
        mpq.add("data\\global\\ui\\FrontEnd\\gameselectscreenEXP.dc6", sprite(12, 200, 200, PURPLE, 10));
        mpq.add("data\\local\\lng\\eng\\expansionstring.tbl", strings(ExcelTables.expansionStrings(0)));
        mpq.add("data\\local\\lng\\deu\\expansionstring.tbl", strings(ExcelTables.expansionStrings(1)));
        return mpq;
    }

    private static MpqWriter patch() {
        MpqWriter mpq = new MpqWriter();
        // The patch's levels.bin hides the base one (two more levels).
        mpq.add("data\\global\\excel\\levels.bin",
            levels("None", "Rogue Encampment", "Blood Moor", "Cold Plains", "Stony Field"));
        mpq.add("data\\local\\lng\\eng\\patchstring.tbl", strings("strPatch", "1.13d"));
        mpq.add("data\\local\\lng\\deu\\patchstring.tbl", strings("strPatch", "1.13d"));
        return mpq;
    }

    // ---- Game.exe and the DLLs ----

    /**
     * A minimal file with an MZ header, a PE signature and a VS_VERSIONINFO block whose
     * VS_FIXEDFILEINFO carries the file and product version {@code a.b.c.d}.
     */
    public static void writeGameExe(File file, int a, int b, int c, int d) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] dos = new byte[0x40];
        dos[0] = 'M';
        dos[1] = 'Z';
        dos[0x3C] = 0x40; // e_lfanew
        out.write(dos, 0, dos.length);
        out.write(new byte[] {'P', 'E', 0, 0});
        MpqWriter.writeShort(out, 0x014C); // i386
        while (out.size() < 0x80) out.write(0);
        byte[] key = "VS_VERSION_INFO\0".getBytes(StandardCharsets.UTF_16LE);
        MpqWriter.writeShort(out, 6 + key.length + 2 + 52); // wLength
        MpqWriter.writeShort(out, 52);                      // wValueLength
        MpqWriter.writeShort(out, 0);                       // wType
        out.write(key, 0, key.length);
        while (out.size() % 4 != 0) out.write(0);
        int ms = a << 16 | b, ls = c << 16 | d;
        int[] fixed = {0xFEEF04BD, 0x00010000, ms, ls, ms, ls, 0x3F, 0, 0x00040004, 1, 0, 0, 0};
        for (int v : fixed) MpqWriter.writeInt(out, v);
        byte[] note = "stand-in Game.exe: no program, only its version resource\0".getBytes(StandardCharsets.US_ASCII);
        out.write(note, 0, note.length);
        writeFile(file, out.toByteArray());
    }

    private static byte[] placeholderDll(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('M');
        out.write('Z');
        byte[] text = ("stand-in " + name + "\0").getBytes(StandardCharsets.US_ASCII);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    // ---- palettes ----

    /** 256 colours as blue, green, red: index 0 black, then 8 groups of 32 shades, rotated by {@code rotation}. */
    static byte[] palette(int rotation) {
        byte[] pal = new byte[768];
        for (int i = 1; i < 256; i++) {
            int[] rgb = GROUP_RGB[(i / 32 + rotation) % 8];
            int shade = i % 32 + 1;
            pal[i * 3] = (byte) (rgb[2] * shade / 32);
            pal[i * 3 + 1] = (byte) (rgb[1] * shade / 32);
            pal[i * 3 + 2] = (byte) (rgb[0] * shade / 32);
        }
        return pal;
    }

    /** The palette index of {@code shade} (0..31) in {@code group}; never 0. */
    public static int index(int group, int shade) {
        return Math.max(1, group * 32 + shade);
    }

    // ---- DC6 ----

    /**
     * {@code count} frames of {@code w x h}: a filled box in {@code group} whose shade starts at
     * {@code shade} and rises by one per frame, with a bright one-pixel border.
     */
    static byte[] sprite(int count, int w, int h, int group, int shade) {
        byte[][] frames = new byte[count][];
        int[] widths = new int[count], heights = new int[count];
        for (int f = 0; f < count; f++) {
            byte[] px = new byte[w * h];
            int fill = index(group, Math.min(31, shade + f)), edge = index(group, 31);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    px[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? edge : fill);
            frames[f] = px;
            widths[f] = w;
            heights[f] = h;
        }
        return dc6(frames, widths, heights);
    }

    /**
     * Encodes frames (palette indexes row by row from the top, 0 = transparent) as a DC6 with one
     * direction: rows are stored bottom-up, runs of transparent pixels as 0x80|n, visible pixels
     * as n followed by n indexes (n up to 127), each row ended by 0x80.
     */
    public static byte[] dc6(byte[][] frames, int[] widths, int[] heights) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int headerSize = 24 + frames.length * 4;
        int[] pointers = new int[frames.length];
        for (int f = 0; f < frames.length; f++) {
            pointers[f] = headerSize + body.size();
            int w = widths[f], h = heights[f];
            ByteArrayOutputStream rle = new ByteArrayOutputStream();
            for (int y = h - 1; y >= 0; y--) {
                int x = 0;
                while (x < w) {
                    int start = x;
                    if (frames[f][y * w + x] == 0) {
                        while (x < w && frames[f][y * w + x] == 0 && x - start < 127) x++;
                        if (x < w) rle.write(0x80 | (x - start)); // a trailing gap needs no skip
                    } else {
                        while (x < w && frames[f][y * w + x] != 0 && x - start < 127) x++;
                        rle.write(x - start);
                        rle.write(frames[f], y * w + start, x - start);
                    }
                }
                rle.write(0x80);
            }
            byte[] data = rle.toByteArray();
            int[] head = {0, w, h, 0, h, 0, 0, data.length}; // flip, w, h, offset x, offset y, -, next, length
            for (int v : head) MpqWriter.writeInt(body, v);
            body.write(data, 0, data.length);
            body.write(new byte[] {(byte) 0xEE, (byte) 0xEE, (byte) 0xEE}, 0, 3);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] header = {6, 1, 0, 0xEEEEEEEE, 1, frames.length};
        for (int v : header) MpqWriter.writeInt(out, v);
        for (int p : pointers) MpqWriter.writeInt(out, p);
        byte[] frameBytes = body.toByteArray();
        out.write(frameBytes, 0, frameBytes.length);
        return out.toByteArray();
    }

    // ---- fonts ----

    /**
     * 5x7 dot patterns (one hex byte per row, bit 4 = left column) for the characters the texts
     * use; any other printable character is drawn as a hollow box.
     */
    private static final Map<Character, String> GLYPHS = new LinkedHashMap<>();

    static {
        String[] rows = {
            "A0E11111F111111", "B1E11111E11111E", "C0E11101010110E", "D1E11111111111E", "E1F10101E10101F",
            "F1F10101E101010", "G0E11101711110F", "H1111111F111111", "I0E04040404040E", "J0702020202120C",
            "K11121418141211", "L1010101010101F", "M111B1515111111", "N11111915131111", "O0E11111111110E",
            "P1E11111E101010", "Q0E11111115120D", "R1E11111E141211", "S0F10100E01011E", "T1F040404040404",
            "U1111111111110E", "V1111111111 0A04", "W1111111515150A", "X11110A040A1111", "Y1111110A040404",
            "Z1F01020408101F", "00E11131519110E", "1040C040404040E", "20E11010204081F", "31F02040201110E",
            "402060A121F0202", "51F101E0101110E", "606081 01E11110E", "71F010204080808", "80E11110E11110E",
            "90E11110F01020C", "a00000E010F110F", "b10101619111 11E", "c00000E1010110E", "d01010D1311110F",
            "e00000E111F100E", "f060908 1C080808", "g000F11110F010E", "h10101619111111", "i04000C0404040E",
            "j02000602021 20C", "k10101214181412", "l0C04040404040E", "m00001A15151111", "n00001619111111",
            "o00000E1111110E", "p00001E111E1010", "q00000D130F0101", "r00001619101010", "s00000E100E011E",
            "t08081C08080906", "u0000111111130D", "v0000111111 0A04", "w000011111515 0A", "x0000110A040A11",
            "y00001111 0F010E", "z00001F0204081F", ".00000000000C0C", ",000000000C0408", ":000C0C000C0C00",
            "-0000001F000000", "!04040404040004", "?0E110102040004", "/00010204081000", "(02040808080402",
            ")08040202020408", "'0C040800000000", "%181902040813 03", "+0004041F040400", "=00001F001F0000",
            "_0000000000001F", "\u00e40A000E010F110F", "\u00f60A000E1111110E", "\u00fc0A00111111130D",
            "\u00c40A0E111F1111 11", "\u00d60A0E111111110E", "\u00dc0A11111111110E", "\u00df0E111116111116",
        };
        for (String r : rows) GLYPHS.put(r.charAt(0), r.substring(1).replace(" ", ""));
    }

    /** The dot rows of {@code c}, or null for a character drawn as nothing (space, controls). */
    static int[] glyphRows(char c) {
        String hex = GLYPHS.get(c);
        if (hex == null) {
            if (c <= ' ' || c == 0x7F || (c >= 0x80 && c < 0xA0)) return null;
            hex = "1F11111111111F";
        }
        int[] rows = new int[7];
        for (int i = 0; i < 7; i++) rows[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return rows;
    }

    /** 256 glyph frames of 6x8 cells times {@code scale}, dots in bright grey. */
    static byte[] fontDc6(int scale) {
        byte[][] frames = new byte[256][];
        int[] widths = new int[256], heights = new int[256];
        int w = 6 * scale, h = 8 * scale;
        byte dot = (byte) index(GREY, 31);
        for (int c = 0; c < 256; c++) {
            byte[] px = new byte[w * h];
            int[] rows = glyphRows((char) c);
            for (int y = 0; rows != null && y < h; y++)
                for (int x = 0; x < w; x++) {
                    int row = y / scale, col = x / scale;
                    if (row < 7 && col < 5 && (rows[row] >> (4 - col) & 1) != 0) px[y * w + x] = dot;
                }
            frames[c] = px;
            widths[c] = w;
            heights[c] = h;
        }
        return dc6(frames, widths, heights);
    }

    /**
     * A font table: 12-byte header ("Woo!", version 1, 4 zero bytes, line height, cell width),
     * then 256 entries of 14 bytes (char code, 0, advance width, height, 0, 2 zero bytes, frame,
     * 4 zero bytes). The advance is the cell width, 4 dots for a space.
     */
    static byte[] fontTable(int scale) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {'W', 'o', 'o', '!'}, 0, 4);
        MpqWriter.writeShort(out, 1);
        MpqWriter.writeInt(out, 0);
        out.write(8 * scale);
        out.write(6 * scale);
        for (int c = 0; c < 256; c++) {
            MpqWriter.writeShort(out, c);
            out.write(0);
            out.write(glyphRows((char) c) == null ? 4 * scale : 6 * scale);
            out.write(8 * scale);
            out.write(0);
            MpqWriter.writeShort(out, 0);
            MpqWriter.writeShort(out, c);
            MpqWriter.writeInt(out, 0);
        }
        return out.toByteArray();
    }

    // ---- string tables ----

    /**
     * A string table of key/value pairs: a 21-byte header (crc, index count, entry count,
     * version, data start, max tries, file size), one 2-byte index per entry naming its 17-byte
     * entry (used flag, index, hash, key offset, text offset, text length), then the texts in
     * windows-1252, each ended by a zero byte.
     */
    public static byte[] strings(String... keysAndValues) {
        Charset cp1252 = Charset.forName("windows-1252");
        int n = keysAndValues.length / 2;
        int dataStart = 21 + n * 2 + n * 17;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int[] keyAt = new int[n], valueAt = new int[n], valueLength = new int[n];
        for (int i = 0; i < n; i++) {
            byte[] key = keysAndValues[i * 2].getBytes(cp1252), value = keysAndValues[i * 2 + 1].getBytes(cp1252);
            keyAt[i] = dataStart + text.size();
            text.write(key, 0, key.length);
            text.write(0);
            valueAt[i] = dataStart + text.size();
            valueLength[i] = value.length + 1;
            text.write(value, 0, value.length);
            text.write(0);
        }
        int size = dataStart + text.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MpqWriter.writeShort(out, 0);
        MpqWriter.writeShort(out, n);
        MpqWriter.writeInt(out, n);
        out.write(0);
        MpqWriter.writeInt(out, dataStart);
        MpqWriter.writeInt(out, 1);
        MpqWriter.writeInt(out, size);
        for (int i = 0; i < n; i++) MpqWriter.writeShort(out, i);
        for (int i = 0; i < n; i++) {
            out.write(1);
            MpqWriter.writeShort(out, i);
            MpqWriter.writeInt(out, 0);
            MpqWriter.writeInt(out, keyAt[i]);
            MpqWriter.writeInt(out, valueAt[i]);
            MpqWriter.writeShort(out, valueLength[i]);
        }
        byte[] texts = text.toByteArray();
        out.write(texts, 0, texts.length);
        return out.toByteArray();
    }

    // ---- excel tables ----

    /** levels.bin: a record count, then 544-byte records with the level number at 0 and the name at 245. */
    static byte[] levels(String... names) {
        byte[] out = new byte[4 + names.length * 544];
        out[0] = (byte) names.length;
        for (int i = 0; i < names.length; i++) {
            int base = 4 + i * 544;
            out[base] = (byte) i;
            byte[] name = names[i].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(name, 0, out, base + 245, Math.min(name.length, 39));
        }
        return out;
    }

    /**
     * skills.bin as app.assist.SkillTable reads it: a record count, then 572-byte records whose fields sit at
     * (row * 572 + offset): class at 16, missile at 74 and state at 132 (0xFFFF none), required level at 374,
     * prerequisites at 386, mana at 394, cost shift at 396, cost at 398, and (as HudRenderer reads it) the row
     * in skilldesc.bin at 408. The skills of the builds in builds.json (sorceress and paladin) with made-up levels
     * and prerequisites; Fire Bolt (36) carries missile 58 and cost 640, the reader's sample. The other rows
     * belong to no class.
     */
    static byte[] skills() {
        int count = 357;
        byte[] out = new byte[4 + count * 572];
        out[0] = (byte) count;
        out[1] = (byte) (count >> 8);
        for (int i = 0; i < count; i++) {
            out[i * 572 + 16] = -1;
            out[i * 572 + 74] = out[i * 572 + 75] = out[i * 572 + 132] = out[i * 572 + 133] = -1;
        }
        for (int i = 0; i < SKILL_ROWS.length; i++) {
            int[] r = SKILL_ROWS[i];
            int base = r[0] * 572;
            out[base + 408] = (byte) (i + 1);
            out[base + 16] = (byte) r[1];
            out[base + 374] = (byte) r[2];
            out[base + 386] = (byte) r[3];
            out[base + 394] = 1;
        }
        out[36 * 572 + 74] = 58;
        out[36 * 572 + 75] = 0;
        out[36 * 572 + 398] = (byte) (640 & 0xFF);
        out[36 * 572 + 399] = (byte) (640 >> 8);
        return out;
    }

    /** The build skills: skill, class, required level, prerequisite, skill tree tab and column (row by level). */
    static final int[][] SKILL_ROWS = {{36, 1, 1, 0, 3, 2}, {37, 1, 1, 0, 3, 3}, {40, 1, 1, 0, 1, 3},
        {43, 1, 6, 0, 2, 2}, {47, 1, 12, 36, 3, 2}, {54, 1, 18, 43, 2, 2}, {56, 1, 24, 47, 3, 2}, {61, 1, 30, 0, 3, 3},
        {96, 3, 1, 0, 3, 1}, {98, 3, 1, 0, 1, 1}, {106, 3, 12, 96, 3, 1}, {108, 3, 18, 98, 1, 1},
        {122, 3, 30, 108, 1, 1}};

    /**
     * skilldesc.bin as HudRenderer reads it: a record count, then 16-byte records whose fields sit at (row * 16 +
     * offset): skill tree tab at 6, row at 7, column at 8, icon at 11, name and description string ids at 12 and 14
     * (0xFFFF: none). Row 0 is no skill's; row i + 1 places SKILL_ROWS[i] on its tab, in the row of its level.
     */
    static byte[] skillDescs() {
        int count = SKILL_ROWS.length + 1;
        byte[] out = new byte[4 + count * 16];
        out[0] = (byte) count;
        for (int i = 0; i < count; i++) Arrays.fill(out, i * 16 + 12, i * 16 + 16, (byte) -1);
        for (int i = 0; i < SKILL_ROWS.length; i++) {
            int base = (i + 1) * 16;
            out[base + 6] = (byte) SKILL_ROWS[i][4];
            out[base + 7] = (byte) (SKILL_ROWS[i][2] / 6 + 1);
            out[base + 8] = (byte) SKILL_ROWS[i][5];
        }
        return out;
    }

    /** The rune, gem and skull codes the materials grid looks up in misc.bin (SkillGrid's order). */
    static final String[] MATERIALS = {
        "r01", "r02", "r03", "r04", "r05", "r06", "r07", "r08", "r09", "r10", "r11", "r12", "r13", "r14", "r15",
        "r16", "r17", "r18", "r19", "r20", "r21", "r22", "r23", "r24", "r25", "r26", "r27", "r28", "r29", "r30",
        "r31", "r32", "r33", "gcv", "gfv", "gsv", "gzv", "gpv", "gcy", "gfy", "gsy", "gly", "gpy", "gcb", "gfb",
        "gsb", "glb", "gpb", "gcg", "gfg", "gsg", "glg", "gpg", "gcr", "gfr", "gsr", "glr", "gpr", "gcw", "gfw",
        "gsw", "glw", "gpw", "skc", "skf", "sku", "skl", "skz",
    };

    private static int materialGroup(String code) {
        if (code.startsWith("r")) return ORANGE;
        if (code.startsWith("sk")) return GREY;
        switch (code.charAt(2)) {
            case 'v': return PURPLE;
            case 'y': return GOLD;
            case 'b': return BLUE;
            case 'g': return GREEN;
            case 'r': return RED;
            default: return CYAN;
        }
    }

    /** misc.bin: a record count, then 424-byte records with the inventory graphic at 32 and the code at 128. */
    static byte[] misc() {
        byte[] out = new byte[4 + MATERIALS.length * 424];
        out[0] = (byte) MATERIALS.length;
        for (int i = 0; i < MATERIALS.length; i++) {
            int base = 4 + i * 424;
            byte[] inv = ("inv" + MATERIALS[i]).getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(inv, 0, out, base + 32, inv.length);
            byte[] code = (MATERIALS[i] + " ").getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(code, 0, out, base + 128, 4);
            out[base + 286] = (byte) ExcelTables.materialType(MATERIALS[i]);
        }
        return out;
    }

    // ---- sounds ----

    /** A mono 16-bit 22050 Hz WAV of {@code samples} samples of a sine at {@code hz}. */
    static byte[] wav(int hz, int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {'R', 'I', 'F', 'F'}, 0, 4);
        MpqWriter.writeInt(out, 36 + samples * 2);
        out.write(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}, 0, 8);
        MpqWriter.writeInt(out, 16);
        MpqWriter.writeShort(out, 1);
        MpqWriter.writeShort(out, 1);
        MpqWriter.writeInt(out, 22050);
        MpqWriter.writeInt(out, 44100);
        MpqWriter.writeShort(out, 2);
        MpqWriter.writeShort(out, 16);
        out.write(new byte[] {'d', 'a', 't', 'a'}, 0, 4);
        MpqWriter.writeInt(out, samples * 2);
        for (int i = 0; i < samples; i++) {
            MpqWriter.writeShort(out, (int) Math.round(6000 * StrictMath.sin(2 * StrictMath.PI * hz * i / 22050.0)));
        }
        return out.toByteArray();
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(data);
        }
    }
}
