package app.events;

import com.caltania.xconnector.XOutputStream;

/**
 * A raw device event (which device, which key, pressed or not) for clients that select device
 * events. The request decoder offers no input extension, so no client selects them and they are
 * never written.
 */
public class KeyInputEvent extends InputEvent {
    public enum InputDevice { KEYBOARD, POINTER }

    public final InputDevice device;
    public final byte keycode;
    public final int state;

    public KeyInputEvent(InputDevice device, byte keycode, int state) {
        this.device = device;
        this.keycode = keycode;
        this.state = state;
    }

    @Override
    public void write(short sequence, XOutputStream out) {
        throw new UnsupportedOperationException("no input extension");
    }
}
