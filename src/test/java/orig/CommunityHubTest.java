package orig;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

import emulator.Emulator;
import stubs.scoreserver.ScoreServer;

/**
 * The jobs of the community hub (menu 45, code SPR) from the game's MIDlet against the
 * score-server stand-in: the top ten with the player's rank, rating the game, the recommended
 * games and the lobby link, each with its error screen once the stand-in is stopped.
 *
 * Nothing in the game enters menu 45 yet: its back key leads to the main menu (state 5), which
 * the game never builds (ScoreMenu.buildStateMenu case 5), and no row, soft key or world object
 * leads to 45 from outside 40 to 48. So the tests go from the start to the title with keys and
 * then open the hub the way the game opens its other menus from play (GameMenu, object 35:
 * nextMenu set, then mode 3, which loads the menu texts and enters that menu); from there on
 * everything is keys.
 */
public class CommunityHubTest {

    private ScoreServer server;
    private Emulator emulator;
    private Object canvas;

    @Before
    public void startServer() throws Exception {
        server = new ScoreServer(0, new File("stubs/scoreserver/games.txt"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Row 0 fetches the top ten (menu 44): the server's three names by best score, and the rank
     * the server gives the player (REX, second). With the server stopped: error screen 43.
     */
    @Test
    public void theTopTenShowsThePlayersRankFromTheServer() throws Exception {
        GameDriver.post(server.getPort(), "REGISTERUSER", "ANN", "1");
        GameDriver.post(server.getPort(), "addHighScore", 900, "ANN", "");
        GameDriver.post(server.getPort(), "REGISTERUSER", "BOB", "2");
        GameDriver.post(server.getPort(), "addHighScore", 700, "BOB", "");
        GameDriver.post(server.getPort(), "REGISTERUSER", "REX", "3");
        GameDriver.post(server.getPort(), "addHighScore", 800, "", "");
        openHub();
        emulator.press(Emulator.FIRE);
        waitForMenu(44, 10000);
        Object table = emulator.get(canvas, "topList");
        assertEquals(3, emulator.get(table, "count"));
        assertEquals(Arrays.asList("ANN", "REX", "BOB"), Arrays.asList((String[]) emulator.get(table, "names")).subList(0, 3));
        assertEquals(2, emulator.get(table, "version"));

        emulator.press(Emulator.SOFT_RIGHT);
        waitForMenu(45, 5000);
        server.stop();
        emulator.press(Emulator.FIRE);
        waitForMenu(43, 20000);
    }

    /**
     * Row 1 opens the rating list (40); its second row sends 9, which the server records for the
     * player, and the rating is confirmed (41). With the server stopped: error screen 42.
     */
    @Test
    public void aRatingIsRecordedByTheServer() throws Exception {
        GameDriver.post(server.getPort(), "REGISTERUSER", "REX", "3");
        openHub();
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        waitForMenu(40, 5000);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        waitForMenu(41, 10000);
        assertEquals(Integer.valueOf(9), ((Map<?, ?>) GameDriver.field(server, "ratings")).get("REX"));

        emulator.press(Emulator.SOFT_LEFT);
        waitForMenu(45, 5000);
        server.stop();
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        waitForMenu(40, 5000);
        emulator.press(Emulator.FIRE);
        waitForMenu(42, 20000);
    }

    /**
     * The third row (value 3) lists the server's recommended games (47); the fourth (value 2)
     * opens the lobby page, PCS-Game-Lobby-URI followed by PCS-Game-Main, through platformRequest
     * (the headless emulator reports it as a message). With the server stopped, the list's error
     * screen is 48.
     */
    @Test
    public void theRecommendedGamesAndTheLobbyLink() throws Exception {
        final List<String> messages = new ArrayList<String>();
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        GameDriver.post(server.getPort(), "REGISTERUSER", "REX", "3");
        openHub();
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        waitForMenu(47, 10000);
        assertEquals(Arrays.asList("Puzzle Meadow", "Kite Flyer Deluxe", "Snowball League", "Bubble Harbour", "Train Yard Tycoon"),
                emulator.get(emulator.type("orig.TextField"), "recommendedGames"));

        emulator.press(Emulator.SOFT_RIGHT);
        waitForMenu(45, 5000);
        for (int i = 0; i < 3; i++) {
            emulator.press(Emulator.DOWN);
        }
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no platform request", 5000, () -> messages.contains(
                "MIDlet requests that the device handle the following URL: " + url() + "lobby/unity"));

        server.stop();
        emulator.press(Emulator.UP);
        emulator.press(Emulator.FIRE);
        waitForMenu(48, 20000);
    }

    /**
     * Starts the game in community mode (SPR) with the lobby and catalog properties, answers the
     * sound question and accepts the nickname the server holds (REX), waits for the title and
     * opens the hub (see the class comment).
     */
    private void openHub() throws Exception {
        emulator = GameDriver.startCommunity("SPR", url(), "PCS-Game-Lobby-URI", url() + "lobby/",
                "PCS-Game-Main", "unity", "UNITYGAMECATALOGURL", url() + "catalog");
        canvas = GameDriver.canvas(emulator);
        waitForMenu(33, 10000);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no title", 5000, () -> GameDriver.mode(emulator, canvas) == 9);
        synchronized (emulator.get(canvas, "frameLock")) {
            emulator.set(canvas, "nextMenu", Integer.valueOf(45));
            emulator.call(canvas, "setMode", Integer.valueOf(3));
        }
        waitForMenu(45, 10000);
    }

    private String url() {
        return GameDriver.url(server.getPort());
    }


    private void waitForMenu(int menu, long timeoutMs) throws Exception {
        try {
            Emulator.waitUntil("", timeoutMs, () -> GameDriver.menu(emulator, canvas) == menu);
        } catch (AssertionError e) {
            throw new AssertionError("expected menu " + menu + ", was " + GameDriver.menu(emulator, canvas) + " in mode " + GameDriver.mode(emulator, canvas));
        }
    }
}
