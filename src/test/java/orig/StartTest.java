package orig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import emulator.Emulator;

public class StartTest {

    /**
     * The game's MIDlet starts a new game: after the sound question (answered with the left soft
     * key) and the title (left by key 5), the startup shows the room on screen 5, and the left
     * soft key there takes the dog into the world view (screen 9). Once the welcome message is
     * closed, the dog stands in the room on screen and moves.
     */
    @Test
    public void newGameReachesTheWorldViewWithTheDogMoving() throws Exception {
        final Emulator emulator = Emulator.startWithAttributes(Collections.singletonMap("MIDlet-1", "Dog, , orig.App"));
        final Class<?> game = emulator.type("orig.DogGame");
        // The sound question is menu 1 in mode 5; the title is mode 9.
        Emulator.waitUntil("no sound question", 20000, () -> mode(emulator, game) == 5
                && ((Integer) emulator.get(emulator.get(game, "instance"), "state3")).intValue() == 1);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no title", 5000, () -> mode(emulator, game) == 9);
        emulator.press('5');
        Emulator.waitUntil("no room after the title", 20000, () -> screen(emulator, game) == 5);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no world view", 10000, () -> screen(emulator, game) == 9);

        assertTrue(((Boolean) emulator.get(game, "hasSave")).booleanValue());
        // The welcome message holds the world until the left soft key closes it.
        final Class<?> world = emulator.type("orig.GameScene");
        Emulator.waitUntil("no welcome message", 10000, () -> ((Boolean) emulator.get(world, "messageVisible")).booleanValue());
        for (int i = 0; i < 10 && ((Boolean) emulator.get(world, "messageVisible")).booleanValue(); i++) {
            emulator.press(Emulator.SOFT_LEFT);
        }
        final Object dog = emulator.get(game, "level");
        assertEquals(emulator.get(dog, "targetState"), emulator.get(dog, "currentState"));
        final String start = emulator.get(dog, "posX") + "," + emulator.get(dog, "posY");
        Emulator.waitUntil("the dog does not move", 20000,
                () -> !start.equals(emulator.get(dog, "posX") + "," + emulator.get(dog, "posY")));
    }

    private static int mode(Emulator emulator, Class<?> game) throws Exception {
        Object canvas = emulator.get(game, "instance");
        return canvas == null ? -1 : ((Integer) emulator.call(canvas, "currentState")).intValue();
    }

    private static int screen(Emulator emulator, Class<?> game) throws Exception {
        return ((Integer) emulator.get(game, "currentScreen")).intValue();
    }
}
