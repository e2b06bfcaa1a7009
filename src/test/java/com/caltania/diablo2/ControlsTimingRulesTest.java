package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A key's press state driven frame by frame (every 100 ms) as its commit() asks: shouldTrigger, then commit. */
public class ControlsTimingRulesTest {
    @Test
    public void aHoldIsReportedOnceAfter15SAndAReleaseSettlesAfter700Ms() {
        TimeoutRules.KeyPressState key = new TimeoutRules.KeyPressState();
        int reported = 0;
        long now = 0;
        for (; now <= 16_000; now += 100) {
            key.shouldTrigger(now, true, false);
            key.commit();
            if (key.consumeFired()) reported++;
        }
        assertEquals(1, reported);

        boolean settled = false;
        for (long end = now + 800; now <= end && !settled; now += 100) {
            settled = key.shouldTrigger(now, false, false);
            key.commit();
        }
        assertTrue(settled);
    }
}
