package ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With BackgroundEnabled, leaving keeps the session, and the next start resumes it (then it expires). */
public class ExitResumeTest {
    @Test
    public void exitWithoutLogoutAndResume() throws Exception {
        Client.start("BackgroundEnabled: 1");
        Client.login("alice", "secret");
        String sid = Main.getConnection().getAddress();
        Client.command(80);
        Client.waitScreen(560);
        Client.command(Main.CMD_NO); // No: back home
        Client.waitFor("the contact list", () -> Client.current() == Main.getFriendsList());
        Client.command(80);
        Client.waitScreen(560);
        Client.command(Main.CMD_YES);
        Client.waitFor("the program's end", () -> org.microemu.MIDletBridge.getMIDletContext(Main.main) == null);
        assertEquals(sid, Main.config[10]);

        Client.restart();
        Client.waitFor("the contact list", () -> Client.current() == Main.getFriendsList());
        assertEquals("the same session", sid, Main.getConnection().getAddress());
        Client.waitFor("both contacts", () -> Client.contact("bob") != null && Client.contact("carol") != null);

        // the resumed session expires at the server: the login form tells so (282)
        Client.Peer.post("WV12LO1 SK=" + sid);
        Client.waitScreen(82);
        Client.waitFor("text 282", () -> Client.text().contains(Main.texts[282]));

        // a resume the server refuses (its session ended meanwhile) is tried once, not at every start
        Client.login("alice", "secret");
        Client.command(80);
        Client.waitScreen(560);
        Client.command(Main.CMD_YES);
        Client.waitFor("the program's end", () -> org.microemu.MIDletBridge.getMIDletContext(Main.main) == null);
        Client.Peer.post("WV12LO1 SK=" + Main.config[10]);
        Client.restart();
        Client.waitScreen(82);
        Client.waitFor("Invalid session", () -> Client.text().contains("Invalid session"));
        assertEquals("no session id for the next start", "", Main.config[10]);
    }
}
