/*
 * Contact entry built on Element that keeps four describer fields indexed by the strings "0" to
 * "3", a kind, a status text and its own list of chat messages. Field and kind changes are
 * reported to the registry's listener, and getDescriber resolves a field value to a Room through
 * the registry. Each message added is charged to Element's shared queuedBytes budget and refunded
 * on removal, with reset and isPending letting the oldest message of a pending element be evicted
 * to make room.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import ui.Main;

public class Person extends Element {

	public String kind;

	public String subKey = "";

	/**
	 * Slots as the constructors fill them: "0" base name, "1" the part of the name after the
	 * separator, "2" secondary name, "3" presence.
	 */
	public String[] fields = new String[4];

	public String statusText = "";

	private Vector messages;

	private boolean messagesLoaded = false;

	/**
	 * Null fields are written as the text "null", which read turns back into null, so a field
	 * whose real value is "null" comes back as null. Messages are written only once
	 * ContactManager.initialized is set; otherwise a count of 0 is written.
	 */
	public void write(DataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeUTF(kind);
		dos.writeUTF(subKey);
		dos.writeUTF(statusText);

		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == null) {
				dos.writeUTF("null");
			} else {
				dos.writeUTF(fields[i]);
			}
		}

		if ((messages != null) && ContactManager.initialized) {
			dos.writeInt(messages.size());
			for (int i = 0; i < messages.size(); i++) {
				((ChatMessage) messages.elementAt(i)).writeTo(dos);
			}

		} else {
			dos.writeInt(0);
		}
	}

	/**
	 * Reads in write's order; messages are appended to any already held rather than replacing
	 * them.
	 */
	public void read(DataInputStream dis) throws IOException {
		super.read(dis);
		kind = dis.readUTF();
		subKey = dis.readUTF();
		statusText = dis.readUTF();

		for (int i = 0; i < fields.length; i++) {
			fields[i] = dis.readUTF();
			if (fields[i].equals("null")) {
				fields[i] = null;
			}
		}

		int msgsLength = dis.readInt();

		if (msgsLength > 0) {
			for (int i = 0; i < msgsLength; i++) {
				ChatMessage msg = new ChatMessage();
				msg.readFrom(dis);

				ensureMessages();

				messages.addElement(msg);
			}
		}
	}

	public Person() {
	}

	/**
	 * fields[1] takes everything after the first nameSeparator in lowerName, or the whole name if
	 * there is none; statusText starts as the display name.
	 */
	public Person(String lowerName, String displayName, String presence,
			String kind, int flags) {
		super(lowerName, displayName, flags);
		fields[toIndex("3")] = presence;
		fields[toIndex("1")] = getSuffix(lowerName);
		this.kind = kind;
		this.statusText = displayName;
	}

	public Person(String lowerName, String displayName, String baseName,
			String presence, String secondaryName, String kind, int flags) {
		this(lowerName, displayName, presence, kind, flags);
		fields[toIndex("0")] = baseName;
		fields[toIndex("2")] = secondaryName;
	}

	public boolean hasValue(String describerType, String compareName) {
		return compareName.equals(getField(describerType));
	}

	public int toIndex(String s) {
		return Integer.parseInt(s);
	}

	/**
	 * An equal non-null old value makes this a no-op; otherwise the slot is set and the listener
	 * gets both old and new values. The old value comes from getField, so slot "2" may compare
	 * against "0".
	 */
	public void setField(String describerType, String value) {
		String oldValue = getField(describerType);

		if ((oldValue != null) && oldValue.equals(value)) {
			return;
		}

		fields[toIndex(describerType)] = value;

		if (getListener() != null) {
			getListener().personDescriberChanged(this, describerType, oldValue,
					value);
		}
	}

	public Room getDescriber(String describerType) {
		Room describer = getRegistry().getDescriber(describerType,
				getField(describerType));
		if (describer == null) {
			System.out.println("describerType=" + describerType);
			System.out.println("personName=" + getDisplayName());
		}
		return describer;
	}

	/**
	 * Example: joinKey("b", "a") gives "a" + separator + "b"; getPrefix of that returns "a" and
	 * getSuffix returns "b". getPrefix throws if the separator is absent, while getSuffix then
	 * returns the whole string.
	 */
	public static String joinKey(String category, String subCategory) {
		return subCategory + WvSessionManager.nameSeparator + category;
	}

	public static String getPrefix(String s) {
		return s.substring(0, s.indexOf(WvSessionManager.nameSeparator));
	}

	public static String getSuffix(String s) {
		return s.substring(s.indexOf(WvSessionManager.nameSeparator) + 1);
	}

	public String getTypeName() {
		return getPrefix(getLowerName());
	}

	public Room getPrimaryDescriber() {
		return getDescriber("1");
	}

	public void setPresence(String presence) {
		setField("3", presence);
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		if (kind.equals("4")) {
		}

		this.kind = kind;

		if (getListener() != null) {
			getListener().statusTextChanged(this);
		}
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	/**
	 * Runs after super, so even a null or empty name overwrites statusText although the display
	 * name keeps its old value.
	 */
	public void setDisplayName(String displayName) {
		super.setDisplayName(displayName);
		statusText = displayName;
	}

	private void ensureMessages() {
		if (messages == null) {
			messages = new Vector();
		}
	}

	/**
	 * Field "2" reads as "0" when there is no base describer, the base has flag 0x10000, or the
	 * "3" describer is named "2"; each check goes through the registry.
	 */
	public String getField(String describerType) {
		if (describerType.equals("2")) {
			if ((getBaseDescriber() == null)
					|| getBaseDescriber().hasFlag(0x10000)
					|| getDescriber("3") != null && getDescriber("3").matchesName("2")) {
				return "0";
			}
		}
		return fields[toIndex(describerType)];
	}

	public boolean isPrimaryValue(String value) {
		return hasValue("0", value);
	}

	public boolean isInGroup(String compareName) {
		Vector list = ContactManager.instance.getGroupMembers(compareName);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (((Person) list.elementAt(i)).getLowerName().equals(
						getLowerName())) {
					return true;
				}
			}
		}

		return false;
	}

	public Room getBaseDescriber() {
		return getDescriber("0");
	}

	/**
	 * Kind 1 messages must fit the shared budget. Pending elements from Main.dm are reset until
	 * queuedBytes is at most maxQueueBytes; if none are left, the message is dropped. Other kinds
	 * are always added. body must be non-null because its length is charged.
	 */
	public void addMessage(ChatMessage msg) {
		messagesLoaded = true;
		ensureMessages();

		// Evicts by resetting pending elements one at a time; the loop ends once the budget is met
		// or getNextPending returns null or throws.
		if (msg.kind == 1) {
			while (queuedBytes > maxQueueBytes) {
				Element p = null;
				try {
					p = Main.dm.getNextPending();
				} catch (Throwable t) {
				}
				try {
					if (p != null) {
						p.reset();
					} else {
						break;
					}
				} catch (Throwable th) {
				}
			}
		}

		if ((msg.kind != 1)
				|| (queuedBytes <= maxQueueBytes)) {
			queuedBytes += msg.body.length();
			messages.addElement(msg);

			if (getListener() != null) {
				getListener().msgsListChanged(this, msg);
			}

		}
	}

	public void postMessage(String text) {
		ChatMessage msg = new ChatMessage();
		msg.sender = "-1";
		msg.jid = getRegistry().getSelf().getLowerName();
		msg.kind = 1;
		msg.body = text;
		msg.needsAlert = false;
		msg.timeText = ChatMessage.formatTime(null);
		msg.timestamp = System.currentTimeMillis();
		msg.sent = true;

		addMessage(msg);
	}

	public ChatMessage[] getMessageArray() {
		ensureMessages();

		ChatMessage[] messageArray = new ChatMessage[messages.size()];

		for (int i = 0; i < messageArray.length; i++) {
			messageArray[i] = (ChatMessage) messages.elementAt(i);
		}

		return messageArray;
	}

	/**
	 * Builds a new Vector each call holding only messages whose isSent is false.
	 */
	public Vector getChildren() {
		ensureMessages();

		Vector resultList = new Vector();

		for (int i = 0; i < messages.size(); i++) {
			ChatMessage msg = (ChatMessage) messages.elementAt(i);

			if (msg.isSent() == false) {
				resultList.addElement(msg);
			}

		}

		return resultList;
	}

	/**
	 * Refunds the budget charged in addMessage. A message without body is counted by its
	 * payload's text length.
	 */
	public void clearMessages() {
		int total = 0;
		ensureMessages();
		for (int i = 0; i < messages.size(); i++) {
			total += ((ChatMessage) messages.elementAt(i)).body == null ? ((MessageTextLayout) ((ChatMessage) messages
					.elementAt(i)).payload).textLength
					: ((ChatMessage) messages.elementAt(i)).body.length();
		}

		queuedBytes -= total;
		messages.removeAllElements();
	}

	public void resetMessages() {
		ensureMessages();
		for (int i = 0; i < messages.size(); i++) {
			((ChatMessage) messages.elementAt(i)).markSent();
		}
	}

	public int getMessageCount() {
		ensureMessages();
		return messages.size();
	}

	public boolean hasDescriberTwo() {
		return isPrimaryValue("2");
	}

	public boolean isVisible() {
		return true;
	}

	public boolean isNotBlocked() {
		return !ContactManager.getInstance().isBlocked(getLowerName());
	}

	public boolean isSelectable() {
		return true;
	}

	public boolean equals(Object compare) {
		return (compare != null) && (compare instanceof Person)
				&& ((Person) compare).getLowerName().equals(getLowerName());
	}

	public ChatMessage peekFirstMessage() {
		try {
			if ((messages != null) && (messages.size() > 0)) {
				return (ChatMessage) messages.elementAt(0);
			} else {
				return null;
			}
		} catch (Throwable a) {
			return null;
		}
	}

	/**
	 * Removes the oldest message, refunding its charge and deleting its row from the shared
	 * message view; needs at least one message, which isPending checks.
	 */
	public void reset() {
		queuedBytes -= ((ChatMessage) messages.elementAt(0)).body == null ? ((MessageTextLayout) ((ChatMessage) messages
				.elementAt(0)).payload).textLength
				: ((ChatMessage) messages.elementAt(0)).body.length();

		if (ChatForm.messageView != null) {
			ChatForm.messageView
					.removeRow((MessageTextLayout) ((ChatMessage) messages
							.elementAt(0)).payload);
		}

		messages.removeElementAt(0);
	}

	/**
	 * True only when the message view exists and still shows this element's oldest message as a
	 * row.
	 */
	public boolean isPending() {
		if (ChatForm.messageView == null) {
			return false;
		}
		if ((messages == null) || (messages.size() < 1)) {
			return false;
		}

		if (((ChatMessage) messages.elementAt(0)).payload == null) {
			return false;
		} else {
			return ChatForm.messageView
					.containsRow(((MessageTextLayout) ((ChatMessage) messages
							.elementAt(0)).payload));
		}
	}

}
