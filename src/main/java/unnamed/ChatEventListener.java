/*
 * Callback interface through which contact, room, system-message, chat and idle-mode changes are
 * reported to a listener. Implementations receive friend and room additions and removals, name,
 * status and describer changes, completion of the watcher and block lists, room open and close
 * events, and chat messages. onChatMsg is the only callback that returns a result, a boolean.
 */
package unnamed;

public interface ChatEventListener {
    void friendAdded(Person person);
    void friendRemoved(String jid);
    void describerAdded(Room room);
    void describerRemoved(String describerType, String describerId);
    void sysMsgListChanged(boolean isIncoming);
    void handleSysMsg(ChatMessage sysMsg, boolean isRead);
    void nameChanged(Element element, String newName);
    void personDescriberChanged(Person person, String describerType, String oldValue, String newValue);
    void watchersListDone();
    void blockListDone();
    void msgsListChanged(Person person, ChatMessage msg);
    void statusTextChanged(Person person);
    void onRoomOpened();
    void chatterAdded(String displayName);
    void chatterRemoved(String displayName);
    void invitationDenied(String from, String reason);
    boolean onChatMsg(ChatMessage message);
    void onRoomClosed();
    void onRoomClosedByServer(String roomId);
    void setIdleMode();
    void stopIdleMode();
}
