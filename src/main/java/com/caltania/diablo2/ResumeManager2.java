/*
 * Restores a player's last place when a game run starts, and records that place when saves happen.
 * Each update call keeps the store's pending place in step with the session's menu or level state.
 * It asks the store once per run whether a resume may go ahead, then resends the stored snapshot
 * every half second until the resume info reports an outcome, shows a message and may start the
 * way-out prompt. saveNow opens a pending save, which shouldRemember later hands the save file's
 * size and time to the store. setSaveRoot or setSaveDir must run first, or no save file can be
 * found.
 */
package com.caltania.diablo2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;

import app.archive.DebugLog;
import app.archive.ResumeInfo;

import com.caltania.R;

import java.io.File;
import java.io.IOException;

final class ResumeManager2 {

    /**
     * Callbacks into the hosting screen: text lookup, game and pause state, timed messages, a
     * refused way out, and a request to save at once.
     */
    interface ResumeHost {
        String getText(int resId, Object... args);

        boolean isInGame();

        boolean isPaused();

        void showMessage(String msg, long durationMs);

        void onWayOutRefused();

        void saveNow();
    }

    private final GameSession session;
    private final ResumeManager store;
    /**
     * Its update result tells update when to reset all per-run fields, and getInput names the save
     * when the session has no character name.
     */
    private final ResumeManager.ActivityTracker tracker = new ResumeManager.ActivityTracker();
    private final ResumeHost callbacks;
    private final Context context;
    /**
     * Tap area for cancelling a pending resume; it is set by setBounds and counts only while
     * isPending is true.
     */
    private final RectF bounds = new RectF();
    private String saveRoot;
    private File saveDir;
    private File placeFile;
    /**
     * Per run: sent marks that the resume check has run, saving that the place is being resent,
     * and finished that the outcome was shown.
     */
    private boolean sent;
    private boolean saving;
    private boolean finished;
    private boolean cancelled;
    private long startTime;
    private long lastSentAt;
    /**
     * -1 means no nonzero resume state has been seen in this run.
     */
    private int lastStatus = -1;
    private final ResumePrompt wayOut;
    private long lastSaveTime;
    private long wayOutAt;
    private boolean wayOutSave;
    private int lastWayOut;
    private long pendingAt;
    /**
     * 0 until decideResult runs in the current run, then 1 or 2; reset to 0 when a run expires. It
     * is volatile so getResult reads it without the lock.
     */
    private static volatile int result;
    private static volatile boolean skipped;

    ResumeManager2(Context context, GameSession session, ResumeHost callbacks) {
        this.context = context;
        this.session = session;
        this.callbacks = callbacks;
        // commit writes synchronously, so a stored place is on disk before the call returns.
        SharedPreferences prefs = context.getSharedPreferences("d2resume", Context.MODE_PRIVATE);
        store = new ResumeManager(new ResumeManager.ResumeStore() {
            @Override
            public String load(String key) {
                return prefs.getString(key, null);
            }

            @Override
            public void save(String key, String value) {
                prefs.edit().putString(key, value).commit();
            }

            @Override
            public void remove(String key) {
                prefs.edit().remove(key).commit();
            }
        });
        wayOut = new ResumePrompt(new ResumePrompt.Host() {
            @Override
            public void notifyChoice(int value) {
                session.sendWayOut(value);
            }

            @Override
            public String getLabel(int value) {
                // The label is the same text for every value.
                return callbacks.getText(2131690715);
            }
        });
    }

    // 1 = resume goes ahead, 2 = resume skipped
    private static synchronized int decideResult(boolean shouldSkipResume) {
        // With true and no tap the result is 1; with true and a tap it is 2 and logged; with false
        // it is 2. The skip flag is cleared in every case, so one tap affects only one decision.
        int decided = (shouldSkipResume && !skipped) ? 1 : 2;
        if (shouldSkipResume && skipped) {
            DebugLog.log("resume: skipped by a tap on the loading picture");
        }
        skipped = false;
        result = decided;
        return decided;
    }

    static int getResult() {
        return result;
    }

    static boolean armSkip() {
        // Same class lock as decideResult, so a tap either lands before the decision or is
        // refused; once result is nonzero this returns false.
        synchronized (ResumeManager2.class) {
            if (result != 0) return false;
            skipped = true;
            return true;
        }
    }

    boolean isPending(long now) {
        return pendingAt != 0L && !cancelled && now < pendingAt;
    }

    void cancel() {
        cancelled = true;
        // Clearing the deadline also keeps update's deferred start from beginning to send.
        pendingAt = 0L;
        DebugLog.log("resume: cancelled by a tap");
        callbacks.showMessage(callbacks.getText(R.string.resume_cancelled), 1500L);
    }

    void rememberPlace(long now) {
        if (shouldRemember(now)) {
            DebugLog.log("resume: place remembered with the last save before the end");
        }
    }

    ResumePrompt getWayOut() {
        return wayOut;
    }

    void saveOnExit() {
        // Uses the tracker's name rather than the session's, and does nothing without a save
        // directory, a name or an existing file.
        String key = tracker.getInput();
        File file = saveFileFor(key);
        if (file == null || !file.isFile()) return;
        if (store.saveProgress(saveRoot, key, file.length(), file.lastModified())) {
            DebugLog.log("resume: place remembered with the game's own save at its exit");
        } else {
            DebugLog.log("resume: the game's own save at its exit, no place to remember");
        }
    }

    boolean isTapInBounds(float x, float y, long now) {
        return isPending(now) && bounds.contains(x, y);
    }

    void saveNow(long now) {
        String save = session.getCharName();
        ResumeInfo evInfo = session.getResumeInfo();
        boolean saveEvent = save != null && evInfo != null;
        // Without a character name the tracker's name is used and the event info is dropped, so
        // the store resolves from the name alone.
        if (save == null) {
            save = tracker.getInput();
            evInfo = null;
        }
        long fileTime = 0L;
        BlobHeader s = session.getGameState();
        ResumeInfo decided = store.resolvePending(save, evInfo,
                s != null ? s.levelId : -1,
                s != null && s.extentD > 0);
        // When the resolved place has state 1, no pending save is opened.
        if (decided != null && decided.state == 1) return;
        placeFile = saveFileFor(save);
        if (placeFile != null) {
            // The file time from before the save lets the store tell later whether the file was
            // rewritten.
            fileTime = placeFile.lastModified();
        }
        store.beginPending(saveRoot, save, decided, fileTime, now);
        // Restarts the 300 ms throttle in update.
        lastSaveTime = now;
        if (!saveEvent) {
            DebugLog.log("resume: save asked for without a fresh type 6, "
                    + (decided != null ? "the last place of this game" : "no place"));
        }
    }

    void setSaveRoot(File saveRoot) {
        try {
            // Canonical path first; the absolute path is the fallback when canonicalisation
            // throws.
            this.saveRoot = saveRoot.getCanonicalPath();
        } catch (IOException e) {
            this.saveRoot = saveRoot.getAbsolutePath();
        }
        File sharedSaveDir = D2SaveFiles.findSaveDir(saveRoot);
        // Replaced by whatever findSaveDir returns, possibly null, which disables saveFileFor.
        this.saveDir = sharedSaveDir;
    }

    void setSaveDir(File saveDir) {
        this.saveDir = saveDir;
        saveRoot = SaveResolver.canonicalPath(saveDir);
    }

    void setBounds(RectF rect) {
        bounds.set(rect);
    }

    private File saveFileFor(String name) {
        if (saveDir == null || name == null) {
            return null;
        }
        return new File(saveDir, name + ".d2s");
    }

    private String placeName(int levelId) {
        LevelTable table = LevelTable.getInstance();
        String name = table != null ? table.getString(levelId) : null;
        // Falls back to the number as text, so level 40 with no table entry shows "40".
        return name != null ? name : String.valueOf(levelId);
    }

    private boolean shouldRemember(long now) {
        // Set even when nothing is pending, so update's 300 ms check is throttled either way.
        lastSaveTime = now;
        File f = placeFile;
        return store.hasPending(now) && f != null
                && store.updateProgress(f.length(), f.lastModified(), now);
    }

    private String reasonText(int reason) {
        String[] texts = context.getResources().getStringArray(R.array.rdp_failure_texts);
        // An out-of-range reason, such as -1 or 7 with five texts, is shown as its number.
        return reason >= 0 && reason < texts.length ? texts[reason] : String.valueOf(reason);
    }

    void update(BlobHeader state, long now) {
        String charName = session.getCharName();
        // While a save is pending, the file is checked at most every 300 ms: last at 1000, next at
        // 1300.
        if (store.hasPending(now) && now - lastSaveTime >= 300L) {
            if (shouldRemember(now)) {
                DebugLog.log("resume: place remembered with the save");
            }
        }
        // The tracker runs before the early return, so run expiry is measured even without state
        // or name.
        boolean runExpired = this.tracker.update(state != null, charName, this.callbacks.isPaused(), now);
        if (state == null || charName == null) {
            return;
        }
        if (runExpired) {
            this.startTime = now;
            this.sent = false;
            this.saving = false;
            this.finished = false;
            this.cancelled = false;
            this.pendingAt = 0L;
            this.lastStatus = -1;
            this.wayOut.reset();
            this.lastWayOut = 0;
            this.wayOutAt = 0L;
            this.store.clearPending();
            // Clearing the shared result lets armSkip accept taps again for the new run.
            result = 0;
        }
        ResumeInfo evInfo = this.session.getResumeInfo();
        boolean hasLevel = state.extentD > 0;
        // when the session reports its menu state, that decides; otherwise the level extent does
        if (this.session.hasMenuState() ? this.session.isInMenu() : !hasLevel) {
            this.store.onSessionEnd(charName);
        } else if (hasLevel && !session.isInMenu()) {
            this.store.setPending(charName, evInfo);
        } else {
            this.store.clearPending();
        }
        if (!sent) {
            if (evInfo == null || evInfo.difficulty < 0) {
                // Waits for info with a difficulty, but only 5000 ms: starting at 0, missing info
                // at 4000 returns, at 5000 the check goes ahead.
                if (now - startTime < 5000L) return;
            }
            sent = true;
            File saveFile = saveFileFor(charName);
            long fileLen = saveFile != null ? saveFile.length() : -1L;
            long fileTime = saveFile != null ? saveFile.lastModified() : -1L;
            // A Boolean that may be null; it is passed to the store as is.
            Boolean dead = SaveFiles.readHardcoreFlag(saveDir, charName);
            ResumeManager.ResumeStatus status = store.checkResume(
                    LaunchSettings.isResumeAllowed(this.context), session.getModState(),
                    this.callbacks.isInGame(), this.saveRoot, charName,
                    evInfo, fileLen, fileTime, dead);
            DebugLog.log("resume: " + status
                    + (evInfo != null ? " \u00b7 " + evInfo : ""));
            // Any status but OK, or a tap, ends here with result 2; sent stays true, so there is
            // no retry this run.
            if (decideResult(status == ResumeManager.ResumeStatus.OK) != 1) return;
            saving = true;
            // Zero makes the first resend happen on this same call.
            lastSentAt = 0L;
            DebugLog.log("resume: sent at once, " + (now - startTime) + " ms after the game came");
        }
        // Deferred start: once the deadline passes uncancelled, sending begins and the deadline is
        // cleared.
        if (pendingAt != 0L && !cancelled && !saving && now >= pendingAt) {
            saving = true;
            lastSentAt = 0L;
            pendingAt = 0L;
        }
        if (saving) {
            // Each new nonzero state is recorded once; sending continues only while it is 1, and
            // state 0 leaves it unchanged.
            if (evInfo != null && evInfo.state != 0 && evInfo.state != lastStatus) {
                lastStatus = evInfo.state;
                saving = evInfo.state == 1;
            }
            if (saving && evInfo != null && evInfo.state == 0) {
                // Resends every 500 ms: sent at 2000, next at 2500.
                if (now - lastSentAt >= 500L) {
                    lastSentAt = now;
                    ResumeManager.SaveSnapshot snap = store.restoredSnapshot;
                    session.sendPlace(snap.level, snap.mapX, snap.mapY, snap.seed, snap.rx, snap.ry, snap.rw, snap.rh, snap.difficulty);
                }
                // Stops resending 9000 ms after the run started, whatever the state.
                if (now - startTime > 9000L) {
                    saving = false;
                }
            }
        }
        // States 2, 3 and 4 are shown once per run, and only after the sending block has recorded
        // that same state.
        if (!finished && evInfo != null && (evInfo.state == 2 || evInfo.state == 3 || evInfo.state == 4)
                && lastStatus == evInfo.state) {
            finished = true;
            ResumeManager.SaveSnapshot snap = store.restoredSnapshot;
            int placeId = snap != null ? snap.level : evInfo.level;
            String place = placeName(placeId);
            DebugLog.log("resume: done, state " + evInfo.state + " reason " + evInfo.reason);
            if (evInfo.state == 2) {
                this.callbacks.showMessage(this.callbacks.getText(R.string.resume_done, place), 2500L);
            } else if (evInfo.state == 3) {
                // State 3 names the reported level when it is whitelisted, otherwise the restored
                // place.
                int levelId = ResumeManager.isWhitelisted(evInfo.level) ? evInfo.level : placeId;
                String quest = placeName(levelId);
                this.callbacks.showMessage(this.callbacks.getText(R.string.resume_quest_level, quest), 2500L);
            } else {
                this.callbacks.showMessage(this.callbacks.getText(R.string.resume_failed, reasonText(evInfo.reason)), 3000L);
            }
            // Every outcome starts the prompt except a failure with offer 0; the offer is passed
            // only when hasOffer is set.
            if (evInfo.state != 4 || evInfo.offer != 0) {
                this.wayOut.start(evInfo.hasOffer ? evInfo.offer : 0, now);
            }
        }
        if (wayOut.isActive() && evInfo != null && evInfo.hasOffer && evInfo.offer == 0) {
            DebugLog.log("resume: way out no longer offered by the mod");
            wayOut.reset();
        }
        // Acts only on a change of exit code, so a value that stays the same triggers once.
        if (evInfo != null && evInfo.exit != lastWayOut) {
            lastWayOut = evInfo.exit;
            if (wayOut.isWayOut() && (evInfo.exit == 2 || evInfo.exit == 3)) {
                DebugLog.log("resume: way out done (" + evInfo.exit + "), saving in a moment");
                // Exit 2 waits 1000 ms and then for a quest level; exit 3 saves once the 1000 ms
                // pass.
                wayOutAt = now + 1000L;
                wayOutSave = evInfo.exit == 2;
            } else if (evInfo.exit == 4) {
                DebugLog.log("resume: way out refused by the mod");
                this.callbacks.onWayOutRefused();
            }
        }
        // Example: exit 2 at 10000 sets 11000; the save comes at 11000 on a quest level, otherwise
        // by 13000 at the latest.
        if (wayOutAt != 0L && evInfo != null && now >= wayOutAt
                && (!wayOutSave
                || ResumeManager.isQuestLevel(evInfo.level)
                || now >= wayOutAt + 2000L)) {
            wayOutAt = 0L;
            this.callbacks.saveNow();
        }
    }
}
