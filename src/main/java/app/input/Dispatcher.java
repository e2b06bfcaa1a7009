package app.input;

import java.util.ArrayList;
import java.util.List;

/**
 * The window tree's root, the input focus, and the listeners that hear of window changes and
 * button presses.
 */
public class Dispatcher {
    /** Every method has an empty default, so a listener overrides only what it needs. */
    public interface DispatchListener {
        default void onWindowChanged(WindowResource window) {
        }

        default void onWindowMapChanged(WindowResource window, boolean visible) {
        }

        default void onWindowDrawn(WindowResource window) {
        }

        default void onWidgetAttach(WindowResource widget) {
        }

        default void onWidgetDetach(WindowResource widget) {
        }

        default void onVisibilityChanged(WindowResource widget, boolean isVisible) {
        }

        default void onWidgetRemoved(WindowResource widget) {
        }

        default void onSizeChanged(XResource resource) {
        }

        default void onPositionChanged(XResource resource) {
        }
    }

    public final WindowResource rootWidget;
    private final List<DispatchListener> listeners = new ArrayList<>();
    private final List<MouseInput.MouseListener> mouseListeners = new ArrayList<>();
    private WindowResource focus;

    Dispatcher(WindowResource rootWidget) {
        this.rootWidget = rootWidget;
    }

    public void addDispatchListener(DispatchListener listener) {
        listeners.add(listener);
    }

    public void addListener(DispatchListener listener) {
        addDispatchListener(listener);
    }

    public void addMouseListener(MouseInput.MouseListener listener) {
        mouseListeners.add(listener);
    }

    /** The deepest viewable window at the root position, the topmost where windows overlap. */
    public WindowResource findWidget(int x, int y, boolean viewableOnly) {
        WindowResource found = rootWidget;
        boolean descended = true;
        while (descended) {
            descended = false;
            List<WindowResource> children = found.getChildren();
            for (int i = children.size() - 1; i >= 0; i--) {
                WindowResource child = children.get(i);
                if ((!viewableOnly || child.isViewable()) && child.containsPoint(x, y)) {
                    found = child;
                    descended = true;
                    break;
                }
            }
        }
        return found;
    }

    /** The window that key events go to: the input focus, or null for none. */
    public WindowResource getPointerWidget() {
        return focus;
    }

    public WindowResource getFocus() {
        return focus;
    }

    void setFocus(WindowResource window) {
        focus = window;
    }

    private List<DispatchListener> snapshot() {
        return new ArrayList<>(listeners);
    }

    void windowChanged(WindowResource window) {
        for (DispatchListener listener : snapshot()) {
            listener.onWindowChanged(window);
        }
    }

    void windowMapChanged(WindowResource window, boolean visible) {
        for (DispatchListener listener : snapshot()) {
            listener.onWindowMapChanged(window, visible);
            listener.onVisibilityChanged(window, visible);
        }
        windowChanged(window);
    }

    void windowDrawn(WindowResource window) {
        for (DispatchListener listener : snapshot()) {
            listener.onWindowDrawn(window);
        }
        windowChanged(window);
    }

    void windowAttached(WindowResource window) {
        for (DispatchListener listener : snapshot()) {
            listener.onWidgetAttach(window);
        }
    }

    void windowRemoved(WindowResource window) {
        if (focus == window) {
            focus = null;
        }
        for (DispatchListener listener : snapshot()) {
            listener.onWidgetDetach(window);
            listener.onWidgetRemoved(window);
        }
    }

    void windowConfigured(WindowResource window, boolean moved, boolean resized) {
        for (DispatchListener listener : snapshot()) {
            if (moved) {
                listener.onPositionChanged(window);
            }
            if (resized) {
                listener.onSizeChanged(window);
            }
        }
        windowChanged(window);
    }

    void buttonPressed(MouseInput.MouseButton button) {
        for (MouseInput.MouseListener listener : new ArrayList<>(mouseListeners)) {
            listener.onButtonPress(button);
        }
    }

    void buttonReleased(MouseInput.MouseButton button) {
        for (MouseInput.MouseListener listener : new ArrayList<>(mouseListeners)) {
            listener.onButtonRelease(button);
        }
    }
}
