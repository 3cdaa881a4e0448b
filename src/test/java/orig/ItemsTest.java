package orig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        dog = emulator.get(game, "level");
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
        return ((Integer) emulator.get(dog, "targetState")).intValue();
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
        for (int i = 0; i < 12 && (type == -1 ? menuState() != 2 : selectedType() != type); i++) {
            int tx, ty;
            if (type == -1) {
                tx = ((Integer) emulator.get(dog, "screenX")).intValue();
                ty = ((Integer) emulator.get(dog, "screenY")).intValue();
            } else {
                tx = ((Short) emulator.get(objects[slotOf(room(), type)], "drawX")).intValue();
                ty = ((Short) emulator.get(objects[slotOf(room(), type)], "drawY")).intValue();
            }
            int slot = ((Integer) emulator.get(emulator.type("orig.EntityManager"), "selectedSlot")).intValue();
            int x = 0, y = 0;
            if (menuState() == 2) {
                x = ((Integer) emulator.get(dog, "screenX")).intValue();
                y = ((Integer) emulator.get(dog, "screenY")).intValue();
            } else if (slot >= 0) {
                x = ((Short) emulator.get(objects[slot], "drawX")).intValue();
                y = ((Short) emulator.get(objects[slot], "drawY")).intValue();
            }
            int dx = tx - x, dy = ty - y;
            key(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Emulator.RIGHT : Emulator.LEFT) : (dy > 0 ? Emulator.DOWN : Emulator.UP));
        }
        assertTrue("the hand did not reach " + type, type == -1 ? menuState() == 2 : selectedType() == type);
    }

    /** Opens the cupboard's grid and takes its first cell, the food of a new game. */
    private void feed() throws Exception {
        select(25);
        key(Emulator.FIRE);
        Emulator.waitUntil("no grid", 2000, () -> ((Integer) emulator.get(emulator.type("orig.GameBase"), "scrollY")).intValue() == 2);
        key(Emulator.FIRE);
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
        Emulator.waitUntil("no grid", 2000, () -> ((Integer) emulator.get(emulator.type("orig.GameBase"), "scrollY")).intValue() == 2);
        assertEquals(0, emulator.get(grid, "sourceType"));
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
        Emulator.waitUntil("the bowl is empty", 2000, () -> (flags(0, 27) & 2) != 0);
        assertEquals(-1, cells(0)[0]);
        assertEquals(-4, emulator.get(dog, "heldItem"));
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
        Emulator.waitUntil("the dog does not need to go", 60000, () -> Boolean.TRUE.equals(emulator.get(dog, "holdingItem")));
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
}
