package orig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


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
        final Emulator emulator = GameDriver.start();
        final Class<?> game = emulator.type("orig.DogGame");
        // The sound question is menu 1 in mode 5; the title is mode 9.
        GameDriver.atSoundQuestion(emulator, game);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no title", 5000, () -> GameDriver.mode(emulator, game) == 9);
        emulator.press('5');
        Emulator.waitUntil("no room after the title", 20000, () -> GameDriver.screen(emulator, game) == 5);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no world view", 10000, () -> GameDriver.screen(emulator, game) == 9);

        assertTrue(((Boolean) emulator.get(game, "gameStarted")).booleanValue());
        // The welcome message holds the world until the left soft key closes it.
        final Class<?> world = emulator.type("orig.GameScene");
        Emulator.waitUntil("no welcome message", 10000, () -> ((Boolean) emulator.get(world, "messageVisible")).booleanValue());
        for (int i = 0; i < 10 && ((Boolean) emulator.get(world, "messageVisible")).booleanValue(); i++) {
            emulator.press(Emulator.SOFT_LEFT);
        }
        final Object dog = emulator.get(game, "dog");
        assertEquals(emulator.get(dog, "shownScene"), emulator.get(dog, "scene"));
        final String start = emulator.get(dog, "posX") + "," + emulator.get(dog, "posY");
        Emulator.waitUntil("the dog does not move", 20000,
                () -> !start.equals(emulator.get(dog, "posX") + "," + emulator.get(dog, "posY")));
    }
}
