/*
 * Turns Android controller key events into small button codes. mapKeyCode maps a key code to a
 * number from 1 to 12, or to 0 when the key is not mapped. isPointerSource accepts only gamepad,
 * joystick or D-pad sources. resolveKey chains the two, and when flag bit 0x400 is set it also
 * drops every code except the arrows.
 */
package com.caltania.diablo2;

import android.view.InputDevice;
import android.view.KeyEvent;

abstract class InputKeyMapper {

    /**
     * Back shares code 6 with button B, and Menu shares code 11 with Start, so either key of a
     * pair acts as the same button. Any other key yields 0, which resolveKey passes on as "no
     * button".
     */
    static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return 1;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 2;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 3;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 4;
            case KeyEvent.KEYCODE_BUTTON_A: return 5;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B: return 6;
            case KeyEvent.KEYCODE_BUTTON_X: return 7;
            case KeyEvent.KEYCODE_BUTTON_Y: return 8;
            case KeyEvent.KEYCODE_BUTTON_L1: return 9;
            case KeyEvent.KEYCODE_BUTTON_R1: return 10;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_START: return 11;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 12;
            default: return 0;
        }
    }

    /**
     * Codes 1 to 4 are the four D-pad directions returned by mapKeyCode.
     */
    static boolean isArrowCode(int code) { return code >= 1 && code <= 4; }

    // Código del botón, o 0 si el origen no es un mando. Con el bit 0x400 de
    // flags solo pasan las flechas.
    static int resolveKey(int keyCode, int source, int flags) {
        if (!isPointerSource(source)) return 0;
        int code = mapKeyCode(keyCode);
        if ((flags & 0x400) != 0 && !isArrowCode(code)) return 0;
        return code;
    }

    // Origen de mando de juego: gamepad, joystick o D-pad.
    static boolean isPointerSource(int source) {
        // Each test compares the masked value with the whole constant, so a source matches only if
        // it carries every bit of that class.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }
}
