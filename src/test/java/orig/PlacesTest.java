package orig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import emulator.Emulator;

public class PlacesTest {

    /**
     * In the kitchen (room 0), the door on the right (type 48, chosen with the right key) and fire
     * lead on to the next room of the house's cycle kitchen → lounge → study: the view loads that
     * room (the dog, unless grabbed, follows on its next walk). The left door (47) leads the other
     * way.
     */
    @Test
    public void theDoorsLeadThroughTheHouse() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 6 && !(seen.contains(1) && seen.contains(2)); i++) {
            seen.add(throughDoor(emulator, game, 48, Emulator.RIGHT));
        }
        assertTrue("rooms reached " + seen, seen.contains(1) && seen.contains(2));
        throughDoor(emulator, game, 47, Emulator.LEFT);
    }

    /**
     * Game time runs from the clock at three times real time. Just before midnight (the game
     * clock set back to the evening before), the shop's emptied counter is restocked and 40 coins
     * are paid as the new day begins; the hour after midnight is night, and a room entered at
     * night (the study, through the kitchen's left door) loads its object sheet in its night
     * palette (/stO_night.pal).
     */
    @Test
    public void aNewDayRestocksAndPaysAndTheNightHasItsPalettes() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        quiet(emulator);
        Class<?> grid = emulator.type("orig.ItemGrid");
        Class<?> base = emulator.type("orig.GameBase");
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long end = midnight.getTimeInMillis();
        setClock(emulator, game, end - 4000);
        assertEquals(23, emulator.get(base, "hour"));
        emulator.call(grid, "clearCategory", 6);
        int coins = ((Integer) emulator.get(game, "timeLimit")).intValue();

        // The game clock stands while a message is shown.
        Emulator.waitUntil("no midnight", 10000, () -> {
            if (((Boolean) emulator.get(emulator.type("orig.GameScene"), "messageVisible")).booleanValue()) {
                emulator.press(Emulator.SOFT_LEFT);
            }
            return ((Integer) emulator.get(base, "hour")).intValue() == 0;
        });
        assertEquals(coins + 40, emulator.get(game, "timeLimit"));
        assertTrue(((Integer) emulator.call(grid, "countCells", 6)).intValue() >= 14);
        assertEquals(1, emulator.get(base, "night"));

        quiet(emulator);
        assertEquals(2, throughDoor(emulator, game, 47, Emulator.LEFT));
        // The sheet's blank (transparent) pixel keeps its palette colour: the night's 0x000028
        // in place of the day's black.
        Object sheet = ((Object[]) emulator.get(emulator.type("orig.GameScene2"), "sceneSets"))[2];
        int[] px = new int[1];
        ((Image) emulator.get(sheet, "image")).getRGB(px, 0, 1, 0, 0, 1, 1);
        assertEquals(0x00000028, px[0]);
    }

    /**
     * A pet left running (the player let it live on while away) is caught up at the next start:
     * with the saved time set 10 hours back, the game clock moves on by 30 hours of game time,
     * the new day pays its 40 coins, the needs fall, and as more than an hour has passed the
     * game notes it (state 2, message 122 "alone for a long time" once in the world). Left with
     * the lounge on screen, the game starts again in the kitchen with the dog at its door, as
     * every session does (resumeTime and startup step 2 call resetState, and resumeTime sets the
     * mode back to 0 with it).
     */
    @Test
    public void timeAwayIsCaughtUpAtTheNextStart() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        int room = -1;
        for (int i = 0; i < 4 && room != 1; i++) {
            room = throughDoor(emulator, game, 48, Emulator.RIGHT);
        }
        assertEquals(1, room);
        emulator.set(game, "timeLimit", 100);
        emulator.set(game, "liveWhileAway", true);
        int levelA = ((Integer) emulator.get(emulator.get(game, "dog"), "levelA")).intValue();
        emulator.call(emulator.midlet(), "destroyApp", Boolean.TRUE);
        Emulator.waitUntil("the game did not end", 5000, emulator::destroyed);

        // Record "a": the player's name, the score table, the display text and a selection
        // (GameScreen.writeProgress), then DogGame.save: gameStarted, two names of 10 chars, score,
        // best score, coins, 21 unlocked flags, the real time of the save and the game time.
        byte[] save = Emulator.record("a", 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(save));
        in.readUTF();
        for (int n = in.readInt(); n > 0; n--) {
            in.readUTF();
            in.readInt();
        }
        in.readUTF();
        in.readInt();
        int at = save.length - in.available() + 1 + 40 + 12 + 21;
        long away = 10 * 3600000L;
        long savedGameTime = readLong(save, at + 8);
        writeLong(save, at, readLong(save, at) - away);
        RecordStore store = RecordStore.openRecordStore("a", false);
        store.setRecord(1, save, 0, save.length);
        store.closeRecordStore();

        final Emulator second = Emulator.restart();
        Class<?> again = second.type("orig.DogGame");
        GameDriver.atSoundQuestion(second, again);
        second.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no title", 5000, () -> GameDriver.mode(second, again) == 9);
        second.press('5');
        Emulator.waitUntil("no room after the title", 20000, () -> GameDriver.screen(second, again) == 27);
        long caughtUp = ((Long) second.get(again, "gameTime")).longValue() - savedGameTime;
        assertTrue("caught up " + caughtUp, caughtUp >= 3 * away && caughtUp < 3 * away + 600000L);
        assertEquals(140, second.get(again, "timeLimit"));
        Object dog = second.get(again, "dog");
        int after = ((Integer) second.get(dog, "levelA")).intValue();
        assertTrue(levelA + " -> " + after, after < levelA - 1000);
        Object canvas = second.get(again, "instance");
        assertEquals(2, ((Number) second.get(canvas, "awayState")).intValue());
        assertEquals(0, second.get(dog, "scene"));

        second.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no notice of the time away", 10000, () -> ((Number) second.get(canvas, "awayState")).intValue() == 0
                && ((Boolean) second.get(second.type("orig.GameScene"), "messageVisible")).booleanValue());
        assertEquals(0, second.get(dog, "shownScene"));
    }

    /**
     * The day/night rule (GameScene.updateDayNight on the game clock): from April to September the
     * hours 6 to 21 are day, otherwise 7 to 17; every other hour is night (night 1).
     */
    @Test
    public void daylightHoursFollowTheSeason() {
        GameScene world = new GameScene(null);
        int[][] cases = {{3, 5, 1}, {3, 6, 0}, {3, 21, 0}, {3, 22, 1}, {8, 21, 0}, {8, 22, 1},
            {9, 6, 1}, {9, 7, 0}, {9, 17, 0}, {9, 18, 1}, {2, 7, 0}, {2, 18, 1}, {0, 0, 1}, {6, 12, 0}};
        for (int[] c : cases) {
            DogGame.gameTime = DogGame.lastTime = time(2026, c[0], 10, c[1]);
            world.updateDayNight(true);
            assertEquals("month " + c[0] + " hour " + c[1], c[2], GameBase.night);
            assertEquals(c[1], GameBase.hour);
        }
    }

    /**
     * A new calendar day between the last clock reading and the current one (day of month,
     * month or year differing) restocks the shop, and pays 40 coins when the bonus is asked for;
     * later hours of the same day do neither.
     */
    @Test
    public void aNewCalendarDayRestocksTheShopAndPays() {
        GameScene world = new GameScene(null);
        ItemGrid.initCells();
        long[][] days = {
            {time(2026, 4, 5, 1), time(2026, 4, 5, 23), 0},
            {time(2026, 4, 5, 23), time(2026, 4, 6, 0), 1},
            {time(2026, 0, 5, 12), time(2026, 1, 5, 12), 1},
            {time(2025, 0, 5, 12), time(2026, 0, 5, 12), 1},
        };
        for (long[] d : days) {
            for (boolean bonus : new boolean[] {true, false}) {
                ItemGrid.clearCategory(6);
                DogGame.timeLimit = 10;
                DogGame.lastTime = d[0];
                DogGame.gameTime = d[1];
                world.updateDayNight(bonus);
                boolean newDay = d[2] == 1;
                assertEquals(newDay ? 14 : 0, Math.min(14, ItemGrid.countCells(6)));
                assertEquals(newDay && bonus ? 50 : 10, DogGame.timeLimit);
            }
        }
    }

    /**
     * The game clock (DogGame.updateClock) moves on by three times the real time since the last
     * tick; a reset measures afresh without moving, and a clock that went back counts as 0.
     */
    @Test
    public void theGameClockRunsAtThreeTimesRealTime() {
        DogGame.gameTime = 1000000L;
        DogGame.lastTick = System.currentTimeMillis() - 1000;
        DogGame.updateClock(false);
        assertTrue(DogGame.tickDelta >= 1000 && DogGame.tickDelta < 2000);
        assertEquals(1000000L, DogGame.lastTime);
        assertEquals(1000000L + 3 * DogGame.tickDelta, DogGame.gameTime);
        long before = DogGame.gameTime;
        DogGame.lastTick = System.currentTimeMillis() - 1000;
        DogGame.updateClock(true);
        assertEquals(0, DogGame.tickDelta);
        assertEquals(before, DogGame.gameTime);
        DogGame.lastTick = System.currentTimeMillis() + 60000;
        DogGame.updateClock(false);
        assertEquals(0, DogGame.tickDelta);
        assertEquals(before, DogGame.gameTime);
    }

    private static long time(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, 30);
        return c.getTimeInMillis();
    }

    /**
     * Selects the door of the given type in the room on screen with the keys, takes it with fire,
     * and waits until the view shows the room behind it; returns that room.
     */
    private static int throughDoor(Emulator emulator, Class<?> game, int door, int key) throws Exception {
        quiet(emulator);
        Object dog = emulator.get(game, "dog");
        Class<?> objects = emulator.type("orig.EntityManager");
        int room = ((Integer) emulator.get(dog, "shownScene")).intValue();
        // The pointer moves to the nearest thing in the key's direction, which may be the dog;
        // up and down between the side keys lead past it.
        int[] keys = {key, key, Emulator.DOWN, key, Emulator.UP};
        for (int i = 0; i < 20 && selected(emulator, objects, room) != door; i++) {
            emulator.press(keys[i % keys.length]);
        }
        assertEquals(door, selected(emulator, objects, room));
        Class<?> rooms = emulator.type("orig.GameScene2");
        int next = ((Integer) emulator.call(rooms, door == 48 ? "nextInCycle" : "previousInCycle", room)).intValue();
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no room " + next + " behind door " + door + " of room " + room, 10000,
                () -> ((Integer) emulator.get(dog, "shownScene")).intValue() == next);
        return next;
    }

    private static int selected(Emulator emulator, Class<?> objects, int room) throws Exception {
        int slot = ((Integer) emulator.get(objects, "selectedSlot")).intValue();
        return slot < 0 ? -1 : ((Number) emulator.get(((Object[][]) emulator.get(objects, "objects"))[room][slot], "typeId")).intValue();
    }

    /** Closes the messages the world shows until none has come for two seconds. */
    private static void quiet(Emulator emulator) throws Exception {
        Class<?> world = emulator.type("orig.GameScene");
        long quiet = System.currentTimeMillis();
        for (long end = quiet + 20000; System.currentTimeMillis() - quiet < 2000 && System.currentTimeMillis() < end;) {
            if (((Boolean) emulator.get(world, "messageVisible")).booleanValue()) {
                emulator.press(Emulator.SOFT_LEFT);
                quiet = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
    }

    /**
     * Sets the game clock, which the game's loop moves on every frame; tried again until the
     * game has taken it.
     */
    private static void setClock(Emulator emulator, Class<?> game, long time) throws Exception {
        for (int i = 0; i < 10; i++) {
            emulator.set(game, "gameTime", time);
            Thread.sleep(100);
            long now = ((Long) emulator.get(game, "gameTime")).longValue();
            if (now >= time && now < time + 1000) return;
        }
        throw new AssertionError("the game clock was not set");
    }

    private static long readLong(byte[] b, int at) {
        long v = 0;
        for (int i = 0; i < 8; i++) v = v << 8 | (b[at + i] & 0xFF);
        return v;
    }

    private static void writeLong(byte[] b, int at, long v) {
        for (int i = 7; i >= 0; i--, v >>= 8) b[at + i] = (byte) v;
    }
}
