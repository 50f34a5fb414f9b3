package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The protocol engine's own rules: the codec, the request lines it writes, and how it turns replies,
 * pushes and failures into calls on its session manager. The "server" answers each request with the
 * next line(s) a test gives ("!500": that HTTP status), or else a bare ST=200 reply.
 */
public class ProtocolClientTest {
    /**
     * Started once in startServer and stopped in stopServer, so every test talks to the same port.
     */
    static HttpServer server;
    /**
     * Static because the server's handler lambda is static; cleared in engine() so one test's
     * leftovers never reach the next.
     */
    static final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
    static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    Recorder h;
    ProtocolClient c;

    /** The session manager as the engine sees it, recording each callback it gets. */
    static class Recorder extends WvSessionManager {
        /**
         * Callbacks arrive on the engine's threads while the test reads them, so log, size and
         * calls(n) all lock the Recorder.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Read by the engine through buildServerUrl, so a test can repoint it mid-test, as
         * failuresGiveSynthetic503 does.
         */
        String url;

        Recorder() {
            super("127.0.0.1", null, null, null, null, new Hashtable());
        }

        /**
         * Hashtables print through a TreeMap so keys come out sorted, and String[] prints as a
         * list; this makes a presence map read "{OS=T, ST=at work, UA=AV}" whatever order the
         * engine filled it in.
         */
        synchronized void log(Object... a) {
            StringBuilder b = new StringBuilder();
            for (Object o : a)
                b.append(b.length() == 0 ? "" : " ").append(o instanceof Hashtable ? new TreeMap((Hashtable) o)
                        : o instanceof String[] ? Arrays.asList((String[]) o) : o);
            calls.add(b.toString());
        }

        public String buildServerUrl() { return url; }
        /**
         * Logs pollIntervalMs, which setPollInterval fills, so a login reply with PT=300 shows as
         * "onLoginSuccess 300".
         */
        public void onLoginSuccess() { log("onLoginSuccess", pollIntervalMs); }
        public void onLoginFailed(String c, String d) { log("onLoginFailed", c, d); }
        public void setPollInterval(String s) { pollIntervalMs = Integer.parseInt(s); }
        public void onConnectionError(int code, Exception e) { log("onConnectionError", code); }
        public void onServerError(String r, String c, String d) { log("onServerError", r, c, d); }
        public void onCodeResponse(String c, String d) { log("onCodeResponse", c, d); }
        public void onDisconnect(boolean inv, String c, String d) { log("onDisconnect", inv, c, d); }
        public void onMessage(String t, String s, String at, String id, String tx) { log("onMessage", t, s, at, id, tx); }
        public void handleMessageEvent(String t, Hashtable m, String s, String id, String tx, String mode) {
            log("handleMessageEvent", t, m, s, id, tx, mode);
        }
        public void onPresence(String u, Hashtable a) { log("onPresence", u, a); }
        public void onFriendListUpdate(Vector v) { log("onFriendListUpdate", v); }
        public void onContactAction(String id, String name, boolean dflt, boolean p) { log("onContactAction", id, name, dflt, p); }
        public void onSchemeReceived(String[] a) { log("onSchemeReceived", a); }

        /** Waits for n calls and returns them. */
        List<String> calls(int n) throws InterruptedException {
            // Gives up after 400 sleeps of 50 ms, about 20 seconds, and returns all calls so far,
            // not just n; a missing or extra callback then fails the assertEquals instead of
            // hanging.
            for (int i = 0; i < 400 && size() < n; i++) Thread.sleep(50);
            synchronized (this) { return new ArrayList<>(calls); }
        }

        synchronized int size() { return calls.size(); }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wv", x -> {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (InputStream in = x.getRequestBody()) {
                for (int r; (r = in.read()) != -1;) b.write(r);
            }
            // poll() returns null once the test's answers run out, which selects the default reply
            // below.
            String body = new String(b.toByteArray(), StandardCharsets.UTF_8), a = answers.poll();
            sent.add(body);
            // An answer such as "!500" sends only that status, with no body.
            if (a != null && a.startsWith("!")) {
                x.sendResponseHeaders(Integer.parseInt(a.substring(1)), -1);
                x.close();
                return;
            }
            // The default reply echoes the request's first token, for example "WV12PR3 ST=200", so
            // the code and transaction number match the request.
            byte[] out = (a != null ? a : body.split(" ")[0] + " ST=200").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, out.length);
            try (OutputStream o = x.getResponseBody()) { o.write(out); }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() { server.stop(0); }

    @Before
    public void engine() {
        sent.clear();
        answers.clear();
        h = new Recorder();
        h.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/wv";
        c = ProtocolClient.create(h, 1, 1, null, null);
    }

    @After
    public void close() { c.close(); }

    /** The next request body the server got. */
    static String next() throws InterruptedException {
        // Returns null after 20 seconds without a request, which makes the assertEquals fail
        // rather than block.
        return sent.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void writesExactRequestLines() throws Exception {
        answers.add("WV12LR1 ST=200 SK=alice#q8x2m0c4kz7d PT=300");
        c.login("alice", "4.2.0.63", "pa ss", null);
        // The password is quoted because it contains a blank, and the transaction number starts at
        // 1.
        assertEquals("WV12LR1 UI=alice PW=\"pa ss\" VR=4.2.0.63", next());
        assertEquals(Arrays.asList("onLoginSuccess 300"), h.calls(1));
        // The SK from the login reply goes right after the transaction id in every later request.
        String sk = " SK=alice#q8x2m0c4kz7d";

        c.sendMessage("wv:alice", false, "two\nlines \"quoted\"", new String[] {"wv:bob"}, null, null, null);
        // The newline goes out as \n and each quote as \", inside a quoted TX value.
        assertEquals("WV12SM2" + sk + " SN=wv:alice RU=(wv:bob) TX=\"two\\nlines \\\"quoted\\\"\"", next());
        Hashtable t = new Hashtable();
        t.put("CC", "(CM,(((CA,IM),(SA,OP))))");
        c.updatePresence(t, false);
        assertEquals("WV12UP3" + sk + " CC=(CM,(((CA,IM),(SA,OP))))", next());
        t.clear();
        t.put("UF", "Ann Lee");
        c.search(20, t, false, null);
        assertEquals("WV12SR4" + sk + " LI=20 SC=((UF,\"Ann Lee\"))", next());
        c.requestAttributes(new String[] {"wv:bob"}, null, new String[] {"AI", "ST"}, false);
        assertEquals("WV12GP5" + sk + " US=(wv:bob) AT=(AI,ST)", next());
    }

    @Test
    public void turnsRepliesAndPushesIntoCallbacks() throws Exception {
        c.setReady(true);
        answers.add("WV12GL1 ST=200 CL=(wv:alice/friends,wv:alice/work)"
                + " LN=((wv:alice/friends,Friends),(wv:alice/work,\"My work\")) DF=wv:alice/friends DA=(OS,UA)");
        // One HTTP body carries the PR reply and three pushes separated by newlines, and each push
        // becomes its own callback in order.
        answers.add("WV12PR2 ST=200\n"
                + "WV12NM0 MI=m1 SN=wv:bob DT=20250101T101500 TX=\"hi there\"\n"
                + "WV12NM0 MI=m2 SN=wv:bob SS=\"Bob B.\" GI=wv:rooms/10001 TX=\"hello room\"\n"
                + "WV12PN0 US=wv:bob PR=((OS,T),(UA,AV),(ST,\"at work\"))");
        c.requestFields(null, null, false);
        c.pollNow();
        assertEquals(Arrays.asList(
                "onFriendListUpdate [wv:alice/friends, wv:alice/work]",
                "onContactAction wv:alice/friends Friends true false",
                "onContactAction wv:alice/work My work false false",
                "onSchemeReceived [OS, UA]",
                "onMessage SE wv:bob 20250101T101500 m1 hi there",
                "handleMessageEvent SM {wv:rooms/10001=Bob B.} wv:bob m2 hello room RM",
                "onPresence wv:bob {OS=T, ST=at work, UA=AV}"), h.calls(7));
        // pushes are drained: another poll follows at once
        next();
        // These two take the GL and first PR bodies; the third request is the follow-up poll,
        // numbered 3 and without SK because this test never logs in.
        next();
        assertEquals("WV12PR3", next());
    }

    @Test
    public void statusPicksTheCallback() throws Exception {
        // Answers pair with requests in order: LR, SM, GP, then the two polls.
        answers.add("WV12LR1 ST=(409,\"Wrong password\")");
        answers.add("WV12SM2 ST=(532,\"Blocked by the recipient\")");
        answers.add("WV12GP3 ST=(700,\"No such list\")");
        answers.add("WV12PR4 ST=(400,\"Bad request\")");
        answers.add("WV12PR5 ST=(604,\"Invalid session\")");
        c.login("alice", "4.2.0.63", "wrong", null);
        c.sendMessage("wv:alice", false, "hi", new String[] {"wv:bob"}, null, null, null);
        c.requestAttributes(new String[] {"wv:bob"}, null, new String[] {"AI"}, false);
        c.setReady(true);
        c.pollNow();
        // Waits for the first four bodies so the second poll goes out only after the others and
        // gets the 604 answer.
        for (int i = 0; i < 4; i++) next();
        c.pollNow(); // a background failure other than 600/601/604 is ignored
        assertEquals(Arrays.asList(
                "onLoginFailed 409 Wrong password",
                "onCodeResponse 532 Blocked by the recipient",
                "onServerError GP 700 No such list",
                "onDisconnect true 604 Invalid session"), h.calls(4));
    }

    @Test
    public void failuresGiveSynthetic503() throws Exception {
        // One request uses all four 500 answers and yields a single onConnectionError 500.
        for (int i = 0; i < 4; i++) answers.add("!500"); // each try of one request
        c.requestAttributes(new String[] {"wv:bob"}, null, new String[] {"AI"}, false);
        assertEquals(Arrays.asList("onConnectionError 500"), h.calls(1));
        // The socket is closed when this block ends, so connections to its port are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            h.url = "http://127.0.0.1:" + s.getLocalPort() + "/wv";
        }
        c.login("alice", "4.2.0.63", "secret", null);
        c.setReady(true);
        for (int i = 0; i < 3; i++) c.requestAttributes(new String[] {"wv:bob"}, null, new String[] {"AI"}, false);
        // Against the refused port each failure reports a 503 with an empty description: the
        // login, each of the three GP requests, and finally a disconnect.
        assertEquals(Arrays.asList("onConnectionError 500", "onLoginFailed 503 ",
                "onServerError GP 503 ", "onServerError GP 503 ", "onServerError GP 503 ",
                "onDisconnect false 503 "), h.calls(6));
    }
}
