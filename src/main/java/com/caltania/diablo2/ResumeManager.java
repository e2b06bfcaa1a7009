/*
 * Stores and checks resume snapshots as JSON in a ResumeStore under the key
 * "resume|character|mod|difficulty". checkResume and loadSnapshot read a snapshot back and accept
 * it only if its stored size and time match the given values and its level passes isResumable.
 * checkResume also requires the seed to match and caches the result in restoredSnapshot. There are
 * two write paths: setPending followed by saveProgress, and beginPending followed by repeated
 * updateProgress calls within an expiry window. Quest levels remove the entry instead of writing
 * one. ActivityTracker separately tracks input changes and idle time.
 */
package com.caltania.diablo2;

import app.archive.ResumeInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResumeManager {
    /**
     * checkResume returns these in roughly declaration order, stopping at the first failing test.
     * OK alone sets restoredSnapshot.
     */
    public enum ResumeStatus { OK, OFF, NOT_SINGLE_PLAYER, IDLE, NO_MOD, DIFFICULTY_UNKNOWN, NO_ENTRY, SAVE_CHANGED, OTHER_MAP, LEVEL }

    /**
     * Also lists the quest levels, but isResumable rejects those before consulting this table.
     */
    static final int[] VALID_LEVELS = {1, 40, 75, 103, 109, 74, 46, 3, 4, 5, 6, 27, 29, 32, 35, 48, 42, 57, 43, 44,
            52, 76, 77, 78, 79, 80, 81, 83, 101, 106, 107, 111, 112, 113, 115, 117, 118, 129, 123};
    /**
     * Consulted only when validCharacterEnabled is null or true.
     */
    static final int[] EXCLUDED_LEVELS = {};

    private final ResumeStore store;
    /**
     * savedKey, savedName, savedAt, expiresAt and the last tick and frame counts are set by
     * beginPending and drive updateProgress and onSessionEnd. pendingName and pendingState come
     * from setPending.
     */
    private String savedKey;
    private String savedName;
    private long savedAt;
    private long expiresAt;
    private long lastTickCount;
    private long lastFrameCount;
    private String pendingName;
    private ResumeInfo pendingState;
    private ResumeInfo pendingSave;
    public SaveSnapshot restoredSnapshot;

    public ResumeManager(ResumeStore store) {
        this.store = store;
    }

    static boolean isWhitelisted(int level) {
        for (int valid : VALID_LEVELS) {
            if (valid == level) { return true; }
        }
        return false;
    }

    static boolean isQuestLevel(int level) {
        return level == 1 || level == 40 || level == 75 || level == 103 || level == 109;
    }

    private static boolean containsValue(int[] values, int target) {
        for (int value : values) {
            if (value == target) { return true; }
        }
        return false;
    }

    /**
     * For example, ("hero", "base", 2) gives "resume|hero|base|2". Null parts would become the
     * text "null", so callers check for null first.
     */
    static String buildKey(String character, String mod, int difficulty) {
        return "resume|" + character + "|" + mod + "|" + difficulty;
    }

    /**
     * Levels outside 1..136 and quest levels are always rejected. A null validCharacterEnabled
     * counts as enabled. With inferEnabled any remaining level passes, otherwise only whitelisted
     * ones: level 3 passes, while level 2 passes only with inferEnabled.
     */
    public static boolean isResumable(int level, boolean inferEnabled, Boolean validCharacterEnabled) {
        if (level <= 0 || level > 136 || isQuestLevel(level)) { return false; }
        if (validCharacterEnabled == null || validCharacterEnabled.booleanValue()) {
            if (containsValue(EXCLUDED_LEVELS, level)) { return false; }
        }
        return inferEnabled || isWhitelisted(level);
    }

    public static final class SaveSnapshot {
        public final int level;
        public final int mapX;
        public final int mapY;
        public final long seed;
        public final int rx;
        public final int ry;
        public final int rw;
        public final int rh;
        public final int difficulty;
        public final long size;
        public final long time;

        SaveSnapshot(int level, int mapX, int mapY, long seed, int rx, int ry, int rw, int rh, int difficulty, long size, long time) {
            this.level = level;
            this.mapX = mapX;
            this.mapY = mapY;
            this.seed = seed;
            this.rx = rx;
            this.ry = ry;
            this.rw = rw;
            this.rh = rh;
            this.difficulty = difficulty;
            this.size = size;
            this.time = time;
        }

        /**
         * Returns null for null input, text that is not JSON, or any missing or mistyped key,
         * since org.json raises JSONException for each.
         */
        static SaveSnapshot fromJson(String json) {
            if (json == null) {
                return null;
            }
            try {
                JSONObject object = new JSONObject(json);
                return new SaveSnapshot(object.getInt("level"), object.getInt("x"), object.getInt("y"), object.getLong("seed"),
                        object.getInt("rx"), object.getInt("ry"), object.getInt("rw"), object.getInt("rh"),
                        object.getInt("difficulty"), object.getLong("size"), object.getLong("time"));
            } catch (JSONException ignored) {
                return null;
            }
        }

        /**
         * Uses the same keys fromJson reads, with mapX and mapY stored as x and y.
         */
        String toJson() {
            try {
                return new JSONObject()
                        .put("level", level)
                        .put("x", mapX)
                        .put("y", mapY)
                        .put("seed", seed)
                        .put("rx", rx)
                        .put("ry", ry)
                        .put("rw", rw)
                        .put("rh", rh)
                        .put("difficulty", difficulty)
                        .put("size", size)
                        .put("time", time)
                        .toString();
            } catch (JSONException ignored) {
                return null;
            }
        }
    }

    public interface ResumeStore {
        String load(String key);

        void save(String key, String json);

        void remove(String key);
    }

    public ResumeStatus checkResume(boolean resumeEnabled, boolean singlePlayer, boolean idleBlocked, String character, String mod, ResumeInfo info,
                                    long fileSize, long saveTime, Boolean validCharacterEnabled) {
        // Cleared first so that any status other than OK leaves no earlier snapshot behind.
        restoredSnapshot = null;
        if (!resumeEnabled) { return ResumeStatus.OFF; }
        if (!singlePlayer) { return ResumeStatus.NOT_SINGLE_PLAYER; }
        if (idleBlocked) { return ResumeStatus.IDLE; }
        // all three capability bits must be present
        if (info == null || (info.caps & 7) != 7) { return ResumeStatus.NO_MOD; }
        int difficulty = info.difficulty;
        if (difficulty < 0) { return ResumeStatus.DIFFICULTY_UNKNOWN; }
        String json = null;
        // Without a character or mod the store is not queried, so the result is NO_ENTRY.
        if (character != null && mod != null) {
            json = store.load(buildKey(character, mod, difficulty));
        }
        SaveSnapshot snapshot = SaveSnapshot.fromJson(json);
        if (snapshot == null) { return ResumeStatus.NO_ENTRY; }
        // A changed file size or timestamp means the save was rewritten since the snapshot, and
        // this is checked before the seed.
        if (snapshot.size != fileSize || snapshot.time != saveTime) { return ResumeStatus.SAVE_CHANGED; }
        if (snapshot.seed != info.seed) { return ResumeStatus.OTHER_MAP; }
        if (isResumable(snapshot.level, info.direct, validCharacterEnabled)) {
            restoredSnapshot = snapshot;
            return ResumeStatus.OK;
        }
        return ResumeStatus.LEVEL;
    }

    /**
     * Deletes the snapshot only while a beginPending session is live and ended with the same mod.
     * The setPending state is always cleared.
     */
    public void onSessionEnd(String endedMod) {
        if (pendingSave != null && endedMod != null && endedMod.equals(savedName)) {
            store.remove(savedKey);
            pendingSave = null;
        }
        clearPending();
    }

    public void clearPending() {
        pendingName = null;
        pendingState = null;
    }

    /**
     * Requires a matching setPending for this mod, a known difficulty and a positive size, and a
     * state other than 1. A quest level deletes the entry and still reports success.
     */
    public boolean saveProgress(String character, String mod, long size, long time) {
        ResumeInfo info = pendingState;
        if (character == null || mod == null || !mod.equals(pendingName) || info == null || info.difficulty < 0 || size <= 0) {
            return false;
        }
        if (info.state == 1) { return false; }
        String key = buildKey(character, mod, info.difficulty);
        if (isQuestLevel(info.level)) {
            store.remove(key);
            return true;
        }
        if (!info.isValid()) { return false; }
        SaveSnapshot snapshot = new SaveSnapshot(info.level, info.x, info.y, info.seed, info.roomX, info.roomY,
                info.width, info.height, info.difficulty, size, time);
        store.save(key, snapshot.toJson());
        return true;
    }

    /**
     * A given probe wins unless fallbackLevel is positive and differs from its level. Otherwise
     * pendingState is returned only in game, for the same mod and an exactly equal level, so a
     * fallback of 0 needs level 0.
     */
    public ResumeInfo resolvePending(String mod, ResumeInfo probe, int fallbackLevel, boolean inGame) {
        if (probe != null) {
            return fallbackLevel > 0 && probe.level != fallbackLevel ? null : probe;
        }
        if (!inGame || pendingState == null || mod == null || !mod.equals(pendingName)) {
            return null;
        }
        return pendingState.level == fallbackLevel ? pendingState : null;
    }

    /**
     * Any earlier session is dropped first. Quest levels are admitted even when not valid, because
     * updateProgress only removes their entry. The counters are reset to -1 so the first update is
     * not treated as a repeat.
     */
    public void beginPending(String character, String mod, ResumeInfo info, long fileSize, long frameCount) {
        pendingSave = null;
        if (character == null || mod == null || mod.isEmpty() || info == null || info.difficulty < 0) { return; }
        if (!isQuestLevel(info.level) && !info.isValid()) { return; }
        pendingSave = info;
        savedKey = buildKey(character, mod, info.difficulty);
        savedName = mod;
        savedAt = fileSize;
        expiresAt = frameCount + 5000;
        lastTickCount = lastFrameCount = -1;
    }

    public void setPending(String mod, ResumeInfo info) {
        if (mod == null || info == null) { return; }
        pendingName = mod;
        pendingState = info;
    }

    /**
     * Like checkResume but without the seed check, always inferring levels, and returning null
     * instead of a status.
     */
    public SaveSnapshot loadSnapshot(boolean resumeEnabled, String character, String mod, int difficulty, long size, long time, Boolean validCharacterEnabled) {
        if (!resumeEnabled || character == null || mod == null) { return null; }
        SaveSnapshot snapshot = SaveSnapshot.fromJson(store.load(buildKey(character, mod, difficulty)));
        if (snapshot == null || snapshot.size != size || snapshot.time != time || !isResumable(snapshot.level, true, validCharacterEnabled)) {
            return null;
        }
        return snapshot;
    }

    /**
     * Expires the session lazily: once frameCount passes expiresAt, pendingSave is cleared as a
     * side effect.
     */
    public boolean hasPending(long frameCount) {
        if (pendingSave != null && frameCount > expiresAt) {
            pendingSave = null;
        }
        return pendingSave != null;
    }

    public boolean updateProgress(long tickCount, long frameCount, long fileSize) {
        // Expiry is checked against fileSize, and frameCount must exceed the savedAt value taken
        // from beginPending.
        if (!hasPending(fileSize) || frameCount <= savedAt || tickCount <= 0) { return false; }
        // An identical repeat of the last tick and frame pair is ignored without writing.
        if (tickCount == lastTickCount && frameCount == lastFrameCount) { return false; }
        ResumeInfo info = pendingSave;
        lastTickCount = tickCount;
        lastFrameCount = frameCount;
        expiresAt = Math.max(expiresAt, fileSize + 2000);
        if (isQuestLevel(info.level)) {
            store.remove(savedKey);
            return true;
        }
        // tickCount and frameCount fill the snapshot's size and time fields, which checkResume
        // later compares with its own size and time arguments.
        SaveSnapshot snapshot = new SaveSnapshot(info.level, info.x, info.y, info.seed, info.roomX, info.roomY,
                info.width, info.height, info.difficulty, tickCount, frameCount);
        store.save(savedKey, snapshot.toJson());
        return true;
    }

    /**
     * Remembers the last input seen while armed and counts frame time spent unarmed while a
     * pending flag is set. After more than 3000 units the input is forgotten.
     */
    public static final class ActivityTracker {
        private long lastTime;
        private long idleMillis;
        private String lastInput = "";

        public String getInput() {
            return lastInput.isEmpty() ? null : lastInput;
        }

        /**
         * Returns true only when armed and the input is non-null and differs from the remembered
         * one, so "A" then "A" gives true then false. A lastTime of 0 marks "no previous frame",
         * so the first unarmed call adds nothing.
         */
        public boolean update(boolean armed, String currentInput, boolean pending, long frameCount) {
            if (!armed) {
                if (lastTime != 0 && pending) { idleMillis += frameCount - lastTime; }
                lastTime = frameCount;
                if (idleMillis > 3000) { lastInput = ""; }
                return false;
            }
            lastTime = 0;
            idleMillis = 0;
            if (currentInput != null && !currentInput.equals(lastInput)) {
                lastInput = currentInput;
                return true;
            }
            return false;
        }
    }
}
