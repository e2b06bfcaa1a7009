package app.events;

import app.input.WindowResource;
import app.util.BitFlags;

/** X11 event 2. */
public class KeyPressEvent extends PointerEvent {
    public KeyPressEvent(byte keycode, WindowResource root, WindowResource event, WindowResource child,
            short rootX, short rootY, short eventX, short eventY, BitFlags state) {
        super(2, keycode & 0xFF, root, event, child, rootX, rootY, eventX, eventY, state);
    }
}
