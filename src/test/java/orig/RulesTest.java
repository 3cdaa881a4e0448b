package orig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import emulator.Emulator;

/** The rules the game's jobs rest on: its save format, sprite sheets, texts and menus. */
public class RulesTest {

    /** A field of the game: a static one when the owner is a Class. */
    private static final class Slot {
        final Object owner;
        final String name;

        Slot(Object owner, String name) {
            this.owner = owner;
            this.name = name;
        }
    }

    private static String text(Object value) {
        if (value == null || !value.getClass().isArray()) return String.valueOf(value);
        if (value instanceof char[]) return new String((char[]) value);
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < Array.getLength(value); i++) s.append(text(Array.get(value, i))).append(',');
        return s.append(']').toString();
    }

    /** Puts a value of the slot's kind made from k into the value (arrays in place). */
    private static Object fill(Object value, int k, boolean zero) {
        if (value instanceof Integer) return zero ? 0 : 7000 + k;
        if (value instanceof Long) return zero ? 0L : 123456789000L + k;
        if (value instanceof Boolean) return !zero;
        if (value instanceof char[][]) {
            for (int i = 0; i < Array.getLength(value); i++) Array.set(value, i, (zero ? "" : "n" + k + i).toCharArray());
            return value;
        }
        for (int i = 0; i < Array.getLength(value); i++) {
            Object element = Array.get(value, i);
            if (element != null && element.getClass().isArray()) fill(element, k * 100 + i, zero);
            else if (element instanceof Boolean) Array.set(value, i, !zero && (k + i) % 3 == 0);
            else if (element instanceof Short) Array.set(value, i, (short) (zero ? 0 : k * 100 + i));
            else Array.set(value, i, zero ? 0 : k * 1000 + i);
        }
        return value;
    }

    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) return value;
        Object c = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
        for (int i = 0; i < Array.getLength(value); i++) Array.set(c, i, copy(Array.get(value, i)));
        return c;
    }

    /**
     * Record "a" written by the game's save and read back by its load gives every saved field
     * its value again: the high-score table and the pending score, the names (cut to ten
     * characters), coins and scores, the unlocked levels, the clocks, the five needs and the
     * extra one, every cell of the nine item grids, the flags, the best scores and level history; a room number of 7 or more comes back as the previous room
     * (the previous room as room 0). Record "b" holds the sound switch and the language.
     */
    @Test
    public void theSaveRecordsGiveBackWhatTheyHold() throws Exception {
        Emulator e = GameDriver.start();
        Class<?> game = e.type("orig.DogGame");
        GameDriver.intoWorld(e, game, 5);
        Object canvas = e.get(game, "instance");
        Object dog = e.get(game, "dog");
        Object world = e.get(game, "world");
        List<Slot> slots = new ArrayList<Slot>();
        for (String name : new String[] {"score", "bestScore", "timeLimit", "timerClock", "liveWhileAway", "startTime"}) {
            slots.add(new Slot(game, name));
        }
        for (String name : new String[] {"names", "scores", "unsentScore"}) slots.add(new Slot(canvas, name));
        slots.add(new Slot(e.type("orig.GameMenu"), "unlocked"));
        slots.add(new Slot(e.type("orig.ItemGrid"), "cells"));
        slots.add(new Slot(e.type("orig.GameScene2"), "flowerIndex"));
        for (String name : new String[] {"page256Rewarded", "page512Rewarded", "page768Rewarded"}) {
            slots.add(new Slot(e.type("orig.RhythmGame"), name));
        }
        for (String name : new String[] {"page256IntroShown", "page512IntroShown", "page768IntroShown", "outdoorIntroShown", "messHintShown", "welcomeShown"}) {
            slots.add(new Slot(e.type("orig.GameScene"), name));
        }
        for (String name : new String[] {"lastDecayTime", "lastCounter", "stage", "autoPlay", "levelA", "levelB", "levelC",
                "levelD", "levelE", "extra", "levelHistory"}) {
            slots.add(new Slot(dog, name));
        }
        for (String name : new String[] {"bestScores768", "bestScores256", "bestScores512", "level"}) {
            slots.add(new Slot(world, name));
        }
        slots.add(new Slot(game, "dogName"));
        slots.add(new Slot(game, "ownerName"));
        slots.add(new Slot(dog, "scene"));
        slots.add(new Slot(dog, "previousScene"));
        slots.add(new Slot(canvas, "enabled"));
        slots.add(new Slot(canvas, "langIndex"));

        // Between two frames of the game's loop; what was there is put back at the end.
        synchronized (e.get(canvas, "frameLock")) {
            List<Object> before = new ArrayList<Object>();
            for (Slot slot : slots) before.add(copy(e.get(slot.owner, slot.name)));
            try {
                int n = slots.size() - 6;
                for (int k = 0; k < n; k++) {
                    Slot slot = slots.get(k);
                    Object value = e.get(slot.owner, slot.name);
                    e.set(slot.owner, slot.name, fill(value, k + 1, false));
                }
                e.set(game, "gameStarted", false); // no time away is applied on load
                e.set(game, "keepGrid", true); // the grid is saved as it is, no item put away
                e.set(game, "dogName", "ABCDEFGHIJKL".toCharArray());
                e.set(game, "ownerName", "Rex".toCharArray());
                for (int[] rooms : new int[][] {{4, 2, 4, 2}, {9, 5, 5, 5}, {3, 8, 3, 0}}) {
                    e.set(dog, "scene", rooms[0]);
                    e.set(dog, "previousScene", rooms[1]);
                    assertEquals(Boolean.TRUE, e.call(canvas, "saveProgress", -1));
                    List<String> saved = new ArrayList<String>();
                    for (int k = 0; k < n; k++) saved.add(text(e.get(slots.get(k).owner, slots.get(k).name)));
                    for (int k = 0; k < n + 2; k++) {
                        Slot slot = slots.get(k);
                        e.set(slot.owner, slot.name, k < n ? fill(e.get(slot.owner, slot.name), 0, true) : new char[0]);
                    }
                    e.set(dog, "scene", -1);
                    e.set(dog, "previousScene", -1);

                    e.call(canvas, "loadProgress");
                    for (int k = 0; k < n; k++) {
                        assertEquals(slots.get(k).name, saved.get(k), text(e.get(slots.get(k).owner, slots.get(k).name)));
                    }
                    assertEquals("ABCDEFGHIJ", text(e.get(game, "dogName")));
                    assertEquals("Rex", text(e.get(game, "ownerName")));
                    assertEquals(rooms[2] + "," + rooms[3], e.get(dog, "scene") + "," + e.get(dog, "previousScene"));
                }

                e.call(canvas, "setEnabled", false);
                e.set(canvas, "langIndex", 0);
                assertEquals(Boolean.TRUE, e.call(canvas, "saveOptions", -1));
                assertArrayEquals(new byte[] {0, 0, 0, 0, 0}, Emulator.record("b", 1));
                e.set(canvas, "enabled", true);
                e.set(canvas, "langIndex", -1);
                e.call(canvas, "loadOptions");
                assertEquals(false, e.get(canvas, "enabled"));
                assertEquals(0, e.get(canvas, "langIndex"));
            } finally {
                for (int k = 0; k < slots.size(); k++) e.set(slots.get(k).owner, slots.get(k).name, before.get(k));
                e.set(game, "gameStarted", true);
                e.set(game, "keepGrid", false);
            }
        }
    }

    private static byte[] dat(int tileWidth, int tileHeight, int[]... frames) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(frames.length);
        out.writeShort(0);
        out.writeByte(tileWidth);
        out.writeByte(tileHeight);
        for (int[] f : frames) {
            out.writeShort(f[0]);
            out.writeShort(f[1]);
            out.writeByte(f[2]);
            out.writeByte(f[3]);
            out.writeShort(f[4]);
            out.writeShort(f[5]);
        }
        return bytes.toByteArray();
    }

    /** Where on a white 20×20 picture the frame's pixels landed, as "x,y" of its first pixel. */
    private static String drawn(Image target) {
        int[] p = new int[20 * 20];
        target.getRGB(p, 0, 20, 0, 0, 20, 20);
        for (int i = 0; i < p.length; i++) {
            if ((p[i] & 0xFFFFFF) != 0xFFFFFF) return (i % 20) + "," + (i / 20) + "=" + Integer.toHexString(p[i] & 0xFFFFFF);
        }
        return "nothing";
    }

    /**
     * A sprite sheet's .dat gives its tile size and, per frame, an offset, a size and a source
     * rectangle: a frame is drawn from its rectangle of the sheet at the point plus its offset,
     * flipped to the left of the point, by an anchor without its offset, and setCenter moves
     * every offset. A .pal's RGB triples replace the PNG's palette in order (a short .pal only
     * the first entries); a PNG without a palette, or no .pal, gives the plain PNG. A frame set
     * adds the .ani's named animations to such a sheet.
     */
    @Test
    public void spriteSheetsAndPalettes() throws Exception {
        Emulator e = GameDriver.start();
        Class<?> game = e.type("orig.DogGame");
        GameDriver.atSoundQuestion(e, game);
        Class<?> store = e.type("orig.MediaStore");
        e.call(store, "saveBytes", "/rule.dat", dat(8, 6, new int[] {-2, -3, 2, 2, 0, 0}, new int[] {1, 2, 3, 1, 2, 1}));
        Object sheet = e.type("orig.Archive").getConstructors()[0].newInstance(e.get(game, "instance"));
        assertEquals(true, e.call(sheet, "load", "/rule.dat"));
        assertEquals("8x6 3x1", e.get(sheet, "width") + "x" + e.get(sheet, "height") + " "
                + e.call(sheet, "frameWidth", 1) + "x" + e.call(sheet, "frameHeight", 1));
        int[] pixels = new int[5 * 2];
        Arrays.fill(pixels, 0xFFFFFFFF);
        pixels[5 + 2] = 0xFF123456; // (2, 1): the first pixel of frame 1
        pixels[0] = 0xFF654321; // (0, 0): the first pixel of frame 0
        e.set(sheet, "image", Image.createRGBImage(pixels, 5, 2, true));
        String[] expected = {"11,12=123456", "6,12=123456", "8,7=654321", "9,9=654321", "7,9=123456"};
        for (int i = 0; i < expected.length; i++) {
            Image target = Image.createImage(20, 20);
            Graphics g = target.getGraphics();
            if (i == 4) e.call(sheet, "setCenter", 4, 3);
            Object last = i == 1 ? (Object) true : i == 3 ? (Object) 2 : (Object) false;
            sheet.getClass().getMethod("drawFrame", Graphics.class, int.class, int.class, int.class,
                    last instanceof Boolean ? boolean.class : int.class).invoke(sheet, g, i < 2 || i == 4 ? 1 : 0, 10, 10, last);
            assertEquals("case " + i, expected[i], drawn(target));
        }

        BufferedImage indexed = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 2, new byte[] {10, (byte) 200}, new byte[] {20, 100}, new byte[] {30, 50}));
        indexed.getRaster().setSample(1, 0, 0, 1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(indexed, "png", png);
        e.call(store, "saveBytes", "/rule.png", png.toByteArray());
        e.call(store, "saveBytes", "/rule.pal", new byte[] {1, 2, 3, 4, 5, 6});
        e.call(store, "saveBytes", "/short.pal", new byte[] {1, 2, 3});
        String[][] cases = {{"/rule.pal", "ff010203 ff040506"}, {"/short.pal", "ff010203 ffc86432"}};
        for (String[] c : cases) {
            Image night = (Image) e.call(e.type("orig.Archive"), "loadWithPalette", "/rule.png", c[0]);
            int[] p = new int[2];
            night.getRGB(p, 0, 2, 0, 0, 2, 1);
            assertEquals(c[0], c[1], Integer.toHexString(p[0]) + " " + Integer.toHexString(p[1]));
        }
        // A frame set: the .ani's named animations (frame time, mode, frames, labels by frame
        // slot) over the sheet, here with the night palette.
        ByteArrayOutputStream ani = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(ani);
        out.writeByte(2);
        out.writeUTF("walk");
        out.writeShort(100);
        out.writeShort(1);
        out.write(new byte[] {3, 4, 5, (byte) 200, 1, 2});
        out.writeUTF("step");
        out.writeUTF("sit");
        out.writeShort(50);
        out.writeShort(2);
        out.write(new byte[] {1, 7, 0});
        e.call(store, "saveBytes", "/rule.ani", ani.toByteArray());
        Object set = e.type("orig.EntryIndex").getConstructors()[0].newInstance(e.get(game, "instance"));
        assertEquals(true, e.call(set, "loadWithPath", "/rule.ani", "/rule.png", "/rule.pal", "/rule.dat"));
        assertEquals("1 -1", e.call(set, "findEntry", "sit") + " " + e.call(set, "findEntry", "run"));
        Object walk = e.call(set, "getEntry", 0);
        assertEquals("walk 100 1 [4, 5, 200] [null, null, step]", e.get(walk, "name") + " " + e.get(walk, "frameTime") + " "
                + e.get(walk, "mode") + " " + Arrays.toString((int[]) e.get(walk, "values")) + " "
                + Arrays.toString((Object[]) e.get(walk, "labels")));
        int[] p1 = new int[2];
        ((Image) e.get(set, "image")).getRGB(p1, 0, 2, 0, 0, 2, 1);
        assertEquals(0xFF040506, p1[1]);
        assertEquals(3, e.call(set, "frameWidth", 1));

        int[] plain = new int[176 * 220];
        ((Image) e.call(e.type("orig.ImageLoader"), "loadImage", "/stB.png")).getRGB(plain, 0, 176, 0, 0, 176, 220);
        for (String pal : new String[] {"/rule.pal", "/none.pal"}) {
            int[] p = new int[176 * 220];
            ((Image) e.call(e.type("orig.Archive"), "loadWithPalette", "/stB.png", pal)).getRGB(p, 0, 176, 0, 0, 176, 220);
            assertArrayEquals(pal, plain, p);
        }
    }

    private static byte[] texts(int[] groups, String... lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(groups.length / 2);
        for (int i : groups) out.writeInt(i);
        for (String line : lines) out.writeUTF(line);
        return bytes.toByteArray();
    }

    private static String chunk(Emulator e, Object canvas, int id, Object chunks, int group) throws Exception {
        return new String((char[]) e.call(canvas, "pickChunk", id, chunks, group));
    }

    /**
     * A text file holds groups of lines; loading a group keeps its lines, and a text id is its
     * line's number in the whole file. An id outside the group, an empty line or a group the
     * file does not have reads "!MTF!"; a missing file gives no lines. With more than one
     * language in /langs.utf8 (name, then code), the texts come from /text_<code>.utf8 of the
     * chosen language, the first while none is chosen.
     */
    @Test
    public void textsAreFoundByIdWithinTheirGroup() throws Exception {
        Emulator e = GameDriver.start();
        Class<?> game = e.type("orig.DogGame");
        GameDriver.atSoundQuestion(e, game);
        Object canvas = e.get(game, "instance");
        Class<?> store = e.type("orig.MediaStore");
        e.call(store, "saveBytes", "/text_rule.utf8", texts(new int[] {0, 3, 3, 6}, "a0", "a1", "a2", "b3", "", "b5"));
        synchronized (e.get(canvas, "frameLock")) {
            try {
                Object group1 = e.call(canvas, "loadChunks", "/text_rule.utf8", 1);
                assertEquals(3, Array.getLength(group1));
                StringBuilder ids = new StringBuilder();
                for (int id = 2; id <= 6; id++) ids.append(chunk(e, canvas, id, group1, 1)).append(' ');
                assertEquals("!MTF! b3 !MTF! b5 !MTF! ", ids.toString());
                assertEquals("!MTF!", chunk(e, canvas, 3, group1, 2));
                assertEquals("a1", chunk(e, canvas, 1, e.call(canvas, "loadChunks", "/text_rule.utf8", 0), 0));
                assertNull(e.call(canvas, "loadChunks", "/text_none.utf8", 0));
            } finally {
                e.call(canvas, "loadTexts", 0);
            }
        }

        ByteArrayOutputStream langs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(langs);
        out.writeShort(4);
        for (String s : new String[] {"English", "en", "Deutsch", "de"}) out.writeUTF(s);
        e.call(store, "saveBytes", "/langs.utf8", langs.toByteArray());
        e.call(store, "saveBytes", "/text_en.utf8", Files.readAllBytes(Paths.get("target/classes/text_.utf8")));
        e.call(store, "saveBytes", "/text_de.utf8", texts(new int[] {0, 2, 2, 3}, "Ja", "Nein", "Etikett"));
        final Emulator again = Emulator.restart();
        final Class<?> dog = again.type("orig.DogGame");
        // The game starts on its language choice (menu 0).
        Emulator.waitUntil("no language menu", 20000, () -> GameDriver.mode(again, dog) == 5 && GameDriver.menu(again, dog) == 0);
        canvas = again.get(dog, "instance");
        synchronized (again.get(canvas, "frameLock")) {
            Object first = again.get(canvas, "textLines");
            try {
                assertEquals("Deutsch", new String((char[]) again.call(canvas, "getLanguageName", 1)));
                again.set(canvas, "langIndex", 1);
                assertEquals("Nein", chunk(again, canvas, 1, again.call(canvas, "loadTexts", 0), 0));
                again.set(canvas, "langIndex", 0);
                assertEquals(chunk(again, canvas, 1, first, 0), chunk(again, canvas, 1, again.call(canvas, "loadTexts", 0), 0));
            } finally {
                again.set(canvas, "langIndex", -1);
                again.call(canvas, "loadTexts", 0);
            }
        }
    }

    /**
     * In a list menu (the pause menu, 49) up and down move the selection and wrap at both ends;
     * a soft key whose target is "advance" acts as fire on the selected entry (the left soft key
     * on quit opens its question, 50), and one naming a menu enters it (the question's right
     * soft key goes back to 49, with the selection at the first entry again).
     */
    @Test
    public void menuKeysMoveAndChoose() throws Exception {
        final Emulator e = GameDriver.start();
        final Class<?> game = e.type("orig.DogGame");
        GameDriver.intoWorld(e, game, 5);
        Object canvas = e.get(game, "instance");
        GameDriver.pause(e, game);
        e.press(Emulator.UP);
        assertEquals(3, e.call(e.get(canvas, "currentMenu"), "getCurrent"));
        e.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no question", 2000, () -> GameDriver.menu(e, game) == 50);
        e.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("not back in the pause menu", 2000, () -> GameDriver.menu(e, game) == 49);
        StringBuilder moves = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            e.press(Emulator.DOWN);
            moves.append(e.call(e.get(canvas, "currentMenu"), "getCurrent"));
        }
        assertEquals("1230", moves.toString());
    }

    /**
     * The selection's row offset counts the lines of the entries before it (an entry may take
     * several lines); in a text menu (stride -3) the keys move only the offset, kept within the
     * text's lines.
     */
    @Test
    public void menuSelectionCountsLinesAndStaysWithinText() {
        TileMap menu = new TileMap();
        menu.setStride(-2);
        menu.allocate(3);
        menu.addFrame(0, new char[2][], 0);
        menu.addFrame(1, new char[3][], 1);
        menu.addFrame(2, new char[1][], 2);
        menu.next();
        menu.next();
        assertEquals("2 5", menu.getCurrent() + " " + menu.getRowOffset());
        menu.setCurrent(1);
        assertEquals(2, menu.getRowOffset());

        TileMap text = new TileMap();
        text.setStride(-3);
        text.allocate(1);
        text.addFrame(0, new char[3][], 0);
        text.previous();
        text.next();
        text.next();
        text.next();
        assertEquals("0 2", text.getCurrent() + " " + text.getRowOffset());
    }
}
