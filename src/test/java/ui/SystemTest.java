package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.FriendsScreen;

/** Auto login, help, About, HTTP polling and the message tone, as alice with "save password" ticked. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemTest {
    @BeforeClass
    public static void start() throws Exception {
        Client.start("AlertToneMsg: /web/j2me/tone.wav");
        Client.waitScreen(82);
        Main.saveCheck.setSelectedFlags(new boolean[] {true});
        Main.main.itemStateChanged(Main.saveCheck);
        Client.login("alice", "secret");
        Client.settle();
    }

    /** Waits for the contacts and for the client to settle: a command given while a reply refreshes the list is dropped. */
    static void home() throws Exception {
        Client.waitFor("the contacts", () -> Client.current() == Main.getFriendsList());
        Client.settle();
    }

    /** With the password saved, "sign in automatically" is marked at once and stored. */
    @Test
    public void a_autoLogin() throws Exception {
        Client.command(46);
        Client.waitFor("the settings", () -> Client.current() == FriendsScreen.instance);
        for (int i = 0; i < 4; i++) FriendsScreen.instance.keyPressed(FriendsScreen.instance.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        assertEquals(Main.texts[500], FriendsScreen.instance.sections[1].elementAt(0));
        Client.command(61); // row 1 "sign in manually" is marked, row 0 focused
        Client.waitFor("auto login stored", () -> "Y".equals(Client.stored(3)));
        Client.command(6);
        home();
    }

    /** Cmd 53 on the contacts tab downloads page 51 and shows it in a form titled Help. */
    @Test
    public void b_help() throws Exception {
        Client.command(53);
        Client.waitScreen(53);
        assertTrue(Client.text().startsWith("Help for the contacts tab"));
        Client.command(7);
        home();
    }

    /** Cmd 47 shows form 427 with the logo, the MIDlet name and version. */
    @Test
    public void c_about() throws Exception {
        Client.command(47);
        Client.waitScreen(427);
        assertNotNull(((ImageItem) ((Form) Client.current()).get(1)).getImage());
        assertTrue(Client.text(), Client.text().contains("Messenger version 4.2.63."));
        Client.command(7);
        home();
    }

    /** With no user action, polling brings bob's presence and his message, and its tone is queued and played out. */
    @Test
    public void d_pollingDelivers() throws Exception {
        Client.Peer bob = new Client.Peer("bob");
        Client.waitFor("bob online", () -> "1".equals(Client.contact("bob").getDescriber("3").getLowerName()));
        bob.send("SM", "SN=wv:bob RU=(wv:alice) TX=ping");
        Client.waitFor("bob's message", () -> Client.contact("bob").getChildCount() == 1);
        Client.waitFor("the tone loaded", () -> Main.alerts.containsKey("AlertToneMsg"));
        Thread.sleep(1000);
        Client.waitFor("the tone request gone from the queue", () -> unnamed.AlertSoundPlayer.getQueue().isEmpty());
    }
}
