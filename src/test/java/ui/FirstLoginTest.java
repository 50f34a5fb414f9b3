package ui;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** A seamless login registers a new guest, who has no display name yet and is asked for one. */
public class FirstLoginTest {
    @BeforeClass
    public static void start() throws Exception {
        Client.start("SeamlessLogin: 1");
    }

    @Test
    public void displayNameAskedAndSet() throws Exception {
        Client.waitScreen(174);
        Client.type(0, "Gus");
        Client.command(Main.CMD_OK);
        Client.waitFor("the name in the title", () -> Client.current() == Main.getFriendsList() && Client.title().startsWith("Gus ("));
        assertEquals("Gus", Main.config[Main.RECORD_ID_DISPLAY_NAME]);
        Client.Peer bob = new Client.Peer("bob");
        Client.waitFor("the alias at the server", () -> bob.send("GP", "US=(wv:guest1) AT=(AI)").contains("(AI,Gus)"));
    }
}
