package com.caltania.diablo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import app.archive.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Diablo II bitmap fonts, menu art and item icons, loaded once on a worker
 * thread from the game data. The cache is published only after a fully
 * successful load; while it is null callers keep the plain app look.
 */
final class ThemeCache {
    /** Display density rounded to a whole factor, at least 1. */
    final int scale;
    final ImageFactory font16;
    final ImageFactory fontFormal10;
    final ImageFactory fontExocet10;
    final ImageFactory font24;
    final ImageFactory font30;
    /** Both frames of the wide blank button, drawn side by side. */
    final Bitmap stonesBitmap;
    /** First frame of the medium blank button. */
    final Bitmap buttonBitmap;
    /** Pixels of the two buy/sell button frames; null unless both are 32x32. */
    final int[] buySellUpPixels;
    final int[] buySellDownPixels;
    final Bitmap backgroundBitmap;
    /** Item icons; entries may be null. */
    final Bitmap[] panelFrames;

    /**
     * Any missing font or required frame throws, so a partly built cache is never returned.
     */
    private ThemeCache(Archive src, int scale) throws IOException {
        this.scale = scale;
        this.font16 = requireFont(ImageFactory.load(src, "font16"));
        this.fontFormal10 = requireFont(ImageFactory.load(src, "fontformal10"));
        this.font24 = requireFont(ImageFactory.load(src, "font24"));
        this.font30 = requireFont(ImageFactory.load(src, "font30"));
        this.fontExocet10 = requireFont(ImageFactory.load(src, "fontexocet10"));

        Archive.Dc6Frame[] stones = src.readFrames("data\\global\\ui\\FrontEnd\\widebuttonblank.dc6", "Sky");
        Archive.Dc6Frame[] mediumButtons =
                src.readFrames("data\\global\\ui\\FrontEnd\\mediumbuttonblank.dc6", "Sky");
        Archive.Dc6Frame[] tcp = src.readFrames("data\\global\\ui\\FrontEnd\\TCPIPscreen.dc6", "Sky");
        // Falls back to another screen when the first is missing.
        if (tcp == null) tcp = src.readFrames(
                "data\\global\\ui\\FrontEnd\\gameselectscreenEXP.dc6", "Sky");
        // Two wide-button frames, one medium frame and a background are required; the buy/sell
        // frames below are optional.
        if (stones == null || stones.length < 2 || mediumButtons == null
                || mediumButtons.length < 1 || tcp == null) throw new IOException("stones");
        Bitmap left = toBitmap(stones[0]), right = toBitmap(stones[1]);
        // Width is the sum of both frames, height the taller one; the right frame starts at the
        // left frame's width.
        this.stonesBitmap = Bitmap.createBitmap(
                left.getWidth() + right.getWidth(),
                Math.max(left.getHeight(), right.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas stonesCanvas = new Canvas(stonesBitmap);
        stonesCanvas.drawBitmap(left, 0f, 0f, null);
        stonesCanvas.drawBitmap(right, left.getWidth(), 0f, null);
        this.buttonBitmap = toBitmap(mediumButtons[0]);
        Archive.Dc6Frame[] buySell = src.readFrames("data\\global\\ui\\PANEL\\buysellbtn.dc6");
        boolean validSpacers = buySell != null && buySell.length >= 2
                && isSpacer(buySell[0]) && isSpacer(buySell[1]);
        buySellUpPixels = validSpacers ? buySell[0].pixels : null;
        buySellDownPixels = validSpacers ? buySell[1].pixels : null;
        // Composed to 800x600, then each pixel is passed through dimColor with 35. createBitmap
        // throws if fewer than 800*600 pixels come back, which the loader catches.
        int[] background = AssetStore.composeFrames(tcp, 800, 600);
        for (int i = 0; i < background.length; i++) {
            background[i] = AssetStore.dimColor(background[i], 35);
        }
        backgroundBitmap = Bitmap.createBitmap(background, 800, 600, Bitmap.Config.ARGB_8888);
        Archive.Dc6Frame[] panels = AssetStore.loadItemIcons(src);
        panelFrames = new Bitmap[panels.length];
        for (int i = 0; i < panels.length; i++) {
            panelFrames[i] = panels[i] != null ? toBitmap(panels[i]) : null;
        }
    }

    private static Bitmap toBitmap(Archive.Dc6Frame f) {
        return Bitmap.createBitmap(f.pixels, f.width, f.height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Volatile so getInstance can read without the lock.
     */
    private static volatile ThemeCache instance;
    /** Callbacks to run (main thread) once the load finishes - guarded by its own lock. */
    private static final List<Runnable> pendingCallbacks = new ArrayList<>();
    /**
     * Guarded by the pendingCallbacks lock, like every write to instance.
     */
    private static boolean loading;

    /** The loaded cache, or null while not loaded or after a failed load. */
    static ThemeCache getInstance() {
        return instance;
    }

    /**
     * Starts the background load once and, when it succeeds, posts every
     * registered {@code afterLoad} to the main thread - immediately if already
     * loaded. Never blocks.
     */
    static void ensureLoaded(Context context, Runnable afterLoad) {
        final Handler main = new Handler(Looper.getMainLooper());
        // Checking instance and queuing under the same lock the loader uses to publish means a
        // callback added during a load is never lost.
        synchronized (pendingCallbacks) {
            if (instance != null) {
                if (afterLoad != null) main.post(afterLoad);
                return;
            }
            if (afterLoad != null) pendingCallbacks.add(afterLoad);
            // A load is already running; its end drains the queued callback.
            if (loading) return;
            loading = true;
        }
        // Application context so the worker does not hold the activity; scale is read here on the
        // calling thread.
        Context app = context.getApplicationContext();
        // Example: density 2.75 gives 3, density 0.75 gives 1.
        int scale = Math.max(1, Math.round(app.getResources().getDisplayMetrics().density));
        new Thread(() -> {
            File gameDir = GameDirs.resolveGameDir(app);
            ThemeCache loaded = null;
            if (gameDir != null) {
                try (Archive archive = new Archive(gameDir)) {
                    loaded = new ThemeCache(archive, scale);
                } catch (Throwable t) {
                    // Any failure, including OutOfMemoryError, keeps the plain look.
                    DebugLog.log("settings keep the app look: " + t);
                }
            }
            List<Runnable> toRun;
            synchronized (pendingCallbacks) {
                // On failure instance stays null and loading is cleared, so a later call starts a
                // new attempt.
                instance = loaded;
                loading = false;
                toRun = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
            }
            // After a failed load the queued callbacks are dropped without running.
            if (loaded != null) for (Runnable r : toRun) main.post(r);
        }, "SettingsLook").start();
    }

    private static ImageFactory requireFont(ImageFactory font) throws IOException {
        if (font == null) throw new IOException("font");
        return font;
    }

    private static boolean isSpacer(Archive.Dc6Frame frame) {
        return frame.width == 32 && frame.height == 32;
    }

    /** Renders {@code text} with {@code font} at 100 percent. */
    static Bitmap renderText(ImageFactory font, String text, int rgb) {
        return renderTextScaled(font, text, rgb, 100);
    }

    /**
     * percent 100 is the natural size, as renderText uses.
     */
    static Bitmap renderTextScaled(ImageFactory font, String text, int rgb, int percent) {
        ImageFactory.PixelGrid px = font.renderTinted(text, rgb, percent);
        return Bitmap.createBitmap(px.pixels, px.width, px.height, Bitmap.Config.ARGB_8888);
    }
}
