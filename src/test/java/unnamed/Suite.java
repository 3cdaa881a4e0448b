package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import emulator.Emulator;

/** Resources for copies of the suite, and readers of what the app shows. */
final class Suite {

    private Suite() {
    }

    /** The texts the suite ships, in /text_custapp_.utf8. */
    static String[] shippedTexts() throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream("target/classes/text_custapp_.utf8"));
        try {
            in.skipBytes(in.readShort() * 8);
            List<String> strings = new ArrayList<String>();
            while (in.available() > 0) strings.add(in.readUTF());
            return strings.toArray(new String[0]);
        } finally {
            in.close();
        }
    }

    /** A text file: the block pairs (from, to), then the strings. */
    static byte[] texts(int[] blocks, String[] strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(blocks.length / 2);
        for (int b : blocks) out.writeInt(b);
        for (String s : strings) out.writeUTF(s);
        return bytes.toByteArray();
    }

    /** A language list: a count of strings, then display names alternating with path parts. */
    static byte[] langs(String... namesAndParts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(namesAndParts.length);
        for (String s : namesAndParts) out.writeUTF(s);
        return bytes.toByteArray();
    }

    /** The shipped texts, each non-empty one but the scroll arrows (28, 29) prefixed. */
    static String[] prefixed(String prefix) throws IOException {
        String[] strings = shippedTexts();
        for (int i = 0; i < strings.length; i++) {
            if (strings[i].length() > 0 && i != 28 && i != 29) strings[i] = prefix + strings[i];
        }
        return strings;
    }

    /** English (the shipped texts) and Deutsch (the same, each text prefixed "DE "). */
    static Map<String, byte[]> twoLanguages() throws IOException {
        Map<String, byte[]> resources = new HashMap<String, byte[]>();
        int[] blocks = {0, 82, 82, 86};
        resources.put("langs.utf8", langs("English", "en", "Deutsch", "de"));
        resources.put("text_custapp_en.utf8", texts(blocks, shippedTexts()));
        resources.put("text_custapp_de.utf8", texts(blocks, prefixed("DE ")));
        return resources;
    }

    /** The entries of the scene on screen, each as its lines joined by a space. */
    static List<String> entries(Emulator emulator) throws Exception {
        Object scene = emulator.get(emulator.app(), "scene");
        char[][][] pages = (char[][][]) emulator.call(scene, "getPages");
        List<String> entries = new ArrayList<String>();
        for (char[][] page : pages) entries.add(join(page));
        return entries;
    }

    /** The title of the scene on screen, its lines joined by a space. */
    static String title(Emulator emulator) throws Exception {
        Object scene = emulator.get(emulator.app(), "scene");
        return join((char[][]) emulator.call(scene, "getLabels"));
    }

    private static String join(char[][] lines) {
        if (lines == null) return null;
        StringBuilder s = new StringBuilder();
        for (char[] line : lines) s.append(s.length() > 0 ? " " : "").append(line);
        return s.toString();
    }

    /** The entry ids of the scene on screen. */
    static int[] ids(Emulator emulator) throws Exception {
        Object scene = emulator.get(emulator.app(), "scene");
        return (int[]) emulator.call(scene, "getSlot", 2);
    }

    /** Moves down the list on screen to the entry with the id and chooses it. */
    static void choose(Emulator emulator, int id) throws Exception {
        Object scene = emulator.get(emulator.app(), "scene");
        for (int i = 0; i < 10 && ((Integer) emulator.call(scene, "getCurrentEntry")).intValue() != id; i++) {
            emulator.press(Emulator.DOWN);
        }
        emulator.press(Emulator.FIRE);
    }

    /** Starts the suite and waits for the sound prompt that follows the loading (scene 1). */
    static Emulator soundPrompt() throws Exception {
        Emulator emulator = Emulator.start();
        emulator.waitFor(5, 1, 20000);
        return emulator;
    }

    /** Waits for the sound prompt, says Yes, and waits for the main menu (scene 5). */
    static void pastSoundPrompt(Emulator emulator) throws Exception {
        emulator.waitFor(5, 1, 20000);
        emulator.press(Emulator.FIRE);
        emulator.waitFor(5, 5, 5000);
    }

    /** Starts the suite and waits for its main menu. */
    static Emulator mainMenu() throws Exception {
        Emulator emulator = Emulator.start();
        pastSoundPrompt(emulator);
        return emulator;
    }

    /** The saved settings: sound flag, language index, a flag per sound. */
    static DataInputStream settings() {
        return new DataInputStream(new java.io.ByteArrayInputStream(Emulator.record("custapp.settings", 1)));
    }

    /** The records of "unity.media" by name, read through its index in record 1. */
    static Map<String, byte[]> media() throws IOException {
        Map<String, byte[]> records = new HashMap<String, byte[]>();
        byte[] index = Emulator.record("unity.media", 1);
        if (index == null) return null;
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(index));
        for (int n = in.readInt(); n > 0; n--) {
            String name = in.readUTF();
            records.put(name, Emulator.record("unity.media", in.readInt()));
        }
        return records;
    }

    /** The bytes of a resource of the suite as built. */
    static byte[] resource(String name) throws IOException {
        return java.nio.file.Files.readAllBytes(new java.io.File("target/classes", name).toPath());
    }

    /** A private field of one class of the app's chain, read on the app. */
    static Object field(Emulator emulator, String owner, String name) throws Exception {
        java.lang.reflect.Field f = emulator.type(owner).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(emulator.app());
    }

    /** The state of the app's loop: 0 running, 1 pause asked, 2 waiting, 3 resumed early. */
    static int loopState(Emulator emulator) throws Exception {
        return ((Integer) field(emulator, "unnamed.LoopThread", "pauseState")).intValue();
    }

    /** The frames the app's loop has run. */
    static int frames(Emulator emulator) throws Exception {
        return ((Integer) field(emulator, "unnamed.DebugOverlay", "frameCounter")).intValue();
    }

    /** Pauses the app's loop and waits until it waits. */
    static void pause(Emulator emulator) throws Exception {
        emulator.call(emulator.app(), "pause");
        Emulator.waitUntil("the loop did not wait", 5000, () -> loopState(emulator) == 2);
    }
}
