package orig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import emulator.Emulator;
import stubs.scoreserver.ScoreServer;

/**
 * The game's community features (OPERATORCOMMUNITY set) from its MIDlet against the score-server
 * stand-in, started here on a free loopback port.
 */
public class CommunityTest {

    private ScoreServer server;

    @Before
    public void startServer() throws Exception {
        server = new ScoreServer(0, new File("stubs/scoreserver/games.txt"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * With no name on the server, the lookup after the sound question shows "no nickname" (menu
     * 34); its first row opens the name editor (35), where "DOG" is typed with the multi-tap keys
     * (3, 6 three times, 4) and sent with the left soft key: the server registers the name and the
     * game shows the result (39) and keeps the name.
     */
    @Test
    public void aNameTypedWithTheMultiTapEditorIsRegistered() throws Exception {
        final Emulator emulator = startGame("IPC");
        final Object canvas = emulator.get(emulator.type("orig.DogGame"), "instance");
        Emulator.waitUntil("no 'no nickname' menu", 10000, () -> menu(emulator, canvas) == 34);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no name editor", 5000, () -> menu(emulator, canvas) == 35);
        for (int key : new int[] {'3', '6', '6', '6', '4'}) {
            emulator.press(key);
        }
        assertEquals("DOG", new String((char[]) emulator.get(canvas, "text")));
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no registration result", 10000, () -> menu(emulator, canvas) == 39);

        assertEquals("DOG", field(server, "player"));
        assertEquals("DOG", new String((char[]) emulator.get(canvas, "text2")));
    }

    /**
     * A name the server knows is offered at start (menu 33); accepting it (first row) clears the
     * flag that stops the automatic submits.
     */
    @Test
    public void aKnownNicknameIsOfferedAndAccepted() throws Exception {
        post("REGISTERUSER", "REX");
        final Emulator emulator = startGame("IPC");
        final Object canvas = emulator.get(emulator.type("orig.DogGame"), "instance");
        Emulator.waitUntil("no 'nickname found' menu", 10000, () -> menu(emulator, canvas) == 33);
        assertEquals("REX", new String((char[]) emulator.get(canvas, "text2")));
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no title after the nickname", 5000, () -> mode(emulator, canvas) == 9);
        assertFalse(((Boolean) emulator.get(canvas, "dirty")).booleanValue());
    }

    /** With the server stopped, the nickname lookup ends on its error screen (menu 38). */
    @Test
    public void aLookupWithTheServerStoppedShowsItsErrorScreen() throws Exception {
        server.stop();
        final Emulator emulator = startGame("IPC");
        final Object canvas = emulator.get(emulator.type("orig.DogGame"), "instance");
        Emulator.waitUntil("no error screen", 20000, () -> menu(emulator, canvas) == 38);
    }

    /** Starts the game in community mode against the server and answers the sound question. */
    private Emulator startGame(String community) throws Exception {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("MIDlet-1", "Dog, , orig.App");
        attributes.put("OPERATORCOMMUNITY", community);
        attributes.put("UNITYSCOREURL", "http://127.0.0.1:" + server.getPort() + "/");
        final Emulator emulator = Emulator.startWithAttributes(attributes);
        final Class<?> game = emulator.type("orig.DogGame");
        Emulator.waitUntil("no sound question", 20000, () -> emulator.get(game, "instance") != null
                && mode(emulator, emulator.get(game, "instance")) == 5 && menu(emulator, emulator.get(game, "instance")) == 1);
        emulator.press(Emulator.SOFT_LEFT);
        return emulator;
    }

    /** Sends one request as the game lays it out (version, language, command, one UTF argument). */
    private void post(String command, String argument) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        out.writeInt(1);
        out.writeUTF("EN");
        out.writeUTF(command);
        out.writeUTF(argument);
        out.close();
        assertEquals(200, connection.getResponseCode());
        new DataInputStream(connection.getInputStream()).close();
    }

    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static int mode(Emulator emulator, Object canvas) throws Exception {
        return ((Integer) emulator.call(canvas, "currentState")).intValue();
    }

    private static int menu(Emulator emulator, Object canvas) throws Exception {
        return ((Integer) emulator.get(canvas, "state3")).intValue();
    }
}
