package app.events;

import com.caltania.xconnector.XOutputStream;

/**
 * An event that a request causes (MapNotify, Expose, ConfigureNotify, PropertyNotify, FocusIn):
 * code, detail, sequence, then up to 28 bytes of fields.
 */
public class NoReplyEvent extends FieldList<NoReplyEvent> {
    public static final int FOCUS_IN = 9;
    public static final int FOCUS_OUT = 10;
    public static final int EXPOSE = 12;
    public static final int UNMAP_NOTIFY = 18;
    public static final int MAP_NOTIFY = 19;
    public static final int CONFIGURE_NOTIFY = 22;
    public static final int PROPERTY_NOTIFY = 28;

    public final int code;
    private final int detail;

    public NoReplyEvent(int code, int detail) {
        this.code = code;
        this.detail = detail;
    }

    @Override
    public void write(short sequence, XOutputStream out) {
        out.writeByte(code);
        out.writeByte(detail);
        out.writeShort(sequence);
        writeFields(out);
        out.writePad(28 - size());
    }
}
