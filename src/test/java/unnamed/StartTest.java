package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import emulator.Emulator;

public class StartTest {

    /** The suite starts the customisation app, which loads and opens its main menu. */
    @Test
    public void startReachesTheMainMenu() throws Exception {
        Emulator emulator = Emulator.start();
        emulator.waitFor(5, 1, 20000);
        Object menu = emulator.get(emulator.app(), "scene");
        // Photo, Sounds, Help and Exit by their entry ids: one language ships, so there is no Settings.
        assertArrayEquals(new int[] {0, 1, 6, 9}, (int[]) emulator.call(menu, "getSlot", 2));
        char[][] title = (char[][]) emulator.call(menu, "getLabels");
        assertArrayEquals("Customise".toCharArray(), title[0]);
    }
}
