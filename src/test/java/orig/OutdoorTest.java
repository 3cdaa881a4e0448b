package orig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import emulator.Emulator;

/**
 * Issue 7's places outside the house: the exits (object 46) between the house, the outdoor
 * cycle and the shop, and the outdoor cycle's doors, from the game's MIDlet with keys as key
 * events.
 */
public class OutdoorTest {

    /**
     * From the start, the kitchen's exit (type 46), labelled "leave the house" (text 43), leads
     * to the garden (room 3) in play (mode 0, screen 9). There the right door (48) leads on
     * through the outdoor cycle garden → lake → park and the left door (47) the other way, each
     * door labelled with the room behind it. The outdoor exit (44) leads to the shop (room 6),
     * which runs in mode 2 on screen 30 and greets with text 99 by day or 100 at night; its exit
     * (104) leads home to the kitchen.
     */
    @Test
    public void theExitsLeadFromTheHouseOutdoorsToTheShopAndHome() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        Class<?> base = emulator.type("orig.GameBase");
        GameDriver.intoWorld(emulator, game, 5);
        GameDriver.leave(emulator, game, 43, 3, 9);
        Object dog = emulator.get(game, "dog");
        assertEquals(3, emulator.get(dog, "scene"));
        assertEquals(0, emulator.get(base, "currentMode"));

        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 6 && !(seen.contains(4) && seen.contains(5)); i++) {
            int room = throughDoor(emulator, game, 48);
            assertTrue("outdoor room " + room, room >= 3 && room <= 5);
            seen.add(room);
        }
        assertTrue("rooms reached " + seen, seen.contains(4) && seen.contains(5));
        throughDoor(emulator, game, 47);

        GameDriver.leave(emulator, game, 44, 6, 30);
        assertEquals(2, emulator.get(base, "currentMode"));
        Class<?> world = emulator.type("orig.GameScene");
        Emulator.waitUntil("no welcome", 5000, () -> ((Boolean) emulator.get(world, "messageVisible")).booleanValue());
        assertShows(emulator, game, 99 + ((Integer) emulator.get(base, "night")).intValue(), "");

        GameDriver.leave(emulator, game, 104, 0, 9);
        assertEquals(0, emulator.get(dog, "scene"));
        assertEquals(0, emulator.get(base, "currentMode"));
    }

    /**
     * In the shop, reached from the start through the house's and the garden's exits, a counter
     * opens its grid with prices; fire on a cell shows the price and the left soft key pays it.
     * The first food of counter 42 goes into the cupboard (category 0). A toy of counter 44 goes
     * into the toy box (category 2) and stays on offer; taken again, it is sold back for its
     * price. The lottery ticket (55) costs 1 coin and wins 100 (text 117) or nothing (118). The
     * flowers (57, on offer after the debug code that stocks every item) change the vase's
     * flowers (text 120) and leave the counter.
     */
    @Test
    public void theShopSellsForCoinsAndBuysBack() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        // The flowers are a special the daily stock offers only now and then; the debug code
        // #6244 stocks every item.
        GameDriver.type(emulator, "#6244");
        Emulator.waitUntil("no flowers on offer", 2000, () -> count(emulator, 8, (short) 57) == 1);
        GameDriver.leave(emulator, game, 43, 3, 9);
        GameDriver.leave(emulator, game, 44, 6, 30);
        Class<?> grid = emulator.type("orig.ItemGrid");
        int coins = coins(emulator, game);
        short food = ((short[][]) emulator.get(grid, "cells"))[6][2];
        int stored = count(emulator, 0, food);
        assertEquals(coins - buy(emulator, 42, 6, food, 2), coins(emulator, game));
        assertEquals(stored + 1, count(emulator, 0, food));

        short toy = 0;
        while (count(emulator, 2, toy) != 0 || ((Integer) emulator.call(emulator.type("orig.EntityManager"), "findSlot", (int) toy, 2)).intValue() != -1) toy++;
        coins = coins(emulator, game);
        int price = buy(emulator, 44, 8, toy, 2);
        assertEquals(coins - price, coins(emulator, game));
        assertEquals(1, count(emulator, 2, toy));
        assertEquals(price, buy(emulator, 44, 8, toy, 3));
        assertEquals(coins, coins(emulator, game));
        assertEquals(0, count(emulator, 2, toy));

        Class<?> scene = emulator.type("orig.GameScene");
        buy(emulator, 44, 8, (short) 55, 2);
        Emulator.waitUntil("no lottery message", 2000, () -> ((Boolean) emulator.get(scene, "messageVisible")).booleanValue());
        boolean won = coins(emulator, game) == coins - 1 + 100;
        assertEquals(coins - 1 + (won ? 100 : 0), coins(emulator, game));
        assertShows(emulator, game, won ? 117 : 118, "100");

        Class<?> rooms = emulator.type("orig.GameScene2");
        int flowers = ((Integer) emulator.get(rooms, "flowerIndex")).intValue();
        buy(emulator, 44, 8, (short) 57, 2);
        assertEquals((flowers + 1) % 5, emulator.get(rooms, "flowerIndex"));
        Emulator.waitUntil("no flowers message", 2000, () -> ((Boolean) emulator.get(scene, "messageVisible")).booleanValue());
        assertShows(emulator, game, 120, "");
        assertEquals(0, count(emulator, 8, (short) 57));
    }

    /**
     * At the lake (the garden's right door), the ice-cream seller (37) asks 6 coins; the left
     * soft key pays and puts an ice cream (38) in the room, and the seller offers no more. The
     * ball bag (39) opens its grid (category 4). When the dog has eaten the ice cream (the end of
     * its use, here while the next room is shown), the seller offers again.
     */
    @Test
    public void atTheLakeTheIceCreamCostsSixCoinsAndTheBallBagOpensItsGrid() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        GameDriver.leave(emulator, game, 43, 3, 9);
        while (throughDoor(emulator, game, 48) != 4) {
        }
        GameDriver.closeMessagesUntilQuiet(emulator, 2000);
        Class<?> base = emulator.type("orig.GameBase");
        Class<?> objects = emulator.type("orig.EntityManager");
        int coins = coins(emulator, game);
        GameDriver.use(emulator, 37, "no offer", () -> ((Integer) emulator.get(base, "overlay")).intValue() == 3);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no ice cream", 2000, () -> ((Integer) emulator.call(objects, "findSlot", 38, 4)).intValue() != -1);
        assertEquals(coins - 6, coins(emulator, game));
        Object seller = ((Object[][]) emulator.get(objects, "objects"))[4][((Integer) emulator.call(objects, "findSlot", 37, 4)).intValue()];
        assertEquals(0, ((Short) emulator.get(seller, "flags")).intValue() & 1);

        GameDriver.use(emulator, 39, "no grid", () -> ((Integer) emulator.get(base, "overlay")).intValue() == 2);
        assertEquals(4, emulator.get(emulator.type("orig.ItemGrid"), "gridCategory"));

        emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("the grid is still open", 2000, () -> ((Integer) emulator.get(base, "overlay")).intValue() != 2);
        while (throughDoor(emulator, game, 48) == 4) {
        }
        synchronized (emulator.get(GameDriver.canvas(emulator), "frameLock")) {
            // Unless the dog has eaten it meanwhile.
            int iceCream = ((Integer) emulator.call(objects, "findSlot", 38, 4)).intValue();
            if (iceCream != -1) emulator.call(emulator.type("orig.ItemGrid"), "putAway", iceCream, 4);
        }
        assertEquals(1, ((Short) emulator.get(seller, "flags")).intValue() & 1);
    }

    /**
     * The rooms' groups and the doors' cycles: 0-2 the house, 3-5 outdoors, 6 the shop; each of
     * the first two groups is a cycle (kitchen → lounge → study, garden → lake → park), and the
     * shop has no doors.
     */
    @Test
    public void roomsFormTheHouseAndOutdoorCyclesAndTheShop() {
        int[] groups = {0, 0, 0, 1, 1, 1, 2};
        int[] next = {1, 2, 0, 4, 5, 3, -1};
        for (int room = 0; room < 7; room++) {
            assertEquals(groups[room], GameScene2.sceneGroup(room));
            assertEquals(next[room], GameScene2.nextInCycle(room));
            if (next[room] != -1) {
                assertEquals(room, GameScene2.previousInCycle(next[room]));
            }
        }
        assertEquals(-1, GameScene2.previousInCycle(6));
    }

    /**
     * Takes the door of the given type in the room on screen (chosen with the keys), checks that
     * its label names the room before or after this one in the cycle, and waits until the view
     * shows that room; returns it. Tried again when the dog's own walk to another room took the
     * view along meanwhile.
     */
    private static int throughDoor(Emulator emulator, Class<?> game, int door) throws Exception {
        Object dog = emulator.get(game, "dog");
        Class<?> rooms = emulator.type("orig.GameScene2");
        int[] names = (int[]) emulator.get(emulator.type("orig.SoundConstants"), "sceneLabels");
        for (int attempt = 0; attempt < 4; attempt++) {
            GameDriver.closeMessagesUntilQuiet(emulator, 1500);
            int room = ((Integer) emulator.get(dog, "shownScene")).intValue();
            assertTrue("no door " + door + " in room " + room, GameDriver.select(emulator, door));
            int next = ((Integer) emulator.call(rooms, door == 48 ? "nextInCycle" : "previousInCycle", room)).intValue();
            if (((Integer) emulator.get(dog, "shownScene")).intValue() != room) continue;
            assertEquals("label of door " + door + " of room " + room, names[next], emulator.get(emulator.get(game, "world"), "labelText"));
            emulator.press(Emulator.FIRE);
            Emulator.waitUntil("no room behind door " + door + " of room " + room, 10000,
                    () -> ((Integer) emulator.get(dog, "shownScene")).intValue() != room);
            if (((Integer) emulator.get(dog, "shownScene")).intValue() == next) return next;
        }
        throw new AssertionError("door " + door + " not taken");
    }

    /**
     * Opens the shop's counter, moves the grid's cursor with the keys onto the record of the
     * item in the counter's category, takes it and waits for the dialog of the given kind (2 the
     * price, 3 the sale back), then pays with the left soft key; returns the record's price.
     */
    private static int buy(Emulator emulator, int counter, int category, short item, int dialog) throws Exception {
        Class<?> grid = emulator.type("orig.ItemGrid");
        GameDriver.closeMessagesUntilQuiet(emulator, 1000);
        assertTrue(GameDriver.select(emulator, counter));
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no grid", 2000, () -> ((Integer) emulator.get(emulator.type("orig.GameBase"), "overlay")).intValue() == 2);
        short[] cells = ((short[][]) emulator.get(grid, "cells"))[category];
        int record = 0;
        while (cells[record * 4] == -1 || cells[record * 4 + 2] != item) record++;
        int pageSize = ((Integer) emulator.get(grid, "pageSize")).intValue();
        int columns = ((Integer) emulator.get(grid, "columns")).intValue();
        for (int i = 0; i < 80; i++) {
            int cursor = ((Integer) emulator.get(grid, "cursorIndex")).intValue();
            if (((Integer) emulator.get(grid, "pageIndex")).intValue() * pageSize + cursor == record) break;
            emulator.press(cursor / columns != record % pageSize / columns ? Emulator.DOWN : Emulator.RIGHT);
        }
        int price = cells[record * 4 + 3];
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no dialog " + dialog, 2000, () -> ((Integer) emulator.get(grid, "gridMessage")).intValue() == dialog);
        for (int i = 0; i < 5 && ((Integer) emulator.get(grid, "gridMessage")).intValue() == dialog; i++) {
            emulator.press(Emulator.SOFT_LEFT);
        }
        return price;
    }

    /** Checks that the message on screen is the text, with the owner's name for $0 and the value for $1. */
    private static void assertShows(Emulator emulator, Class<?> game, int text, String value) throws Exception {
        String expected = new String((char[]) emulator.call(game, "textFor", text))
            .replace("$0", new String((char[]) emulator.get(game, "ownerName"))).replace("$1", value).replaceAll("\\s+", " ");
        StringBuilder shown = new StringBuilder();
        for (char[] line : (char[][]) emulator.get(emulator.get(game, "instance"), "dialogLines")) {
            shown.append(shown.length() == 0 ? "" : " ").append(line);
        }
        assertEquals(expected, shown.toString());
    }

    /** How many records of the category hold the item. */
    private static int count(Emulator emulator, int category, short item) throws Exception {
        short[] cells = ((short[][]) emulator.get(emulator.type("orig.ItemGrid"), "cells"))[category];
        int n = 0;
        for (int i = 0; i < cells.length; i += 4) {
            if (cells[i] != -1 && cells[i + 2] == item) n++;
        }
        return n;
    }

    private static int coins(Emulator emulator, Class<?> game) throws Exception {
        return ((Integer) emulator.get(game, "timeLimit")).intValue();
    }
}
