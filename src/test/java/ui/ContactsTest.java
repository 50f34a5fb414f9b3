package ui;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Adding contacts, authorisation requests, details and profile and the safety tips, as carol. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    @BeforeClass
    public static void start() throws Exception {
        Client.start("MaxFriendsNumber: 5");
        Client.login("carol", "secret");
    }

    /** cmd 40 → list 225 → the add form of item (421 by id, 524 by number), filled and given cmd 4. */
    static void add(int item, String... fields) throws Exception {
        home();
        Client.command(40);
        Client.waitScreen(225);
        Client.choose(item);
        Client.waitScreen(item == 421 ? 105 : 99);
        for (int i = 0; i < fields.length; i++) Client.type(i, fields[i]);
        Client.command(4);
    }

    /** Back to the contacts canvas as the user goes there: Cancel on the form shown. */
    static void home() throws Exception {
        if (Client.current() != Main.getFriendsList()) Client.command(8);
        Client.waitFor("the contacts", () -> Client.current() == Main.getFriendsList());
        Client.settle(); // a command given while a reply refreshes the list is dropped
    }

    /** Whether the user is an entry of the contacts tab. */
    static boolean listed(String id) {
        return Client.contact(id) != null && unnamed.ContactsCanvas.getAllContacts().contains(Client.contact(id));
    }

    /** A peer adds carol; carol opens row 425 and answers choice 110 (0 accept, 1 deny). */
    static void request(String peer, int answer) throws Exception {
        Client.Peer p = new Client.Peer(peer);
        p.send("LM", "CL=wv:" + peer + "/friends AN=((wv:carol,Carol))");
        p.send("SP", "US=(wv:carol) AT=(OS,UA,ST)");
        home();
        Client.focus(() -> Main.dm.sysMsgCount() > 0 ? Main.dm.statusInfo : null);
        Client.key(Canvas.FIRE);
        Client.waitScreen(110);
        assertTrue(Client.text().endsWith(peer + " wants to add you to their contacts."));
        ((ChoiceGroup) ((Form) Client.current()).get(1)).setSelectedIndex(answer, true);
        Client.command(2);
    }

    /** The safety tips come before each add; OK on them goes on home, not back to the filled add form. */
    @Test
    public void a_addsByNumberAndAcceptsARequestAfterTheSafetyTips() throws Exception {
        add(524, "5555678");
        Client.waitScreen(503);
        Client.command(7);
        Client.waitFor("bob added", () -> listed("bob") && Client.current() == Main.getFriendsList());
        request("frank", 0);
        Client.waitScreen(503);
        ChoiceGroup again = (ChoiceGroup) ((Form) Client.current()).get(1);
        assertTrue(again.isSelected(0));
        again.setSelectedIndex(0, false);
        Client.command(7);
        assertEquals("T", Main.config[8]);
        Client.waitFor("frank added", () -> listed("frank") && Client.current() == Main.getFriendsList());
        assertEquals(0, Main.dm.sysMsgCount());
    }

    @Test
    public void b_deniesARequest() throws Exception {
        request("gina", 1);
        Client.waitFor("the contacts", () -> Client.current() == Main.getFriendsList());
        assertEquals(0, Main.dm.sysMsgCount());
        assertFalse(listed("gina"));
    }

    @Test
    public void c_addChecks() throws Exception {
        add(421, "");
        Client.alert(Main.texts[138]);
        add(524, "");
        Client.alert(Main.texts[405]);
        add(421, "alice");
        Client.alert("alice is already in your list.");
        add(524, "5550000");
        Client.waitScreen(115);
        assertEquals(Main.texts[594], Client.text());
        Client.command(7);
    }

    @Test
    public void e_addsByUserId() throws Exception {
        new Client.Peer("dave");
        add(421, "dave", "", "Dave D."); // id, domain (empty: none), nickname
        Client.waitFor("dave added", () -> listed("dave") && Client.current() == Main.getFriendsList());
        assertEquals("Dave D.", Client.contact("dave").getDisplayName());
    }

    @Test
    public void f_addsFromAChatWithANonContact() throws Exception {
        new Client.Peer("erin").send("SM", "SN=wv:erin RU=(wv:carol) TX=hello");
        home();
        Client.focus(() -> Main.dm.getFriend("erin" + unnamed.WvSessionManager.nameSeparator + "1"));
        Client.key(Canvas.FIRE);
        Client.waitFor("the chat", () -> Client.current() == unnamed.ChatForm.instance);
        assertTrue(Client.offered(25));
        assertFalse(listed("erin"));
        Client.command(25);
        Client.waitFor("erin added", () -> listed("erin"));
    }

    @Test
    public void g_noMoreThanMaxFriendsNumber() throws Exception {
        add(421, "gina");
        Client.alert("You can have at most 5 contacts.");
    }

    /** Cmd id on the contact with this user id; waits for the form titled title. */
    static Form onContact(String id, int cmd, String title) throws Exception {
        home();
        Client.focus(() -> Client.contact(id));
        assertTrue(Client.offered(cmd));
        Client.command(cmd);
        Client.waitFor(title, () -> Client.current() instanceof Form && title.equals(Client.title()));
        return (Form) Client.current();
    }

    @Test
    public void h_detailsWithAndWithoutAvatar() throws Exception {
        Form f = onContact("alice", 31, "Details of alice");
        assertTrue(f.get(0) instanceof ImageItem);
        assertEquals("Alice A. Offline", Client.text());
        Client.command(87);
        f = onContact("bob", 31, "Details of bob");
        assertTrue(f.get(0) instanceof StringItem);
        assertEquals("Bob B. Offline", Client.text());
        Client.command(87);
    }

    @Test
    public void i_profile() throws Exception {
        onContact("alice", 21, Main.texts[522]);
        assertEquals("Alice A. Alice Smith", Client.text());
    }
}
