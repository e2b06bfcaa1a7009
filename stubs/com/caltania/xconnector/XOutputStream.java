// Stand-in for the output stream of the maker's native socket library (com.caltania.xconnector, minified
// names e(deadline, timeout) = take the write slot, b() = send what was written: 0 sent, 1 the client
// is not reading): writes in the client's byte order into a buffer that goes out on a non-blocking
// Unix domain socket.
package com.caltania.xconnector;

import app.connector.ConnectionSlot;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class XOutputStream {
    private final ReentrantLock slot = new ReentrantLock();
    private ByteBuffer buffer = ByteBuffer.allocate(4096);
    private ByteOrder order = ByteOrder.LITTLE_ENDIAN;
    private SocketChannel channel;
    private int slotTimeoutMs = 2000;

    synchronized void attach(SocketChannel channel, int initialSize) {
        this.channel = channel;
        if (initialSize > buffer.capacity()) {
            buffer = ByteBuffer.allocate(initialSize);
        }
        buffer.order(order);
    }

    synchronized void detach() {
        channel = null;
        buffer.clear();
    }

    public synchronized void setByteOrder(ByteOrder order) {
        this.order = order;
        buffer.order(order);
    }

    /**
     * Takes the write slot, waiting at most deadlineMs for it; null when another writer holds it
     * that long. timeoutMs is how long b() waits for a client that does not read.
     */
    public ConnectionSlot e(int deadlineMs, int timeoutMs) {
        try {
            if (!slot.tryLock(deadlineMs, TimeUnit.MILLISECONDS)) {
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        slotTimeoutMs = timeoutMs;
        return new ConnectionSlot(this::releaseSlot);
    }

    private void releaseSlot() {
        slot.unlock();
    }

    /** Sends what is buffered: 0 when all went out, 1 when the client read too little in time. */
    public int b() {
        return flush(slotTimeoutMs);
    }

    /** Sends what is buffered, waiting up to timeoutMs for room in the socket. */
    public int flush(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (this) {
            if (channel == null) {
                buffer.clear();
                return 0;
            }
            buffer.flip();
            try {
                while (buffer.hasRemaining()) {
                    if (channel.write(buffer) == 0) {
                        if (System.currentTimeMillis() >= end) {
                            return 1;
                        }
                        wait(1);
                    }
                }
                return 0;
            } catch (IOException e) {
                // The client is gone; the connector notices on its next read.
                buffer.position(buffer.limit());
                return 0;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 1;
            } finally {
                buffer.compact();
            }
        }
    }

    private void ensure(int n) {
        if (buffer.remaining() < n) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + n));
            buffer.flip();
            bigger.put(buffer);
            bigger.order(order);
            buffer = bigger;
        }
    }

    public synchronized void writeByte(int value) {
        ensure(1);
        buffer.put((byte) value);
    }

    public synchronized void writeShort(int value) {
        ensure(2);
        buffer.putShort((short) value);
    }

    public synchronized void writeInt(int value) {
        ensure(4);
        buffer.putInt(value);
    }

    public synchronized void writePad(int count) {
        ensure(count);
        for (int i = 0; i < count; i++) {
            buffer.put((byte) 0);
        }
    }

    public synchronized void write(byte[] bytes, int offset, int length) {
        ensure(length);
        buffer.put(bytes, offset, length);
    }
}
