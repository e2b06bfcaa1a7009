package app.input;

import com.caltania.sysvshm.SysVSharedMemory;

import java.nio.ByteBuffer;

/**
 * Gives the X server the guest's shared-memory segments (for images sent through shared memory).
 */
public class SharedMemoryAttachment {
    private final SysVSharedMemory sharedMemory;

    public SharedMemoryAttachment(SysVSharedMemory sharedMemory) {
        this.sharedMemory = sharedMemory;
    }

    /** The segment's memory, or null for an unknown id. */
    public ByteBuffer attach(int segmentId) {
        return sharedMemory.attach(segmentId);
    }
}
