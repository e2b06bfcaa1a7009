package com.caltania.diablo2;

import app.archive.Widget;

import java.util.Arrays;

public abstract class CodeValidator {
    public enum ValidationResult { OK, EMPTY, BAD_CHARACTER, BAD_LENGTH }

    public static ValidationResult validate(char[] code) {
        if (code.length == 0) {
            return ValidationResult.EMPTY;
        }
        for (char c : code) {
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
            if (!ok) {
                return ValidationResult.BAD_CHARACTER;
            }
        }
        if (code.length != 16 && code.length != 26) {
            return ValidationResult.BAD_LENGTH;
        }
        return ValidationResult.OK;
    }

    /** ASCII bytes of the code followed by a newline. */
    public static byte[] toLineBytes(char[] code) {
        byte[] bytes = new byte[code.length + 1];
        for (int i = 0; i < code.length; i++) {
            bytes[i] = (byte) code[i];
        }
        bytes[code.length] = '\n';
        return bytes;
    }

    public static String maskCode(char[] code) {
        return "•••• (" + code.length + ")";
    }

    /** Drops spaces, dashes and tabs, upper-cases the rest and wipes the temporary buffer. */
    public static char[] normalize(char[] raw) {
        char[] trimmed = new char[raw.length];
        int index = 0;
        for (char c : raw) {
            if (c != ' ' && c != '-' && c != '\t') {
                trimmed[index++] = Character.toUpperCase(c);
            }
        }
        char[] out = Arrays.copyOf(trimmed, index);
        wipeChars(trimmed);
        return out;
    }

    public enum OrderResult { OK, SWAPPED, WARN }

    public static OrderResult compareOrder(Widget.KeyStatus k1, Widget.KeyStatus k2) {
        if (k1 == Widget.KeyStatus.CLASSIC && k2 == Widget.KeyStatus.LOD) {
            return OrderResult.OK;
        }
        if (k1 == Widget.KeyStatus.LOD && k2 == Widget.KeyStatus.CLASSIC) {
            return OrderResult.SWAPPED;
        }
        return OrderResult.WARN;
    }

    public static void wipeBytes(byte[] a) {
        if (a != null) {
            Arrays.fill(a, (byte) 0);
        }
    }

    public static void wipeChars(char[] a) {
        if (a != null) {
            Arrays.fill(a, '\u0000');
        }
    }

    public enum ErrorKind { NONE, CHARACTER, CHECKSUM, OTHER_PRODUCT, IS_CLASSIC, IS_LOD, EMPTY, LENGTH }

    public static ErrorKind classify(Widget.KeyStatus status, boolean lodRow) {
        switch (status) {
            case CLASSIC:      return lodRow ? ErrorKind.NONE : ErrorKind.IS_CLASSIC;
            case LOD:          return lodRow ? ErrorKind.IS_LOD : ErrorKind.NONE;
            case BAD_CHARACTER: return ErrorKind.CHARACTER;
            case BAD_CHECKSUM: return ErrorKind.CHECKSUM;
            case EMPTY:        return ErrorKind.EMPTY;
            case BAD_LENGTH:   return ErrorKind.LENGTH;
            default:           return ErrorKind.OTHER_PRODUCT;
        }
    }
}
