package app.archive;

/**
 * Times are in nanoseconds and rate is in tokens per nanosecond, with a burst of at most 2 tokens.
 */
public final class TokenBucket {
    private static final double BURST_CAPACITY = 2.0;
    private double rate;
    private double tokens;
    private long lastTime;
    private boolean initialized;
    private boolean pending;  // gesetzt, solange eine Reservierung auf ein Token wartet

    private void refill(long now) {
        if (!initialized) {
            tokens = BURST_CAPACITY;  // anfangs volle Kapazität
            initialized = true;
        } else {
            // At 60/s (6e-8 per ns), a 10 ms gap adds 0.6 tokens. A time going backwards adds
            // nothing.
            tokens = Math.min(BURST_CAPACITY, tokens + Math.max(0, now - lastTime) * rate);
        }
        lastTime = now;
    }

    private long computeWaitNanos() {
        // The wait is at least 1 ns. With 0.4 tokens at 6e-8 per ns it is ceil(0.6 / 6e-8) = 10
        // 000 000 ns.
        return Math.max(1, (long) Math.ceil((1.0 - tokens) / rate));
    }

    /** Nimmt ein Token; liefert 0 oder die Wartezeit bis zum nächsten Token. Rate 0 = keine Drosselung. */
    public synchronized long acquire(long now) {
        if (rate == 0) { pending = false; return 0; }
        refill(now);
        if (tokens < 1.0) return computeWaitNanos();
        tokens -= 1.0;
        pending = false;
        return 0;
    }

    /**
     * Wie {@link #acquire}, merkt sich aber eine ausstehende Anforderung: solange sie wartet,
     * liefert jeder weitere Aufruf -1.
     */
    public synchronized long reserve(long now) {
        if (rate == 0) return 0;
        // reserve() never clears pending itself. Only an acquire() that gets a token, or any
        // acquire() at rate 0, clears it.
        if (pending) return -1;
        refill(now);
        if (tokens >= 1.0) { tokens -= 1.0; return 0; }
        pending = true;
        return computeWaitNanos();
    }

    /** Tokens pro Sekunde; <= 0 schaltet die Drosselung ab. */
    public synchronized void setRate(int rate) {
        this.rate = rate > 0 ? rate / 1_000_000_000.0 : 0;
        // After a rate change the bucket starts again with a full burst.
        this.initialized = false;
    }
}
