package app.sharedmemory;

import app.connector.ClientListener;

import com.caltania.sysvshm.SysVSharedMemory;
import com.caltania.xconnector.a_2;

/**
 * Accepts the guest's shared-memory clients (its shmget/shmctl calls) and gives each the store
 * they work on.
 */
public class SharedMemoryHandler implements ClientListener {
    /** A connected guest process. */
    public static class Client extends a_2 {
        public final SysVSharedMemory memory;

        Client(long fd, int id, SysVSharedMemory memory) {
            super(fd, id);
            this.memory = memory;
        }
    }

    private final SysVSharedMemory memory;

    public SharedMemoryHandler(SysVSharedMemory memory) {
        this.memory = memory;
    }

    @Override
    public a_2 createClient(long fd, int id) {
        return new Client(fd, id, memory);
    }

    @Override
    public void onClientCreated(a_2 client) {
    }

    @Override
    public void onClientDestroyed(a_2 client) {
        // Segments outlive the process that made them, as System V segments do, until removed.
    }
}
