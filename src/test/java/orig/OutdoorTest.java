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
        Object dog = emulator.get(game, "level");
        assertEquals(3, emulator.get(dog, "currentState"));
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
        int night = ((Integer) emulator.get(base, "difficulty")).intValue();
        String welcome = new String((char[]) emulator.call(game, "textFor", 99 + night))
            .replace("$0", new String((char[]) emulator.get(game, "dogName"))).replaceAll("\\s+", " ");
        StringBuilder shown = new StringBuilder();
        for (char[] line : (char[][]) emulator.get(emulator.get(game, "instance"), "dialogLines")) {
            shown.append(shown.length() == 0 ? "" : " ").append(line);
        }
        assertEquals(welcome, shown.toString());

        GameDriver.leave(emulator, game, 104, 0, 9);
        assertEquals(0, emulator.get(dog, "currentState"));
        assertEquals(0, emulator.get(base, "currentMode"));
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
        Object dog = emulator.get(game, "level");
        Class<?> rooms = emulator.type("orig.GameScene2");
        int[] names = (int[]) emulator.get(emulator.type("orig.SoundConstants"), "keyCodes");
        for (int attempt = 0; attempt < 4; attempt++) {
            GameDriver.closeMessagesUntilQuiet(emulator, 1500);
            int room = ((Integer) emulator.get(dog, "targetState")).intValue();
            assertTrue("no door " + door + " in room " + room, GameDriver.select(emulator, door));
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
}
