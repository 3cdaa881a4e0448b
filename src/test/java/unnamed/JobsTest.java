/*
 * Drives the customisation app from its start through the emulator: language choice on first start
 * and in settings, framing and saving a photo, playing, recording and restoring dog sounds, reset,
 * help, exit, the pause dialog and debug key codes. Tests reach their screen with key presses and
 * call e.waitFor on a pair of state numbers before each check, so that every press lands on the
 * screen it is meant for. Results are read back from the saved settings record, the media store
 * map and app fields. System properties pick the camera and microphone files.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import emulator.Emulator;

/**
 * One test per job of the customisation app, each from the app's start in the emulator, keys as
 * key events; the camera and microphone are the stand-ins of stubs/.
 */
public class JobsTest {

    /** The language index of the saved settings: sound flag, language, a flag per sound. */
    private static int savedLanguage() throws Exception {
        // The sound flag comes first in the record, so it must be read and dropped before the
        // language int can be read.
        DataInputStream in = Suite.settings();
        in.readBoolean();
        return in.readInt();
    }

    @Test
    public void firstStartListsTheLanguagesAndTheChoiceIsUsedAtTheNextStart() throws Exception {
        // twoLanguages offers English and Deutsch; with no saved language, the first start stops
        // at the language list, state (5, 0).
        Emulator e = Emulator.start(Suite.twoLanguages());
        e.waitFor(5, 0, 20000);
        assertEquals(Arrays.asList("English", "Deutsch"), Suite.entries(e));
        Suite.choose(e, 1);
        Suite.pastSoundPrompt(e);
        assertEquals("DE Customise", Suite.title(e));
        // Index 1 is Deutsch, so the record now holds 1 and the DE-prefixed texts are in use.
        assertEquals(1, savedLanguage());

        // The record stores survive the restart, so the list is skipped and the saved language
        // loads at once; only the sound prompt is left.
        e = Emulator.restart();
        Suite.pastSoundPrompt(e);
        assertEquals("DE Customise", Suite.title(e));
    }

    /**
     * A language list longer than the screen shows its scroll arrows, each with its own text (here
     * words of different lengths), and a language down the list is chosen.
     */
    @Test
    public void aLongLanguageListPaintsItsArrowsAndALanguageDownItIsChosen() throws Exception {
        String[] strings = Suite.shippedTexts();
        // Slots 28 and 29 get words of different length, so the two arrow labels are painted at
        // different widths.
        strings[28] = "Earlier";
        strings[29] = "More";
        String[] languages = new String[40];
        // Twenty entries, alternating name and code, fill the 40 strings; all use the "en" text
        // file, so any choice loads.
        for (int i = 0; i < 20; i++) {
            languages[2 * i] = "Language " + i;
            languages[2 * i + 1] = "en";
        }
        Map<String, byte[]> resources = new java.util.HashMap<String, byte[]>();
        resources.put("langs.utf8", Suite.langs(languages));
        resources.put("text_custapp_en.utf8", Suite.texts(new int[] {0, 82, 82, 86}, strings));
        Emulator e = Emulator.start(resources);
        e.waitFor(5, 0, 20000);
        // The app paints its screen as the emulator does, here into an image.
        e.call(e.app(), "paint", Image.createImage(240, 320).getGraphics());
        // Index 10 lies below the first screenful, so the list must scroll; the saved language is
        // 10 once state (5, 1) is reached.
        Suite.choose(e, 10);
        e.waitFor(5, 1, 10000);
        assertEquals(10, savedLanguage());
    }

    @Test
    public void settingsChangeTheLanguageAndReloadTheTexts() throws Exception {
        Emulator e = Emulator.start(Suite.twoLanguages());
        e.waitFor(5, 0, 20000);
        Suite.choose(e, 0);
        Suite.pastSoundPrompt(e);
        // Main menu entry 3 opens the settings at (5, 6); Language there opens the list at (5,
        // 16), with a Back entry added.
        Suite.choose(e, 3);
        e.waitFor(5, 6, 5000);
        assertEquals(Arrays.asList("Language", "Reset all"), Suite.entries(e));
        Suite.choose(e, 0);
        e.waitFor(5, 16, 5000);
        assertEquals(Arrays.asList("English", "Deutsch", "Back"), Suite.entries(e));
        // Choosing Deutsch returns to settings with its texts reloaded, so the title and entries
        // now carry the DE prefix, and the choice is saved.
        Suite.choose(e, 1);
        e.waitFor(5, 6, 10000);
        assertEquals("DE Settings", Suite.title(e));
        assertEquals(Arrays.asList("DE Language", "DE Reset all"), Suite.entries(e));
        assertEquals(1, savedLanguage());
    }

    @Test
    public void photoIsFramedAndSavedUnderTheFramesName() throws Exception {
        Emulator e = Suite.mainMenu();
        Object app = e.app();
        Suite.choose(e, 0);
        e.waitFor(5, 20, 5000);
        // From frame 0, RIGHT, RIGHT, LEFT ends on frame 1 (0 → 1 → 2 → 1), which is the mask
        // checked below.
        e.press(Emulator.RIGHT);
        e.press(Emulator.RIGHT);
        e.press(Emulator.LEFT);
        e.press(Emulator.FIRE);
        e.waitFor(5, 23, 5000);
        e.press(Emulator.FIRE);
        // Without this wait, the snapshot key would reach the app's canvas instead of the
        // viewfinder.
        viewfinder(e);
        e.press(Emulator.FIRE);
        e.waitFor(5, 26, 10000);

        // LEFT moves the photo. '#' goes on to the size scene (5, 27), where UP grows it. The left
        // soft key then steps through brightness (5, 28), 29 and 30, and the last press saves and
        // returns to the main menu (5, 5).
        e.press(Emulator.LEFT);
        e.press('#');
        e.waitFor(5, 27, 5000);
        e.press(Emulator.UP);
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 28, 5000);
        e.press(Emulator.UP);
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 29, 5000);
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 30, 5000);
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 5, 10000);

        Map<String, byte[]> media = Suite.media();
        // The saved file holds an int 0, the width and height, then width × height ARGB ints, row
        // by row.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(media.get("/ni.png")));
        assertEquals(0, in.readInt());
        Image mask = ((Image[]) e.get(app, "maskImages"))[1];
        int w = in.readInt(), h = in.readInt();
        assertEquals(mask.getWidth(), w);
        assertEquals(mask.getHeight(), h);
        int[] maskPixels = new int[w * h];
        mask.getRGB(maskPixels, 0, w, 0, 0, w, h);
        // The photo as shown (brightened, at its position) shows through the frame's window.
        Image shown = (Image) e.get(app, "lastImage");
        Image snapshot = (Image) e.get(app, "snapshotCopy");
        int ox = (Integer) e.get(app, "offsetX"), oy = (Integer) e.get(app, "offsetY");
        int window = 0, brighter = 0;
        // Pixel i sits at column i % w and row i / w; with w = 100, i = 205 is (5, 2) and is
        // compared with the shown photo at (ox + 5, oy + 2).
        for (int i = 0; i < w * h; i++) {
            int pixel = in.readInt();
            // Where the mask's alpha is 0 the photo shows through; elsewhere the frame's own pixel
            // must be stored.
            if ((maskPixels[i] >>> 24) == 0) {
                window++;
                assertEquals(rgb(shown, ox + i % w, oy + i / w), pixel);
                // Only the low byte, blue, is compared, to count pixels brighter than in the
                // unbrightened snapshot.
                if ((pixel & 0xFF) > (rgb(snapshot, ox + i % w, oy + i / w) & 0xFF)) brighter++;
            } else {
                assertEquals(maskPixels[i], pixel);
            }
        }
        assertTrue(window > 0 && brighter > 0);
        assertNotNull("the frame with a sketch also stores /sk.png", media.get("/sk.png"));
        // The framed photo and the sketch file are the only two entries.
        assertEquals(2, media.size());
    }

    /**
     * Waits for the camera viewfinder: its canvas comes and goes (the app's canvas is hidden and
     * shown again once, which the app counts), so that the next key reaches the viewfinder.
     */
    static void viewfinder(Emulator e) throws Exception {
        // Reaching (5, 25) is not enough, because the camera canvas comes up after it; a stepCount
        // of 1 marks the canvas being hidden and shown.
        e.waitFor(5, 25, 5000);
        Emulator.waitUntil("no viewfinder", 5000, () -> ((Integer) e.get(e.app(), "stepCount")).intValue() == 1);
    }

    private static int rgb(Image image, int x, int y) {
        // Reads a single pixel through a one-int buffer with a scan length of 1.
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    @Test
    public void failedSnapshotAndSaveShowTheirErrorScreens() throws Exception {
        Emulator e = Suite.mainMenu();
        for (int photo = 0; photo < 2; photo++) {
            Suite.choose(e, 0);
            e.waitFor(5, 20, 5000);
            e.press(Emulator.FIRE);
            e.waitFor(5, 23, 5000);
            e.press(Emulator.FIRE);
            viewfinder(e);
            // This is set after the viewfinder is up and before the snapshot key. The first round
            // names a missing image, so the snapshot fails; the second uses the stubs camera
            // image.
            System.setProperty("stubs.camera.image", photo == 0 ? "no-such-camera.png" : "stubs/camera.png");
            e.press(Emulator.FIRE);
            if (photo == 0) {
                e.waitFor(5, 32, 10000);
                assertEquals(Arrays.asList("The photo could not be taken."), Suite.entries(e));
            } else {
                e.waitFor(5, 26, 10000);
                e.press(Emulator.SOFT_LEFT);
                e.waitFor(5, 28, 5000);
                e.press(Emulator.SOFT_LEFT);
                e.waitFor(5, 29, 5000);
                e.press(Emulator.SOFT_LEFT);
                e.waitFor(5, 30, 5000);
                // The photo cannot be cut out, as when it does not cover the frame.
                e.set(e.app(), "lastImage", null);
                e.press(Emulator.SOFT_LEFT);
                e.waitFor(5, 31, 5000);
                assertEquals(Arrays.asList("The photo could not be saved."), Suite.entries(e));
            }
            // The left soft key leads from either error screen back to the main menu, state (5,
            // 5).
            e.press(Emulator.SOFT_LEFT);
            e.waitFor(5, 5, 5000);
        }
        // Neither failed round may leave a file in the media store.
        assertTrue(Suite.media().isEmpty());
    }

    /** The length in microseconds of the sound the player on the sounds screen played last. */
    private static long played(Emulator e) throws Exception {
        // getDuration gives the MMAPI Player length in microseconds, so 300000 is 0.3 s and
        // 1000000 is 1 s.
        Object player = e.get(e.app(), "player");
        return ((Long) e.call(player, "getDuration")).longValue();
    }

    @Test
    public void soundsArePlayedRecordedSavedAndRestored() throws Exception {
        Emulator e = Suite.mainMenu();
        // Main menu entry 1 lists the five sounds at (5, 21). Entry 0 of a sound's menu plays it,
        // passing through (5, 34) and back to (5, 33).
        Suite.choose(e, 1);
        e.waitFor(5, 21, 5000);
        assertEquals(Arrays.asList("Bark", "Whistle", "Eat", "Drink", "Squeak"), Suite.entries(e));
        Suite.choose(e, 0);
        e.waitFor(5, 33, 5000);
        Suite.choose(e, 0);
        e.waitFor(5, 34, 5000);
        e.waitFor(5, 33, 5000);
        // With nothing recorded, the bark is the JAR's own bark.wav.
        assertEquals("the JAR's bark plays", 300000L, played(e));

        Suite.choose(e, 1);
        // Entry 1 records: the left soft key starts it at (5, 37), and after (5, 41) the key '5'
        // plays the take back through (5, 35).
        e.waitFor(5, 36, 5000);
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 37, 5000);
        e.waitFor(5, 41, 10000);
        e.press('5');
        e.waitFor(5, 35, 5000);
        e.waitFor(5, 41, 5000);
        assertEquals("the recording plays", 1000000L, played(e));
        // Two left soft presses keep the take and return to the sound list, which writes the file.
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 42, 5000);
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 21, 5000);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Stored layout: the tag "UNITY", one length byte (11, for the 11 characters of
        // "audio/x-wav"), the type, then the recorded WAV bytes unchanged.
        saved.write("UNITY".getBytes());
        saved.write(11);
        saved.write("audio/x-wav".getBytes());
        saved.write(java.nio.file.Files.readAllBytes(new java.io.File("stubs/microphone.wav").toPath()));
        assertArrayEquals(saved.toByteArray(), Suite.media().get("/bark.wav"));

        Suite.choose(e, 0);
        e.waitFor(5, 33, 5000);
        Suite.choose(e, 0);
        e.waitFor(5, 34, 5000);
        e.waitFor(5, 33, 5000);
        // Played again, the bark lasts 1 s, so the stored recording replaces the JAR sound.
        assertEquals("the stored bark plays", 1000000L, played(e));

        // A second recording, stopped early, asks before it replaces the saved one.
        Suite.choose(e, 1);
        e.waitFor(5, 36, 5000);
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 37, 5000);
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 41, 5000);
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 42, 5000);
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 39, 5000);
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 21, 5000);

        Suite.choose(e, 0);
        e.waitFor(5, 33, 5000);
        // Entry 2, confirmed at (5, 38), restores the shipped sound: the stored file then equals
        // the JAR's bark.wav and is still the only media entry.
        Suite.choose(e, 2);
        e.waitFor(5, 38, 5000);
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 33, 5000);
        assertArrayEquals(Suite.resource("bark.wav"), Suite.media().get("/bark.wav"));
        assertEquals(1, Suite.media().size());
    }

    @Test
    public void failedRecordingAndPlaybackShowTheirErrorScreens() throws Exception {
        // The JAR's bark.wav is replaced by three bytes that cannot be played, so playing it leads
        // to the error at (5, 47).
        Emulator e = Emulator.start(java.util.Collections.singletonMap("bark.wav", new byte[] {1, 2, 3}));
        Suite.pastSoundPrompt(e);
        Suite.choose(e, 1);
        e.waitFor(5, 21, 5000);
        Suite.choose(e, 0);
        e.waitFor(5, 33, 5000);
        Suite.choose(e, 0);
        e.waitFor(5, 47, 5000);
        assertEquals(Arrays.asList("The sound could not be played."), Suite.entries(e));
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 33, 5000);

        // A microphone file that does not exist makes the recording fail, at (5, 43).
        System.setProperty("stubs.microphone.wav", "no-such-microphone.wav");
        Suite.choose(e, 1);
        e.waitFor(5, 36, 5000);
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 37, 5000);
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 43, 5000);
        assertEquals(Arrays.asList("The recording failed."), Suite.entries(e));
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 33, 5000);
        assertTrue(Suite.media().isEmpty());
    }

    @Test
    public void resetAllDeletesTheCustomisations() throws Exception {
        Emulator e = Emulator.start(Suite.twoLanguages());
        e.waitFor(5, 0, 20000);
        Suite.choose(e, 0);
        Suite.pastSoundPrompt(e);
        // Writes a bark file and flags it as loaded by hand, as a saved recording would.
        e.call(e.type("unnamed.MediaStore"), "saveBytes", "/bark.wav", new byte[] {1, 2, 3});
        ((boolean[]) e.get(e.app(), "soundLoaded"))[0] = true;
        Suite.choose(e, 3);
        e.waitFor(5, 6, 5000);
        Suite.choose(e, 2);
        e.waitFor(5, 22, 5000);
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 5, 5000);
        // After the confirmation at (5, 22), every media file is gone and the bark's loaded flag
        // is cleared.
        assertEquals(0, Suite.media().size());
        assertFalse(((boolean[]) e.get(e.app(), "soundLoaded"))[0]);
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        Emulator e = Suite.mainMenu();
        Suite.choose(e, 6);
        e.waitFor(5, 11, 5000);
        assertEquals(Arrays.asList("Photo", "Sounds", "About"), Suite.entries(e));
        Suite.choose(e, 0);
        e.waitFor(5, 13, 5000);
        // Only the start of each help text is checked; the right soft key leads back to the help
        // menu at (5, 11).
        assertTrue(Suite.entries(e).get(0).startsWith("Photo: choose a picture frame"));
        e.press(Emulator.SOFT_RIGHT);
        e.waitFor(5, 11, 5000);
        Suite.choose(e, 1);
        e.waitFor(5, 48, 5000);
        assertTrue(Suite.entries(e).get(0).startsWith("Sounds: choose one of the dog's sounds"));
        e.press(Emulator.SOFT_RIGHT);
        e.waitFor(5, 11, 5000);
        Suite.choose(e, 8);
        e.waitFor(5, 14, 5000);
        // About puts name, version and vendor into one entry.
        assertEquals(Arrays.asList("Unity Version 1.0.0 Unity"), Suite.entries(e));
    }

    @Test
    public void exitAsksThenSavesTheSettingsAndEndsTheMidlet() throws Exception {
        Emulator e = Suite.mainMenu();
        Suite.choose(e, 9);
        e.waitFor(5, 15, 5000);
        e.press(Emulator.SOFT_RIGHT);
        e.waitFor(5, 5, 5000);
        Suite.choose(e, 9);
        e.waitFor(5, 15, 5000);
        // The sound prompt has saved them once already.
        Emulator.clearRecordStores();
        // FIRE answers yes, and the settings are written before the MIDlet ends.
        e.press(Emulator.FIRE);
        Emulator.waitUntil("the MIDlet did not end", 5000, e::destroyed);
        // The record was cleared just before, so this value comes from the write at exit, here
        // with language -1.
        assertEquals(-1, savedLanguage());
    }

    @Test
    public void interruptionOfTheSoundPromptShowsThePauseDialogAndThePromptReturns() throws Exception {
        Emulator e = Suite.soundPrompt();
        // Interrupting at the sound prompt shows the pause dialog at (11, 2). After the resume,
        // FIRE answers the prompt, which leads to (5, 1).
        e.interrupt();
        e.waitFor(11, 2, 5000);
        assertEquals("Paused", Suite.title(e));
        e.resumeFromInterruption();
        e.press(Emulator.FIRE);
        e.waitFor(5, 1, 5000);
    }

    @Test
    public void debugCodesToggleTheFrameRateAndMemoryRows() throws Exception {
        Emulator e = Suite.mainMenu();
        Suite.choose(e, 6);
        e.waitFor(5, 11, 5000);
        Suite.choose(e, 8);
        e.waitFor(5, 14, 5000);
        // The test keeps this same array object, so the lambdas below see its rows as the loop
        // fills them.
        char[][] rows = (char[][]) e.get(e.app(), "statusLines");
        // "#2005" switches the frame-rate row 0 and "#2006" the memory rows 1 and 2. They switch
        // separately, so turning the frame rate off again leaves row 2.
        type(e, "#2005");
        Emulator.waitUntil("no frame rate row", 3000, () -> rows[0] != null && Character.isDigit(rows[0][0]));
        assertNull(rows[1]);
        type(e, "#2006");
        Emulator.waitUntil("no memory rows", 3000, () -> rows[1] != null && rows[2] != null);
        type(e, "#2005");
        Emulator.waitUntil("the frame rate row stays", 3000, () -> rows[0] == null);
        assertNotNull(rows[2]);
    }

    private static void type(Emulator e, String keys) throws Exception {
        // Each char is pressed as its own key code, as '#' and '5' are above.
        for (char c : keys.toCharArray()) e.press(c);
    }
}
