// Stand-in for the maker's native System V shared-memory library (com.caltania.sysvshm, minified names):
// keeps the guest's shmget segments in memory, by id; c() frees them all.
package com.caltania.sysvshm;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SysVSharedMemory {
    public static final int IPC_PRIVATE = 0;
    private final Map<Integer, ByteBuffer> segments = new HashMap<>();
    private final Map<Integer, Integer> idsByKey = new HashMap<>();
    private int nextId = 1;

    /** shmget: the id of the segment under key, made with size bytes when new; -1 if too small. */
    public synchronized int get(int key, int size) {
        Integer id = key != IPC_PRIVATE ? idsByKey.get(key) : null;
        if (id != null) {
            return segments.get(id).capacity() >= size ? id : -1;
        }
        if (size <= 0) {
            return -1;
        }
        int newId = nextId++;
        segments.put(newId, ByteBuffer.allocateDirect(size));
        if (key != IPC_PRIVATE) {
            idsByKey.put(key, newId);
        }
        return newId;
    }

    /** The segment's memory, or null for an unknown id. */
    public synchronized ByteBuffer attach(int id) {
        ByteBuffer memory = segments.get(id);
        return memory != null ? memory.duplicate() : null;
    }

    /** shmctl(IPC_RMID); false for an unknown id. */
    public synchronized boolean remove(int id) {
        idsByKey.values().remove(id);
        return segments.remove(id) != null;
    }

    public synchronized int size(int id) {
        ByteBuffer memory = segments.get(id);
        return memory != null ? memory.capacity() : -1;
    }

    /** Frees every segment. */
    public synchronized void c() {
        segments.clear();
        idsByKey.clear();
    }
}
