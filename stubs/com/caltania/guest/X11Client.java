// Stand-in for the game's X side (what Wine's winex11.drv does for it): a small X11 client over the app's
// X server socket (<rootfs>/tmp/.X11-unix/X0, DISPLAY=:0). It makes the connection, creates, names and maps
// a window, draws into it with PutImage, and reads the events, replies and errors the server sends.
// Tests use it directly; run as a program (main) it shows one window and prints the events it gets.
package com.caltania.guest;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class X11Client implements Closeable {
    // event masks
    public static final int KEY_PRESS = 1, KEY_RELEASE = 2, BUTTON_PRESS = 4, BUTTON_RELEASE = 8;
    public static final int POINTER_MOTION = 64, EXPOSURE = 0x8000, STRUCTURE_NOTIFY = 0x20000;
    public static final int FOCUS_CHANGE = 0x200000, PROPERTY_CHANGE = 0x400000;
    // event codes
    public static final int ERROR = 0, REPLY = 1, KEY_PRESS_EVENT = 2, KEY_RELEASE_EVENT = 3;
    public static final int BUTTON_PRESS_EVENT = 4, BUTTON_RELEASE_EVENT = 5, MOTION_NOTIFY = 6;
    public static final int ENTER_NOTIFY = 7, LEAVE_NOTIFY = 8, FOCUS_IN = 9, EXPOSE = 12;
    public static final int MAP_NOTIFY = 19, CONFIGURE_NOTIFY = 22, PROPERTY_NOTIFY = 28;
    public static final int ATOM_WM_NAME = 39, ATOM_STRING = 31;

    /** One message from the server: an error, a reply or an event (its 32 bytes, a reply's rest too). */
    public static final class Message {
        public final ByteBuffer bytes;

        Message(ByteBuffer bytes) {
            this.bytes = bytes;
        }

        /** 0 error, 1 reply, else the event code. */
        public int type() {
            return bytes.get(0) & 0x7F;
        }

        /** An error's code, an event's detail (button, keycode), a reply's data byte. */
        public int detail() {
            return bytes.get(1) & 0xFF;
        }

        public int sequence() {
            return bytes.getShort(2) & 0xFFFF;
        }

        public int int32(int offset) {
            return bytes.getInt(offset);
        }

        public int card16(int offset) {
            return bytes.getShort(offset) & 0xFFFF;
        }

        public short int16(int offset) {
            return bytes.getShort(offset);
        }

        /** For an error: the request's major opcode. */
        public int errorMajor() {
            return bytes.get(10) & 0xFF;
        }

        /** For key and button events: the event window and the position in it. */
        public int eventWindow() {
            return bytes.getInt(12);
        }

        public int eventX() {
            return bytes.getShort(24);
        }

        public int eventY() {
            return bytes.getShort(26);
        }

        @Override
        public String toString() {
            switch (type()) {
                case ERROR:
                    return "error " + detail() + " (value " + int32(4) + ", request " + errorMajor() + ", seq " + sequence() + ")";
                case REPLY:
                    return "reply seq " + sequence();
                case KEY_PRESS_EVENT: case KEY_RELEASE_EVENT: case BUTTON_PRESS_EVENT: case BUTTON_RELEASE_EVENT:
                case MOTION_NOTIFY:
                    return "event " + type() + " detail " + detail() + " window 0x" + Integer.toHexString(eventWindow())
                            + " at " + eventX() + "," + eventY();
                default:
                    return "event " + type();
            }
        }
    }

    private final SocketChannel channel;
    private final LinkedBlockingQueue<Object> incoming = new LinkedBlockingQueue<>();
    private final List<Message> events = new ArrayList<>();
    private final Thread reader;
    private int sequence;
    private int nextId;
    public final boolean accepted;
    public int idBase;
    public int idMask;
    public int root;
    public int screenWidth;
    public int screenHeight;
    /** Why the server refused the connection, or null. */
    public String refusal;

    private X11Client(SocketChannel channel, int protocolMajor) throws IOException {
        this.channel = channel;
        ByteBuffer setup = order(ByteBuffer.allocate(12));
        setup.put((byte) 'l').put((byte) 0).putShort((short) protocolMajor).putShort((short) 0)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
        send(setup);
        ByteBuffer head = read(8);
        ByteBuffer rest = read(4 * (head.getShort(6) & 0xFFFF));
        accepted = head.get(0) == 1;
        if (!accepted) {
            refusal = new String(rest.array(), 0, head.get(1) & 0xFF, StandardCharsets.ISO_8859_1);
        } else {
            idBase = rest.getInt(4);
            idMask = rest.getInt(8);
            int vendorLength = rest.getShort(16) & 0xFFFF;
            int formats = rest.get(21) & 0xFF;
            int screen = 32 + ((vendorLength + 3) & ~3) + 8 * formats;
            root = rest.getInt(screen);
            screenWidth = rest.getShort(screen + 20) & 0xFFFF;
            screenHeight = rest.getShort(screen + 22) & 0xFFFF;
        }
        reader = new Thread(this::readLoop, "x11 client");
        reader.setDaemon(true);
        reader.start();
    }

    /** Connects to the server's socket file and makes the connection (protocol 11.0, little-endian). */
    public static X11Client connect(String socketPath) throws IOException {
        return connect(socketPath, 11);
    }

    public static X11Client connect(String socketPath, int protocolMajor) throws IOException {
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        channel.connect(UnixDomainSocketAddress.of(socketPath));
        return new X11Client(channel, protocolMajor);
    }

    private static ByteBuffer order(ByteBuffer buffer) {
        return buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    private ByteBuffer read(int n) throws IOException {
        ByteBuffer buffer = order(ByteBuffer.allocate(n));
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new EOFException("server closed the connection");
            }
        }
        buffer.flip();
        return buffer;
    }

    private void readLoop() {
        try {
            while (true) {
                ByteBuffer message = read(32);
                if ((message.get(0) & 0x7F) == REPLY) {
                    int extra = 4 * message.getInt(4);
                    if (extra > 0) {
                        ByteBuffer whole = order(ByteBuffer.allocate(32 + extra));
                        whole.put(message).put(read(extra)).flip();
                        message = whole;
                    }
                }
                incoming.put(new Message(message));
            }
        } catch (IOException | InterruptedException e) {
            incoming.add(e);
        }
    }

    private synchronized void send(ByteBuffer request) throws IOException {
        request.flip();
        while (request.hasRemaining()) {
            channel.write(request);
        }
    }

    /** Sends a request of the given opcode and data byte; body is everything after the 4-byte header. */
    public synchronized int request(int major, int data, byte[] body) throws IOException {
        int length = 4 + ((body.length + 3) & ~3);
        ByteBuffer request = order(ByteBuffer.allocate(length));
        request.put((byte) major).put((byte) data).putShort((short) (length / 4)).put(body);
        request.position(length);
        send(request);
        return ++sequence;
    }

    /** Sends bytes as they are (for requests that break the protocol); counts them as one request. */
    public synchronized int raw(byte[] bytes) throws IOException {
        send(order(ByteBuffer.allocate(bytes.length)).put(bytes));
        return ++sequence;
    }

    public static ByteBuffer body(int size) {
        return order(ByteBuffer.allocate(size));
    }

    public int newId() {
        return idBase | (++nextId & idMask);
    }

    /** The next message, events included; null when none came within timeoutMs. */
    public Message next(long timeoutMs) throws IOException, InterruptedException {
        synchronized (events) {
            if (!events.isEmpty()) {
                return events.remove(0);
            }
        }
        Object item = incoming.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (item instanceof IOException) {
            incoming.add(item);
            throw (IOException) item;
        }
        return (Message) item;
    }

    /** The next event of the given type; other events are kept for later. Null on timeout. */
    public Message awaitEvent(int type, long timeoutMs) throws IOException, InterruptedException {
        synchronized (events) {
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i).type() == type) {
                    return events.remove(i);
                }
            }
        }
        long end = System.currentTimeMillis() + timeoutMs;
        List<Message> skipped = new ArrayList<>();
        try {
            while (System.currentTimeMillis() < end) {
                Object item = incoming.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (item instanceof IOException) {
                    incoming.add(item);
                    throw (IOException) item;
                }
                if (item == null) {
                    break;
                }
                Message message = (Message) item;
                if (message.type() == type) {
                    return message;
                }
                skipped.add(message);
            }
            return null;
        } finally {
            synchronized (events) {
                events.addAll(skipped);
            }
        }
    }

    /** Waits for the reply or error to request seq; events meanwhile are kept. */
    public Message awaitAnswer(int seq, long timeoutMs) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<Message> skipped = new ArrayList<>();
        try {
            while (System.currentTimeMillis() < end) {
                Object item = incoming.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (item instanceof IOException) {
                    incoming.add(item);
                    throw (IOException) item;
                }
                if (item == null) {
                    break;
                }
                Message message = (Message) item;
                if (message.type() <= REPLY && message.sequence() == (seq & 0xFFFF)) {
                    return message;
                }
                skipped.add(message);
            }
            return null;
        } finally {
            synchronized (events) {
                events.addAll(skipped);
            }
        }
    }

    // ---- requests ----

    public int createWindow(int parent, int x, int y, int width, int height, int eventMask) throws IOException {
        int id = newId();
        ByteBuffer b = body(36).putInt(id).putInt(parent).putShort((short) x).putShort((short) y)
                .putShort((short) width).putShort((short) height).putShort((short) 0).putShort((short) 1)
                .putInt(0).putInt(0x2 | 0x800).putInt(0).putInt(eventMask);
        request(1, 24, b.array());
        return id;
    }

    public void selectInput(int window, int eventMask) throws IOException {
        request(2, 0, body(12).putInt(window).putInt(0x800).putInt(eventMask).array());
    }

    public void setTitle(int window, String title) throws IOException {
        byte[] text = title.getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer b = body(20 + text.length).putInt(window).putInt(ATOM_WM_NAME).putInt(ATOM_STRING)
                .put((byte) 8).put(new byte[3]).putInt(text.length).put(text);
        request(18, 0, b.array());
    }

    public int internAtom(String name, boolean onlyIfExists) throws IOException, InterruptedException {
        byte[] text = name.getBytes(StandardCharsets.ISO_8859_1);
        int seq = request(16, onlyIfExists ? 1 : 0, body(4 + text.length).putShort((short) text.length)
                .putShort((short) 0).put(text).array());
        Message reply = awaitAnswer(seq, 5000);
        return reply != null && reply.type() == REPLY ? reply.int32(8) : -1;
    }

    public void mapWindow(int window) throws IOException {
        request(8, 0, body(4).putInt(window).array());
    }

    public void configureWindow(int window, int x, int y, int width, int height) throws IOException {
        request(12, 0, body(24).putInt(window).putShort((short) 0xF).putShort((short) 0)
                .putInt(x).putInt(y).putInt(width).putInt(height).array());
    }

    public void setInputFocus(int window) throws IOException {
        request(42, 2, body(8).putInt(window).putInt(0).array());
    }

    public int createGC(int drawable) throws IOException {
        int id = newId();
        request(55, 0, body(12).putInt(id).putInt(drawable).putInt(0).array());
        return id;
    }

    /**
     * A 24-bit ZPixmap image, one int (0xRRGGBB) a pixel, row after row; sent in strips of rows so
     * that each request stays within the 16-bit request length (as Xlib does).
     */
    public void putImage(int drawable, int gc, int x, int y, int width, int height, int[] pixels) throws IOException {
        int rowsPerRequest = Math.max(1, (0xFFFF * 4 - 24) / (4 * width));
        for (int top = 0; top < height; top += rowsPerRequest) {
            int rows = Math.min(rowsPerRequest, height - top);
            ByteBuffer b = body(20 + 4 * width * rows).putInt(drawable).putInt(gc)
                    .putShort((short) width).putShort((short) rows).putShort((short) x).putShort((short) (y + top))
                    .put((byte) 0).put((byte) 24).putShort((short) 0);
            for (int i = top * width; i < (top + rows) * width; i++) {
                b.putInt(pixels[i] & 0xFFFFFF);
            }
            request(72, 2, b.array());
        }
    }

    /** GetInputFocus as a round trip: when it returns, the server has handled every earlier request. */
    public Message sync() throws IOException, InterruptedException {
        return awaitAnswer(request(43, 0, new byte[0]), 5000);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    /**
     * Connects to the socket args[0] (default: DISPLAY's socket under the working directory, which the
     * guest runs in: the rootfs), shows an 800x600 window titled args[1], prints the events.
     */
    public static void main(String[] args) throws Exception {
        String display = System.getenv("DISPLAY") != null ? System.getenv("DISPLAY") : ":0";
        String socket = args.length > 0 ? args[0]
                : new java.io.File("tmp/.X11-unix/X" + display.substring(display.indexOf(':') + 1).split("\\.")[0])
                        .getAbsolutePath();
        String title = args.length > 1 ? args[1] : "Diablo II";
        try (X11Client client = connect(socket)) {
            if (!client.accepted) {
                System.err.println("refused: " + client.refusal);
                System.exit(1);
            }
            int window = client.createWindow(client.root, 0, 0, 800, 600, KEY_PRESS | KEY_RELEASE | BUTTON_PRESS
                    | BUTTON_RELEASE | POINTER_MOTION | EXPOSURE | STRUCTURE_NOTIFY | FOCUS_CHANGE);
            client.setTitle(window, title);
            client.mapWindow(window);
            client.setInputFocus(window);
            int gc = client.createGC(window);
            int[] pixels = new int[800 * 600];
            for (int y = 0; y < 600; y++) {
                for (int x = 0; x < 800; x++) {
                    pixels[y * 800 + x] = (x * 255 / 800) << 16 | (y * 255 / 600) << 8 | 0x40;
                }
            }
            client.putImage(window, gc, 0, 0, 800, 600, pixels);
            System.out.println("window 0x" + Integer.toHexString(window) + " shown");
            while (true) {
                Message message = client.next(60000);
                if (message != null) {
                    System.out.println(message);
                }
            }
        } catch (EOFException e) {
            System.out.println("server closed the connection");
        }
    }
}
