package com.caltania.diablo2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the usage analytics sent to Aptabase: the send gate, the local
 * event queue, payload building and sanitizing, and the HTTP POST.
 */
public abstract class Analytics {

    /** Short class codes, indexed by a character's class index. */
    public static final String[] CLASS_CODES = {"ama", "sor", "nec", "pal", "bar", "dru", "ass"};

    /** Sending needs analytics not disabled, the user's opt-in and a valid app key. */
    public static boolean canSend(boolean disabled, String appKey, boolean enabled) {
        // A key that buildEndpoint rejects blocks sending, even when the user has opted in.
        return !disabled && enabled && buildEndpoint(appKey) != null;
    }

    /**
     * Appends the event to the queue if it passes the same time-window filter as the
     * queued ones, then keeps only the newest 10 events.
     */
    public static String appendEvent(String queueJson, JSONObject event, long now) {
        JSONArray queue = loadQueue(queueJson, now);
        // The new event is passed through loadQueue on its own, so an event whose "t" is outside
        // the window is dropped. A null event only trims the queue.
        if (event != null && loadQueue(new JSONArray().put(event).toString(), now).length() == 1) {
            queue.put(event);
        }
        JSONArray trimmed = new JSONArray();
        // Only the newest 10 are kept; a 12-entry queue keeps indices 2 to 11.
        for (int i = Math.max(0, queue.length() - 10); i < queue.length(); i++) {
            trimmed.put(queue.opt(i));
        }
        return trimmed.toString();
    }

    /** Copies the events without their local "t" field; null for no events or on a JSON error. */
    public static String stripLocalTimestamps(JSONArray events) {
        if (events != null && events.length() != 0) {
            try {
                JSONArray stripped = new JSONArray();
                for (int i = 0; i < events.length(); i++) {
                    // The copy goes through toString so the queued objects keep their "t". A
                    // non-object entry throws here, which makes the whole result null.
                    JSONObject event = new JSONObject(events.getJSONObject(i).toString());
                    event.remove("t");
                    stripped.put(event);
                }
                return stripped.toString();
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Keeps at most 60 characters, replaces anything but letters, digits, space and
     * {@code . _ ( ) -} with a space, then collapses and trims spaces.
     */
    public static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // The 60-character cap counts characters before spaces are collapsed, so the result can be
        // shorter. Letters outside ASCII become spaces: "Pixel 7 Pro™" becomes "Pixel 7 Pro".
        for (int i = 0; i < value.length() && builder.length() < 60; i++) {
            char ch = value.charAt(i);
            if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9')
                    && ch != ' ' && ch != '.' && ch != '_' && ch != '(' && ch != ')'
                    && ch != '-') {
                ch = ' ';
            }
            builder.append(ch);
        }
        return builder.toString().replaceAll(" +", " ").trim();
    }

    public static boolean isDue(long lastAt, int count, long now) {
        // While count is below 3 this is always true, whatever the time.
        return isDayElapsed(lastAt, now) || count < 3;
    }

    /** True when no time is recorded, a day has passed, or the clock went backwards. */
    public static boolean isDayElapsed(long since, long now) {
        // A clock set backwards counts as elapsed, so a future timestamp cannot block for a day.
        return since <= 0L || now - since >= 86400000L || now < since;
    }

    /** Reads and discards up to about 16 KiB of the stream, then closes it. */
    private static void drain(InputStream stream) {
        if (stream == null) {
            return;
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            while (true) {
                int read = in.read(chunk);
                // The size is checked before writing, so up to 16384 + 1023 bytes can be buffered.
                // A read of 0 also ends the loop.
                if (read <= 0 || buffer.size() >= 16384) {
                    break;
                }
                buffer.write(chunk, 0, read);
            }
        } catch (Exception ignored) {
        }
    }

    /** The events endpoint for the key's region, or null if the key is malformed. */
    public static String buildEndpoint(String appKey) {
        if (appKey != null && appKey.matches("A-(EU|US)-[0-9]{6,20}")) {
            return "https://" + (appKey.startsWith("A-EU-") ? "eu" : "us")
                    + ".aptabase.com" + "/api/v0/events";
        }
        return null;
    }

    /**
     * Builds one event. Only props with simple keys (letters, digits, underscore, at most 40)
     * and boolean, integral or string values are kept; strings are sanitized.
     */
    public static JSONObject buildEvent(String name, long timestamp, String sessionId, SystemInfo info, Map props) {
        // info must not be null, and map keys must be strings or null. Only JSONException is
        // caught, so other exceptions propagate.
        try {
            JSONObject systemProps = new JSONObject();
            systemProps.put("osName", "Android");
            systemProps.put("osVersion", info.osVersion);
            systemProps.put("locale", info.locale);
            systemProps.put("appVersion", info.appVersion);
            systemProps.put("appBuildNumber", info.buildNumber);
            systemProps.put("deviceModel", info.deviceModel);
            systemProps.put("isDebug", false);
            systemProps.put("sdkVersion", "d2android@1");
            JSONObject eventProps = new JSONObject();
            if (props != null) {
                for (Object item : props.entrySet()) {
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) item;
                    String key = (String) entry.getKey();
                    if (key != null && !key.isEmpty() && key.length() <= 40 && key.matches("[A-Za-z0-9_]+")) {
                        Object value = entry.getValue();
                        if (value instanceof Boolean) {
                            // Booleans are sent as 1 or 0. Byte, Float, Double and other value
                            // types are silently dropped.
                            eventProps.put(key, ((Boolean) value).booleanValue() ? 1 : 0);
                        } else if (value instanceof Integer || value instanceof Long || value instanceof Short) {
                            eventProps.put(key, ((Number) value).longValue());
                        } else if (value instanceof String) {
                            eventProps.put(key, sanitize((String) value));
                        }
                    }
                }
            }
            JSONObject event = new JSONObject();
            event.put("timestamp", formatTimestamp(timestamp));
            event.put("sessionId", sanitize(sessionId));
            event.put("eventName", sanitize(name));
            event.put("systemProps", systemProps);
            event.put("props", eventProps);
            // Local timestamp for queue filtering; removed before sending.
            event.put("t", timestamp);
            return event;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Name for an ApplicationExitInfo reason code, or null for codes that are not reported. */
    public static String exitReasonName(int reason) {
        switch (reason) {
            case 2:
                return "signaled";
            case 3:
                return "lowMemory";
            case 4:
                return "java";
            case 5:
                return "native";
            case 6:
                return "anr";
            case 9:
                return "resources";
            case 12:
                return "dependency";
            case 13:
                return "other";
            default:
                return null;
        }
    }

    /**
     * Parses the stored queue and keeps only events whose "t" is positive, at most one
     * minute in the future and less than 23 hours old. Bad JSON yields an empty queue.
     */
    public static JSONArray loadQueue(String json, long now) {
        JSONArray queue = new JSONArray();
        if (json != null && !json.isEmpty()) {
            try {
                JSONArray stored = new JSONArray(json);
                for (int i = 0; i < stored.length(); i++) {
                    JSONObject event = stored.optJSONObject(i);
                    if (event != null) {
                        long t = event.optLong("t", 0L);
                        // Events are kept when "t" lies in (0, now + 60000] and is less than 23
                        // hours old, which is shorter than the 24 hours isDayElapsed uses.
                        if (t > 0L && t <= 60000L + now && now - t < 82800000L) {
                            queue.put(event);
                        }
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return queue;
    }

    /** Transport failures, server errors, throttling and non-2xx informational codes are retried. */
    public static boolean isRetryable(int status) {
        // The -1 that post returns counts as retryable. 3xx is final, because post does not follow
        // redirects.
        return status < 200 || status >= 500 || status == 429;
    }

    /** Rounds a level down to a multiple of 5 (at least 1); 0 stays 0 and 99 or more is 99. */
    public static int bucketLevel(int level) {
        if (level <= 0) {
            return 0;
        }
        if (level >= 99) {
            return 99;
        }
        // Examples: 37 gives 35, 98 gives 95, and 3 gives 1 rather than 0, so that 0 keeps meaning
        // no level.
        return Math.max(1, level / 5 * 5);
    }

    /** Whole minutes, clamped to 0..10080 (one week). */
    public static int toMinutes(long millis) {
        // Minutes are truncated, so 90000 ms gives 1; negative input gives 0.
        return (int) Math.max(0L, Math.min(10080L, millis / 60000L));
    }

    /** POSTs the JSON body; returns the HTTP status, or -1 on any failure. */
    public static int post(String url, String appKey, String body, int timeoutMs) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("App-Key", appKey);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is in UTF-8 bytes, not characters, and must match exactly what is
            // written.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int responseCode = connection.getResponseCode();
            // The error stream may be null; drain accepts null.
            drain(responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
            return responseCode;
        } catch (Exception e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Adds character counts per class and stats of the first (most recent) character. */
    static void putCharacterStats(List characters, Map props) {
        // Every element must be a SaveFiles.SaveInfo. A character with an out-of-range class
        // counts in "chars" but in no class total. An empty list gives zero counts and no "last"
        // props.
        int[] perClass = new int[CLASS_CODES.length];
        int hardcore = 0;
        int maxLevel = 0;
        for (Object item : characters) {
            SaveFiles.SaveInfo info = (SaveFiles.SaveInfo) item;
            if (info.isHardcore()) {
                hardcore++;
            }
            maxLevel = Math.max(maxLevel, info.level);
            int classIndex = info.classId;
            if (classIndex >= 0 && classIndex < CLASS_CODES.length) {
                perClass[classIndex]++;
            }
        }
        props.put("chars", characters.size());
        props.put("hcChars", hardcore);
        props.put("maxLvl", bucketLevel(maxLevel));
        for (int i = 0; i < CLASS_CODES.length; i++) {
            props.put(CLASS_CODES[i], perClass[i]);
        }
        if (characters.isEmpty()) {
            return;
        }
        SaveFiles.SaveInfo last = (SaveFiles.SaveInfo) characters.get(0);
        int classIndex = last.classId;
        props.put("lastCls", classIndex >= 0 && classIndex < CLASS_CODES.length ? CLASS_CODES[classIndex] : "unknown");
        props.put("lastLvl", bucketLevel(last.level));
        // The act is reported as act + 1, so 0 becomes 1.
        props.put("lastAct", last.stage + 1);
        props.put("lastDiff", Math.max(0, last.act));
        props.put("lastHc", last.isHardcore());
    }

    /** 1 when flagged, otherwise 0 for exit code 0 and 2 for any other code. */
    public static int sessionEndKind(int exitCode, boolean flagged) {
        // For example, exit code 3 unflagged gives 2, and any flagged exit gives 1.
        return flagged ? 1 : exitCode == 0 ? 0 : 2;
    }

    /** ISO-8601 UTC timestamp with milliseconds. */
    public static String formatTimestamp(long timeMillis) {
        // A new SimpleDateFormat is created on each call because the class is not thread-safe.
        // Locale.ROOT keeps the digits ASCII.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMillis));
    }

    /** Device and app facts sent as system props, sanitized on construction. */
    public static final class SystemInfo {
        final String osVersion;
        final String locale;
        final String appVersion;
        final String buildNumber;
        final String deviceModel;

        public SystemInfo(String osVersion, String locale, String appVersion, long buildNumber, String deviceModel) {
            this.osVersion = Analytics.sanitize(osVersion);
            this.locale = Analytics.sanitize(locale);
            this.appVersion = Analytics.sanitize(appVersion);
            // The build number is numeric, so it is not sanitized.
            this.buildNumber = String.valueOf(buildNumber);
            this.deviceModel = Analytics.sanitize(deviceModel);
        }
    }

    /** Session totals; negative inputs count as 0. */
    public static final class SessionCounts {
        public final int sessions;
        public final int endGame;
        public final int endApp;
        public final int endError;
        public final int minutes;

        public SessionCounts(int sessions, int endGame, int endApp, int endError, int minutes) {
            this.sessions = Math.max(0, sessions);
            this.endGame = Math.max(0, endGame);
            this.endApp = Math.max(0, endApp);
            this.endError = Math.max(0, endError);
            this.minutes = Math.max(0, minutes);
        }

        /** Sessions without a recorded end are reported as "endLost". */
        void putInto(Map props) {
            props.put("sessions", sessions);
            props.put("endGame", endGame);
            props.put("endApp", endApp);
            props.put("endError", endError);
            // Example: 10 sessions with 4 + 3 + 1 recorded ends gives endLost 2. If recorded ends
            // exceed sessions, the result is clamped to 0.
            props.put("endLost", Math.max(0, sessions - endGame - endApp - endError));
            props.put("minutes", minutes);
        }
    }
}
