package app.events;

import app.input.WindowResource;
import app.util.BitFlags;

import com.caltania.xconnector.XOutputStream;

/**
 * The shared layout of the X11 key, button, motion and crossing events: code, detail, sequence,
 * time, root, event and child windows, root and event positions, and the key/button state.
 */
abstract class PointerEvent extends InputEvent {
    private final int code;
    private final int detail;
    public final WindowResource root;
    public final WindowResource event;
    public final WindowResource child;
    public final short rootX;
    public final short rootY;
    public final short eventX;
    public final short eventY;
    public final BitFlags state;
    private final int time = timestamp();

    PointerEvent(int code, int detail, WindowResource root, WindowResource event, WindowResource child,
                 short rootX, short rootY, short eventX, short eventY, BitFlags state) {
        this.code = code;
        this.detail = detail;
        this.root = root;
        this.event = event;
        this.child = child;
        this.rootX = rootX;
        this.rootY = rootY;
        this.eventX = eventX;
        this.eventY = eventY;
        this.state = state;
    }

    /** For key and button events the first trailing byte, "same screen"; crossings put it last with their focus flag. */
    int flagsByte() {
        return 1;
    }

    /** The other trailing byte: unused, crossings put their mode there, before the flags. */
    int modeByte() {
        return 0;
    }

    /** EnterNotify (7) and LeaveNotify (8) carry their mode before the flags byte. */
    private boolean isCrossing() {
        int c = code & 0x7F;
        return c == 7 || c == 8;
    }

    @Override
    public void write(short sequence, XOutputStream out) {
        out.writeByte(code);
        out.writeByte(detail);
        out.writeShort(sequence);
        out.writeInt(time);
        out.writeInt(root != null ? root.id : 0);
        out.writeInt(event != null ? event.id : 0);
        out.writeInt(child != null ? child.id : 0);
        out.writeShort(rootX);
        out.writeShort(rootY);
        out.writeShort(eventX);
        out.writeShort(eventY);
        out.writeShort(state != null ? state.getBits() & 0xFFFF : 0);
        if (isCrossing()) {
            out.writeByte(modeByte());
            out.writeByte(flagsByte());
        } else {
            out.writeByte(flagsByte());
            out.writeByte(modeByte());
        }
    }
}
