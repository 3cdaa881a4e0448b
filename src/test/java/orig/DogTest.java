package orig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

public class DogTest {

    private static int get(Emulator emulator, Object target, String name) throws Exception {
        return ((Number) emulator.get(target, name)).intValue();
    }

    /** A new game in the world view, its messages closed until none has come for 2 s. */
    private static Emulator intoWorld() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        GameDriver.closeMessagesUntilQuiet(emulator, 2000);
        return emulator;
    }

    /**
     * The hand pointer onto the dog: down (or up) from the selected object until the dog itself
     * is selected (pointer state 2), then 5 opens its menu of body parts (state -1) on part 13.
     */
    private static void pointAtTheDog(Emulator emulator, Object dog) throws Exception {
        Class<?> menu = emulator.type("orig.GameMenu");
        Emulator.waitUntil("the dog keeps walking", 20000, () -> !((Boolean) emulator.call(dog, "isMoving")).booleanValue());
        for (int i = 0; i < 12 && get(emulator, menu, "state") != 2; i++) {
            emulator.press(i < 6 ? Emulator.DOWN : Emulator.UP);
        }
        assertEquals("the dog is not selected", 2, get(emulator, menu, "state"));
        emulator.press('5');
        Emulator.waitUntil("no body-part menu", 2000, () -> get(emulator, menu, "state") == -1);
    }

    /**
     * A hungry dog, with food in its bowl (from the cupboard: up, 5, 5 on its first food), runs
     * the bowl row of its script table (row 6): it walks there (state 1), takes the food in the
     * hand-over (state 2) with its eating animation, whose step plays the eating sound (sound 7),
     * and level A rises.
     */
    @Test
    public void aHungryDogWalksToTheBowlAndEats() throws Exception {
        Emulator emulator = intoWorld();
        Class<?> game = emulator.type("orig.DogGame");
        Object dog = emulator.get(game, "dog");
        Object canvas = emulator.get(game, "instance");
        emulator.press(Emulator.UP);
        emulator.press('5');
        Emulator.waitUntil("no cupboard", 3000, () -> get(emulator, emulator.type("orig.GameBase"), "overlay") == 2);
        emulator.press('5');
        emulator.set(dog, "levelA", Integer.valueOf(12000));
        boolean[] seen = new boolean[4];
        Emulator.waitUntil("the dog does not eat", 40000, () -> {
            seen[0] |= get(emulator, dog, "moveIndex") == 6;
            seen[1] |= seen[0] && get(emulator, dog, "state") == 1;
            seen[2] |= seen[1] && get(emulator, dog, "state") == 2;
            seen[3] |= get(emulator, canvas, "currentSound") == 7;
            return get(emulator, dog, "levelA") > 20000;
        });
        assertTrue("not row 6, a walk, then the hand-over", seen[2]);
        Emulator.waitUntil("no eating sound", 3000, () -> seen[3] |= get(emulator, canvas, "currentSound") == 7);
    }

    /**
     * The dog is drawn from the model in /mydog.bin (its vertices and animation table loaded),
     * posed on the screen (the top of its head inside it), and animates: its animation and the
     * animation's time move on from frame to frame.
     */
    @Test
    public void theDogIsDrawnFromItsModelAndAnimates() throws Exception {
        Emulator emulator = intoWorld();
        Class<?> game = emulator.type("orig.DogGame");
        Object dog = emulator.get(game, "dog");
        // vertices up to 24: the body parts the hand pointer locates are 1, 2, 4, 13 and 24
        assertEquals(25, ((int[][]) emulator.get(game, "vertexData"))[0].length);
        assertTrue(((byte[]) emulator.get(game, "sequenceTable")).length >= 512);
        int x = get(emulator, dog, "topX");
        int y = get(emulator, dog, "topY");
        assertTrue(x + "," + y, x > 0 && x < get(emulator, game, "screenWidth") && y > 0 && y < get(emulator, game, "screenHeight"));
        java.util.Set<String> poses = new java.util.HashSet<String>();
        Emulator.waitUntil("the dog does not animate", 20000, () -> {
            poses.add(emulator.get(dog, "currentAnimation") + "/" + emulator.get(dog, "position"));
            return poses.size() > 3;
        });
    }

    /**
     * The hand pointer on the dog: without a key it points (hand action 0) at body part 13; 5
     * held there strokes, on part 2 (left from 13) pats, on part 24 (right from 13) tickles. Each plays its reaction (actions 29, 28, 30) and, once the key is let go,
     * raises level D by the table's amount (13652, 10922, 16383).
     */
    @Test
    public void theHandPointerPatsStrokesAndTickles() throws Exception {
        Emulator emulator = intoWorld();
        Class<?> game = emulator.type("orig.DogGame");
        Class<?> base = emulator.type("orig.GameBase");
        Object dog = emulator.get(game, "dog");
        pointAtTheDog(emulator, dog);
        assertEquals(13, get(emulator, dog, "part"));
        assertEquals(0, get(emulator, base, "action"));
        int[][] cases = {{0, 29, 13652}, {Emulator.LEFT, 28, 10922}, {Emulator.RIGHT, 30, 16383}};
        for (int[] c : cases) {
            if (c[0] != 0) {
                Emulator.waitUntil("the reaction does not end", 10000, () -> get(emulator, dog, "state") != 11);
                emulator.press(c[0]);
                if (c[0] == Emulator.LEFT) {
                    assertEquals(2, get(emulator, dog, "part"));
                } else {
                    emulator.press(c[0]);
                    assertEquals(24, get(emulator, dog, "part"));
                }
            }
            emulator.set(dog, "levelD", Integer.valueOf(1000));
            emulator.hold('5', 300);
            Emulator.waitUntil("no reaction " + c[1], 3000, () -> get(emulator, dog, "action") == c[1]);
            Emulator.waitUntil("level D does not rise", 10000, () -> get(emulator, dog, "levelD") > 1000 + c[2] - 200);
            assertTrue(get(emulator, dog, "levelD") <= 1000 + c[2]);
        }
    }

    /**
     * The whistle (left soft key in play) puts the call marker (type 51) in the room on view,
     * plays the whistle (sound 2) and calls the dog: it takes the call (flag 0x40) and comes back
     * to its home point in the room on view.
     */
    @Test
    public void theWhistleCallsTheDogBack() throws Exception {
        Emulator emulator = intoWorld();
        Class<?> game = emulator.type("orig.DogGame");
        Class<?> entities = emulator.type("orig.EntityManager");
        Object dog = emulator.get(game, "dog");
        Object canvas = emulator.get(game, "instance");
        for (int i = 0; i < 3 && ((Integer) emulator.call(entities, "findFirstSlot", 51)).intValue() == -1; i++) {
            emulator.press(Emulator.SOFT_LEFT);
        }
        assertTrue(((Integer) emulator.call(entities, "findFirstSlot", 51)).intValue() != -1);
        assertEquals(get(emulator, dog, "shownScene"), get(emulator, entities, "lastList"));
        assertEquals(2, get(emulator, canvas, "currentSound"));
        boolean[] called = new boolean[1];
        Emulator.waitUntil("the dog does not come back", 30000, () -> {
            called[0] |= (get(emulator, dog, "requestFlags") & 0x40) != 0;
            return called[0] && get(emulator, dog, "scene") == get(emulator, dog, "shownScene")
                    && get(emulator, dog, "posX") >> 8 == get(emulator, dog, "homeX")
                    && get(emulator, dog, "posY") >> 8 == get(emulator, dog, "homeY");
        });
    }

    /**
     * Grab (5 held on part 1, two steps right of part 13) takes the dog by the collar (state
     * 10); right then jumps to the door on the right, and 5 there leads the dog through it: the
     * view moves on to the next room of the cycle, and the dog, still led, is in it.
     */
    @Test
    public void grabLeadsTheDogThroughADoor() throws Exception {
        Emulator emulator = intoWorld();
        Class<?> game = emulator.type("orig.DogGame");
        Class<?> base = emulator.type("orig.GameBase");
        Object dog = emulator.get(game, "dog");
        pointAtTheDog(emulator, dog);
        emulator.press(Emulator.RIGHT);
        emulator.press(Emulator.RIGHT);
        assertEquals(1, get(emulator, dog, "part"));
        emulator.hold('5', 300);
        Emulator.waitUntil("no grab", 3000, () -> get(emulator, base, "action") == 4 && get(emulator, dog, "state") == 10);
        emulator.press(Emulator.RIGHT);
        Object door = ((Object[][]) emulator.get(emulator.type("orig.EntityManager"), "objects"))[0][get(emulator, emulator.type("orig.EntityManager"), "selectedSlot")];
        assertEquals(48, get(emulator, door, "typeId"));
        int next = ((Integer) emulator.call(emulator.type("orig.GameScene2"), "nextInCycle", 0)).intValue();
        emulator.press('5');
        Emulator.waitUntil("the view stays in the kitchen", 10000, () -> get(emulator, dog, "shownScene") == next);
        Emulator.waitUntil("the dog stays in the kitchen", 3000, () -> get(emulator, dog, "scene") == next);
        assertEquals(10, get(emulator, dog, "state"));
    }

    /**
     * Needs decay by rate × steps / 65536 per 90 units of game time, at most once per 30000
     * units; they stop at 0. Food and drink raise them by the item tables and stop at 32767.
     */
    @Test
    public void needsDecayOncePerPeriodAndStayWithinTheirBounds() {
        GameScreen2 dog = new GameScreen2();
        dog.levelA = dog.levelB = dog.levelC = dog.levelD = dog.levelE = 20000;
        dog.rateA = 65536;
        dog.rateB = 65536 * 2;
        dog.rateC = 0;
        dog.rateD = 65536 * 400;
        dog.rateE = 65536 * 4000;
        DogGame.gameTime = 1000000L;
        dog.lastDecayTime = DogGame.gameTime - 900L;
        dog.nextDecayTime = DogGame.gameTime;
        dog.decay();
        assertEquals(20000 - 10, dog.levelA);
        assertEquals(20000 - 20, dog.levelB);
        assertEquals(20000, dog.levelC);
        assertEquals(20000 - 4000, dog.levelD);
        assertEquals(0, dog.levelE);
        // within the period nothing more falls, however long since the last step
        DogGame.gameTime += 29000L;
        dog.decay();
        assertEquals(20000 - 10, dog.levelA);
        DogGame.gameTime += 1000L;
        dog.decay();
        assertEquals(20000 - 10 - 333, dog.levelA);
        assertEquals(0, dog.levelE);

        dog.levelA = 32000;
        dog.levelB = 32000;
        dog.useItem(-1);
        dog.giveItem(-1);
        assertEquals(32767, dog.levelA);
        assertEquals(32767, dog.levelB);
        dog.levelE = 0;
        dog.onEvent(65, false);
        assertEquals(0, dog.levelE);
    }

    /**
     * The needs are ranked by how far each has fallen, weighted per need (hunger 491, thirst
     * 589, ...): the dog weighs them in that order, so the most wanted comes first, and a need
     * at its full value never outranks one that has fallen.
     */
    @Test
    public void theMostWantedNeedRanksFirst() {
        GameScreen2 dog = new GameScreen2();
        dog.initOrder();
        dog.clearNeeds();
        dog.addNeed((byte) 1, 20000, 491);
        dog.addNeed((byte) 2, 21000, 589);
        dog.addNeed((byte) 3, 32767, 262);
        assertEquals(2, dog.sortNeeds());
        dog.clearNeeds();
        dog.addNeed((byte) 1, 10000, 491);
        dog.addNeed((byte) 2, 21000, 589);
        dog.addNeed((byte) 3, 32767, 262);
        assertEquals(1, dog.sortNeeds());
        assertEquals(3, dog.needTypes[dog.needOrder[2]]);
    }

    /**
     * An idle candidate weighs the more the nearer its value is to the dog's preference: at it
     * the full weight, a quarter of the range away three quarters, the whole range away nothing.
     */
    @Test
    public void idleCandidatesNearerThePreferenceWeighMore() {
        GameScreen2 dog = new GameScreen2();
        dog.clearCandidates();
        dog.addCandidate(dog.preference, 40, 2, 32);
        dog.addCandidate(dog.preference + 64, 40, 25, 2);
        dog.addCandidate(dog.preference + 256, 40, 22, 3);
        assertEquals(2, dog.candidateCount);
        assertEquals("40 30", dog.candidateWeights[0] + " " + dog.candidateWeights[1]);
    }

    /**
     * A script row's walk to an object of a type no room holds (command -1, list -1) finds none
     * and does not start.
     */
    @Test
    public void aWalkToAnObjectNoRoomHoldsDoesNotStart() {
        java.util.Arrays.fill(EntityManager.freeCount, (byte) 20);
        assertFalse(new GameScreen2().headForType(27, -1, -1, -1));
    }
}
