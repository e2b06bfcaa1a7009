package app.input;

import android.view.KeyEvent;

import app.util.BitFlags;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The keys held and the Android keys that reach the X server. Presses and releases go to the
 * registered listeners, which record the holds.
 */
public class Keyboard {
    private final ContainerEngine engine;
    private final ArrayList<ResourceTracker.ReleaseListener> listeners = new ArrayList<>();
    /** keycode → keysym it was pressed with */
    private final HashMap<Byte, Integer> held = new HashMap<>();

    Keyboard(ContainerEngine engine) {
        this.engine = engine;
    }

    public void addReleaseListener(ResourceTracker.ReleaseListener listener) {
        listeners.add(listener);
    }

    public boolean isHeld(byte keycode, int keysym) {
        Integer heldSym = held.get(keycode);
        return heldSym != null && heldSym == keysym;
    }

    public void hold(byte keycode, int keysym, int pressedKeysym) {
        held.put(keycode, pressedKeysym != 0 ? pressedKeysym : keysym);
    }

    /** The modifier bits of an event's state for the keys held: Shift 1, Control 4, Mod1 (Alt) 8. */
    public BitFlags getHeldKeys() {
        BitFlags modifiers = new BitFlags();
        for (int keysym : held.values()) {
            if (keysym == 0xffe1 || keysym == 0xffe2) {
                modifiers.add(1);
            } else if (keysym == 0xffe3 || keysym == 0xffe4) {
                modifiers.add(4);
            } else if (keysym == 0xffe9 || keysym == 0xffea) {
                modifiers.add(8);
            }
        }
        return modifiers;
    }

    void press(byte keycode, int keysym) {
        for (ResourceTracker.ReleaseListener listener : new ArrayList<>(listeners)) {
            listener.onKeyPress(keycode, keysym);
        }
    }

    void release(byte keycode) {
        held.remove(keycode);
        for (ResourceTracker.ReleaseListener listener : new ArrayList<>(listeners)) {
            listener.onKeyRelease(keycode);
        }
    }

    /** An Android key the app knows goes to the X server as a press or release. */
    public boolean onKeyEvent(KeyEvent event) {
        KeyCode key = KeyCode.fromAndroid(event.getKeyCode());
        if (key == null) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            engine.pressKey(key);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            engine.releaseKey(key);
        }
        return true;
    }
}
