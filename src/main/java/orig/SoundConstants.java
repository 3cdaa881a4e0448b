package orig;

/**
 * keyCodes and codeOrder each hold six entries; codeOrder values run 0 to 5.
 */
public abstract class SoundConstants
{
    public static final int[] keyCodes;
    public static final int[] pairCounts;
    public static final byte[] codeOrder;

    static {
        keyCodes = new int[] { 38, 37, 39, 40, 41, 42 };
        pairCounts = new int[] { 3, 3 };
        codeOrder = new byte[] { 2, 0, 1, 3, 4, 5 };
    }
}
