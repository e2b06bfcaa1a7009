package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.input.ContainerEngine;
import app.input.KeyCode;
import app.input.MouseInput;

import com.caltania.guest.X11Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The game screen's controls against the app's X server with a client window as the game: gamepad
 * buttons through the game screen's key handler, the stick through its generic motion handler,
 * a tap through its touch handler; each arrives at the client as the X events they stand for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ControlsGamepadTest {
    private static final int EVENTS = X11Client.KEY_PRESS | X11Client.KEY_RELEASE | X11Client.BUTTON_PRESS
            | X11Client.BUTTON_RELEASE | X11Client.POINTER_MOTION | X11Client.STRUCTURE_NOTIFY;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private GameTestSetup.XServer server;
    private ContainerEngine engine;
    private GameScreen game;
    private X11Client client;
    private int window;

    @Before
    public void start() throws Exception {
        File rootfs = temp.newFolder("rootfs");
        // The view shows the 800x600 screen twice as large.
        server = new GameTestSetup.XServer(rootfs, 1600, 1200);
        engine = server.engine;
        game = new GameScreen(server.activity, engine, server.router, () -> { });
        client = X11Client.connect(server.socket.getPath());
        window = client.createWindow(client.root, 0, 0, 800, 600, EVENTS);
        client.setTitle(window, "Diablo II");
        client.mapWindow(window);
        client.setInputFocus(window);
        assertNotNull(client.sync());
        assertNotNull(client.awaitEvent(X11Client.MAP_NOTIFY, 10_000));
    }

    @After
    public void stop() throws Exception {
        game.shutdown();
        server.components.stopAll();
        client.close();
    }

    private static KeyEvent pad(int action, int keyCode) {
        long now = SystemClock.uptimeMillis();
        return new KeyEvent(now, now, action, keyCode, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    /** Down and up of a gamepad button through the game screen, as the activity hands it on. */
    private void press(int keyCode) {
        assertTrue(game.handleGameKey(pad(KeyEvent.ACTION_DOWN, keyCode)));
        assertTrue(game.handleGameKey(pad(KeyEvent.ACTION_UP, keyCode)));
    }

    private static MotionEvent stick(float x, float y) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = 0;
        p.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_X, x);
        c.setAxisValue(MotionEvent.AXIS_Y, y);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {p},
                new MotionEvent.PointerCoords[] {c}, 0, 0, 1f, 1f, 1, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertKey(KeyCode key) throws Exception {
        X11Client.Message press = client.awaitEvent(X11Client.KEY_PRESS_EVENT, 10_000);
        assertNotNull(press);
        assertEquals(key.code, (byte) press.detail());
        X11Client.Message release = client.awaitEvent(X11Client.KEY_RELEASE_EVENT, 10_000);
        assertNotNull(release);
        assertEquals(key.code, (byte) release.detail());
    }

    /** A press and release of the left button at x, y reach the client. */
    private void assertLeftClick(int x, int y) throws Exception {
        X11Client.Message press = client.awaitEvent(X11Client.BUTTON_PRESS_EVENT, 10_000);
        assertNotNull(press);
        assertEquals(1, press.detail());
        assertEquals(x, press.eventX());
        assertEquals(y, press.eventY());
        X11Client.Message release = client.awaitEvent(X11Client.BUTTON_RELEASE_EVENT, 10_000);
        assertNotNull(release);
        assertEquals(1, release.detail());
        assertEquals(x, release.eventX());
    }

    /** The mod's state record: the hero at 400,300 on the game's picture, one living monster at 464,300, a healing potion in belt column 2. */
    private void reportMonsterRightOfHero() {
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        b.put("D2AM".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) BlobHeader.TYPE).putShort((short) 1);
        b.putShort((short) 2).put((byte) (0x20 | 0x80)).put((byte) 0).putLong(0).putShort((short) 0);
        b.putShort(24, (short) 400).putShort(26, (short) 300).put(49 + 1, (byte) 1).position(113);
        b.putFloat(100f).putFloat(100f).putShort((short) 12).put((byte) 1).put((byte) 9)
                .putInt(0).putInt(0).putInt(0);
        b.put((byte) 1).putInt(4711).putShort((short) 5).putShort((short) 464).putShort((short) 300)
                .put((byte) 1).put((byte) 80);
        b.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);
        game.getCharacter().handleReport(b.array(), b.position(), SystemClock.uptimeMillis());
        assertNotNull(game.getCharacter().getGameWorld());
    }

    @Test
    public void padButtonsReachTheGameAsTheirMappedKeysAndClicksOnBothLayers() throws Exception {
        // X is skill key F1, and F6 while LT is held (the pad map's defaults).
        press(KeyEvent.KEYCODE_BUTTON_X);
        assertKey(KeyCode.KEY_F1);
        assertTrue(game.handleGameKey(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2)));
        press(KeyEvent.KEYCODE_BUTTON_X);
        assertTrue(game.handleGameKey(pad(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L2)));
        assertKey(KeyCode.KEY_F6);
        // View opens the inventory.
        press(KeyEvent.KEYCODE_BACK);
        assertKey(KeyCode.KEY_I);
        // A attacks and takes: a left click where the pointer is.
        engine.moveCursor(300, 200);
        press(KeyEvent.KEYCODE_BUTTON_A);
        idle(600);
        assertLeftClick(300, 200);
        // A keyboard's key is not the pad's: it goes on to the X keyboard.
        assertFalse(game.handleGameKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        // The pad map changed in the settings while playing: X is now skill key F2.
        server.activity.getSharedPreferences("d2launch", 0).edit().putString("padMap", "X=11").commit();
        press(KeyEvent.KEYCODE_BUTTON_X);
        assertKey(KeyCode.KEY_F2);
    }

    @Test
    public void padCodesOfPotionAndPortalTakeTheTouchButtonsRoutes() throws Exception {
        reportMonsterRightOfHero();
        LaunchSettings.setPadMap(server.activity, "Y=1");
        idle(50);
        // Y is the healing potion: the belt key of its column.
        press(KeyEvent.KEYCODE_BUTTON_Y);
        assertKey(KeyCode.KEY_2);
        // LT+RB is the town portal: a right click at the hero once the portal book is the right skill.
        assertTrue(game.handleGameKey(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2)));
        press(KeyEvent.KEYCODE_BUTTON_R1);
        idle(150);
        X11Client.Message click = client.awaitEvent(X11Client.BUTTON_PRESS_EVENT, 10_000);
        assertNotNull(click);
        assertEquals(3, click.detail());
        assertEquals(400, click.eventX());
        assertEquals(300, click.eventY());
    }

    @Test
    public void aShortPadClickIsReleasedOnceTheGameHadItFor120Ms() throws Exception {
        press(KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(engine.pointer.isPressed(MouseInput.MouseButton.BUTTON_LEFT));
        idle(100);
        assertTrue(engine.pointer.isPressed(MouseInput.MouseButton.BUTTON_LEFT));
        idle(100);
        assertFalse(engine.pointer.isPressed(MouseInput.MouseButton.BUTTON_LEFT));
    }

    @Test
    public void stickPutsThePointerOnTheMonsterInItsConeOrAheadOfTheHero() throws Exception {
        reportMonsterRightOfHero();
        // Right: the monster 64 pixels right of the hero in the middle of the screen.
        assertTrue(game.onGenericMotionEvent(stick(1f, 0f)));
        X11Client.Message moved = client.awaitEvent(X11Client.MOTION_NOTIFY, 10_000);
        assertNotNull(moved);
        assertEquals(464, moved.eventX());
        assertEquals(300, moved.eventY());
        // Up: nothing in that cone, the pointer goes the aim range (75) ahead.
        assertTrue(game.onGenericMotionEvent(stick(0f, -1f)));
        moved = client.awaitEvent(X11Client.MOTION_NOTIFY, 10_000);
        assertNotNull(moved);
        assertEquals(400, moved.eventX());
        assertEquals(225, moved.eventY());
    }

    @Test
    public void dpadWithoutAGameStepsFromTheTopDifficultyButton() throws Exception {
        // No state record yet: ↓ selects the first of the three buttons, another ↓ the second.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(400, engine.pointer.rootX());
        assertEquals(210, engine.pointer.rootY());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(260, engine.pointer.rootY());
    }

    @Test
    public void typedTextGoesPastTheGameScreenToTheGame() throws Exception {
        // The key events the on-screen keyboard sends for "ok", handed on as the activity does.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("ok".toCharArray())) {
            assertFalse(game.handleGameKey(key));
            assertTrue(engine.keyboard.onKeyEvent(key));
        }
        X11Client.Message o = client.awaitEvent(X11Client.KEY_PRESS_EVENT, 10_000);
        assertNotNull(o);
        assertEquals(KeyCode.KEY_O.code, (byte) o.detail());
        X11Client.Message k = client.awaitEvent(X11Client.KEY_PRESS_EVENT, 10_000);
        assertNotNull(k);
        assertEquals(KeyCode.KEY_K.code, (byte) k.detail());
    }

    @Test
    public void tapOnTheGameScreenIsAClickAtTheScaledPosition() throws Exception {
        LaunchSettings.setBool(server.activity, "tapMoves", true);
        long now = SystemClock.uptimeMillis();
        assertTrue(game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 160, 0)));
        assertTrue(game.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 240, 160, 0)));
        assertLeftClick(120, 80);
    }
}
