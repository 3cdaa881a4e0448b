package orig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import emulator.Emulator;
import stubs.scoreserver.ScoreServer;

/**
 * The game's community jobs from its MIDlet against the score-server stand-in, started here on a
 * free loopback port.
 */
public class ScoreSubmitTest {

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
     * SPR asks for a name and the second field on one screen (menu 35): from "no nickname" (34),
     * the first row opens it; "REX" is typed with the multi-tap keys (7 three times, 3 twice, 9
     * twice), DOWN moves to the second field (36), where "1234" is typed; the left soft key sends
     * both. The server registers the name with its second field and the game shows the result
     * (39) and keeps the name.
     */
    @Test
    public void aNameAndTheSecondFieldTypedWithTheMultiTapEditorAreRegistered() throws Exception {
        final Emulator emulator = GameDriver.startCommunity("SPR", GameDriver.url(server.getPort()));
        final Object canvas = GameDriver.canvas(emulator);
        Emulator.waitUntil("no 'no nickname' menu", 10000, () -> GameDriver.menu(emulator, canvas) == 34);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no name editor", 5000, () -> GameDriver.menu(emulator, canvas) == 35);
        GameDriver.type(emulator, "7773399");
        emulator.press(Emulator.DOWN);
        Emulator.waitUntil("no second field", 5000, () -> GameDriver.menu(emulator, canvas) == 36);
        GameDriver.type(emulator, "1234");
        assertEquals("REX", new String((char[]) emulator.get(canvas, "text")));
        assertEquals("1234", new String((char[]) emulator.get(canvas, "digitText")));
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no registration result", 10000, () -> GameDriver.menu(emulator, canvas) == 39);

        assertEquals(Collections.singletonMap("REX", "1234"), GameDriver.field(server, "users"));
        assertEquals("REX", new String((char[]) emulator.get(canvas, "nickname")));
    }

    /**
     * The automatic best-score submission, with the IPC code, from play: leaving an activity (pause
     * menu, quit) with a score above the best asks first (52; the first leave after the start
     * only arms the check); yes sends the score, and the server's answer shows (54).
     */
    @Test
    public void theBestScoreIsSentAfterTheIpcQuestion() throws Exception {
        GameDriver.post(server.getPort(), "REGISTERUSER", "REX");
        final Emulator emulator = intoRoom("IPC", GameDriver.url(server.getPort()));
        final Object canvas = GameDriver.canvas(emulator);
        submit(emulator, 700);
        Emulator.waitUntil("no question", 5000, () -> GameDriver.menu(emulator, canvas) == 52);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no answer", 10000, () -> GameDriver.menu(emulator, canvas) == 54);
        assertEquals("REX: 700, best 700, rank 1 of 1", new String((char[]) emulator.get(canvas, "replyText")));
        assertEquals(Collections.singletonMap("REX", 700), GameDriver.field(server, "best"));
        assertEquals(-1, ((Integer) emulator.get(canvas, "unsentScore")).intValue());
    }

    /** The other codes (here SPR) send the best score without asking. */
    @Test
    public void otherCodesSendTheBestScoreWithoutAsking() throws Exception {
        GameDriver.post(server.getPort(), "REGISTERUSER", "REX");
        final Emulator emulator = intoRoom("SPR", GameDriver.url(server.getPort()));
        final Object canvas = GameDriver.canvas(emulator);
        submit(emulator, 800);
        Emulator.waitUntil("no answer", 10000, () -> GameDriver.menu(emulator, canvas) == 54);
        assertEquals(Collections.singletonMap("REX", 800), GameDriver.field(server, "best"));
    }

    /**
     * With the server stopped, the submission ends on its error screen (53) and the score stays
     * pending, also in the saved game: started again with the server back, the next best score
     * sends the pending one first and then its own (the order is checked in ScoreProtocolTest),
     * whose answer shows (54); nothing stays pending.
     */
    @Test
    public void aScoreThatFailedStaysPendingAndIsSentFirst() throws Exception {
        final int port = server.getPort();
        GameDriver.post(port, "REGISTERUSER", "REX");
        final Emulator emulator = intoRoom("IPC", GameDriver.url(port));
        final Object canvas = GameDriver.canvas(emulator);
        server.stop();
        submit(emulator, 700);
        Emulator.waitUntil("no question", 5000, () -> GameDriver.menu(emulator, canvas) == 52);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no error screen", 10000, () -> GameDriver.menu(emulator, canvas) == 53);
        assertEquals(700, ((Integer) emulator.get(canvas, "unsentScore")).intValue());
        emulator.press(Emulator.FIRE);

        server = new ScoreServer(port, new File("stubs/scoreserver/games.txt"));
        GameDriver.post(port, "REGISTERUSER", "REX");
        final Emulator again = Emulator.restart();
        final Class<?> game = again.type("orig.DogGame");
        GameDriver.atSoundQuestion(again, game);
        final Object canvas2 = GameDriver.canvas(again);
        assertEquals(700, ((Integer) again.get(canvas2, "unsentScore")).intValue());
        again.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no 'nickname found' menu", 10000, () -> GameDriver.menu(again, canvas2) == 33);
        again.press(Emulator.FIRE);
        Emulator.waitUntil("no title", 5000, () -> GameDriver.mode(again, canvas2) == 9);
        again.press('5');
        Emulator.waitUntil("no room after the title", 20000, () -> GameDriver.screen(again, game) == 27);
        submit(again, 900);
        Emulator.waitUntil("no question", 5000, () -> GameDriver.menu(again, canvas2) == 52);
        again.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no answer", 10000, () -> GameDriver.menu(again, canvas2) == 54);
        assertEquals("REX: 900, best 900, rank 1 of 1", new String((char[]) again.get(canvas2, "replyText")));
        assertEquals(-1, ((Integer) again.get(canvas2, "unsentScore")).intValue());
        assertEquals(-1, ((Integer) again.get(canvas2, "nextScore")).intValue());
    }

    /**
     * The wait screen (32) of the nickname lookup against a server that never answers: its right
     * soft key aborts to the lookup's error screen (38). Started again, the wait screen's timer is
     * set to 60 seconds; moved to just before them, the lookup times out onto the same screen and
     * the account is marked dirty.
     */
    @Test
    public void theWaitScreenAbortsAndTimesOutAfterSixtySeconds() throws Exception {
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        List<Socket> held = new ArrayList<Socket>();
        Thread acceptor = new Thread(() -> {
            try {
                while (true) held.add(silent.accept());
            } catch (Exception e) {
            }
        });
        acceptor.start();
        try {
            Emulator emulator = GameDriver.startCommunity("IPC", GameDriver.url(silent.getLocalPort()));
            Object canvas = GameDriver.canvas(emulator);
            Emulator.waitUntil("no wait screen", 10000, () -> GameDriver.menu(emulator, canvas) == 32);
            emulator.press(Emulator.SOFT_RIGHT);
            Emulator.waitUntil("no error screen after the abort", 5000, () -> GameDriver.menu(emulator, canvas) == 38);

            Emulator again = GameDriver.startCommunity("IPC", GameDriver.url(silent.getLocalPort()));
            Object canvas2 = GameDriver.canvas(again);
            Emulator.waitUntil("no wait screen", 10000, () -> GameDriver.menu(again, canvas2) == 32);
            Object table = again.get(canvas2, "currentMenu");
            assertEquals(60000, ((int[]) again.call(table, "getItem", 0))[6]);
            Thread.sleep(1000);
            assertEquals(32, GameDriver.menu(again, canvas2));
            again.set(canvas2, "timeoutTimer", Long.valueOf(59900));
            Emulator.waitUntil("no error screen after the timeout", 2000, () -> GameDriver.menu(again, canvas2) == 38);
            assertTrue(((Boolean) again.get(canvas2, "offline")).booleanValue());
        } finally {
            silent.close();
            acceptor.join();
            for (Socket socket : held) socket.close();
        }
    }

    /**
     * With the server stopped after the lookup, sending a name and second field ends on the
     * login's error screen (37), which says so (it read "Welcome!" before the text mend). Before
     * the wait screen was entered ahead of the login request, the refused request's error screen
     * came first and the wait screen then covered it for 60 seconds (one run in five here). The
     * lookup's and the submission's error screens are checked in CommunityTest and above.
     */
    @Test
    public void aLoginWithTheServerStoppedShowsItsErrorScreen() throws Exception {
        final Emulator emulator = GameDriver.startCommunity("SPR", GameDriver.url(server.getPort()));
        final Object canvas = GameDriver.canvas(emulator);
        Emulator.waitUntil("no 'no nickname' menu", 10000, () -> GameDriver.menu(emulator, canvas) == 34);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no name editor", 5000, () -> GameDriver.menu(emulator, canvas) == 35);
        GameDriver.type(emulator, "2");
        emulator.press(Emulator.DOWN);
        Emulator.waitUntil("no second field", 5000, () -> GameDriver.menu(emulator, canvas) == 36);
        GameDriver.type(emulator, "1");
        Emulator.waitUntil("no digit", 5000, () -> ((char[]) emulator.get(canvas, "digitText")).length == 1);
        server.stop();
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no error screen", 10000, () -> GameDriver.menu(emulator, canvas) == 37);
        StringBuilder shown = new StringBuilder();
        for (char[] line : ((char[][][]) emulator.call(emulator.get(canvas, "currentMenu"), "getItem", 1))[0]) {
            shown.append(shown.length() == 0 ? "" : " ").append(line);
        }
        assertEquals("Could not log in.", shown.toString());
    }

    /**
     * A new game with the community code, the nickname the server knows accepted (33), into play,
     * and left once (which arms the score check) for the room on screen 27.
     */
    private static Emulator intoRoom(String community, String url) throws Exception {
        final Emulator emulator = GameDriver.startCommunity(community, url);
        final Class<?> game = emulator.type("orig.DogGame");
        final Object canvas = GameDriver.canvas(emulator);
        Emulator.waitUntil("no 'nickname found' menu", 10000, () -> GameDriver.menu(emulator, canvas) == 33);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no title", 5000, () -> GameDriver.mode(emulator, canvas) == 9);
        emulator.press('5');
        Emulator.waitUntil("no room after the title", 20000, () -> GameDriver.screen(emulator, game) == 5);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("no world view", 10000, () -> GameDriver.screen(emulator, game) == 9);
        GameDriver.closeMessages(emulator);
        quitActivity(emulator, game);
        Emulator.waitUntil("no room", 5000, () -> GameDriver.screen(emulator, game) == 27);
        return emulator;
    }

    /** From the room on screen 27 back into play, with the score above the best, and left. */
    private static void submit(Emulator emulator, int score) throws Exception {
        Class<?> game = emulator.type("orig.DogGame");
        Object canvas = GameDriver.canvas(emulator);
        Emulator.waitUntil("not in play", 5000, () -> GameDriver.mode(emulator, canvas) == 8);
        emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitUntil("not back in play", 5000, () -> GameDriver.screen(emulator, game) == 9);
        emulator.set(game, "score", Integer.valueOf(score));
        quitActivity(emulator, game);
    }

    private static void quitActivity(Emulator emulator, Class<?> game) throws Exception {
        GameDriver.pause(emulator, game);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no question", 2000, () -> GameDriver.menu(emulator, game) == 50);
        emulator.press(Emulator.SOFT_LEFT);
    }
}
