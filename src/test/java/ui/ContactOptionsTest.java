package ui;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Searching users and the contact options, as alice; one result a page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactOptionsTest {
    @BeforeClass
    public static void start() throws Exception {
        Client.start("SearchLimit: 1");
        Client.Peer other = new Client.Peer("alice"); // alice on another device blocks carol
        other.send("BE", "BB=(wv:carol)");
        other.send("LO", "");
        Client.login("alice", "secret");
        Client.settle(); // a search before the login's own-id search is answered gets that answer
    }

    /** Searches from form 311 with the fields given (first, last, display name). */
    static void search(String... fields) throws Exception {
        ContactsTest.home();
        Client.command(40);
        Client.waitScreen(225);
        Client.choose(310);
        Client.waitScreen(311);
        for (int i = 0; i < fields.length; i++) Client.type(i, fields[i]);
        Client.command(69);
    }

    static String results() throws Exception {
        Client.waitFor("results", () -> Client.current() instanceof List && Client.title().startsWith(Main.texts[312]));
        return ((List) Client.current()).getString(0);
    }

    @Test
    public void a_searchesPagesShowsAProfileAndAdds() throws Exception {
        new Client.Peer("dora");
        search("", "", "o"); // display names with an "o": bob, carol, dora
        assertTrue(results().toLowerCase().startsWith("bob")); // the alias, or the id when a presence push took its place
        Client.command(73);
        Client.waitFor("page 2", () -> results().equalsIgnoreCase("carol"));
        Client.command(73);
        Client.waitFor("page 3", () -> results().equals("dora"));
        assertFalse(Client.offered(73));
        Client.command(25);
        Client.waitScreen(503);
        Client.command(7);
        Client.waitFor("dora added", () -> ContactsTest.listed("dora"));
        results(); // the tips give way to the results; a wait begun there ends on them
        Client.command(21);
        Client.waitFor("the profile", () -> Client.current() instanceof Form && Main.texts[522].equals(Client.title()));
        assertEquals("dora", Client.text());
        Client.command(8);
        results();
    }

    @Test
    public void b_searchChecks() throws Exception {
        search();
        Client.alert(Main.texts[409]);
        search("nobody");
        Client.alert(Main.texts[410]);
    }

    /** Item of list 74 (contact options) on the contact with this user id. */
    static void option(String id, int item) throws Exception {
        ContactsTest.home();
        Client.focus(() -> Client.contact(id));
        assertTrue(Client.offered(74));
        Client.command(74);
        Client.waitScreen(74);
        Client.choose(item);
    }

    @Test
    public void c_renames() throws Exception {
        option("bob", 29);
        Client.waitScreen(29);
        Client.type(0, "");
        Client.command(15);
        Client.alert(Main.texts[592]);
        option("bob", 29);
        Client.waitScreen(29);
        Client.type(0, "Bobby");
        Client.command(15);
        Client.waitFor("the new name", () -> "Bobby".equals(Client.contact("bob").getDisplayName()));
    }

    @Test
    public void d_unblocks() throws Exception {
        assertFalse(Client.contact("carol").isNotBlocked());
        option("carol", 17);
        Client.waitFor("carol unblocked", () -> Client.contact("carol").isNotBlocked());
    }

    @Test
    public void e_blocksAndDeletes() throws Exception {
        String carol = Client.contact("carol").getLowerName();
        option("carol", 55);
        Client.waitScreen(293);
        Client.command(1);
        Client.waitFor("carol blocked and gone", () -> Main.dm.isBlocked(carol) && !ContactsTest.listed("carol"));
    }

    /** Removing bob also drops every invitation of his still waiting (two here). */
    @Test
    public void f_removes() throws Exception {
        Client.Peer bob = new Client.Peer("bob");
        int waiting = Main.dm.sysMsgCount();
        for (String room : new String[] {"wv:bob/31111", "wv:bob/32222"}) {
            bob.send("CG", "GI=" + room + " GP=((NM,\"Bob's room\"),(TY,Private),(AT,Restricted))");
            bob.send("JG", "GI=" + room + " SN=((\"Bob\"," + room + ")) SI=T");
            bob.send("IV", "ID=" + room + " IT=GR GI=" + room + " RU=(wv:alice)");
        }
        Client.waitFor("two invitations", () -> Main.dm.sysMsgCount() == waiting + 2);
        option("bob", 30);
        Client.waitScreen(112);
        Client.command(1);
        Client.waitFor("bob removed", () -> !ContactsTest.listed("bob"));
        assertEquals(waiting, Main.dm.sysMsgCount());
    }
}
