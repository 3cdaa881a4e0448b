package orig;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import emulator.Emulator;

public class MediaTest {

    /**
     * What the customisation app stores in "unity.media" (through its own MediaStore, as its
     * photo and sound jobs do: a framed photo and the picture for the shop's sketch /sk.png,
     * scaled to the size of the game's own, and a recorded whistle with its "UNITY" header and
     * type) is what the game loads the next time it starts: the whistle of the left soft key in play is played from
     * the recorded sound (the stand-in Manager's player lasts the recording's 1 s, where the
     * game's own whistle lasts 0.3 s), the welcome message shows the framed photo /li.png, and
     * the shop's sketch is the stored picture.
     */
    @Test
    public void storedPictureAndSoundReplaceTheGamesOwn() throws Exception {
        Emulator emulator = GameDriver.start();
        Class<?> game = emulator.type("orig.DogGame");
        // The game reads its sounds while it loads, so the store is written while this first
        // start waits at its sound question, and the game is started again.
        GameDriver.atSoundQuestion(emulator, game);
        Class<?> app = emulator.type("unnamed.MediaStore");
        ByteArrayOutputStream recording = (ByteArrayOutputStream) emulator.call(app, "createHeaderStream", "audio/x-wav");
        recording.write(Files.readAllBytes(Paths.get("stubs/microphone.wav")));
        assertEquals(Boolean.TRUE, emulator.call(app, "saveBytes", "/whistle.wav", recording.toByteArray()));
        int[] photo = new int[16 * 16];
        Arrays.fill(photo, 0xFF2468AC);
        assertEquals(Boolean.TRUE, emulator.call(app, "saveImage", "/sk.png", Image.createRGBImage(photo, 16, 16, true), true));
        Arrays.fill(photo, 0xFF13579B);
        assertEquals(Boolean.TRUE, emulator.call(app, "saveImage", "/li.png", Image.createRGBImage(photo, 16, 16, true), true));

        emulator = Emulator.restart();
        game = emulator.type("orig.DogGame");
        final Emulator e = emulator;
        final Class<?> g = game;
        // A new game, as GameDriver.intoWorld, up to the welcome message, which shows /li.png.
        GameDriver.atSoundQuestion(emulator, game);
        final Object canvas = emulator.get(game, "instance");
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no title", 5000, () -> GameDriver.mode(e, g) == 9);
        emulator.press('5');
        Emulator.waitUntil("no room after the title", 20000, () -> GameDriver.screen(e, g) == 5);
        emulator.press(Emulator.SOFT_LEFT);
        Class<?> world = emulator.type("orig.GameScene");
        Emulator.waitUntil("no welcome message", 20000, () -> ((Boolean) e.get(world, "messageVisible")).booleanValue());
        assertEquals("#13579b", centre((Image) emulator.get(canvas, "dialogIcon"), "/li.png"));
        GameDriver.closeMessages(emulator);
        // The left soft key whistles once no message or dialog holds it.
        Emulator.waitUntil("no whistle", 10000, () -> {
            if (((Integer) e.get(canvas, "currentSound")).intValue() != 2) e.press(Emulator.SOFT_LEFT);
            return ((Integer) e.get(canvas, "currentSound")).intValue() == 2;
        });
        Object player = emulator.get(canvas, "player");
        assertEquals(1000000L, emulator.call(player, "getDuration"));

        // The shop, through the house's and the garden's exits.
        GameDriver.leave(emulator, game, 43, 3, 9);
        GameDriver.leave(emulator, game, 44, 6, 30);
        Image sketch = (Image) emulator.get(emulator.get(emulator.type("orig.GameScene2"), "movingThing"), "image");
        assertEquals("#2468ac", centre(sketch, "/sk.png"));
    }

    /**
     * The colour at the centre of a picture that has the size of the game's own picture of that
     * name, as "#rrggbb" (a picture of another size is reported by its size).
     */
    private static String centre(Image image, String own) throws Exception {
        Image jar = Image.createImage(own);
        if (image.getWidth() != jar.getWidth() || image.getHeight() != jar.getHeight()) {
            return image.getWidth() + "x" + image.getHeight();
        }
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, jar.getWidth() / 2, jar.getHeight() / 2, 1, 1);
        return String.format("#%06x", pixel[0] & 0xFFFFFF);
    }
}
