package com.caltania.diablo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.assist.SaveState;
import app.input.KeyCode;

import com.caltania.guest.X11Client;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The game screen's touch controls (laid out on the 2480x1116 reference screen) against the app's X server with
 * a client window as the game: each control's touch arrives as the X events it stands for, and the layout the
 * idle mode reads follows the menu bar and the edit mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TouchControlsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private GameTestSetup.XServer server;
    private GameScreen game;
    private X11Client client;
    /** How often the screen asked for its menu. */
    private int menus;

    @Before
    public void start() throws Exception {
        server = new GameTestSetup.XServer(temp.newFolder("rootfs"), 800, 600);
        game = screen();
        client = X11Client.connect(server.socket.getPath());
        int window = client.createWindow(client.root, 0, 0, 800, 600, X11Client.KEY_PRESS | X11Client.KEY_RELEASE
                | X11Client.BUTTON_PRESS | X11Client.BUTTON_RELEASE | X11Client.POINTER_MOTION | X11Client.STRUCTURE_NOTIFY);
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

    private GameScreen screen() {
        GameScreen screen = new GameScreen(server.activity, server.engine, server.router, () -> menus++);
        screen.measure(View.MeasureSpec.makeMeasureSpec(2480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1116, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 2480, 1116);
        return screen;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        assertTrue(game.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0)));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** The layout the idle mode reads from the game screen. */
    private SaveState.ControlSettings layout(GameScreen screen) throws Exception {
        IdleController.Host host = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "idle"), "host");
        return SaveState.ControlSettings.fromJson(new JSONObject(host.getUserName()));
    }

    private X11Client.Message event(int type, int detail) throws Exception {
        X11Client.Message m = client.awaitEvent(type, 10_000);
        assertNotNull(m);
        assertEquals(detail, m.detail());
        return m;
    }

    /**
     * The state record: the hero at 400,300 on the game's picture, a monster at 464,300, a healing potion in belt
     * column 3, the game's hover code (something under the pointer when not 0).
     */
    private void report(int hoverCode) {
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        b.put("D2AM".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) BlobHeader.TYPE).putShort((short) 1);
        b.putShort((short) 2).put((byte) (0x20 | 0x80)).put((byte) 0).putLong(0).putShort((short) 0);
        b.putShort(24, (short) 400).putShort(26, (short) 300).put(49 + 2, (byte) 1).position(113);
        b.putFloat(100f).putFloat(100f).putShort((short) 12).put((byte) 1).put((byte) 9).putInt(0).putInt(0).putInt(0);
        b.put((byte) 1).putInt(4711).putShort((short) 5).putShort((short) 464).putShort((short) 300)
                .put((byte) 1).put((byte) 80);
        b.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).put(44, (byte) hoverCode);
        game.getCharacter().handleReport(b.array(), b.position(), SystemClock.uptimeMillis());
    }

    @Test
    public void joystickHoldsThePointerInThePushedDirectionFromTheHero() throws Exception {
        // A touch too short to walk pressed nothing and lets go of nothing.
        tap(370, 760);
        assertNotNull(client.sync());
        assertNull(client.awaitEvent(X11Client.KEY_RELEASE_EVENT, 500));
        touch(MotionEvent.ACTION_DOWN, 370, 760);
        touch(MotionEvent.ACTION_MOVE, 530, 760);
        assertTrue(layout(game).joystickEnabled);
        // "Immer laufen": Ctrl, then the left button held right of the hero (400, 300), "Direkt gehen" close by.
        event(X11Client.KEY_PRESS_EVENT, KeyCode.KEY_CTRL_L.code);
        X11Client.Message press = event(X11Client.BUTTON_PRESS_EVENT, 1);
        assertEquals(500, press.eventX());
        assertEquals(300, press.eventY());
        touch(MotionEvent.ACTION_UP, 530, 760);
        event(X11Client.BUTTON_RELEASE_EVENT, 1);
        // Nor does a second finger's short touch while the attack holds the left button.
        touch(MotionEvent.ACTION_DOWN, 2180, 756);
        event(X11Client.BUTTON_PRESS_EVENT, 1);
        for (int action : new int[] {MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP}) {
            assertTrue(game.onTouchEvent(GameTestSetup.secondFinger(0, 0, action, new float[] {2180, 756}, new float[] {370, 760})));
        }
        assertNotNull(client.sync());
        assertNull(client.awaitEvent(X11Client.BUTTON_RELEASE_EVENT, 500));
    }

    @Test
    public void attackPressesAtTheMonsterAndHealAndSkillButtonsTapTheirKeys() throws Exception {
        report(0);
        touch(MotionEvent.ACTION_DOWN, 2180, 756);
        // The monster 64 pixels right of the hero.
        X11Client.Message press = event(X11Client.BUTTON_PRESS_EVENT, 1);
        assertEquals(464, press.eventX());
        assertEquals(300, press.eventY());
        tap(1666, 816);
        event(X11Client.KEY_PRESS_EVENT, KeyCode.KEY_3.code);
        event(X11Client.KEY_RELEASE_EVENT, KeyCode.KEY_3.code);
        tap(2040, 500);
        event(X11Client.KEY_PRESS_EVENT, KeyCode.KEY_F2.code);
        assertTrue(layout(game).isVisible("F2"));
    }

    @Test
    public void aTapOnThePictureClicksOverSomethingOrWithTapMoves() throws Exception {
        // "Tippen bewegt" off (the default), nothing under the pointer: the tap only moves the pointer.
        report(0);
        tap(300, 300);
        event(X11Client.MOTION_NOTIFY, 0);
        assertNull(client.awaitEvent(X11Client.BUTTON_PRESS_EVENT, 500));
        // Something under the pointer: the lift clicks.
        report(1);
        tap(300, 300);
        event(X11Client.BUTTON_PRESS_EVENT, 1);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        event(X11Client.BUTTON_RELEASE_EVENT, 1);
        // A mouse's click clicks.
        report(0);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent click = MotionEvent.obtain(0, 0, action, 250, 300, 0);
            click.setSource(android.view.InputDevice.SOURCE_MOUSE);
            assertTrue(game.onTouchEvent(click));
        }
        assertEquals(250, event(X11Client.BUTTON_PRESS_EVENT, 1).eventX());
        event(X11Client.BUTTON_RELEASE_EVENT, 1);
        // "Tippen bewegt" on: every tap clicks.
        LaunchSettings.setBool(server.activity, "tapMoves", true);
        report(0);
        touch(MotionEvent.ACTION_DOWN, 200, 300);
        assertEquals(200, event(X11Client.BUTTON_PRESS_EVENT, 1).eventX());
    }

    @Test
    public void menuBarFoldsItsUnpinnedEntriesAndAPinnedEntryActs() throws Exception {
        assertTrue(layout(game).isVisible("menu_map"));
        tap(2396, 214);
        assertFalse(layout(game).isVisible("menu_map"));
        assertTrue(layout(game).has("menu_inv"));
        tap(1766, 84);
        tap(1898, 84);
        event(X11Client.KEY_PRESS_EVENT, KeyCode.KEY_I.code);
        tap(2396, 214);
        assertTrue(layout(game).isVisible("menu_map"));
        // the other entries: the game's keys for character, skills, quests, item names and running, the
        // keyboard and the screen's menu
        int[] keys = {KeyCode.KEY_C.code, KeyCode.KEY_T.code, KeyCode.KEY_Q.code, KeyCode.KEY_ALT_L.code, KeyCode.KEY_R.code};
        for (int i = 0; i < keys.length; i++) {
            tap(1502 - 132 * i, 84);
            event(X11Client.KEY_PRESS_EVENT, keys[i]);
        }
        tap(842, 84);
        assertTrue(game.isImeShown());
        tap(710, 84);
        assertEquals(1, menus);
    }

    @Test
    public void upsOfTapsTheScreenTakesDoNotReachTheGame() throws Exception {
        // the info overlay's button (game 400,569) and the edit mode's "Fertig"
        game.loadGame(temp.newFolder("game"), temp.newFolder("save"), true);
        report(0);
        tap(1240, 1058);
        game.editButtons();
        tap(1440, 558);
        assertFalse(layout(game).editing);
        assertNotNull(client.sync());
        assertNull(client.awaitEvent(X11Client.MOTION_NOTIFY, 500));
    }

    @Test
    @Config(qualifiers = "en")
    public void anEnglishPhoneGetsEnglishButtonWords() {
        List<String> words = new ArrayList<>();
        game.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { words.add(text); }
        });
        assertTrue(words.toString(), words.containsAll(List.of("Attack", "Heal", "Inventory", "Menu")));
    }

    @Test
    public void editModeMovesAButtonAndItsPlaceStaysForTheNextScreen() throws Exception {
        game.editButtons();
        assertTrue(layout(game).editing);
        touch(MotionEvent.ACTION_DOWN, 1666, 816);
        touch(MotionEvent.ACTION_MOVE, 1000, 500);
        touch(MotionEvent.ACTION_UP, 1000, 500);
        tap(1240, 558);
        tap(1440, 558);
        assertFalse(layout(game).editing);
        game.shutdown();
        game = screen();
        int[] heal = layout(game).buttons.get("heal");
        assertEquals(1000, heal[0]);
        assertEquals(500, heal[1]);
        assertEquals(165, heal[2]);
    }
}
