package app.connector;

import java.io.Closeable;
import java.io.IOException;

/**
 * The right to write to one client's output; closing it lets the next writer in.
 */
public class ConnectionSlot implements Closeable {
    private final Runnable release;
    private boolean closed;

    public ConnectionSlot(Runnable release) {
        this.release = release;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            release.run();
        }
    }
}
