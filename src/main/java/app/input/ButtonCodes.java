package app.input;

/**
 * The Windows mouse-input flags (MOUSEEVENTF_*) for a button press or release, as the input
 * router sends them while the guest holds the input.
 */
public final class ButtonCodes {
    private ButtonCodes() {
    }

    public static int fromButton(MouseInput.MouseButton button, boolean pressed) {
        switch (button) {
            case BUTTON_LEFT:
                return pressed ? 0x0002 : 0x0004;
            case BUTTON_RIGHT:
                return pressed ? 0x0008 : 0x0010;
            case BUTTON_MIDDLE:
                return pressed ? 0x0020 : 0x0040;
            default:
                // The wheel: the amount goes with the code.
                return 0x0800;
        }
    }
}
