package orig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import emulator.Emulator;

public class WorldTest {

    /**
     * A new game starts the dog's five needs full, and they fall a little at each decay, once
     * every 30 s of game time (10 s of real time at the clock's default scale of 3).
     */
    @Test
    public void theNeedsDecayOverGameTime() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        Object dog = emulator.get(game, "dog");
        String[] needs = {"levelA", "levelB", "levelC", "levelD", "levelE"};
        int[] before = new int[5];
        for (int i = 0; i < 5; i++) {
            before[i] = ((Integer) emulator.get(dog, needs[i])).intValue();
            assertTrue(needs[i] + " " + before[i], before[i] > 32000);
        }
        long next = ((Long) emulator.get(dog, "nextDecayTime")).longValue();
        Emulator.waitUntil("no decay", 15000, () -> ((Long) emulator.get(dog, "nextDecayTime")).longValue() != next);
        for (int i = 0; i < 5; i++) {
            int after = ((Integer) emulator.get(dog, needs[i])).intValue();
            assertTrue(needs[i] + " " + before[i] + " -> " + after, after < before[i] && after > before[i] - 1000);
        }
    }

    /**
     * In play (mode 8 on screen 9), the right soft key opens the pause menu (menu 49, mode 7);
     * its first entry, resume, goes back to play in the same world view.
     */
    @Test
    public void pauseMenuResumesPlay() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        assertEquals(8, GameDriver.mode(emulator, game));
        GameDriver.pause(emulator, game);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("not back in play", 2000, () -> GameDriver.mode(emulator, game) == 8);
        assertEquals(9, GameDriver.screen(emulator, game));
    }

    /**
     * The pause menu's second entry switches the sound off and saves the option at once: record
     * "b" starts with the sound flag.
     */
    @Test
    public void pauseMenuSwitchesTheSoundOffAndSavesIt() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        Object canvas = emulator.get(game, "instance");
        assertEquals(Boolean.TRUE, emulator.get(canvas, "enabled"));
        GameDriver.pause(emulator, game);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("the sound is still on", 2000, () -> Boolean.FALSE.equals(emulator.get(canvas, "enabled")));
        assertEquals(0, Emulator.record("b", 1)[0]);
        assertEquals(7, GameDriver.mode(emulator, game));
    }

    /**
     * The pause menu's last entry, quit activity, asks first (menu 50); yes leaves play for the
     * room on screen 27 (through 28, which saves), whose left soft key returns to play.
     */
    @Test
    public void pauseMenuQuitsTheActivity() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        GameDriver.pause(emulator, game);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no question", 2000, () -> GameDriver.menu(emulator, game) == 50);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no room", 5000, () -> GameDriver.screen(emulator, game) == 27);
        assertEquals(8, GameDriver.mode(emulator, game));
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("not back in play", 5000, () -> GameDriver.screen(emulator, game) == 9);
    }

    /**
     * The pause menu's help entry opens the help menu (51), whose last entry, About, shows the
     * JAD's MIDlet-Name, MIDlet-Version and MIDlet-Vendor (menu 14).
     */
    @Test
    public void pauseMenuHelpShowsAboutFromTheJad() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        GameDriver.pause(emulator, game);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no help menu", 2000, () -> GameDriver.menu(emulator, game) == 51);
        for (int i = 0; i < 4; i++) {
            emulator.press(Emulator.DOWN);
        }
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no About", 2000, () -> GameDriver.menu(emulator, game) == 14);
        StringBuilder text = new StringBuilder();
        for (char[][] frame : (char[][][]) emulator.call(emulator.get(emulator.get(game, "instance"), "currentMenu"), "getFrames")) {
            for (char[] row : frame == null ? new char[0][] : frame) {
                text.append(row).append('\n');
            }
        }
        String about = text.toString();
        String name = emulator.midlet().getAppProperty("MIDlet-Name");
        String version = emulator.midlet().getAppProperty("MIDlet-Version");
        String vendor = emulator.midlet().getAppProperty("MIDlet-Vendor");
        assertTrue(about, about.contains(name) && about.contains(version) && about.contains(vendor));
    }

    /**
     * An interruption in play (another screen over the game) pauses it, and the game comes back
     * in its pause menu.
     */
    @Test
    public void interruptionInPlayShowsThePauseMenu() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        emulator.interrupt();
        Thread.sleep(500);
        emulator.resumeFromInterruption();
        Emulator.waitUntil("no pause menu after the interruption", 2000, () -> GameDriver.mode(emulator, game) == 7 && GameDriver.menu(emulator, game) == 49);
        assertEquals(9, GameDriver.screen(emulator, game));
    }
}
