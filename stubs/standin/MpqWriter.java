// Stand-in: part of the stand-in game folder (stands for the game's own MPQ data archives).
// Writes a plain MPQ (format version 0, 4096-byte sectors, tables encrypted as the format
// requires, files zlib-compressed per sector where that is smaller, else stored), so that
// app.archive.MpqArchive and com.caltania.diablo2.Archive can read made-up game data.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

public final class MpqWriter {

    private static final int SECTOR_SIZE = 4096;
    private static final int[] CRYPT = new int[0x500];

    static {
        int seed = 0x00100001;
        for (int i = 0; i < 256; i++) {
            for (int j = 0, idx = i; j < 5; j++, idx += 256) {
                int high = (seed * 125 + 3) % 0x2AAAAB;
                seed = (high * 125 + 3) % 0x2AAAAB;
                CRYPT[idx] = (high & 0xFFFF) << 16 | (seed & 0xFFFF);
            }
        }
    }

    /** Files in the order they were added; a later add of the same name replaces the earlier. */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private boolean compress = true;

    /** Adds one file under its archive name (backslashes, any case). */
    public MpqWriter add(String name, byte[] data) {
        files.put(name, data);
        return this;
    }

    /** Whether sectors are zlib-compressed where that is smaller (default) or all stored raw. */
    public MpqWriter compress(boolean on) {
        compress = on;
        return this;
    }

    /** Writes the archive with a (listfile). */
    public void write(File out) throws IOException {
        StringBuilder list = new StringBuilder();
        for (String name : files.keySet()) list.append(name).append("\r\n");
        List<String> names = new ArrayList<>(files.keySet());
        List<byte[]> contents = new ArrayList<>(files.values());
        names.add("(listfile)");
        contents.add(list.toString().getBytes(StandardCharsets.ISO_8859_1));

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] block = new int[names.size() * 4];
        for (int i = 0; i < names.size(); i++) {
            byte[] packed = pack(contents.get(i));
            block[i * 4] = 32 + body.size();
            block[i * 4 + 1] = packed.length;
            block[i * 4 + 2] = contents.get(i).length;
            block[i * 4 + 3] = 0x8000_0000 | 0x0000_0200; // exists, compressed (sector table)
            body.write(packed);
        }

        int hashCount = 16;
        while (hashCount < names.size() * 2) hashCount <<= 1;
        int[] hash = new int[hashCount * 4];
        java.util.Arrays.fill(hash, 0xFFFFFFFF);
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            int slot = hash(name, 0) & (hashCount - 1);
            while (hash[slot * 4 + 3] != 0xFFFFFFFF) slot = (slot + 1) & (hashCount - 1);
            hash[slot * 4] = hash(name, 1);
            hash[slot * 4 + 1] = hash(name, 2);
            hash[slot * 4 + 2] = 0; // locale 0, platform 0
            hash[slot * 4 + 3] = i;
        }

        int hashPos = 32 + body.size();
        int blockPos = hashPos + hashCount * 16;
        int total = blockPos + names.size() * 16;
        ByteArrayOutputStream all = new ByteArrayOutputStream(total);
        all.write(new byte[] {'M', 'P', 'Q', 0x1A});
        writeInt(all, 32);
        writeInt(all, total);
        writeShort(all, 0);
        writeShort(all, 3); // 512 << 3 = 4096
        writeInt(all, hashPos);
        writeInt(all, blockPos);
        writeInt(all, hashCount);
        writeInt(all, names.size());
        body.writeTo(all);
        all.write(encrypt(hash, hash("(hash table)", 3)));
        all.write(encrypt(block, hash("(block table)", 3)));
        File parent = out.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            all.writeTo(os);
        }
    }

    /** A sector offset table, then each sector zlib-packed behind the mask byte 0x02, or raw. */
    private byte[] pack(byte[] data) throws IOException {
        int sectors = (data.length + SECTOR_SIZE - 1) / SECTOR_SIZE;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] offsets = new int[sectors + 1];
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int tableSize = (sectors + 1) * 4;
        for (int s = 0; s < sectors; s++) {
            offsets[s] = tableSize + payload.size();
            int from = s * SECTOR_SIZE, len = Math.min(SECTOR_SIZE, data.length - from);
            byte[] z = compress ? deflate(data, from, len) : null;
            if (z != null && z.length + 1 < len) {
                payload.write(2);
                payload.write(z);
            } else {
                payload.write(data, from, len);
            }
        }
        offsets[sectors] = tableSize + payload.size();
        for (int o : offsets) writeInt(out, o);
        payload.writeTo(out);
        return out.toByteArray();
    }

    private static byte[] deflate(byte[] data, int from, int len) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            deflater.setInput(data, from, len);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /** The MPQ name hash of the given type (0 slot, 1 and 2 checks, 3 key). */
    static int hash(String s, int type) {
        int seed1 = 0x7FED7FED, seed2 = 0xEEEEEEEE;
        for (int i = 0; i < s.length(); i++) {
            int ch = Character.toUpperCase(s.charAt(i));
            if (ch == '/') ch = '\\';
            seed1 = CRYPT[(type << 8) + (ch & 0xFF)] ^ (seed1 + seed2);
            seed2 = ch + seed1 + seed2 + (seed2 << 5) + 3;
        }
        return seed1;
    }

    /** The MPQ block cipher over the table words, little-endian out. */
    private static byte[] encrypt(int[] words, int key) {
        byte[] out = new byte[words.length * 4];
        int seed = key, key2 = 0xEEEEEEEE;
        for (int i = 0; i < words.length; i++) {
            key2 += CRYPT[0x400 + (seed & 0xFF)];
            int plain = words[i];
            int cipher = plain ^ (seed + key2);
            seed = ((~seed << 21) + 0x11111111) | (seed >>> 11);
            key2 = plain + key2 + (key2 << 5) + 3;
            out[i * 4] = (byte) cipher;
            out[i * 4 + 1] = (byte) (cipher >>> 8);
            out[i * 4 + 2] = (byte) (cipher >>> 16);
            out[i * 4 + 3] = (byte) (cipher >>> 24);
        }
        return out;
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }

    static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
    }
}
