package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

public class StartTest {

    /**
     * The suite starts the customisation app, which loads and opens its main menu: Photo with the
     * camera capability, Sounds with the microphone capability, Settings only with several
     * languages, Help and Exit.
     */
    @Test
    public void startReachesTheMainMenuWithTheEntriesOfTheCapabilities() throws Exception {
        Emulator emulator = Suite.mainMenu();
        // Photo, Sounds, Help and Exit by their entry ids: one language ships, so there is no Settings.
        assertArrayEquals(new int[] {0, 1, 6, 9}, Suite.ids(emulator));
        assertEquals("Customise", Suite.title(emulator));

        System.clearProperty("supports.video.capture");
        System.setProperty("supports.audio.capture", "no");
        Suite.choose(emulator, 6);
        emulator.waitFor(5, 11, 5000);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.waitFor(5, 5, 5000);
        assertArrayEquals(new int[] {6, 9}, Suite.ids(emulator));

        emulator = Emulator.start(Suite.twoLanguages());
        emulator.waitFor(5, 0, 20000);
        Suite.choose(emulator, 0);
        Suite.pastSoundPrompt(emulator);
        assertArrayEquals(new int[] {0, 1, 3, 6, 9}, Suite.ids(emulator));
    }

    /**
     * Before the main menu the app asks whether sound is on, counting down once a second; when
     * the count runs out it keeps the sound as it is, No (right soft key, labelled with the No
     * text) turns it off, and either is saved.
     */
    @Test
    public void soundPromptCountsDownToTheMainMenuAndSavesTheAnswer() throws Exception {
        Emulator e = Suite.soundPrompt();
        Emulator.waitUntil("no count down", 10000, () -> Suite.entries(e).get(0).matches("Sound is on\\. [0-9]"));
        e.set(e.app(), "countdown", 0);
        e.waitFor(5, 5, 5000);
        assertTrue(Suite.settings().readBoolean());

        Emulator again = Emulator.restart();
        again.waitFor(5, 1, 20000);
        assertEquals("No", new String((char[]) again.get(again.app(), "rightCommand")));
        again.press(Emulator.SOFT_RIGHT);
        again.waitFor(5, 5, 5000);
        assertFalse(Suite.settings().readBoolean());
    }
}
