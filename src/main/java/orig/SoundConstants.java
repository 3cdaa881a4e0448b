package orig;

/**
 * sceneLabels holds the frame of each scene's name label, shown on the doors that lead there.
 * sceneCycle lists scenes 0 to 5 in the order the doors go round, cycleLengths scenes to a group.
 */
public abstract class SoundConstants
{
    public static final int[] sceneLabels;
    public static final int[] cycleLengths;
    public static final byte[] sceneCycle;

    static {
        sceneLabels = new int[] { 38, 37, 39, 40, 41, 42 };
        cycleLengths = new int[] { 3, 3 };
        sceneCycle = new byte[] { 2, 0, 1, 3, 4, 5 };
    }
}
