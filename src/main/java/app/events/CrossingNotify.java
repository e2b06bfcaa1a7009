package app.events;

import app.input.WindowResource;
import app.util.BitFlags;

/**
 * X11 EnterNotify and LeaveNotify: the detail says how the two windows are related, the mode
 * whether a grab caused the crossing, and the focus flag whether the event window holds the focus.
 */
public abstract class CrossingNotify extends PointerEvent {
    /** In X11's order: Normal 0, Grab 1, Ungrab 2. */
    public enum CrossingMode { NORMAL, GRAB, UNGRAB }

    /** In X11's order: Ancestor 0, Virtual 1, Inferior 2, Nonlinear 3, NonlinearVirtual 4. */
    public enum CrossingDetail { ANCESTOR, VIRTUAL, INFERIOR, NONLINEAR, NONLINEAR_VIRTUAL }

    private final CrossingMode mode;
    private final boolean focus;

    CrossingNotify(int code, CrossingDetail detail, WindowResource root, WindowResource event, WindowResource child,
                   short rootX, short rootY, short eventX, short eventY, BitFlags state,
                   CrossingMode mode, boolean focus) {
        super(code, detail.ordinal(), root, event, child, rootX, rootY, eventX, eventY, state);
        this.mode = mode;
        this.focus = focus;
    }

    @Override
    int modeByte() {
        return mode.ordinal();
    }

    @Override
    int flagsByte() {
        // bit 0 focus, bit 1 same screen
        return (focus ? 1 : 0) | 2;
    }
}
