package com.caltania.diablo2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.archive.DebugLog;
import app.archive.KeyCodeTable;
import app.input.ContainerEngine;
import app.input.KeyCode;
import app.input.MouseInput;

import java.util.ArrayList;
import java.util.List;

/**
 * The game screen's gamepad. Buttons go to the game as the keys and clicks of the pad map
 * (settings row "padMap": plain and with LT held), the left stick puts the pointer around the hero
 * on the monster in its cone (the aim settings), the right stick moves the pointer, and while no
 * game runs the D-pad walks the three difficulty buttons.
 */
final class GameControls {
    private static final int BUTTON_START = 7, BUTTON_LT = 10, BUTTON_RT = 11;
    /** The slot the on-screen attack button holds its click in (after the pad's 16 buttons). */
    private static final int TOUCH_ATTACK = 16;
    /** The game's skill "Book of Townportal": chosen on the right button, a right click opens the portal. */
    private static final int TOWN_PORTAL_SKILL = 220;
    /** The belt keys 1..4 of the belt's columns. */
    private static final KeyCode[] BELT_KEYS = {KeyCode.KEY_1, KeyCode.KEY_2, KeyCode.KEY_3, KeyCode.KEY_4};
    /** Skill codes 10..17 are the skill keys F1..F8. */
    private static final KeyCode[] SKILL_KEYS = {KeyCode.KEY_F1, KeyCode.KEY_F2, KeyCode.KEY_F3,
            KeyCode.KEY_F4, KeyCode.KEY_F5, KeyCode.KEY_F6, KeyCode.KEY_F7, KeyCode.KEY_F8};

    private final ContainerEngine engine;
    private final GameSession game;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean enabled;
    private int[][] table;
    private int deadzone;
    private int cursorSpeed;
    private int blindSpot;
    private AimConfig aim;
    /** Changes in the in-game settings apply at once (held strongly: the prefs keep it weakly). */
    private final SharedPreferences.OnSharedPreferenceChangeListener settingsChanged;
    private final GamepadMapper.StickTracker stick = new GamepadMapper.StickTracker();
    private final ClickTimer clickTimer = new ClickTimer();
    /** What each button pressed, so that its release lets go of the same key or mouse button. */
    private final KeyCode[] heldKeys = new KeyCode[17];
    private final MouseInput.MouseButton[] heldButtons = new MouseInput.MouseButton[17];
    private boolean ltHeld;
    private boolean ltAxis;
    private boolean rtAxis;
    private long clickStart;
    private long keepId = -1;
    /** Where the kept target lay from the hero (game pixels) when the aim picked it. */
    private float[] keptAt;
    /** The state record the held attack's aim last followed. */
    private BlobHeader followed;
    private int menuIndex = -1;
    private long rightStickSince;

    GameControls(Context context, ContainerEngine engine, GameSession game) {
        this.engine = engine;
        this.game = game;
        load(context);
        settingsChanged = (prefs, key) -> {
            if (key != null && (AimConfig.isAimKey(key) || key.startsWith("pad") || "aimAssist".equals(key))) {
                load(context);
            }
        };
        context.getSharedPreferences("d2launch", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(settingsChanged);
    }

    private void load(Context context) {
        enabled = LaunchSettings.isPadEnabled(context);
        table = GamepadMapper.deserialize(LaunchSettings.getPadMap(context));
        deadzone = LaunchSettings.getPadDeadzone(context);
        cursorSpeed = LaunchSettings.getPadCursorSpeed(context);
        blindSpot = LaunchSettings.getAimBlind(context);
        int range = LaunchSettings.getAimRange(context);
        // Without a target the stick points the aim range ahead of the hero.
        aim = AimConfig.create(LaunchSettings.isAimAssist(context), LaunchSettings.getAimRangeMelee(context),
                range, LaunchSettings.getAimCone(context), range, false, 0, 0, 0);
    }

    /** A gamepad button; Start is left to the menu. */
    boolean onKey(KeyEvent event) {
        if (!enabled || !InputKeyMapper.isPointerSource(event.getSource())) return false;
        int button = GamepadMapper.keyCodeToButton(event.getKeyCode(), event.getFlags());
        if (button < 0 || button == BUTTON_START) return false;
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) onButton(button, true);
        else if (action == KeyEvent.ACTION_UP) onButton(button, false);
        return true;
    }

    /** Sticks and analog triggers of a gamepad. */
    boolean onMotion(MotionEvent event) {
        if (!enabled || (event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        boolean lt = GamepadMapper.isPressed(false, Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_BRAKE)));
        if (lt != ltAxis) {
            ltAxis = lt;
            onButton(BUTTON_LT, lt);
        }
        boolean rt = GamepadMapper.isPressed(false, Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_GAS)));
        if (rt != rtAxis) {
            rtAxis = rt;
            onButton(BUTTON_RT, rt);
        }
        aimStick(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y));
        moveStick(event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ));
        return true;
    }

    private void onButton(int button, boolean down) {
        if (button == BUTTON_LT) {
            ltHeld = down;
            return;
        }
        int dpad = GamepadMapper.toDpadIndex(button);
        if (dpad >= 0 && game.getGameWorld() == null) {
            // ↓ and ↑ walk the difficulty buttons (A clicks the one under the pointer).
            if (down && dpad >= 2) stepMenu(dpad == 2 ? 1 : -1);
            return;
        }
        if (!down) {
            release(button);
            return;
        }
        int code = table[ltHeld ? 1 : 0][button];
        int resolved = KeyCodeTable.resolveKeyCode(code, false, false);
        if (resolved == -2) {
            // Attack, take and attack-and-take are the left click; -2 itself is no action.
            if (code != -2) click(button, MouseInput.MouseButton.BUTTON_LEFT);
        } else if (resolved == -1) {
            if (KeyCodeTable.isRangeCode(code)) pressKey(button, SKILL_KEYS[KeyCodeTable.toRangeIndex(code)]);
            else click(button, MouseInput.MouseButton.BUTTON_RIGHT);
        } else if (resolved >= 1 && resolved <= 3) {
            // Heal, mana and rejuvenation potions: the belt key of a column holding that kind, as the touch buttons.
            KeyCode key = beltKey(resolved);
            if (key != null) pressKey(button, key);
        } else if (resolved == 5) {
            castPortal();
        } else {
            KeyCode key = keyFor(resolved);
            if (key != null) pressKey(button, key);
            else DebugLog.log("pad " + GamepadMapper.buttonLabel(button, ltHeld) + ": code " + code + " has no key");
        }
    }

    /** The on-screen attack button: the attack side's mouse button, aimed by the aim settings, held while it is. */
    void attack(boolean down, boolean right) {
        if (down) click(TOUCH_ATTACK, right ? MouseInput.MouseButton.BUTTON_RIGHT : MouseInput.MouseButton.BUTTON_LEFT);
        else release(TOUCH_ATTACK);
    }

    /** The belt key of the bottom-row column holding a potion of the kind (1 heal, 2 mana, 3 rejuvenation), or null. */
    KeyCode beltKey(int kind) {
        int column = BeltInfo.column(game.getGameState(), kind);
        if (column < 0) DebugLog.log("belt: no potion of kind " + kind);
        return column >= 0 ? BELT_KEYS[column] : null;
    }

    /**
     * Town portal: the right button's skill becomes the portal book (game command 13), a right click at the hero
     * opens the portal, and the skill the right button had comes back.
     */
    void castPortal() {
        BlobHeader state = game.getGameState();
        if (state == null) return;
        int before = state.rightSkill;
        game.pressKey(false, TOWN_PORTAL_SKILL);
        handler.postDelayed(() -> {
            engine.moveCursor(engine.rootDir.width / 2, engine.rootDir.height / 2);
            engine.pressButton(MouseInput.MouseButton.BUTTON_RIGHT);
            engine.releaseButton(MouseInput.MouseButton.BUTTON_RIGHT);
        }, 100);
        handler.postDelayed(() -> game.pressKey(false, before), 400);
    }

    /** The keys of the codes that have one: map, inventory, item names (held), game menu. */
    private static KeyCode keyFor(int code) {
        switch (code) {
            case 6: return KeyCode.KEY_TAB;
            case 7: return KeyCode.KEY_I;
            case 9: return KeyCode.KEY_ALT_L;
            case 18: return KeyCode.KEY_ESC;
            default: return null;
        }
    }

    private void pressKey(int button, KeyCode key) {
        heldKeys[button] = key;
        engine.pressKey(key);
    }

    private void click(int button, MouseInput.MouseButton mouse) {
        // Without the stick the click goes to the nearest monster in reach.
        if (aim.enabled && !stick.active) aimAt(stick.lastX, stick.lastY, false);
        long now = SystemClock.uptimeMillis();
        clickTimer.markTime(now);
        clickStart = now;
        heldButtons[button] = mouse;
        engine.pressButton(mouse);
    }

    /** Each new state record while an attack is held with the aim on aims again: the kept target first, else the next. */
    void follow() {
        BlobHeader state = game.getGameState();
        if (state == followed || !aim.enabled || stick.active) return;
        followed = state;
        for (MouseInput.MouseButton held : heldButtons) {
            if (held != null) {
                aimAt(stick.lastX, stick.lastY, false);
                return;
            }
        }
    }

    /** The touch joystick's way (a unit vector), as the pad's left stick sets it. */
    void walked(float x, float y) {
        stick.lastX = x;
        stick.lastY = y;
    }

    private void release(int button) {
        KeyCode key = heldKeys[button];
        heldKeys[button] = null;
        if (key != null) engine.releaseKey(key);
        MouseInput.MouseButton mouse = heldButtons[button];
        heldButtons[button] = null;
        if (mouse != null) releaseClick(mouse);
    }

    /** A short click is held until the game has seen it; a long hold lets go at once. */
    private void releaseClick(MouseInput.MouseButton mouse) {
        long now = SystemClock.uptimeMillis();
        if (clickTimer.shouldHold(now, true) || clickTimer.shouldRelease(clickStart, now, false, false)) {
            engine.releaseButton(mouse);
        } else {
            handler.postDelayed(() -> releaseClick(mouse), 20);
        }
    }

    private void stepMenu(int delta) {
        menuIndex = GamepadMapper.clampIndex(menuIndex, delta);
        float[] at = GamepadMapper.getButtonPosition(menuIndex, engine.rootDir.width, engine.rootDir.height);
        engine.moveCursor(Math.round(at[0]), Math.round(at[1]));
    }

    private void aimStick(float x, float y) {
        boolean changed = stick.update(x, y, deadzone);
        if (!stick.active || !changed) return;
        float[] n = GamepadMapper.normalizeStick(x, y, deadzone);
        double length = Math.hypot(n[0], n[1]);
        if (length == 0) return;
        aimAt(n[0] / length, n[1] / length, true);
    }

    /**
     * Puts the pointer on the monster StickTargeter picks around the hero, or with the stick and no
     * monster in its cone the look-ahead reach along the stick from the middle of the screen.
     * Monsters are the state record's, in pixels of the game's picture, as is the hero's place there (px, py).
     */
    private void aimAt(double dirX, double dirY, boolean stickHeld) {
        int cx = engine.rootDir.width / 2, cy = engine.rootDir.height / 2;
        StickTargeter.Selection pick = null;
        if (aim.enabled) {
            List<StickTargeter.Candidate> inner = new ArrayList<>();
            List<StickTargeter.Candidate> outer = new ArrayList<>();
            BlobHeader state = game.getGameState();
            if (state != null) {
                for (BlobHeader.RecordEntry m : state.monsters) {
                    if (m.lifePct == 0) continue;
                    float sx = m.x - state.marginX, sy = m.y - state.marginY;
                    double distance = Math.hypot(sx, sy);
                    // The blind spot lies behind the way the stick (or the touch joystick) last pointed.
                    boolean behind = AimConfig.isInCone(sx, sy, dirX, dirY, blindSpot);
                    (distance <= aim.near ? inner : outer).add(new StickTargeter.Candidate(
                            new float[] {m.x, m.y}, m.id, sx, sy, distance, false, false, behind));
                }
                outer.sort((a, b) -> Double.compare(a.distance, b.distance));
            }
            pick = StickTargeter.pickTarget(inner, outer, stickHeld, dirX, dirY,
                    Math.cos(Math.toRadians(aim.arc / 2.0)), aim.near / 2.0, aim.near, aim.far, keepId);
        }
        if (pick != null && pick.target != null) {
            float[] at = (float[]) pick.target;
            keepId = pick.targetId;
            keptAt = at;
            pointAt(at[0], at[1]);
        } else if (stickHeld) {
            keepId = -1;
            keptAt = null;
            engine.moveCursor((int) Math.round(cx + dirX * aim.offset), (int) Math.round(cy + dirY * aim.offset));
        }
    }

    /** The pointer on a pixel of the game's picture, where the X screen shows it (and the HUD its ring). */
    void pointAt(float x, float y) {
        float[] at = GameScreen.onScreen(x, y, engine.rootDir.width, engine.rootDir.height);
        engine.moveCursor(Math.round(at[0]), Math.round(at[1]));
    }

    /** The kept target's place on the game's picture while the state has it alive, else null. */
    float[] keptTarget() {
        BlobHeader state = game.getGameState();
        if (keptAt == null || state == null) return null;
        for (BlobHeader.RecordEntry m : state.monsters) {
            if (m.id == keepId && m.lifePct > 0) return keptAt;
        }
        return null;
    }

    /** The right stick moves the pointer, faster the longer it is held; LT slows it. */
    private void moveStick(float x, float y) {
        float magnitude = (float) Math.hypot(x, y);
        long now = SystemClock.uptimeMillis();
        if (magnitude <= deadzone / 100f) {
            rightStickSince = 0;
            return;
        }
        if (rightStickSince == 0) rightStickSince = now;
        float step = GamepadMapper.applyDeadzoneCurve(magnitude, deadzone, cursorSpeed / 4f,
                now - rightStickSince, ltHeld);
        MouseInput pointer = engine.pointer;
        engine.moveCursor(Math.round(pointer.rootX() + x / magnitude * step),
                Math.round(pointer.rootY() + y / magnitude * step));
    }
}
