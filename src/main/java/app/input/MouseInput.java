package app.input;

import app.util.BitFlags;

import java.util.ArrayList;

/**
 * The pointer: its root position and the buttons held. Moves go to the pointer listeners; button
 * changes are announced by the dispatcher.
 */
public class MouseInput {
    /** X11 buttons 1-5; the bit mask is the button's bit in an event's state (Button1Mask 256 …). */
    public enum MouseButton {
        BUTTON_LEFT(1),
        BUTTON_MIDDLE(2),
        BUTTON_RIGHT(3),
        BUTTON_SCROLL_UP(4),
        BUTTON_SCROLL_DOWN(5);

        private final int number;

        MouseButton(int number) {
            this.number = number;
        }

        public byte getButtonNumber() {
            return (byte) number;
        }

        public int getBitMask() {
            return 1 << (7 + number);
        }
    }

    public interface MouseListener {
        void onButtonPress(MouseButton button);

        void onButtonRelease(MouseButton button);
    }

    public interface PointerListener {
        void onPointerMove(short x, short y);
    }

    private final ArrayList<PointerListener> pointerListeners = new ArrayList<>();
    private final BitFlags pressed = new BitFlags();
    private short x;
    private short y;

    public void addPointerListener(PointerListener listener) {
        pointerListeners.add(listener);
    }

    /** A copy, so a caller's changes do not reach the pointer. */
    public BitFlags pressedButtons() {
        return new BitFlags(pressed.getBits());
    }

    public short rootX() {
        return x;
    }

    public short rootY() {
        return y;
    }

    public short eventX() {
        return x;
    }

    public short eventY() {
        return y;
    }

    /** Moves the pointer, kept on the screen; listeners hear only of a real move. */
    void moveTo(int newX, int newY, int maxX, int maxY) {
        short toX = (short) Math.max(0, Math.min(maxX, newX));
        short toY = (short) Math.max(0, Math.min(maxY, newY));
        if (toX == x && toY == y) {
            return;
        }
        x = toX;
        y = toY;
        for (PointerListener listener : new ArrayList<>(pointerListeners)) {
            listener.onPointerMove(x, y);
        }
    }

    void setPressed(MouseButton button, boolean down) {
        pressed.set(button.getBitMask(), down);
    }

    public boolean isPressed(MouseButton button) {
        return pressed.contains(button.getBitMask());
    }
}
