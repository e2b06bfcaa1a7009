package com.caltania.diablo2;

import java.lang.ref.WeakReference;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Small memoization cache keyed by object identity through weak references,
 * so a cached entry never keeps its key object alive.
 */
final class ReferenceCache {

    /** Number of cache slots. */
    private static final int SIZE = 4;

    /** Number of cache misses. */
    private int missCount;

    /** Round-robin victim slot once every slot holds a live key. */
    private int nextSlot;

    private final WeakReference[] refs = new WeakReference[SIZE];
    private final String[] keys = new String[SIZE];
    private final Object[] extras = new Object[SIZE];
    private final Object[] values = new Object[SIZE];
    private final UnaryOperator keyMapper;

    ReferenceCache(UnaryOperator keyMapper) {
        this.keyMapper = keyMapper;
    }

    /**
     * Picks the slot to (re)use: the slot already holding the key, else an
     * empty or cleared slot, else the next slot round-robin.
     */
    private int slotFor(Object key) {
        for (int i = 0; i < SIZE; i++) {
            // Keys are compared by identity (==), not with equals.
            if (refs[i] != null && refs[i].get() == key) return i;   // exact — update in place
        }
        for (int i = 0; i < SIZE; i++) {
            if (refs[i] == null || refs[i].get() == null) return i;  // empty/dead — insert
        }
        int slot = nextSlot;
        // Used once all four slots hold live keys. For example, if nextSlot is 3, slot 3 is
        // evicted and slot 0 comes next.
        nextSlot = (nextSlot + 1) % SIZE;
        return slot;
    }

    synchronized Object getOrCompute(Object key, String tag, Object signature, Supplier supplier) {
        for (int i = 0; i < SIZE; i++) {
            // A hit needs the same key object, an equal tag, and a stored extra equal to the
            // signature as given.
            if (refs[i] != null && refs[i].get() == key && tag.equals(keys[i])
                    && signature.equals(extras[i])) {
                return values[i];
            }
        }
        // The supplier runs while the lock is held, so concurrent callers wait for it.
        Object fresh = supplier.get();
        missCount++;
        // A slot already holding this key is overwritten even if its tag differs, so a live key
        // occupies at most one slot.
        int slot = slotFor(key);
        refs[slot] = new WeakReference<>(key);
        keys[slot] = tag;
        extras[slot] = keyMapper.apply(signature);
        values[slot] = fresh;
        return fresh;
    }
}
