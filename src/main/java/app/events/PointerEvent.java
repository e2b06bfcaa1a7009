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

    /** The last byte: for key and button events "same screen", crossings add their focus flag. */
    int flagsByte() {
        return 1;
    }

    /** The byte before it: unused, crossings put their mode there. */
    int modeByte() {
        return 0;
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
        out.writeByte(modeByte());
        out.writeByte(flagsByte());
    }
}
