package app.assist;

import com.caltania.diablo2.BinaryRuleTable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Picks the best weapon candidate to send and tracks the answer.
 *
 * <p>A search runs at most every 3 s. While a send is active the tracker holds
 * until a new key reports the outcome or 5 s pass. Rejected items are not
 * offered again; items that were not started are skipped for 60 s. While the
 * profile's pointer is set the tracker holds for 3 s and then ends.</p>
 */
public final class SendTracker {
    public enum Action {
        NICHTS,
        SENDEN,
        HALTEN,
        ENDE
    }

    public static final class Result {
        public Action action = Action.NICHTS;
        public long itemId;
        /** "angelegt", "abgelehnt", "nicht begonnen", "ID &lt;n&gt;" or the candidate's label. */
        public String message = "";
        /** Set when an active send ended after 5 s without an answer. */
        public boolean forced;
    }

    private static final long STOP_DURATION_MS = 3000L;
    private static final long COMPLETE_DURATION_MS = 5000L;
    private static final long CANCEL_COOLDOWN_MS = 60000L;
    /** Minimum time between two candidate searches. */
    private static final long HOVER_INTERVAL_MS = 3000L;

    private long stopAt = -1L;
    /**
     * Long.MIN_VALUE / 2 makes the cooldown start as expired and keeps now - lastCheck from
     * overflowing.
     */
    private long cooldownUntil = Long.MIN_VALUE / 2L;

    private boolean active;
    private long activeId;
    /* Key and time at which the active send started. */
    private int activeKey;
    private long sendTime;
    private long lastCheck = Long.MIN_VALUE / 2L;

    /** Ids whose send was rejected; they are not offered again. */
    private final Set<Long> completed = new HashSet<Long>();

    /** Ids whose send was not started, with the time until which they are skipped. */
    private final Map<Long, Long> cooldowns = new HashMap<Long, Long>();

    public boolean isBusy(long now) {
        return active || now < cooldownUntil || stopAt >= 0L;
    }

    /** True when no send is active and the next update would search or hold. */
    public boolean canStart(long now) {
        // True also while cooling down or holding, since those updates return HALTEN.
        return !active && (now - lastCheck >= HOVER_INTERVAL_MS || now < cooldownUntil || stopAt >= 0L);
    }

    public Result update(BinaryRuleTable table,
                         SaveState.Profile profile,
                         WeaponRules.Context context,
                         boolean dialogOpen,
                         boolean scoutAutomaticActive,
                         int hoveredKey,
                         int defaultDialogOutcome,
                         long now) {
        Result result = new Result();
        if (active) {
            // A different valid key reports the outcome of the active send.
            if (hoveredKey >= 0 && hoveredKey != activeKey) {
                active = false;
                result.itemId = activeId;
                // Outcome 3 ends the send. Outcome 2 excludes the id for the tracker's lifetime
                // and holds for 5 s. Outcome 1 returns NICHTS with no cooldown. Any other value
                // skips the id for 60 s.
                if (defaultDialogOutcome == 3) {
                    result.action = Action.ENDE;
                    result.message = "ID " + activeId;
                } else if (defaultDialogOutcome == 2) {
                    completed.add(activeId);
                    cooldownUntil = now + 5000L;
                    result.action = Action.HALTEN;
                    result.message = "abgelehnt";
                } else {
                    if (defaultDialogOutcome != 1) {
                        cooldowns.put(activeId, now + CANCEL_COOLDOWN_MS);
                    }
                    result.message = defaultDialogOutcome == 1 ? "angelegt" : "nicht begonnen";
                }
                return result;
            }
            // The comparison is strict, so the tracker still holds at exactly 5000 ms.
            if (now - sendTime > COMPLETE_DURATION_MS) {
                // No answer within 5 s: end the send as forced.
                active = false;
                result.action = Action.ENDE;
                result.itemId = activeId;
                result.message = "ID " + activeId;
                result.forced = true;
                return result;
            }
            result.action = Action.HALTEN;
            return result;
        }

        // With automation off, NICHTS is returned and stopAt is left untouched.
        if (!scoutAutomaticActive) return result;
        // A null profile keeps stopAt as it was.
        if (profile != null) {
            // stopAt remembers since when the profile's pointer has been set.
            if (profile.pointer != 0L) {
                if (stopAt < 0L) stopAt = now;
            } else {
                stopAt = -1L;
            }
        }
        if (stopAt >= 0L) {
            // The hold is inclusive of 3000 ms. If the pointer is still set afterwards, the next
            // update starts a new hold.
            if (now - stopAt <= STOP_DURATION_MS) {
                result.action = Action.HALTEN;
                return result;
            }
            // Held for more than 3 s: end with the profile's pointer as id.
            stopAt = -1L;
            result.action = Action.ENDE;
            // If the profile is null by now, the reported id is 0.
            result.itemId = profile == null ? 0L : profile.pointer;
            result.message = "ID " + result.itemId;
            return result;
        }
        if (now < cooldownUntil) {
            result.action = Action.HALTEN;
            return result;
        }
        if (dialogOpen || profile == null || table == null || hoveredKey < 0) return result;
        // Search for a candidate at most every 3 s.
        if (now - lastCheck < HOVER_INTERVAL_MS) return result;
        // lastCheck moves even when no candidate is found, so the next search waits another 3 s.
        lastCheck = now;

        // Skip rejected ids and ids whose cooldown has not yet expired.
        Set<Long> exclude = new HashSet<Long>(completed);
        // Expired cooldown entries stay in the map; they are simply no longer excluded.
        for (Map.Entry<Long, Long> entry : cooldowns.entrySet()) if (now < entry.getValue()) exclude.add(entry.getKey());

        SaveState.Profile.Item candidate = WeaponRules.findBestCandidate(table, profile, context, exclude);
        if (candidate == null) return result;
        active = true;
        activeId = candidate.id;
        // The key at send time is remembered, and the next different non-negative key is read as
        // the answer.
        activeKey = hoveredKey;
        sendTime = now;
        result.action = Action.SENDEN;
        result.itemId = candidate.id;
        result.message = candidate.label;
        return result;
    }
}
