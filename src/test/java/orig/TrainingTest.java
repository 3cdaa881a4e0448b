package orig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import emulator.Emulator;

public class TrainingTest {

    /**
     * In the garden, object 35 opens the level menu of the first trick group (55), whose rows
     * show the best scores; its first row sends the dog to the garden to start level 0x100. A
     * good tap finishes it: the trick is learnt (unlocked[0]), the best score kept and the dog
     * performs the trick. The menu then shows the score and still refuses level 3 (menu 61), and
     * the next start of the game restores both.
     */
    @Test
    public void aFinishedLevelTeachesItsTrickAndKeepsItsBestScore() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        GameDriver.leave(emulator, game, 43, 3, 9);
        // The garden greets its first visit (text 128) a moment after it shows; it is closed at
        // once, before the dog walks on to another outdoor room.
        Class<?> scene = emulator.type("orig.GameScene");
        Emulator.waitUntil("no garden greeting", 5000, () -> ((Boolean) emulator.get(scene, "messageVisible")).booleanValue());
        while (((Boolean) emulator.get(scene, "messageVisible")).booleanValue()) emulator.press(Emulator.SOFT_LEFT);
        Object dog = emulator.get(game, "dog");
        Object world = emulator.get(game, "world");
        assertTrue(select(emulator, 35));
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no level menu", 5000, () -> GameDriver.menu(emulator, game) == 55);
        assertTrue(rowText(emulator, game, 0).endsWith("\n0"));
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no level", 20000, () -> ((Integer) emulator.get(world, "phase")).intValue() == 1);
        assertEquals(3, emulator.get(dog, "scene"));
        assertEquals(0x100, emulator.get(world, "levelCode"));
        Class<?> menu = emulator.type("orig.GameMenu");
        boolean[] unlocked = (boolean[]) emulator.get(menu, "unlocked");
        int[] best = (int[]) emulator.get(world, "bestScores256");
        // The player's note drifts towards the target; a tap while it is within 2 % of the screen
        // width slides it up for a good hit, which is the level's only judgement.
        long end = System.currentTimeMillis() + 30000;
        while (best[0] == 0 && System.currentTimeMillis() < end) {
            if (((Integer) emulator.get(world, "phase")).intValue() == 1 && !((Boolean) emulator.get(world, "sliding")).booleanValue()
                    && ((Integer) emulator.get(world, "outcome")).intValue() == 0 && ((Boolean) emulator.call(world, "isGoodHit")).booleanValue()) {
                emulator.press(Emulator.FIRE);
            }
            if (((Boolean) emulator.get(emulator.type("orig.GameScene"), "messageVisible")).booleanValue()) {
                emulator.press(Emulator.SOFT_LEFT);
            }
            Thread.sleep(20);
        }
        assertTrue(unlocked[0]);
        assertFalse(unlocked[1]);
        assertTrue("best " + best[0], best[0] > 0);
        until(emulator, "the trick not performed", 10000, () -> ((Integer) emulator.get(dog, "currentAnimation")).intValue() == 25);
        until(emulator, "the level not left", 10000, () -> !((Boolean) emulator.call(world, "isRunning")).booleanValue());

        GameDriver.closeMessages(emulator);
        assertTrue(select(emulator, 35));
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no level menu", 5000, () -> GameDriver.menu(emulator, game) == 55);
        assertTrue(rowText(emulator, game, 0).endsWith("\n" + best[0]));
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("level 3 not refused", 2000, () -> GameDriver.menu(emulator, game) == 61);

        int score = best[0];
        Emulator restarted = Emulator.restart();
        Class<?> again = restarted.type("orig.DogGame");
        GameDriver.intoWorld(restarted, again, 27);
        assertTrue(((boolean[]) restarted.get(restarted.type("orig.GameMenu"), "unlocked"))[0]);
        assertEquals(score, ((int[]) restarted.get(restarted.get(again, "world"), "bestScores256"))[0]);
    }

    /**
     * The garden's training spot (object 36) goes on with a group: right picks the second group,
     * whose first two tricks are learnt, and fire sends the dog to its first unlearnt level,
     * 0x202, whose clock then runs; the left soft key cancels it, unlearnt.
     */
    @Test
    public void theTrainingSpotGoesOnWithTheFirstUnlearntLevel() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        GameDriver.leave(emulator, game, 43, 3, 9);
        // The garden greets its first visit (text 128) a moment after it shows; it is closed at
        // once, before the dog walks on to another outdoor room.
        Class<?> scene = emulator.type("orig.GameScene");
        Emulator.waitUntil("no garden greeting", 5000, () -> ((Boolean) emulator.get(scene, "messageVisible")).booleanValue());
        while (((Boolean) emulator.get(scene, "messageVisible")).booleanValue()) emulator.press(Emulator.SOFT_LEFT);
        Object world = emulator.get(game, "world");
        boolean[] unlocked = (boolean[]) emulator.get(emulator.type("orig.GameMenu"), "unlocked");
        unlocked[7] = true;
        unlocked[8] = true;
        assertTrue(select(emulator, 36));
        emulator.press(Emulator.FIRE);
        pointerState(emulator, -6);
        emulator.press(Emulator.RIGHT);
        assertEquals(512, emulator.get(world, "page"));
        emulator.press(Emulator.FIRE);
        assertEquals(9, emulator.get(world, "cursor"));
        until(emulator, "no level 0x202", 20000, () -> get(emulator, world, "levelCode") == 0x202 && get(emulator, world, "phase") == 1);
        long left = ((Long) field(emulator, "timeLeft").get(world)).longValue();
        until(emulator, "the ring's clock stands", 2000, () -> ((Long) field(emulator, "timeLeft").get(world)).longValue() < left);
        emulator.press(Emulator.SOFT_LEFT);
        until(emulator, "the level not cancelled", 2000, () -> get(emulator, world, "phase") == 4);
        assertFalse(unlocked[9]);
    }

    /**
     * With the tricks of two groups learnt, the pointer's left key from the dog's body moves to
     * its head (part 4); fire there offers the groups, right picks the second, and in it right
     * and fire perform its second trick (animation 136).
     */
    @Test
    public void theDogPerformsALearntTrick() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        Object dog = emulator.get(game, "dog");
        Object world = emulator.get(game, "world");
        Class<?> menu = emulator.type("orig.GameMenu");
        // What training leaves: tricks 0, 7 and 8 learnt, so two groups begun.
        boolean[] unlocked = (boolean[]) emulator.get(menu, "unlocked");
        unlocked[0] = true;
        unlocked[7] = true;
        unlocked[8] = true;
        emulator.set(world, "unlockedCount", 2);
        int[] keys = {Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.LEFT, Emulator.LEFT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT};
        for (int i = 0; i < keys.length && ((Integer) emulator.get(menu, "state")).intValue() != 2; i++) {
            if (((Boolean) emulator.get(emulator.type("orig.GameScene"), "messageVisible")).booleanValue()) {
                emulator.press(Emulator.SOFT_LEFT);
            }
            emulator.press(keys[i]);
        }
        pointerState(emulator, 2);
        emulator.press(Emulator.FIRE);
        pointerState(emulator, -1);
        emulator.press(Emulator.LEFT);
        assertEquals(4, emulator.get(dog, "part"));
        emulator.press(Emulator.FIRE);
        pointerState(emulator, -7);
        emulator.press(Emulator.RIGHT);
        assertEquals(512, emulator.get(world, "page"));
        emulator.press(Emulator.FIRE);
        pointerState(emulator, -8);
        emulator.press(Emulator.RIGHT);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("the trick not performed", 2000, () -> ((Integer) emulator.get(dog, "currentAnimation")).intValue() == 136);
    }

    /**
     * In the study, the computer (object 32) opens on the needs chart, drawn from the dog's need
     * history; the left soft key shows the first help text. A quarter of an hour after that
     * first reading the next text is unlocked (with the new-text icon), and it is the one shown.
     */
    @Test
    public void theComputerShowsTheNeedsChartAndUnlocksHelpTexts() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        toRoom(emulator, game, 2);
        Object world = emulator.get(game, "world");
        assertTrue(select(emulator, 32));
        emulator.press(Emulator.FIRE);
        assertTrue(((Boolean) emulator.get(world, "showHelp")).booleanValue());
        assertTrue(((Boolean) emulator.get(world, "graphShown")).booleanValue());
        // The chart: need A's samples in red, need B's in blue, 0 % at the bottom of the box.
        int[] history = (int[]) emulator.get(emulator.get(game, "dog"), "levelHistory");
        for (int i = 0; i < 40; i++) {
            history[i] = 50;
            history[40 + i] = 0;
        }
        int x = ((Integer) emulator.get(world, "marginX")).intValue();
        int y = ((Integer) emulator.get(world, "boxY")).intValue();
        int w = ((Integer) emulator.get(world, "textW")).intValue();
        int h = ((Integer) emulator.get(world, "boxH")).intValue();
        int width = ((Integer) emulator.get(game, "screenWidth")).intValue();
        int height = ((Integer) emulator.get(game, "screenHeight")).intValue();
        Image screen = Image.createImage(width, height);
        emulator.call(world, "renderHelp", screen.getGraphics());
        assertEquals(0xFF0000, pixel(screen, x + w / 2, y + h - 1 - 50 * (h - 1) / 100));
        assertEquals(0x0000FF, pixel(screen, x + w / 2, y + h - 1));

        emulator.press(Emulator.SOFT_LEFT);
        assertFalse(((Boolean) emulator.get(world, "graphShown")).booleanValue());
        assertEquals(0, emulator.get(world, "level"));
        char[][] first = (char[][]) emulator.get(world, "lines");
        long due = ((Long) emulator.get(world, "nextLevelTime")).longValue();
        assertTrue(due - System.currentTimeMillis() > 890000);
        emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(((Boolean) emulator.get(world, "showHelp")).booleanValue());

        // A quarter of an hour later.
        emulator.set(world, "nextLevelTime", System.currentTimeMillis() - 1);
        Emulator.waitUntil("no new text", 2000, () -> ((Integer) emulator.get(world, "level")).intValue() == 1);
        assertFalse(((Boolean) emulator.get(world, "levelRead")).booleanValue());
        GameDriver.closeMessages(emulator);
        assertTrue(select(emulator, 32));
        emulator.press(Emulator.FIRE);
        emulator.press(Emulator.SOFT_LEFT);
        char[][] second = (char[][]) emulator.get(world, "lines");
        // The text of level 1 (id 145) in place of the first one's lines (the texts' wording is
        // alike for now).
        assertEquals(1, emulator.get(world, "level"));
        assertTrue(second != null && second != first);
        assertEquals(new String((char[]) emulator.call(game, "textFor", 145)).substring(0, 10), new String(second[2]).substring(0, 10));
    }

    /**
     * Score rules (the game paused): a level's score is the time left in centiseconds times
     * (2 << bonus) plus the hits net of the bonus; it goes to its mode's table (0x200: the second
     * group's, menu 56) only when it beats the best; a perfect run from level index 3 on adds a
     * gift to the cupboard (category 0), below index 3 it gives nothing.
     */
    @Test
    public void trainingScoresKeepTheBestPerLevelAndPerfectRunsGiveGifts() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        pause(emulator, game);
        Object world = emulator.get(game, "world");
        int[] best = (int[]) emulator.get(world, "bestScores512");
        Class<?> grid = emulator.type("orig.ItemGrid");

        finished(emulator, world, 0x203, 12340, 2, 5, false);
        assertEquals(1234 * (8 + 3), emulator.call(world, "computeScore"));
        assertEquals(13574, best[3]);
        assertEquals(0, ((int[]) emulator.get(world, "bestScores256"))[3]);
        assertEquals(0, ((int[]) emulator.get(world, "bestScores768"))[3]);
        finished(emulator, world, 0x203, 1000, 0, 0, false);
        assertEquals(200, emulator.call(world, "computeScore"));
        assertEquals(13574, best[3]);

        int gifts = ((Integer) emulator.call(grid, "countCells", 0)).intValue();
        finished(emulator, world, 0x202, 1000, 0, 0, true);
        emulator.call(world, "computeScore");
        assertEquals(gifts, emulator.call(grid, "countCells", 0));
        assertEquals(200, best[2]);
        finished(emulator, world, 0x203, 1000, 0, 0, true);
        emulator.call(world, "computeScore");
        assertEquals(gifts + 1, emulator.call(grid, "countCells", 0));
    }

    /**
     * Unlocking rules (the game paused): finishing a level learns the trick at the menu's
     * cursor, and the trick the dog then performs (trickAnimation) is the one the pointer offers for
     * that entry, for all 21 levels, and a group counts among those to perform from once its
     * first trick is learnt; finishing the seventh level of a group gives the group's reward
     * (messages 98, 192 and 178, page256Rewarded); a finished level is recorded only once.
     */
    @Test
    public void finishingALevelLearnsItsTrickAndTheSeventhRewardsTheGroup() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        pause(emulator, game);
        Object world = emulator.get(game, "world");
        Class<?> menu = emulator.type("orig.GameMenu");
        Class<?> rhythm = emulator.type("orig.RhythmGame");
        boolean[] unlocked = (boolean[]) emulator.get(menu, "unlocked");
        int[] tricks = (int[]) emulator.get(world, "pageIconIds");
        for (int i = 0; i < 21; i++) {
            if (i % 7 == 6) {
                continue;
            }
            running(emulator, world, ((i / 7 + 1) << 8) | i % 7, i);
            emulator.call(world, "completeLevel");
            assertTrue(unlocked[i]);
            assertEquals(tricks[i], emulator.get(world, "trickAnimation"));
            assertEquals(2, get(emulator, world, "phase"));
        }
        // Every group has its first trick: three groups to choose from when performing.
        assertEquals(3, emulator.get(world, "unlockedCount"));
        assertFalse(((Boolean) emulator.get(rhythm, "page256Rewarded")).booleanValue());

        Class<?> scene = emulator.type("orig.GameScene");
        int mark = ((Integer) emulator.get(scene, "writeIndex")).intValue();
        running(emulator, world, 0x106, 6);
        emulator.call(world, "completeLevel");
        assertEquals(tricks[6], emulator.get(world, "trickAnimation"));
        assertTrue(((Boolean) emulator.get(rhythm, "page256Rewarded")).booleanValue());
        int[] ids = (int[]) emulator.get(scene, "messageIds");
        StringBuilder queued = new StringBuilder();
        for (int i = mark; i != ((Integer) emulator.get(scene, "writeIndex")).intValue(); i = (i + 1) % 5) {
            queued.append(ids[i]).append(' ');
        }
        assertEquals("95 98 192 178 ", queued.toString());

        Object after = emulator.get(scene, "writeIndex");
        running(emulator, world, 0x106, 6);
        emulator.call(world, "completeLevel");
        assertEquals(after, emulator.get(scene, "writeIndex"));
    }

    /** The right soft key's pause menu: the world stands still while a test works on it. */
    private static void pause(Emulator emulator, Class<?> game) throws Exception {
        emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("no pause menu", 2000, () -> GameDriver.mode(emulator, game) == 7);
    }

    /** A level in play (phase 1) at the menu's cursor. */
    private static void running(Emulator emulator, Object world, int levelCode, int cursor) throws Exception {
        set(emulator, world, "levelCode", levelCode);
        set(emulator, world, "mode", levelCode & 0x700);
        set(emulator, world, "phase", 1);
        emulator.set(world, "page", levelCode & 0x700);
        emulator.set(world, "cursor", cursor);
    }

    /** A level just finished with the time left, bonus and hits given. */
    private static void finished(Emulator emulator, Object world, int levelCode, long timeLeft, int bonus, int hits, boolean perfect) throws Exception {
        set(emulator, world, "levelCode", levelCode);
        set(emulator, world, "mode", levelCode & 0x700);
        set(emulator, world, "timeLeft", timeLeft);
        set(emulator, world, "bonus", bonus);
        set(emulator, world, "hits", hits);
        emulator.set(world, "perfectRun", perfect);
    }

    /** A field of the mini-game (RhythmGame), whose names recur in other classes. */
    private static Field field(Emulator emulator, String name) throws Exception {
        Field field = emulator.type("orig.RhythmGame").getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(Emulator emulator, Object world, String name, Object value) throws Exception {
        field(emulator, name).set(world, value);
    }

    private static int get(Emulator emulator, Object world, String name) throws Exception {
        return field(emulator, name).getInt(world);
    }

    /** Waits for the condition, closing the game's messages meanwhile. */
    private static void until(Emulator emulator, String message, long timeoutMs, Emulator.Condition condition) throws Exception {
        Class<?> world = emulator.type("orig.GameScene");
        Emulator.waitUntil(message, timeoutMs, () -> {
            if (((Boolean) emulator.get(world, "messageVisible")).booleanValue()) {
                emulator.press(Emulator.SOFT_LEFT);
            }
            return condition.holds();
        });
    }

    /** Waits for the pointer's state (GameMenu.state). */
    private static void pointerState(Emulator emulator, int state) throws Exception {
        Class<?> menu = emulator.type("orig.GameMenu");
        Emulator.waitUntil("pointer state " + emulator.get(menu, "state") + ", not " + state, 2000,
            () -> ((Integer) emulator.get(menu, "state")).intValue() == state);
    }

    /** The pixel's RGB at (x, y). */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The text of a row of the menu on screen. */
    private static String rowText(Emulator emulator, Class<?> game, int row) throws Exception {
        char[][] frame = ((char[][][]) emulator.call(emulator.get(emulator.get(game, "instance"), "currentMenu"), "getFrames"))[row];
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < frame.length; i++) {
            text.append(i == 0 ? "" : "\n").append(frame[i]);
        }
        return text.toString();
    }

    /**
     * Puts the view and the dog in the given room the way a saved game's room is shown: the
     * pause menu's quit activity reloads the room on screen (screen 28), whose left soft key goes
     * back to play. (The doors between rooms are another job.)
     */
    private static void toRoom(Emulator emulator, Class<?> game, int room) throws Exception {
        Object dog = emulator.get(game, "dog");
        GameDriver.pause(emulator, game);
        emulator.set(dog, "shownScene", room);
        emulator.set(dog, "scene", room);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no question", 2000, () -> GameDriver.menu(emulator, game) == 50);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no room", 5000, () -> GameDriver.screen(emulator, game) == 27);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("not back in play", 5000, () -> GameDriver.screen(emulator, game) == 9);
    }

    /** Moves the selection with the arrow keys onto an object of the type in the room on screen. */
    private static boolean select(Emulator emulator, int type) throws Exception {
        Class<?> objects = emulator.type("orig.EntityManager");
        Object dog = emulator.get(emulator.type("orig.DogGame"), "dog");
        int[] keys = {Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT,
            Emulator.UP, Emulator.UP, Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN, Emulator.DOWN};
        for (int i = 0; i <= keys.length; i++) {
            if (((Boolean) emulator.get(emulator.type("orig.GameScene"), "messageVisible")).booleanValue()) {
                emulator.press(Emulator.SOFT_LEFT);
                i--;
                continue;
            }
            int slot = ((Integer) emulator.get(objects, "selectedSlot")).intValue();
            Object[] room = ((Object[][]) emulator.get(objects, "objects"))[((Integer) emulator.get(dog, "shownScene")).intValue()];
            if (((Integer) emulator.get(emulator.type("orig.GameMenu"), "state")).intValue() == 1 && slot != -1
                    && ((Byte) emulator.get(room[slot], "typeId")).intValue() == type) {
                return true;
            }
            if (i < keys.length) {
                emulator.press(keys[i]);
            }
        }
        return false;
    }
}
