package orig;

import java.util.Collections;

import emulator.Emulator;

/**
 * Drives the game's MIDlet (orig.App) in the emulator from its start, for the game's tests.
 */
final class GameDriver {

    private GameDriver() {
    }

    /** Starts the suite with the game as its first MIDlet. */
    static Emulator start() throws Exception {
        return Emulator.startWithAttributes(Collections.singletonMap("MIDlet-1", "Dog, , orig.App"));
    }

    /**
     * From the MIDlet's start as in StartTest: the sound question (left soft key), the title
     * ('5'), the room shown on the given screen (5 for a new game, 27 for a saved one), whose left
     * soft key goes into the world view, and its messages closed.
     */
    static void intoWorld(Emulator emulator, Class<?> game, int room) throws Exception {
        atSoundQuestion(emulator, game);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no title", 5000, () -> mode(emulator, game) == 9);
        emulator.press('5');
        Emulator.waitUntil("no room after the title", 20000, () -> screen(emulator, game) == room);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no world view", 10000, () -> screen(emulator, game) == 9);
        closeMessages(emulator);
    }

    static void atSoundQuestion(Emulator emulator, Class<?> game) throws Exception {
        Emulator.waitUntil("no sound question", 20000, () -> mode(emulator, game) == 5 && menu(emulator, game) == 1);
    }

    static void closeMessages(Emulator emulator) throws Exception {
        Class<?> world = emulator.type("orig.GameScene");
        Thread.sleep(1000);
        for (int i = 0; i < 10 && ((Boolean) emulator.get(world, "messageVisible")).booleanValue(); i++) {
            emulator.press(Emulator.SOFT_LEFT);
        }
    }

    static int mode(Emulator emulator, Class<?> game) throws Exception {
        Object canvas = emulator.get(game, "instance");
        return canvas == null ? -1 : ((Integer) emulator.call(canvas, "currentState")).intValue();
    }

    static int menu(Emulator emulator, Class<?> game) throws Exception {
        return ((Integer) emulator.get(emulator.get(game, "instance"), "state3")).intValue();
    }

    static int screen(Emulator emulator, Class<?> game) throws Exception {
        return ((Integer) emulator.get(game, "currentScreen")).intValue();
    }
}
