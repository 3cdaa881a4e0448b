package orig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import emulator.Emulator;

public class ItemsTest {

    private Emulator emulator;
    private Class<?> game;
    private Object dog;

    /** A new game from the MIDlet's start, in the world view of the kitchen. */
    private void newGame() throws Exception {
        emulator = GameDriver.start();
        game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        dog = emulator.get(game, "dog");
    }

    private Object[] objects(int room) throws Exception {
        return ((Object[][]) emulator.get(emulator.type("orig.EntityManager"), "objects"))[room];
    }

    private int slotOf(int room, int type) throws Exception {
        Object[] objects = objects(room);
        for (int i = 0; i < objects.length; i++) {
            if (((Byte) emulator.get(objects[i], "typeId")).intValue() == type) return i;
        }
        return -1;
    }

    private int flags(int room, int type) throws Exception {
        return ((Short) emulator.get(objects(room)[slotOf(room, type)], "flags")).intValue();
    }

    private int menuState() throws Exception {
        return ((Integer) emulator.get(emulator.type("orig.GameMenu"), "state")).intValue();
    }

    private int room() throws Exception {
        return ((Integer) emulator.get(dog, "shownScene")).intValue();
    }

    private short[] cells(int category) throws Exception {
        return ((short[][]) emulator.get(emulator.type("orig.ItemGrid"), "cells"))[category];
    }

    /** A key in play, after closing any message the game has put up meanwhile. */
    private void key(int code) throws Exception {
        GameDriver.closeMessages(emulator);
        emulator.press(code);
    }

    /** The type of the object the hand has selected in the room shown, or -1. */
    private int selectedType() throws Exception {
        int slot = ((Integer) emulator.get(emulator.type("orig.EntityManager"), "selectedSlot")).intValue();
        if (slot < 0 || menuState() != 1) return -1;
        return ((Byte) emulator.get(objects(room())[slot], "typeId")).intValue();
    }

    /**
     * Moves the hand with the arrow keys, each time toward the object of the given type (or the
     * dog, for -1), until it is selected.
     */
    private void select(int type) throws Exception {
        Object[] objects = objects(room());
        Map<Integer, Integer> visits = new HashMap<Integer, Integer>();
        for (int i = 0; i < 20 && (type == -1 ? menuState() != 2 : selectedType() != type); i++) {
            int tx, ty;
            if (type == -1) {
                tx = ((Integer) emulator.get(dog, "screenX")).intValue();
                ty = ((Integer) emulator.get(dog, "screenY")).intValue();
            } else {
                tx = ((Short) emulator.get(objects[slotOf(room(), type)], "drawX")).intValue();
                ty = ((Short) emulator.get(objects[slotOf(room(), type)], "drawY")).intValue();
            }
            int slot = menuState() == 2 ? -2 : ((Integer) emulator.get(emulator.type("orig.EntityManager"), "selectedSlot")).intValue();
            int x = 0, y = 0;
            if (slot == -2) {
                x = ((Integer) emulator.get(dog, "screenX")).intValue();
                y = ((Integer) emulator.get(dog, "screenY")).intValue();
            } else if (slot >= 0) {
                x = ((Short) emulator.get(objects[slot], "drawX")).intValue();
                y = ((Short) emulator.get(objects[slot], "drawY")).intValue();
            }
            // Back on a place already seen, the other axis is tried.
            visits.merge(slot, 1, Integer::sum);
            boolean other = visits.get(slot) % 2 == 0;
            int dx = tx - x, dy = ty - y;
            boolean horizontal = (Math.abs(dx) > Math.abs(dy)) != other;
            key(horizontal ? (dx > 0 ? Emulator.RIGHT : Emulator.LEFT) : (dy > 0 ? Emulator.DOWN : Emulator.UP));
        }
        assertTrue("the hand did not reach " + type + " in room " + room() + ", state " + menuState() + ", selected " + selectedType(), type == -1 ? menuState() == 2 : selectedType() == type);
    }

    /** Walks through the right-hand doors (type 48) until the room is shown. */
    private void goTo(int target) throws Exception {
        for (int i = 0; i < 3 && room() != target; i++) {
            int from = room();
            select(48);
            key(Emulator.FIRE);
            Emulator.waitUntil("the door did not lead on", 10000, () -> room() != from);
        }
        assertEquals(target, room());
    }

    /**
     * Opens the cupboard's grid and takes its first cell, the food of a new game, into the bowl;
     * then makes hunger's check due.
     */
    private void feed() throws Exception {
        select(25);
        key(Emulator.FIRE);
        Emulator.waitUntil("no grid", 2000, () -> ((Integer) emulator.get(emulator.type("orig.GameBase"), "overlay")).intValue() == 2);
        key(Emulator.FIRE);
        Emulator.waitUntil("the bowl is empty", 2000, () -> (flags(0, 27) & 2) != 0);
        checkDue(1);
    }

    /**
     * The dog acts on a need only when that need's check comes round (every 35 s for hunger and
     * 30 s for thirst, counted from the game's start): a test that fills a bowl makes the check
     * of that need due at once.
     */
    private void checkDue(int need) throws Exception {
        ((long[]) emulator.get(dog, "needCheckTimes"))[(Integer) emulator.call(dog, "findNeed", need)] = System.currentTimeMillis() - 35000L;
    }

    /**
     * In the kitchen, the cupboard opens its grid (category 0: the new game's food, id -4) with
     * the hand on its first cell.
     */
    @Test
    public void cupboardOpensItsGrid() throws Exception {
        newGame();
        select(25);
        key(Emulator.FIRE);
        Class<?> grid = emulator.type("orig.ItemGrid");
        Emulator.waitUntil("no grid", 2000, () -> ((Integer) emulator.get(emulator.type("orig.GameBase"), "overlay")).intValue() == 2);
        assertEquals(0, emulator.get(grid, "gridCategory"));
        assertArrayEquals(new short[] {-4, -1, -1, -1, -1, -1}, (short[]) emulator.get(grid, "itemIds"));
        assertEquals(0, emulator.get(grid, "cursorIndex"));
    }

    /**
     * The food taken from the cupboard fills the food bowl (type 27, flag 2) and leaves the grid;
     * the dog goes to the bowl and eats it up, which fills its first need.
     */
    @Test
    public void foodFillsTheBowl() throws Exception {
        newGame();
        emulator.set(dog, "levelA", 20000);
        feed();
        assertEquals(-1, cells(0)[0]);
        assertEquals(-4, emulator.get(dog, "bowlFood"));
        Emulator.waitUntil("the dog did not eat", 30000, () -> (flags(0, 27) & 2) == 0);
        assertTrue(((Integer) emulator.get(dog, "levelA")).intValue() > 20000);
    }

    /**
     * After a meal the dog needs to go; carried with the hand's grab, it is taken over the
     * newspaper, and let go there its droppings count toward the streak.
     */
    @Test
    public void droppingsOnTheNewspaperBuildAStreak() throws Exception {
        newGame();
        feed();
        Emulator.waitUntil("the dog does not need to go", 60000, () -> Boolean.TRUE.equals(emulator.get(dog, "droppingsDue")));
        select(-1);
        key(Emulator.FIRE);
        Emulator.waitUntil("no hand", 2000, () -> menuState() == -1);
        // From the head (13), left goes to part 2 and then to part 1, where the hand grabs.
        key(Emulator.LEFT);
        key(Emulator.LEFT);
        Emulator.waitUntil("not on part 1", 2000, () -> ((Integer) emulator.get(dog, "part")).intValue() == 1);
        key(Emulator.FIRE);
        Emulator.waitUntil("not carried", 2000, () -> ((Integer) emulator.get(dog, "state")).intValue() == 10);
        Thread.sleep(3000);
        key(Emulator.FIRE);
        Emulator.waitUntil("no droppings", 10000, () -> slotOf(0, 49) != -1);
        assertEquals(1, emulator.get(dog, "streak"));
    }

    /**
     * The kitchen tap, turned on with the hand, runs for a while and then fills the water bowl
     * (type 28, flag 2, with water 18 for the dog); the dog drinks it, which fills its second
     * need. Once the bowl is full, thirst's check is made due; at levelB 20000 thirst ranks
     * first among a new game's needs.
     */
    @Test
    public void tapFillsTheWaterBowl() throws Exception {
        newGame();
        emulator.set(dog, "levelB", 20000);
        select(26);
        key(Emulator.FIRE);
        Emulator.waitUntil("the tap is off", 2000, () -> (flags(0, 26) & 2) != 0);
        Emulator.waitUntil("the water bowl is empty", 10000, () -> (flags(0, 28) & 2) != 0);
        assertEquals(0, flags(0, 26) & 2);
        assertEquals(18, emulator.get(dog, "bowlDrink"));
        checkDue(2);
        Emulator.waitUntil("the dog did not drink", 30000, () -> (flags(0, 28) & 2) == 0);
        assertTrue(((Integer) emulator.get(dog, "levelB")).intValue() > 20000);
    }

    /**
     * Through the house's doors: the lounge's toy box opens its grid (category 1, the new game's
     * treat 20) and the right soft key closes it; in the study, the toy box opens its grid
     * (category 2, the new game's toy 4); the toy taken is placed in the room (type 4, flag 2)
     * and leaves the grid, and the toy used with the hand goes back into the grid.
     */
    @Test
    public void toyIsPlacedAndReturnsToItsGrid() throws Exception {
        newGame();
        goTo(1);
        select(29);
        key(Emulator.FIRE);
        Emulator.waitUntil("no grid", 2000, () -> ((Integer) emulator.get(emulator.type("orig.GameBase"), "overlay")).intValue() == 2);
        assertEquals(1, emulator.get(emulator.type("orig.ItemGrid"), "gridCategory"));
        assertArrayEquals(new short[] {20, -1, -1, -1, -1}, (short[]) emulator.get(emulator.type("orig.ItemGrid"), "itemIds"));
        emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("the grid is still open", 2000, () -> ((Integer) emulator.get(emulator.type("orig.GameBase"), "overlay")).intValue() != 2);
        goTo(2);
        select(31);
        key(Emulator.FIRE);
        Emulator.waitUntil("no grid", 2000, () -> ((Integer) emulator.get(emulator.type("orig.GameBase"), "overlay")).intValue() == 2);
        assertEquals(2, emulator.get(emulator.type("orig.ItemGrid"), "gridCategory"));
        assertEquals(4, ((short[]) emulator.get(emulator.type("orig.ItemGrid"), "itemIds"))[0]);
        key(Emulator.FIRE);
        Emulator.waitUntil("no toy in the room", 2000, () -> slotOf(2, 4) != -1);
        assertEquals(-1, cells(2)[0]);
        assertTrue((flags(2, 4) & 2) != 0);
        select(4);
        key(Emulator.FIRE);
        Emulator.waitUntil("the toy is still in the room", 2000, () -> slotOf(2, 4) == -1);
        assertEquals(4, cells(2)[2]);
        assertEquals(7, cells(2)[1]);
    }

    /**
     * After the dog's droppings (here its own, in the kitchen after a meal), the next room
     * entered indoors (here the kitchen again, after the pause menu's quit activity and back to
     * play) cleans up what it left outside, a dropping in the garden (put there by the test), and
     * takes 30 coins for it.
     */
    @Test
    public void droppingsInTheGardenCostCoins() throws Exception {
        newGame();
        feed();
        Emulator.waitUntil("no droppings", 90000, () -> slotOf(0, 49) != -1);
        emulator.call(emulator.type("orig.EntityManager"), "spawnEntry", 3, 49, 120, 0, 150, 7, 0L);
        int coins = ((Integer) emulator.get(game, "timeLimit")).intValue();
        key(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("no pause menu", 2000, () -> GameDriver.menu(emulator, game) == 49);
        for (int i = 0; i < 3; i++) emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no question", 2000, () -> GameDriver.menu(emulator, game) == 50);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no room", 5000, () -> GameDriver.screen(emulator, game) == 27);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("the garden is not cleaned", 5000, () -> slotOf(3, 49) == -1);
        assertEquals(coins - 30, emulator.get(game, "timeLimit"));
    }

    /**
     * The grid's cursor (the cupboard: 3 columns, 2 rows, one page) wraps within its row and
     * column, and the marker follows it to the centre of the cell as painted (the title is wider
     * than the grid, so the columns are spread by a gap); taking an empty cell does nothing and
     * leaves the grid open; the right soft key closes it with the food still in it.
     */
    @Test
    public void gridCursorWrapsAndAnEmptyCellGivesNothing() throws Exception {
        newGame();
        select(25);
        key(Emulator.FIRE);
        Class<?> grid = emulator.type("orig.ItemGrid");
        Class<?> base = emulator.type("orig.GameBase");
        Emulator.waitUntil("no grid", 2000, () -> ((Integer) emulator.get(base, "overlay")).intValue() == 2);
        int gap = ((Integer) emulator.get(grid, "gapX")).intValue();
        int cell = ((Integer) emulator.get(grid, "cellWidth")).intValue();
        int left = ((Integer) emulator.get(grid, "gridX")).intValue() + gap + (cell >> 1);
        assertTrue(gap > 0);
        int[][] moves = {{Emulator.LEFT, 2}, {Emulator.RIGHT, 0}, {Emulator.UP, 3}, {Emulator.RIGHT, 4}, {Emulator.RIGHT, 5}, {Emulator.RIGHT, 3}, {Emulator.DOWN, 0}, {Emulator.DOWN, 3}};
        for (int[] move : moves) {
            emulator.press(move[0]);
            Emulator.waitUntil("cursor or marker not at " + move[1], 2000, () -> ((Integer) emulator.get(grid, "cursorIndex")).intValue() == move[1]
                    && ((Integer) emulator.get(grid, "markerX")).intValue() == left + move[1] % 3 * (cell + gap));
            assertEquals(0, emulator.get(grid, "pageIndex"));
        }
        emulator.press(Emulator.FIRE);
        Thread.sleep(500);
        assertEquals(2, emulator.get(base, "overlay"));
        assertEquals(-4, cells(0)[2]);
        assertEquals(0, flags(0, 27) & 2);
        emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("the grid is still open", 2000, () -> ((Integer) emulator.get(base, "overlay")).intValue() != 2);
        assertEquals(-4, cells(0)[2]);
        assertEquals(9, GameDriver.screen(emulator, game));
    }

    // The rules under the shop and the grids, on the classes themselves (outside the emulator).

    private static short[] record(int category, int index) {
        short[] r = new short[4];
        System.arraycopy(ItemGrid.cells[category], index * 4, r, 0, 4);
        return r;
    }

    /** The records of a category that are taken, as "id:price". */
    private static String stock(int category) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ItemTable.categorySizes[category]; i++) {
            if (ItemGrid.cells[category][i * 4] != -1) s.append(ItemGrid.cells[category][i * 4 + 2]).append(':').append(ItemGrid.cells[category][i * 4 + 3]).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * The daily restock offers the foods (category 6), the treats (7) and the toys and balls (8)
     * at their prices, with at most one of the six specials; a treat or toy special that is
     * already owned is not offered.
     */
    @Test
    public void dailyRestockOffersTheStockAtItsPrices() {
        ItemGrid.initCells();
        String foods = "-1:12 -2:15 -3:20 -4:7 -5:5 -6:10 -7:9 -8:9 -9:5 -10:15 -11:8 -12:8 -13:10 -14:9";
        String toys = "0:15 1:20 2:8 3:12 4:2 5:45 7:70 8:60 9:20 16:10 10:15 11:5 12:20 55:1";
        java.util.Set<String> specials = new java.util.HashSet<String>();
        for (int day = 0; day < 200; day++) {
            GameScene.restockShop();
            assertEquals("21:10 22:20 23:15 24:12", stock(7));
            String food = stock(6), toy = stock(8);
            assertTrue(food, food.startsWith(foods));
            assertTrue(toy, toy.startsWith(toys));
            String special = (food.substring(foods.length()) + toy.substring(toys.length())).trim();
            assertTrue(special, special.isEmpty() || java.util.Arrays.asList("-15:6", "-16:5", "-17:5", "54:25", "56:35", "57:10").contains(special));
            specials.add(special);
        }
        assertEquals(7, specials.size());
        ItemGrid.addCell(1, 513, 7, 22, 20);
        ItemGrid.addCell(2, 515, 7, 54, 25);
        ItemGrid.addCell(2, 515, 7, 56, 35);
        for (int day = 0; day < 100; day++) {
            GameScene.restockShop();
            assertEquals("21:10 23:15 24:12", stock(7));
            assertTrue(stock(8), !stock(8).contains("54:") && !stock(8).contains("56:"));
        }
    }

    /**
     * Buying takes the price from the coins and puts the shop's record into the first free
     * record of the receiving grid: foods (6) into the cupboard (0), treats (7) into category 1,
     * toys (8, ids to 9) into the toy box (2) and balls (10 to 19) into the ball bag (4). A food
     * or treat leaves the stock, a toy stays (owned, it is offered for a refund). Too few coins
     * (1) or a full grid (2) change nothing. A refund gives the price back and takes the toy.
     */
    @Test
    public void shopBuysWithCoinsAndRefunds() {
        ItemGrid.initCells();
        GameScene.stockShop();
        DogGame.timeLimit = 30;
        ItemGrid.gridCategory = 6;
        ItemGrid.selectedCell = 2;
        assertEquals(0, ItemGrid.buySelected());
        assertEquals(10, DogGame.timeLimit);
        assertArrayEquals(new short[] {512, 1, -3, 20}, record(0, 1));
        assertEquals(-1, record(6, 2)[0]);
        ItemGrid.selectedCell = 0;
        assertEquals(1, ItemGrid.buySelected());
        assertEquals(10, DogGame.timeLimit);
        assertEquals(-1, record(0, 2)[0]);

        DogGame.timeLimit = 100;
        ItemGrid.gridCategory = 7;
        ItemGrid.selectedCell = 1;
        assertEquals(0, ItemGrid.buySelected());
        assertArrayEquals(new short[] {513, 7, 22, 20}, record(1, 1));
        assertEquals(-1, record(7, 1)[0]);

        ItemGrid.gridCategory = 8;
        ItemGrid.selectedCell = 3;
        assertEquals(0, ItemGrid.buySelected());
        assertEquals(68, DogGame.timeLimit);
        assertArrayEquals(new short[] {515, 7, 3, 12}, record(2, 1));
        assertArrayEquals(new short[] {515, 7, 3, 12}, record(8, 3));
        ItemGrid.selectedCell = 9;
        assertEquals(0, ItemGrid.buySelected());
        assertArrayEquals(new short[] {1280, 7, 16, 10}, record(4, 1));
        assertEquals(58, DogGame.timeLimit);

        ItemGrid.selectedCell = 3;
        assertTrue(ItemGrid.refundSelected());
        assertEquals(70, DogGame.timeLimit);
        assertEquals(-1, ItemGrid.findItem(2, 3));

        for (int i = 0; i < 6; i++) ItemGrid.addCell(0, 512, 1, -9, 5);
        ItemGrid.gridCategory = 6;
        ItemGrid.selectedCell = 4;
        assertEquals(2, ItemGrid.buySelected());
        assertEquals(70, DogGame.timeLimit);
        assertArrayEquals(new short[] {512, 1, -5, 5}, record(6, 4));
    }
}
