package com.caltania.diablo2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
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

/** The recipe book on the game screen beside the open cube: opened by its button, a recipe picked and inserted. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecipesBookScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Polls up to 30 s with the main looper's clock running (GameTestSetup.run). */
    private static void run(BooleanSupplier until) throws InterruptedException {
        GameTestSetup.run(until, 30_000);
    }

    /** A tap at a point of the book (game units; the screen shows the game at scale 2). */
    private static void tap(GameScreen screen, float x, float y) {
        long t = SystemClock.uptimeMillis();
        screen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * 2, y * 2, 0));
        screen.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x * 2, y * 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private static List<String> lines(File f) {
        return GameTestSetup.lines(f);
    }

    private GameScreen screen;
    private File orders;

    /** Ends the screen's link also when a check failed, so nothing of it runs on in a later test. */
    @After
    public void tearDown() {
        if (screen != null) screen.shutdown();
    }

    /**
     * The game screen at 1600x1200 on the stand-in folder and mod: the mod draws layers (64) and moves
     * items (4), the cube is open (panel bit 26), {@code inCube} El runes lie in it and the materials hold
     * {@code stock} more.
     */
    private void start(int inCube, int stock) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new GameScreen(activity, null, null, () -> { });
        screen.measure(1600, 1200);
        screen.layout(0, 0, 1600, 1200);
        File game = tmp.newFolder("game");
        GameFolderMaker.make(game);
        screen.loadGame(game, tmp.newFolder("save"), true);
        orders = new File(tmp.getRoot(), "orders.txt");
        ModLink mod = new ModLink(screen.getCharacter().getPort(), orders, tmp.newFolder("modsave"));
        mod.startReceiving();
        ByteBuffer layers = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(64 | 4).putInt(0);
        ByteBuffer state = ByteBuffer.allocate(160).order(ByteOrder.LITTLE_ENDIAN);
        state.putShort((short) 1).put((byte) 0x81).put((byte) 1).putLong(1 << 26);
        // the materials report: ready (flags 1, 4), El with its stock, the book's origin at 0/0
        byte[] skills = new byte[4 + 7 + 6];
        skills[0] = 1 | 4;
        skills[3] = 1;
        System.arraycopy("r01 ".getBytes(StandardCharsets.ISO_8859_1), 0, skills, 4, 4);
        skills[8] = (byte) stock;
        byte[] items = new byte[47 + 7 + inCube * 16];
        items[53] = (byte) inCube;
        for (int i = 0; i < inCube; i++) {
            int at = 54 + i * 16;
            items[at] = (byte) (31 + i);
            System.arraycopy("r01 ".getBytes(StandardCharsets.ISO_8859_1), 0, items, at + 4, 4);
            items[at + 9] = 2;
            items[at + 11] = 3;
            items[at + 13] = (byte) i;
            items[at + 15] = 0x11;
        }
        File scenario = new File(tmp.getRoot(), "scenario.txt");
        Files.write(scenario.toPath(), ("figure Abc 12\nreport 12 " + GameTestSetup.hex(layers.array()) + "\nreport 1 "
                + GameTestSetup.hex(state.array()) + "\nreport 10 " + GameTestSetup.hex(skills) + "\nreport 5 " + GameTestSetup.hex(items) + "\n")
                .getBytes(StandardCharsets.UTF_8));
        mod.play(scenario);
        RecipeController recipes = ReflectionHelpers.getField(screen, "recipes");
        run(() -> ReflectionHelpers.getField(recipes, "view") != null
                && ReflectionHelpers.getField(screen, "hud") != null
                && screen.getCharacter().getRecipeData() != null && screen.getCharacter().getSkills() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private String awaitOrder(int command) throws InterruptedException {
        run(() -> lines(orders).stream().anyMatch(l -> l.startsWith(command + " ")));
        return lines(orders).stream().filter(l -> l.startsWith(command + " ")).findFirst().get();
    }

    @Test
    public void pickedRecipeIsPutIntoTheCube() throws Exception {
        start(3, 0);
        RecipeController recipes = ReflectionHelpers.getField(screen, "recipes");
        tap(screen, 100, 450); // the book's button beside the cube
        assertTrue(recipes.isBookVisible());
        // drawn by the mod as a layer (draw frames, byte 5 = 33)
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(1600, 1200, android.graphics.Bitmap.Config.ARGB_8888));
        run(() -> {
            screen.draw(canvas);
            return lines(orders).stream().anyMatch(l -> l.startsWith("33 "));
        });
        tap(screen, 150, 180); // the first row: Eld, ready from the cube
        tap(screen, 200, 460); // insert
        String move = awaitOrder(GameSession.CMD_FETCH_SLOTS);
        assertTrue(move, move.endsWith(GameTestSetup.hex(PlacementSolver.encodeHeader(new int[] {31, 32, 33}, 0))));
    }

    private void press(int keyCode) {
        long t = SystemClock.uptimeMillis();
        assertTrue(screen.handleGameKey(new android.view.KeyEvent(t, t, android.view.KeyEvent.ACTION_DOWN, keyCode, 0)));
        assertTrue(screen.handleGameKey(new android.view.KeyEvent(t, t, android.view.KeyEvent.ACTION_UP, keyCode, 0)));
    }

    @Test
    public void theGamepadWorksTheOpenBook() throws Exception {
        start(3, 0);
        tap(screen, 100, 450);
        press(android.view.KeyEvent.KEYCODE_DPAD_RIGHT); // the cursor onto the first row
        press(android.view.KeyEvent.KEYCODE_BUTTON_A); // its details
        press(android.view.KeyEvent.KEYCODE_BUTTON_A); // insert
        assertTrue(awaitOrder(GameSession.CMD_FETCH_SLOTS).endsWith(
                GameTestSetup.hex(PlacementSolver.encodeHeader(new int[] {31, 32, 33}, 0))));
    }

    @Test
    public void aMissingMaterialIsFetchedFromTheMaterialsFirst() throws Exception {
        start(2, 4);
        tap(screen, 100, 450);
        tap(screen, 150, 180); // Eld: two in the cube, the third in the materials
        tap(screen, 200, 460);
        // take 1 of material 0 (El) out of the materials
        assertTrue(awaitOrder(GameSession.CMD_MATERIALS).endsWith("02000100"));
    }
}
