package orig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import emulator.Emulator;

/**
 * Drives the game's MIDlet (orig.App) in the emulator from its start, for the game's tests.
 */
final class GameDriver {

    private GameDriver() {
    }

    /** Starts the suite with the game as its first MIDlet. */
    static Emulator start() throws Exception {
        return Emulator.startWithAttributes(Collections.singletonMap("MIDlet-1", "Dog, , orig.App"));
    }

    /**
     * Starts a copy of the suite with the game as its first MIDlet, in which the given resources
     * (name without the leading '/', and content) are added or replace the suite's own.
     */
    static Emulator startWithResources(Map<String, byte[]> resources) throws Exception {
        File dir = Files.createTempDirectory("suite").toFile();
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(new File("target/unity.jad").toPath())) {
            jad.append(line.startsWith("MIDlet-1:") ? "MIDlet-1: Dog, , orig.App" : line).append('\n');
        }
        Files.write(new File(dir, "unity.jad").toPath(), jad.toString().getBytes("UTF-8"));
        try (ZipFile jar = new ZipFile("target/unity.jar");
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "unity.jar")))) {
            for (Enumeration<? extends ZipEntry> entries = jar.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                if (resources.containsKey(entry.getName())) continue;
                out.putNextEntry(new ZipEntry(entry.getName()));
                try (InputStream in = jar.getInputStream(entry)) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
                }
            }
            for (Map.Entry<String, byte[]> resource : resources.entrySet()) {
                out.putNextEntry(new ZipEntry(resource.getKey()));
                out.write(resource.getValue());
            }
        }
        return Emulator.start(new File(dir, "unity.jad"));
    }

    /**
     * From the MIDlet's start as in StartTest: the sound question (left soft key), the title
     * ('5'), the room shown on the given screen (5 for a new game, 27 for a saved one), whose left
     * soft key goes into the world view, and its messages (a new game's welcome) closed.
     */
    static void intoWorld(Emulator emulator, Class<?> game, int room) throws Exception {
        atSoundQuestion(emulator, game);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no title", 5000, () -> mode(emulator, game) == 9);
        emulator.press('5');
        Emulator.waitUntil("no room after the title", 20000, () -> screen(emulator, game) == room);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no world view", 10000, () -> screen(emulator, game) == 9);
        if (room == 5) {
            // A new game's welcome comes a moment after the world view.
            Class<?> world = emulator.type("orig.GameScene");
            Emulator.waitUntil("no welcome", 10000, () -> ((Boolean) emulator.get(world, "messageVisible")).booleanValue());
        }
        closeMessages(emulator);
    }

    /**
     * Starts the game in community mode against the score server at url, with the further JAD
     * properties given as name, value pairs, and answers the sound question.
     */
    static Emulator startCommunity(String community, String url, String... more) throws Exception {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("MIDlet-1", "Dog, , orig.App");
        attributes.put("OPERATORCOMMUNITY", community);
        attributes.put("UNITYSCOREURL", url);
        for (int i = 0; i < more.length; i += 2) {
            attributes.put(more[i], more[i + 1]);
        }
        final Emulator emulator = Emulator.startWithAttributes(attributes);
        atSoundQuestion(emulator, emulator.type("orig.DogGame"));
        emulator.press(Emulator.SOFT_LEFT);
        return emulator;
    }

    static String url(int port) {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Sends one request as the game lays it out: version, language, command, then the fields. */
    static void post(int port, String command, Object... fields) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(port)).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        out.writeInt(1);
        out.writeUTF("EN");
        out.writeUTF(command);
        for (Object f : fields) {
            if (f instanceof Integer) {
                out.writeInt(((Integer) f).intValue());
            } else {
                out.writeUTF((String) f);
            }
        }
        out.close();
        if (connection.getResponseCode() != 200) {
            throw new AssertionError("the server answered " + connection.getResponseCode());
        }
        new DataInputStream(connection.getInputStream()).close();
    }

    static void atSoundQuestion(Emulator emulator, Class<?> game) throws Exception {
        Emulator.waitUntil("no sound question", 20000, () -> mode(emulator, game) == 5 && menu(emulator, game) == 1);
    }

    /** Opens the pause menu (49) from play with the right soft key. */
    static void pause(Emulator emulator, Class<?> game) throws Exception {
        emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("no pause menu", 2000, () -> mode(emulator, game) == 7 && menu(emulator, game) == 49);
    }

    static void closeMessages(Emulator emulator) throws Exception {
        Class<?> world = emulator.type("orig.GameScene");
        Thread.sleep(1000);
        for (int i = 0; i < 10 && ((Boolean) emulator.get(world, "messageVisible")).booleanValue(); i++) {
            emulator.press(Emulator.SOFT_LEFT);
        }
    }

    /** Closes the messages that show until none has shown for the given time. */
    static void closeMessagesUntilQuiet(Emulator emulator, long quietMs) throws Exception {
        Class<?> world = emulator.type("orig.GameScene");
        for (long end = System.currentTimeMillis() + quietMs; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (((Boolean) emulator.get(world, "messageVisible")).booleanValue()) {
                emulator.press(Emulator.SOFT_LEFT);
                end = System.currentTimeMillis() + quietMs;
            }
        }
    }

    /**
     * Takes the exit (type 46) of the room on screen, chosen with the keys, after checking that
     * it is labelled with the given text, and waits until the given screen shows the given room.
     */
    static void leave(Emulator emulator, Class<?> game, int label, int room, int screen) throws Exception {
        closeMessagesUntilQuiet(emulator, 2000);
        if (!select(emulator, 46)) throw new AssertionError("no exit");
        if (!Integer.valueOf(label).equals(emulator.get(emulator.get(game, "world"), "labelText"))) throw new AssertionError("exit label");
        emulator.press(Emulator.FIRE);
        Object dog = emulator.get(game, "dog");
        Emulator.waitUntil("not in room " + room, 15000, () -> ((Integer) emulator.get(dog, "shownScene")).intValue() == room
                && screen(emulator, game) == screen);
    }

    /** Moves the selection with the keys onto an object of the given type in the room on screen. */
    static boolean select(Emulator emulator, int type) throws Exception {
        Class<?> objects = emulator.type("orig.EntityManager");
        Object dog = emulator.get(emulator.type("orig.DogGame"), "dog");
        int[] keys = {Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT, Emulator.LEFT,
            Emulator.LEFT, Emulator.UP, Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT, Emulator.DOWN, Emulator.RIGHT, Emulator.RIGHT};
        // A key first: the selection a room starts with has no label yet.
        for (int i = 0; i < keys.length; i++) {
            emulator.press(keys[i]);
            int room = ((Integer) emulator.get(dog, "shownScene")).intValue();
            int slot = ((Integer) emulator.get(objects, "selectedSlot")).intValue();
            if (slot >= 0 && ((Number) emulator.get(((Object[][]) emulator.get(objects, "objects"))[room][slot], "typeId")).intValue() == type) {
                // The label follows the selection on the next frame (GameMenu state 1).
                Thread.sleep(300);
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses an object of the given type with the keys and fires on it until the condition
     * holds. A notice may open at any moment in play (the gift at the end of the dog's dig, say)
     * and takes the keys until it is closed, so a choice it broke is made again.
     */
    static void use(Emulator emulator, int type, String message, Emulator.Condition done) throws Exception {
        for (int attempt = 1; !done.holds(); attempt++) {
            closeMessagesUntilQuiet(emulator, 1000);
            if (select(emulator, type)) emulator.press(Emulator.FIRE);
            try {
                Emulator.waitUntil(message, 2000, done);
            } catch (AssertionError timedOut) {
                if (attempt == 3) throw timedOut;
            }
        }
    }

    static int mode(Emulator emulator, Class<?> game) throws Exception {
        Object canvas = emulator.get(game, "instance");
        return canvas == null ? -1 : mode(emulator, canvas);
    }

    static int mode(Emulator emulator, Object canvas) throws Exception {
        return ((Integer) emulator.call(canvas, "currentState")).intValue();
    }

    static int menu(Emulator emulator, Class<?> game) throws Exception {
        return menu(emulator, emulator.get(game, "instance"));
    }

    static int menu(Emulator emulator, Object canvas) throws Exception {
        return ((Integer) emulator.get(canvas, "menuState")).intValue();
    }

    static Object canvas(Emulator emulator) throws Exception {
        return emulator.get(emulator.type("orig.DogGame"), "instance");
    }

    /** Presses the keys of the string one after the other (within the multi-tap pause). */
    static void type(Emulator emulator, String keys) throws Exception {
        for (char key : keys.toCharArray()) {
            emulator.press(key);
        }
    }

    /** A field of an object outside the emulator (the score server stand-in). */
    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static int screen(Emulator emulator, Class<?> game) throws Exception {
        return ((Integer) emulator.get(game, "currentScreen")).intValue();
    }
}
