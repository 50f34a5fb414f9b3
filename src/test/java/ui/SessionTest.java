package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One MIDlet run through the session jobs: start, refused login, cancel, login, session closed and relogin, pause, logout, next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
    static Client.Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        Client.start();
        bob = new Client.Peer("bob");
    }

    /** Waits for the logged-in list to show bob online: the presence comes by a poll sent after every login request. */
    static void loggedIn() throws Exception {
        Client.waitFor("the contact list", () -> Client.current() == Main.getFriendsList());
        Client.waitFor("bob online", () -> Client.contact("bob") != null && "1".equals(Client.contact("bob").getField("3")));
    }

    /** Another login of alice closes this session: form 411 comes, and the old session's threads stop (as the user reads it). */
    static void closedElsewhere() throws Exception {
        new Client.Peer("alice");
        Client.waitScreen(411);
        Client.waitFor("the session's threads stopped", () -> unnamed.ManagedThread.shuttingDown);
    }

    /** The login form comes up; an empty user name is refused with alert 106. */
    @Test
    public void a1_startShowsLoginFormAndRefusesEmptyName() throws Exception {
        Client.waitScreen(82);
        assertTrue(Client.text().contains(Main.texts[470]));
        Client.command(Main.CMD_LOGIN);
        Client.waitScreen(119);
        assertTrue(Client.text().contains(Main.texts[106]));
        Client.command(Main.CMD_OK);
        Client.waitScreen(82);
    }

    /** A wrong password brings the login form back with the server's reason. */
    @Test
    public void a2_wrongPasswordShowsServerText() throws Exception {
        Client.type(0, "alice");
        Client.type(1, "wrong");
        Client.command(Main.CMD_LOGIN);
        Client.waitFor("the refusal", () -> Client.current() instanceof Form && Client.text().contains("Wrong user name or password"));
        assertEquals(Main.texts[82], Client.title());
    }

    /** Back on the login wait screen drops the login and shows the form again. */
    @Test
    public void a3_cancelLoginInProgress() throws Exception {
        Client.type(1, "secret");
        synchronized (Client.server) { // holds the server's reply until the cancel is given
            Client.command(Main.CMD_LOGIN);
            Client.waitFor("the login wait", () -> Client.current() == Main.waitForm && Main.texts[82].equals(Client.title()));
            Client.command(87);
        }
        Client.waitFor("the login form", () -> Client.current() instanceof Form && Client.text().contains(Main.texts[470]));
        assertEquals(null, Main.getConnection());
    }

    /** A login with "save password" ticked stores the password. */
    @Test
    public void b1_loginSavesPassword() throws Exception {
        Main.saveCheck.setSelectedFlags(new boolean[] {true});
        Main.main.itemStateChanged(Main.saveCheck);
        Client.login("alice", "secret");
        loggedIn();
        assertEquals("Y", Client.stored(9));
        assertEquals("secret", Client.stored(2));
        openBobsChat(); // starts the chat title's updater in this session
        Client.command(6);
        Client.waitFor("the contact list", () -> Client.current() == Main.getFriendsList());
    }

    static void openBobsChat() throws Exception {
        Client.focus(() -> Client.contact("bob"));
        Client.command(51);
        Client.waitFor("bob's chat", () -> Client.current() == unnamed.ChatForm.instance && Client.title().startsWith("Bob B."));
    }

    /** The same user logging in elsewhere closes this session (form 411, reason in 412); Relogin shows the login form with the saved password. */
    @Test
    public void b2_sessionClosedByServerThenRelogin() throws Exception {
        closedElsewhere();
        assertTrue(Client.text().contains(Main.texts[412].replace("%", "Logged in elsewhere")));
        Client.command(Main.CMD_RELOGIN);
        Client.waitFor("the login form", () -> Client.current() instanceof Form && Client.text().contains(Main.texts[470]));
        assertEquals("secret", Main.pass.getString());
    }

    /** Editing the stored user name clears the saved password and unticks "save password". */
    @Test
    public void b2a_editingNameClearsSavedPassword() throws Exception {
        Client.type(0, "bob");
        Main.main.itemStateChanged(Main.user); // as the form reports the edit
        assertEquals("", Main.pass.getString());
        assertFalse(Main.saveCheck.isSelected(0));
        Client.type(0, "alice");
    }

    /** A login with "sign in automatically" ticked stores it (the next start is c2); the chat title counts unread messages again in the new session. */
    @Test
    public void b3_autoLoginStored() throws Exception {
        Main.autoCheck.setSelectedFlags(new boolean[] {true});
        Main.main.itemStateChanged(Main.autoCheck);
        Client.type(1, "secret");
        Client.command(Main.CMD_LOGIN);
        loggedIn();
        assertEquals("Y", Client.stored(3));
        openBobsChat();
        new Client.Peer("carol").send("SM", "SN=wv:carol RU=(wv:alice) TX=hi");
        Client.waitFor("the unread count in the title", () -> Main.texts[398].replace("%", "1").equals(Client.title()));
        Client.command(6);
        Client.waitFor("the contact list", () -> Client.current() == Main.getFriendsList());
    }

    /** The platform pauses and resumes the program: the home screen comes back and the session goes on. */
    @Test
    public void b4_pauseAndResume() throws Exception {
        Client.command(Main.CMD_ABOUT);
        Client.waitScreen(427);
        org.microemu.MIDletAccess platform = org.microemu.MIDletBridge.getMIDletAccess(Main.main);
        platform.pauseApp();
        bob.send("SM", "SN=wv:bob RU=(wv:alice) TX=\"still there?\"");
        platform.startApp();
        Client.waitFor("the contact list", () -> Client.current() == Main.getFriendsList());
        Client.waitFor("bob's message", () -> Client.contact("bob").getMessageCount() > 0);
    }

    /** Log out ends the session at the server and the program. */
    @Test
    public void c1_logout() throws Exception {
        String sid = Main.getConnection().getAddress();
        Client.command(Main.CMD_LOGOUT);
        Client.waitScreen(428);
        Client.waitFor("the session's end", () -> Client.Peer.post("WV12KA1 SK=" + sid + " KT=60").contains("604"));
        Client.waitFor("the program's end", () -> org.microemu.MIDletBridge.getMIDletContext(Main.main) == null);
    }

    /** The next start logs in by itself. */
    @Test
    public void c2_nextStartLogsInByItself() throws Exception {
        Client.restart();
        loggedIn();
    }
}
