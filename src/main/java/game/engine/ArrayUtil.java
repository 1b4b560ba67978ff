package game.engine;

import java.util.Arrays;

/**
 * Static helpers that copy, grow and append int and String arrays.
 */
public class ArrayUtil {

    /** A copy of a that is extra elements longer. */
    public static int[] growInts(int[] a, int extra) {
        return Arrays.copyOf(a, a.length + extra);
    }

    public static int[] grow(int[] a, int extra) {
        return growInts(a, extra);
    }

    /** A copy of a that is extra elements longer (new elements null). */
    public static String[] growStrings(String[] a, int extra) {
        return Arrays.copyOf(a, a.length + extra);
    }

    /** A copy of a with exactly length elements (cut, or padded with 0). */
    public static int[] copyOf(int[] a, int length) {
        return Arrays.copyOf(a, length);
    }

    public static int[] truncate(int[] a, int length) {
        return copyOf(a, length);
    }

    public static int[] copy(int[] a) {
        return a.clone();
    }

    /** A new array of exactly aLen + bLen elements: a[0..aLen) then b[0..bLen). */
    public static int[] appendAll(int[] a, int aLen, int[] b, int bLen) {
        int[] out = copyOf(a, aLen + bLen);
        System.arraycopy(b, 0, out, aLen, bLen);
        return out;
    }

    /** Stores v at a[len], growing the array (doubled, at least by 16) when it is full; returns the array. */
    public static int[] append(int[] a, int len, int v) {
        if (len >= a.length) {
            a = growInts(a, Math.max(16, Math.max(a.length, len + 1 - a.length)));
        }
        a[len] = v;
        return a;
    }
}
