package app.input;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * The live resources of one kind by id. Registered listeners hear of each one that goes away.
 */
public class ResourceTracker<T extends XResource> {
    /**
     * Hears of released resources; the keyboard also reports key presses and releases through it.
     */
    public interface ReleaseListener {
        default void onRelease(XResource resource) {
        }

        default void onKeyPress(byte keycode, int keysym) {
        }

        default void onKeyRelease(byte keycode) {
        }
    }

    private final SparseArray<T> resources = new SparseArray<>();
    private final ArrayList<ReleaseListener> listeners = new ArrayList<>();
    private final Consumer<T> onRemove;

    public ResourceTracker(Consumer<T> onRemove) {
        this.onRemove = onRemove;
    }

    public void register(ReleaseListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(ReleaseListener listener) {
        listeners.remove(listener);
    }

    public void add(T resource) {
        resources.put(resource.id, resource);
    }

    public T get(int id) {
        return resources.get(id);
    }

    public boolean contains(int id) {
        return resources.get(id) != null;
    }

    /** Removes the resource and tells every listener; an unknown id does nothing. */
    public void release(int id) {
        T resource = resources.get(id);
        if (resource == null) {
            return;
        }
        resources.remove(id);
        if (onRemove != null) {
            onRemove.accept(resource);
        }
        for (ReleaseListener listener : new ArrayList<>(listeners)) {
            listener.onRelease(resource);
        }
    }

    /** For windows: destroys the window (and its subwindows) as release does. */
    public void forget(int id) {
        release(id);
    }
}
