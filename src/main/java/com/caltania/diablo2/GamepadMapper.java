/*
 * Static helpers that turn gamepad input into button indices, key codes, stick directions and menu
 * selections. Key bindings live in an int[2][16] table indexed by layer and button, where row 0 is
 * the plain layer and row 1 the layer with LT held. serialize writes only the entries that differ
 * from defaultKeyCode, and deserialize rebuilds the table by filling in those defaults and then
 * overlaying the stored pairs. StickTracker keeps the last stick direction between update calls.
 * The menu helpers place one button per Y_OFFSETS entry inside an 800x600 area centred on the
 * screen.
 */
package com.caltania.diablo2;

import app.archive.DebugLog;
import app.archive.KeyCodeTable;

public abstract class GamepadMapper {
    /** Indices into BUTTON_NAMES, not key codes. */
    public static final int[] BUTTON_ORDER = {0, 2, 1, 3, 5, 11, 4, 8, 9, 6};
    /**
     * Labels indexed by button number; serialize and deserialize use them as names, and indices 12
     * to 15 are the d-pad arrows that toDpadIndex picks out.
     */
    public static final String[] BUTTON_NAMES = {"A", "B", "X", "Y", "LB", "RB", "View", "Start",
            "L3", "R3", "LT", "RT", "←", "→", "↓", "↑"};

    /**
     * The length of this array sets how many menu buttons findTouchedButton scans and the upper
     * bound clampIndex uses.
     */
    public static final int[] Y_OFFSETS = {210, 260, 310};

    /**
     * Returns the key code for a button on the plain layer or, when lt is set, on the LT layer. X,
     * B, Y, RB and RT have different codes on the two layers, while A, LB, View, L3 and R3 share
     * one. Every other index, such as Start (7) or the arrows, returns -2.
     */
    public static int defaultKeyCode(int button, boolean lt) {
        switch (button) {
            case 0:
                return 22;
            case 2:
                return lt ? 15 : 10;
            case 1:
                return lt ? 16 : 11;
            case 3:
                return lt ? 17 : 12;
            case 4:
                return 9;
            case 5:
                return lt ? 5 : 13;
            case 6:
                return 7;
            case 8:
                return 21;
            case 9:
                return 20;
            case 11:
                return lt ? 4 : 14;
            default:
                return -2;
        }
    }

    /**
     * Only buttons listed in BUTTON_ORDER are written, plain layer first, as comma-separated
     * "label=code" pairs. For example, table[1][2] = 3, where the default is 15, gives "LT+X=3". A
     * table holding only defaults gives "".
     */
    public static String serialize(int[][] table) {
        StringBuilder sb = new StringBuilder();
        for (int lt = 0; lt < 2; lt++) {
            for (int button : BUTTON_ORDER) {
                if (table[lt][button] == defaultKeyCode(button, lt == 1)) {
                    continue; // ברירת המחדל לא נשמרת
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(buttonLabel(button, lt == 1)).append('=').append(table[lt][button]);
            }
        }
        return sb.toString();
    }

    public static int[][] deserialize(String spec) {
        // Filling every slot with its default first means a null spec, a skipped pair or an
        // unparsable value leaves the default in place.
        int[][] table = new int[2][16];
        for (int lt = 0; lt < 2; lt++) {
            for (int button = 0; button < 16; button++) {
                table[lt][button] = defaultKeyCode(button, lt == 1);
            }
        }
        if (spec == null) {
            return table;
        }
        for (String pair : spec.split(",")) {
            int equals = pair.indexOf('=');
            // A pair with no '=' (index -1) or an empty name (index 0) is skipped.
            if (equals <= 0) {
                continue;
            }
            String name = pair.substring(0, equals).trim();
            boolean lt = name.startsWith("LT+");
            if (lt) {
                name = name.substring(3);
            }
            int button = -1;
            // Only names reachable through BUTTON_ORDER are accepted, so "Start" or "LT" is
            // ignored.
            for (int candidate : BUTTON_ORDER) {
                if (BUTTON_NAMES[candidate].equals(name)) {
                    button = candidate;
                }
            }
            if (button < 0) {
                continue;
            }
            try {
                // The slot's current value is passed as the fallback to findKnownOrDefault.
                table[lt ? 1 : 0][button] =
                        KeyCodeTable.findKnownOrDefault(
                                Integer.parseInt(pair.substring(equals + 1).trim()),
                                table[lt ? 1 : 0][button]);
            } catch (NumberFormatException ignored) {
                // ערך לא תקין — זוכרים את ברירת המחדל שכבר מולאה
            }
        }
        return table;
    }

    public static String buttonLabel(int button, boolean withLt) {
        return (withLt ? "LT+" : "") + BUTTON_NAMES[button];
    }

    /**
     * Up wins over right, and right wins over down. Down gives 2, or 3 if the last direction was
     * also down. With none of the three set, the result is 2 unless left is held, there is no
     * right anchor, and the last direction was down but not left; for example, left=true with
     * lastWasDown=true gives 3.
     */
    public static int resolveDirection(
            boolean up, boolean right, boolean down, boolean left, boolean anchorRight,
            boolean lastWasUp, boolean lastWasLeft, boolean lastWasDown) {
        if (up) {
            return 0;
        }
        if (right) {
            return 1;
        }
        if (down) {
            return !lastWasDown ? 2 : 3;
        }
        if (lastWasUp) {
            return 2;
        }
        if (left && !anchorRight && !lastWasLeft && lastWasDown) {
            return 3;
        }
        return 2;
    }

    /**
     * Only Start (7) and View (6) have game codes, which matches hasGameCode; any other button
     * gives -2.
     */
    public static int toGameCode(int button) {
        if (button == 7) {
            return 18;
        }
        if (button == 6) {
            return 7;
        }
        return -2;
    }

    public static boolean hasGameCode(int button) {
        return button == 7 || button == 6;
    }

    /**
     * hatY 0 maps to 1, 2 maps to 2, and every other value maps to 0.
     */
    public static int toDirection(int hatY) {
        if (hatY == 0) {
            return 1;
        }
        if (hatY == 2) {
            return 2;
        }
        return 0;
    }

    /** >=0 אינדקס כיוונית (0..3); -1 אינו כיוונית D-pad. */
    public static int toDpadIndex(int button) {
        return (button >= 12 && button <= 15) ? button - 12 : -1;
    }

    /** Maps an Android key code to a button index; -1 if unknown or the event has flag 0x400 set. */
    public static int keyCodeToButton(int rawKey, int modifiers) {
        // The flag is checked before the key, so a flagged event gives -1 whatever the key. Both
        // key 4 and key 109 map to View (6).
        if ((modifiers & 0x400) != 0) {
            return -1;
        }
        if (rawKey == 4) {
            return 6;
        }
        if (rawKey == 96) {
            return 0;
        }
        if (rawKey == 97) {
            return 1;
        }
        if (rawKey == 99) {
            return 2;
        }
        if (rawKey == 100) {
            return 3;
        }
        if (rawKey == 19) {
            return 15;
        }
        if (rawKey == 20) {
            return 14;
        }
        if (rawKey == 21) {
            return 12;
        }
        if (rawKey == 22) {
            return 13;
        }
        if (rawKey == 102) {
            return 4;
        }
        if (rawKey == 103) {
            return 5;
        }
        if (rawKey == 104) {
            return 10;
        }
        if (rawKey == 105) {
            return 11;
        }
        if (rawKey == 106) {
            return 8;
        }
        if (rawKey == 107) {
            return 9;
        }
        if (rawKey == 108) {
            return 7;
        }
        if (rawKey == 109) {
            return 6;
        }
        return -1;
    }

    public static boolean isFullyPressed(float value) {
        return value >= 0.95f;
    }

    /**
     * Converts a 1200-unit span to 1000 units and then applies the percentage; for example, 1200
     * map units at 50% gives 500.
     */
    public static float toScreenUnits(int mapUnits, int percent) {
        return (mapUnits * 1000f / 1200f) * percent / 100f;
    }

    public static boolean isAxisActive(int button, boolean esc, boolean shift, boolean ctrl, boolean alt) {
        // Ctrl or alt vetoes the check. Button 4 is then always active, and button 22 is active
        // only with both esc and shift.
        if (ctrl || alt) {
            return false;
        }
        if (button == 4) {
            return true;
        }
        return button == 22 && esc && shift;
    }

    public static int toAltCode(int button) {
        if (button == 7) {
            return 19;
        }
        return -2;
    }

    public static boolean isR3Combo(int button, boolean held) {
        return button == 9 && held;
    }

    public static boolean hasChanged(int current, int previous, boolean suppressed) {
        return current != previous && !suppressed;
    }

    /** Eight-way sector (0..7) of the stick direction, or -1 inside the deadzone. */
    public static int toOctant(float x, float y, int deadzonePercent) {
        double dx = x;
        // The deadzone radius never drops below 0.2, so a setting of 10% still rejects any
        // magnitude up to 0.2.
        if (Math.hypot(dx, y) <= Math.max(0.2F, deadzonePercent / 100.0F)) {
            return -1;
        }
        // atan2(x, -y) measures the angle clockwise from straight up, with negative y pointing up.
        // Adding 22.5 centres each 45-degree sector on its direction, and % 8 folds 337.5..360
        // back to 0. For example, (0, -1) gives 0 and (1, 0) gives 90°, then 112.5/45, so sector
        // 2.
        double degrees = Math.toDegrees(Math.atan2(dx, -y));
        return (int) (((degrees < 0.0 ? degrees + 360.0 : degrees) + 22.5) / 45.0) % 8;
    }

    public static boolean isWithinRadius(double distance, int size) {
        return distance <= size * 0.55F;
    }

    /** Tracks the last stick direction outside the deadzone. */
    public static final class StickTracker {
        public boolean active;
        public float lastX = 1f;
        public float lastY = 0f;
        public boolean hasLast;

        /**
         * Returns true when the caller should react: on crossing the deadzone in either direction,
         * or when the direction turns by 8 degrees or more. Between the deadzone and the 0.25
         * floor, it reports only the entry and records no direction.
         */
        public boolean update(float x, float y, int deadzonePercent) {
            float magnitude = (float) Math.hypot(x, y);
            boolean wasActive = active;
            active = magnitude > deadzonePercent / 100f;
            if (!active) {
                hasLast = false;
                return wasActive;
            }
            if (magnitude < Math.max(0.25f, deadzonePercent / 100f)) {
                return !wasActive;
            }
            float dx = x / magnitude;
            float dy = y / magnitude;
            // direction changed by less than 8 degrees
            if (hasLast && lastX * dx + lastY * dy >= Math.cos(Math.toRadians(8))) {
                return !wasActive;
            }
            lastX = dx;
            lastY = dy;
            hasLast = true;
            return true;
        }

        /**
         * lastX and lastY are kept, but because hasLast is false the next update stores a fresh
         * direction.
         */
        public void reset() {
            active = false;
            hasLast = false;
        }
    }

    /**
     * Caps the vector length at 1 and keeps its direction; for example, (1, 1) has magnitude
     * 1.414, so it is scaled by 0.707. Lengths below 1 pass through unchanged, and anything inside
     * the deadzone becomes zero.
     */
    public static float[] normalizeStick(float rawX, float rawY, int deadzonePercent) {
        float magnitude = (float) Math.hypot(rawX, rawY);
        if (magnitude <= deadzonePercent / 100f) {
            return new float[]{0f, 0f};
        }
        float scale = Math.min(1f, magnitude) / magnitude;
        return new float[]{rawX * scale, rawY * scale};
    }

    public static float[] scalePoint(int x, int y, float scale, float deltaX, float deltaY) {
        return new float[]{x * scale + deltaX, y * scale + deltaY};
    }

    public static int findTouchedButton(float x, float y, int screenWidth, int screenHeight) {
        for (int i = 0; i < Y_OFFSETS.length; i++) {
            float[] center = getButtonPosition(i, screenWidth, screenHeight);
            // Each hit box reaches 245 units on each side horizontally and 22 vertically around
            // the centre; the first match wins.
            if (Math.abs(x - center[0]) <= 220f + 25f && Math.abs(y - center[1]) <= 20f + 2f) {
                return i;
            }
        }
        return -1;
    }

    public static float[] getButtonPosition(int index, int screenWidth, int screenHeight) {
        // On a 1000x800 screen, index 0 is centred at (500, 100 + 210 = 310).
        return new float[]{(screenWidth - 800) / 2f + 400f, (screenHeight - 600) / 2f + Y_OFFSETS[index]};
    }

    public static boolean isPressed(boolean button, float value) {
        // Digital buttons need more than 0.3, and analog values need at least 0.5.
        return button ? value > 0.3f : value >= 0.5f;
    }

    public static int clampIndex(int current, int delta) {
        // With nothing selected, a positive delta picks the first entry and any other delta picks
        // index 2. Otherwise the result is clamped to 0..Y_OFFSETS.length-1.
        if (current < 0) {
            return delta > 0 ? 0 : 2;
        }
        return Math.max(0, Math.min(Y_OFFSETS.length - 1, current + delta));
    }

    public static boolean isExclusiveHold(boolean another1, boolean another2, boolean another3) {
        return another1 && !another2 && !another3;
    }

    public static boolean isExclusivePress(boolean junk, boolean pressed, boolean another) {
        return pressed && !junk && !another;
    }

    public static boolean isSoloPress(
            boolean up, boolean down, boolean left, boolean right, boolean start, int axisDirection) {
        return up && !down && !left && !right && !start && axisDirection != 1;
    }

    public static boolean isSoleButton(boolean y, boolean a, boolean b, boolean start, boolean ltR3) {
        return y && !a && !b && !start && !ltR3;
    }

    public static int remapCode(int button, boolean sell, int altCode) {
        // Only X (2), in sell mode with altCode 0, becomes 4.
        if (button == 2 && sell && altCode == 0) {
            return 4;
        }
        return button;
    }

    public static boolean isPairedDpad(int button) {
        return button == 1 || button == 2;
    }

    public static int applyShopAction(
            String tag, int button, boolean sell, int altCode, int tabCode, int rowCode,
            boolean tabPossible) {
        // A remapped press returns 4 only when a tab is possible and both codes are non-negative;
        // otherwise it returns 0. Unmapped presses return the button unchanged, and the buy case
        // only logs.
        int action = remapCode(button, sell, altCode);
        if (action != button) {
            if (tabPossible && tabCode >= 0 && rowCode >= 0) {
                DebugLog.log("pad " + tag + ": sell cell " + tabCode + "," + rowCode + " (mod)");
                return 4;
            }
            DebugLog.log("pad " + tag + ": sell not possible (no sell by packet)");
            return 0;
        }
        if (button != 1 && sell && altCode < 0) {
            DebugLog.log("pad " + tag + ": right click in a shop (buy)");
        }
        return button;
    }

    public static boolean shouldTrigger(
            boolean anotherPressed,
            boolean repeat,
            long elapsedSinceStart,
            boolean blockedB,
            boolean currentTabPossible,
            boolean expertsEnabled,
            boolean rTrigEnabled,
            boolean goodListEnabled) {
        // Always false when rTrigEnabled or goodListEnabled is set. Otherwise it is false only
        // when another button is pressed on a repeat at elapsed 0 and blockedB, currentTabPossible
        // and expertsEnabled are all false.
        return !rTrigEnabled
                && !goodListEnabled
                && (!anotherPressed || !repeat || elapsedSinceStart != 0
                || blockedB || currentTabPossible || expertsEnabled);
    }

    /** Quadratic response above the deadzone, boosted after 400 ms of holding. */
    public static float applyDeadzoneCurve(
            float magnitude, int deadzonePercent, float gain, long dropsValue, boolean lt) {
        float d = deadzonePercent / 100f;
        if (magnitude <= d) {
            return 0f;
        }
        // For example, with deadzone 20 and magnitude 0.6, linear is 0.4/0.8 = 0.5, so curved is
        // 0.25 times gain. At a dropsValue of 700 the boost factor is 1.25, and it caps at 1.5
        // from 1000 onward. With lt set, the result is then quartered.
        float linear = Math.min(1f, (magnitude - d) / (1f - d));
        float curved = gain * linear * linear;
        if (dropsValue > 400) {
            curved *= 1f + 0.5f * Math.min(1f, (dropsValue - 400) / 600f);
        }
        return lt ? curved * 0.25f : curved;
    }

    /** Eight-byte packet with the value stored little-endian at offset 4. */
    public static byte[] buildPacket(int kind, int index, int value) {
        // Bytes 0 and 3 are zero, and kind and index keep only their low eight bits; for example,
        // value 0x01020304 fills bytes 4 to 7 with 04 03 02 01.
        return new byte[]{0, (byte) kind, (byte) index, 0, (byte) value,
                (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
