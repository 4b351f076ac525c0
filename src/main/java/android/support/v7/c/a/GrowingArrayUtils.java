/*
 * Stores an element at a given position in an int or object array that is filled up to
 * currentSize, and returns the array to use from then on; that is a new array whenever the old one
 * was full.
 */
package android.support.v7.c.a;

import java.lang.reflect.Array;

/**
 * Appends to arrays that are filled up to a given size, growing them when they are full.
 */
final class GrowingArrayUtils {
    /**
     * Puts element at index currentSize; a full array is copied into one twice as large (at least
     * eight entries) first.
     */
    public static int[] append(int[] array, int currentSize, int element) {
        // With currentSize 20 and length 20 the new length is 40; an empty array of length 0 grows
        // to 8.
        if (currentSize + 1 > array.length) {
            int[] grown = new int[Math.max(8, currentSize * 2)];
            System.arraycopy(array, 0, grown, 0, currentSize);
            array = grown;
        }
        array[currentSize] = element;
        return array;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] append(T[] array, int currentSize, T element) {
        if (currentSize + 1 > array.length) {
            T[] grown = (T[]) Array.newInstance(array.getClass().getComponentType(), Math.max(8, currentSize * 2));
            System.arraycopy(array, 0, grown, 0, currentSize);
            array = grown;
        }
        array[currentSize] = element;
        return array;
    }
}
