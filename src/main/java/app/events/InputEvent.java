package app.events;

import com.caltania.xconnector.XOutputStream;

import java.io.IOException;

/**
 * Something the server sends to a client: an X11 event, reply or error, written with the
 * sequence number of the client's last request.
 */
public abstract class InputEvent {
    public abstract void write(short sequence, XOutputStream out) throws IOException;

    /** X11 timestamps are milliseconds in 32 bits. */
    protected static int timestamp() {
        return (int) (System.nanoTime() / 1000000L);
    }
}
