package app.events;

import app.input.WindowResource;
import app.util.BitFlags;

/** X11 EnterNotify (7). */
public class CrossingEvent extends CrossingNotify {
    public CrossingEvent(CrossingDetail detail, WindowResource root, WindowResource event, WindowResource child,
            short rootX, short rootY, short eventX, short eventY, BitFlags state, CrossingMode mode, boolean focus) {
        super(7, detail, root, event, child, rootX, rootY, eventX, eventY, state, mode, focus);
    }
}
