package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.GameFolderMaker;
import standin.ModLink;

/** The timed-effect bar on the game screen: the mod's effects report, drawn, a tap shows the countdown. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecipesEffectBarTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Polls up to 30 s with the main looper's clock running (GameTestSetup.run). */
    private static void run(BooleanSupplier until) throws InterruptedException {
        GameTestSetup.run(until, 30_000);
    }

    private static String effects(int... idTimeDuration) {
        StringBuilder sb = new StringBuilder(String.format("00%02x", idTimeDuration.length / 3));
        for (int v : idTimeDuration) sb.append(String.format("%02x%02x", v & 0xFF, (v >> 8) & 0xFF));
        return sb.toString();
    }

    /** A tap: the bar takes its down and its up (the up moves no pointer of the game). */
    private static boolean tap(GameScreen screen, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return screen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
                && screen.onTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapOnAnEffectShowsItsRemainingTime() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameScreen screen = new GameScreen(activity, null, null, () -> { });
        File game = tmp.newFolder("game");
        GameFolderMaker.make(game);
        screen.loadGame(game, tmp.newFolder("save"), true);
        ModLink mod = new ModLink(screen.getCharacter().getPort(), new File(tmp.getRoot(), "orders.txt"),
                tmp.newFolder("modsave"));
        mod.startReceiving();
        // a shrine with 65 s of 90 s left, and a shrine in its last 9.5 s
        File scenario = new File(tmp.getRoot(), "scenario.txt");
        Files.write(scenario.toPath(), ("report 7 " + effects(128, 650, 900, 129, 95, 900) + "\n")
                .getBytes(StandardCharsets.UTF_8));
        mod.play(scenario);
        SkillBarRenderer bar = ReflectionHelpers.getField(screen, "effects");
        run(() -> ReflectionHelpers.getField(screen, "hud") != null && bar.isActive(SystemClock.uptimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // a tick with the HUD loaded

        // 1600x1200: the game's 800x600 at scale 2; the first cell at (15, 82), the next 66 lower
        screen.measure(1600, 1200);
        screen.layout(0, 0, 1600, 1200);
        screen.draw(new Canvas(Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)));
        assertTrue(tap(screen, 15 * 2 + 20, 82 * 2 + 20));
        String first = ReflectionHelpers.getField(bar, "tooltip");
        assertTrue(first, first.contains("R\u00fcstungsschrein"));
        // tenths of a second, rounded up to whole seconds, minutes from 60 s on
        assertTrue(first, first.endsWith(" - noch 1:05 (Schrein)"));
        assertTrue(tap(screen, 15 * 2 + 20, (82 + 66) * 2 + 20));
        String second = ReflectionHelpers.getField(bar, "tooltip");
        assertTrue(second, second.endsWith(" - noch 10 (Schrein)"));
        assertEquals("4 s later the tooltip is gone", false,
                ReflectionHelpers.<Long>getField(bar, "tooltipUntil") > SystemClock.uptimeMillis() + 4000);
        screen.shutdown();
    }
}
