package orig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import emulator.Emulator;

/**
 * The rules the community jobs rest on: the request and reply layouts of ScoreClient (with
 * Network) and ResourceTable, plain on the classes against a loopback server of this test that
 * records each request and answers from a script; the order of RequestQueue and its failure
 * callbacks, and the multi-tap editor, in the game under the emulator.
 */
public class ScoreProtocolTest {

    private Recorder recorder;

    @Before
    public void startRecorder() throws Exception {
        recorder = new Recorder();
        Field url = Network.class.getDeclaredField("url");
        url.setAccessible(true);
        url.set(null, GameDriver.url(recorder.port()));
        Field language = Network.class.getDeclaredField("language");
        language.setAccessible(true);
        language.set(null, "EN");
    }

    @After
    public void stopRecorder() {
        recorder.server.stop(0);
    }

    /**
     * Every request is a POST of int 1 and the language, the command and its arguments; the
     * optional second field of a registration and the comment of a rating are left out when null,
     * the name and details of a score are sent as "".
     */
    @Test
    public void eachRequestIsVersionLanguageCommandAndItsArguments() throws Exception {
        StringBuffer out = new StringBuffer();
        ScoreClient.addHighScore(700, null, "d", out);
        ScoreClient.getHighScore(3, 10, null);
        ScoreClient.lookupUserProp("nickname", out);
        ScoreClient.rateGame(7, null);
        ScoreClient.rateGame(8, "good");
        ScoreClient.registerUser("REX", null, out);
        ScoreClient.registerUser("REX", "1234", out);

        assertEquals(7, recorder.requests.size());
        assertArrayEquals(request("addHighScore", 700, "", "d"), recorder.requests.get(0));
        assertArrayEquals(request("getHighScore", 3, 10, ""), recorder.requests.get(1));
        assertArrayEquals(request("LookupUserProp", "nickname"), recorder.requests.get(2));
        assertArrayEquals(request("RATEGAME", 7), recorder.requests.get(3));
        assertArrayEquals(request("RATEGAME", 8, "good"), recorder.requests.get(4));
        assertArrayEquals(request("REGISTERUSER", "REX"), recorder.requests.get(5));
        assertArrayEquals(request("REGISTERUSER", "REX", "1234"), recorder.requests.get(6));
        assertEquals(Collections.nCopies(7, "POST"), recorder.methods);
    }

    /**
     * A reply is the status int and, for scores, names and registrations, a message: the status is
     * returned and the message appended, negative or not. A failed call returns -1 for a score and
     * 0 for the others, also a registration whose message is missing after its status.
     */
    @Test
    public void eachReplyIsTheStatusAndItsMessage() throws Exception {
        StringBuffer out = new StringBuffer();
        recorder.reply("addHighScore", reply(3, "third"));
        assertEquals(3, ScoreClient.addHighScore(1, "", "", out));
        recorder.reply("addHighScore", reply(-1, "no"));
        assertEquals(-1, ScoreClient.addHighScore(1, "", "", out));
        assertEquals("thirdno", out.toString());
        assertEquals(-1, ScoreClient.addHighScore(1, "", "", out));

        out.setLength(0);
        recorder.reply("LookupUserProp", reply(1, "REX"));
        assertEquals(1, ScoreClient.lookupUserProp("nickname", out));
        assertEquals("REX", out.toString());
        assertEquals(0, ScoreClient.lookupUserProp("nickname", out));

        out.setLength(0);
        recorder.reply("REGISTERUSER", reply(-41, "taken"));
        assertEquals(-41, ScoreClient.registerUser("REX", "1", out));
        assertEquals("taken", out.toString());
        recorder.reply("REGISTERUSER", reply(2));
        assertEquals(0, ScoreClient.registerUser("REX", "1", out));
        assertEquals(0, ScoreClient.registerUser("REX", "1", out));

        recorder.reply("RATEGAME", reply(5));
        assertEquals(5, ScoreClient.rateGame(9, null));
        assertEquals(0, ScoreClient.rateGame(9, null));
    }

    /**
     * The top ten: after a positive status, ResourceTable reads a string, an int, the player's
     * rank, an int, the row count and the rows (place, name, score, details); a negative status
     * gives no table, and a cut table reads as -1.
     */
    @Test
    public void theTopTenIsReadAfterItsStatus() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(bytes);
        table.writeInt(2);
        table.writeUTF("");
        table.writeInt(0);
        table.writeInt(4);
        table.writeInt(9);
        table.writeInt(2);
        table.writeInt(1);
        table.writeUTF("ACE");
        table.writeInt(900);
        table.writeUTF("x");
        table.writeInt(2);
        table.writeUTF("BOB");
        table.writeInt(800);
        table.writeUTF("");
        recorder.reply("getHighScore", bytes.toByteArray());

        ResourceTable top = new ResourceTable();
        assertEquals(2, top.readFrom(ScoreClient.getHighScore(0, 10, "")));
        assertEquals(4, top.version);
        assertArrayEquals(new int[] {1, 2}, top.keys);
        assertArrayEquals(new String[] {"ACE", "BOB"}, top.names);
        assertArrayEquals(new int[] {900, 800}, top.values);
        assertArrayEquals(new String[] {"x", ""}, top.labels);

        recorder.reply("getHighScore", reply(-2));
        assertNull(ScoreClient.getHighScore(0, 10, ""));

        recorder.reply("getHighScore", java.util.Arrays.copyOf(bytes.toByteArray(), bytes.size() - 3));
        assertEquals(-1, new ResourceTable().readFrom(ScoreClient.getHighScore(0, 10, "")));
    }

    /**
     * In the game (SPR, no nickname on the recorder: menu 34), requests queued together go out one
     * at a time in their order; with the server answering 500, each kind calls back its error
     * screen (a rating 42, the top ten 43, the recommended games 48, a login 37, a score 53, the
     * nickname 38) except a pending score's resend, which calls none. A score asked while another
     * is pending waits: the pending one is sent first, then the new one, whose answer shows (54).
     * A pending score also goes before the hub's requests (its first row, the top ten), and its
     * success clears it.
     */
    @Test
    public void theQueueSendsInOrderAndCallsBackEachFailure() throws Exception {
        recorder.reply("LookupUserProp", reply(-40, ""));
        final Emulator emulator = GameDriver.startCommunity("SPR", GameDriver.url(recorder.port()));
        final Object canvas = GameDriver.canvas(emulator);
        Emulator.waitUntil("no 'no nickname' menu", 10000, () -> GameDriver.menu(emulator, canvas) == 34);
        Object queue = emulator.get(canvas, "requests");
        Object self = emulator.get(canvas, "self");
        recorder.requests.clear();

        recorder.delay = 300;
        emulator.call(queue, "enqueueRating", 7, null, self);
        emulator.call(queue, "enqueueTopList", "", 0, self);
        emulator.call(queue, "enqueueRecommendedGames", self);
        emulator.call(queue, "enqueueRegister", "REX", "1234", self);
        emulator.call(queue, "enqueueScore", 300, "", "d", self);
        emulator.call(queue, "enqueueResend", 400, "", self);
        emulator.call(queue, "enqueueNicknameRequest", self);
        Emulator.waitUntil("not all sent", 10000, () -> recorder.requests.size() == 7);
        recorder.delay = 0;
        assertArrayEquals(request("RATEGAME", 7), recorder.requests.get(0));
        assertArrayEquals(request("getHighScore", 0, 10, ""), recorder.requests.get(1));
        assertArrayEquals(request("M7RecommendGame"), recorder.requests.get(2));
        assertArrayEquals(request("REGISTERUSER", "REX", "1234"), recorder.requests.get(3));
        assertArrayEquals(request("addHighScore", 300, "", "d"), recorder.requests.get(4));
        assertArrayEquals(request("addHighScore", 400, "", ""), recorder.requests.get(5));
        assertArrayEquals(request("LookupUserProp", "nickname"), recorder.requests.get(6));

        Object[][] failures = {
            {"enqueueRating", new Object[] {7, null, self}, 42},
            {"enqueueTopList", new Object[] {"", 0, self}, 43},
            {"enqueueRecommendedGames", new Object[] {self}, 48},
            {"enqueueRegister", new Object[] {"REX", "1234", self}, 37},
            {"enqueueScore", new Object[] {300, "", null, self}, 53},
            {"enqueueNicknameRequest", new Object[] {self}, 38},
        };
        for (Object[] failure : failures) {
            emulator.call(canvas, "enterState", 34);
            emulator.call(queue, (String) failure[0], (Object[]) failure[1]);
            int state = (Integer) failure[2];
            Emulator.waitUntil(failure[0] + " did not reach " + state, 5000, () -> GameDriver.menu(emulator, canvas) == state);
        }
        emulator.call(canvas, "enterState", 34);
        int sent = recorder.requests.size();
        emulator.call(queue, "enqueueResend", 400, "", self);
        Emulator.waitUntil("not sent", 5000, () -> recorder.requests.size() == sent + 1);
        Thread.sleep(300);
        assertEquals(34, GameDriver.menu(emulator, canvas));

        recorder.requests.clear();
        recorder.reply("addHighScore", reply(2, "first"));
        recorder.reply("addHighScore", reply(1, "second"));
        emulator.set(canvas, "unsentScore", 300);
        emulator.call(canvas, "submitScore", 500);
        Emulator.waitUntil("no answer", 5000, () -> GameDriver.menu(emulator, canvas) == 54);
        assertEquals(2, recorder.requests.size());
        assertArrayEquals(request("addHighScore", 300, "", ""), recorder.requests.get(0));
        assertArrayEquals(request("addHighScore", 500, "", ""), recorder.requests.get(1));
        assertEquals("second", new String((char[]) emulator.get(canvas, "replyText")));
        assertEquals(-1, ((Integer) emulator.get(canvas, "unsentScore")).intValue());

        recorder.requests.clear();
        recorder.reply("addHighScore", reply(1, "sent"));
        emulator.set(canvas, "unsentScore", 600);
        emulator.call(canvas, "enterState", 45);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no top-ten error screen", 5000, () -> GameDriver.menu(emulator, canvas) == 43);
        assertEquals(2, recorder.requests.size());
        assertArrayEquals(request("addHighScore", 600, "", ""), recorder.requests.get(0));
        assertArrayEquals(request("getHighScore", 0, 10, ""), recorder.requests.get(1));
        assertEquals(-1, ((Integer) emulator.get(canvas, "unsentScore")).intValue());
    }

    /**
     * The wait screen (32) that setPendingMenu shows: its right soft key stops the queue and goes
     * to the state given (here the second field, 36), and with -1 it has none; after its 60 s
     * (its clock moved on here) it stops the queue and shows the error screen of the request it
     * waits for: the nickname 38, a login 37, a score 53, a rating 42, the recommended games 48,
     * the top ten 43 (its handler read state 0, which nothing sets, in place of the top ten's 44,
     * so that wait never ended before the mend).
     */
    @Test
    public void theWaitScreenAbortsToItsStateAndTimesOutToTheRequestsErrorScreen() throws Exception {
        recorder.reply("LookupUserProp", reply(-40, ""));
        final Emulator emulator = GameDriver.startCommunity("SPR", GameDriver.url(recorder.port()));
        final Object canvas = GameDriver.canvas(emulator);
        Emulator.waitUntil("no 'no nickname' menu", 10000, () -> GameDriver.menu(emulator, canvas) == 34);
        Object queue = emulator.get(canvas, "requests");

        emulator.call(canvas, "setPendingMenu", 36, 36);
        emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("no abort", 5000, () -> GameDriver.menu(emulator, canvas) == 36);
        assertTrue(queue != emulator.get(canvas, "requests"));
        emulator.call(canvas, "setPendingMenu", 33, -1);
        emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(32, GameDriver.menu(emulator, canvas));

        int[][] timeouts = {{33, 38}, {36, 37}, {52, 53}, {40, 42}, {3, 48}, {44, 43}};
        for (int[] timeout : timeouts) {
            emulator.call(canvas, "setPendingMenu", timeout[0], 45);
            Object waiting = emulator.get(canvas, "requests");
            emulator.set(canvas, "timeoutTimer", Long.valueOf(59950));
            Emulator.waitUntil("request " + timeout[0] + " did not time out to " + timeout[1], 3000,
                    () -> GameDriver.menu(emulator, canvas) == timeout[1]);
            assertTrue(waiting != emulator.get(canvas, "requests"));
        }
    }

    /**
     * The name editor (SPR, menu 35): taps on one key cycle through its letters and digit and wrap
     * round; another key appends at once; after a pause of 1000 ticks (a second of frames) the
     * letter is committed and the same key appends; LEFT deletes the last letter and the next tap
     * appends; the right soft key deletes too; the name holds 8 letters (set at loading over the
     * editor's 15). DOWN moves to the second field (36), which takes digits only, up to 10, and
     * LEFT deletes there.
     */
    @Test
    public void theMultiTapEditorCyclesCommitsAndDeletes() throws Exception {
        recorder.reply("LookupUserProp", reply(-40, ""));
        final Emulator emulator = GameDriver.startCommunity("SPR", GameDriver.url(recorder.port()));
        final Object canvas = GameDriver.canvas(emulator);
        Emulator.waitUntil("no 'no nickname' menu", 10000, () -> GameDriver.menu(emulator, canvas) == 34);
        emulator.press(Emulator.FIRE);
        Emulator.waitUntil("no name editor", 5000, () -> GameDriver.menu(emulator, canvas) == 35);

        GameDriver.type(emulator, "222");
        assertEquals("C", text(emulator, canvas, "text"));
        GameDriver.type(emulator, "2222");
        assertEquals("2", text(emulator, canvas, "text"));
        GameDriver.type(emulator, "23");
        assertEquals("AD", text(emulator, canvas, "text"));
        Emulator.waitUntil("not committed", 5000, () -> !((Boolean) emulator.get(canvas, "hasPending")).booleanValue());
        GameDriver.type(emulator, "3");
        assertEquals("ADD", text(emulator, canvas, "text"));
        emulator.press(Emulator.LEFT);
        GameDriver.type(emulator, "3");
        assertEquals("ADD", text(emulator, canvas, "text"));
        emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("AD", text(emulator, canvas, "text"));
        GameDriver.type(emulator, "4545454");
        assertEquals("ADGJGJGJ", text(emulator, canvas, "text"));

        emulator.press(Emulator.DOWN);
        Emulator.waitUntil("no second field", 5000, () -> GameDriver.menu(emulator, canvas) == 36);
        GameDriver.type(emulator, "12345678901");
        assertEquals("1234567890", text(emulator, canvas, "digitText"));
        emulator.press(Emulator.LEFT);
        GameDriver.type(emulator, "*#");
        assertEquals("123456789", text(emulator, canvas, "digitText"));
        assertEquals("ADGJGJGJ", text(emulator, canvas, "text"));
    }

    private static String text(Emulator emulator, Object canvas, String field) throws Exception {
        return new String((char[]) emulator.get(canvas, field));
    }

    /** The body the game sends: int 1, "EN", the command, then ints and UTF strings. */
    private static byte[] request(String command, Object... arguments) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeUTF("EN");
        out.writeUTF(command);
        write(out, arguments);
        return bytes.toByteArray();
    }

    private static byte[] reply(Object... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(new DataOutputStream(bytes), fields);
        return bytes.toByteArray();
    }

    private static void write(DataOutputStream out, Object[] fields) throws Exception {
        for (Object field : fields) {
            if (field instanceof Integer) {
                out.writeInt((Integer) field);
            } else {
                out.writeUTF((String) field);
            }
        }
    }

    /**
     * A loopback HTTP server that keeps each request body and answers each command with its next
     * scripted reply, or 500 when none is left.
     */
    private static final class Recorder {
        final HttpServer server;
        final List<byte[]> requests = Collections.synchronizedList(new ArrayList<byte[]>());
        final List<String> methods = Collections.synchronizedList(new ArrayList<String>());
        private final Map<String, LinkedList<byte[]>> replies = new HashMap<String, LinkedList<byte[]>>();
        volatile int delay;

        Recorder() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::handle);
            server.start();
        }

        int port() {
            return server.getAddress().getPort();
        }

        synchronized void reply(String command, byte[] body) {
            replies.computeIfAbsent(command, c -> new LinkedList<byte[]>()).add(body);
        }

        private synchronized byte[] next(String command) {
            LinkedList<byte[]> list = replies.get(command);
            return list == null || list.isEmpty() ? null : list.removeFirst();
        }

        private void handle(HttpExchange exchange) throws java.io.IOException {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) != -1;) body.write(buffer, 0, n);
            DataInputStream fields = new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
            fields.readInt();
            fields.readUTF();
            byte[] answer = next(fields.readUTF());
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            methods.add(exchange.getRequestMethod());
            requests.add(body.toByteArray());
            exchange.sendResponseHeaders(answer == null ? 500 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
            OutputStream out = exchange.getResponseBody();
            if (answer != null) out.write(answer);
            out.close();
        }
    }
}
