/*
 * Checks the app's text, language and frame-sheet loaders inside one emulator, which is started
 * once for the whole class. The setup puts the suite's resources, a French-first language list, a
 * two-block text file and a binary frame sheet with its PNG into the map given to Emulator.start.
 * Each test then reaches into the running app through the emulator's get, call and set. The frame
 * tests build a fresh FrameSet each time, so a load in one test cannot leak into another.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import emulator.Emulator;

/** The text and language files (TextTable, TextBank, GameScreen.wrapText) and the frame sheets (FrameSet). */
public class LoadersTest {

    private static Emulator e;
    private static Object app;

    /** French first of three languages, a text file of two blocks and a frame sheet, in the suite. */
    @BeforeClass
    public static void start() throws Exception {
        Map<String, byte[]> resources = Suite.twoLanguages();
        resources.put("langs.utf8", Suite.langs("Fran\u00e7ais", "fr", "English", "en", "Deutsch", "de"));
        // Block pairs (0, 82) and (82, 86) split the shipped strings the same way the English and
        // German files in Suite.twoLanguages do, with each non-empty string except the scroll
        // arrows prefixed "FR ".
        resources.put("text_custapp_fr.utf8", Suite.texts(new int[] {0, 82, 82, 86}, Suite.prefixed("FR ")));
        // Block 0 holds ids 0 to 2 and block 1 holds ids 4 to 6, so "x" at id 3 falls in neither
        // block, and id 5 in block 1 is the empty string.
        resources.put("t.utf8", Suite.texts(new int[] {0, 3, 4, 7}, new String[] {"a", "b", "c", "x", "d", "", "f"}));
        resources.put("fs.dat", sheet());
        // The 204 x 4 sheet has red only in its 4 x 2 top-left corner, where frame 0 sits. Frame 1
        // runs from x 4 to x 4 + 200 = 204, exactly the sheet's width.
        BufferedImage png = new BufferedImage(204, 4, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 4; x++) for (int y = 0; y < 2; y++) png.setRGB(x, y, 0xFFFF0000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(png, "png", bytes);
        resources.put("fs.png", bytes.toByteArray());
        e = Emulator.start(resources);
        // Scene 0 comes up before the sound prompt, and the first test reads it as the language
        // list.
        e.waitFor(5, 0, 20000);
        app = e.app();
    }

    /** Two frames: 4 x 2 at (0, 0) of the sheet, drawn at offset (-3, 5); 200 x 1 at (4, 0). */
    private static byte[] sheet() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is a frame count of 2, a short of 0, then the tile width 200 and height 4 as
        // single bytes. Each frame then gives offset x and y as shorts, width and height as bytes,
        // and source x and y as shorts.
        out.writeShort(2);
        out.writeShort(0);
        // 200 does not fit a signed byte, so a loader that read it as signed would get -56, and
        // the unsigned-size test depends on this.
        out.writeByte(200);
        out.writeByte(4);
        out.writeShort(-3);
        out.writeShort(5);
        out.writeByte(4);
        out.writeByte(2);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(200);
        out.writeByte(1);
        out.writeShort(4);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    @Test
    public void theLanguageListPairsNamesWithFilesAndTheFirstServesUntilOneIsChosen() throws Exception {
        assertEquals(Arrays.asList("Fran\u00e7ais", "English", "Deutsch"), Suite.entries(e));
        // No language has been chosen yet, so the left soft key already shows the French text, the
        // first in the list.
        assertEquals("FR Select", new String((char[]) e.get(app, "leftCommand")));
        // The paths are held as one string; splitting just after each ".utf8" gives one path per
        // language, built from that language's part.
        Object[] paths = ((String) e.get(app, "langPaths")).split("(?<=\\.utf8)");
        assertArrayEquals(new String[] {"/text_custapp_fr.utf8", "/text_custapp_en.utf8", "/text_custapp_de.utf8"}, paths);
    }

    private static String lookup(int id, char[][] table, int block) throws Exception {
        return new String((char[]) e.call(app, "lookupEntry", id, table, block));
    }

    @Test
    public void aTextBlockHoldsItsStringsByTheirIds() throws Exception {
        char[][] block = (char[][]) e.call(app, "loadTable", "/t.utf8", 1);
        assertEquals(3, block.length);
        // The table holds only block 1's three strings, so the lookup has to map id 4 to the
        // block's first slot.
        assertEquals("d", lookup(4, block, 1));
        assertEquals("f", lookup(6, block, 1));
        // Empty, before the block, after it, and a block the file lacks.
        for (int[] missing : new int[][] {{5, 1}, {3, 1}, {7, 1}, {4, 2}}) {
            assertEquals("!MTF!", lookup(missing[0], block, missing[1]));
        }
        // A missing file gives null instead of throwing.
        assertNull(e.call(app, "loadTable", "/none.utf8", 0));
    }

    @Test
    public void wrappingPutsTheParametersInAndBreaksLinesToTheWidth() throws Exception {
        Object font = e.get(app, "font");
        Class<?> screen = e.type("unnamed.GameScreen");
        // $0 and $1 are replaced by the parameter arrays and the newline forces a break; the width
        // of 500 is wide enough that nothing else breaks.
        char[][] about = (char[][]) e.call(screen, "wrapText", font, "$0\nVersion $1".toCharArray(), 500,
                new char[][] {"Unity".toCharArray(), "1.0".toCharArray()});
        assertArrayEquals(new char[][] {"Unity".toCharArray(), "Version 1.0".toCharArray()}, about);

        String text = "one two three four five six seven eight nine ten";
        // Setting the limit to the width of the first three words makes ten words need more than
        // three lines.
        int width = (Integer) e.call(font, "measure", "one two three".toCharArray(), 0, 13);
        char[][] lines = (char[][]) e.call(screen, "wrapText", font, text.toCharArray(), width, null);
        List<String> words = new ArrayList<String>();
        for (char[] line : lines) {
            assertTrue(new String(line), (Integer) e.call(font, "measure", line, 0, line.length) <= width);
            words.addAll(Arrays.asList(new String(line).trim().split(" ")));
        }
        assertTrue(lines.length > 3);
        // Joining the trimmed lines back into words must give the text's words in order, so no
        // word may be split, dropped or repeated.
        assertEquals(Arrays.asList(text.split(" ")), words);
    }

    private static Object frames() throws Exception {
        // The app itself is passed as the RegionDrawer that the FrameSet draws through.
        Object frames = e.type("unnamed.FrameSet").getConstructor(e.type("unnamed.RegionDrawer")).newInstance(app);
        // The sheet image is set directly because loadFrames reads only the data file.
        e.set(frames, "sheet", e.call(e.type("unnamed.ResourceLoader"), "loadImage", "/fs.png"));
        return frames;
    }

    @Test
    public void aFrameSheetLoadsItsFramesWithUnsignedSizes() throws Exception {
        Object frames = frames();
        assertTrue((Boolean) e.call(frames, "loadFrames", "/fs.dat"));
        assertEquals(200, e.get(frames, "tileWidth"));
        assertEquals(4, e.get(frames, "tileHeight"));
        assertArrayEquals(new short[] {-3, 0}, (short[]) e.get(frames, "offsetX"));
        assertArrayEquals(new short[] {5, 0}, (short[]) e.get(frames, "offsetY"));
        assertArrayEquals(new short[] {4, 200}, (short[]) e.get(frames, "frameWidth"));
        assertArrayEquals(new short[] {0, 4}, (short[]) e.get(frames, "srcX"));
        assertFalse((Boolean) e.call(frames(), "loadFrames", "/none.dat"));
    }

    /** Where frame 0 (4 x 2, red) lands when drawn at (10, 10) with the alignment. */
    private static List<Integer> drawn(int alignment) throws Exception {
        Object frames = frames();
        e.call(frames, "loadFrames", "/fs.dat");
        Image canvas = Image.createImage(20, 20);
        Graphics g = canvas.getGraphics();
        e.call(frames, "drawSprite", g, 0, 10, 10, alignment);
        int[] pixels = new int[400];
        canvas.getRGB(pixels, 0, 20, 0, 0, 20, 20);
        List<Integer> red = new ArrayList<Integer>();
        // Masking off alpha keeps only pure red pixels, so the result lists the indices (row × 20
        // + column) covered by frame 0.
        for (int i = 0; i < 400; i++) if ((pixels[i] & 0xFFFFFF) == 0xFF0000) red.add(i);
        return red;
    }

    @Test
    public void aFrameIsDrawnFromItsPlaceInTheSheetWhereItsAlignmentPutsIt() throws Exception {
        // Arrows beside the photo: right-aligned and centred upright (136), above it: centred and on top (20).
        assertEquals(Arrays.asList(9 * 20 + 6, 9 * 20 + 7, 9 * 20 + 8, 9 * 20 + 9, 10 * 20 + 6, 10 * 20 + 7, 10 * 20 + 8, 10 * 20 + 9), drawn(136));
        // For 20 the frame is centred across and sits above the point: x = 10 − 4 / 2 = 8 and y =
        // 10 − 2 = 8.
        assertEquals(Arrays.asList(8 * 20 + 8, 8 * 20 + 9, 8 * 20 + 10, 8 * 20 + 11, 9 * 20 + 8, 9 * 20 + 9, 9 * 20 + 10, 9 * 20 + 11), drawn(20));
    }
}
