package ui;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {
    @BeforeClass
    public static void start() throws Exception {
        Client.start();
    }

    @Test
    public void logsInAndShowsTheContacts() throws Exception {
        Client.login("alice", "secret");
        Client.waitFor("both contacts", () -> Client.contact("bob") != null && Client.contact("carol") != null);
        assertEquals("Bob B.", Client.contact("bob").getDisplayName());
    }
}
