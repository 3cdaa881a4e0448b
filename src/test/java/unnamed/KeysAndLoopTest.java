/*
 * Calls the app's key and loop methods directly through the emulator to check the key state and
 * the game loop. keyPressed and keyReleased set key slots, and each updateKeys call advances that
 * state by one frame. Key tests first pause the loop with Suite.pause, so that only their own
 * updateKeys calls advance it. The photo scenes are driven with real key events and checked
 * through the offset, size and brightness fields. The loop tests follow the frame count and loop
 * state across pause, resume, and the MIDlet's pauseApp, startApp and destroyApp.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import emulator.Emulator;

/**
 * Key mapping (KeyState), the key dispatch of the photo scenes, and the loop's pause and resume
 * (LoopThread).
 */
public class KeysAndLoopTest {

    /**
     * True only in the first frame after a press, for a slot numbered as in KeyState.
     */
    private static boolean down(Emulator e, int slot) throws Exception {
        return (Boolean) e.call(e.app(), "isKeyDown", slot);
    }

    /**
     * True in every frame while the key stays down, as the next test shows.
     */
    private static boolean held(Emulator e, int slot) throws Exception {
        return (Boolean) e.call(e.app(), "wasKeyPressed", slot);
    }

    /**
     * One frame of key handling, called by hand while the loop is paused.
     */
    private static void frame(Emulator e) throws Exception {
        e.call(e.app(), "updateKeys");
    }

    @Test
    public void keyCodesGoToTheirSlotsAndOtherCodesAreIgnored() throws Exception {
        Emulator e = Suite.mainMenu();
        Suite.pause(e);
        Object app = e.app();
        // Pairs of key code and expected slot; -1 marks a code that is ignored, so all 23 slots
        // stay 0.
        int[][] slots = {{-6, 21}, {-7, 22}, {-5, 14}, {-1, 15}, {-2, 16}, {-3, 17}, {-4, 18}, {-8, 19},
            {-11, 20}, {'*', 10}, {'#', 11}, {'0', 0}, {'9', 9}, {'A', -1}, {-12, -1}};
        for (int[] slot : slots) {
            e.call(app, "keyPressed", slot[0]);
            frame(e);
            int[] committed = (int[]) Suite.field(e, "unnamed.KeyState", "latchedKeys");
            int[] expected = new int[23];
            if (slot[1] >= 0) expected[slot[1]] = 1;
            assertArrayEquals("key " + slot[0], expected, committed);
            e.call(app, "keyReleased", slot[0]);
            // Two frames after the release clear the slot before the next code is checked.
            frame(e);
            frame(e);
        }
    }

    @Test
    public void aPressIsDownForOneFrameAndHeldForAsLongAsItLasts() throws Exception {
        Emulator e = Suite.mainMenu();
        Suite.pause(e);
        Object app = e.app();
        e.call(app, "keyPressed", Emulator.RIGHT);
        frame(e);
        assertTrue(down(e, 18) && held(e, 18));
        frame(e);
        assertTrue(!down(e, 18) && held(e, 18));
        e.call(app, "keyReleased", Emulator.RIGHT);
        frame(e);
        assertTrue(!down(e, 18) && !held(e, 18));
        // Pressed and released between two frames, a key is still seen once.
        e.call(app, "keyPressed", Emulator.LEFT);
        e.call(app, "keyReleased", Emulator.LEFT);
        frame(e);
        assertTrue(down(e, 17));
        frame(e);
        assertFalse(down(e, 17) || held(e, 17));
    }

    @Test
    public void keypadDigitsStandInForFireAndTheArrows() throws Exception {
        Emulator e = Suite.mainMenu();
        Suite.pause(e);
        // Keypad 5, 2, 8, 4 and 6 fill slots 14 to 18, as the codes -5 and -1 to -4 do above.
        int[][] keys = {{14, '5'}, {15, '2'}, {16, '8'}, {17, '4'}, {18, '6'}};
        for (int[] key : keys) {
            e.call(e.app(), "keyPressed", key[1]);
            frame(e);
            assertTrue("key " + (char) key[1], down(e, key[0]) && held(e, key[0]));
            e.call(e.app(), "keyReleased", key[1]);
            frame(e);
            frame(e);
        }
    }

    /**
     * Reads any numeric field of the app as an int.
     */
    private static int value(Emulator e, String field) throws Exception {
        return ((Number) e.get(e.app(), field)).intValue();
    }

    @Test
    public void photoScenesTakeTheArrows() throws Exception {
        Emulator e = Suite.mainMenu();
        Suite.choose(e, 0);
        e.waitFor(5, 20, 5000);
        // Frames: one step per press, round the three.
        e.press(Emulator.LEFT);
        // From frame 0, LEFT wraps round to 2, and RIGHT wraps back to 0.
        assertEquals(2, value(e, "imageIndex"));
        e.press(Emulator.RIGHT);
        assertEquals(0, value(e, "imageIndex"));
        // Held for 500 ms, RIGHT still steps one frame only, to 1; '4' then steps left, as LEFT
        // does.
        e.hold(Emulator.RIGHT, 500);
        assertEquals(1, value(e, "imageIndex"));
        e.press('4');
        assertEquals(0, value(e, "imageIndex"));
        e.press(Emulator.FIRE);
        e.waitFor(5, 23, 5000);
        e.press(Emulator.FIRE);
        JobsTest.viewfinder(e);
        e.press(Emulator.FIRE);
        e.waitFor(5, 26, 10000);

        // Position: moves as long as an arrow is held.
        int x = value(e, "offsetX"), y = value(e, "offsetY");
        // A held UP keeps moving the photo, so after 300 ms offsetY is more than 2 above its
        // start. UP and LEFT increase offsetY and offsetX, while DOWN and RIGHT decrease them.
        e.hold(Emulator.UP, 300);
        int up = value(e, "offsetY");
        assertTrue(up > y + 2);
        e.press(Emulator.DOWN);
        assertTrue(value(e, "offsetY") < up);
        e.press(Emulator.LEFT);
        int left = value(e, "offsetX");
        assertTrue(left > x);
        e.hold(Emulator.RIGHT, 300);
        assertTrue(value(e, "offsetX") < left);

        // Size.
        e.press('#');
        e.waitFor(5, 27, 5000);
        int w = value(e, "canvasWidth"), h = value(e, "canvasHeight");
        // In the size scene, UP and DOWN change canvasHeight and RIGHT and LEFT change
        // canvasWidth, one step per press.
        e.press(Emulator.UP);
        int taller = value(e, "canvasHeight");
        assertTrue(taller > h);
        e.press(Emulator.DOWN);
        assertTrue(value(e, "canvasHeight") < taller);
        e.press(Emulator.RIGHT);
        int wider = value(e, "canvasWidth");
        assertTrue(wider > w);
        e.press(Emulator.LEFT);
        assertTrue(value(e, "canvasWidth") < wider);

        // Brightness.
        e.press(Emulator.SOFT_LEFT);
        e.waitFor(5, 28, 5000);
        // UP raises the brightness factor above 1.0, and DOWN lowers it again.
        e.press(Emulator.UP);
        float brighter = (Float) e.get(e.app(), "brightness");
        assertTrue(brighter > 1.0f);
        e.press(Emulator.DOWN);
        assertTrue((Float) e.get(e.app(), "brightness") < brighter);
    }

    @Test
    public void pauseRunsItsHooksThenWaitsUntilResumed() throws Exception {
        Emulator e = Suite.soundPrompt();
        // The key goes in through the display rather than e.press, so the test can wait until slot
        // 16 of liveKeys is set and only then pause.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.DOWN);
        // The emulator hands the key to the app on its event thread; the pause comes once it is down.
        Emulator.waitUntil("the key did not reach the app", 2000, () -> ((int[]) Suite.field(e, "unnamed.KeyState", "liveKeys"))[16] != 0);
        Suite.pause(e);
        int frames = Suite.frames(e);
        // No new frame in 200 ms shows that the loop is waiting, not just slow.
        Thread.sleep(200);
        assertEquals(frames, Suite.frames(e));
        assertEquals("the pause dialog", 11, e.mode());
        assertArrayEquals("a key held over the pause is dropped", new int[23],
                (int[]) Suite.field(e, "unnamed.KeyState", "liveKeys"));
        e.call(e.app(), "resume");
        Emulator.waitUntil("the loop did not go on", 2000, () -> Suite.frames(e) > frames);
    }

    @Test
    public void resumeBeforeThePauseTookEffectRunsTheHooksWithoutWaiting() throws Exception {
        Emulator e = Suite.soundPrompt();
        Object app = e.app();
        // Holding the app's monitor keeps the loop from acting on the pause, so the resume comes
        // first and the loop state reads 3. Once the monitor is free, the loop still runs the
        // pause hooks, showing the dialog at (11, 2), and goes on to state 0 without waiting.
        synchronized (app) {
            e.call(app, "pause");
            e.call(app, "resume");
            assertEquals(3, Suite.loopState(e));
        }
        e.waitFor(11, 2, 2000);
        assertEquals(0, Suite.loopState(e));
        int frames = Suite.frames(e);
        Emulator.waitUntil("the loop did not go on", 2000, () -> Suite.frames(e) > frames);
    }

    @Test
    public void aSecondPauseWhileWaitingLeavesResumeWorking() throws Exception {
        Emulator e = Suite.soundPrompt();
        Suite.pause(e);
        // A second pause while the loop already waits must not need a second resume; FIRE reaching
        // (5, 1) proves that one resume is enough.
        e.call(e.app(), "pause");
        e.call(e.app(), "resume");
        e.press(Emulator.FIRE);
        e.waitFor(5, 1, 2000);
    }

    @Test
    public void theEmulatorsPauseAndStartOfTheMidletPauseAndResumeTheLoop() throws Exception {
        Emulator e = Suite.mainMenu();
        Object worker = Suite.field(e, "unnamed.LoopThread", "worker");
        // pauseApp makes the loop wait (state 2), and startApp wakes it. The worker field still
        // holds the same thread, so no new thread was started.
        MIDletBridge.getMIDletAccess(e.midlet()).pauseApp();
        Emulator.waitUntil("the loop did not wait", 2000, () -> Suite.loopState(e) == 2);
        MIDletBridge.getMIDletAccess(e.midlet()).startApp();
        int frames = Suite.frames(e);
        Emulator.waitUntil("the loop did not go on", 2000, () -> Suite.frames(e) > frames);
        assertSame(worker, Suite.field(e, "unnamed.LoopThread", "worker"));
    }

    @Test
    public void stopEndsAPausedLoopAndTheMidlet() throws Exception {
        Emulator e = Suite.mainMenu();
        Suite.pause(e);
        // The sound prompt has saved them once already.
        Emulator.clearRecordStores();
        // destroyApp(true) must end a loop that is waiting, and it writes the settings record
        // again.
        e.call(e.midlet(), "destroyApp", Boolean.TRUE);
        Emulator.waitUntil("the MIDlet did not end", 2000, e::destroyed);
        assertNotNull("the settings are saved", Emulator.record("custapp.settings", 1));
    }
}
