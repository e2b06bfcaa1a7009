package app.events;

import app.input.WindowResource;
import app.util.BitFlags;

/** X11 event 4. */
public class ButtonPressEvent extends PointerEvent {
    public ButtonPressEvent(byte button, WindowResource root, WindowResource event, WindowResource child,
            short rootX, short rootY, short eventX, short eventY, BitFlags state) {
        super(4, button & 0xFF, root, event, child, rootX, rootY, eventX, eventY, state);
    }
}
