package com.caltania.diablo2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.archive.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

/** Plays the title theme taken from the game's MPQ archives. */
abstract class TitleMusic {
    /** The player of the title theme, or null. */
    private static MediaPlayer player;
    /**
     * Playback setup and the fade run on the main looper. Only decoding runs on the worker thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable pauseRunnable = TitleMusic::pauseIfIdle;
    /** The running fade step, or null. */
    private static Runnable fadeRunnable;
    /**
     * Count of beginHold calls not yet ended. While it is above zero the music plays even when not
     * enabled.
     */
    private static int holdCount;
    /** The dir the player was built for. */
    private static String currentKey;
    private static boolean loading;
    /** Set from {@link #enable()} until {@link #fadeOut()}. */
    private static boolean enabled;
    private static boolean wantMusic;

    /**
     * Decodes the title theme into the cache once and serves it back while the game directory
     * it was decoded from stays the same.
     */
    private static File prepareTrack(Context context, String key) {
        File track = new File(context.getCacheDir(), "d2-title.wav");
        File marker = new File(context.getCacheDir(), "d2-title.wav.from");
        // 44 bytes is the size of a plain WAV header, so a track of that size or smaller is
        // decoded again.
        if (key != null && track.isFile() && track.length() > 44 && key.equals(readText(marker))) return track;
        try {
            File gameDir = GameDirs.resolveGameDir(context);
            // Only decodes for the current game directory. A stale key gives null.
            if (gameDir == null || key == null || !gameDir.getPath().equals(new File(key).getPath())) return null;
            // not kept until it finishes, or a kill mid-write would serve half a track forever.
            marker.delete();
            long start = SystemClock.uptimeMillis();
            // d2xmusic.mpq is tried first, then d2music.mpq.
            byte[] wav = SoundFeedback.readArchiveEntry(
                    gameDir, "d2xmusic.mpq", "data\\global\\music\\introedit.wav");
            if (wav == null) {
                wav = SoundFeedback.readArchiveEntry(gameDir, "d2music.mpq", "data\\global\\music\\introedit.wav");
            }
            if (wav == null) return null;
            // Written under .part and renamed, so d2-title.wav is never a partly written file.
            File temp = new File(context.getCacheDir(), "d2-title.wav.part");
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(wav);
            }
            if (!temp.renameTo(track)) return null;
            // the marker last, so a crash leaves only an unmatched track, which is re-decoded
            // rather than served.
            try (FileOutputStream output = new FileOutputStream(marker)) {
                output.write(key.getBytes(StandardCharsets.UTF_8));
            }
            DebugLog.log("title music decoded in " + (SystemClock.uptimeMillis() - start) + " ms");
            return track;
        } catch (Throwable th) {
            DebugLog.log("title music not decoded: " + th);
            return null;
        }
    }

    /**
     * Volume falls linearly to zero over 1500 ms in 50 ms steps, then the player is released. The
     * fade stops if another player took its place.
     */
    static void fadeOut() {
        enabled = false;
        MediaPlayer fading = player;
        if (fading == null) return;
        long startedAt = SystemClock.uptimeMillis();
        handler.post(fadeRunnable = new Runnable() {
            @Override
            public void run() {
                if (player != fading) return;
                float volume = 1.0f - (SystemClock.uptimeMillis() - startedAt) / 1500f;
                if (volume <= 0) {
                    releasePlayer();
                    return;
                }
                try {
                    fading.setVolume(volume, volume);
                } catch (IllegalStateException ise) {
                    releasePlayer();
                    return;
                }
                handler.postDelayed(this, 50);
            }
        });
    }

    /** Sets whether the music is wanted, starting or pausing it; ignored while not enabled. */
    static void setWanted(Context context, boolean wanted) {
        if (!enabled) return;
        wantMusic = wanted;
        // Wanted while sound is off changes nothing but wantMusic.
        if (wanted && LaunchSettings.isSound(context)) {
            startOrResume(context);
        } else if (!wanted) {
            pausePlayer();
        }
    }

    /** Enables the music, marks it wanted and cancels a pending pause. */
    static void enable() {
        enabled = true;
        wantMusic = true;
        handler.removeCallbacks(pauseRunnable);
    }

    /** Runs on the UI thread once the track is decoded; starts it only if music is still wanted. */
    private static void startPlayback(File track, Context context, String key) {
        loading = false;
        if (track == null) return;
        // Either a player appeared or sound was switched off during the decode.
        if (player != null || !LaunchSettings.isSound(context)) return;
        // By the time decoding finished, nothing held the music and it was no longer enabled and
        // wanted.
        if (holdCount == 0 && !(enabled && wantMusic)) return;
        // The game directory changed while decoding, so the decode restarts for the new one
        // instead of playing the old track.
        if (!Objects.equals(key, GameDirs.getGameDir(context))) {
            startOrResume(context);
            return;
        }
        MediaPlayer created = new MediaPlayer();
        try {
            created.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            created.setDataSource(track.getPath());
            created.setLooping(true);
            created.prepare();
            created.start();
            // player is set only after start succeeds. On failure it stays null and the new player
            // is released.
            player = created;
            currentKey = key;
        } catch (Exception e) {
            DebugLog.log("title music not played: " + e);
            created.release();
        }
    }

    private static void prepareAndStart(Context context, String key) {
        File track = prepareTrack(context, key);
        handler.post(() -> startPlayback(track, context, key));
    }

    private static void pauseIfIdle() {
        // A delayed pause applies only if no hold came back and the music was not enabled
        // meanwhile.
        if (holdCount == 0 && !enabled) pausePlayer();
    }

    /** Releases one hold; when none is left, a pause is scheduled after a short delay. */
    static void endHold() {
        // Clamped so an extra endHold cannot push the count below zero.
        holdCount = Math.max(0, holdCount - 1);
        // The 2500 ms delay stops a quick end-then-begin from pausing. beginHold and enable cancel
        // it.
        if (holdCount == 0) handler.postDelayed(pauseRunnable, 2500);
    }

    static void beginHold(Context context) {
        holdCount++;
        handler.removeCallbacks(pauseRunnable);
        handler.removeCallbacks(fadeRunnable);
        if (LaunchSettings.isSound(context)) startOrResume(context);
    }

    private static void pausePlayer() {
        MediaPlayer toPause = player;
        if (toPause == null) return;
        // Pausing after the player was taken down must not crash.
        try {
            if (toPause.isPlaying()) player.pause();
        } catch (IllegalStateException ise) {
            releasePlayer();
        }
    }


    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Starts, resumes or pauses the music to match the current holds, state and sound setting. */
    static void refresh(Context context) {
        if (LaunchSettings.isSound(context) && (holdCount > 0 || enabled)) startOrResume(context);
        else pausePlayer();
    }

    private static void startOrResume(Context context) {
        String key = GameDirs.getGameDir(context);
        // A player built for another game directory is dropped and rebuilt.
        if (player != null && !Objects.equals(key, currentKey)) releasePlayer();
        MediaPlayer active = player;
        if (active != null) {
            try {
                active.setVolume(1, 1);
                if (!player.isPlaying()) player.start();
            } catch (IllegalStateException ise) {
                // taken down between the check and the call -- drop it and start clean.
                releasePlayer();
            }
            return;
        }
        // At most one decode thread at a time. startPlayback clears the flag.
        if (loading) return;
        loading = true;
        // The worker keeps the application context rather than the given one.
        Context appContext = context.getApplicationContext();
        new Thread(() -> prepareAndStart(appContext, key), "TitleMusic").start();
    }

    private static void releasePlayer() {
        // player is cleared first, so code that runs during stop or release sees no player.
        MediaPlayer doomed = player;
        player = null;
        if (doomed == null) return;
        try {
            doomed.stop();
        } catch (IllegalStateException ignored) {
        }
        doomed.release();
    }
}
