package ui;

import org.junit.Test;

/** With no push channel and HTTP polling off, the login is denied (screen 100); Exit there shows the login form. */
public class LoginDeniedTest {
    @Test
    public void noChannelDeniesLogin() throws Exception {
        Client.start("HTTPCIREnabled: 0");
        Client.login("alice", "secret");
        Client.waitScreen(100);
        Client.command(Main.CMD_EXIT);
        Client.waitScreen(82);
    }
}
