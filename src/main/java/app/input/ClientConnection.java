/*
 * Server-side state for one connected X client. The constructor takes the server lock, allocates a
 * client id and registers with four resource trackers; releaseResources undoes all of that under
 * the same lock. The trackers report released resources back through onRelease. Per-window event
 * masks live in subscriptions and are replaced as a whole by updateEventMask. sendEvent writes
 * replies and errors at once and waits for a slot on the output stream for all other events,
 * marking the client slow when it stops reading. Callers advance the sequence number through
 * incrementSequence, and each written event carries the current value.
 */
package app.input;

import android.os.Looper;
import android.util.ArrayMap;

import app.archive.DebugLog;
import app.connector.ConnectionSlot;
import app.events.ButtonReleaseEvent;
import app.events.ErrorEvent;
import app.events.InputEvent;
import app.events.KeyReleaseEvent;
import app.events.NoReplyEvent;
import app.events.ReplyEvent;
import app.util.BitFlags;
import app.util.ClientCallback;

import com.caltania.xconnector.XInputStream;
import com.caltania.xconnector.XOutputStream;
import com.caltania.xserver.Pixmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ClientConnection extends com.caltania.xconnector.a_2 implements ResourceTracker.ReleaseListener {
    public final ContainerEngine xServer;
    public final Integer clientId;
    private boolean suppressed = false;
    /**
     * A short, so an increment past 32767 wraps to -32768.
     */
    private short sequenceNumber = 0;
    /**
     * At most one subscription per window key; updateEventMask swaps it out rather than merging
     * masks.
     */
    private final ArrayMap<WindowResource, EventSubscription> subscriptions = new ArrayMap<>();
    /**
     * Filled by addResource and emptied from the end in releaseResources, so later resources are
     * released first.
     */
    private final ArrayList<XResource> pendingResources = new ArrayList<>();
    private final ArrayList<ClientCallback> listeners = new ArrayList<>();
    private byte status;
    private int budget;
    private int budgetStart;
    /**
     * Counts drops only to space out log lines; an atomic counter keeps the count exact if sends
     * overlap.
     */
    private final AtomicInteger droppedEvents = new AtomicInteger();
    /**
     * Set when the last send reported the client not reading and cleared by any later successful
     * send. Volatile, so other threads see the change.
     */
    private volatile boolean slow;

    public ClientConnection(long fd, int id, ContainerEngine xServer) {
        super(fd, id);
        this.xServer = xServer;
        // The id allocation and all four registrations happen under one lock hold.
        try (ResourceLock lock = xServer.acquireLock()) {
            clientId = xServer.clientIdPool.allocate();
            xServer.windowTracker.register(this);
            xServer.pixmapTracker.register(this);
            xServer.drawableTracker.register(this);
            xServer.cursorTracker.register(this);
        }
    }

    /**
     * Release events keep the full wait even while the client is marked slow.
     */
    private static boolean isCriticalEvent(InputEvent event) {
        return event instanceof KeyReleaseEvent || event instanceof ButtonReleaseEvent;
    }

    private static boolean isImmediateEvent(InputEvent event) {
        return event instanceof ErrorEvent || event instanceof ReplyEvent || event instanceof NoReplyEvent;
    }

    private void logDroppedEvent(InputEvent event, String reason) {
        int drops = droppedEvents.incrementAndGet();
        // Logs the 1st drop, then the 100th, 200th and so on.
        if (drops == 1 || drops % 100 == 0) {
            DebugLog.log("x: event " + event.getClass().getSimpleName()
                    + " to client " + clientId + " dropped, " + reason
                    + " (" + drops + " so far)");
        }
    }

    private void sendImmediately(InputEvent event) {
        try {
            // No slot and no timeout: the event is written straight to the output stream, and an
            // IOException is only printed.
            event.write(sequenceNumber, d);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void updateEventMask(WindowResource window, BitFlags mask) {
        EventSubscription existing = subscriptions.get(window);
        // The old subscription is removed first, so an empty mask leaves the window with no
        // subscription at all.
        if (existing != null) {
            window.unsubscribe(existing);
            subscriptions.remove(window);
        }
        if (mask.isEmpty()) {
            return;
        }
        EventSubscription subscription = new EventSubscription(this, mask);
        subscriptions.put(window, subscription);
        window.subscribe(subscription);
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public void setBudget(int budget) {
        this.budget = budget;
        // Stores the current value of the input stream's a() as the reference point for
        // getRemainingBudget.
        budgetStart = c.a();
    }

    public void throttle() {
        c.q(getRemainingBudget());
    }

    @Override
    public void c() {
        // Listeners are notified only after the superclass's c() has run.
        super.c();
        for (ClientCallback listener : listeners) {
            listener.onConnected(this);
        }
    }

    @Override
    public XInputStream d() {
        return c;
    }

    @Override
    public XOutputStream e() {
        return d;
    }

    public void addListener(ClientCallback listener) {
        // Duplicates are detected with equals and skipped.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void releaseResources() {
        try (ResourceLock lock = xServer.acquireLock()) {
            while (!pendingResources.isEmpty()) {
                XResource resource = pendingResources.remove(pendingResources.size() - 1);
                if (resource instanceof WindowResource) {
                    // Windows are forgotten in their tracker, while the other three kinds are
                    // released. The instanceof checks run in the order window, Pixmap, a_2,
                    // cursor.
                    xServer.windowTracker.forget(resource.id);
                } else if (resource instanceof Pixmap) {
                    xServer.pixmapTracker.release(resource.id);
                } else if (resource instanceof com.caltania.xserver.a_2) {
                    xServer.drawableTracker.release(resource.id);
                } else if (resource instanceof CursorResource) {
                    xServer.cursorTracker.release(resource.id);
                }
            }
            while (!subscriptions.isEmpty()) {
                // Takes the last index each time, so removeAt never shifts the remaining entries.
                int index = subscriptions.size() - 1;
                WindowResource window = subscriptions.keyAt(index);
                window.unsubscribe(subscriptions.valueAt(index));
                subscriptions.removeAt(index);
            }
            xServer.windowTracker.unregister(this);
            xServer.pixmapTracker.unregister(this);
            xServer.drawableTracker.unregister(this);
            xServer.cursorTracker.unregister(this);
            // The id goes back to the pool only after every tracker has dropped this client.
            xServer.clientIdPool.free(clientId);
        }
    }

    public void incrementSequence() {
        sequenceNumber++;
    }

    @Override
    public void onRelease(XResource resource) {
        if (resource instanceof WindowResource) {
            // Called by a tracker when a resource is released. ArrayList.remove(Object) removes
            // only the first match and does nothing when the resource is absent.
            subscriptions.remove(resource);
        }
        pendingResources.remove(resource);
    }

    public BitFlags getEventMask(WindowResource window) {
        EventSubscription subscription = subscriptions.get(window);
        return subscription != null ? subscription.mask : new BitFlags();
    }

    public int getRemainingBudget() {
        // For example, budget 100, budgetStart 500 and a current c.a() of 480 give used 20 and
        // return 80.
        int used = budgetStart - c.a();
        return budget - used;
    }

    public byte getStatus() {
        return status;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public boolean isEventEnabled(int eventId, WindowResource window) {
        EventSubscription subscription = subscriptions.get(window);
        return subscription != null && subscription.includes(eventId);
    }

    public boolean ownsResource(int id) {
        return xServer.clientIdPool.isOwnedBy(id, clientId);
    }

    public void addResource(XResource resource) {
        pendingResources.add(resource);
    }

    public void sendEvent(InputEvent event) {
        // Errors, replies and no-reply events skip the slot and the timeout handling.
        if (isImmediateEvent(event)) {
            sendImmediately(event);
            return;
        }
        int timeoutMs;
        // Waits 2000 ms off the main thread and 500 ms on it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            timeoutMs = 2000;
        } else {
            timeoutMs = 500;
        }
        // A client already marked slow gets no wait for non-critical events. For example, a motion
        // event on the main thread ends with timeoutMs 0 and slotDeadline 50.
        if (slow && !isCriticalEvent(event)) {
            timeoutMs = 0;
        }
        int slotDeadline = timeoutMs > 0 ? timeoutMs : 50;
        ConnectionSlot slot = d.e(slotDeadline, timeoutMs);
        // -1: stream busy, 0: sent, 1: client is not reading
        int status;
        // No slot means the stream was busy: the event is dropped without being written.
        if (slot == null) {
            status = -1;
        } else {
            try {
                event.write(sequenceNumber, d);
                status = d.b();
            } catch (IOException e) {
                e.printStackTrace();
                // A write failure is counted as sent, so it clears slow and is not logged as a
                // drop.
                status = 0;
            } finally {
                try {
                    // The slot is closed whether or not the write succeeded.
                    slot.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (status == 0) {
            slow = false;
            return;
        }
        // Only status 1 marks the client slow; a busy stream (-1) leaves the flag as it was.
        if (status == 1) {
            slow = true;
        }
        String reason;
        if (status == 1) {
            if (timeoutMs > 0) {
                reason = "it read nothing for " + timeoutMs + " ms";
            } else {
                reason = "its socket is still full, no wait";
            }
        } else {
            reason = "the stream was busy for " + slotDeadline + " ms";
        }
        logDroppedEvent(event, reason);
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }
}
