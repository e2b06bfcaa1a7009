package com.caltania.diablo2;

import java.io.IOException;

/** Launch coordination: only one starter wins, mutable state behind a lock. */
public abstract class LaunchGate {
    public static final class LaunchGateException extends IOException {
        public LaunchGateException() {
            super("a game start holds the launch gate");
        }
    }

    public enum LaunchStatus {
        ALREADY_STARTING, GAME_HANDED_OVER, GAME_RUNNING, IMPORT_RUNNING, INSTALL_SETUP, INSTALL_RUNNING
    }

    private static boolean installRunning;
    private static boolean setupRunning;
    private static boolean gateHeld;
    private static long gateTimestamp;
    // How long a handed-over game keeps the gate held, in milliseconds.
    static long gateTimeoutMs = 15000;
    private static boolean starting;

    public static synchronized boolean tryBeginInstall() {
        // Sets the flag and returns true. Refused while a start is pending, the gate is held
        // within its timeout, or another install runs.
        if (starting || isGateHeldRecently() || installRunning) return false;
        return installRunning = true;
    }

    public static synchronized boolean tryBeginSetup() {
        if (starting || isGateHeldRecently() || setupRunning) return false;
        return setupRunning = true;
    }

    public static synchronized void endInstall() { installRunning = false; }

    public static synchronized void endSetup() { setupRunning = false; }

    public static synchronized void endStart() { starting = false; }

    public static synchronized void releaseStart() {
        endStart();
        D2SaveFiles.releaseHold();
    }

    public static synchronized void holdLaunchGate() {
        markHandedOver();
        D2SaveFiles.startCooldown();
    }

    // Runs the step behind the setup flag; throws when a start or a held gate is in the way.
    public static void runWithSetupGate(boolean shortcut, IoAction step) throws IOException {
        // Without shortcut the step is skipped entirely and nothing is thrown.
        if (!shortcut) return;
        if (!tryBeginSetup()) throw new LaunchGateException();
        try {
            step.run();
        } finally {
            endSetup();
        }
    }

    private static boolean isGateHeldRecently() {
        // nanoTime is immune to wall-clock changes. With 15000 ms the gate lapses 15,000,000,000
        // ns after markHandedOver, even without releaseGate. Called only from synchronized
        // methods.
        return gateHeld && System.nanoTime() - gateTimestamp < gateTimeoutMs * 1_000_000L;
    }

    // Returns why a launch can't go ahead, or null once this caller owns the start.
    public static synchronized LaunchStatus resolveLaunchState(boolean sessionRunning) {
        // The checks run in this order, so the first blocking reason is the one reported.
        if (sessionRunning) return LaunchStatus.GAME_RUNNING;
        if (setupRunning) return LaunchStatus.INSTALL_SETUP;
        if (installRunning) return LaunchStatus.INSTALL_RUNNING;
        if (starting) return LaunchStatus.ALREADY_STARTING;
        if (!tryBeginStart()) return LaunchStatus.GAME_HANDED_OVER;
        // The start flag is taken first and given back if the file check can't be held, so a
        // refused launch leaves no start pending.
        if (!D2SaveFiles.holdIfIdle()) {
            endStart();
            return LaunchStatus.IMPORT_RUNNING;
        }
        // Until endStart, releaseStart or holdLaunchGate runs, starting stays set and blocks
        // installs, setups and other starts.
        return null; // proceed with the launch
    }

    public static synchronized void releaseGate() {
        gateHeld = false;
    }

    public static synchronized boolean tryBeginStart() {
        if (starting || setupRunning || installRunning || isGateHeldRecently()) return false;
        return starting = true;
    }

    public static synchronized void markHandedOver() {
        // The start flag clears and the gate timer counts from now.
        starting = false;
        gateHeld = true;
        gateTimestamp = System.nanoTime();
    }

    public interface IoAction { void run() throws IOException; }
}
