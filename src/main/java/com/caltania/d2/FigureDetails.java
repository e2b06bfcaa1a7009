package com.caltania.d2;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The detail block at the end of the figure packet: after the "full" byte a count, then per
 * detail id u32, slot u8, x u16, y u16 (little-endian). The parts before it are skipped in the
 * layout {@link Codec#parseFigure} reads.
 */
public final class FigureDetails {
    private FigureDetails() {
    }

    public static final class Detail {
        public final long id;
        public final int slot, x, y;

        Detail(long id, int slot, int x, int y) {
            this.id = id;
            this.slot = slot;
            this.x = x;
            this.y = y;
        }
    }

    /** The details, or null when the packet has no detail block or is malformed. */
    public static Detail[] parse(byte[] packet, int length) {
        if (packet == null || length > packet.length) return null;
        try {
            ByteBuffer b = ByteBuffer.wrap(packet, 0, length).order(ByteOrder.LITTLE_ENDIAN);
            // seq, gen, modMs, name, four values, points, level, gold, stash gold, pointer.
            b.position(55);
            int places = b.get() & 0xff;
            b.position(b.position() + places * 11 + 5);
            for (int list = 0; list < 2; list++) {
                int count = b.get() & 0xff;
                b.position(b.position() + count * 16);
            }
            // The "full" byte, then the block.
            if (b.remaining() < 2) return null;
            b.get();
            int count = b.get() & 0xff;
            Detail[] out = new Detail[count];
            for (int i = 0; i < count; i++) {
                out[i] = new Detail(b.getInt() & 0xffffffffL, b.get() & 0xff, b.getShort() & 0xffff,
                        b.getShort() & 0xffff);
            }
            return out;
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            return null;
        }
    }
}
