package app.events;

import app.input.WindowResource;
import app.util.BitFlags;

/** X11 MotionNotify (6); the detail says whether it is only a hint. */
public class PointerMotionEvent extends PointerEvent {
    public PointerMotionEvent(boolean hint, WindowResource root, WindowResource event, WindowResource child,
            short rootX, short rootY, short eventX, short eventY, BitFlags state) {
        super(6, hint ? 1 : 0, root, event, child, rootX, rootY, eventX, eventY, state);
    }
}
