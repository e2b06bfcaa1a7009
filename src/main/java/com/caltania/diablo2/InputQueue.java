package com.caltania.diablo2;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Cola de entradas inyectadas que todavía no se dieron por soltadas. Solo
 * lleva números; no actúa sobre el juego.
 */
final class InputQueue {
    /** Margen corto: entradas sin código y entradas ya encoladas. */
    private static final long RELEASE_MIN_MS = 80;
    /** Pasado este tiempo una entrada deja de contar. */
    private static final long MIN_QUIET_MS = 300;

    /**
     * Kept in insertion order; release() only ever removes from the front.
     */
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    /**
     * ids start at 1 and only grow, so an id is never reused. checkAllowed looks entries up by id.
     */
    private long nextId = 1;

    private static final class Entry {
        final long id;
        final int code;
        final boolean isPrimary;
        final long time;

        Entry(long id, int code, boolean isPrimary, long time) {
            this.id = id;
            this.code = code;
            this.isPrimary = isPrimary;
            this.time = time;
        }
    }

    /** Saca las entradas vencidas; las que no tienen código vencen antes. */
    private void prune(long time) {
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            // Example: an entry at time 1000 is dropped at 1080 if its code is negative, otherwise
            // at 1300.
            if (time - entry.time >= MIN_QUIET_MS
                    || (entry.code < 0 && time - entry.time >= RELEASE_MIN_MS))
                iterator.remove();
        }
    }

    /** true si, tras podar, no queda nada pendiente. */
    boolean isIdle(long time) {
        prune(time);
        return entries.isEmpty();
    }

    /**
     * Si la entrada sigue en la cola: 2 si ya coincide el código y pasó el
     * margen corto, si no 0. Si ya no está: 2 si pasó el margen, si no 1.
     */
    int checkAllowed(long pressCount, int code, int activeCode, long release_time, long time) {
        prune(time);
        boolean isHeldRelease = false;
        // pressCount is matched against entry ids, so it must be a value returned by enqueue.
        for (Entry entry : entries)
            if (entry.id == pressCount) isHeldRelease = true;
        if (!isHeldRelease)
            return time - release_time >= MIN_QUIET_MS || (code < 0 && time - release_time >= RELEASE_MIN_MS)
                    ? 2 : 1;
        if (code >= 0 && activeCode == code && time - release_time >= RELEASE_MIN_MS) return 2;
        return 0;
    }

    /** Anota una entrada recién inyectada y devuelve su id. */
    long enqueue(int code, boolean primary, long time) {
        long id = nextId;
        nextId = id + 1;
        entries.add(new Entry(id, code, primary, time));
        return id;
    }

    /**
     * Saca desde el frente las entradas cuyo código ya coincide con el actual
     * (el primario o el secundario según la entrada); frena en la primera que no.
     */
    void release(int primaryCode, int secondaryCode, long time) {
        prune(time);
        while (!entries.isEmpty()) {
            Entry entry = entries.peek();
            int code = entry.isPrimary ? primaryCode : secondaryCode;
            // A negative code is never released here; only prune removes it, after 80 ms.
            if (entry.code < 0 || entry.code != code) break;
            entries.poll();
        }
    }
}
