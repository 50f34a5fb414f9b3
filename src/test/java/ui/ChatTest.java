package ui;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import unnamed.ChatForm;
import unnamed.ContactsCanvas;
import unnamed.FriendsScreen;

/** Browse and type-to-find, 1:1 chat, alerts, multi-message; alice with bob and carol online. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    /**
     * Created once in start and shared by every test; carol's peer also toggles its online status
     * in the alert tests.
     */
    static Client.Peer bob, carol;

    @BeforeClass
    public static void start() throws Exception {
        Client.start(); // the unread count in the chat title comes with client.jad's TitleUpdateRate
        bob = new Client.Peer("bob");
        carol = new Client.Peer("carol");
        Client.login("alice", "secret");
        Client.waitFor("both contacts", () -> Client.contact("bob") != null && Client.contact("carol") != null);
    }

    static void say(Client.Peer p, String user, String text) throws Exception {
        // The text is quoted and escaped by Client.Peer.quote, so spaces and symbols such as ":)"
        // reach the wire as one value.
        p.send("SM", "SN=wv:" + user + " RU=(wv:alice) TX=" + Client.Peer.quote(text));
    }

    static String selected() {
        // Null when the tab shown has no entry under the cursor, as on an empty tab.
        return Main.getFriendsList().getCurrentEntity() == null ? null : Main.getFriendsList().getCurrentEntity().getDisplayName();
    }

    @Test
    public void a_browseTabsAndTypeToFind() throws Exception {
        ContactsCanvas cc = Main.getFriendsList();
        Client.waitFor("own name and status in the title", () -> "Alice A. (Online)".equals(Client.title()));
        Client.waitFor("bob on top", () -> "Bob B.".equals(selected()));
        Client.key(Canvas.DOWN);
        assertEquals("Carol W.", selected());
        Client.key(Canvas.DOWN);
        assertEquals("wraps to the top", "Bob B.", selected());
        Client.key(Canvas.UP);
        assertEquals("wraps to the end", "Carol W.", selected());
        Client.key(Canvas.RIGHT);
        // RIGHT moves to the next tab, which is empty before any message arrives.
        assertNull("no conversations yet", selected());
        Client.key(Canvas.LEFT);
        assertEquals("Bob B.", selected());
        // keyPressed is called directly with the key code, because Client.key only maps game
        // actions; three presses of 2 pick the letter c.
        cc.keyPressed(Canvas.KEY_NUM2);
        cc.keyPressed(Canvas.KEY_NUM2);
        cc.keyPressed(Canvas.KEY_NUM2);
        assertEquals("2-2-2 types c", "Carol W.", selected());
        // While typed letters remain, command 68 replaces 80 on the menu; deleting them all swaps
        // them back.
        assertTrue("delete instead of back while typing", Client.offered(68) && !Client.offered(80));
        Client.command(68);
        assertTrue("back when all is deleted", Client.offered(80) && !Client.offered(68));
        cc.keyPressed(Canvas.KEY_NUM2);
        cc.keyPressed(Canvas.KEY_NUM2);
        assertEquals("2-2 types b", "Bob B.", selected());
        Client.key(Canvas.FIRE);
        Client.waitFor("bob's chat", () -> Client.current() == ChatForm.instance && Client.title().startsWith("Bob B."));
        Client.command(6);
        Client.waitFor("home", () -> Client.current() == cc);
    }

    @Test
    public void b_sendAndReceive() throws Exception {
        Client.focus(() -> Client.contact("bob"));
        Client.command(51);
        Client.waitFor("bob's chat", () -> Client.current() == ChatForm.instance && Client.title().startsWith("Bob B."));
        Client.type(0, "hi bob :)");
        Client.command(3);
        bob.pollFor("hi bob :)");
        assertTrue(Client.chat().contains("hi bob :)"));
        say(bob, "bob", "hello alice");
        Client.waitFor("bob's line", () -> Client.chat().contains("hello alice"));
        // The view's text must start with text 444 once its % signs are removed.
        assertTrue(ChatForm.messageView.currentText.startsWith(Main.texts[444].replace("%", "")));
    }

    @Test
    public void c_chatRules() throws Exception {
        // This one checks the menu of bob's chat, left open by the previous test.
        assertFalse("no next/previous with one conversation", Client.offered(19) || Client.offered(20));
        assertFalse("no add for a contact", Client.offered(25));
        assertTrue("block & delete for one not blocked", Client.offered(55));
        Client.type(0, "");
        Client.command(3);
        Client.type(0, "after an empty one");
        Client.command(3);
        // Counting the "NM0 " pieces in all polled replies shows exactly one message arrived, so
        // the empty send produced nothing: "x NM0 a" splits into 2 parts, giving 1.
        assertEquals("the empty input is not sent", 1, bob.pollFor("after an empty one").split("NM0 ").length - 1);
    }

    @Test
    public void d_nextAndPreviousConversation() throws Exception {
        say(carol, "carol", "carol here");
        // With one conversation unread, the title becomes text 398 with its % replaced by the
        // count 1; it depends on the JAD's TitleUpdateRate.
        Client.waitFor("the unread count in the title", () -> Main.texts[398].replace("%", "1").equals(Client.title()));
        assertTrue(Client.offered(19) && Client.offered(20));
        Client.command(19);
        Client.waitFor("carol's chat", () -> Client.title().startsWith("Carol W.") && Client.chat().contains("carol here"));
        Client.command(20);
        Client.waitFor("bob's chat", () -> Client.title().startsWith("Bob B.") && Client.chat().contains("hello alice"));
    }

    @Test
    public void e_templates() throws Exception {
        // Picks the default template first, which replaces the empty input with text 270.
        Client.command(42);
        Client.waitScreen(42);
        Client.command(2);
        Client.waitFor("bob's chat", () -> Client.current() == ChatForm.instance);
        assertEquals(Main.texts[270], ChatForm.inputField.getString());
        Client.command(42);
        Client.waitScreen(42);
        ((ChoiceGroup) ((Form) Client.current()).get(0)).setSelectedIndex(1, true);
        Client.command(71);
        Client.waitScreen(550);
        Client.type(0, "see you at 5");
        Client.command(7);
        Client.waitScreen(42);
        // Reloading from storage proves the edited template was saved, not only kept in memory.
        Main.loadTemplates();
        assertEquals("stored", "see you at 5", ContactsCanvas.templates[1]);
        Client.command(2);
        Client.waitFor("bob's chat", () -> Client.current() == ChatForm.instance);
        // A template chosen while the input holds text is appended after a space.
        assertEquals(Main.texts[270] + " see you at 5", ChatForm.inputField.getString());
        ChatForm.inputField.setString("");
        Client.command(42);
        Client.waitScreen(42);
        ((ChoiceGroup) ((Form) Client.current()).get(0)).setSelectedIndex(9, true);
        Client.command(2);
        Client.waitFor("bob's chat", () -> Client.current() == ChatForm.instance);
        assertEquals("the (empty) template adds nothing", "", ChatForm.inputField.getString());
    }

    @Test
    public void f_clearHistoryAndEndConversation() throws Exception {
        // Clears bob's history, then proves the conversation still receives new lines before
        // command 60 ends it.
        Client.command(13);
        Client.waitFor("empty chat", () -> Client.chat().isEmpty());
        say(bob, "bob", "still there?");
        Client.waitFor("bob's line", () -> Client.chat().contains("still there?"));
        Client.command(60);
        Client.waitFor("home", () -> Client.current() == Main.getFriendsList());
        // The conversations tab must now list carol alone, since bob's conversation has ended.
        Client.key(Canvas.RIGHT);
        assertEquals("only carol's conversation is left", Arrays.asList("Carol W."), entries());
        Client.key(Canvas.LEFT);
    }

    static java.util.List<String> entries() {
        java.util.List<String> l = new java.util.ArrayList<>();
        // Walks entries from 0 until getEntryAt returns null, the end of the tab shown.
        for (int i = 0; Main.getFriendsList().getEntryAt(i) != null; i++) l.add(Main.getFriendsList().getEntryAt(i).getDisplayName());
        return l;
    }

    /** Records the vibrations the MIDlet asks the device for. */
    static final java.util.List<Integer> vibrations = new java.util.concurrent.CopyOnWriteArrayList<>();

    static void press(FriendsScreen c, int action) {
        // Unlike Client.key, this uses the given screen's own key mapping, so it works on the
        // settings canvas.
        c.keyPressed(c.getKeyCode(action));
    }

    @Test
    public void g_messageAndPresenceAlerts() throws Exception {
        Device d = DeviceFactory.getDevice();
        // Every device call is forwarded to the original device; only vibrate's argument is
        // recorded. The list is a CopyOnWriteArrayList because the MIDlet's threads add to it
        // while the test thread polls it.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (p, m, a) -> {
            if (m.getName().equals("vibrate")) vibrations.add((Integer) a[0]);
            return m.invoke(d, a);
        }));
        Client.command(46);
        Client.waitScreen(46);
        FriendsScreen settings = (FriendsScreen) Client.current();
        press(settings, Canvas.DOWN);
        press(settings, Canvas.FIRE);
        Client.command(77);
        Client.waitScreen(77);
        ((ChoiceGroup) ((Form) Client.current()).get(0)).setSelectedIndex(3, true);
        Client.command(6);
        Client.waitScreen(46);
        // Config entries 16 and 17, concatenated, must read "13" after the choice made on screen
        // 77.
        assertEquals("status indicator on, volume: vibrate", "13", Main.config[16] + Main.config[17]);
        Client.command(6);
        Client.waitFor("home", () -> Client.current() == Main.getFriendsList());
        say(bob, "bob", "ping");
        Client.waitFor("a vibration for the message", () -> vibrations.contains(1300));
        vibrations.clear();
        carolComesOnline();
        // Exactly one vibration, of 1300, must follow carol's status change back to online.
        assertEquals("a vibration for carol online", Arrays.asList(1300), vibrations);
    }

    static void carolComesOnline() throws Exception {
        carol.send("UP", "OS=F");
        // Waiting for the offline status to reach the client first means any vibration counted
        // after the next step comes from coming online.
        Client.waitFor("carol offline", () -> Client.contact("carol").getDescriber("3").getLowerName().equals("2"));
        // In h this also proves bob's earlier message caused no vibration, since the list was
        // cleared before it.
        assertEquals("no vibration before carol comes online", 0, vibrations.size());
        carol.send("UP", "OS=T");
        Client.waitFor("a vibration", () -> vibrations.size() > 0);
    }

    @Test
    public void h_messageAlertsOnlyWithTheMessageIndicator() throws Exception {
        Client.command(46);
        Client.waitScreen(46);
        press((FriendsScreen) Client.current(), Canvas.UP);
        press((FriendsScreen) Client.current(), Canvas.FIRE);
        // UP then FIRE on the settings toggles config entry 15 off, which g left on.
        assertEquals("message indicator off", "0", Main.config[15]);
        Client.command(6);
        Client.waitFor("home", () -> Client.current() == Main.getFriendsList());
        vibrations.clear();
        int n = Client.contact("bob").getMessageCount();
        say(bob, "bob", "quiet please");
        // The wait is on the message count, not on a vibration, because none should come.
        Client.waitFor("bob's message", () -> Client.contact("bob").getMessageCount() > n);
        carolComesOnline();
    }

    @Test
    public void i_multiMessage() throws Exception {
        Client.command(44);
        Client.waitScreen(120);
        List l = (List) Client.current();
        // The list holds the two online contacts, bob and carol.
        assertEquals(2, l.size());
        Client.command(5);
        // Giving command 5 with nothing selected is refused with this alert.
        Client.alert(Main.texts[134]);
        Client.waitScreen(120);
        l.setSelectedFlags(new boolean[] {true, true});
        Client.command(5);
        Client.waitScreen(588);
        // Command 7 is first given with the text still empty; the assertion below shows it sent
        // nothing.
        Client.command(7);
        Client.type(0, "meeting at noon");
        Client.command(7);
        assertEquals("one message, the empty text is not sent", 1, bob.pollFor("meeting at noon").split("NM0 ").length - 1);
        carol.pollFor("meeting at noon");
        Client.waitFor("home", () -> Client.current() == Main.getFriendsList());
    }
}
