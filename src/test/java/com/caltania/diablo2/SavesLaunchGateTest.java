package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The in-process mutex of saves and launch: an import blocks a start, a start blocks installs and imports. */
public class SavesLaunchGateTest {
    @After
    public void reset() {
        LaunchGate.releaseGate();
        LaunchGate.endStart();
        LaunchGate.endInstall();
        D2SaveFiles.release();
        D2SaveFiles.releaseHold();
        LaunchGate.gateTimeoutMs = 15000;
        D2SaveFiles.cooldownMillis = 15000;
    }

    @Test
    public void startWaitsForImportAndHoldsOffOthersUntilHandedOver() throws Exception {
        assertTrue(D2SaveFiles.tryAcquire());
        assertEquals(LaunchGate.LaunchStatus.IMPORT_RUNNING, LaunchGate.resolveLaunchState(false));
        D2SaveFiles.release();

        assertNull(LaunchGate.resolveLaunchState(false));
        assertEquals(LaunchGate.LaunchStatus.ALREADY_STARTING, LaunchGate.resolveLaunchState(false));
        assertFalse(LaunchGate.tryBeginInstall());
        assertFalse(D2SaveFiles.tryAcquire());

        // Handed over to the game: the gate and the save cooldown hold for their time.
        LaunchGate.gateTimeoutMs = 200;
        D2SaveFiles.cooldownMillis = 200;
        LaunchGate.holdLaunchGate();
        assertEquals(LaunchGate.LaunchStatus.GAME_HANDED_OVER, LaunchGate.resolveLaunchState(false));
        assertFalse(D2SaveFiles.tryAcquire());
        Thread.sleep(300);
        assertTrue(D2SaveFiles.tryAcquire());
        D2SaveFiles.release();
        assertTrue(LaunchGate.tryBeginInstall());
        assertEquals(LaunchGate.LaunchStatus.INSTALL_RUNNING, LaunchGate.resolveLaunchState(false));
        assertEquals(LaunchGate.LaunchStatus.GAME_RUNNING, LaunchGate.resolveLaunchState(true));
    }
}
