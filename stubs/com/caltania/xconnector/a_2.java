// Stand-in for the client base class of the maker's native socket library (com.caltania.xconnector,
// minified names): one accepted connection with its input (c) and output (d) streams.
package com.caltania.xconnector;

public class a_2 {
    public final long fd;
    public final int id;
    public final XInputStream c = new XInputStream();
    public final XOutputStream d = new XOutputStream();
    private volatile boolean connected;

    public a_2(long fd, int id) {
        this.fd = fd;
        this.id = id;
    }

    /** Called by the connector once the client is accepted and its streams are ready. */
    public void c() {
        connected = true;
    }

    public XInputStream d() {
        return c;
    }

    public XOutputStream e() {
        return d;
    }

    public boolean isConnected() {
        return connected;
    }

    void disconnected() {
        connected = false;
        d.detach();
    }
}
