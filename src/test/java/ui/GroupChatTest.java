/*
 * Drives group chat through the shared client as alice, with bob played by a wire-level peer made
 * once for the class. Tests run in name order and share state: a_ ends on the contact list, which
 * b_ needs so it can focus bob's contact. Each room comes from newRoom, whose id addresses bob's
 * join and room messages, and bob's polled traffic confirms what alice sends.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChatForm;
import unnamed.ChatRoom;

/** Group chat: alice makes rooms, bob (a peer) is invited, joins, talks, whispers, declines. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupChatTest {
    static Client.Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        Client.start();
        bob = new Client.Peer("bob");
        Client.login("alice", "secret");
        // Invites go to bob, so setup waits until his contact exists and its describer "3" reads
        // "1", not just until the list shows.
        Client.waitFor("bob online", () -> Client.contact("bob") != null
                && "1".equals(Client.contact("bob").getDescriber("3").getLowerName()));
    }

    static void waitChat(String text) throws Exception {
        // Requiring the chat form as well keeps text left on another screen from matching.
        Client.waitFor("'" + text + "' in the chat", () -> Client.current() == ChatForm.instance && Client.chat().contains(text));
    }

    static String newRoom() throws Exception {
        Client.command(43);
        Client.waitFor("the room's chat form", () -> Client.current() == ChatForm.instance && ChatForm.instance.isChatMode);
        waitChat("Private chat Alice A.");
        // The current chat's id is the room id that bob's JG and SM lines and the IN0 check use.
        return Main.dm.getCurrentChat().getId();
    }

    @Test
    public void a_roomFromTheChatsTab() throws Exception {
        Client.key(Canvas.RIGHT);
        String id = newRoom();
        Client.command(36);
        ((List) Client.waitScreen(328)).setSelectedIndex(0, true);
        Client.command(36);
        assertTrue(bob.pollFor("IN0").contains("GI=" + id));
        waitChat("Invited: Bob B.");

        bob.send("JG", "GI=" + id + " SN=((\"Bob\"," + id + ")) SI=F");
        waitChat("Bob joined.");
        Client.type(0, "hello room");
        Client.command(3);
        assertTrue(bob.pollFor("hello room").contains("SS=\"Alice A.\""));
        bob.send("SM", "SS=\"Bob\" RG=(" + id + ") TX=\"hi alice\"");
        waitChat("Bob hi alice");

        Client.command(38);
        Client.waitFor("the member list", () -> Client.title().equals("Chat members: Alice A.,Bob (2)"));
        Client.command(5);
        Client.waitFor("the private chat", () -> Client.current() == ChatForm.instance && !(ChatForm.instance.target instanceof ChatRoom));
        Client.type(0, "psst");
        Client.command(3);
        assertTrue(bob.pollFor("psst").contains("RS=Bob"));
        // SG=T with RS naming alice makes this a whisper, shown as "Private from Bob: ..." rather
        // than as a room line.
        bob.send("SM", "SN=wv:wv:" + id + " SG=T RS=(\"Alice A.\") TX=\"just you\"");
        waitChat("Private from Bob: just you");

        Client.command(39);
        Client.waitFor("the contact list", () -> Client.current() == Main.getFriendsList());
        assertTrue(bob.pollFor("LU").contains("Alice A."));
    }

    @Test
    public void b_roomForAContactDeclinedAndItsChecks() throws Exception {
        Client.focus(() -> Client.contact("bob"));
        newRoom();
        waitChat("Invited: Bob B.");
        // With (?s) the pattern spans lines and keeps only the token after "IN0 ID=", e.g. "x IN0
        // ID=abc GI=y" gives "abc", the id that bob's IR answers.
        String invite = bob.pollFor("IN0").replaceAll("(?s).*IN0 ID=(\\S+).*", "$1");
        bob.send("IR", "ID=" + invite + " AC=F TX=\"not now\" US=wv:alice");
        waitChat("Bob B. declined the invitation: not now");

        Client.command(38);
        Client.waitScreen(119);
        assertEquals("no member has joined", Main.texts[373], Client.text());
        Client.command(7);
        Client.waitFor("the room", () -> Client.current() == ChatForm.instance);
        Client.command(36);
        Client.waitScreen(328);
        Client.command(36);
        Client.waitScreen(119);
        assertEquals("nobody ticked (again: the list works more than once)", Main.texts[344], Client.text());
    }
}
