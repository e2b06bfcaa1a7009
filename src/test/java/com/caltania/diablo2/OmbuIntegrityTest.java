package com.caltania.diablo2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: the integrity lock blocks the Ombu game start for a build not signed with the pinned key. */
@RunWith(RobolectricTestRunner.class)
public class OmbuIntegrityTest {
    @Test
    public void gameStartIsBlockedForThisBuild() {
        String error = AppIntegrity.verifyIntegrity(RuntimeEnvironment.getApplication());
        assertTrue(error, error.startsWith("Esta copia de OmbuServer fue modificada"));
        assertTrue(error, error.endsWith("(código 1)"));
    }
}
