package app.input;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Takes the touches on the render view to the X server as the pointer: a finger moves the
 * pointer to the screen position under it and holds the left button while it is down. Keys are
 * left to the keyboard.
 */
public class InputRouter {
    private final HostProvider host;
    private volatile boolean started;
    private int emitted;
    private int lastCode;

    public InputRouter(HostProvider host) {
        this.host = host;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
        ContainerEngine engine = host.getEngine();
        if (engine != null) {
            engine.releaseButton(MouseInput.MouseButton.BUTTON_LEFT);
        }
    }

    public boolean onMotionEvent(MotionEvent event) {
        if (!started) {
            return false;
        }
        ContainerEngine engine = host.getEngine();
        int[] at = host.getRenderView().toScreen(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                engine.moveCursor(at[0], at[1]);
                engine.pressButton(MouseInput.MouseButton.BUTTON_LEFT);
                return true;
            case MotionEvent.ACTION_MOVE:
                engine.moveCursor(at[0], at[1]);
                return true;
            case MotionEvent.ACTION_UP:
                engine.moveCursor(at[0], at[1]);
                engine.releaseButton(MouseInput.MouseButton.BUTTON_LEFT);
                return true;
            case MotionEvent.ACTION_CANCEL:
                engine.releaseButton(MouseInput.MouseButton.BUTTON_LEFT);
                return true;
            default:
                return false;
        }
    }

    /** Keys go to the X keyboard (the caller hands them on when this returns false). */
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * Input while a client holds the pointer grab, as Windows mouse flags (ButtonCodes) with a
     * relative move and wheel amount. The code names no transport to the guest for it, so it is
     * only counted.
     */
    public void emit(int code, int dx, int dy, int wheel) {
        emitted++;
        lastCode = code;
    }
}
