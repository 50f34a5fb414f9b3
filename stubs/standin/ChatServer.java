/*
 * Stands in for the instant-messaging server the client talks to, which can't be had here. It speaks
 * the project's compact wire format and the three CSP-XML exchanges over HTTP on 127.0.0.1, serves
 * help texts and images, and works from its own in-memory state (seeded from a file; nothing is kept).
 * Its push channels: a TCP port that sends a WVCI line when a push waits, and a relay port for the
 * client's HELO SMS, from which it sends wake-up SMS to the client's SMS port (the SMS stand-in
 * org.microemu.cldc.sms.Connection carries them as UDP datagrams on 127.0.0.1).
 *
 * java -cp <classes> standin.ChatServer --port 8080 [--servlet /web/wv.dll] [--web <dir>]
 *      [--seed <file>] [--domain <d>] [--timeout 300]
 *      [--tcp-port 8081] [--helo-port 3717] [--sms-port 3716]   (-1: no TCP / no SMS side)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChatServer {
    static final String IMAGES = "/web/j2me/";

    static final class User {
        final String id;
        String pw, first = "", last = "", mobile = "", avatar, defList;
        final Map<String, Object> attrs = new LinkedHashMap<>();
        Session session;
        final List<String> mailbox = new ArrayList<>();
        final Set<String> blocks = new LinkedHashSet<>(), pub = new LinkedHashSet<>(), pending = new LinkedHashSet<>(),
                denied = new HashSet<>(), subscribers = new LinkedHashSet<>();
        final Map<String, Set<String>> grants = new HashMap<>();

        User(String id, String pw) {
            this.id = id;
            this.pw = pw;
            attrs.put("AI", id);
            attrs.put("OS", "F");
        }

        String alias() {
            return Wire.str(attrs.get("AI"));
        }
    }

    static final class Session {
        final String sid;
        final User user;
        int timeout, mt = 1, ps;
        long last = System.currentTimeMillis();
        boolean replaced, sms;
        /** The TCP channel bound by the client's HELO, or null. */
        OutputStream tcp;
        /** Pushes in order; each is {line, "mail"} when it goes back to the mailbox if undelivered. */
        final List<String[]> queue = new ArrayList<>();

        Session(String sid, User user, int timeout) {
            this.sid = sid;
            this.user = user;
            this.timeout = timeout;
        }
    }

    static final class CList {
        final String key, owner;
        String name;
        final Map<String, String> members = new LinkedHashMap<>();
        final Set<String> attrs = new LinkedHashSet<>();

        CList(String key, String owner, String name) {
            this.key = key;
            this.owner = owner;
            this.name = name;
        }
    }

    static final class Room {
        final String key;
        final boolean seeded;
        String welcome = "", topic = "";
        final Map<String, Object> props = new LinkedHashMap<>();
        final Set<String> members = new HashSet<>();
        final Map<String, String> joined = new LinkedHashMap<>();

        Room(String key, boolean seeded) {
            this.key = key;
            this.seeded = seeded;
        }
    }

    static final class Invite {
        final String id, inviter, room;
        final Set<String> open = new HashSet<>();

        Invite(String id, String inviter, String room) {
            this.id = id;
            this.inviter = inviter;
            this.room = room;
        }
    }

    /** A status other than 200: the message is the description the client shows. */
    static final class Err extends RuntimeException {
        final int code;

        Err(int code, String text) {
            super(text, null, false, false);
            this.code = code;
        }
    }

    private final String servlet, domain;
    private final File web;
    private final int timeout;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, CList> lists = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Invite> invites = new LinkedHashMap<>();
    private final Map<String, List<String>> searches = new HashMap<>();
    private final Map<String, Integer> searchSizes = new HashMap<>();
    private final Random random = new SecureRandom();
    private String sysId, sysText, sysUrl;
    private List<Object> sysChoices;
    private int guests, messages, searchCount;
    private HttpServer http;
    private ExecutorService pool;
    private ScheduledExecutorService sweeper;
    private DatagramSocket relay;
    /** Push channels, set before start (0 = a free port, -1 = none): TCP, the relay port the client's HELO SMS
     *  goes to (the JAD's HeloPort; -1 = no SMS side) and the client's SMS port (the JAD's SMCIRPort). */
    public int tcpPort, heloPort, smsPort;

    /** seed may be null; web is the folder served at /web/j2me/ (may be null). */
    public ChatServer(String servlet, File web, File seed, String domain, int timeout) throws IOException {
        this.servlet = servlet;
        this.web = web;
        this.domain = domain == null ? null : domain.toLowerCase();
        this.timeout = timeout;
        if (seed != null) seed(seed);
    }

    /** Binds 127.0.0.1:port (0 = a free port) and returns the bound port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-expiry");
            t.setDaemon(true);
            return t;
        });
        sweeper.scheduleAtFixedRate(this::sweep, 1, 1, TimeUnit.SECONDS);
        http.start();
        if (tcpPort >= 0) startTcp();
        if (heloPort >= 0) startSms();
        return http.getAddress().getPort();
    }

    public static void main(String[] a) throws IOException {
        int port = 8080, timeout = 300, tcp = 8081, helo = 3717, sms = 3716;
        String servlet = "/web/wv.dll", web = "stubs/standin/web", seed = null, domain = null;
        for (int i = 0; i + 1 < a.length; i += 2) {
            switch (a[i]) {
                case "--port": port = Integer.parseInt(a[i + 1]); break;
                case "--servlet": servlet = a[i + 1]; break;
                case "--web": web = a[i + 1]; break;
                case "--seed": seed = a[i + 1]; break;
                case "--domain": domain = a[i + 1]; break;
                case "--timeout": timeout = Integer.parseInt(a[i + 1]); break;
                case "--tcp-port": tcp = Integer.parseInt(a[i + 1]); break;
                case "--helo-port": helo = Integer.parseInt(a[i + 1]); break;
                case "--sms-port": sms = Integer.parseInt(a[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + a[i]);
            }
        }
        if (seed == null && new File("stubs/standin/seed.txt").isFile()) seed = "stubs/standin/seed.txt";
        ChatServer s = new ChatServer(servlet, new File(web), seed == null ? null : new File(seed), domain, timeout);
        s.tcpPort = tcp;
        s.heloPort = helo;
        s.smsPort = sms;
        int bound = s.start(port);
        System.out.println("Chat server stand-in listening on http://127.0.0.1:" + bound + servlet
                + " (files from " + web + " at http://127.0.0.1:" + bound + IMAGES + ")"
                + (tcp >= 0 ? "; TCP push on 127.0.0.1:" + s.tcpPort : "")
                + (helo >= 0 ? "; HELO SMS on port " + s.heloPort + ", wake-up SMS to port " + s.smsPort : ""));
    }

    // ---------------------------------------------------------------- push channels

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void startTcp() throws IOException {
        ServerSocket ss = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
        tcpPort = ss.getLocalPort();
        daemon("standin-tcp", () -> {
            try {
                while (true) {
                    Socket c = ss.accept();
                    daemon("standin-tcp-client", () -> tcp(c));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /** One TCP channel, ASCII lines ending in CRLF: HELO <session id> binds it to the session, PING is answered OK. */
    private void tcp(Socket c) {
        Session bound = null;
        OutputStream out = null;
        try (Socket sock = c; BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII))) {
            out = c.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("HELO ")) {
                    synchronized (this) {
                        bound = sessions.get(line.substring(5).trim());
                        if (bound == null) return;
                        bound.tcp = out;
                        tell(out, "OK");
                        if (!bound.queue.isEmpty()) wake(bound);
                    }
                } else if (line.equals("PING")) {
                    tell(out, "OK");
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (this) {
                if (bound != null && bound.tcp == out) bound.tcp = null;
            }
        }
    }

    private static void tell(OutputStream out, String line) {
        synchronized (out) {
            try {
                out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                // the reading side sees the socket close
            }
        }
    }

    private void startSms() throws IOException {
        relay = new DatagramSocket(heloPort, InetAddress.getLoopbackAddress());
        heloPort = relay.getLocalPort();
        if (smsPort == 0) {
            try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                smsPort = free.getLocalPort();
            }
        }
        daemon("standin-sms", () -> {
            byte[] buf = new byte[1024];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    relay.receive(p);
                    String text = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
                    synchronized (this) {
                        Session s = text.startsWith("HELO ") ? sessions.get(text.substring(5).trim()) : null;
                        if (s != null && !s.queue.isEmpty()) wake(s);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /** A push waits for s: a WVCI line on its TCP channel, and a wake-up SMS when its CP asked for SMS. */
    private void wake(Session s) {
        if (s.tcp != null) tell(s.tcp, "WVCI 1.1 " + s.sid);
        if (s.sms && relay != null && smsPort > 0) {
            byte[] b = ("WVCI 1.1 " + s.sid).getBytes(StandardCharsets.UTF_8);
            try {
                relay.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), smsPort));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            if (method.equals("POST") && path.equals(servlet)) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                InputStream in = x.getRequestBody();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                String body = new String(b.toByteArray(), StandardCharsets.UTF_8);
                boolean xml = body.contains("WV-CSP-Message");
                String reply = xml ? xml(body) : post(body);
                send(x, xml ? "application/vnd.wv.csp.xml" : "application/vnd.wv.csp.sms", reply.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.startsWith(IMAGES) && !path.contains("..") && web != null
                    && new File(web, path.substring(IMAGES.length())).isFile()) {
                String name = path.substring(IMAGES.length());
                send(x, name.endsWith(".png") ? "image/png" : "text/plain; charset=utf-8",
                        Files.readAllBytes(new File(web, name).toPath()));
            } else {
                x.sendResponseHeaders(404, -1);
            }
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---------------------------------------------------------------- compact requests

    synchronized String post(String body) {
        Wire r;
        try {
            r = Wire.parse(body.replaceAll("[\r\n]+$", ""));
        } catch (IllegalArgumentException e) {
            return Wire.line("ST", "0", "ST", Arrays.asList("400", "Bad request"));
        }
        List<String> out = new ArrayList<>();
        try {
            handle(r, out);
        } catch (Err e) {
            out.clear();
            out.add(Wire.line(r.code, r.tid, "ST", Arrays.asList(String.valueOf(e.code), e.getMessage())));
        } catch (RuntimeException e) {
            e.printStackTrace();
            out.clear();
            out.add(Wire.line(r.code, r.tid, "ST", Arrays.asList("500", "Internal error")));
        }
        if (out.isEmpty()) out.add(ok(r));
        return String.join("\n", out);
    }

    private static String ok(Wire r, Object... kv) {
        Object[] all = new Object[kv.length + 2];
        all[0] = "ST";
        all[1] = "200";
        System.arraycopy(kv, 0, all, 2, kv.length);
        return Wire.line(r.code, r.tid, all);
    }

    private void handle(Wire r, List<String> out) {
        if (r.code.equals("LR")) {
            login(r, out);
            return;
        }
        Session s = session(r.str("SK"), r.code);
        User me = s.user;
        switch (r.code) {
            case "LO":
                end(s);
                break;
            case "KA":
                if (num(r.str("KT"), 0) > 0) s.timeout = num(r.str("KT"), 0);
                break;
            case "PR": {
                out.add(ok(r));
                int size = out.get(0).getBytes(StandardCharsets.UTF_8).length;
                for (int n = 0; n < s.mt && !s.queue.isEmpty(); n++) {
                    String line = s.queue.get(0)[0];
                    size += 1 + line.getBytes(StandardCharsets.UTF_8).length;
                    if (n > 0 && s.ps > 0 && size >= s.ps * 1024) break;
                    out.add(line);
                    s.queue.remove(0);
                }
                if (s.replaced) end(s);
                break;
            }
            case "SV":
            case "MD":
            case "SU":
                break;
            case "CP": {
                s.mt = Math.max(1, num(r.str("MT"), 1));
                s.ps = num(r.str("PS"), 0);
                List<Object> sc = new ArrayList<>();
                for (int i = 0; i < r.keys.size(); i++) if (r.keys.get(i).equals("SC")) sc.add(r.vals.get(i));
                s.sms = sc.contains("SS");
                boolean tcp = sc.contains("ST") && tcpPort > 0;
                out.add(ok(r, "MT", String.valueOf(s.mt), "TA", tcp ? "127.0.0.1" : null, "TP", tcp ? String.valueOf(tcpPort) : null));
                break;
            }
            case "UP":
                for (int i = 0; i < r.keys.size(); i++)
                    if (!r.keys.get(i).equals("SK")) me.attrs.put(r.keys.get(i), r.vals.get(i));
                notifyPresence(me);
                break;
            case "GP": {
                List<String> at = r.get("AT") == null ? null : Wire.strs(r.get("AT"));
                List<CList> cls = ownLists(me, r.get("CL"));
                Set<String> done = new HashSet<>();
                for (String asked : Wire.strs(r.get("US"))) {
                    User u = users.get(norm(asked));
                    if (u != null && done.add(u.id)) out.add(ok(r, "US", asked, "PR", pr(view(u, me), at)));
                }
                for (CList l : cls)
                    for (String m : l.members.keySet()) {
                        User u = users.get(m);
                        if (u != null && u != me && done.add(m)) out.add(ok(r, "US", "wv:" + m, "PR", pr(view(u, me), at)));
                    }
                break;
            }
            case "SP": {
                Set<User> targets = new LinkedHashSet<>();
                for (String u : Wire.strs(r.get("US"))) if (users.containsKey(norm(u))) targets.add(users.get(norm(u)));
                for (CList l : ownLists(me, r.get("CL"))) for (String m : l.members.keySet()) if (users.containsKey(m)) targets.add(users.get(m));
                targets.remove(me);
                for (User t : targets) {
                    t.subscribers.add(me.id);
                    Set<String> shown = allowed(t, me);
                    shown.remove("AI");
                    if (shown.isEmpty() && !t.blocks.contains(me.id) && !t.denied.contains(me.id) && t.pending.add(me.id))
                        queue(t, Wire.line("PQ", "0", "US", "wv:" + me.id), false);
                    queue(me, pn(t, me), false);
                }
                break;
            }
            case "PA": {
                User u = user(r.str("US"));
                if (r.isTrue("AC")) {
                    me.grants.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).addAll(Wire.strs(r.get("AT")));
                    me.denied.remove(u.id);
                } else {
                    me.grants.remove(u.id);
                    me.denied.add(u.id);
                }
                me.pending.remove(u.id);
                notifyPresence(me, u);
                break;
            }
            case "GL": {
                List<Object> ids = new ArrayList<>(), names = new ArrayList<>();
                for (CList l : lists.values())
                    if (l.owner.equals(me.id)) {
                        ids.add("wv:" + l.key);
                        names.add(Arrays.asList("wv:" + l.key, l.name));
                    }
                out.add(ok(r, "CL", ids, "LN", names, "DF", "wv:" + me.defList, "DA", new ArrayList<Object>(me.pub)));
                break;
            }
            case "GB": {
                List<Object> bl = new ArrayList<>();
                for (String b : me.blocks) bl.add(Arrays.asList("wv:" + b, users.get(b).alias()));
                out.add(ok(r, "BL", bl));
                break;
            }
            case "GW": {
                List<Object> wl = new ArrayList<>();
                for (String w : me.subscribers) wl.add("wv:" + w);
                out.add(ok(r, "WL", wl));
                break;
            }
            case "LM": {
                CList l = ownList(me, r.str("CL"));
                Map<String, Object> an = Wire.map(r.get("AN"));
                for (String id : an.keySet()) user(id);
                for (Map.Entry<String, Object> e : an.entrySet()) {
                    User u = user(e.getKey());
                    String nick = Wire.str(e.getValue());
                    l.members.put(u.id, nick == null ? "" : nick);
                    u.denied.remove(me.id);
                }
                for (String id : Wire.strs(r.get("RN"))) {
                    String k = norm(id);
                    if (l.members.remove(k) != null && users.containsKey(k) && !inOwnList(me, k)) users.get(k).subscribers.remove(me.id);
                }
                if (r.get("DN") != null) l.name = orEmpty(r.str("DN"));
                List<Object> nl = new ArrayList<>();
                for (Map.Entry<String, String> e : l.members.entrySet())
                    nl.add(Arrays.asList("wv:" + e.getKey(), e.getValue().isEmpty() ? "wv:" + e.getKey() : e.getValue()));
                out.add(ok(r, "CL", "wv:" + l.key, "NL", nl, "DN", l.name));
                notifyPresence(me);
                break;
            }
            case "LC": {
                String k = need(norm(r.str("CL")));
                if (!k.startsWith(me.id + "/")) throw new Err(400, "A list id must start with your own id");
                if (lists.containsKey(k)) throw new Err(701, "This list already exists");
                CList l = newList(k, me.id, r.str("DN") != null ? r.str("DN") : k.substring(me.id.length() + 1));
                for (Map.Entry<String, Object> e : Wire.map(r.get("NL")).entrySet())
                    if (users.containsKey(norm(e.getKey()))) l.members.put(norm(e.getKey()), orEmpty(Wire.str(e.getValue())));
                break;
            }
            case "LD": {
                CList l = ownList(me, r.str("CL"));
                if (l.key.equals(me.defList)) throw new Err(400, "The default list cannot be deleted");
                lists.remove(l.key);
                notifyPresence(me);
                break;
            }
            case "AL":
            case "AX": {
                boolean add = r.code.equals("AL");
                List<String> at = Wire.strs(r.get("AT"));
                List<CList> cls = ownLists(me, r.get("CL"));
                if (r.isTrue("DF")) {
                    me.pub.clear();
                    if (add) me.pub.addAll(at);
                }
                for (CList l : cls) {
                    l.attrs.clear();
                    if (add) l.attrs.addAll(at);
                }
                for (String u : Wire.strs(r.get("US"))) {
                    if (!add) me.grants.remove(norm(u));
                    else if (users.containsKey(norm(u))) me.grants.computeIfAbsent(norm(u), k -> new LinkedHashSet<>()).addAll(at);
                }
                if (!add || r.isTrue("DF")) out.add(ok(r, "DA", new ArrayList<Object>(me.pub)));
                notifyPresence(me);
                break;
            }
            case "BE": {
                List<User> bb = new ArrayList<>(), ub = new ArrayList<>();
                for (String u : Wire.strs(r.get("BB"))) bb.add(user(u));
                for (String u : Wire.strs(r.get("UB"))) ub.add(user(u));
                for (User u : bb) me.blocks.add(u.id);
                for (User u : ub) me.blocks.remove(u.id);
                bb.addAll(ub);
                notifyPresence(me, bb.toArray(new User[0]));
                break;
            }
            case "SR":
                search(r, out);
                break;
            case "SM":
                message(r, me, out);
                break;
            case "CG": {
                String k = need(norm(r.str("GI")));
                if (rooms.containsKey(k)) throw new Err(801, "This room id is taken");
                Room room = new Room(k, false);
                room.props.putAll(Wire.map(r.get("GP")));
                room.members.add(me.id);
                rooms.put(k, room);
                break;
            }
            case "GG": {
                Room room = room(r.str("GI"));
                List<Object> gp = new ArrayList<>();
                for (Map.Entry<String, Object> e : room.props.entrySet()) gp.add(Arrays.asList(e.getKey(), e.getValue()));
                out.add(ok(r, "GI", r.str("GI"), "GP", gp, "OP", new ArrayList<>()));
                break;
            }
            case "JG": {
                Room room = room(r.str("GI"));
                if ("Restricted".equals(Wire.str(room.props.get("AT"))) && !room.members.contains(me.id))
                    throw new Err(808, "You are not a member of this room");
                String nick = Wire.str(r.get("SN"));
                if (nick == null || nick.isEmpty()) nick = me.alias();
                for (Map.Entry<String, String> e : room.joined.entrySet())
                    if (!e.getKey().equals(me.id) && e.getValue().equals(nick)) throw new Err(811, "Screen name already in use");
                room.joined.put(me.id, nick);
                for (Iterator<Invite> it = invites.values().iterator(); it.hasNext(); ) {
                    Invite inv = it.next();
                    if (inv.room.equals(room.key) && inv.open.remove(me.id) && inv.open.isEmpty()) it.remove();
                }
                toRoom(room, me.id, Wire.line("GC", "0", "GI", "wv:" + room.key, "JU", nicks(Collections.singletonMap(me.id, nick))));
                out.add(ok(r, "GI", r.str("GI"), "JU", nicks(room.joined), "WN", room.welcome));
                break;
            }
            case "LG":
                leave(joinedRoom(me, r.str("GI")), me);
                out.add(ok(r, "GI", r.str("GI")));
                break;
            case "AM": {
                Room room = joinedRoom(me, r.str("GI"));
                for (String u : Wire.strs(r.get("RU"))) room.members.add(norm(u));
                break;
            }
            case "IV": {
                Room room = joinedRoom(me, r.str("GI"));
                List<User> to = new ArrayList<>();
                for (String u : Wire.strs(r.get("RU"))) {
                    User x = user(u);
                    if (x.blocks.contains(me.id)) throw new Err(532, "The invitee has blocked you");
                    to.add(x);
                }
                Invite inv = new Invite(need(r.str("ID")), me.id, room.key);
                for (User x : to) inv.open.add(x.id);
                invites.put(inv.id, inv);
                for (User x : to)
                    queue(x, Wire.line("IN", "0", "ID", inv.id, "GI", "wv:" + room.key, "US", "wv:" + me.id, "TX", orEmpty(r.str("TX"))), true);
                break;
            }
            case "IR": {
                Invite inv = invites.get(r.str("ID"));
                if (inv == null) throw new Err(531, "Unknown invitation");
                inv.open.remove(me.id);
                if (inv.open.isEmpty()) invites.remove(inv.id);
                if (!r.isTrue("AC") && users.containsKey(inv.inviter))
                    queue(users.get(inv.inviter), Wire.line("IA", "0", "ID", inv.id, "US", "wv:" + me.id, "GI", "wv:" + inv.room,
                            "AC", "F", "TX", orEmpty(r.str("TX"))), false);
                if (rooms.containsKey(inv.room)) dropIfIdle(rooms.get(inv.room));
                break;
            }
            default:
                throw new Err(400, "Unknown request " + r.code);
        }
    }

    private void login(Wire r, List<String> out) {
        String ui = norm(r.str("UI")), sk = r.str("SK"), pw = orEmpty(r.str("PW"));
        if (sk != null && !sk.isEmpty()) {
            Session s = sessions.get(sk);
            if (s != null && expired(s)) end(s);
            if (s == null || s.replaced || !sessions.containsKey(sk) || ui != null && !ui.isEmpty() && !ui.equals(s.user.id))
                throw new Err(604, "Invalid session");
            s.last = System.currentTimeMillis();
            out.add(ok(r, "SK", s.sid, "PT", String.valueOf(s.timeout)));
            return;
        }
        User u;
        if (ui == null || ui.isEmpty()) {
            while (users.containsKey("guest" + ++guests)) ;
            u = register("guest" + guests, pw);
        } else if ((u = users.get(ui)) == null) {
            u = register(ui, pw);
        } else if (!u.pw.equals(pw)) {
            throw new Err(409, "Wrong user name or password");
        }
        if (u.session != null) {
            Session old = u.session;
            leaveRooms(u);
            toMailbox(old);
            old.replaced = true;
            old.queue.add(new String[]{Wire.line("DS", "0", "ST", Arrays.asList("601", "Logged in elsewhere"))});
            wake(old);
        }
        StringBuilder nonce = new StringBuilder();
        while (nonce.length() < 12) nonce.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
        Session s = new Session(u.id + "#" + nonce, u, timeout);
        sessions.put(s.sid, s);
        u.session = s;
        for (String m : u.mailbox) s.queue.add(new String[]{m, "mail"});
        u.mailbox.clear();
        for (String p : u.pending) queue(u, Wire.line("PQ", "0", "US", "wv:" + p), false);
        if (sysId != null) queue(u, Wire.line("SY", "0", "ID", sysId, "TX", sysText, "UR", sysUrl, "OP", sysChoices), false);
        notifyPresence(u);
        out.add(ok(r, "SK", s.sid, "PT", String.valueOf(s.timeout)));
    }

    private void search(Wire r, List<String> out) {
        String sd = r.str("SD");
        int ix = 0;
        if (sd != null) {
            if (!searches.containsKey(sd)) throw new Err(531, "Unknown search");
            ix = Math.max(0, num(r.str("IX"), 0));
        } else {
            Map<String, Object> c = Wire.map(r.get("SC"));
            List<String> rs = new ArrayList<>();
            if (c.containsKey("GN") || c.containsKey("GT")) {
                for (Room room : rooms.values())
                    if ("Public".equals(Wire.str(room.props.get("TY"))) && "T".equals(Wire.str(room.props.get("SE")))
                            && has(Wire.str(room.props.get("NM")), c.get("GN")) && has(room.topic, c.get("GT")))
                        rs.add("wv:" + room.key);
            } else if (c.containsKey("UF") || c.containsKey("UL") || c.containsKey("UA") || c.containsKey("UM")) {
                String um = Wire.str(c.get("UM"));
                for (User u : users.values())
                    if (has(u.first, c.get("UF")) && has(u.last, c.get("UL")) && has(u.alias(), c.get("UA"))
                            && (um == null || um.equals(u.mobile) || u.id.equals(norm(um))))
                        rs.add(u.id);
            } else {
                throw new Err(400, "No search criterion given");
            }
            Collections.sort(rs);
            sd = "s" + ++searchCount;
            searches.put(sd, rs);
            searchSizes.put(sd, Math.max(1, num(r.str("LI"), 20)));
        }
        List<String> rs = searches.get(sd);
        int end = Math.min(rs.size(), ix + searchSizes.get(sd));
        List<Object> page = new ArrayList<Object>(rs.subList(Math.min(ix, end), end));
        out.add(ok(r, "SD", sd, "CO", String.valueOf(page.size()), "CM", end >= rs.size() ? "T" : "F",
                "IX", String.valueOf(end), "RS", page));
    }

    private void message(Wire r, User me, List<String> out) {
        String mi = "m" + ++messages, tx = orEmpty(r.str("TX"));
        if (r.get("RG") != null) {
            Room room = joinedRoom(me, r.str("RG"));
            toRoom(room, null, Wire.line("NM", "0", "MI", mi, "SN", "wv:" + me.id, "SS", room.joined.get(me.id),
                    "GI", "wv:" + room.key, "TX", tx));
        } else if (r.isTrue("SG")) {
            Room room = joinedRoom(me, r.str("SN"));
            String nick = orEmpty(r.str("RS")), to = null;
            for (Map.Entry<String, String> e : room.joined.entrySet()) if (e.getValue().equals(nick)) to = e.getKey();
            if (to == null) throw new Err(531, "Nobody in the room uses that screen name");
            String line = Wire.line("NM", "0", "MI", mi, "SN", "wv:" + me.id, "SS", room.joined.get(me.id),
                    "GI", "wv:" + room.key, "RS", nick, "TX", tx);
            queue(users.get(to), line, false);
            if (!to.equals(me.id)) queue(me, line, false);
        } else {
            List<String> ru = Wire.strs(r.get("RU"));
            if (ru.isEmpty()) throw new Err(400, "No recipient given");
            int unknown = 0, sent = 0;
            String dt = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date());
            for (String id : ru) {
                User x = users.get(norm(id));
                if (x == null) unknown++;
                else if (!x.blocks.contains(me.id)) {
                    sent++;
                    queue(x, Wire.line("NM", "0", "MI", mi, "SN", "wv:" + me.id, "DT", dt, "TX", tx), true);
                }
            }
            if (sent == 0) throw unknown == ru.size() ? new Err(531, "Unknown recipient") : new Err(532, "The recipient has blocked you");
        }
        out.add(ok(r, "MI", mi));
    }

    // ---------------------------------------------------------------- CSP-XML exchanges

    synchronized String xml(String body) {
        String sid = between(body, "<SessionID>", "</SessionID>"), content;
        try {
            User me = session(sid, "XML").user;
            if (body.contains("<GetPresence-Request>")) {
                String asked = between(body, "<UserID>", "</UserID>");
                User u = user(asked);
                if (u.blocks.contains(me.id)) throw new Err(532, "This user has blocked you");
                String avatar = null;
                if (u.avatar != null && web != null && new File(web, u.avatar).isFile())
                    avatar = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(web, u.avatar).toPath()));
                content = "<GetPresence-Response><Result><Code>200</Code></Result><Presence><UserID>" + asked
                        + "</UserID><PresenceSubList><Alias><PresenceValue>" + u.alias() + "</PresenceValue></Alias>"
                        + "<ContactInfo><ContainedvCard>BEGIN:vCard\nVERSION:3.0\nN:" + u.last + ";" + u.first
                        + ";\nEND:vCard</ContainedvCard></ContactInfo>"
                        + (avatar == null ? "" : "<StatusContent><DirectContent>" + avatar + "</DirectContent></StatusContent>")
                        + "</PresenceSubList></Presence></GetPresence-Response>";
            } else if (body.contains("<UpdatePresence-Request>")) {
                String card = between(body, "<ContainedvCard>", "</ContainedvCard>");
                int n = card.indexOf("\nN:");
                if (n < 0) throw new Err(400, "No name in the card");
                String line = card.substring(n + 3);
                String[] name = unescape(line.indexOf('\n') < 0 ? line : line.substring(0, line.indexOf('\n'))).split(";", -1);
                me.last = name[0];
                me.first = name.length > 1 ? name[1] : "";
                content = "<Status><Result><Code>200</Code></Result></Status>";
            } else {
                throw new Err(400, "Bad request");
            }
        } catch (Err e) {
            content = "<Status><Result><Code>" + e.code + "</Code><Description>" + e.getMessage() + "</Description></Result></Status>";
        } catch (IOException e) {
            content = "<Status><Result><Code>500</Code><Description>Cannot read the avatar</Description></Result></Status>";
        }
        return "<WV-CSP-Message xmlns=\"http://www.openmobilealliance.org/DTD/WV-CSP1.2\"><Session><SessionDescriptor>"
                + "<SessionType>Inband</SessionType><SessionID>" + sid + "</SessionID></SessionDescriptor><Transaction>"
                + "<TransactionDescriptor><TransactionMode>Response</TransactionMode><TransactionID>"
                + between(body, "<TransactionID>", "</TransactionID>") + "</TransactionID></TransactionDescriptor>"
                + "<TransactionContent xmlns=\"http://www.openmobilealliance.org/DTD/WVTRC1.2\">" + content
                + "</TransactionContent></Transaction></Session></WV-CSP-Message>";
    }

    private static String between(String s, String open, String close) {
        int a = s.indexOf(open), b = a < 0 ? -1 : s.indexOf(close, a + open.length());
        return b < 0 ? "" : s.substring(a + open.length(), b);
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    // ---------------------------------------------------------------- state

    /** The live session of a request; 604 when unknown or expired, 601 when replaced (PR still gets its DS). */
    private Session session(String sid, String code) {
        Session s = sid == null ? null : sessions.get(sid);
        if (s != null && expired(s)) {
            end(s);
            s = null;
        }
        if (s == null) throw new Err(604, "Invalid session");
        if (s.replaced && !code.equals("PR")) throw new Err(601, "Logged in elsewhere");
        s.last = System.currentTimeMillis();
        return s;
    }

    private static boolean expired(Session s) {
        return System.currentTimeMillis() - s.last > s.timeout * 1000L;
    }

    private synchronized void sweep() {
        for (Session s : new ArrayList<>(sessions.values())) if (expired(s)) end(s);
    }

    /** Ends a session; for the user's current one also the logout effects. */
    private void end(Session s) {
        sessions.remove(s.sid);
        User u = s.user;
        if (u.session != s) return;
        toMailbox(s);
        u.session = null;
        u.attrs.put("OS", "F");
        leaveRooms(u);
        notifyPresence(u);
    }

    private static void toMailbox(Session s) {
        for (String[] p : s.queue) if (p.length > 1) s.user.mailbox.add(p[0]);
        s.queue.clear();
    }

    private void leaveRooms(User u) {
        for (Room room : new ArrayList<>(rooms.values())) if (room.joined.containsKey(u.id)) leave(room, u);
    }

    private void leave(Room room, User u) {
        String nick = room.joined.remove(u.id);
        toRoom(room, u.id, Wire.line("GC", "0", "GI", "wv:" + room.key, "LU", nicks(Collections.singletonMap(u.id, nick))));
        dropIfIdle(room);
    }

    /** Deletes a room of a user that nobody has joined and that has no open invite. */
    private void dropIfIdle(Room room) {
        if (room.seeded || !room.joined.isEmpty()) return;
        for (Invite inv : invites.values()) if (inv.room.equals(room.key)) return;
        rooms.remove(room.key);
    }

    /** Queues a push for the user's live session; without one, into the mailbox when mail is set. */
    private void queue(User u, String line, boolean mail) {
        if (u.session != null) {
            u.session.queue.add(mail ? new String[]{line, "mail"} : new String[]{line});
            wake(u.session);
        } else if (mail) u.mailbox.add(line);
    }

    private void toRoom(Room room, String except, String line) {
        for (String id : room.joined.keySet()) if (!id.equals(except)) queue(users.get(id), line, false);
    }

    /** PN(x) to each live subscriber of x and to the extra users. */
    private void notifyPresence(User x, User... extra) {
        Set<User> to = new LinkedHashSet<>(Arrays.asList(extra));
        for (String id : x.subscribers) to.add(users.get(id));
        for (User v : to) if (v != null && v != x && v.session != null) queue(v, pn(x, v), false);
    }

    private String pn(User x, User viewer) {
        return Wire.line("PN", "0", "US", "wv:" + x.id, "PR", pr(view(x, viewer), null));
    }

    private Set<String> allowed(User owner, User viewer) {
        Set<String> a = new HashSet<>(owner.pub);
        if (owner.grants.containsKey(viewer.id)) a.addAll(owner.grants.get(viewer.id));
        for (CList l : lists.values()) if (l.owner.equals(owner.id) && l.members.containsKey(viewer.id)) a.addAll(l.attrs);
        return a;
    }

    /** The presence attributes of owner that viewer may see. */
    private Map<String, Object> view(User owner, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (owner == viewer) {
            m.putAll(owner.attrs);
            return m;
        }
        if (owner.blocks.contains(viewer.id)) {
            m.put("OS", "F");
            return m;
        }
        Set<String> a = allowed(owner, viewer);
        m.put("AI", owner.alias());
        for (Map.Entry<String, Object> e : owner.attrs.entrySet()) if (a.contains(e.getKey())) m.put(e.getKey(), e.getValue());
        if (!a.contains("OS") || owner.session == null) m.put("OS", "F");
        if (owner.session == null) m.remove("UA");
        return m;
    }

    private static List<Object> pr(Map<String, Object> view, List<String> at) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : view.entrySet())
            if (at == null || at.contains(e.getKey())) out.add(Arrays.asList(e.getKey(), e.getValue()));
        return out;
    }

    private static List<Object> nicks(Map<String, String> byId) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, String> e : byId.entrySet()) out.add(Arrays.asList("wv:" + e.getKey(), e.getValue()));
        return out;
    }

    private User register(String id, String pw) {
        User u = new User(id, pw);
        users.put(id, u);
        u.defList = id + "/friends";
        newList(u.defList, id, "Friends");
        return u;
    }

    private CList newList(String key, String owner, String name) {
        CList l = new CList(key, owner, name);
        lists.put(key, l);
        return l;
    }

    private User user(String id) {
        User u = id == null ? null : users.get(norm(id));
        if (u == null) throw new Err(531, "Unknown user " + id);
        return u;
    }

    private CList ownList(User me, String id) {
        CList l = id == null ? null : lists.get(norm(id));
        if (l == null || !l.owner.equals(me.id)) throw new Err(700, "No such contact list");
        return l;
    }

    private List<CList> ownLists(User me, Object ids) {
        List<CList> out = new ArrayList<>();
        for (String id : Wire.strs(ids)) out.add(ownList(me, id));
        return out;
    }

    private boolean inOwnList(User me, String id) {
        for (CList l : lists.values()) if (l.owner.equals(me.id) && l.members.containsKey(id)) return true;
        return false;
    }

    private Room room(String id) {
        Room room = id == null ? null : rooms.get(norm(id));
        if (room == null) throw new Err(800, "This room does not exist");
        return room;
    }

    private Room joinedRoom(User me, String id) {
        Room room = room(id);
        if (!room.joined.containsKey(me.id)) throw new Err(808, "You have not joined this room");
        return room;
    }

    /** Lower case, every leading "wv:" stripped, cut at \u0002, "@domain" stripped for the own domain. */
    String norm(String id) {
        if (id == null) return null;
        id = id.toLowerCase();
        while (id.startsWith("wv:")) id = id.substring(3);
        if (id.indexOf('\u0002') >= 0) id = id.substring(0, id.indexOf('\u0002'));
        if (domain != null && id.endsWith("@" + domain)) id = id.substring(0, id.length() - domain.length() - 1);
        return id;
    }

    private static String need(String v) {
        if (v == null || v.isEmpty()) throw new Err(400, "Missing parameter");
        return v;
    }

    private static String orEmpty(String v) {
        return v == null ? "" : v;
    }

    private static int num(String v, int dflt) {
        try {
            return Integer.parseInt(v);
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /** Case-insensitive substring test; a missing criterion matches. */
    private static boolean has(String field, Object criterion) {
        String c = Wire.str(criterion);
        return c == null || field != null && field.toLowerCase().contains(c.toLowerCase());
    }

    // ---------------------------------------------------------------- seed file

    /**
     * Lines (# starts a comment, "..." quotes, key=value options):
     * user ID PASSWORD [alias=] [first=] [last=] [mobile=] [avatar=FILE-UNDER-WEB]
     * list OWNER "NAME" MEMBER[:"NICK"]... [attrs=OS,UA,ST]   (id OWNER/name; "Friends" is the default list)
     * room ID "NAME" [topic=] [welcome=]                     (public, searchable, never deleted)
     * sysmsg ID "TEXT" [url=LINK] [choices=VALUE:LABEL,...]  (sent once to each new session)
     */
    private void seed(File f) throws IOException {
        int no = 0;
        for (String raw : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            no++;
            List<String> pos = new ArrayList<>();
            Map<String, String> opt = new HashMap<>();
            for (String[] t : tokens(raw)) {
                if (t[0] == null) pos.add(t[1]);
                else opt.put(t[0], t[1]);
            }
            if (pos.isEmpty()) continue;
            String kind = pos.get(0);
            if (kind.equals("user") && pos.size() == 3) {
                User u = register(norm(pos.get(1)), pos.get(2));
                if (opt.containsKey("alias")) u.attrs.put("AI", opt.get("alias"));
                u.first = orEmpty(opt.get("first"));
                u.last = orEmpty(opt.get("last"));
                u.mobile = orEmpty(opt.get("mobile"));
                u.avatar = opt.get("avatar");
            } else if (kind.equals("list") && pos.size() >= 3 && users.containsKey(norm(pos.get(1)))) {
                String owner = norm(pos.get(1)), key = owner + "/" + pos.get(2).toLowerCase();
                CList l = lists.containsKey(key) ? lists.get(key) : newList(key, owner, pos.get(2));
                for (String m : pos.subList(3, pos.size())) {
                    int colon = m.indexOf(':');
                    l.members.put(norm(colon < 0 ? m : m.substring(0, colon)), colon < 0 ? "" : m.substring(colon + 1));
                }
                if (opt.containsKey("attrs")) l.attrs.addAll(Arrays.asList(opt.get("attrs").split(",")));
            } else if (kind.equals("room") && pos.size() == 3) {
                Room room = new Room(norm(pos.get(1)), true);
                room.props.put("NM", pos.get(2));
                room.props.put("TY", "Public");
                room.props.put("SE", "T");
                room.topic = orEmpty(opt.get("topic"));
                room.welcome = orEmpty(opt.get("welcome"));
                rooms.put(room.key, room);
            } else if (kind.equals("sysmsg") && pos.size() == 3) {
                sysId = pos.get(1);
                sysText = pos.get(2);
                sysUrl = opt.get("url");
                if (opt.containsKey("choices")) {
                    sysChoices = new ArrayList<>();
                    for (String c : opt.get("choices").split(",")) sysChoices.add(Arrays.asList(c.split(":", 2)));
                }
            } else {
                throw new IOException(f + ":" + no + ": cannot read this line");
            }
        }
    }

    /** Blank-separated fields of a seed line, each {key or null, value}; quotes group and are dropped. */
    private static List<String[]> tokens(String s) {
        List<String[]> out = new ArrayList<>();
        for (int i = 0, n = s.length(); ; ) {
            while (i < n && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= n || s.charAt(i) == '#') return out;
            StringBuilder b = new StringBuilder();
            String key = null;
            for (boolean quoted = false; i < n && (quoted || !Character.isWhitespace(s.charAt(i))); i++) {
                char c = s.charAt(i);
                if (c == '"') quoted = !quoted;
                else if (quoted && c == '\\' && i + 1 < n) b.append(s.charAt(++i));
                else if (!quoted && c == '=' && key == null) {
                    key = b.toString();
                    b.setLength(0);
                } else b.append(c);
            }
            out.add(new String[]{key, b.toString()});
        }
    }
}
