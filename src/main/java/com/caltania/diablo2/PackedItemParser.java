/*
 * Walks a little-endian layout: from offset 55 it skips a counted block of 11-byte entries, 5 more
 * bytes, a counted block of 16-byte type entries and one of 16-byte corpse entries, then one byte.
 * It then requires a marker byte of 1 and reads one four-byte PackedItem for each type entry.
 */
package com.caltania.diablo2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class PackedItemParser {
    /** Four bytes read for one entry. */
    public static final class PackedItem {
        public final int tag;
        public final int value;
        public final int flags;
        public final int extra;

        PackedItem(int tag, int value, int flags, int extra) {
            this.tag = tag;
            this.value = value;
            this.flags = flags;
            this.extra = extra;
        }
    }

    /** Reads the four-byte entries after the header blocks; null if the data is malformed or the marker isn't 1. */
    public static PackedItem[] parseItems(byte[] item, int size) {
        // A negative size makes wrap throw, which the catch below turns into null.
        if (item == null || size > item.length) return null;
        try {
            ByteBuffer b = ByteBuffer.wrap(item, 0, size).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) b).position(55);
            int headerEntryCount = b.get() & 0xff;
            ((Buffer) b).position(b.position() + headerEntryCount * 11);
            ((Buffer) b).position(b.position() + 5);
            int typeCount = b.get() & 0xff;
            ((Buffer) b).position(b.position() + typeCount * 16);
            int corpseCount = b.get() & 0xff;
            ((Buffer) b).position(b.position() + corpseCount * 16);
            if (!b.hasRemaining()) return null;
            b.get();
            // The check covers the marker byte plus four bytes per entry, so the loop below can't
            // run short; for example, typeCount 3 needs 13 bytes.
            if (b.remaining() < 1 + typeCount * 4 || (b.get() & 0xff) != 1) return null;
            PackedItem[] packedItems = new PackedItem[typeCount];
            for (int i = 0; i < packedItems.length; i++)
                packedItems[i] = new PackedItem(b.get() & 0xff, b.get() & 0xff, b.get() & 0xff, b.get() & 0xff);
            return packedItems;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
