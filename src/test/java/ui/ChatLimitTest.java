/*
 * Checks the client's MaxConversations limit, set to 1 through an extra JAD line.
 */
package ui;

import org.junit.Test;

import unnamed.ChatForm;

/** With MaxConversations reached, a new conversation is refused (549), an open one still opens with its message. */
public class ChatLimitTest {
    @Test
    public void newConversationBeyondTheLimitIsRefused() throws Exception {
        Client.start("MaxConversations: 1");
        Client.Peer bob = new Client.Peer("bob");
        new Client.Peer("carol");
        Client.login("alice", "secret");
        // Bob's message takes the one allowed conversation before alice tries carol.
        bob.send("SM", "SN=wv:bob RU=(wv:alice) TX=hello");
        Client.waitFor("bob's conversation", () -> Client.contact("bob") != null && Client.contact("bob").getMessageCount() > 0);
        Client.focus(() -> Client.contact("carol"));
        Client.command(51);
        // The refused conversation shows this alert, and OK on it leads back to the contact list.
        Client.alert(Main.texts[549]);
        Client.waitFor("home", () -> Client.current() == Main.getFriendsList());
        // The conversation already open still opens despite the limit.
        Client.focus(() -> Client.contact("bob"));
        Client.command(51);
        Client.waitFor("bob's chat with his message", () -> Client.current() == ChatForm.instance && Client.chat().contains("hello"));
    }
}
