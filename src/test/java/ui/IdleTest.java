package ui;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** With IdleMode=1, no key for IdleModeTimeOut ms shows alert 586 and pauses polling until a command. */
public class IdleTest {
    @BeforeClass
    public static void start() throws Exception {
        Client.start("IdleMode: 1", "IdleModeTimeOut: 6000", "StopTCPCIR: 0");
    }

    static int fromBob() {
        return Client.contact("bob") == null ? 0 : Client.contact("bob").getChildCount();
    }

    @Test
    public void idleUntilCommand() throws Exception {
        Client.login("alice", "secret");
        Client.Peer bob = new Client.Peer("bob");
        bob.send("SM", "SN=wv:bob RU=(wv:alice) TX=one");
        Client.waitFor("polling, the user busy", () -> {
            Client.key(Canvas.UP); // each key restarts the idle timer
            return fromBob() == 1;
        });
        Client.waitScreen(586);
        bob.send("SM", "SN=wv:bob RU=(wv:alice) TX=two");
        Thread.sleep(3000); // longer than FastPollRate (2000): a poll would have fetched it
        assertEquals(Main.texts[586], Client.title());
        assertEquals(1, fromBob());
        Client.command(Main.CMD_OK);
        Client.waitFor("the contacts and bob's second message", () -> Client.current() == Main.getFriendsList() && fromBob() == 2);
    }
}
