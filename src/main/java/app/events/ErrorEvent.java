package app.events;

import com.caltania.xconnector.XOutputStream;

/**
 * An X11 error: its code, the bad value (resource id, atom or value), and the request's minor and
 * major opcodes.
 */
public class ErrorEvent extends InputEvent {
    public static final int BAD_REQUEST = 1;
    public static final int BAD_VALUE = 2;
    public static final int BAD_WINDOW = 3;
    public static final int BAD_PIXMAP = 4;
    public static final int BAD_ATOM = 5;
    public static final int BAD_MATCH = 8;
    public static final int BAD_DRAWABLE = 9;
    public static final int BAD_ID_CHOICE = 14;
    public static final int BAD_LENGTH = 16;

    public final int code;
    public final int badValue;
    public final int minor;
    public final int major;

    public ErrorEvent(int code, int badValue, int minor, int major) {
        this.code = code;
        this.badValue = badValue;
        this.minor = minor;
        this.major = major;
    }

    @Override
    public void write(short sequence, XOutputStream out) {
        out.writeByte(0);
        out.writeByte(code);
        out.writeShort(sequence);
        out.writeInt(badValue);
        out.writeShort(minor);
        out.writeByte(major);
        out.writePad(21);
    }
}
