package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.FriendsScreen;

/** The settings screen, as alice; bob and dave speak the wire format. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    static Client.Peer bob, dave;

    @BeforeClass
    public static void start() throws Exception {
        Client.start();
        Client.login("alice", "secret");
        Client.settle(); // the login's own presence reply is in
        bob = new Client.Peer("bob");
        dave = new Client.Peer("dave"); // not a contact of alice; registers at this login
    }

    /** The tabs in their order; cmd 46 opens on 448 (the last), cmd 75 on 424 (the first). */
    static final int[] TABS = {424, 129, 439, 437, 449, 477, 448};

    /** Opens the settings with cmd 46 or 75 and goes RIGHT to the tab titled with text id tab. */
    static void open(int cmd, int tab) throws Exception {
        home();
        Client.command(cmd);
        Client.waitFor("the settings", () -> Client.current() == FriendsScreen.instance);
        int i = 0;
        while (TABS[i] != tab) i++;
        for (int n = (i - (cmd == 46 ? 6 : 0) + 7) % 7; n > 0; n--) key(Canvas.RIGHT);
    }

    static void key(int action) {
        FriendsScreen.instance.keyPressed(FriendsScreen.instance.getKeyCode(action));
    }

    static void home() throws Exception {
        if (Client.current() == FriendsScreen.instance) Client.command(6);
        Client.waitFor("the contacts", () -> Client.current() == Main.getFriendsList());
        Client.settle(); // a command given while a reply refreshes the list is dropped
    }

    /** The rows and the first line of the top hint of the tab shown. */
    static Vector rows() {
        return FriendsScreen.instance.sections[1];
    }

    static String hint() {
        return (String) FriendsScreen.instance.sections[0].elementAt(0);
    }

    /** What peer p sees of alice's presence. */
    static String seen(Client.Peer p) throws Exception {
        return p.send("GP", "US=(wv:alice) AT=(AI,OS,UA)");
    }

    /** Rules: auto login needs a saved password (hint 591, no row to mark); empty watchers / blocked lists show hints. */
    @Test
    public void a_rulesAndEmptyLists() throws Exception {
        open(46, 437);
        assertEquals(Main.texts[591], ((String) FriendsScreen.instance.sections[2].elementAt(0)));
        key(Canvas.FIRE);
        assertEquals("N", Main.config[3]);
        open(46, 449);
        assertTrue(rows().isEmpty());
        assertEquals(Main.texts[483], hint());
        open(46, 477);
        assertTrue(rows().isEmpty());
        assertEquals(Main.texts[482], hint());
    }

    /** Cmd 75, mark Busy: the title shows it and the server tells it to a contact. */
    @Test
    public void b_myStatus() throws Exception {
        open(75, 424);
        key(Canvas.DOWN);
        Client.command(61);
        home();
        Client.waitFor("busy in the title", () -> ("Alice A. (" + Main.texts[254] + ")").equals(Client.title()));
        Client.waitFor("busy at the server", () -> seen(bob).contains("(UA,DI)"));
    }

    /** Edit the display name of my profile: the title and the server take it; the status text row keeps its saved text. */
    @Test
    public void c_myProfile() throws Exception {
        open(46, 129);
        assertEquals("Alice A.", ((String[]) rows().elementAt(0))[1]);
        Client.command(71);
        Client.waitScreen(174);
        ((TextBox) Client.current()).setString("Alice New");
        Client.command(7);
        Client.waitFor("the settings", () -> Client.current() == FriendsScreen.instance);
        assertEquals("Alice New", ((String[]) rows().elementAt(0))[1]);
        Client.waitFor("the new alias at the server", () -> seen(bob).contains("(AI,\"Alice New\")"));
        for (int i = 0; i < 3; i++) key(Canvas.DOWN);
        Client.command(71);
        Client.waitScreen(84);
        ((TextBox) Client.current()).setString("At lunch");
        Client.command(7);
        Client.waitFor("the settings", () -> Client.current() == FriendsScreen.instance);
        Client.settle(); // the server's answer to the save has refreshed the tab
        assertEquals("At lunch", ((String[]) rows().elementAt(3))[1]);
        home();
        Client.waitFor("the new name in the title", () -> Client.title().startsWith("Alice New ("));
    }

    /** "Everyone can see me" shows alice online to a stranger; "only my contacts" hides her again. */
    @Test
    public void d_privacy() throws Exception {
        assertTrue(seen(dave).contains("(OS,F)"));
        open(46, 439);
        Client.command(61); // row 0 is focused, row 1 marked
        Client.waitFor("alice public", () -> seen(dave).contains("(OS,T)"));
        key(Canvas.DOWN);
        Client.command(61);
        Client.waitFor("alice private", () -> seen(dave).contains("(OS,F)"));
    }

    /** Those who subscribed to alice are her watchers; blocking one puts him on the blocked list. */
    @Test
    public void e_watchersBlock() throws Exception {
        bob.send("SP", "US=(wv:alice) AT=(OS,UA,ST)");
        dave.send("SP", "US=(wv:alice) AT=(OS,UA,ST)");
        open(46, 449);
        Client.waitFor("two watchers", () -> rows().size() == 2);
        open(46, 449); // the cursor is on the first row when a tab opens with its rows
        assertEquals("dave", ((unnamed.Element) rows().elementAt(1)).getDisplayName());
        key(Canvas.DOWN);
        Client.command(61);
        assertTrue(Client.offered(26));
        Client.command(26);
        Client.waitFor("dave blocked", () -> Main.dm.getBlockedSorted().size() == 1);
        Client.settle();
        assertEquals(Main.getFriendsList(), Client.current()); // no error on the way
        assertTrue(dave.send("SM", "SN=wv:dave RU=(wv:alice) TX=hi").contains("532"));
    }

    /** The blocked list shows dave; unblock empties it. */
    @Test
    public void f_blockedUnblock() throws Exception {
        open(46, 477);
        assertEquals("dave", ((unnamed.Element) rows().elementAt(0)).getDisplayName());
        Client.command(54);
        Client.waitFor("dave unblocked", () -> Main.dm.getBlockedSorted().isEmpty());
        open(46, 477);
        assertEquals(Main.texts[482], hint());
    }

    /** Unticking "show offline contacts" drops offline carol from the list; cmd 77 sets the volume. */
    @Test
    public void g_alerts() throws Exception {
        assertTrue(listed("carol"));
        open(46, 448);
        key(Canvas.DOWN);
        key(Canvas.DOWN); // row 2 is no choice: focus skips to row 3
        Client.command(70);
        assertEquals("0", Main.config[14]);
        home();
        Client.waitFor("carol gone", () -> !listed("carol"));
        assertTrue(listed("bob"));
        open(46, 448);
        Client.command(77);
        Client.waitScreen(77);
        ((ChoiceGroup) ((Form) Client.current()).get(0)).setSelectedIndex(3, true);
        Client.command(7);
        Client.waitFor("the settings", () -> Client.current() == FriendsScreen.instance);
        assertEquals("3", Main.config[17]);
    }

    static boolean listed(String id) {
        for (int i = 0; Main.getFriendsList().getEntryAt(i) != null; i++)
            if (Main.getFriendsList().getEntryAt(i) == Client.contact(id)) return true;
        return false;
    }
}
