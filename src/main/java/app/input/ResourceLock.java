package app.input;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the server lock until closed; taken with try-with-resources.
 */
public class ResourceLock implements AutoCloseable {
    private final ReentrantLock lock;

    ResourceLock(ReentrantLock lock) {
        this.lock = lock;
        lock.lock();
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
