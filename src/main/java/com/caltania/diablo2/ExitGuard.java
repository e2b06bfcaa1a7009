package com.caltania.diablo2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Timeout monitor for the shutdown call: the listener fires once when the call has not
 * reported completion (finish) within the given number of ms.
 */
public final class ExitGuard {

    public interface TimeoutListener {
        void onTimeout(String stage, long elapsedMs);
    }

    private final CountDownLatch finished = new CountDownLatch(1);
    private final long startedAt = System.currentTimeMillis();
    /**
     * Written by the caller and read on the watchdog thread, hence volatile.
     */
    private volatile String stage = "start";

    private ExitGuard() {}

    /** Starts the daemon watchdog and returns the guard to report to. */
    public static ExitGuard start(long timeoutMillis, TimeoutListener listener) {
        ExitGuard guard = new ExitGuard();
        Thread watchdog = new Thread(() -> {
            try {
                // await returns false only when the timeout passes before finish. The listener
                // therefore runs at most once, on the watchdog thread.
                if (!guard.finished.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    listener.onTimeout(guard.stage, guard.elapsed());
                }
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }
        }, "d2-exit-guard");
        // A daemon thread does not keep the process alive while it waits.
        watchdog.setDaemon(true);
        watchdog.start();
        return guard;
    }

    /** The call has completed; returns the elapsed runtime. */
    public long finish() {
        // Calling finish after the timeout no longer stops the listener, which has already fired.
        // The elapsed time is still returned.
        finished.countDown();
        return elapsed();
    }

    long elapsed() {
        return System.currentTimeMillis() - startedAt;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }
}
