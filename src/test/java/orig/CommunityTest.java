package orig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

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
        final Emulator emulator = GameDriver.startCommunity("IPC", GameDriver.url(server.getPort()));
        final Object canvas = GameDriver.canvas(emulator);
        Emulator.waitUntil("no 'no nickname' menu", 10000, () -> GameDriver.menu(emulator, canvas) == 34);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no name editor", 5000, () -> GameDriver.menu(emulator, canvas) == 35);
        for (int key : new int[] {'3', '6', '6', '6', '4'}) {
            emulator.press(key);
        }
        assertEquals("DOG", new String((char[]) emulator.get(canvas, "text")));
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no registration result", 10000, () -> GameDriver.menu(emulator, canvas) == 39);

        assertEquals("DOG", GameDriver.field(server, "player"));
        assertEquals("DOG", new String((char[]) emulator.get(canvas, "nickname")));
    }

    /**
     * A name the server knows is offered at start (menu 33); accepting it (first row) clears the
     * flag that stops the automatic submits.
     */
    @Test
    public void aKnownNicknameIsOfferedAndAccepted() throws Exception {
        GameDriver.post(server.getPort(), "REGISTERUSER", "REX");
        final Emulator emulator = GameDriver.startCommunity("IPC", GameDriver.url(server.getPort()));
        final Object canvas = GameDriver.canvas(emulator);
        Emulator.waitUntil("no 'nickname found' menu", 10000, () -> GameDriver.menu(emulator, canvas) == 33);
        assertEquals("REX", new String((char[]) emulator.get(canvas, "nickname")));
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no title after the nickname", 5000, () -> GameDriver.mode(emulator, canvas) == 9);
        assertFalse(((Boolean) emulator.get(canvas, "offline")).booleanValue());
    }

    /** With the server stopped, the nickname lookup ends on its error screen (menu 38). */
    @Test
    public void aLookupWithTheServerStoppedShowsItsErrorScreen() throws Exception {
        server.stop();
        final Emulator emulator = GameDriver.startCommunity("IPC", GameDriver.url(server.getPort()));
        final Object canvas = GameDriver.canvas(emulator);
        Emulator.waitUntil("no error screen", 20000, () -> GameDriver.menu(emulator, canvas) == 38);
    }
}
