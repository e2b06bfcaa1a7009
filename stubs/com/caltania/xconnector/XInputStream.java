// Stand-in for the input stream of the maker's native socket library (com.caltania.xconnector, minified
// names a() = bytes left, q(n) = skip): the bytes read from one client, read in the client's byte order.
package com.caltania.xconnector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;

public class XInputStream {
    private ByteBuffer buffer = ByteBuffer.allocate(4096).flip();
    private ByteOrder order = ByteOrder.LITTLE_ENDIAN;

    void setInitialSize(int size) {
        if (size > buffer.capacity()) {
            buffer = ByteBuffer.allocate(size).flip();
        }
    }

    /** Reads what the channel has; returns the count or -1 at its end. */
    synchronized int fill(ReadableByteChannel channel) throws IOException {
        buffer.compact();
        if (!buffer.hasRemaining()) {
            ByteBuffer bigger = ByteBuffer.allocate(buffer.capacity() * 2);
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
        int n;
        try {
            n = channel.read(buffer);
        } finally {
            buffer.flip();
        }
        buffer.order(order);
        return n;
    }

    /** Bytes left to read. */
    public int a() {
        return buffer.remaining();
    }

    /** Skips n bytes, at most those left. */
    public void q(int n) {
        buffer.position(buffer.position() + Math.max(0, Math.min(n, buffer.remaining())));
    }

    public void setByteOrder(ByteOrder order) {
        this.order = order;
        buffer.order(order);
    }

    public ByteOrder getByteOrder() {
        return order;
    }

    public int position() {
        return buffer.position();
    }

    public void position(int position) {
        buffer.position(position);
    }

    public byte peekByte(int offset) {
        return buffer.get(buffer.position() + offset);
    }

    public int peekUnsignedShort(int offset) {
        return buffer.getShort(buffer.position() + offset) & 0xFFFF;
    }

    public byte readByte() {
        return buffer.get();
    }

    public int readUnsignedByte() {
        return buffer.get() & 0xFF;
    }

    public short readShort() {
        return buffer.getShort();
    }

    public int readUnsignedShort() {
        return buffer.getShort() & 0xFFFF;
    }

    public int readInt() {
        return buffer.getInt();
    }

    public void read(byte[] into, int offset, int length) {
        buffer.get(into, offset, length);
    }
}
