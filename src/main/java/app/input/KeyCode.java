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
    KEY_F13(191, 0xffca, 0);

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
