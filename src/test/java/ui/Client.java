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

    /** Starts the server and the MIDlet; extra JAD lines ("Key: value") are appended. */
    public static void start(String... jadLines) throws Exception {
        server = new ChatServer("/web/wv.dll", new File("stubs/standin/web"), new File("stubs/standin/seed.txt"), null, 300);
        port = server.start(0);
        StringBuilder jad = new StringBuilder(new String(Files.readAllBytes(new File("client.jad").toPath()),
                StandardCharsets.UTF_8).replace("127.0.0.1:8080", "127.0.0.1:" + port));
        for (String l : jadLines) jad.append(l).append('\n');
        File f = File.createTempFile("client", ".jad");
        f.deleteOnExit();
        Files.write(f.toPath(), jad.toString().getBytes(StandardCharsets.UTF_8));
        org.microemu.app.Headless.main(new String[] {"--quiet", "--appclassloader", "system", "--propertiesjad", f.getPath(), "ui.Main"});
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

    /** Gives command id on the screen shown, through the listener that screen has. */
    public static void command(int id) throws Exception {
        Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(d)).commandAction(Main.getCommand(id), d);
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

    /** Another user, speaking the wire format to the server directly. */
    public static class Peer {
        String sid;
        int tid = 1;

        public Peer(String user) throws Exception {
            String r = post("WV12LR" + tid++ + " UI=" + user + " PW=secret VR=1");
            sid = r.replaceAll("(?s).* SK=(\\S+).*", "$1");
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
