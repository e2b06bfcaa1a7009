package app.archive;

import java.util.ArrayList;

// Queue with set semantics: each item is queued at most once, so re-enqueuing an
// entry that is already pending is a no-op.
public final class UniqueQueue {

    private final ArrayList items = new ArrayList(2);

    public synchronized Object peek() {
        return items.isEmpty() ? null : items.get(0);
    }

    public synchronized void add(Object item) {
        // Null is never stored, so a null from peek always means the queue is empty.
        if (item != null && !items.contains(item)) {
            items.add(item);
        }
    }

    public synchronized boolean remove(Object item) {
        // The result reports whether the queue is now empty, not whether the item was present.
        items.remove(item);
        return items.isEmpty();
    }
}
