package app.archive;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** A read-only MPQ archive.                                                     */
public final class MpqArchive implements Closeable {

    /**
     * Compared against the first four bytes read little-endian, so the bytes on disk appear in the
     * order the trailing comment shows.
     */
    private static final int HEADER_MAGIC = 0x1A51504D; // "MPQ\x1A"

    // ---- the instance (the file, the tables, the crypt data) ----

    private final RandomAccessFile file;
    /**
     * Both stay null unless loadKey accepts the trailing key block; readAt only applies the
     * keystream when encryptionKey is set.
     */
    private int[] keySeed;
    private int[] encryptionKey;
    private long keyOffset = Long.MAX_VALUE; // bytes before keyOffset run through the cipher

    // ---- the shared static tables, filled at class load ----

    // the MPQ crypt table (0x500 ints).
    private static final int[] cryptTable = new int[0x500];

    // the decrypted hash table / block table, each entry is 4 words
    // {hashA, hashB, locale/platform, blockIndex} or {filePos, packed, unpacked, flags}
    private final int[] hashTable;
    private final int[] blockTable;
    private final int sectorSize;
    // the file offset of the `MPQ\x1A` header; every table location the header
    // stores is relative to it.
    private final long archiveOffset;

    static {
        // Fills five 256-entry ranges: entry i of range r sits at i + 256*r. Each entry takes two
        // steps of a generator mod 0x2AAAAB, the first giving the high 16 bits and the second the
        // low 16 bits.
        int seed = 0x00100001;
        for (int i = 0; i < 256; i++) {
            for (int j = 0, idx = i; j < 5; j++, idx += 256) {
                int high = (seed * 125 + 3) % 0x2AAAAB;
                seed = (high * 125 + 3) % 0x2AAAAB;
                cryptTable[idx] = (high & 0xFFFF) << 16 | (seed & 0xFFFF);
            }
        }
    }

    /** Opens {@code path} and reads its header, hash and block tables. */
    public MpqArchive(File path) throws IOException {
        file = new RandomAccessFile(path, "r");
        try {
            // Must run before the header search, because readAt starts undoing the keystream as soon
            // as loadKey sets the key, and the magic is only recognisable in the undone bytes.
            loadKey();

            // locate the `MPQ\x1A` header, searched in 512-byte steps within the first MiB
            long magicAt = -1;
            // The header is only looked for at 512-byte aligned offsets below 1 MiB, or below the file
            // end if that comes first.
            for (long off = 0, limit = Math.min(file.length(), 0x10_0000); off < limit; off += 0x200) {
                byte[] magic = readAt(off, 4);
                if (readIntLE(magic, 0) == HEADER_MAGIC) { magicAt = off; break; }
            }
            // The constructor does not complete, so the caller never gets an object to close; the file
            // is closed here instead.
            if (magicAt < 0) { file.close(); throw new IOException("no MPQ: " + path); }
            archiveOffset = magicAt;

            byte[] header = readAt(magicAt, 32);
            // The sector size is 512 shifted left by the header's 16-bit field, e.g. a field of 3
            // gives 4096 bytes.
            sectorSize = 0x200 << readUShortLE(header, 14);
            // Table offsets are relative to archiveOffset; the counts are entries of 16 bytes each.
            int hashTableOfs = readIntLE(header, 16);
            int blockTableOfs = readIntLE(header, 20);
            int hashCount = readIntLE(header, 24);
            int blockCount = readIntLE(header, 28);

            // the hash and block tables are encrypted with the hash (type 3) of their names
            hashTable = readTable(hashTableOfs, hashCount, hashString("(hash table)", 3));
            blockTable = readTable(blockTableOfs, blockCount, hashString("(block table)", 3));
        } catch (IOException | RuntimeException e) {
            file.close();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    /** Reads the archive key from the 16-byte block at the end of the file and, if its check
     *  words match, enables the keystream for everything before that block. A file that starts
     *  with the MPQ magic, or is shorter than 48 bytes, stays untouched. */
    private void loadKey() throws IOException {
        long fileSize = file.length();
        // 48 bytes is a 32-byte header plus the 16-byte key block.
        if (fileSize < 48) return; // not even room for a header plus the key block

        byte[] magic = new byte[4];
        byte[] block = new byte[16]; // {nonce (2 words), check (2 words)}
        file.seek(0);
        file.readFully(magic);
        if (readIntLE(magic, 0) == HEADER_MAGIC) return; // a plain .mpq, not a keyed blob
        file.seek(fileSize - 16);
        file.readFully(block);

        int[] primary = new int[8];
        for (int i = 0; i < 8; i++) {
            // Each of the eight key words is primaryTable[i] XORed with the mixed
            // secondaryTable[i].
            primary[i] = ConstantTables.primaryTable[i] ^ mixKey(ConstantTables.secondaryTable[i], i);
        }
        int[] nonce = {readIntLE(block, 0), readIntLE(block, 4)};
        int[] check = new int[16]; // its first two words must equal the block's check words
        // Block counter -1 is used only for the check. Data blocks use offset >>> 6, which is
        // never all ones, so the check keystream is never reused for data.
        chachaBlock(primary, nonce, -1, check);
        // On a mismatch the key is not set, and the file is read exactly as stored.
        if (check[0] != readIntLE(block, 8) || check[1] != readIntLE(block, 12)) return;

        encryptionKey = primary;
        keySeed = nonce;
        // The key block and anything after it are never XORed.
        keyOffset = fileSize - 16;
    }

    /** One ChaCha block with 8 rounds; `counter` is the 64-bit block counter (the nonce is the other
     * 64-bit lane). */
    static void chachaBlock(int[] key, int[] nonce, long counter, int[] out) {
        int[] state = new int[16];
        // The standard ChaCha constants, followed by the 8 key words, the 64-bit counter split
        // into low and high words, and the two nonce words.
        state[0] = 0x61707865; state[1] = 0x3320646E; state[2] = 0x79622D32; state[3] = 0x6B206574;
        state[4] = key[0]; state[5] = key[1]; state[6] = key[2]; state[7] = key[3];
        state[8] = key[4]; state[9] = key[5]; state[10] = key[6]; state[11] = key[7];
        state[12] = (int) counter; state[13] = (int) (counter >>> 32);
        state[14] = nonce[0]; state[15] = nonce[1];
        var working = state.clone();
        // Each pass does a column round and a diagonal round, so 4 passes give 8 rounds.
        for (int i = 0; i < 4; i++) {
            quarterRound(working, 0, 4, 8, 12); quarterRound(working, 1, 5, 9, 13);
            quarterRound(working, 2, 6, 10, 14); quarterRound(working, 3, 7, 11, 15);
            quarterRound(working, 0, 5, 10, 15); quarterRound(working, 1, 6, 11, 12);
            quarterRound(working, 2, 7, 8, 13); quarterRound(working, 3, 4, 9, 14);
        }
        for (int i = 0; i < 16; i++) out[i] = working[i] + state[i];
    }

    private static void quarterRound(int[] s, int a, int b, int c, int d) {
        s[a] += s[b]; s[d] = Integer.rotateLeft(s[d] ^ s[a], 16);
        s[c] += s[d]; s[b] = Integer.rotateLeft(s[b] ^ s[c], 12);
        s[a] += s[b]; s[d] = Integer.rotateLeft(s[d] ^ s[a], 8);
        s[c] += s[d]; s[b] = Integer.rotateLeft(s[b] ^ s[c], 7);
    }

    // mixes one word of the secondary key with its index
    private static int mixKey(int miniKey, int index) {
        // The multiplications wrap modulo 2^32.
        int x = miniKey * 0x9E3779B1 + (index + 1) * 0x7F4A7C15;
        // The rotation for indexes 0..7 is 3, 10, 17, 24, 31, 6, 13, 20.
        x = Integer.rotateLeft(x, (index * 7 + 3) & 31);
        return x ^ 0xA5C3E1F7;
    }

    // ---- lookup & extraction ------------------------------------------------

    /** Returns a file's whole contents, or {@code null} when the archive has no  such (existing)  file. */
    public synchronized byte[] readFile(String name) throws IOException {
        // The method is synchronized because every readAt seeks the one shared RandomAccessFile.
        int blockIndex = findHashEntry(name);
        if (blockIndex < 0) return null;
        // The block index comes from the decrypted hash table and is checked before it is used.
        if (blockIndex >= blockTable.length / 4) throw new IOException("bad block index " + blockIndex);

        int fileOffset = blockTable[blockIndex * 4];
        int packedSize = blockTable[blockIndex * 4 + 1];
        int fileSize = blockTable[blockIndex * 4 + 2];
        int flags = blockTable[blockIndex * 4 + 3];

        if ((flags & 0x8000_0000) == 0) return null; // the file-exists flag is not set

        // an encrypted file's key is the hash of its base name, adjusted by its
        // position and size when the key-fix flag is set
        int key = 0;
        if ((flags & 0x0001_0000) != 0) {
            // Only the text after the last backslash or forward slash is hashed.
            key = hashString(name.substring(Math.max(name.lastIndexOf('\\'), name.lastIndexOf('/')) + 1), 3);
            // The key-fix adjustment uses fileOffset relative to archiveOffset, e.g. (key + 0x400)
            // ^ 5000.
            if ((flags & 0x0002_0000) != 0) key = (key + fileOffset) ^ fileSize;
        }

        // Caps the allocation at 128 MiB; negative sizes from the table are rejected.
        if (fileSize < 0 || fileSize > 0x800_0000) throw new IOException("bad file size " + fileSize);
        byte[] out = new byte[fileSize];
        // The mask covers both 0x100, which decompressSector treats as imploded, and 0x200.
        boolean compressed = (flags & 0x0000_0300) != 0; // is it "compressed"
        if ((flags & 0x0100_0000) != 0) { // single unit
            byte[] raw = readAt(archiveOffset + Integer.toUnsignedLong(fileOffset), packedSize);
            if ((flags & 0x0001_0000) != 0) decryptBuffer(raw, raw.length, key);
            if (compressed && packedSize < fileSize) {
                decompressSector(raw, raw.length, out, 0, fileSize, flags);
            } else if (packedSize >= fileSize) {
                System.arraycopy(raw, 0, out, 0, fileSize);
            } else {
                throw new IOException("bad single unit size");
            }
            return out;
        }

        int sectorSize = this.sectorSize;
        // Rounds up, e.g. 10000 bytes with 4096-byte sectors gives 3 sectors; an empty file gives
        // none.
        int sectorCount = (fileSize + sectorSize - 1) / sectorSize;

        // sector offsets: sectorCount + 1 entries, the last one marks the end of the data
        int[] offs;
        if (compressed) {
            byte[] table = readAt(archiveOffset + Integer.toUnsignedLong(fileOffset), (sectorCount + 1) * 4);
            // The sector offset table uses the file key minus one; the sectors use key + i.
            if ((flags & 0x0001_0000) != 0) decryptBuffer(table, table.length, key - 1);
            offs = new int[sectorCount + 1];
            // Offsets are relative to fileOffset, not to archiveOffset.
            for (int i = 0; i <= sectorCount; i++) offs[i] = readIntLE(table, i * 4);
        } else { // uncompressed always hold the exact sector with no sector table
            offs = new int[sectorCount + 1];
            // For 10000 bytes in 4096-byte sectors this gives 0, 4096, 8192, 10000.
            for (int i = 0; i <= sectorCount; i++) offs[i] = Math.min(this.sectorSize * i, fileSize);
        }

        for (int i = 0; i < sectorCount; i++) {
            int sectorUnpacked = Math.min(this.sectorSize, fileSize - i * this.sectorSize);
            int sectorPacked = offs[i + 1] - offs[i];
            // A sector can never be stored larger than its unpacked size, and an empty sector is
            // rejected.
            if (sectorPacked <= 0 || sectorPacked > sectorUnpacked) throw new IOException("bad sector table");
            byte[] raw = readAt(archiveOffset + Integer.toUnsignedLong(fileOffset) + offs[i], sectorPacked);
            if ((flags & 0x0001_0000) != 0) decryptBuffer(raw, sectorPacked, key + i);
            // A sector stored at full size is raw even inside a compressed file.
            if (compressed && sectorPacked < sectorUnpacked) {
                decompressSector(raw, sectorPacked, out, i * this.sectorSize, sectorUnpacked, flags);
            } else {
                System.arraycopy(raw, 0, out, i * this.sectorSize, sectorUnpacked);
            }
        }
        return out;
    }

    /** Decompresses one sector: imploded files (flag 0x100) go straight to explode, others are
     * dispatched on the sector's leading compression-mask byte. */
    private static void decompressSector(byte[] input, int len, byte[] out, int outOffset, int outLen, int flags) throws IOException {
        // Imploded data has no mask byte, so explode starts at input[0].
        if ((flags & 0x100) != 0) { explode(input, 0, len, out, outOffset, outLen); return; }
        int method = input[0] & 0xFF;
        switch (method) {
            case 8 -> explode(input, 1, len, out, outOffset, outLen); // IMPLODE
            case 2 -> { // zlib
                Inflater inflater = new Inflater();
                // Skips the mask byte.
                inflater.setInput(input, 1, len - 1);
                try {
                    inflater.inflate(out, outOffset, outLen);
                } catch (DataFormatException e) { throw new IOException(e); }
                finally {
                    inflater.end();
                }
            }
            default -> {
                // only Huffman and/or one ADPCM mode (mono 0x40 / stereo 0x80) are supported;
                // any other combination is rejected
                if (method != 0 && (method & 0x3E) == 0) {
                    int huffOrAdpcm = method & 0xC0;
                    // Both ADPCM bits set together are rejected.
                    if (huffOrAdpcm != 0xC0) {
                        byte[] stage = input;
                        int stageLen = len;
                        int off = 1;
                        if ((method & 1) != 0) { // Huffman is stage 1 (input right after the mask)
                            stage = DataDecompressor.decompress(input, 1, len, outLen);
                            stageLen = stage.length;
                            // off -1 means there is no ADPCM stage; 0 means ADPCM reads the
                            // Huffman output from its start.
                            off = huffOrAdpcm == 0 ? -1 : 0; // none ends the chain
                        }
                        if (off >= 0) { // ADPCM is the final stage
                            // Bit 0x80 selects 2 channels; without Huffman, ADPCM reads input from
                            // index 1 up to len.
                            int n = DataDecompressor.decodeAdpcm(stage, off, stageLen, out, outOffset, outLen, (method & 0x80) != 0 ? 2 : 1);
                            if (n == outLen) return;
                            throw new IOException("ADPCM sector " + n + " of " + outLen + " bytes");
                        }
                        // Huffman alone must produce exactly outLen bytes.
                        if (stageLen == outLen) { System.arraycopy(stage, 0, out, outOffset, outLen); return; }
                        throw new IOException("Huffman sector " + stageLen + " of " + outLen + " bytes");
                    }
                }
                throw new IOException(String.format(Locale.ROOT, "compression 0x%02X not supported", method));
            }
        }
    }

    // ---- Encryption ----

    /** Probes the hash table from the slot given by {@code name}'s hash and returns the block
     *  index of its entry, or -1 once an empty slot is reached or every slot was checked. */
    private int findHashEntry(String name) {
        // The & masks below only wrap correctly when the entry count is a power of two. An empty
        // table runs no probes and returns -1.
        int modImageSize = hashTable.length / 4;
        // Hash type 0 picks the start slot, and types 1 and 2 are the two check hashes.
        int cheooseIndex = hashString(name, 0) & (modImageSize - 1);
        int hashA = hashString(name, 1), hashB = hashString(name, 2);
        for (int i = 0; i < modImageSize; i++) {
            int n = (cheooseIndex + i) & (modImageSize - 1);
            int blockedIndex = hashTable[n * 4 + 3];
            if (blockedIndex == 0xFFFFFFFF) return -1; // empty slot: not in the archive
            // A removed slot (0xFFFFFFFE) never matches but does not end the probe the way an
            // empty slot does.
            if (hashTable[n * 4] == hashA && hashTable[n * 4 + 1] == hashB
                    && blockedIndex != 0xFFFFFFFE) /* removed slot: keep probing */ return blockedIndex;
        }
        return -1;
    }

    /** hash an MPQ filename. */
    static int hashString(String s, int type) {
        int seed1 = 0x7FED7FED, seed2 = 0xEEEEEEEE;
        for (int i = 0; i < s.length(); i++) {
            // Names compare case-insensitively; only the low byte of each character indexes the
            // table.
            int ch = Character.toUpperCase(s.charAt(i));
            if (ch == '/') ch = '\\'; // forward slashes fold to backslashes
            // (type << 8) selects one 256-entry range of cryptTable.
            seed1 = cryptTable[(type << 8) + (ch & 0xFF)] ^ (seed1 + seed2);
            seed2 = ch + seed1 + seed2 + (seed2 << 5) + 3;
        }
        return seed1;
    }

    /**
     * Reads {@code entries} four-word MPQ table entries at {@code offset}
     * and decrypts them in place with the table's hash key.
     */
    private int[] readTable(int offset, int entries, int tableKey) throws IOException {
        // The cap keeps entries * 16 within int range.
        if (entries < 0 || entries > Integer.MAX_VALUE / 16) throw new IOException("bad table size " + entries);
        byte[] raw = readAt(archiveOffset + Integer.toUnsignedLong(offset), entries * 16);
        // readAt has already undone the archive keystream, so the block cipher sees the stored
        // table bytes.
        decryptBuffer(raw, raw.length, tableKey);
        int[] words = new int[entries * 4];
        for (int i = 0; i < words.length; i++) words[i] = readIntLE(raw, i * 4);
        return words;
    }

    /**
     * Decrypts the whole 4-byte words of {@code data[0..length)} in place with the MPQ block
     * cipher keyed by {@code key}; a trailing partial word stays as it is.
     */
    private static void decryptBuffer(byte[] data, int length, int key) {
        int seed = key, key2 = 0xEEEEEEEE;
        for (int i = 0; i + 4 <= length; i += 4) {
            // Uses the fifth range of cryptTable.
            key2 += cryptTable[0x400 + (seed & 0xFF)];
            int cipher = readIntLE(data, i);
            int plain = cipher ^ (seed + key2);
            seed = ((~seed << 21) + 0x11111111) | (seed >>> 11);
            // The next key depends on the decrypted word, so decryption must start at word 0 of
            // the buffer.
            key2 = plain + key2 + (key2 << 5) + 3;
            data[i] = (byte) plain;
            data[i + 1] = (byte) (plain >>> 8);
            data[i + 2] = (byte) (plain >>> 16);
            data[i + 3] = (byte) (plain >>> 24);
        }
    }


    // ---- explode decompression ----

    /** One static Huffman table: {@code symbols} holds the symbols ordered by code length,
     * {@code codeLengthCounts} the number of codes of each length (1..13); codes are
     * consecutive per length, the first code of the next length doubles. */
    private static final class HuffmanTable {
        /**
         * Index 0 counts unused (zero-length) symbols; indexes 1..13 are code lengths.
         */
        final short[] codeLengthCounts = new short[14];
        final short[] symbols;

        /** builds a canonical Huffman decode table from its run-length-packed code lengths
         * (length in bits 0-3, repeats-1 in bits 4-7). */
        HuffmanTable(int symbolCount, int[] packedLengths) {
            symbols = new short[symbolCount];
            // At most 256 symbols; the packed runs must not expand past that.
            short[] lengths = new short[256];
            int count = 0;
            for (int p : packedLengths) {
                // For example, a packed byte 0x41 gives 5 symbols of length 1.
                for (int repeat = (p >> 4) + 1, length = p & 15; repeat-- > 0; ) lengths[count++] = (short) length;
            }
            for (int i = 0; i < count; i++) codeLengthCounts[lengths[i]]++;
            short[] startIndex = new short[14];
            // startIndex[len] becomes the number of symbols with a shorter nonzero length.
            for (int i = 1; i < 13; i++) startIndex[i + 1] = (short) (startIndex[i] + codeLengthCounts[i]);
            for (int i = 0; i < count; i++) {
                // Symbols of equal length keep ascending order, which makes the code canonical.
                if (lengths[i] != 0) symbols[startIndex[lengths[i]]++] = (short) i;
            }
        }
    }

    /**
     * Reads bits lowest-first from data[begin..end); readBits and readHuffman share bitBuffer and
     * bitCount.
     */
    private static final class BitReader {
        final byte[] data;
        final int limit;
        int bitBuffer, bitCount, pos;

        BitReader(byte[] data, int begin, int end) {
            this.data = data;  pos = begin;  limit = end;
        }

        /** The next {@code count} bits of the low-bit-first stream. */
        int readBits(int count) throws IOException {
            while (bitCount < count) {
                if (pos >= limit) throw new IOException("explode: out of input");
                // New bytes go above the bits still held, keeping the stream LSB-first.
                bitBuffer |= (data[pos++] & 0xFF) << bitCount;
                bitCount += 8;
            }
            int value = bitBuffer;  bitBuffer >>= count;  bitCount -= count;
            // count 0 returns 0 and consumes nothing, which is how the zero extra-bit classes
            // read.
            return value & ((1 << count) - 1);
        }

        /** Reads one canonical code, one bit at a time, tracking the first code and the
         * symbol index at which each length's block starts. */
        int readHuffman(HuffmanTable table) throws IOException {
            int bits = bitBuffer, count = bitCount, code = 0, first = 0, index = 0;
            for (int len = 1, i = 1; ; len++) {
                boolean emptyWord = count <= 0; // the current byte is used up
                if (emptyWord) count = 14 - len;
                if (count == 0) throw new IOException("explode: bad code");
                if (emptyWord) {
                    if (pos >= limit) throw new IOException("explode: out of input");
                    bits = data[pos++] & 0xFF;
                    if (count > 8) count = 8;
                }
                code |= bits & 1 ^ 1; // code bits are stored inverted
                bits >>= 1; count--;
                // A code belongs to this length when it lies below the first code of this length
                // plus the count of codes of this length.
                int blockEnd = first + table.codeLengthCounts[i++];
                if (code < blockEnd) {
                    bitBuffer = bits;  bitCount = (bitCount - len) & 7;
                    return table.symbols[index + (code - first)];
                }
                index += table.codeLengthCounts[i - 1];
                // The next length's first code is this block's end doubled.
                first = blockEnd << 1;
                code <<= 1;
            }
        }
    }

    /**
     * The explode code tables: literal bytes, the sixteen length classes (each a
     * {@link #lengthBase} plus {@link #lengthExtraBits} extra bits) and the high bits of
     * a match distance.
     */
    private static final HuffmanTable literalCodes = new HuffmanTable(0x100,
            new int[]{0x0b, 0x7c, 0x08, 0x07, 0x1c, 0x07, 0xbc, 0x0d, 0x4c, 0x04, 0x0a, 0x08, 0x0c, 0x0a,
                    0x0c, 0x0a, 0x08, 0x17, 0x08, 0x09, 0x07, 0x06, 0x07, 0x08, 0x07, 0x06, 0x37, 0x08, 0x17,
                    0x18, 0x0c, 0x0b, 0x07, 0x09, 0x0b, 0x0c, 0x06, 0x07, 0x16, 0x05, 0x07, 0x18, 0x06, 0x0b,
                    0x09, 0x06, 0x07, 0x16, 0x07, 0x0b, 0x26, 0x07, 0x09, 0x08, 0x19, 0x0b, 0x08, 0x0b, 0x09,
                    0x0c, 0x08, 0x0c, 0x05, 0x26, 0x05, 0x26, 0x05, 0x0b, 0x07, 0x05, 0x06, 0x15, 0x06, 0x0a,
                    0x35, 0x08, 0x07, 0x18, 0x0a, 0x1b, 0x2c, 0xfd, 0xfd, 0xfd, 0xfc, 0xfc, 0xfc, 0x0d, 0x0c,
                    0x2d, 0x0c, 0x2d, 0x0c, 0x3d, 0x0c, 0x2d, 0x2c, 0xad});
    private static final HuffmanTable lengthCodes = new HuffmanTable(0x10, new int[]{0x02, 0x23, 0x24, 0x35, 0x26, 0x17});
    private static final HuffmanTable distanceCodes = new HuffmanTable(0x40, new int[]{0x02, 0x14, 0x35, 0xe6, 0xf7, 0x97, 0xf8});
    private static final short[] lengthBase = {3, 2, 4, 5, 6, 7, 8, 9, 10, 12, 16, 24, 40, 72, 136, 264};
    private static final byte[] lengthExtraBits = {0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8};

    /** The explode decompressor: a 2-byte header (binary or Huffman literals, dictionary bits 4..6),
     * then LSB-first bits of literal or match events; input is read from {@code off} up to
     * {@code limit}, and a match length of 519 ends the stream. */
    static void explode(byte[] input, int off, int limit, byte[] out, int outOffset, int outLen) throws IOException {
        BitReader in = new BitReader(input, off, limit);
        int packType = in.readBits(8);   // 0 = binary literals, 1 = Huffman literals
        int indexBits = in.readBits(8);
        // Only 4..6 index bits are accepted.
        if (packType > 1 || indexBits < 4 || indexBits > 6) throw new IOException("explode: bad header");
        int end = outOffset + outLen;
        // Output stops at outLen even without an end marker.
        for (int op = outOffset; op < end; ) {
            if (in.readBits(1) == 0) {
                out[op++] = (byte) (packType != 0 ? in.readHuffman(literalCodes) : in.readBits(8));
            } else {
                int cls = in.readHuffman(lengthCodes);
                // For example, class 8 gives 10 or 11, and class 15 gives 264..519.
                int matchLen = lengthBase[cls] + in.readBits(lengthExtraBits[cls]);
                if (matchLen == 519) break;        // 519 after class 15 = end-of-stream
                // Length-2 matches take 2 low bits instead of indexBits. For example, with
                // indexBits 6, high 3 and low 5, the distance is (3<<6)+5+1 = 198.
                int dist = (in.readHuffman(distanceCodes) << (matchLen == 2 ? 2 : indexBits)) + in.readBits(matchLen == 2 ? 2 : indexBits) + 1;
                // There is no preset dictionary, so a match may only reach back into this output.
                if (dist > op - outOffset) throw new IOException("explode: distance too far back");
                // Copying byte by byte lets a distance shorter than the length repeat bytes; the
                // match is cut off at end.
                for (int l = 0; l < matchLen && op < end; l++, op++) out[op] = out[op - dist];
            }
        }
    }

    // ---- reading and byte helpers (the MPQ is little-endian) ----

    private byte[] readAt(long offset, int size) throws IOException {
        // Checked before allocating, so a bad size or offset from a table throws instead of
        // reading past the file.
        if (size < 0 || offset < 0 || offset + size > file.length()) throw new IOException("read beyond the archive");
        byte[] b = new byte[size];
        file.seek(offset);
        file.readFully(b);
        if (encryptionKey != null) applyKeyAt(b, offset); // undo the archive keystream
        return b;
    }

    /** xors whichever stretch of {@code chunk} (a run starting at absolute {@code offset})
     * lies inside the keystream range - a run with no overlap is a no-op. */
    private void applyKeyAt(byte[] chunk, long offset) {
        xorStream(chunk, encryptionKey, keySeed, offset, keyOffset);
    }

    /** XORs the part of {@code chunk} that lies before {@code keyOffset} with the ChaCha
     * keystream at the chunk's absolute {@code offset} (64 bytes per block counter). */
    static void xorStream(byte[] chunk, int[] key, int[] nonce, long offset, long keyOffset) {
        // Only bytes before keyOffset are XORed. For example, 100 bytes starting 40 before
        // keyOffset have only their first 40 XORed.
        int overlap = (int) Math.max(0, Math.min(chunk.length, keyOffset - offset));
        int[] block = new int[16];
        // Offset 130 starts at block counter 2, byte 2 of that block.
        long wordOff = offset >>> 6;
        int bit = (int) (offset & 63);
        for (int pos = 0; pos < overlap; wordOff++) {
            chachaBlock(key, nonce, wordOff, block);
            for (; bit < 64 && pos < overlap; bit++, pos++) {
                // Byte k of a block is byte (k & 3) of word k >> 2, little-endian.
                chunk[pos] ^= (byte) (block[bit >> 2] >>> (bit & 3) * 8);
            }
            bit = 0;
        }
    }

    /** Reads the little-endian 32-bit word at {@code bytes[i..i+3]}. */
    private static int readIntLE(byte[] bytes, int i) {
        return (bytes[i] & 0xFF) | (bytes[i + 1] & 0xFF) << 8 | (bytes[i + 2] & 0xFF) << 16
                | (bytes[i + 3] & 0xFF) << 24;
    }

    /** Reads a little-endian unsigned 16-bit word (the header's sector-size field). */
    private static int readUShortLE(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }
}
