package orig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import emulator.Emulator;

public class SavingTest {

    /**
     * Leaving the game (the MIDlet's destroyApp) writes the progress and the whole pet to record
     * "a" and the options to record "b"; the next start of the game restores the coins, the
     * dog's needs, the item grid, the unlocked levels and their best scores.
     */
    @Test
    public void leavingAndStartingAgainRestoresThePet() throws Exception {
        // A new calendar day restocks the shop and adds to timeLimit, so the test keeps within one.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 1);
        long untilMidnight = midnight.getTimeInMillis() - System.currentTimeMillis();
        if (untilMidnight < 300000) Thread.sleep(untilMidnight);
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        Object dog = emulator.get(game, "dog");
        Object world = emulator.get(game, "world");
        // What a while of play changes: coins, needs, a finished level and its best score.
        emulator.set(game, "timeLimit", 123);
        emulator.set(dog, "levelA", 11111);
        emulator.set(dog, "levelB", 22222);
        ((boolean[]) emulator.get(emulator.type("orig.GameMenu"), "unlocked"))[3] = true;
        ((int[]) emulator.get(world, "bestScores256"))[3] = 77;
        String grid = Arrays.deepToString((short[][]) emulator.get(emulator.type("orig.ItemGrid"), "cells"));

        emulator = Emulator.restart();
        game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 27);
        assertTrue(Emulator.record("a", 1).length > 100);
        assertEquals(5, Emulator.record("b", 1).length);
        dog = emulator.get(game, "dog");
        world = emulator.get(game, "world");
        assertEquals(123, emulator.get(game, "timeLimit"));
        // The time away decays the needs a little.
        int a = ((Integer) emulator.get(dog, "levelA")).intValue();
        int b = ((Integer) emulator.get(dog, "levelB")).intValue();
        assertTrue("levelA " + a, a <= 11111 && a > 10000);
        assertTrue("levelB " + b, b <= 22222 && b > 21000);
        assertTrue(((boolean[]) emulator.get(emulator.type("orig.GameMenu"), "unlocked"))[3]);
        assertEquals(77, ((int[]) emulator.get(world, "bestScores256"))[3]);
        assertEquals(grid, Arrays.deepToString((short[][]) emulator.get(emulator.type("orig.ItemGrid"), "cells")));
    }

    /**
     * A picture the customisation app stored in "unity.media" under a resource's name (here the
     * kitchen's background, in the store's image record format) is the one the game shows when
     * it loads that resource.
     */
    @Test
    public void storedPictureReplacesTheGamesOwn() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        // Written while the game waits at its sound question, as the store is not shared with a
        // game that is loading.
        GameDriver.atSoundQuestion(emulator, game);
        Class<?> store = emulator.type("orig.MediaStore");
        Image own = (Image) emulator.call(store, "loadImage", "/kiB.png");
        int[] pixels = new int[own.getWidth() * own.getHeight()];
        Arrays.fill(pixels, 0xFF123456);
        assertTrue((Boolean) emulator.call(store, "saveImage", "/kiB.png",
                Image.createRGBImage(pixels, own.getWidth(), own.getHeight(), true)));

        GameDriver.intoWorld(emulator, game, 5);
        assertEquals(0, emulator.get(emulator.get(game, "dog"), "shownScene"));
        Image shown = (Image) emulator.get(emulator.get(game, "world"), "background");
        int[] pixel = new int[1];
        shown.getRGB(pixel, 0, 1, own.getWidth() / 2, own.getHeight() / 2, 1, 1);
        assertEquals(0xFF123456, pixel[0]);
    }
}
