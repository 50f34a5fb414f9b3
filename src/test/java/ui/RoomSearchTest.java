/*
 * Searches for rooms by name as alice and joins the result, with bob, a wire-level peer, already
 * in room wv:rooms/10001 before she logs in. search opens form 313, types the name and submits it
 * with command 69. Tests run in name order: a_ returns to the contact list, where b_'s first
 * search starts.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChatForm;

/** Find the public room Lobby (bob is in it) and join it with a nickname; the form's checks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomSearchTest {
    static Client.Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        Client.start();
        bob = new Client.Peer("bob");
        bob.send("JG", "GI=wv:rooms/10001 SN=((\"Bobby\",wv:rooms/10001)) SI=F");
        Client.login("alice", "secret");
        Client.settle();
    }

    static void search(String name) throws Exception {
        Client.command(79);
        Client.waitScreen(313);
        Client.type(0, name);
        Client.command(69);
    }

    @Test
    public void a_findsAndJoinsTheLobby() throws Exception {
        search("lob");
        List l = (List) Client.waitScreen(320);
        // The partial name "lob" must give exactly one row, the room's name Lobby.
        Client.waitFor("the room's name", () -> l.size() == 1 && l.getString(0).equals("Lobby"));
        Client.command(22);
        Client.waitScreen(321);
        Client.type(0, "Ali");
        Client.command(22);
        Client.waitFor("the lobby", () -> Client.current() == ChatForm.instance && ChatForm.instance.isChatMode
                && Main.dm.getCurrentChat().getId().equals("wv:rooms/10001"));
        // Bob's JU traffic must carry the nickname typed on screen 321.
        assertTrue(bob.pollFor("JU").contains("Ali"));
        bob.send("SM", "SS=\"Bobby\" RG=(wv:rooms/10001) TX=\"welcome Ali\"");
        Client.waitFor("bob's line", () -> Client.chat().contains("Bobby welcome Ali"));
        Client.command(81);
        Client.waitFor("the contact list", () -> Client.current() == Main.getFriendsList());
    }

    @Test
    public void b_emptyFieldsNoResultEmptyNickname() throws Exception {
        search("");
        // An empty name is refused with text 409 and form 313 comes back, so the next name is
        // typed into it.
        Client.alert(Main.texts[409]);
        Client.waitScreen(313);
        Client.type(0, "nosuchroom");
        Client.command(69);
        Client.alert(Main.texts[410]);
        search("lob");
        Client.waitScreen(320);
        Client.command(22);
        Client.waitScreen(321);
        Client.type(0, "");
        Client.command(22);
        // An empty nickname is refused on screen 119 with text 342 instead of joining.
        Client.waitScreen(119);
        assertEquals(Main.texts[342], Client.text());
    }
}
