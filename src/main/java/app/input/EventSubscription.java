package app.input;

import app.events.InputEvent;
import app.util.BitFlags;

/**
 * One client's event mask on one window.
 */
public class EventSubscription {
    public final ClientConnection client;
    public final BitFlags mask;

    public EventSubscription(ClientConnection client, BitFlags mask) {
        this.client = client;
        this.mask = mask;
    }

    public boolean includes(int eventMask) {
        return mask.contains(eventMask);
    }

    public boolean accepts(int eventMask) {
        return mask.contains(eventMask);
    }

    public boolean acceptsMask(BitFlags eventMasks) {
        return mask.intersects(eventMasks);
    }

    public void deliver(InputEvent event) {
        client.sendEvent(event);
    }
}
