package app.events;

import app.input.WindowResource;
import app.util.BitFlags;

/** X11 event 3. */
public class KeyReleaseEvent extends PointerEvent {
    public KeyReleaseEvent(byte keycode, WindowResource root, WindowResource event, WindowResource child,
            short rootX, short rootY, short eventX, short eventY, BitFlags state) {
        super(3, keycode & 0xFF, root, event, child, rootX, rootY, eventX, eventY, state);
    }
}
