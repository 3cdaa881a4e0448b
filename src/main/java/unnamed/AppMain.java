/*
 * Keeps the single live instance in a static field so static code can reach it. getText runs every
 * text lookup through that instance, so the constructor must have run before any call.
 */
package unnamed;

public final class AppMain extends GameBase implements RegionDrawer {

    public static Engine engine = null;

    public static GameBase instance;

    public static int mode = 19;

    static {
        char[] letters = {'R', 'e', 'x'};
        char[] charsArray = { 'P', 'l', 'a', 'y', 'e', 'r' };
        int[] numbers = {
            8463, 8460, 8461, 8462, 2274, 7667, 8477, 2733, 2646, 6333,
            3328, 3426, 3386, 9274, 2273, 6330, 6331, 9999, 4743, 8742,
            6666, 3000, 9376, 8888, 2727, 2433, 6736, 9333, 7462, 7862,
            8398, 8946, 3442
        };
    }

    public AppMain() {
        instance = this;
        // This raises the priority of the thread that builds the object, which is the caller's own
        // thread rather than a new one.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * instance must be set by the constructor first.
     */
    public static char[] getText(int i) {
        return instance.lookupEntry(i, instance.strings, 0);
    }
}
