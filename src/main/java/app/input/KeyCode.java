package app.input;

import android.view.KeyEvent;

/**
 * The keys the app sends: X keycode (evdev + 8), the keysym the guest reads, and the Android key
 * that stands for it (0 for none).
 */
public enum KeyCode {
    KEY_ESC(9, 0xff1b, KeyEvent.KEYCODE_ESCAPE),
    KEY_1(10, 0x31, KeyEvent.KEYCODE_1),
    KEY_2(11, 0x32, KeyEvent.KEYCODE_2),
    KEY_3(12, 0x33, KeyEvent.KEYCODE_3),
    KEY_4(13, 0x34, KeyEvent.KEYCODE_4),
    KEY_TAB(23, 0xff09, KeyEvent.KEYCODE_TAB),
    KEY_W(25, 0x77, KeyEvent.KEYCODE_W),
    KEY_T(28, 0x74, KeyEvent.KEYCODE_T),
    KEY_Y(29, 0x79, KeyEvent.KEYCODE_Y),
    KEY_I(31, 0x69, KeyEvent.KEYCODE_I),
    KEY_O(32, 0x6f, KeyEvent.KEYCODE_O),
    KEY_ENTER(36, 0xff0d, KeyEvent.KEYCODE_ENTER),
    KEY_S(39, 0x73, KeyEvent.KEYCODE_S),
    KEY_SHIFT_L(50, 0xffe1, KeyEvent.KEYCODE_SHIFT_LEFT),
    KEY_ALT_L(64, 0xffe9, KeyEvent.KEYCODE_ALT_LEFT),
    KEY_F1(67, 0xffbe, KeyEvent.KEYCODE_F1),
    KEY_F2(68, 0xffbf, KeyEvent.KEYCODE_F2),
    KEY_F3(69, 0xffc0, KeyEvent.KEYCODE_F3),
    KEY_F4(70, 0xffc1, KeyEvent.KEYCODE_F4),
    KEY_F5(71, 0xffc2, KeyEvent.KEYCODE_F5),
    KEY_F6(72, 0xffc3, KeyEvent.KEYCODE_F6),
    KEY_F7(73, 0xffc4, KeyEvent.KEYCODE_F7),
    KEY_F8(74, 0xffc5, KeyEvent.KEYCODE_F8),
    KEY_F13(191, 0xffca, 0),
    // Typed text and the other keys of a keyboard or the on-screen keyboard.
    KEY_5(14, 0x35, KeyEvent.KEYCODE_5),
    KEY_6(15, 0x36, KeyEvent.KEYCODE_6),
    KEY_7(16, 0x37, KeyEvent.KEYCODE_7),
    KEY_8(17, 0x38, KeyEvent.KEYCODE_8),
    KEY_9(18, 0x39, KeyEvent.KEYCODE_9),
    KEY_0(19, 0x30, KeyEvent.KEYCODE_0),
    KEY_Q(24, 0x71, KeyEvent.KEYCODE_Q),
    KEY_E(26, 0x65, KeyEvent.KEYCODE_E),
    KEY_R(27, 0x72, KeyEvent.KEYCODE_R),
    KEY_U(30, 0x75, KeyEvent.KEYCODE_U),
    KEY_P(33, 0x70, KeyEvent.KEYCODE_P),
    KEY_A(38, 0x61, KeyEvent.KEYCODE_A),
    KEY_D(40, 0x64, KeyEvent.KEYCODE_D),
    KEY_F(41, 0x66, KeyEvent.KEYCODE_F),
    KEY_G(42, 0x67, KeyEvent.KEYCODE_G),
    KEY_H(43, 0x68, KeyEvent.KEYCODE_H),
    KEY_J(44, 0x6a, KeyEvent.KEYCODE_J),
    KEY_K(45, 0x6b, KeyEvent.KEYCODE_K),
    KEY_L(46, 0x6c, KeyEvent.KEYCODE_L),
    KEY_Z(52, 0x7a, KeyEvent.KEYCODE_Z),
    KEY_X(53, 0x78, KeyEvent.KEYCODE_X),
    KEY_C(54, 0x63, KeyEvent.KEYCODE_C),
    KEY_V(55, 0x76, KeyEvent.KEYCODE_V),
    KEY_B(56, 0x62, KeyEvent.KEYCODE_B),
    KEY_N(57, 0x6e, KeyEvent.KEYCODE_N),
    KEY_M(58, 0x6d, KeyEvent.KEYCODE_M),
    KEY_MINUS(20, 0x2d, KeyEvent.KEYCODE_MINUS),
    KEY_BACKSPACE(22, 0xff08, KeyEvent.KEYCODE_DEL),
    KEY_CTRL_L(37, 0xffe3, KeyEvent.KEYCODE_CTRL_LEFT),
    KEY_COMMA(59, 0x2c, KeyEvent.KEYCODE_COMMA),
    KEY_PERIOD(60, 0x2e, KeyEvent.KEYCODE_PERIOD),
    KEY_SPACE(65, 0x20, KeyEvent.KEYCODE_SPACE),
    KEY_UP(111, 0xff52, KeyEvent.KEYCODE_DPAD_UP),
    KEY_LEFT(113, 0xff51, KeyEvent.KEYCODE_DPAD_LEFT),
    KEY_RIGHT(114, 0xff53, KeyEvent.KEYCODE_DPAD_RIGHT),
    KEY_DOWN(116, 0xff54, KeyEvent.KEYCODE_DPAD_DOWN);

    public final byte code;
    public final int keysym;
    public final int androidKeyCode;

    KeyCode(int code, int keysym, int androidKeyCode) {
        this.code = (byte) code;
        this.keysym = keysym;
        this.androidKeyCode = androidKeyCode;
    }

    /** The key for an Android key code, or null. */
    public static KeyCode fromAndroid(int androidKeyCode) {
        for (KeyCode key : values()) {
            if (key.androidKeyCode != 0 && key.androidKeyCode == androidKeyCode) {
                return key;
            }
        }
        return null;
    }

    /** The key for an X keycode, or null. */
    public static KeyCode fromCode(int code) {
        for (KeyCode key : values()) {
            if ((key.code & 0xFF) == code) {
                return key;
            }
        }
        return null;
    }
}
