/*
 * Keeps telemetry in the private preferences "d2_telemetry" through PrefsStore, an adapter that
 * PlayStats reads and writes. Session starts, session ends and crash events are recorded only
 * while consent is given and "quiet" is unset. setQuiet either clears data or starts a single
 * "statistics" thread. That thread turns the queue and daily reports into a payload, posts it and
 * lets PlayStats drop entries by the response code. Every preference change runs under one static
 * lock in a fresh PrefsStore that is committed at its end.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Display;
import android.view.InputDevice;

import app.archive.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Sammelt mit Einverstaendnis Tages- und Absturzdaten in den Einstellungen "d2_telemetry" und sendet die
 *  Warteschlange im Hintergrund. */
public abstract class Telemetry {

    /**
     * Random per class load; every event built in this process carries it.
     */
    private static final String sessionId = UUID.randomUUID().toString();
    /**
     * Serializes each read-modify-write of the preferences, since each PrefsStore reads current
     * values and then edits them.
     */
    private static final Object lock = new Object();

    public static void flushQueue(Context context) {
        // Removes all PlayStats data through clearAll and writes it with an asynchronous apply.
        synchronized (lock) {
            PrefsStore store = new PrefsStore(context);
            PlayStats.clearAll(store);
            store.commitChanges(false);
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("d2_telemetry", Context.MODE_PRIVATE);
    }

    private static boolean isEnabled(Context context) {
        // "quiet" defaults to false, so consent alone enables recording until setQuiet(true).
        return isConsented(context) && !getPrefs(context).getBoolean("quiet", false);
    }

    static void reportGameError(Context context, int message, boolean crashed, long session) {
        if (!isEnabled(context)) return;
        int status = Analytics.sessionEndKind(message, crashed);
        synchronized (lock) {
            PrefsStore store = new PrefsStore(context);
            PlayStats.recordEnd(store, status, Analytics.toMinutes(session));
            // Written with a synchronous commit, unlike the other records.
            store.commitChanges(true);
        }
        // Only end kind 2 adds a crash record. The status is clamped to -1..255, so 300 becomes
        // 255 and -5 becomes -1.
        if (status == 2) {
            Map fields = new LinkedHashMap();
            fields.put("reason", "gameError");
            fields.put("status", Math.max(-1, Math.min(255, message)));
            sendCrash(context, fields, System.currentTimeMillis(), true);
        }
    }

    static void reportSignal(Context context, int signal, long session) {
        String type = Analytics.exitReasonName(signal);
        // Signals without a name in Analytics are ignored. Here the session value becomes the
        // event timestamp, and the record is applied asynchronously.
        if (type == null || !isEnabled(context)) return;
        Map fields = new LinkedHashMap();
        fields.put("reason", type);
        sendCrash(context, fields, session, false);
    }

    private static void sendCrash(Context context, Map payload, long timestamp, boolean commit) {
        // The event and device summary are built outside the lock; only the queue append is
        // serialized.
        JSONObject record = Analytics.buildEvent("crash", timestamp, sessionId,
                buildDeviceSummary(context), payload);
        synchronized (lock) {
            PrefsStore store = new PrefsStore(context);
            PlayStats.addCrash(store, record, System.currentTimeMillis());
            store.commitChanges(commit);
        }
    }

    /**
     * Keeps at most one statistics thread running: setQuiet sets it by compare-and-set and
     * runStats clears it in finally.
     */
    private static final AtomicBoolean inProgress = new AtomicBoolean();

    private static void runStats(Context context) {
        // Only RuntimeException is caught, and only its class name is logged; the flag is reset on
        // every path.
        try { sendStatistics(context); }
        catch (RuntimeException e) { DebugLog.log("statistics: " + e.getClass().getSimpleName()); }
        finally { inProgress.set(false); }
    }

    private static float[] getRefreshRates(Context context) {
        try {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display display = displayManager != null ? displayManager.getDisplay(Display.DEFAULT_DISPLAY) : null;
            // An empty array comes back when the service or default display is missing or a
            // RuntimeException occurs; otherwise there is one rate per supported mode.
            if (display == null) return new float[]{};
            Display.Mode[] modes = display.getSupportedModes();
            float[] rates = new float[modes.length];
            for (int i = 0; i < modes.length; i++) rates[i] = modes[i].getRefreshRate();
            return rates;
        } catch (RuntimeException e) {
            return new float[]{};
        }
    }

    private static JSONObject buildDailyReport(long now, Context context, Analytics.SessionCounts since) {
        return Analytics.buildEvent("daily", now, sessionId, buildDeviceSummary(context),
                buildReportFields(context, since));
    }

    private static String getServerKey() { return ""; }

    private static Analytics.SystemInfo buildDeviceSummary(Context context) {
        String locale;
        // A failing locale lookup does not stop the summary.
        try { locale = LocaleUtils.getLocaleTag(context); }
        catch (RuntimeException e) { locale = ""; }
        return new Analytics.SystemInfo(Build.VERSION.RELEASE, locale,
                UpdateChecker.getVersionName(context), UpdateChecker.getVersionCode(context), Build.MODEL);
    }

    private static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm != null ? cm.getActiveNetworkInfo() : null;
            // False when the service is missing, there is no active network or a RuntimeException
            // occurs.
            return active != null && active.isConnected();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean hasGamepad() {
        for (int id : android.view.InputDevice.getDeviceIds()) {
            android.view.InputDevice device = android.view.InputDevice.getDevice(id);
            // Virtual devices are skipped. A device counts if its sources contain every bit of
            // SOURCE_JOYSTICK or of SOURCE_GAMEPAD.
            if (device == null || device.isVirtual()) continue;
            int src = device.getSources();
            if ((src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                    || (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) return true;
        }
        return false;
    }

    static boolean isConsented(Context context) {
        // Combines the server key with the user's telemetry setting; canReachServer below passes
        // true in place of that setting.
        return Analytics.canSend(false, getServerKey(), LaunchSettings.isTelemetry(context));
    }

    static boolean canReachServer() {
        return Analytics.canSend(false, getServerKey(), true);
    }

    private static Map buildReportFields(Context context, Analytics.SessionCounts since) {
        // Insertion order keeps the fields in the order they are added.
        Map fields = new LinkedHashMap();
        fields.put("maker", Build.MANUFACTURER);
        DeviceInfo device = DeviceInfo.create();
        device.probeGl();
        String renderer = device.getRenderer();
        fields.put("gpu", renderer != null ? renderer : "unknown");
        float[] rates = getRefreshRates(context);
        float maxRate = 0f;
        // The highest supported rate, rounded: for example, 60, 90 and 119.88 give 120, and no
        // display gives 0.
        for (float rate : rates) maxRate = Math.max(maxRate, rate);
        fields.put("hz", Math.round(maxRate));
        fields.put("fps", LaunchSettings.getFrameRate(context, rates));
        fields.put("lines", LaunchSettings.getGameLines(context));
        fields.put("aim", LaunchSettings.isAimAssist(context));
        fields.put("resume", LaunchSettings.isResumeAllowed(context));
        fields.put("lang", LaunchSettings.getAppLanguage(context));
        String gameLanguage = LaunchSettings.getGameLanguage(context);
        fields.put("gameLang", gameLanguage != null ? gameLanguage : "none");
        fields.put("padOn", LaunchSettings.isPadEnabled(context));
        fields.put("pad", hasGamepad());
        List saves;
        try {
            File gameDir = GameDirs.resolveGameDir(context);
            // The save list is empty when there is no game dir or a RuntimeException occurs.
            saves = gameDir != null ? SaveFiles.listSaves(D2SaveFiles.findSaveDir(gameDir)) : new ArrayList();
        } catch (RuntimeException e) {
            saves = new ArrayList();
        }
        Analytics.putCharacterStats(saves, fields);
        // Session counts are added last.
        since.putInto(fields);
        return fields;
    }

    static void recordSessionStart(Context context) {
        if (!isEnabled(context)) return;
        synchronized (lock) {
            PrefsStore store = new PrefsStore(context);
            PlayStats.recordStart(store);
            store.commitChanges(false);
        }
    }

    private static void sendStatistics(Context context) {
        long now = System.currentTimeMillis();
        String simStart;
        synchronized (lock) {
            // Consent is checked under the lock. processQueue may call the report factory while
            // the lock is held, and that includes the GL probe in buildReportFields.
            if (!isConsented(context)) return;
            PrefsStore store = new PrefsStore(context);
            simStart = PlayStats.processQueue(store, now, since -> buildDailyReport(now, context, since));
            store.commitChanges(false);
        }
        String json = Analytics.stripLocalTimestamps(Analytics.loadQueue(simStart, now));
        // Without a payload or a network, the queue is left as it is for a later attempt.
        if (json == null || !isNetworkConnected(context)) return;
        // Consent and the stored queue are checked again, because setQuiet may have cleared data
        // while the payload was built.
        if (!isConsented(context) || getPrefs(context).getString("queue", null) == null) return;
        int code = Analytics.post(Analytics.buildEndpoint(getServerKey()),
                                       getServerKey(), json, 5000);
        DebugLog.log("statistics: sent, answer " + code);
        synchronized (lock) {
            PrefsStore store = new PrefsStore(context);
            // The response code goes to PlayStats, which decides what to drop for the batch marked
            // by simStart.
            PlayStats.removeFromQueue(store, simStart, code);
            store.commitChanges(false);
        }
    }

    /**
     * Collects all changes of one operation in one editor. pendingValues lets get() see values
     * written earlier in the same operation before commitChanges.
     */
    private static final class PrefsStore implements PlayStats.PlayStatsStore {
        final SharedPreferences prefs;
        final SharedPreferences.Editor editor;
        // Noch nicht geschriebene Aenderungen, damit get() sie vor dem Speichern sieht
        final Map pendingValues = new HashMap();

        PrefsStore(Context context) {
            prefs = getPrefs(context);
            editor = prefs.edit();
        }

        @Override
        public String get(String key) {
            return pendingValues.containsKey(key) ? (String) pendingValues.get(key) : prefs.getString(key, null);
        }

        @Override
        public void put(String key, String value) {
            pendingValues.put(key, value);
            editor.putString(key, value);
        }

        @Override
        public void remove(String key) {
            // Null marks a removed key, so get() returns null, not the value still stored in
            // prefs.
            pendingValues.put(key, null);
            editor.remove(key);
        }

        void commitChanges(boolean sync) {
            // commit writes synchronously; apply writes in the background.
            if (sync) editor.commit(); else editor.apply();
        }
    }

    public static void setQuiet(Context context, boolean quiet) {
        Context appContext = context.getApplicationContext();
        // The flag is stored first. Then, with the telemetry setting off, all data is cleared;
        // with quiet on, only crash records are cleared; otherwise, given consent, a background
        // send starts.
        getPrefs(appContext).edit().putBoolean("quiet", quiet).apply();
        if (!LaunchSettings.isTelemetry(appContext)) {
            flushQueue(appContext);
        } else if (quiet) {
            synchronized (lock) {
                PrefsStore store = new PrefsStore(appContext);
                PlayStats.clearCrashes(store);
                store.commitChanges(false);
            }
        } else if (isConsented(appContext)) {
            // Returns if a statistics thread is already running; runStats clears the flag when it
            // ends.
            if (!inProgress.compareAndSet(false, true)) return;
            Context worker = appContext;
            new Thread(() -> runStats(worker), "statistics").start();
        }
    }
}
