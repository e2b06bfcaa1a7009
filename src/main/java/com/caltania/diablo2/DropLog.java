/*
 * Builds at most one log line per category, id and reason while a hold runs past its limit,
 * keeping each logged key until clear; once 30 keys are stored nothing more is logged.
 */
package com.caltania.diablo2;

import java.util.HashSet;
import java.util.Set;

final class DropLog {
    private final Set<String> recentEntries = new HashSet<>();

    static String holdReason(final int category, final long now, final long holdStart) {
        long maxHoldMs;
        if (category == 1) {
            maxHoldMs = 4000L;
        } else {
            // Any category other than 1 or 2 gets the plain reason "used" whatever the duration,
            // so it is logged once per id.
            if (category != 2) {
                return "used";
            }
            maxHoldMs = 3000L;
        }
        long holdDuration = now - holdStart;
        // The limit itself is allowed: a 4000 ms hold in category 1 gives null, 4001 ms gives a
        // reason.
        return holdDuration > maxHoldMs ? "used for " + holdDuration + " ms" : null;
    }

    void clear() {
        recentEntries.clear();
    }

    String logOnce(
            final int category,
            final long id,
            final long now,
            final long holdStart
    ) {
        String reason = holdReason(category, now, holdStart);
        if (reason == null || recentEntries.size() >= 30) {
            return null;
        }
        // Every overlong duration maps to "long", so later frames of the same hold reuse one key
        // and are not logged again.
        String key = CooldownTracker.categoryOf(category) + ":" + id + ":" + (reason.startsWith("used for") ? "long" : reason);
        if (!recentEntries.add(key)) {
            return null;
        }
        return "Nehmen: left out unexpectedly: kind " + category + " id " + id + " why " + reason;
    }
}
