/*
 * Gives dialogs sound feedback and key handling: installTouchHandler wraps a dialog's window
 * callback so that every touch feeds a tap detector and every key goes first to a KeyNavigator. A
 * short tap plays a click sound, and playGameSound plays named effects. Both kinds of sound are
 * read from MPQ archives in the game directory, written to the app cache and then loaded on a new
 * thread into one of two SoundPools, each created on first use. All state is static and shared
 * across dialogs: the game-sound maps are guarded by the class lock, and the click flags are
 * volatile. A game sound plays when its load completes only if it was requested within the
 * previous second.
 */
package com.caltania.diablo2;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import app.archive.DebugLog;
import app.archive.MpqArchive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Sound effects for dialogs: a click on short taps and game sounds, both read
 * from the game's MPQ archives and cached as files before they are loaded.
 */
abstract class SoundFeedback {
    /**
     * loadGameSound searches these in this order, and the first archive holding the entry wins.
     */
    static final String[] archiveNames = {
            "patch_d2.mpq", "d2exp.mpq", "d2sfx.mpq"};
    /**
     * A single touch start shared by all dialogs; each ACTION_DOWN overwrites it.
     */
    private static float touchDownX;
    private static float touchDownY;
    private static long touchDownTime;
    /**
     * Maps a sound file name to its SoundPool id and is filled only after a successful load.
     */
    private static final Map soundIds = new HashMap();
    /**
     * Maps a SoundPool id to its sound file name while the load has not yet completed.
     */
    private static final Map loadedSoundNames = new HashMap();
    /**
     * Sound files whose loader has started; this stops a second request from starting a second
     * thread.
     */
    private static final Set loadingSounds = new HashSet();
    /**
     * Uptime of the latest request for each sound file, read when that file's load completes.
     */
    private static final Map requestTimes = new HashMap();
    private static SoundPool clickPool;
    private static SoundPool gamePool;
    /**
     * The click fields are written on loader and callback threads and read without the lock, which
     * is why they are volatile.
     */
    private static volatile int clickSoundId;
    private static volatile boolean clickLoaded;
    private static volatile boolean clickLoading;

    static void installTouchHandler(Dialog dialog) {
        Window window = dialog.getWindow();
        // Without a window there is no callback to wrap.
        if (window == null) {
            return;
        }
        final Window.Callback original = window.getCallback();
        if (original == null) {
            return;
        }
        final Context appContext = dialog.getContext();
        final KeyNavigator navigator = DialogHelper.createController(dialog, window);
        // Wraps the window callback to watch touches and keys before passing them on
        Window.Callback proxy = (Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class[]{Window.Callback.class},
                (proxyInstance, method, args) -> {
                    // Touches are watched, not consumed: after the tap check and the navigator
                    // reset, they still reach the original callback.
                    if ("dispatchTouchEvent".equals(method.getName()) && args != null
                            && args[0] instanceof MotionEvent) {
                        handleTouchForClick(appContext, (MotionEvent) args[0]);
                        if (((MotionEvent) args[0]).getActionMasked() == MotionEvent.ACTION_DOWN) {
                            navigator.reset();
                        }
                    }
                    if ("dispatchKeyEvent".equals(method.getName()) && args != null
                            && args[0] instanceof KeyEvent && navigator.onKeyEvent((KeyEvent) args[0])) {
                        return Boolean.TRUE;
                    }
                    try {
                        // Every call, including the watched ones, is forwarded by reflection;
                        // unwrapping InvocationTargetException rethrows the exception from the
                        // original callback itself.
                        Object result = method.invoke(original, args);
                        if ("onAttachedToWindow".equals(method.getName())) {
                            // The touch listener needs the attached decor, so it is added after
                            // the original onAttachedToWindow has run.
                            DialogHelper.attachTouchListener(window, navigator);
                        }
                        return result;
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        window.setCallback(proxy);
        View decor = window.peekDecorView();
        // If the window is already attached, onAttachedToWindow will not come through the proxy,
        // so the listener is attached here instead.
        if (decor != null && decor.isAttachedToWindow()) {
            DialogHelper.attachTouchListener(window, navigator);
        }
    }

    static void playClickSound(Context context) {
        if (!LaunchSettings.isSound(context)) {
            return;
        }
        // The first call starts the load; because loading is asynchronous, taps made before it
        // completes are silent.
        preloadClickSound(context);
        if (clickLoaded) {
            clickPool.play(clickSoundId, 1, 1, 1, 0, 1);
        }
    }

    /**
     * Clearing both entries lets a later playGameSound try the load again.
     */
    private static synchronized void forgetSound(String soundFile) {
        loadingSounds.remove(soundFile);
        requestTimes.remove(soundFile);
    }

    static void handleTouchForClick(Context context, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                touchDownTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                // Only a short tap that stayed within the touch slop clicks
                float slop = ViewConfiguration.get(context).getScaledTouchSlop();
                // Example: with a slop of 24 px, lifting 20 px away after 300 ms plays the click,
                // but lifting 30 px away or after 450 ms does not. Raw screen coordinates keep the
                // check independent of where the view sits.
                if (Math.abs(event.getRawX() - touchDownX) <= slop
                        && Math.abs(event.getRawY() - touchDownY) <= slop
                        && event.getEventTime() - touchDownTime <= 400) {
                    playClickSound(context);
                }
                break;
        }
    }

    private static void onClickSoundLoaded(Context context, SoundPool pool, int soundId, int status) {
        // Status 0 means success. On failure the cached file is deleted so the next preload
        // extracts it again, and clearing clickLoading while clickLoaded is false allows that
        // retry.
        if (status == 0) {
            clickSoundId = soundId;
        }
        clickLoaded = status == 0;
        if (status != 0) {
            new File(context.getCacheDir(), "d2-click.wav").delete();
        }
        clickLoading = false;
    }

    private static void onGameSoundLoaded(Context context, SoundPool pool, int soundId, int status) {
        synchronized (SoundFeedback.class) {
            String soundFile = (String) loadedSoundNames.remove(soundId);
            // Ids missing from the map are ignored.
            if (soundFile == null) {
                return;
            }
            Long requestedAt = (Long) requestTimes.remove(soundFile);
            // On failure the sound is dropped from loadingSounds and from the cache, so a later
            // request reloads it from the archives.
            if (status != 0) {
                loadingSounds.remove(soundFile);
                new File(context.getCacheDir(), cacheFileName(soundFile)).delete();
                return;
            }
            // loadingSounds keeps the entry, but playGameSound finds the sound in soundIds first.
            soundIds.put(soundFile, soundId);
            // Plays the sound only if it was asked for within the last second
            if (requestedAt != null && SystemClock.uptimeMillis() - requestedAt <= 1000) {
                // Example: a sound requested at 5000 ms and loaded at 5800 plays; one loaded at
                // 6200 stays silent but is kept for the next request.
                pool.play(soundId, 1, 1, 1, 0, 1);
            }
        }
    }

    private static void loadClickSound(Context context) {
        File cacheFile = new File(context.getCacheDir(), "d2-click.wav");
        try {
            // A nonempty cached file is reused without opening the archive.
            if (!cacheFile.isFile() || cacheFile.length() == 0) {
                byte[] bytes = readArchiveEntry(GameDirs.resolveGameDir(context),
                        "d2sfx.mpq", "data\\global\\sfx\\cursor\\button.wav");
                if (bytes == null) {
                    clickLoading = false;
                    return;
                }
                // Because the bytes go to a .part file that is then renamed, the cache name only
                // ever appears with a complete file.
                File partFile = new File(context.getCacheDir(), "d2-click.wav.part");
                try (FileOutputStream output = new FileOutputStream(partFile)) {
                    output.write(bytes);
                }
                if (!partFile.renameTo(cacheFile)) {
                    throw new IOException("cache not renamed");
                }
            }
            // A result of 0 means SoundPool rejected the file; otherwise clickLoading stays true
            // until onClickSoundLoaded reports.
            if (clickPool.load(cacheFile.getPath(), 1) == 0) {
                cacheFile.delete();
                clickLoading = false;
                DebugLog.log("click sound not loaded: SoundPool refused " + cacheFile.getName());
            }
        } catch (Throwable e) {
            clickLoading = false;
            DebugLog.log("click sound not loaded: " + e);
        }
    }

    private static void loadGameSound(Context context, String soundFile) {
        File cacheFile = new File(context.getCacheDir(), cacheFileName(soundFile));
        try {
            if (!cacheFile.isFile() || cacheFile.length() == 0) {
                byte[] bytes = null;
                for (String name : archiveNames) {
                    bytes = readArchiveEntry(GameDirs.resolveGameDir(context),
                            name, "data\\global\\sfx\\" + soundFile);
                    if (bytes != null) {
                        break;
                    }
                }
                if (bytes == null) {
                    DebugLog.log("game sound " + soundFile + " not loaded: not in the archives");
                    forgetSound(soundFile);
                    return;
                }
                File partFile = new File(context.getCacheDir(), cacheFileName(soundFile) + ".part");
                try (FileOutputStream output = new FileOutputStream(partFile)) {
                    output.write(bytes);
                }
                if (!partFile.renameTo(cacheFile)) {
                    throw new IOException("cache not renamed");
                }
            }
            // Loading and recording the id under the class lock means onGameSoundLoaded, which
            // takes the same lock, cannot look up this id before it is in loadedSoundNames.
            synchronized (SoundFeedback.class) {
                int soundId = gamePool.load(cacheFile.getPath(), 1);
                if (soundId == 0) {
                    cacheFile.delete();
                    DebugLog.log("game sound " + soundFile + " not loaded: SoundPool refused it");
                    forgetSound(soundFile);
                    return;
                }
                loadedSoundNames.put(soundId, soundFile);
            }
        } catch (Throwable e) {
            DebugLog.log("game sound " + soundFile + " not loaded: " + e);
            forgetSound(soundFile);
        }
    }

    private static void loadGameSoundInBackground(Context context, String soundFile) {
        loadGameSound(context, soundFile);
    }

    static synchronized void playGameSound(Context context, String soundFile) {
        if (soundFile == null || !LaunchSettings.isSound(context)) {
            return;
        }
        Integer soundId = (Integer) soundIds.get(soundFile);
        // A sound that is already loaded plays at once at full volume.
        if (soundId != null) {
            gamePool.play(soundId, 1, 1, 1, 0, 1);
            return;
        }
        // The time is updated on every request, even during loading, so the latest request decides
        // whether the completed load plays.
        requestTimes.put(soundFile, SystemClock.uptimeMillis());
        // A false result from add means a loader is already running for this file.
        if (!loadingSounds.add(soundFile)) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        if (gamePool == null) {
            // Built on the first request for a game sound, with at most 4 sounds playing at once.
            gamePool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
            gamePool.setOnLoadCompleteListener((pool, id, status) -> onGameSoundLoaded(appContext, pool, id, status));
        }
        // Each new sound file gets its own loader thread, which is given the application context
        // rather than the dialog's.
        new Thread(() -> loadGameSoundInBackground(appContext, soundFile), "GameSound").start();
    }

    static synchronized void preloadClickSound(Context context) {
        // Together the two flags keep at most one click loader running at a time, and none at all
        // once the sound is loaded.
        if (clickLoaded || clickLoading) {
            return;
        }
        clickLoading = true;
        final Context appContext = context.getApplicationContext();
        if (clickPool == null) {
            clickPool = new SoundPool.Builder().setMaxStreams(3).setAudioAttributes(
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
            clickPool.setOnLoadCompleteListener((pool, soundId, status) -> onClickSoundLoaded(appContext, pool, soundId, status));
        }
        new Thread(() -> loadClickSound(appContext), "ClickSound").start();
    }

    static byte[] readArchiveEntry(File gameDir, String archiveName, String entryPath) throws IOException {
        File[] files;
        if (gameDir == null
                || (files = gameDir.listFiles()) == null) {
            return null;
        }
        for (File candidate : files) {
            // Names are matched without regard to case among the directory's direct children; the
            // first match is read, and try-with-resources closes the archive.
            if (candidate.getName().equalsIgnoreCase(archiveName)) {
                try (MpqArchive archive = new MpqArchive(candidate)) {
                    return archive.readFile(entryPath);
                }
            }
        }
        return null;
    }

    static String cacheFileName(String soundFile) {
        // Flattens separators into one file name: "cursor\button.wav" becomes
        // "d2-sfx-cursor-button.wav".
        return "d2-sfx-" + soundFile.replace('\\', '-').replace('/', '-');
    }
}
