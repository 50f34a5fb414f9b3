package ui;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import standin.ChatServer;

/**
 * Test helper: the server stand-in on a free loopback port, and the MIDlet run by MicroEmulator's
 * headless host in this JVM. Each test class runs in a JVM of its own (the MIDlet keeps its state in
 * statics), so it starts one MIDlet and drives it as its user does: through the commands of the
 * screen shown.
 */
public class Client {
    public static ChatServer server;
    public static int port;
    /** The seed the server starts from; a test may point it at its own before start. */
    public static File seed = new File("stubs/standin/seed.txt");

    /** Starts the server and the MIDlet (RMS in memory: no settings from other runs); extra JAD lines ("Key: value") are appended. */
    public static void start(String... jadLines) throws Exception {
        server = new ChatServer("/web/wv.dll", new File("stubs/standin/web"), seed, null, 300);
        port = server.start(0);
        StringBuilder jad = new StringBuilder(new String(Files.readAllBytes(new File("client.jad").toPath()),
                StandardCharsets.UTF_8).replace("127.0.0.1:8080", "127.0.0.1:" + port)
                .replace("SMCIRPort: 3716", "SMCIRPort: " + server.smsPort).replace("HeloPort: 3717", "HeloPort: " + server.heloPort));
        for (String l : jadLines) jad.append(l).append('\n');
        File f = File.createTempFile("client", ".jad");
        f.deleteOnExit();
        Files.write(f.toPath(), jad.toString().getBytes(StandardCharsets.UTF_8));
        org.microemu.app.Headless.main(new String[] {"--quiet", "--rms", "memory", "--appclassloader", "system", "--propertiesjad", f.getPath(), "ui.Main"});
        waitFor("the MIDlet", () -> Main.main != null && current() != null);
    }

    public static Displayable current() {
        return Main.main == null ? null : Display.getDisplay(Main.main).getCurrent();
    }

    public static String title() {
        Displayable d = current();
        return d == null ? null : d.getTitle();
    }

    /** Waits until a screen titled with text id is shown (titles are told apart by their text, as the code does). */
    public static Displayable waitScreen(int textId) throws Exception {
        String t = Main.texts[textId];
        waitFor("screen " + textId + " '" + t + "'", () -> t.equals(title()));
        return current();
    }

    public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(cond.call())) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + "; shown: " + title());
    }

    /** After the MIDlet ended: starts it again in the same emulator, as the next start (RMS kept; statics stay). */
    public static void restart() throws Exception {
        java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        Main old = Main.main;
        ((org.microemu.app.Common) f.get(null)).initMIDlet(true);
        waitFor("the MIDlet", () -> Main.main != old && current() != null);
    }

    /** Gives command id on the screen shown, through the listener that screen has. */
    public static void command(int id) throws Exception {
        Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(d)).commandAction(Main.getCommand(id), d);
    }

    /** Selects the entry with this text (text id) in the list shown, as FIRE on it does. */
    public static void choose(int textId) throws Exception {
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) current();
        int i = 0;
        while (!l.getString(i).equals(Main.texts[textId])) i++; // throws when the list lacks it
        l.setSelectedIndex(i, true);
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(l)).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, l);
    }

    /** Presses the key of a game action (Canvas.DOWN, RIGHT, FIRE, …) on the contacts canvas. */
    public static void key(int action) {
        Main.getFriendsList().keyPressed(Main.getFriendsList().getKeyCode(action));
    }

    /** Moves the canvas cursor onto entry e, as the user does with DOWN (and RIGHT to the next tab). */
    public static void focus(Callable<unnamed.Element> e) throws Exception {
        waitFor("an entry", () -> {
            for (int i = 1; i < 60; i++) {
                if (e.call() != null && Main.getFriendsList().getCurrentEntity() == e.call()) return true;
                boolean empty = Main.getFriendsList().getEntryAt(0) == null; // DOWN on an empty tab fails
                key(i % 20 == 0 || empty ? javax.microedition.lcdui.Canvas.RIGHT : javax.microedition.lcdui.Canvas.DOWN);
            }
            return false;
        });
    }

    /** Whether the screen shown offers command id (is on its menu). */
    public static boolean offered(int id) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return ((java.util.Vector<?>) m.invoke(current())).contains(Main.getCommand(id));
    }

    /** Types into the n-th TextField of the form shown. */
    public static void type(int n, String text) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++)
            if (f.get(i) instanceof TextField && n-- == 0) {
                ((TextField) f.get(i)).setString(text);
                return;
            }
        throw new AssertionError("no such text field");
    }

    /** The contact with this user id, as the client keys it (id, separator, service). */
    public static unnamed.Person contact(String id) {
        return Main.dm.getFriend(id + unnamed.WvSessionManager.nameSeparator + "1");
    }

    /** Logs in from the login form and waits for the contact list. */
    public static void login(String user, String password) throws Exception {
        waitScreen(82);
        type(0, user);
        type(1, password);
        command(Main.CMD_LOGIN);
        waitFor("the contact list", () -> current() == Main.getFriendsList());
    }

    /** Waits until the client has no request queued or in flight (e.g. the login's own-id search answered). */
    public static void settle() throws Exception {
        java.lang.reflect.Field c = unnamed.WvSessionManager.class.getDeclaredField("protocolClient"), q = unnamed.ProtocolClient.class.getDeclaredField("queue");
        c.setAccessible(true);
        q.setAccessible(true);
        waitFor("the client idle", () -> ((java.util.Vector<?>) q.get(c.get(Main.getConnection()))).isEmpty() && unnamed.HttpRequest.pending.isEmpty());
    }

    /** The text of the form shown (its StringItems, a space between them). */
    public static String text() {
        Form f = (Form) current();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < f.size(); i++) if (f.get(i) instanceof javax.microedition.lcdui.StringItem) b.append(((javax.microedition.lcdui.StringItem) f.get(i)).getText()).append(' ');
        return b.toString().trim();
    }

    /** Record of the settings store, or null while the program's saving thread has it closed under us. */
    public static String stored(int record) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("constants", false);
        try {
            return new String(rs.getRecord(record), "UTF-8");
        } catch (RecordStoreException e) {
            return null;
        } finally {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    /** Waits for the alert shown by the checks (title 119), asserts its text and dismisses it with OK. */
    public static void alert(String text) throws Exception {
        waitScreen(119);
        org.junit.Assert.assertEquals(text, text());
        command(7);
    }

    /** The rows of the chat form, one a line: caption, space, text. */
    public static String chat() throws Exception {
        java.lang.reflect.Field rows = unnamed.MessageListItem.class.getDeclaredField("rows"), text = unnamed.MessageTextLayout.class.getDeclaredField("text");
        rows.setAccessible(true);
        text.setAccessible(true);
        StringBuilder b = new StringBuilder();
        for (Object o : ((java.util.Vector<?>) rows.get(unnamed.ChatForm.messageView)).toArray())
            b.append(text.get(o)).append(' ').append(String.join("", ((unnamed.MessageTextLayout) o).lines)).append('\n');
        return b.toString();
    }

    /** Another user, speaking the wire format to the server directly. */
    public static class Peer {
        String sid;
        int tid = 1;

        public Peer(String user) throws Exception {
            String r = post("WV12LR" + tid++ + " UI=" + user + " PW=secret VR=1");
            sid = r.replaceAll("(?s).* SK=(\\S+).*", "$1");
            send("UP", "OS=T UA=AV");
        }

        public String send(String code, String params) throws Exception {
            return post("WV12" + code + tid++ + " SK=" + sid + " " + params);
        }

        /** Polls until a reply holds the text, and returns all that was polled. */
        public String pollFor(String text) throws Exception {
            StringBuilder all = new StringBuilder();
            waitFor("'" + text + "' at the peer", () -> all.append(send("PR", "")).indexOf(text) >= 0);
            return all.toString();
        }

        public static String quote(String s) {
            return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }

        static String post(String body) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/web/wv.dll").openConnection();
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                return s.useDelimiter("\\A").hasNext() ? s.next() : "";
            }
        }
    }
}
