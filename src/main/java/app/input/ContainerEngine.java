package app.input;

import app.events.CrossingNotify;

import com.caltania.xserver.Pixmap;

import java.util.BitSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The app's X server state: the window tree under the root window, the resources clients made,
 * the pointer, keyboard and grab, and the calls that inject input. Every change happens under
 * the lock from acquireLock().
 */
public class ContainerEngine {
    /** Resource ids: client n owns the ids n << 21 up to that plus 0x1FFFFF; client 0 is the server. */
    public static final int ID_SHIFT = 21;
    public static final int ID_MASK = (1 << ID_SHIFT) - 1;
    public static final int ROOT_WINDOW = 0x100;

    /** The client numbers in use (1 … 255). */
    public static class IdPool {
        private final BitSet used = new BitSet();

        public synchronized Integer allocate() {
            int next = used.nextClearBit(1);
            if (next > 255) {
                throw new IllegalStateException("too many clients");
            }
            used.set(next);
            return next;
        }

        public synchronized void free(Integer client) {
            used.clear(client);
        }

        public boolean isOwnedBy(int id, Integer client) {
            return (id >>> ID_SHIFT) == client;
        }
    }

    /**
     * The implicit grab a button press starts (the window and subscription that took the press,
     * until every button is up) and a client's GrabPointer.
     */
    public static class Grab {
        private WindowResource focusWidget;
        private EventSubscription subscription;
        private boolean dragPending;
        private boolean pointerGrabbed;
        private final app.util.BitFlags grabMask = new app.util.BitFlags();

        public WindowResource getFocusWidget() {
            return focusWidget;
        }

        public void setFocusWidget(WindowResource widget) {
            focusWidget = widget;
            subscription = widget.findSubscription(4);
            dragPending = true;
        }

        public EventSubscription getSubscription() {
            return subscription;
        }

        public boolean isPointerGrabbed() {
            return pointerGrabbed;
        }

        public app.util.BitFlags getGrabMask() {
            return grabMask;
        }

        public boolean isDragPending() {
            return dragPending;
        }

        public void endDrag() {
            dragPending = false;
            if (!pointerGrabbed) {
                focusWidget = null;
                subscription = null;
            }
        }

        void forget(WindowResource window) {
            if (focusWidget != null && window.contains(focusWidget)) {
                focusWidget = null;
                subscription = null;
                dragPending = false;
                pointerGrabbed = false;
            }
        }
    }

    public final HostProvider host;
    public final ContainerConfig rootDir;
    private final ReentrantLock lock = new ReentrantLock();
    public final IdPool clientIdPool = new IdPool();
    public final ResourceTracker<WindowResource> windowTracker = new ResourceTracker<>(this::destroyWindow);
    public final ResourceTracker<com.caltania.xserver.a_2> drawableTracker = new ResourceTracker<>(null);
    public final ResourceTracker<Pixmap> pixmapTracker = new ResourceTracker<>(p -> drawableTracker.release(p.id));
    public final ResourceTracker<CursorResource> cursorTracker = new ResourceTracker<>(null);
    public final Dispatcher dispatcher;
    public final MouseInput pointer = new MouseInput();
    public final Keyboard keyboard = new Keyboard(this);
    public final Keyboard keys = keyboard;
    public final Grab grab = new Grab();
    public final AtomTable atoms = new AtomTable();
    public final WidgetInputHandler inputHandler;
    private volatile Renderer renderer;
    private InputRouter router;
    private SharedMemoryAttachment sharedMemory;
    private boolean showFps;

    public ContainerEngine(HostProvider host, ContainerConfig config) {
        this.host = host;
        this.rootDir = config;
        WindowResource root = new WindowResource(this, ROOT_WINDOW, null, 0, 0, config.width, config.height, 0);
        root.setMapped(true);
        windowTracker.add(root);
        drawableTracker.add(root.getContent());
        dispatcher = new Dispatcher(root);
        inputHandler = new WidgetInputHandler(this);
    }

    public ResourceLock acquireLock() {
        return new ResourceLock(lock);
    }

    public void registerSharedMemory(SharedMemoryAttachment attachment) {
        sharedMemory = attachment;
    }

    public void attachInputRouter(InputRouter router) {
        this.router = router;
    }

    public InputRouter getRouter() {
        return router;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setShowFps(boolean showFps) {
        this.showFps = showFps;
    }

    /** A client's GrabPointer holds the input: buttons then go through the input router. */
    public boolean isInputGrabbed() {
        return grab.isPointerGrabbed() && router != null;
    }

    // ---- the window tree ----

    /** Makes a window under parent and registers it with its contents. */
    public WindowResource createWindow(int id, WindowResource parent, int x, int y, int width, int height, int border) {
        WindowResource window = new WindowResource(this, id, parent, x, y, width, height, border);
        windowTracker.add(window);
        drawableTracker.add(window.getContent());
        dispatcher.windowAttached(window);
        return window;
    }

    private void destroyWindow(WindowResource window) {
        for (WindowResource child : new java.util.ArrayList<>(window.getChildren())) {
            windowTracker.forget(child.id);
        }
        boolean wasViewable = window.isViewable();
        grab.forget(window);
        window.detach();
        drawableTracker.release(window.id);
        dispatcher.windowRemoved(window);
        if (wasViewable) {
            window.redraw();
        }
    }

    public void mapWindow(WindowResource window, boolean map) {
        if (window.isMapped() == map) {
            return;
        }
        window.setMapped(map);
        window.state.setDirty(true);
        dispatcher.windowMapChanged(window, map);
        window.redraw();
    }

    public void configureWindow(WindowResource window, int x, int y, int width, int height, int border) {
        boolean moved = x != window.getX() || y != window.getY();
        boolean resized = width != window.getWidth() || height != window.getHeight();
        drawableTracker.release(window.id);
        window.configure(x, y, width, height, border);
        drawableTracker.add(window.getContent());
        dispatcher.windowConfigured(window, moved, resized);
        window.redraw();
    }

    /** Contents of a window changed: the dispatcher's listeners decide on the redraw. */
    public void windowDrawn(WindowResource window) {
        window.state.setDirty(true);
        dispatcher.windowDrawn(window);
    }

    public void setFocus(WindowResource window) {
        dispatcher.setFocus(window);
    }

    // ---- injected input ----

    public void moveCursor(int x, int y) {
        try (ResourceLock l = acquireLock()) {
            WindowResource before = dispatcher.findWidget(pointer.rootX(), pointer.rootY(), true);
            pointer.moveTo(x, y, rootDir.width - 1, rootDir.height - 1);
            WindowResource after = dispatcher.findWidget(pointer.rootX(), pointer.rootY(), true);
            inputHandler.notifyCrossing(before, after, CrossingNotify.CrossingMode.NORMAL);
        }
    }

    public void pressButton(MouseInput.MouseButton button) {
        try (ResourceLock l = acquireLock()) {
            if (pointer.isPressed(button)) {
                return;
            }
            pointer.setPressed(button, true);
            dispatcher.buttonPressed(button);
        }
    }

    public void releaseButton(MouseInput.MouseButton button) {
        try (ResourceLock l = acquireLock()) {
            if (!pointer.isPressed(button)) {
                return;
            }
            pointer.setPressed(button, false);
            dispatcher.buttonReleased(button);
        }
    }

    public void pressKey(KeyCode key) {
        pressKeyWithKeysym(key, key.keysym);
    }

    public void pressKeyWithKeysym(KeyCode key, int keysym) {
        try (ResourceLock l = acquireLock()) {
            keys.press(key.code, keysym);
        }
    }

    public void releaseKey(KeyCode key) {
        try (ResourceLock l = acquireLock()) {
            keys.release(key.code);
        }
    }
}
