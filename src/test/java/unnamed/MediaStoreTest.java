/*
 * Checks the static MediaStore helpers on a running app that has reached its main menu. Saved
 * media lives in the record store "unity.media", where record 1 is an index of name and record id
 * pairs. The record store is emptied before every test, so ids start again at 2 each time. Some
 * tests read the records back through Emulator.record, while the image tests compare pixel arrays.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import emulator.Emulator;

/** The record store "unity.media" through unnamed.MediaStore: its index, records and images. */
public class MediaStoreTest {

    private static Emulator e;
    private static Class<?> store;

    @BeforeClass
    public static void start() throws Exception {
        e = Suite.mainMenu();
        store = e.type("unnamed.MediaStore");
    }

    @Before
    public void empty() {
        // Without this step, records left by an earlier test would shift the ids that
        // theIndexIsRecordOneAndANameKeepsItsRecord expects.
        Emulator.clearRecordStores();
    }

    private static Object media(String method, Object... args) throws Exception {
        // The methods are static, so they are called on the class itself, with no instance.
        return e.call(store, method, args);
    }

    /** The index in record 1: name to record id. */
    private static Map<String, Integer> index() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.record("unity.media", 1)));
        Map<String, Integer> index = new HashMap<String, Integer>();
        // The index is an int count followed by that many UTF name and int record id pairs.
        for (int n = in.readInt(); n > 0; n--) index.put(in.readUTF(), in.readInt());
        return index;
    }

    @Test
    public void theIndexIsRecordOneAndANameKeepsItsRecord() throws Exception {
        media("saveBytes", "/a.wav", new byte[] {1});
        media("saveBytes", "/b.wav", new byte[] {2});
        // Saving "/a.wav" a second time overwrites record 2 in place, so "/b.wav" keeps record 3
        // and no record 4 appears.
        media("saveBytes", "/a.wav", new byte[] {3, 3});
        Map<String, Integer> expected = new HashMap<String, Integer>();
        expected.put("/a.wav", 2);
        expected.put("/b.wav", 3);
        assertEquals(expected, index());
        assertArrayEquals(new byte[] {3, 3}, Emulator.record("unity.media", 2));
        assertEquals(null, Emulator.record("unity.media", 4));
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) out.write(b);
        return out.toByteArray();
    }

    @Test
    public void theStoredCopyComesBeforeTheJars() throws Exception {
        Class<?> app = e.app().getClass();
        // With nothing stored yet, the stream comes from the JAR resource found through the app's
        // class.
        assertArrayEquals(Suite.resource("bark.wav"), read((InputStream) media("openStream", app, "/bark.wav")));
        media("saveBytes", "/bark.wav", new byte[] {7});
        assertArrayEquals(new byte[] {7}, read((InputStream) media("openStream", app, "/bark.wav")));
        // Once the store is deleted, the same name falls back to the JAR again.
        media("deleteStore");
        assertArrayEquals(Suite.resource("bark.wav"), read((InputStream) media("openStream", app, "/bark.wav")));
    }

    /** The length in microseconds of the sound a player was made for. */
    private static long length(Object player) throws Exception {
        return ((Long) e.call(player, "getDuration")).longValue();
    }

    @Test
    public void aPlayerTakesTheStoredTypeOrElseTheGivenOne() throws Exception {
        byte[] wav = Files.readAllBytes(Paths.get("stubs/microphone.wav"));
        // The returned stream already holds a header naming the WAV type, and the sound bytes are
        // appended after it.
        ByteArrayOutputStream stored = (ByteArrayOutputStream) media("createHeaderStream", "audio/x-wav");
        stored.write(wav);
        // The "audio/midi" passed here is ignored because the stored type wins, so the player
        // still plays the one-second WAV.
        assertEquals(1000000L, length(media("createPlayer", new ByteArrayInputStream(stored.toByteArray()), "audio/midi")));
        assertEquals(1000000L, length(media("createPlayer", new ByteArrayInputStream(wav), "audio/x-wav")));
    }

    private static Image image(int width, int height, int... pixels) {
        return Image.createRGBImage(pixels, width, height, true);
    }

    private static int[] pixels(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    @Test
    public void anImageIsStoredAtTheSizeOfTheJarsImageOfItsName() throws Exception {
        Image red = image(2, 2, 0xFFFF0000, 0xFFFF0000, 0xFFFF0000, 0xFF00FF00);
        // The saved 2 x 2 image is stretched to the JAR image's size, so its top-left red corner
        // and bottom-right green corner stay at the ends.
        media("saveImage", "/li.png", red, true);
        Image framed = (Image) media("loadImage", "/li.png");
        Image jar = Image.createImage("/li.png");
        assertEquals(jar.getWidth(), framed.getWidth());
        assertEquals(jar.getHeight(), framed.getHeight());
        int[] p = pixels(framed);
        assertEquals(0xFFFF0000, p[0]);
        assertEquals(0xFF00FF00, p[p.length - 1]);

        // With no JAR image of that name, the image keeps its own 2 x 2 size and pixels.
        media("saveImage", "/new.png", red, true);
        assertArrayEquals(pixels(red), pixels((Image) media("loadImage", "/new.png")));
    }

    @Test
    public void aRecordOfRectanglesIsDrawnOntoTheJarsImage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This record is read as 2 rectangles. After the boolean, the first gives x = 1, y = 2,
        // width 2, height 1, then two pixels: green, and a clear pixel that leaves the JAR's pixel
        // at (2, 2) unchanged.
        out.writeInt(2);
        out.writeBoolean(true);
        out.writeInt(1);
        out.writeInt(2);
        out.writeInt(2);
        out.writeInt(1);
        out.writeInt(0xFF00FF00);
        out.writeInt(0x00000000);
        // A width of -1 draws the previous rectangle again.
        out.writeInt(5);
        out.writeInt(6);
        out.writeInt(-1);
        media("saveBytes", "/li.png", bytes.toByteArray());
        int[] jar = pixels(Image.createImage("/li.png"));
        int[] drawn = pixels((Image) media("loadImage", "/li.png"));
        int w = Image.createImage("/li.png").getWidth();
        // Only (1, 2) and (5, 6) become green: each rectangle's second pixel is clear.
        jar[2 * w + 1] = 0xFF00FF00;
        jar[6 * w + 5] = 0xFF00FF00;
        assertArrayEquals(jar, drawn);

        // A record cut short gives the JAR's image.
        media("saveBytes", "/li.png", new byte[] {0, 0, 0, 0, 0, 0, 0, 5});
        assertArrayEquals(pixels(Image.createImage("/li.png")), pixels((Image) media("loadImage", "/li.png")));
    }

    @Test
    public void aMaskLetsThePhotoThroughWhereItIsClearOrMagenta() throws Exception {
        Image photo = image(3, 1, 0xFF010101, 0xFF020202, 0xFF030303);
        Image mask = image(3, 1, 0x00000000, 0xFFFF00FF, 0xFF123456);
        // Mask pixel 0 is clear and pixel 1 is magenta, so the photo shows through at both. Pixel
        // 2 is opaque and of another colour, so the mask's 0xFF123456 covers the photo there.
        Image framed = (Image) media("compositeImage", photo, mask, mask, 0, 0, true);
        assertArrayEquals(new int[] {0xFF010101, 0xFF020202, 0xFF123456}, pixels(framed));
    }

    @Test
    public void brightnessScalesEachColourWithinItsRange() throws Exception {
        // Red 200 × 1.5 = 300 is capped at 255 (FF), green 100 × 1.5 = 150 gives 96, and blue 50 ×
        // 1.5 = 75 gives 4B. A factor of −1 floors every channel at 0 but keeps the alpha.
        Image brighter = (Image) media("scaleBrightness", image(1, 1, 0xFFC86432), 1.5f);
        assertArrayEquals(new int[] {0xFFFF964B}, pixels(brighter));
        Image darker = (Image) media("scaleBrightness", image(1, 1, 0xFFC86432), -1f);
        assertArrayEquals(new int[] {0xFF000000}, pixels(darker));
    }

    @Test
    public void resizingTakesTheNearestPixels() throws Exception {
        Image square = image(2, 2, 1 | 0xFF000000, 2 | 0xFF000000, 3 | 0xFF000000, 4 | 0xFF000000);
        // Widening 2 columns to 3 samples source columns 0, 0 and 1, giving 1, 1, 2 on the first
        // row and 3, 3, 4 on the second.
        assertArrayEquals(new int[] {0xFF000001, 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000003, 0xFF000004},
                pixels((Image) media("resizeImage", square, 3, 2)));
        // When the size is unchanged, the same Image object comes back instead of a copy.
        assertSame(square, media("resizeImage", square, 2, 2));
    }
}
