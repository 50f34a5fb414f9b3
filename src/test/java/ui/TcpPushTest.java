package ui;

import org.junit.Test;

import unnamed.ChatForm;

/** Push over TCP: with HTTP polling off, bob's message reaches alice's open chat with no key pressed. */
public class TcpPushTest {
    @Test
    public void messageArrivesByItself() throws Exception {
        arrivesByItself("TCPCIREnabled: 1");
    }

    /** Logs in with this channel alone, opens bob's chat, and waits for bob's message there. */
    static void arrivesByItself(String channel) throws Exception {
        Client.start(channel, "HTTPCIREnabled: 0");
        Client.login("alice", "secret");
        Client.Peer bob = new Client.Peer("bob");
        Client.focus(() -> Client.contact("bob"));
        Client.command(51);
        Client.waitFor("bob's chat", () -> Client.current() == ChatForm.instance);
        Client.settle();
        bob.send("SM", "SN=wv:bob RU=(wv:alice) TX=pushed");
        Client.waitFor("bob's message", () -> Client.chat().contains("pushed"));
    }
}
