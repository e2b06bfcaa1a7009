package app.input;

import android.os.SystemClock;

import app.events.ErrorEvent;
import app.events.NoReplyEvent;
import app.events.ReplyEvent;
import app.util.BitFlags;

import com.caltania.xconnector.RequestListener;
import com.caltania.xconnector.XInputStream;
import com.caltania.xconnector.XOutputStream;
import com.caltania.xserver.Pixmap;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The X11 request decoder: the connection setup, then the core requests a plain client sends
 * (windows, atoms, properties, event masks, focus, graphics contexts, pixmaps, images). Each
 * request is decoded under the server lock; a request that breaks the protocol gets an X error.
 */
public class RequestHandlerFactory implements RequestListener {
    private static final byte STATUS_SETUP = 0;
    private static final byte STATUS_CONNECTED = 1;
    private static final byte STATUS_REFUSED = 2;

    static final int VISUAL_TRUE_COLOR = 0x21;
    static final int DEFAULT_COLORMAP = 0x20;

    // event masks
    private static final int EXPOSURE = 0x8000;
    private static final int STRUCTURE_NOTIFY = 0x20000;
    private static final int FOCUS_CHANGE = 0x200000;
    private static final int PROPERTY_CHANGE = 0x400000;

    /** The smallest length in bytes of each request handled; others are BadRequest. */
    private static final int[] MIN_LENGTH = new int[128];

    static {
        Arrays.fill(MIN_LENGTH, -1);
        MIN_LENGTH[1] = 32;   // CreateWindow
        MIN_LENGTH[2] = 12;   // ChangeWindowAttributes
        MIN_LENGTH[4] = 8;    // DestroyWindow
        MIN_LENGTH[8] = 8;    // MapWindow
        MIN_LENGTH[10] = 8;   // UnmapWindow
        MIN_LENGTH[12] = 12;  // ConfigureWindow
        MIN_LENGTH[14] = 8;   // GetGeometry
        MIN_LENGTH[16] = 8;   // InternAtom
        MIN_LENGTH[17] = 8;   // GetAtomName
        MIN_LENGTH[18] = 24;  // ChangeProperty
        MIN_LENGTH[19] = 12;  // DeleteProperty
        MIN_LENGTH[20] = 24;  // GetProperty
        MIN_LENGTH[42] = 12;  // SetInputFocus
        MIN_LENGTH[43] = 4;   // GetInputFocus
        MIN_LENGTH[53] = 16;  // CreatePixmap
        MIN_LENGTH[54] = 8;   // FreePixmap
        MIN_LENGTH[55] = 16;  // CreateGC
        MIN_LENGTH[56] = 12;  // ChangeGC
        MIN_LENGTH[60] = 8;   // FreeGC
        MIN_LENGTH[72] = 24;  // PutImage
        MIN_LENGTH[98] = 8;   // QueryExtension
        MIN_LENGTH[99] = 4;   // ListExtensions
        MIN_LENGTH[101] = 8;  // GetKeyboardMapping
        MIN_LENGTH[127] = 4;  // NoOperation
    }

    /** A request that ends in an X error. */
    private static final class XError extends Exception {
        final int code;
        final int value;

        XError(int code, int value) {
            super(null, null, false, false);
            this.code = code;
            this.value = value;
        }
    }

    private final Set<Integer> graphicsContexts = new HashSet<>();

    @Override
    public boolean handleRequest(com.caltania.xconnector.a_2 connection) throws IOException {
        ClientConnection client = (ClientConnection) connection;
        XInputStream in = client.d();
        switch (client.getStatus()) {
            case STATUS_SETUP:
                return setup(client, in, client.e());
            case STATUS_REFUSED:
                in.q(in.a());
                return true;
            default:
                return request(client, in);
        }
    }

    // ---- connection setup ----

    private boolean setup(ClientConnection client, XInputStream in, XOutputStream out) {
        if (in.a() < 12) {
            return false;
        }
        int start = in.position();
        byte orderByte = in.readByte();
        ByteOrder order = orderByte == 'B' ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        in.setByteOrder(order);
        out.setByteOrder(order);
        in.readByte();
        int major = in.readUnsignedShort();
        int minor = in.readUnsignedShort();
        int nameLength = in.readUnsignedShort();
        int dataLength = in.readUnsignedShort();
        in.readShort();
        int rest = pad4(nameLength) + pad4(dataLength);
        if (in.a() < rest) {
            in.position(start);
            return false;
        }
        in.q(rest);
        if ((orderByte != 'l' && orderByte != 'B') || major != 11) {
            byte[] reason = "Protocol 11 only".getBytes(StandardCharsets.ISO_8859_1);
            out.writeByte(0);
            out.writeByte(reason.length);
            out.writeShort(11);
            out.writeShort(0);
            out.writeShort(pad4(reason.length) / 4);
            out.write(reason, 0, reason.length);
            out.writePad(pad4(reason.length) - reason.length);
            client.setStatus(STATUS_REFUSED);
            return true;
        }
        byte[] reply = setupReply(client, order);
        out.write(reply, 0, reply.length);
        client.setStatus(STATUS_CONNECTED);
        return true;
    }

    private byte[] setupReply(ClientConnection client, ByteOrder order) {
        ContainerEngine engine = client.xServer;
        byte[] vendor = "Caltania".getBytes(StandardCharsets.ISO_8859_1);
        int[][] formats = {{1, 1}, {24, 32}, {32, 32}};
        ByteBuffer b = ByteBuffer.allocate(8 + 32 + pad4(vendor.length) + 8 * formats.length + 40 + 8 + 24)
                .order(order);
        b.put((byte) 1).put((byte) 0).putShort((short) 11).putShort((short) 0);
        b.putShort((short) ((b.capacity() - 8) / 4));
        b.putInt(1);                                              // release
        b.putInt(client.clientId << ContainerEngine.ID_SHIFT);    // resource-id-base
        b.putInt(ContainerEngine.ID_MASK);                        // resource-id-mask
        b.putInt(0);                                              // motion buffer
        b.putShort((short) vendor.length);
        b.putShort((short) 0xFFFF);                               // maximum request length
        b.put((byte) 1).put((byte) formats.length);               // screens, formats
        b.put((byte) 0).put((byte) 0);                            // image LSBFirst, bitmap LeastSignificant
        b.put((byte) 32).put((byte) 32);                          // scanline unit and pad
        b.put((byte) 8).put((byte) 255);                          // keycodes
        b.putInt(0);
        b.put(vendor).put(new byte[pad4(vendor.length) - vendor.length]);
        for (int[] format : formats) {
            b.put((byte) format[0]).put((byte) format[1]).put((byte) 32).put(new byte[5]);
        }
        b.putInt(ContainerEngine.ROOT_WINDOW);
        b.putInt(DEFAULT_COLORMAP);
        b.putInt(0xFFFFFF).putInt(0);                             // white, black pixel
        b.putInt(0);                                              // current input masks
        b.putShort((short) engine.rootDir.width).putShort((short) engine.rootDir.height);
        b.putShort((short) (engine.rootDir.width / 4)).putShort((short) (engine.rootDir.height / 4));
        b.putShort((short) 1).putShort((short) 1);                // installed maps
        b.putInt(VISUAL_TRUE_COLOR);
        b.put((byte) 0).put((byte) 0).put((byte) 24).put((byte) 1);
        b.put((byte) 24).put((byte) 0).putShort((short) 1).putInt(0);
        b.putInt(VISUAL_TRUE_COLOR).put((byte) 4).put((byte) 8).putShort((short) 256);
        b.putInt(0xFF0000).putInt(0xFF00).putInt(0xFF).putInt(0);
        return b.array();
    }

    // ---- requests ----

    private boolean request(ClientConnection client, XInputStream in) {
        if (in.a() < 4) {
            return false;
        }
        int length = in.peekUnsignedShort(2) * 4;
        if (length != 0 && in.a() < length) {
            return false;
        }
        int major = in.readUnsignedByte();
        int data = in.readUnsignedByte();
        in.readUnsignedShort();
        client.incrementSequence();
        if (length == 0) {
            // The big-request form needs BIG-REQUESTS, which is not offered.
            client.sendEvent(new ErrorEvent(ErrorEvent.BAD_LENGTH, 0, 0, major));
            return true;
        }
        client.setBudget(length - 4);
        try (ResourceLock lock = client.xServer.acquireLock()) {
            if (major >= MIN_LENGTH.length || MIN_LENGTH[major] < 0) {
                throw new XError(ErrorEvent.BAD_REQUEST, 0);
            }
            if (length < MIN_LENGTH[major]) {
                throw new XError(ErrorEvent.BAD_LENGTH, 0);
            }
            decode(client, in, major, data);
        } catch (XError e) {
            client.sendEvent(new ErrorEvent(e.code, e.value, 0, major));
        } catch (BufferUnderflowException e) {
            client.sendEvent(new ErrorEvent(ErrorEvent.BAD_LENGTH, 0, 0, major));
        }
        client.throttle();
        return true;
    }

    private void decode(ClientConnection client, XInputStream in, int major, int data) throws XError {
        ContainerEngine engine = client.xServer;
        switch (major) {
            case 1:
                createWindow(client, in, data);
                break;
            case 2: {
                WindowResource window = window(engine, in.readInt());
                int mask = in.readInt();
                applyAttributes(client, window, mask, in);
                break;
            }
            case 4: {
                WindowResource window = window(engine, in.readInt());
                if (window.id != ContainerEngine.ROOT_WINDOW) {
                    engine.windowTracker.forget(window.id);
                }
                break;
            }
            case 8:
            case 10:
                mapWindow(engine, window(engine, in.readInt()), major == 8);
                break;
            case 12:
                configureWindow(client, in);
                break;
            case 14:
                getGeometry(client, in.readInt());
                break;
            case 16:
                internAtom(client, in, data != 0);
                break;
            case 17:
                getAtomName(client, in.readInt());
                break;
            case 18:
                changeProperty(client, in, data);
                break;
            case 19: {
                WindowResource window = window(engine, in.readInt());
                int property = atom(engine, in.readInt());
                if (window.deleteProperty(property)) {
                    propertyNotify(window, property, 1);
                }
                break;
            }
            case 20:
                getProperty(client, in, data != 0);
                break;
            case 42:
                setInputFocus(engine, in.readInt());
                break;
            case 43: {
                WindowResource focus = engine.dispatcher.getFocus();
                client.sendEvent(new ReplyEvent(1).card32(focus != null ? focus.id : 0));
                break;
            }
            case 53:
                createPixmap(client, in, data);
                break;
            case 54: {
                int id = in.readInt();
                if (!engine.pixmapTracker.contains(id)) {
                    throw new XError(ErrorEvent.BAD_PIXMAP, id);
                }
                engine.pixmapTracker.release(id);
                break;
            }
            case 55: {
                int id = in.readInt();
                drawable(engine, in.readInt());
                newId(client, id);
                graphicsContexts.add(id);
                break;
            }
            case 56:
            case 60: {
                int id = in.readInt();
                if (!graphicsContexts.contains(id)) {
                    throw new XError(13, id); // BadGC
                }
                if (major == 60) {
                    graphicsContexts.remove(id);
                }
                break;
            }
            case 72:
                putImage(client, in, data);
                break;
            case 98: {
                // No extension is offered.
                int nameLength = in.readUnsignedShort();
                checkRemaining(client, 2 + nameLength);
                client.sendEvent(new ReplyEvent(0).card8(0).card8(0).card8(0).card8(0));
                break;
            }
            case 99:
                client.sendEvent(new ReplyEvent(0));
                break;
            case 101:
                getKeyboardMapping(client, in);
                break;
            default:
                // 127 NoOperation
                break;
        }
    }

    private void createWindow(ClientConnection client, XInputStream in, int depth) throws XError {
        ContainerEngine engine = client.xServer;
        int id = in.readInt();
        WindowResource parent = window(engine, in.readInt());
        int x = in.readShort();
        int y = in.readShort();
        int width = in.readUnsignedShort();
        int height = in.readUnsignedShort();
        int border = in.readUnsignedShort();
        int windowClass = in.readUnsignedShort();
        int visual = in.readInt();
        int mask = in.readInt();
        if (width == 0 || height == 0) {
            throw new XError(ErrorEvent.BAD_VALUE, 0);
        }
        if (windowClass > 2) {
            throw new XError(ErrorEvent.BAD_VALUE, windowClass);
        }
        if (depth != 0 && depth != 24 && depth != 32) {
            throw new XError(ErrorEvent.BAD_MATCH, 0);
        }
        if (visual != 0 && visual != VISUAL_TRUE_COLOR) {
            throw new XError(ErrorEvent.BAD_MATCH, 0);
        }
        if ((mask & ~0x7FFF) != 0) {
            throw new XError(ErrorEvent.BAD_VALUE, mask);
        }
        newId(client, id);
        checkRemaining(client, 4 * Integer.bitCount(mask));
        WindowResource window = engine.createWindow(id, parent, x, y, width, height, border);
        client.addResource(window);
        applyAttributes(client, window, mask, in);
    }

    /** The value list of CreateWindow and ChangeWindowAttributes, one word per bit of mask. */
    private void applyAttributes(ClientConnection client, WindowResource window, int mask, XInputStream in)
            throws XError {
        checkRemaining(client, 4 * Integer.bitCount(mask));
        if ((mask & ~0x7FFF) != 0) {
            throw new XError(ErrorEvent.BAD_VALUE, mask);
        }
        for (int bit = 0; bit < 15; bit++) {
            if ((mask & (1 << bit)) == 0) {
                continue;
            }
            int value = in.readInt();
            if (bit == 1) {
                window.setBackground(0xFF000000 | value);
            } else if (bit == 11) {
                client.updateEventMask(window, new BitFlags(value));
            }
        }
    }

    private void mapWindow(ContainerEngine engine, WindowResource window, boolean map) {
        if (window.id == ContainerEngine.ROOT_WINDOW || window.isMapped() == map) {
            return;
        }
        engine.mapWindow(window, map);
        window.sendEvent(STRUCTURE_NOTIFY, new NoReplyEvent(map ? NoReplyEvent.MAP_NOTIFY : NoReplyEvent.UNMAP_NOTIFY, 0)
                .card32(window.id).card32(window.id).card8(0));
        if (map && window.isViewable()) {
            window.sendEvent(EXPOSURE, new NoReplyEvent(NoReplyEvent.EXPOSE, 0)
                    .card32(window.id).card16(0).card16(0)
                    .card16(window.getWidth()).card16(window.getHeight()).card16(0));
        }
    }

    private void configureWindow(ClientConnection client, XInputStream in) throws XError {
        ContainerEngine engine = client.xServer;
        WindowResource window = window(engine, in.readInt());
        int mask = in.readUnsignedShort();
        in.readShort();
        checkRemaining(client, 4 * Integer.bitCount(mask));
        int x = window.getX();
        int y = window.getY();
        int width = window.getWidth();
        int height = window.getHeight();
        int border = window.getBorderWidth();
        boolean raise = false;
        for (int bit = 0; bit < 7; bit++) {
            if ((mask & (1 << bit)) == 0) {
                continue;
            }
            int value = in.readInt();
            switch (bit) {
                case 0: x = (short) value; break;
                case 1: y = (short) value; break;
                case 2: width = value & 0xFFFF; break;
                case 3: height = value & 0xFFFF; break;
                case 4: border = value & 0xFFFF; break;
                case 6: raise = value == 0; break;
                default: break;
            }
        }
        if ((mask & ~0x7F) != 0 || width == 0 || height == 0) {
            throw new XError(ErrorEvent.BAD_VALUE, mask);
        }
        if (window.id == ContainerEngine.ROOT_WINDOW) {
            return;
        }
        engine.configureWindow(window, x, y, width, height, border);
        if (raise) {
            window.raise();
        }
        PresentStats.onConfigure(width, height, SystemClock.uptimeMillis());
        window.sendEvent(STRUCTURE_NOTIFY, new NoReplyEvent(NoReplyEvent.CONFIGURE_NOTIFY, 0)
                .card32(window.id).card32(window.id).card32(0)
                .card16(x).card16(y).card16(width).card16(height).card16(border).card8(0));
    }

    private void getGeometry(ClientConnection client, int id) throws XError {
        ContainerEngine engine = client.xServer;
        WindowResource window = engine.windowTracker.get(id);
        if (window != null) {
            client.sendEvent(new ReplyEvent(24).card32(ContainerEngine.ROOT_WINDOW)
                    .card16(window.getX()).card16(window.getY())
                    .card16(window.getWidth()).card16(window.getHeight()).card16(window.getBorderWidth()));
            return;
        }
        com.caltania.xserver.a_2 drawable = drawable(engine, id);
        client.sendEvent(new ReplyEvent(drawable.depth).card32(ContainerEngine.ROOT_WINDOW)
                .card16(0).card16(0).card16(drawable.width).card16(drawable.height).card16(0));
    }

    private void internAtom(ClientConnection client, XInputStream in, boolean onlyIfExists) throws XError {
        int nameLength = in.readUnsignedShort();
        in.readShort();
        String name = string(client, in, nameLength);
        client.sendEvent(new ReplyEvent(0).card32(client.xServer.atoms.intern(name, onlyIfExists)));
    }

    private void getAtomName(ClientConnection client, int atom) throws XError {
        String name = client.xServer.atoms.getName(atom);
        if (name == null) {
            throw new XError(ErrorEvent.BAD_ATOM, atom);
        }
        byte[] bytes = name.getBytes(StandardCharsets.ISO_8859_1);
        client.sendEvent(new ReplyEvent(0).card16(bytes.length).pad(22).bytes(bytes));
    }

    private void changeProperty(ClientConnection client, XInputStream in, int mode) throws XError {
        ContainerEngine engine = client.xServer;
        WindowResource window = window(engine, in.readInt());
        int property = atom(engine, in.readInt());
        int type = atom(engine, in.readInt());
        int format = in.readUnsignedByte();
        in.q(3);
        int count = in.readInt();
        if (format != 8 && format != 16 && format != 32) {
            throw new XError(ErrorEvent.BAD_VALUE, format);
        }
        if (mode > 2) {
            throw new XError(ErrorEvent.BAD_VALUE, mode);
        }
        long size = (long) count * (format / 8);
        if (count < 0 || size > client.getRemainingBudget()) {
            throw new XError(ErrorEvent.BAD_LENGTH, 0);
        }
        byte[] bytes = new byte[(int) size];
        in.read(bytes, 0, bytes.length);
        WindowResource.Property old = window.getProperty(property);
        if (mode != 0 && old != null) {
            if (old.type != type || old.format != format) {
                throw new XError(ErrorEvent.BAD_MATCH, 0);
            }
            byte[] joined = new byte[old.data.length + bytes.length];
            byte[] first = mode == 1 ? bytes : old.data;
            byte[] second = mode == 1 ? old.data : bytes;
            System.arraycopy(first, 0, joined, 0, first.length);
            System.arraycopy(second, 0, joined, first.length, second.length);
            bytes = joined;
        }
        window.setProperty(property, new WindowResource.Property(type, format, bytes));
        propertyNotify(window, property, 0);
        engine.dispatcher.windowChanged(window);
    }

    private void propertyNotify(WindowResource window, int property, int state) {
        window.sendEvent(PROPERTY_CHANGE, new NoReplyEvent(NoReplyEvent.PROPERTY_NOTIFY, 0)
                .card32(window.id).card32(property).card32((int) SystemClock.uptimeMillis()).card8(state));
    }

    private void getProperty(ClientConnection client, XInputStream in, boolean delete) throws XError {
        ContainerEngine engine = client.xServer;
        WindowResource window = window(engine, in.readInt());
        int property = atom(engine, in.readInt());
        int type = in.readInt();
        int offset = in.readInt();
        int maxLength = in.readInt();
        if (type != 0 && !engine.atoms.exists(type)) {
            throw new XError(ErrorEvent.BAD_ATOM, type);
        }
        WindowResource.Property value = window.getProperty(property);
        if (value == null) {
            client.sendEvent(new ReplyEvent(0).card32(0).card32(0).card32(0));
            return;
        }
        if (type != 0 && type != value.type) {
            client.sendEvent(new ReplyEvent(value.format).card32(value.type).card32(value.data.length).card32(0));
            return;
        }
        long start = 4L * (offset & 0xFFFFFFFFL);
        if (start > value.data.length) {
            throw new XError(ErrorEvent.BAD_VALUE, offset);
        }
        int length = (int) Math.min(value.data.length - start, 4L * (maxLength & 0xFFFFFFFFL));
        byte[] part = Arrays.copyOfRange(value.data, (int) start, (int) start + length);
        int after = value.data.length - (int) start - length;
        client.sendEvent(new ReplyEvent(value.format).card32(value.type).card32(after)
                .card32(length / (value.format / 8)).pad(12).bytes(part));
        if (delete && after == 0) {
            window.deleteProperty(property);
            propertyNotify(window, property, 1);
        }
    }

    private void setInputFocus(ContainerEngine engine, int id) throws XError {
        WindowResource focus = id == 0 ? null : id == 1 ? engine.dispatcher.rootWidget : window(engine, id);
        WindowResource old = engine.dispatcher.getFocus();
        if (old == focus) {
            return;
        }
        engine.setFocus(focus);
        if (old != null) {
            old.sendEvent(FOCUS_CHANGE, new NoReplyEvent(NoReplyEvent.FOCUS_OUT, 3).card32(old.id).card8(0));
        }
        if (focus != null) {
            focus.sendEvent(FOCUS_CHANGE, new NoReplyEvent(NoReplyEvent.FOCUS_IN, 3).card32(focus.id).card8(0));
        }
    }

    private void createPixmap(ClientConnection client, XInputStream in, int depth) throws XError {
        ContainerEngine engine = client.xServer;
        int id = in.readInt();
        drawable(engine, in.readInt());
        int width = in.readUnsignedShort();
        int height = in.readUnsignedShort();
        if (width == 0 || height == 0) {
            throw new XError(ErrorEvent.BAD_VALUE, 0);
        }
        if (depth != 1 && depth != 24 && depth != 32) {
            throw new XError(ErrorEvent.BAD_VALUE, depth);
        }
        newId(client, id);
        Pixmap pixmap = new Pixmap(id, width, height, depth);
        engine.pixmapTracker.add(pixmap);
        engine.drawableTracker.add(pixmap);
        client.addResource(pixmap);
    }

    /** ZPixmap images of depth 24 or 32, 32 bits a pixel, in the client's byte order. */
    private void putImage(ClientConnection client, XInputStream in, int format) throws XError {
        ContainerEngine engine = client.xServer;
        com.caltania.xserver.a_2 drawable = drawable(engine, in.readInt());
        int gc = in.readInt();
        int width = in.readUnsignedShort();
        int height = in.readUnsignedShort();
        int x = in.readShort();
        int y = in.readShort();
        int leftPad = in.readUnsignedByte();
        int depth = in.readUnsignedByte();
        in.readShort();
        if (!graphicsContexts.contains(gc)) {
            throw new XError(13, gc); // BadGC
        }
        if (format != 2 || leftPad != 0 || (depth != 24 && depth != 32) || drawable.depth == 1) {
            throw new XError(ErrorEvent.BAD_MATCH, 0);
        }
        checkRemaining(client, 4L * width * height);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | in.readInt();
        }
        drawable.putPixels(x, y, width, height, pixels);
        WindowResource window = engine.windowTracker.get(drawable.id);
        if (window != null && window.getContent() == drawable) {
            if (window.isViewable() && window.getParent() == engine.dispatcher.rootWidget) {
                PresentStats.onPresent(window.getWidth(), window.getHeight(), SystemClock.uptimeMillis());
            }
            engine.windowDrawn(window);
        }
    }

    private void getKeyboardMapping(ClientConnection client, XInputStream in) throws XError {
        int first = in.readUnsignedByte();
        int count = in.readUnsignedByte();
        if (first < 8 || first + count - 1 > 255) {
            throw new XError(ErrorEvent.BAD_VALUE, first);
        }
        ReplyEvent reply = new ReplyEvent(1).pad(24);
        for (int code = first; code < first + count; code++) {
            KeyCode key = KeyCode.fromCode(code);
            reply.card32(key != null ? key.keysym : 0);
        }
        client.sendEvent(reply);
    }

    // ---- checks ----

    private static int pad4(int n) {
        return (n + 3) & ~3;
    }

    private static void checkRemaining(ClientConnection client, long bytes) throws XError {
        if (bytes > client.getRemainingBudget()) {
            throw new XError(ErrorEvent.BAD_LENGTH, 0);
        }
    }

    private static String string(ClientConnection client, XInputStream in, int length) throws XError {
        checkRemaining(client, length);
        byte[] bytes = new byte[length];
        in.read(bytes, 0, length);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static void newId(ClientConnection client, int id) throws XError {
        ContainerEngine engine = client.xServer;
        if (!client.ownsResource(id) || engine.drawableTracker.contains(id)
                || engine.windowTracker.contains(id) || engine.cursorTracker.contains(id)) {
            throw new XError(ErrorEvent.BAD_ID_CHOICE, id);
        }
    }

    private static WindowResource window(ContainerEngine engine, int id) throws XError {
        WindowResource window = engine.windowTracker.get(id);
        if (window == null) {
            throw new XError(ErrorEvent.BAD_WINDOW, id);
        }
        return window;
    }

    private static com.caltania.xserver.a_2 drawable(ContainerEngine engine, int id) throws XError {
        com.caltania.xserver.a_2 drawable = engine.drawableTracker.get(id);
        if (drawable == null) {
            throw new XError(ErrorEvent.BAD_DRAWABLE, id);
        }
        return drawable;
    }

    private static int atom(ContainerEngine engine, int atom) throws XError {
        if (!engine.atoms.exists(atom)) {
            throw new XError(ErrorEvent.BAD_ATOM, atom);
        }
        return atom;
    }
}
