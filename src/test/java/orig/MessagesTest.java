package orig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import emulator.Emulator;

/**
 * Issue 7's messages, menus and debug codes, each from the game's MIDlet with keys as key events.
 */
public class MessagesTest {

    /** The text of the dialog on screen, its lines joined by spaces. */
    private static String dialog(Emulator emulator, Class<?> game) throws Exception {
        StringBuilder text = new StringBuilder();
        char[][] lines = (char[][]) emulator.get(emulator.get(game, "instance"), "dialogLines");
        for (char[] line : lines == null ? new char[0][] : lines) {
            text.append(text.length() == 0 ? "" : " ").append(line);
        }
        return text.toString();
    }

    /** A text of the game's texts with $0 and $1 filled in, as the dialog shows it. */
    private static String text(Emulator emulator, Class<?> game, int id, String a0, String a1) throws Exception {
        String text = new String((char[]) emulator.call(game, "textFor", id));
        return text.replace("$0", a0).replace("$1", a1).replaceAll("\\s+", " ");
    }

    /**
     * A new game greets the player in the world with the welcome notice (text 135 with the dog's
     * name and the /li.png icon); closing it gives the play commands back.
     */
    @Test
    public void newGameShowsTheWelcomeNotice() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.atSoundQuestion(emulator, game);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no title", 5000, () -> GameDriver.mode(emulator, game) == 9);
        emulator.press('5');
        Emulator.waitUntil("no room", 20000, () -> GameDriver.screen(emulator, game) == 5);
        emulator.press(Emulator.SOFT_LEFT);
        Class<?> world = emulator.type("orig.GameScene");
        Emulator.waitUntil("no welcome", 10000, () -> ((Boolean) emulator.get(world, "messageVisible")).booleanValue());
        assertEquals(text(emulator, game, 135, "Rex", ""), dialog(emulator, game));
        assertNotNull(emulator.get(emulator.get(game, "instance"), "dialogIcon"));
        assertTrue((Boolean) emulator.get(world, "welcomeShown"));
        GameDriver.closeMessages(emulator);
        assertFalse((Boolean) emulator.get(world, "messageVisible"));
        assertEquals(62, emulator.get(game, "leftCommandId"));
        assertEquals(30, emulator.get(game, "rightCommandId"));
    }

    /**
     * A pet left asleep (a new game's pet does not live on) is greeted at the next start with
     * the "while you were away" notice, text 121 with the owner's and the dog's names; from then
     * on it lives on, and one left alone for more than an hour gets text 122 at the start after.
     */
    @Test
    public void nextStartShowsTheWhileYouWereAwayNotices() throws Exception {
        Emulator emulator = GameDriver.start();
        GameDriver.intoWorld(emulator, emulator.type("orig.DogGame"), 5);

        Emulator again = Emulator.restart();
        Class<?> game = again.type("orig.DogGame");
        GameDriver.atSoundQuestion(again, game);
        afterAway(again, game);
        assertEquals(text(again, game, 121, "Player", "Rex"), dialog(again, game));
        assertEquals(Boolean.TRUE, again.get(game, "liveWhileAway"));

        Emulator third = Emulator.restart();
        Class<?> game3 = third.type("orig.DogGame");
        GameDriver.atSoundQuestion(third, game3);
        // The pet was left two hours ago: the real time the save was written, moved back.
        byte[] record = Emulator.record("a", 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        nickname(in);
        in.readInt();
        in.readBoolean();
        in.skipBytes(40 + 12 + ((boolean[]) third.get(third.type("orig.GameMenu"), "unlocked")).length);
        int at = record.length - in.available();
        long saved = in.readLong();
        java.nio.ByteBuffer.wrap(record).putLong(at, saved - 2 * 3600000L);
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("a", false);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        afterAway(third, game3);
        assertEquals(text(third, game3, 122, "Rex", ""), dialog(third, game3));
    }

    /** From the sound question of a saved game into its world view, up to its first notice. */
    private static void afterAway(Emulator emulator, Class<?> game) throws Exception {
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no title", 5000, () -> GameDriver.mode(emulator, game) == 9);
        emulator.press('5');
        Emulator.waitUntil("no room", 20000, () -> GameDriver.screen(emulator, game) == 27);
        emulator.press(Emulator.SOFT_LEFT);
        Class<?> world = emulator.type("orig.GameScene");
        Emulator.waitUntil("no notice", 10000, () -> ((Boolean) emulator.get(world, "messageVisible")).booleanValue());
    }

    /**
     * A need the dog badly wants shows in its bubble: with all needs emptied (cheat #6331), the
     * dog's next choice puts one of the "badly wanted" frames (13, 16, 19, 22, 25) over its head,
     * and it stays there for a while.
     */
    @Test
    public void aBadlyWantedNeedShowsInTheDogsBubble() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        Object dog = emulator.get(game, "dog");
        GameDriver.type(emulator, "#6331");
        Emulator.waitUntil("needs not emptied", 2000, () -> ((Integer) emulator.get(dog, "levelA")).intValue() < 100);
        Emulator.waitUntil("no bubble", 60000, () -> ((Integer) emulator.get(dog, "mood")).intValue() % 3 == 1
                && ((Integer) emulator.get(dog, "mood")).intValue() >= 13);
        int mood = ((Integer) emulator.get(dog, "mood")).intValue();
        assertTrue("frame " + mood, mood <= 25);
        Thread.sleep(1000);
        assertEquals(mood, ((Integer) emulator.get(dog, "mood")).intValue());
    }

    /**
     * Ambient life: in the kitchen, where a new game starts, the room's ambient object plays its
     * event (the fish bowl) a few seconds after the room is shown, and then again and again.
     */
    @Test
    public void ambientLifePlaysInTheRoom() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        Class<?> objects = emulator.type("orig.EntityManager");
        assertEquals(0, emulator.get(emulator.get(game, "dog"), "shownScene"));
        int slot = ((Integer) emulator.call(objects, "findSlot", 53, 0)).intValue();
        Object ambient = ((Object[][]) emulator.get(objects, "objects"))[0][slot];
        long[] seeds = {((Long) emulator.get(ambient, "startTime")).longValue(), 0};
        Emulator.waitUntil("no ambient event", 20000, () -> ((Long) emulator.get(ambient, "startTime")).longValue() != seeds[0]);
        Object sets = ((Object[]) emulator.get(emulator.type("orig.GameScene2"), "sceneSets"))[0];
        short[][] types = (short[][]) emulator.get(objects, "typeTable");
        assertEquals(((Integer) emulator.call(sets, "findEntry", "fishbowl")).intValue(), types[53][12]);
        seeds[1] = ((Long) emulator.get(ambient, "startTime")).longValue();
        Emulator.waitUntil("no second event", 30000, () -> ((Long) emulator.get(ambient, "startTime")).longValue() != seeds[1]);
    }

    /**
     * The gift rule (GameScene3.applyPendingItems, run when the dog's dig at the park's sand
     * castle ends): a gift flag set by its cheat code picks the present; 50 coins (#3444) come
     * every time, a stick (#3441) only while the dog has none, each with the notice 182 and its
     * /pi.png icon; the flags are used up either way. Run with the game paused, so the world
     * neither shows nor takes the notices meanwhile.
     */
    @Test
    public void giftsGiveCoinsEveryTimeAndAnItemOnlyOnce() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        Object dog = emulator.get(game, "dog");
        Class<?> world = emulator.type("orig.GameScene");
        Class<?> grid = emulator.type("orig.ItemGrid");
        GameDriver.type(emulator, "#3444");
        Emulator.waitUntil("no coins flag", 2000, () -> (Boolean) emulator.get(dog, "giveGift58"));
        emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("no pause menu", 2000, () -> GameDriver.menu(emulator, game) == 49);
        int coins = ((Integer) emulator.get(game, "timeLimit")).intValue();
        int queued = ((Integer) emulator.get(world, "writeIndex")).intValue();
        emulator.set(dog, "inShownScene", true);
        emulator.call(dog, "applyPendingItems");
        assertEquals(coins + 50, ((Integer) emulator.get(game, "timeLimit")).intValue());
        assertEquals(182, ((int[]) emulator.get(world, "messageIds"))[queued]);
        assertEquals("/pi.png", ((String[]) emulator.get(world, "messageImages"))[queued]);
        assertEquals(new String((char[]) emulator.call(game, "textFor", 184)), new String(((char[][][]) emulator.get(world, "messageArgs"))[queued][1]));
        assertFalse((Boolean) emulator.get(dog, "giveGift58"));

        assertEquals(-1, ((Integer) emulator.call(grid, "findItem", 2, 2)).intValue());
        for (int i = 0; i < 2; i++) {
            emulator.set(dog, "giveGift2", true);
            emulator.call(dog, "applyPendingItems");
            assertFalse((Boolean) emulator.get(dog, "giveGift2"));
        }
        assertTrue(((Integer) emulator.call(grid, "findItem", 2, 2)).intValue() != -1);
        // One notice for the stick: the second gift was kept back, as the dog had one.
        assertEquals((queued + 2) % 5, ((Integer) emulator.get(world, "writeIndex")).intValue());
        assertEquals(coins + 50, ((Integer) emulator.get(game, "timeLimit")).intValue());
    }

    /**
     * The right soft key, labelled in play, opens the pause menu, and there it resumes play; in
     * the help pages it goes back a step (page to help menu to pause menu).
     */
    @Test
    public void rightSoftKeyLeavesThePauseMenuAndTheHelpPages() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        GameDriver.pause(emulator, game);
        emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("not back in play", 2000, () -> GameDriver.mode(emulator, game) == 8);

        emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("no pause menu", 2000, () -> GameDriver.menu(emulator, game) == 49);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no help menu", 2000, () -> GameDriver.menu(emulator, game) == 51);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no help page", 2000, () -> GameDriver.menu(emulator, game) == 13);
        emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("not back in the help menu", 2000, () -> GameDriver.menu(emulator, game) == 51);
        emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("not back in the pause menu", 2000, () -> GameDriver.menu(emulator, game) == 49);
    }

    /**
     * The sound question at start, answered with the right soft key (no), switches the sound off,
     * saves it in record "b" and goes on to the title.
     */
    @Test
    public void soundQuestionAnsweredNoSavesTheSoundOff() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.atSoundQuestion(emulator, game);
        emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("no title", 5000, () -> GameDriver.mode(emulator, game) == 9);
        assertEquals(Boolean.FALSE, emulator.get(emulator.get(game, "instance"), "enabled"));
        assertEquals(0, Emulator.record("b", 1)[0]);
    }

    /**
     * With more than one language listed in /langs.utf8, the first start asks for the language
     * (menu 0); the choice is saved in record "b" and its texts are loaded before the sound
     * question.
     */
    @Test
    public void languageChoiceAtFirstStartIsSaved() throws Exception {
        byte[] texts = Files.readAllBytes(Paths.get("src/main/resources/text_.utf8"));
        Map<String, byte[]> resources = new HashMap<>();
        java.io.ByteArrayOutputStream langs = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(langs);
        out.writeShort(4);
        out.writeUTF("English");
        out.writeUTF("en");
        out.writeUTF("Deutsch");
        out.writeUTF("de");
        resources.put("langs.utf8", langs.toByteArray());
        resources.put("text_en.utf8", texts);
        resources.put("text_de.utf8", texts);
        Emulator emulator = GameDriver.startWithResources(resources);
        Class<?> game = emulator.type("orig.DogGame");
        Emulator.waitUntil("no language list", 20000, () -> GameDriver.mode(emulator, game) == 5 && GameDriver.menu(emulator, game) == 0);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        GameDriver.atSoundQuestion(emulator, game);
        DataInputStream options = new DataInputStream(new ByteArrayInputStream(Emulator.record("b", 1)));
        options.readBoolean();
        assertEquals(1, options.readInt());
        assertEquals(1, emulator.get(emulator.get(game, "instance"), "langIndex"));
    }

    /**
     * With UNITYDEMOMODE in the JAD, the title leads straight into play through the level start
     * screens (20, 31, 32, 33, 21) without the room's screen 5, and without the welcome notice.
     */
    @Test
    public void demoBuildGoesStraightIntoPlay() throws Exception {
        Map<String, String> jad = new HashMap<>();
        jad.put("MIDlet-1", "Dog, , orig.App");
        jad.put("UNITYDEMOMODE", "true");
        Emulator emulator = Emulator.startWithAttributes(jad);
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.atSoundQuestion(emulator, game);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no title", 5000, () -> GameDriver.mode(emulator, game) == 9);
        emulator.press('5');
        boolean[] room = new boolean[1];
        Emulator.waitUntil("no play", 30000, () -> {
            room[0] |= GameDriver.screen(emulator, game) == 5;
            return GameDriver.screen(emulator, game) == 9;
        });
        assertFalse(room[0]);
        assertEquals(9, emulator.get(emulator.type("orig.GameBase"), "daysPlayed"));
        Thread.sleep(2000);
        assertFalse((Boolean) emulator.get(emulator.type("orig.GameScene"), "messageVisible"));
        assertEquals(8, GameDriver.mode(emulator, game));
    }

    /**
     * #2005 puts the frame rate in the corner and #2006 the memory figures (total and free);
     * typing a code again takes its lines away.
     */
    @Test
    public void frameRateAndMemoryCodesToggleTheirLines() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        Object canvas = emulator.get(game, "instance");
        GameDriver.type(emulator, "#2005");
        GameDriver.type(emulator, "#2006");
        Emulator.waitUntil("no figures", 3000, () -> {
            char[][] lines = (char[][]) emulator.get(canvas, "infoLines");
            return lines[0] != null && lines[1] != null && lines[2] != null
                    && new String(lines[0]).matches("\\d+") && new String(lines[2]).matches("\\d+");
        });
        char[][] lines = (char[][]) emulator.get(canvas, "infoLines");
        assertTrue(Integer.parseInt(new String(lines[2])) >= Integer.parseInt(new String(lines[1])));
        GameDriver.type(emulator, "#2005");
        GameDriver.type(emulator, "#2006");
        Emulator.waitUntil("figures still shown", 2000, () -> {
            char[][] now = (char[][]) emulator.get(canvas, "infoLines");
            return now[0] == null && now[1] == null && now[2] == null;
        });
    }

    /**
     * #3000 forgets the community nickname and saves at once: record "a" then holds an empty
     * nickname.
     */
    @Test
    public void code3000ForgetsTheNickname() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        Object canvas = emulator.get(game, "instance");
        emulator.set(canvas, "nickname", "Bob".toCharArray());
        emulator.call(canvas, "saveProgress", -1);
        assertTrue(nickname().equals("Bob"));
        GameDriver.type(emulator, "#3000");
        Emulator.waitUntil("nickname kept", 2000, () -> nickname().isEmpty());
        assertEquals(0, ((char[]) emulator.call(canvas, "getNickname", false)).length);
    }

    /** The nickname field of record "a" (after the owner's name and the score table). */
    private static String nickname() throws Exception {
        return nickname(new DataInputStream(new ByteArrayInputStream(Emulator.record("a", 1))));
    }

    private static String nickname(DataInputStream in) throws Exception {
        in.readUTF();
        for (int i = in.readInt(); i > 0; i--) {
            in.readUTF();
            in.readInt();
        }
        return in.readUTF();
    }

    /**
     * The numeric codes DogGame registers: #8461 speeds the game clock up (scale 500) and #8460
     * puts it back (3); #6330 fills all five needs; #2274 adds 100 coins; #8463 shows the game
     * clock's date and time.
     */
    @Test
    public void numericCheatCodesTakeEffect() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        GameDriver.intoWorld(emulator, game, 5);
        Object dog = emulator.get(game, "dog");
        GameDriver.type(emulator, "#8461");
        Emulator.waitUntil("clock not faster", 2000, () -> ((Integer) emulator.get(game, "timeScale")).intValue() == 500);
        GameDriver.type(emulator, "#8460");
        Emulator.waitUntil("clock not back", 2000, () -> ((Integer) emulator.get(game, "timeScale")).intValue() == 3);
        emulator.set(dog, "levelC", 100);
        GameDriver.type(emulator, "#6330");
        // Full is 32767; the decay may have taken a little since.
        Emulator.waitUntil("needs not filled", 3000, () -> ((Integer) emulator.get(dog, "levelC")).intValue() > 32000);
        for (String need : new String[] {"levelA", "levelB", "levelD", "levelE"}) {
            assertTrue(need, ((Integer) emulator.get(dog, need)).intValue() > 32000);
        }
        int coins = ((Integer) emulator.get(game, "timeLimit")).intValue();
        GameDriver.type(emulator, "#2274");
        Emulator.waitUntil("no coins", 2000, () -> ((Integer) emulator.get(game, "timeLimit")).intValue() == coins + 100);
        GameDriver.type(emulator, "#8463");
        Emulator.waitUntil("no clock shown", 2000, () -> ((boolean[]) emulator.get(game, "cheatFlags"))[0]);
    }
}
