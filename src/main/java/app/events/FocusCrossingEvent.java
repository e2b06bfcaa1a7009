package app.events;

import app.input.WindowResource;
import app.util.BitFlags;

/** X11 LeaveNotify (8). */
public class FocusCrossingEvent extends CrossingNotify {
    public FocusCrossingEvent(CrossingDetail detail, WindowResource root, WindowResource event, WindowResource child,
            short rootX, short rootY, short eventX, short eventY, BitFlags state, CrossingMode mode, boolean focus) {
        super(8, detail, root, event, child, rootX, rootY, eventX, eventY, state, mode, focus);
    }
}
