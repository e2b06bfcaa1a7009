package app.events;

import app.input.WindowResource;
import app.util.BitFlags;

/** X11 event 5. */
public class ButtonReleaseEvent extends PointerEvent {
    public ButtonReleaseEvent(byte button, WindowResource root, WindowResource event, WindowResource child,
            short rootX, short rootY, short eventX, short eventY, BitFlags state) {
        super(5, button & 0xFF, root, event, child, rootX, rootY, eventX, eventY, state);
    }
}
