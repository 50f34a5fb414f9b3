/*
 * Checks that alice can answer room invitations from bob, who is a wire-level peer. Each invite
 * call builds a restricted private room under a fresh id, joins bob to it, adds alice as a member
 * and sends the invitation; openInvitation then reaches screen 394 from the status item. The first
 * invitation is accepted and must open the room's chat; the second is declined with a reason that
 * bob must receive.
 */
package ui;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChatForm;

/** Bob invites alice to his room; she accepts one invitation and denies another. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomInviteTest {
    static Client.Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        Client.start();
        bob = new Client.Peer("bob");
        Client.login("alice", "secret");
    }

    static void invite(String room, String id) throws Exception {
        // The NM value is the room name that the invitation screen must show.
        bob.send("CG", "GI=" + room + " GP=((NM,\"Bob's room\"),(TY,Private),(AT,Restricted))");
        bob.send("JG", "GI=" + room + " SN=((\"Bob\"," + room + ")) SI=T");
        bob.send("AM", "GI=" + room + " RU=(wv:alice)");
        bob.send("IV", "ID=" + id + " IT=GR GI=" + room + " RU=(wv:alice)");
    }

    static void openInvitation() throws Exception {
        Client.focus(() -> Main.dm.statusInfo);
        Client.key(Canvas.FIRE);
        Client.waitScreen(394);
    }

    @Test
    public void acceptsOneInvitationAndDeniesAnother() throws Exception {
        invite("wv:bob/11111", "inv1");
        openInvitation();
        assertTrue(Client.text(), Client.text().contains("Bob B.") && Client.text().contains("Bob's room"));
        Client.command(23);
        Client.waitFor("bob's room", () -> Client.current() == ChatForm.instance && ChatForm.instance.isChatMode
                && Main.dm.getCurrentChat().getId().equals("wv:bob/11111") && Client.chat().contains("Private chat Alice A."));
        assertTrue(bob.pollFor("JU").contains("Alice A."));
        Client.command(6);

        invite("wv:bob/22222", "inv2");
        openInvitation();
        Client.command(24);
        Client.waitScreen(509);
        Client.type(0, "busy now");
        Client.command(7);
        // The IA reply carries the invitation id, so ID=inv2 shows that the second invitation, not
        // the first, was refused.
        String got = bob.pollFor("IA");
        assertTrue(got, got.contains("ID=inv2") && got.contains("AC=F") && got.contains("busy now"));
    }
}
