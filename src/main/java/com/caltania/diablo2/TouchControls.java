package com.caltania.diablo2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import app.archive.DebugLog;
import app.input.ContainerEngine;
import app.input.KeyCode;
import app.input.MouseInput;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The game screen's touch controls over the game picture: the joystick that walks the hero, the attack, potion,
 * interact and skill key (F1-F4) buttons, and the menu bar at the top right (the entries the settings pin, the others folded
 * behind its toggle). Places are kept on a 2480x1116 reference screen and scaled to the view; the edit mode
 * ("Knöpfe verschieben") moves and sizes them and keeps them in the "d2overlay" settings.
 */
final class TouchControls {
    /** What the controls ask of the game screen. */
    interface Host {
        boolean isPaused();
        void setPaused(boolean paused);
        void openRecipes();
        /** The on-screen keyboard, as the menu's "Tastatur" entry. */
        void toggleKeyboard();
        /** The game screen's menu, as Back. */
        void openMenu();
    }

    static final int REF_W = 2480, REF_H = 1116;

    /**
     * One control: its name in the layout, its word (a string resource; 0: the name is the word), its pin in
     * the menu ("menuPinned"), its place and size.
     */
    private static final class Control {
        final String name, pin;
        final int word, defSize;
        int x, y, size;
        boolean pressed;

        Control(String name, int word, String pin, int x, int y, int size) {
            this.name = name;
            this.word = word;
            this.pin = pin;
            this.x = x;
            this.y = y;
            defSize = this.size = size;
        }
    }

    private final Context context;
    private final Host host;
    /** The game screen the controls are drawn on. */
    private final android.view.View view;
    private final ContainerEngine engine;
    private final GameSession game;
    private final GameControls pad;
    private final SharedPreferences places;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG),
            text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Control joystick = new Control("joystick", R.string.touch_walk, null, 370, 760, 180);
    private final Control hidden = new Control("hidden0", 0, null, 2396, 86, 120);
    private final Control toggle = new Control("menu_toggle", R.string.touch_menu, null, 2396, 214, 120);
    private final List<Control> controls = new ArrayList<>();
    /** The edit mode's own buttons (not stored, not in the layout). */
    private final Control smaller = new Control("−", 0, null, 1040, 558, 130),
            bigger = new Control("+", 0, null, 1240, 558, 130),
            done = new Control("done", R.string.touch_done, null, 1440, 558, 130);
    /** The control each held pointer (by id) pressed. */
    private final Map<Integer, Control> held = new HashMap<>();
    private boolean editing;
    private Control selected;
    private float dragDx, dragDy;
    private KeyCode tappedKey;
    /** What the joystick pressed to walk (the left button; Ctrl for "Immer laufen"): its release lets go of just that. */
    private boolean walkPressed, runPressed;

    TouchControls(Context context, Host host, android.view.View view, ContainerEngine engine, GameSession game,
                  GameControls pad) {
        this.context = context;
        this.host = host;
        this.view = view;
        this.engine = engine;
        this.game = game;
        this.pad = pad;
        places = context.getSharedPreferences("d2overlay", Context.MODE_PRIVATE);
        controls.add(joystick);
        controls.add(new Control("attack", R.string.touch_attack, null, 2180, 756, 260));
        controls.add(new Control("heal", R.string.touch_heal, null, 1666, 816, 150));
        controls.add(new Control("mana", R.string.touch_mana, null, 1652, 626, 150));
        controls.add(new Control("interact", R.string.touch_interact, null, 1974, 1000, 150));
        // The skill keys F1-F4, which the idle mode taps for a skill in that slot (CombatController).
        for (int f = 1; f <= 4; f++) controls.add(new Control("F" + f, 0, null, 1760 + 140 * f, 500, 120));
        controls.add(new Control("menu_pause", R.string.helper_pin_pause, "pause", 2297, 84, 120));
        controls.add(new Control("menu_portal", R.string.helper_pin_portal, "portal", 2162, 84, 120));
        controls.add(new Control("menu_esc", R.string.helper_pin_esc, "esc", 2030, 86, 120));
        controls.add(new Control("menu_inv", R.string.helper_pin_inv, "inv", 1898, 84, 120));
        controls.add(new Control("menu_map", R.string.helper_pin_map, "map", 1766, 84, 120));
        controls.add(new Control("menu_recipes", R.string.helper_pin_recipes, "recipes", 1634, 84, 120));
        controls.add(new Control("menu_char", R.string.helper_pin_char, "char", 1502, 84, 120));
        controls.add(new Control("menu_skills", R.string.helper_pin_skills, "skills", 1370, 84, 120));
        controls.add(new Control("menu_quests", R.string.helper_pin_quests, "quests", 1238, 84, 120));
        controls.add(new Control("menu_names", R.string.helper_pin_names, "names", 1106, 84, 120));
        controls.add(new Control("menu_run", R.string.helper_pin_run, "run", 974, 84, 120));
        controls.add(new Control("menu_keys", R.string.helper_pin_keys, "keys", 842, 84, 120));
        controls.add(new Control("menu_drawer", R.string.helper_pin_drawer, "drawer", 710, 84, 120));
        controls.add(toggle);
        controls.add(hidden);
        for (Control c : controls) {
            String[] at = places.getString("knopf." + c.name, "").split(",");
            if (at.length != 3) continue;
            try {
                c.x = Integer.parseInt(at[0]);
                c.y = Integer.parseInt(at[1]);
                c.size = Integer.parseInt(at[2]);
            } catch (NumberFormatException e) {
                DebugLog.log("touch controls: place of " + c.name + " unreadable: " + e);
            }
        }
        line.setStyle(Paint.Style.STROKE);
        line.setColor(0xFFC7B377);
        text.setColor(0xFFE8DCC0);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /** "Knöpfe verschieben": starts the edit mode, or ends it and keeps the places. */
    void setEditing(boolean on) {
        if (editing && !on) {
            SharedPreferences.Editor e = places.edit();
            for (Control c : controls) e.putString("knopf." + c.name, c.x + "," + c.y + "," + c.size);
            e.apply();
        }
        releaseAll();
        editing = on;
        selected = null;
        view.invalidate();
    }

    boolean isEditing() {
        return editing;
    }

    private float sx() { return view.getWidth() / (float) REF_W; }
    private float sy() { return view.getHeight() / (float) REF_H; }
    private float scale() { return Math.min(sx(), sy()); }
    private float viewX(Control c) { return c.x * sx(); }
    private float viewY(Control c) { return c.y * sy(); }
    private float radius(Control c) { return c.size * scale() / 2f; }

    /** A menu entry stands out while it is pinned ("menuPinned") or the bar is open ("menuOpen"). */
    private boolean isShown(Control c, Set<?> pinned, boolean open) {
        return editing || c.pin == null || open || pinned.contains(c.pin);
    }

    private Control controlAt(float x, float y) {
        if (editing) {
            for (Control c : new Control[] {smaller, bigger, done}) {
                if (Math.hypot(x - viewX(c), y - viewY(c)) <= radius(c)) return c;
            }
        }
        Set<?> pinned = LaunchSettings.getMenuPinned(context);
        boolean open = LaunchSettings.isMenuOpen(context);
        for (Control c : controls) {
            if (c == hidden && editing || !isShown(c, pinned, open)) continue;
            float r = radius(c) * (c == joystick ? 1.3f : 1f);
            if (Math.abs(x - viewX(c)) <= r && Math.abs(y - viewY(c)) <= r) return c;
        }
        return null;
    }

    /** The touches on the controls; false for a touch that goes on to the game. */
    boolean onTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int i = event.getActionIndex();
            Control c = controlAt(event.getX(i), event.getY(i));
            if (c == null) return editing || !held.isEmpty();
            press(c, event.getX(i), event.getY(i));
            // After the press: "Fertig" ends the edit mode, which lets go of the held ones, yet its up stays here.
            held.put(event.getPointerId(i), c);
            return true;
        }
        if (held.isEmpty()) return editing;
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                Control c = held.get(event.getPointerId(i));
                if (c != null) move(c, event.getX(i), event.getY(i));
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            Control c = held.remove(event.getPointerId(event.getActionIndex()));
            if (c != null) release(c);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            releaseAll();
        }
        return true;
    }

    private void press(Control c, float x, float y) {
        c.pressed = true;
        view.invalidate();
        if (editing) {
            if (c == done) {
                setEditing(false);
            } else if (c == smaller || c == bigger) {
                if (selected != null) {
                    selected.size = Math.max(selected.defSize / 2,
                            Math.min(selected.defSize * 2, selected.size + (c == bigger ? 1 : -1) * selected.defSize / 10));
                }
            } else {
                selected = c;
                dragDx = viewX(c) - x;
                dragDy = viewY(c) - y;
            }
            return;
        }
        switch (c.name) {
            case "joystick": move(c, x, y); break;
            case "attack": pad.attack(true, isAttackRight()); break;
            case "heal": tapKey(pad.beltKey(1)); break;
            case "mana": tapKey(pad.beltKey(2)); break;
            case "interact": interact(); break;
            case "F1": case "F2": case "F3": case "F4": tapKey(KeyCode.valueOf("KEY_" + c.name)); break;
            case "menu_esc": case "hidden0": tapKey(KeyCode.KEY_ESC); break;
            case "menu_inv": tapKey(KeyCode.KEY_I); break;
            case "menu_map": tapKey(KeyCode.KEY_TAB); break;
            // The game's keys: character, skill tree, quests, item names (held), run or walk.
            case "menu_char": tapKey(KeyCode.KEY_C); break;
            case "menu_skills": tapKey(KeyCode.KEY_T); break;
            case "menu_quests": tapKey(KeyCode.KEY_Q); break;
            case "menu_names": tapKey(KeyCode.KEY_ALT_L); break;
            case "menu_run": tapKey(KeyCode.KEY_R); break;
            case "menu_keys": host.toggleKeyboard(); break;
            case "menu_drawer": host.openMenu(); break;
            case "menu_pause": host.setPaused(!host.isPaused()); break;
            case "menu_portal": pad.castPortal(); break;
            case "menu_recipes": host.openRecipes(); break;
            case "menu_toggle": LaunchSettings.setBool(context, "menuOpen", !LaunchSettings.isMenuOpen(context)); break;
            default: break;
        }
    }

    private void move(Control c, float x, float y) {
        if (editing) {
            if (c != selected) return;
            c.x = Math.round(Math.max(0, Math.min(view.getWidth(), x + dragDx)) / sx());
            c.y = Math.round(Math.max(0, Math.min(view.getHeight(), y + dragDy)) / sy());
            view.invalidate();
            return;
        }
        if (c != joystick) return;
        float dx = x - viewX(c), dy = y - viewY(c);
        float r = radius(c);
        double push = Math.hypot(dx, dy);
        if (push < r * 0.15f) return;
        // The pointer is held in the pushed direction from the hero (the middle of the game's screen): with
        // "Direkt gehen" close by, so the hero goes straight; else as far as the joystick is pushed.
        int cx = engine.rootDir.width / 2, cy = engine.rootDir.height / 2;
        double reach = LaunchSettings.isDirectWalk(context) ? 100 : Math.min(1.0, push / r) * (cy - 20);
        engine.moveCursor((int) Math.round(cx + dx / push * reach), (int) Math.round(cy + dy / push * reach));
        // The aim's blind spot lies behind the way the joystick walks.
        pad.walked((float) (dx / push), (float) (dy / push));
        if (!engine.pointer.isPressed(MouseInput.MouseButton.BUTTON_LEFT)) {
            // "Immer laufen": the game's run key (Ctrl) is held while the joystick walks.
            runPressed = LaunchSettings.isAlwaysRun(context);
            if (runPressed) engine.pressKey(KeyCode.KEY_CTRL_L);
            engine.pressButton(MouseInput.MouseButton.BUTTON_LEFT);
            walkPressed = true;
        }
    }

    private void release(Control c) {
        c.pressed = false;
        view.invalidate();
        if (editing) return;
        if (c == joystick) {
            // A touch too short to walk, or one while the attack holds the button, pressed nothing.
            if (walkPressed) engine.releaseButton(MouseInput.MouseButton.BUTTON_LEFT);
            if (runPressed) engine.releaseKey(KeyCode.KEY_CTRL_L);
            walkPressed = runPressed = false;
        } else if ("attack".equals(c.name)) {
            pad.attack(false, false);
        } else if (tappedKey != null) {
            engine.releaseKey(tappedKey);
            tappedKey = null;
        }
    }

    void releaseAll() {
        for (Control c : held.values()) release(c);
        held.clear();
    }

    private void tapKey(KeyCode key) {
        if (key == null) return;
        if (tappedKey != null) engine.releaseKey(tappedKey);
        tappedKey = key;
        engine.pressKey(key);
    }

    /** The attack side: the character's setting "attackRight.<class>.<name>"; left without one. */
    private boolean isAttackRight() {
        BlobHeader s = game.getGameState();
        String name = game.getCharName();
        return s != null && name != null && places.getBoolean("attackRight." + s.classId + "." + name, false);
    }

    /** A click on the item or object next to the hero (pixels of the game's picture, as the hero's px, py). */
    private void interact() {
        BlobHeader s = game.getGameState();
        if (s == null) return;
        BlobHeader.TableEntry best = null;
        double bestDistance = Double.MAX_VALUE;
        List<BlobHeader.TableEntry> near = new ArrayList<>(s.items);
        near.addAll(s.objects);
        for (BlobHeader.TableEntry e : near) {
            double d = Math.hypot(e.x - s.marginX, e.y - s.marginY);
            if (d < bestDistance) {
                bestDistance = d;
                best = e;
            }
        }
        if (best == null) return;
        pad.pointAt(best.x, best.y);
        engine.pressButton(MouseInput.MouseButton.BUTTON_LEFT);
        handler.postDelayed(() -> engine.releaseButton(MouseInput.MouseButton.BUTTON_LEFT), 80);
    }

    /** Plain shapes with a word each; pressed ones in another colour. The joystick shows while held or "Joystick zeigen". */
    void draw(Canvas canvas) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return;
        Set<?> pinned = LaunchSettings.getMenuPinned(context);
        boolean open = LaunchSettings.isMenuOpen(context);
        boolean stickShown = editing || joystick.pressed || LaunchSettings.isJoystickVisible(context);
        for (Control c : controls) {
            if (c == hidden || c == joystick && !stickShown || !isShown(c, pinned, open)) continue;
            drawControl(canvas, c, c == selected);
        }
        if (editing) {
            for (Control c : new Control[] {smaller, bigger, done}) drawControl(canvas, c, false);
        }
    }

    private void drawControl(Canvas canvas, Control c, boolean marked) {
        float x = viewX(c), y = viewY(c), r = radius(c);
        fill.setColor(c.pressed ? 0xC0A07830 : marked ? 0xA0306090 : 0x80302820);
        line.setStrokeWidth(Math.max(1f, r / 20f));
        canvas.drawCircle(x, y, r, fill);
        canvas.drawCircle(x, y, r, line);
        text.setTextSize(Math.max(8f, r / 2.6f));
        String word = c.word != 0 ? LocaleUtils.getString(context, c.word) : c.name;
        canvas.drawText(word, x, y + text.getTextSize() / 3f, text);
    }

    /**
     * The layout for the idle mode ({@code SaveState.ControlSettings}): the joystick and every button in view
     * pixels (x, y, width, height, pressed, shown), the attack side and skill, the aim and potion settings.
     */
    void describe(JSONObject out, BlobHeader state, HudRenderer hud) throws JSONException {
        Set<?> pinned = LaunchSettings.getMenuPinned(context);
        boolean open = LaunchSettings.isMenuOpen(context);
        JSONObject buttons = new JSONObject();
        for (Control c : controls) {
            if (c == joystick) continue;
            int d = Math.round(2 * radius(c));
            buttons.put(c.name, new JSONArray().put(Math.round(viewX(c))).put(Math.round(viewY(c))).put(d).put(d)
                    .put(c.pressed ? 1 : 0).put(isShown(c, pinned, open) ? 1 : 0));
        }
        boolean right = isAttackRight();
        int skill = state == null ? -1 : right ? state.rightSkill : state.leftSkill;
        String skillName = hud != null && skill >= 0 ? hud.getSkillName(skill) : null;
        int range = LaunchSettings.getAimRange(context);
        out.put("knoepfeSichtbar", !editing).put("bearbeiten", editing).put("joystickAktiv", joystick.pressed)
                // With "Tränke automatisch" on the app drinks by the belt keys, so the idle mode taps no potion.
                .put("traenke", LaunchSettings.getPotions(context) != 0 ? "tasten" : "knoepfe")
                .put("zielhilfe", LaunchSettings.isAimAssist(context)).put("zielweite", range)
                .put("zielkegel", LaunchSettings.getAimCone(context))
                .put("zielweiteNah", LaunchSettings.getAimRangeMelee(context)).put("zielweiteFern", range)
                .put("joystick", new JSONArray().put(Math.round(viewX(joystick))).put(Math.round(viewY(joystick)))
                        .put(Math.round(radius(joystick))))
                .put("angriff", new JSONObject().put("seite", right ? "rechts" : "links").put("fertigkeit", skill)
                        .put("name", skillName != null ? skillName : ""))
                .put("knoepfe", buttons);
    }
}
