package orig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import emulator.Emulator;

/**
 * Issue 7's places outside the house: the exit object (46), the outdoor cycle's doors and the
 * shop's entry screen, from the game's MIDlet with keys as key events.
 */
public class OutdoorTest {

    /**
     * From the start, the kitchen's exit (type 46), chosen with the keys, is labelled "leave the
     * house" (text 43); fire puts the dog at the room's door (x 128, depth 80, facing 32),
     * standing (behaviour 3), and sets the world's mode 3 (GameMenu.useItem 46). Nothing in the
     * code reads mode 3 or names the place an exit leads to, so the test stands in for that
     * step: the dog's room set to the garden, mode 0, and the loading screens 33 → 21 → 9 that
     * show the dog's room. There the exit reads "go elsewhere" (44), the right door (48) leads
     * on through the outdoor cycle garden → lake → park and the left door (47) the other way, each
     * door labelled with the room behind it.
     */
    @Test
    public void theHouseExitAndTheOutdoorDoors() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        leave(emulator, game, 43);
        Object dog = emulator.get(game, "level");
        assertEquals(128 << 8, emulator.get(dog, "posX"));
        assertEquals(80 << 8, emulator.get(dog, "posY"));
        assertEquals(32, emulator.get(dog, "heading"));
        assertEquals(3, emulator.get(dog, "state"));

        enter(emulator, game, 3, 0, 33, 9);
        GameDriver.closeMessagesUntilQuiet(emulator, 2000);
        assertTrue(select(emulator, 46));
        assertEquals(44, emulator.get(emulator.get(game, "world"), "spriteId"));
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 6 && !(seen.contains(4) && seen.contains(5)); i++) {
            int room = throughDoor(emulator, game, 48);
            assertTrue("outdoor room " + room, room >= 3 && room <= 5);
            seen.add(room);
        }
        assertTrue("rooms reached " + seen, seen.contains(4) && seen.contains(5));
        throughDoor(emulator, game, 47);
        assertEquals(0, emulator.get(emulator.type("orig.GameBase"), "currentMode"));
        assertEquals(9, GameDriver.screen(emulator, game));
    }

    /**
     * The shop's entry screen 29 (which nothing sets; the test sets it after the house's exit,
     * with the dog's room the shop, 6, and mode 2) saves, loads the dog's room and greets with
     * text 99 by day or 100 at night; the shop then runs in mode 2 on screen 30, and its exit
     * reads "leave the shop" (104).
     */
    @Test
    public void theShopsEntryScreenOpensTheShop() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        leave(emulator, game, 43);
        enter(emulator, game, 6, 2, 29, 30);
        Class<?> world = emulator.type("orig.GameScene");
        Emulator.waitUntil("no welcome", 5000, () -> ((Boolean) emulator.get(world, "messageVisible")).booleanValue());
        int night = ((Integer) emulator.get(emulator.type("orig.GameBase"), "difficulty")).intValue();
        String welcome = new String((char[]) emulator.call(game, "textFor", 99 + night))
            .replace("$0", new String((char[]) emulator.get(game, "dogName"))).replaceAll("\\s+", " ");
        StringBuilder shown = new StringBuilder();
        for (char[] line : (char[][]) emulator.get(emulator.get(game, "instance"), "dialogLines")) {
            shown.append(shown.length() == 0 ? "" : " ").append(line);
        }
        assertEquals(welcome, shown.toString());
        GameDriver.closeMessagesUntilQuiet(emulator, 2000);
        assertTrue(select(emulator, 46));
        assertEquals(104, emulator.get(emulator.get(game, "world"), "spriteId"));
        assertEquals(6, emulator.get(emulator.get(game, "level"), "targetState"));
        assertEquals(2, emulator.get(emulator.type("orig.GameBase"), "currentMode"));
        assertEquals(30, GameDriver.screen(emulator, game));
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

    /** Takes the exit of the room on screen, checking its label, until the world's mode is 3. */
    private static void leave(Emulator emulator, Class<?> game, int label) throws Exception {
        GameDriver.closeMessagesUntilQuiet(emulator, 2000);
        assertTrue(select(emulator, 46));
        assertEquals(label, emulator.get(emulator.get(game, "world"), "spriteId"));
        emulator.press(Emulator.FIRE);
        Class<?> base = emulator.type("orig.GameBase");
        Emulator.waitUntil("no exit", 2000, () -> ((Integer) emulator.get(base, "currentMode")).intValue() == 3);
    }

    /**
     * Puts the dog in the room with the mode, and requests the screen that loads the dog's room;
     * waits until the given screen shows that room. Tried again if the game's own screen change
     * took the place of the request.
     */
    private static void enter(Emulator emulator, Class<?> game, int room, int mode, int screen, int shown) throws Exception {
        GameDriver.closeMessagesUntilQuiet(emulator, 2000);
        Object dog = emulator.get(game, "level");
        emulator.set(dog, "currentState", room);
        emulator.set(emulator.type("orig.GameBase"), "currentMode", mode);
        for (int i = 0; i < 5 && (i == 0 || ((Integer) emulator.get(dog, "targetState")).intValue() != room); i++) {
            emulator.call(game, "setScreen", screen);
            Thread.sleep(1000);
        }
        Emulator.waitUntil("no room " + room, 10000, () -> ((Integer) emulator.get(dog, "targetState")).intValue() == room
                && GameDriver.screen(emulator, game) == shown);
    }

    /**
     * Takes the door of the given type in the room on screen (chosen with the keys), checks that
     * its label names the room before or after this one in the cycle, and waits until the view
     * shows that room; returns it. Tried again when the dog's own walk to another room took the
     * view along meanwhile.
     */
    private static int throughDoor(Emulator emulator, Class<?> game, int door) throws Exception {
        Object dog = emulator.get(game, "level");
        Class<?> rooms = emulator.type("orig.GameScene2");
        int[] names = (int[]) emulator.get(emulator.type("orig.SoundConstants"), "keyCodes");
        for (int attempt = 0; attempt < 4; attempt++) {
            GameDriver.closeMessagesUntilQuiet(emulator, 1500);
            int room = ((Integer) emulator.get(dog, "targetState")).intValue();
            assertTrue("no door " + door + " in room " + room, select(emulator, door));
            int next = ((Integer) emulator.call(rooms, door == 48 ? "nextInCycle" : "previousInCycle", room)).intValue();
            if (((Integer) emulator.get(dog, "targetState")).intValue() != room) continue;
            assertEquals("label of door " + door + " of room " + room, names[next], emulator.get(emulator.get(game, "world"), "spriteId"));
            emulator.press(Emulator.FIRE);
            Emulator.waitUntil("no room behind door " + door + " of room " + room, 10000,
                    () -> ((Integer) emulator.get(dog, "targetState")).intValue() != room);
            if (((Integer) emulator.get(dog, "targetState")).intValue() == next) return next;
        }
        throw new AssertionError("door " + door + " not taken");
    }

    /** Moves the selection with the keys onto an object of the given type in the room on screen. */
    private static boolean select(Emulator emulator, int type) throws Exception {
        Class<?> objects = emulator.type("orig.EntityManager");
        Object dog = emulator.get(emulator.type("orig.DogGame"), "level");
        int[] keys = {Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT, Emulator.LEFT,
            Emulator.LEFT, Emulator.UP, Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT, Emulator.DOWN, Emulator.RIGHT, Emulator.RIGHT};
        // A key first: the selection a room starts with has no label yet.
        for (int i = 0; i < keys.length; i++) {
            emulator.press(keys[i]);
            int room = ((Integer) emulator.get(dog, "targetState")).intValue();
            int slot = ((Integer) emulator.get(objects, "selectedSlot")).intValue();
            if (slot >= 0 && ((Number) emulator.get(((Object[][]) emulator.get(objects, "objects"))[room][slot], "typeId")).intValue() == type) {
                // The label follows the selection on the next frame (GameMenu state 1).
                Thread.sleep(300);
                return true;
            }
        }
        return false;
    }
}
