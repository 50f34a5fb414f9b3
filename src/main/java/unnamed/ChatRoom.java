package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A chat room. The id is lowerName and the room name is displayName. Room messages share the
 * queuedBytes budget with Person messages.
 */
public class ChatRoom extends Element {

	private String description;

	private boolean privateRoom;

	private Element self;

	private Vector members = new Vector();

	private Vector messages = new Vector();

	public boolean opened = false;

	private ChatEventListener listener;

	public ChatRoom(ChatEventListener listener) {
		this.listener = listener;
	}

	public ChatRoom(String id, String title) {
		super(id, title, 0);
	}

	/**
	 * The five ints are accepted but not used.
	 */
	public ChatRoom(String id, String name, String description, boolean privateRoom, int i1,
			int i2, int i3, int i4, int i5, String nick, ChatEventListener listener) {
		super(id, name, 0);
		this.description = description;
		this.privateRoom = privateRoom;
		this.self = new Element(nick == null ? "" : nick, nick == null ? "" : nick, 0);
		this.listener = listener;
	}

	public String getId() {
		return getLowerName();
	}

	/**
	 * True for a private conversation, false for a public room. It is not presence.
	 */
	public boolean isPrivate() {
		return privateRoom;
	}

	public void setPrivate(boolean privateRoom) {
		this.privateRoom = privateRoom;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Element getSelf() {
		return self;
	}

	/**
	 * A new Vector on every call, without self, so callers may append to it.
	 */
	public Vector getMembers() {
		Vector v = new Vector();
		for (int i = 0; i < members.size(); i++) {
			v.addElement(members.elementAt(i));
		}
		return v;
	}

	/**
	 * Known nicks and the own nick are skipped.
	 */
	public void addMember(String nick, boolean isAdmin) {
		if ((self != null) && self.matchesName(nick)) {
			return;
		}
		for (int i = 0; i < members.size(); i++) {
			if (((Element) members.elementAt(i)).matchesName(nick)) {
				return;
			}
		}
		members.addElement(new Element(nick, nick, isAdmin ? 1 : 0));
	}

	public void removeMember(String nick) {
		for (int i = 0; i < members.size(); i++) {
			if (((Element) members.elementAt(i)).matchesName(nick)) {
				members.removeElementAt(i);
				return;
			}
		}
	}

	// rooms made as lookup keys or entries have no listener of their own
	private ChatEventListener events() {
		return listener != null ? listener : getListener();
	}

	public void open() {
		opened = true;
		events().onRoomOpened();
	}

	/**
	 * Leaving activeChats keeps switchChat from reopening the room instead of joining it again.
	 */
	public void close() {
		opened = false;
		getRegistry().activeChats.removeElement(this);
		events().onRoomClosed();
	}

	public void addIncomingMessage(String from, String text) {
		addRoomMessage(getId(), from, null, text);
	}

	/**
	 * Stores one room line from the given nick (or "@#nick(...)" / "@nick(...)" for in-room
	 * private lines). Like Person.addMessage, older pending messages are reset until the budget
	 * fits; if it still does not fit, the line is dropped.
	 */
	public void addRoomMessage(String roomId, String from, String timeText, String text) {
		ChatMessage m = new ChatMessage();
		m.jid = from + WvSessionManager.nameSeparator + getId();
		m.sender = "-1";
		m.kind = 1;
		m.body = text == null ? "" : text;
		m.timeText = timeText == null ? WvSessionManager.currentTimeText() : timeText;
		m.timestamp = System.currentTimeMillis();
		m.needsAlert = true;

		while (queuedBytes > maxQueueBytes) {
			Element p = getRegistry().getNextPending();
			if (p == null) {
				break;
			}
			p.reset();
		}
		if (queuedBytes > maxQueueBytes) {
			return;
		}
		queuedBytes += m.body.length();
		messages.addElement(m);
		m.sent = events().onChatMsg(m);
	}

	public ChatMessage peekMessage() {
		return messages.size() > 0 ? (ChatMessage) messages.elementAt(0) : null;
	}

	public void replayMessages() {
		for (int i = 0; i < messages.size(); i++) {
			ChatMessage m = (ChatMessage) messages.elementAt(i);
			if (events().onChatMsg(m)) {
				m.sent = true;
			}
		}
	}

	public void clearMessages() {
		for (int i = 0; i < messages.size(); i++) {
			queuedBytes -= ((ChatMessage) messages.elementAt(i)).body.length();
		}
		messages.removeAllElements();
	}

	/**
	 * The unread messages.
	 */
	public Vector getChildren() {
		Vector v = new Vector();
		for (int i = 0; i < messages.size(); i++) {
			if (!((ChatMessage) messages.elementAt(i)).isSent()) {
				v.addElement(messages.elementAt(i));
			}
		}
		return v;
	}

	/**
	 * Drops the oldest message, refunds its share of queuedBytes and removes its row from the
	 * shared view. At least one message must be held.
	 */
	public void reset() {
		ChatMessage m = (ChatMessage) messages.elementAt(0);
		queuedBytes -= m.body.length();
		if ((ChatForm.messageView != null) && (m.payload != null)) {
			ChatForm.messageView.removeRow((MessageTextLayout) m.payload);
		}
		messages.removeElementAt(0);
	}

	/**
	 * True only while the oldest message's layout is a row in ChatForm.messageView.
	 */
	public boolean isPending() {
		if ((ChatForm.messageView == null) || (messages.size() < 1)
				|| (((ChatMessage) messages.elementAt(0)).payload == null)) {
			return false;
		}
		return ChatForm.messageView
				.containsRow((MessageTextLayout) ((ChatMessage) messages.elementAt(0)).payload);
	}

	/**
	 * Rooms are equal when their ids match.
	 */
	public boolean equals(Object o) {
		return (o instanceof ChatRoom) && ((ChatRoom) o).getId().equals(getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}

	/**
	 * Field order must match read. Messages are saved only once ContactManager is initialized;
	 * otherwise a count of 0 is written.
	 */
	public void write(DataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeUTF(description == null ? "" : description);
		dos.writeBoolean(privateRoom);
		dos.writeBoolean(self != null);
		if (self != null) {
			dos.writeUTF(self.getDisplayName());
		}
		dos.writeInt(members.size());
		for (int i = 0; i < members.size(); i++) {
			dos.writeUTF(((Element) members.elementAt(i)).getDisplayName());
		}
		if (ContactManager.initialized) {
			dos.writeInt(messages.size());
			for (int i = 0; i < messages.size(); i++) {
				((ChatMessage) messages.elementAt(i)).writeTo(dos);
			}
		} else {
			dos.writeInt(0);
		}
	}

	public void read(DataInputStream dis) throws IOException {
		super.read(dis);
		description = dis.readUTF();
		privateRoom = dis.readBoolean();
		if (dis.readBoolean()) {
			String nick = dis.readUTF();
			self = new Element(nick, nick, 0);
		}
		int n = dis.readInt();
		for (int i = 0; i < n; i++) {
			String nick = dis.readUTF();
			members.addElement(new Element(nick, nick, 0));
		}
		n = dis.readInt();
		for (int i = 0; i < n; i++) {
			ChatMessage m = new ChatMessage();
			m.readFrom(dis);
			messages.addElement(m);
		}
	}
}
