package ui;

import org.junit.Test;

/** A session idle past NormalNoPollTransition is ended by the client (logout, screen 308); Log in there restarts to the login form. */
public class SessionTimeoutTest {
    @Test
    public void idleSessionTimesOut() throws Exception {
        Client.start("NoPollStateEnabled: 1", "FastPollRate: 200", "NormalPollRate: 400", "FastNormalTransition: 400", "NormalNoPollTransition: 800");
        Client.login("alice", "secret");
        String sid = Main.getConnection().getAddress();
        Client.waitScreen(308);
        Client.waitFor("the logout at the server", () -> Client.Peer.post("WV12KA1 SK=" + sid + " KT=60").contains("604"));
        Client.command(Main.CMD_LOGIN);
        Client.waitScreen(82);
    }
}
