package app.xserver.components;

import app.runtime.XServerComponent;

/**
 * The guest's synchronisation runs on eventfds (WINEESYNC=1) in the guest itself, so this
 * component has no socket to serve; it keeps its place in the start order.
 */
public class SyncHandler extends XServerComponent {
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
