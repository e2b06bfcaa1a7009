package app.input;

import app.events.InputEvent;
import app.util.BitFlags;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An X11 window: its place in the tree, geometry, properties, the event masks clients selected on
 * it, and its contents (a drawable with the window's id).
 */
public class WindowResource extends XResource {
    /** The flags the input handler and the view read. */
    public final class State {
        private boolean destroyed;
        private volatile boolean dirty;

        /** Still part of the tree. */
        public boolean isActive() {
            return !destroyed;
        }

        /** Drawn into since the last redraw. */
        public boolean isDirty() {
            return dirty;
        }

        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        /** Mapped, as are all its ancestors. */
        public boolean isVisible() {
            return isViewable();
        }
    }

    /** A property's type, format (8, 16 or 32) and bytes. */
    public static final class Property {
        public final int type;
        public final int format;
        public final byte[] data;

        public Property(int type, int format, byte[] data) {
            this.type = type;
            this.format = format;
            this.data = data;
        }
    }

    public static final int ATOM_WM_NAME = 39;

    public final State state = new State();
    private final ContainerEngine engine;
    private WindowResource parent;
    private final ArrayList<WindowResource> children = new ArrayList<>();
    private final ArrayList<EventSubscription> subscriptions = new ArrayList<>();
    private final Map<Integer, Property> properties = new HashMap<>();
    private com.caltania.xserver.a_2 content;
    private boolean mapped;
    private int x;
    private int y;
    private int width;
    private int height;
    private int borderWidth;
    private int background = 0xFF000000;
    private CoordinateMapper mapper;

    WindowResource(ContainerEngine engine, int id, WindowResource parent, int x, int y, int width, int height, int borderWidth) {
        super(id);
        this.engine = engine;
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.borderWidth = borderWidth;
        this.content = new com.caltania.xserver.a_2(id, width, height, 24);
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public WindowResource getParent() {
        return parent;
    }

    public List<WindowResource> getChildren() {
        return children;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    /** Left edge of the inside in root coordinates. */
    public int rootX() {
        return parent == null ? x : parent.rootX() + x + borderWidth;
    }

    public int rootY() {
        return parent == null ? y : parent.rootY() + y + borderWidth;
    }

    public com.caltania.xserver.a_2 getContent() {
        return content;
    }

    public boolean isMapped() {
        return mapped;
    }

    public boolean isViewable() {
        return mapped && (parent == null || parent.isViewable());
    }

    /** WM_NAME as text; empty when the window has none. */
    public String getTitle() {
        Property name = properties.get(ATOM_WM_NAME);
        return name != null ? new String(name.data, StandardCharsets.ISO_8859_1) : "";
    }

    public Property getProperty(int atom) {
        return properties.get(atom);
    }

    public CoordinateMapper getMapper() {
        return mapper;
    }

    // ---- changes, made by the request decoder under the server lock ----

    void setMapped(boolean mapped) {
        this.mapped = mapped;
    }

    void setBackground(int argb) {
        background = argb;
        content.fill(argb);
        state.setDirty(true);
    }

    /** Moves and resizes; a new size gets new contents in the background colour, the old copied in. */
    void configure(int newX, int newY, int newWidth, int newHeight, int newBorder) {
        x = newX;
        y = newY;
        borderWidth = newBorder;
        if (newWidth != width || newHeight != height) {
            com.caltania.xserver.a_2 old = content;
            content = new com.caltania.xserver.a_2(id, newWidth, newHeight, old.depth);
            content.fill(background);
            content.putPixels(0, 0, old.width, old.height, old.pixels);
            width = newWidth;
            height = newHeight;
            state.setDirty(true);
        }
    }

    void raise() {
        if (parent != null) {
            parent.children.remove(this);
            parent.children.add(this);
        }
    }

    void setProperty(int atom, Property property) {
        properties.put(atom, property);
    }

    boolean deleteProperty(int atom) {
        return properties.remove(atom) != null;
    }

    /** Leaves the tree: no more events, no more drawing. */
    void detach() {
        state.destroyed = true;
        mapped = false;
        subscriptions.clear();
        if (parent != null) {
            parent.children.remove(this);
        }
    }

    // ---- the tree ----

    /** True when window is this one or lies below it. */
    public boolean contains(WindowResource window) {
        for (WindowResource w = window; w != null; w = w.parent) {
            if (w == this) {
                return true;
            }
        }
        return false;
    }

    boolean containsPoint(int rootPx, int rootPy) {
        int left = rootX();
        int top = rootY();
        return rootPx >= left && rootPy >= top && rootPx < left + width && rootPy < top + height;
    }

    public short[] toLocal(short rootPx, short rootPy) {
        return new short[] {(short) (rootPx - rootX()), (short) (rootPy - rootY())};
    }

    // ---- event masks ----

    public void subscribe(EventSubscription subscription) {
        subscriptions.add(subscription);
    }

    public void unsubscribe(EventSubscription subscription) {
        subscriptions.remove(subscription);
    }

    /** The subscription of the client that selected eventMask here, or null. */
    public EventSubscription findSubscription(int eventMask) {
        for (EventSubscription subscription : subscriptions) {
            if (subscription.includes(eventMask)) {
                return subscription;
            }
        }
        return null;
    }

    /** Some client selected eventMask on this window. */
    public boolean handlesEvent(int eventMask) {
        return findSubscription(eventMask) != null;
    }

    /** This window or the nearest ancestor where some client selected eventMask. */
    public WindowResource findHandler(int eventMask) {
        return findHandlerUnder(eventMask, null);
    }

    /** As findHandler, but the search stops at top (which is still looked at). */
    public WindowResource findHandlerUnder(int eventMask, WindowResource top) {
        for (WindowResource w = this; w != null; w = w.parent) {
            if (w.handlesEvent(eventMask)) {
                return w;
            }
            if (w == top) {
                break;
            }
        }
        return null;
    }

    /** This window or the nearest ancestor where some client selected any of the masks. */
    public WindowResource findByModifiers(BitFlags eventMasks) {
        for (WindowResource w = this; w != null; w = w.parent) {
            for (EventSubscription subscription : w.subscriptions) {
                if (subscription.acceptsMask(eventMasks)) {
                    return w;
                }
            }
        }
        return null;
    }

    /** To every client that selected eventMask on this window. */
    public void sendEvent(int eventMask, InputEvent event) {
        for (EventSubscription subscription : new ArrayList<>(subscriptions)) {
            if (subscription.includes(eventMask)) {
                subscription.deliver(event);
            }
        }
    }

    /** To every client that selected any of eventMasks on this window. */
    public void sendMaskEvent(BitFlags eventMasks, InputEvent event) {
        for (EventSubscription subscription : new ArrayList<>(subscriptions)) {
            if (subscription.acceptsMask(eventMasks)) {
                subscription.deliver(event);
            }
        }
    }

    /** During a pointer grab: also to clients whose grab mask holds the event. */
    public void sendGrabEvent(int eventMask, InputEvent event, BitFlags grabMask) {
        boolean grabbed = grabMask != null && grabMask.contains(eventMask);
        for (EventSubscription subscription : new ArrayList<>(subscriptions)) {
            if (grabbed || subscription.includes(eventMask)) {
                subscription.deliver(event);
            }
        }
    }

    public void sendGrabMaskEvent(BitFlags eventMasks, InputEvent event, BitFlags grabMask) {
        boolean grabbed = grabMask != null && grabMask.intersects(eventMasks);
        for (EventSubscription subscription : new ArrayList<>(subscriptions)) {
            if (grabbed || subscription.acceptsMask(eventMasks)) {
                subscription.deliver(event);
            }
        }
    }

    /**
     * Device events go only to clients that selected them through the input extension, which the
     * request decoder does not offer; core clients never get them.
     */
    public void sendDeviceEvent(InputEvent event) {
    }

    /** Asks the renderer to draw the window's contents again. */
    public void redraw() {
        Renderer renderer = engine.getRenderer();
        if (renderer != null) {
            renderer.requestRender();
        }
    }
}
