/*
 * Converts integers to and from values with 12 fraction bits, and multiplies or divides them
 * through long intermediates.
 */
package orig;

// Fixed-point 12-bit arithmetic helpers
public abstract class FixedMath {
    public static int fromFixed(int value) {
        return value >> 12;
    }

    public static int toFixed(int value) {
        return value << 12;
    }

    public static int multiply(int a, int b) {
        return (int)((long)a * (long)b >> 12);
    }

    /**
     * Example: divide(toFixed(3), toFixed(2)) gives 6144, which is 1.5.
     */
    public static int divide(int a, int b) {
        int shift = 12;
        int preShift = 24;

        long dividend = (long)a << preShift;
        return (int)(dividend / (long)b >> shift);
    }
}
