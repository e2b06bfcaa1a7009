/*
 * Keeps play statistics in a string key-value store and turns them into an upload queue. Counters
 * for starts, endings and minutes accumulate, and crash reports are cached. processQueue moves
 * cached crashes into the queue under a daily limit, appends a daily report built from the
 * counters, and saves the queue. removeFromQueue deletes the saved queue after a non-retryable
 * response, but only if it still equals what was sent.
 */
package com.caltania.diablo2;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PlayStats {

    public interface PlayStatsStore {
        String get(String key);

        void put(String key, String value);

        void remove(String key);
    }

    public interface DailyReportSource {
        JSONObject fetch(Analytics.SessionCounts counts);
    }

    private static final String S_QUEUE = "queue";
    private static final String S_CRASH_CACHE = "crashes";
    private static final String S_CRASH_DAY = "crashDay";
    private static final String S_CRASH_COUNT = "crashCount";
    private static final String S_LAST_DAILY = "lastDaily";
    private static final String[] EVENT_NAMES = {
        "started", "endGame", "endApp", "endError", "minutes"
    };

    public static void recordStart(PlayStatsStore store) {
        addToCounter(store, "started", 1);
    }

    public static void recordEnd(PlayStatsStore store, int phase, int minutes) {
        // Phase 0 counts as endGame, 1 as endApp and any other value as endError. Negative minutes
        // add 0.
        String key = phase == 0 ? "endGame" : phase == 1 ? "endApp" : "endError";
        addToCounter(store, key, 1);
        addToCounter(store, "minutes", Math.max(0, minutes));
    }

    public static void addCrash(PlayStatsStore store, JSONObject report, long now) {
        if (report == null) return;
        store.put(S_CRASH_CACHE, Analytics.appendEvent(store.get(S_CRASH_CACHE), report, now));
    }

    public static void clearAll(PlayStatsStore store) {
        store.remove(S_QUEUE);
        store.remove(S_CRASH_CACHE);
        for (String key : EVENT_NAMES) store.remove(key);
    }

    public static void clearCrashes(PlayStatsStore store) {
        store.remove(S_CRASH_CACHE);
    }

    public static String processQueue(PlayStatsStore store, long now, DailyReportSource source) {
        String queue = store.get(S_QUEUE);
        JSONArray crashes = Analytics.loadQueue(store.get(S_CRASH_CACHE), now);
        long crashDay = readLong(store, S_CRASH_DAY);
        int crashesToday = (int) readLong(store, S_CRASH_COUNT);
        // Crashes move while Analytics.isDue allows it for the stored day and count, and a new day
        // resets the count to 0. Afterwards every cached crash is removed, including any that did
        // not move.
        for (int i = 0; i < crashes.length() && Analytics.isDue(crashDay, crashesToday, now); i++) {
            if (Analytics.isDayElapsed(crashDay, now)) { crashDay = now; crashesToday = 0; }
            crashesToday++;
            queue = Analytics.appendEvent(queue, crashes.optJSONObject(i), now);
        }
        store.remove(S_CRASH_CACHE);
        store.put(S_CRASH_DAY, String.valueOf(crashDay));
        store.put(S_CRASH_COUNT, String.valueOf(crashesToday));

        // The daily report is added only when a day has passed since the last one and the source
        // returns a report. Only then are the time saved and the counters cleared, so a null
        // report leaves them to count toward the next try.
        if (Analytics.isDayElapsed(readLong(store, S_LAST_DAILY), now)) {
            JSONObject daily = source.fetch(loadCounters(store));
            if (daily != null) {
                queue = Analytics.appendEvent(queue, daily, now);
                store.put(S_LAST_DAILY, String.valueOf(now));
                for (String key : EVENT_NAMES) store.remove(key);
            }
        }
        queue = Analytics.appendEvent(queue, null, now);
        store.put(S_QUEUE, queue);
        return queue;
    }

    public static void removeFromQueue(PlayStatsStore store, String flushedQueue, int responseCode) {
        if (Analytics.isRetryable(responseCode)) return;
        // If the stored queue differs from the flushed one, events were added after sending, so it
        // is kept.
        if (flushedQueue == null || !flushedQueue.equals(store.get(S_QUEUE))) return;
        store.remove(S_QUEUE);
    }

    public static Analytics.SessionCounts loadCounters(PlayStatsStore store) {
        return new Analytics.SessionCounts(
                (int) readLong(store, "started"),
                (int) readLong(store, "endGame"),
                (int) readLong(store, "endApp"),
                (int) readLong(store, "endError"),
                (int) readLong(store, "minutes"));
    }

    private static void addToCounter(PlayStatsStore store, String key, long add) {
        store.put(key, String.valueOf(readLong(store, key) + add));
    }

    /**
     * A missing or unparsable value reads as 0, so a counter starts from zero and a bad entry
     * restarts it.
     */
    private static long readLong(PlayStatsStore store, String key) {
        try {
            String raw = store.get(key);
            return raw == null ? 0 : Long.parseLong(raw);
        } catch (NumberFormatException badValue) {
            return 0;
        }
    }
}
