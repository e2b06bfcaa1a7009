/*
 * Static helpers that join byte arrays into one new array and find the first position of an int or
 * object in an array, returning -1 when it is absent.
 */
package app.util;

import java.util.Arrays;

public abstract class ArrayUtils {
    public static byte[] concat(byte[]... arrays) {
        // At least one array is required, since the first is read without a check; the result is
        // always a fresh array, even for a single input.
        byte[] combined = Arrays.copyOf(arrays[0], arrays[0].length);
        for (int i = 1; i < arrays.length; i++) {
            combined = Arrays.copyOf(combined, combined.length + arrays[i].length);
            // The array was just grown by this input's length, so the input goes at the tail:
            // joining {1,2} and {3} grows to length 3 and copies at 3-1=2.
            System.arraycopy(arrays[i], 0, combined, combined.length - arrays[i].length, arrays[i].length);
        }
        return combined;
    }

    public static boolean containsInt(int[] arr, int item) {
        return indexOfInt(arr, item) != -1;
    }

    public static int indexOfInt(int[] arr, int item) {
        if (arr == null) return -1;

        for (int i = 0; i < arr.length; i++)
            if (item == arr[i])
                return i;

        return -1;
    }

    public static <T> int indexOf(T[] arr, T item) {
        // A null item returns -1 even when the array holds nulls, since matching calls
        // item.equals.
        if (arr == null || item == null) return -1;

        for (int i = 0; i < arr.length; i++)
            if (item.equals(arr[i]))
                return i;

        return -1;
    }
}
