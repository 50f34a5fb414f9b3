/*
 * Declares the callbacks an implementing class receives for status text, own presence and names,
 * contact and block lists, room membership, message rows and dialogs. Identifiers pass as plain
 * strings, and the interface fixes only the signatures, so every behaviour lies with the
 * implementer.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface UiCallback {
	void showStatus(String msg);

	void setOwnPresence(String msg);

	void setOwnStatusText(String msg);

	void setOwnDisplayName(String nick);

	void updateList(Vector subs);

	void drawItem(String name, String text, int flags, int sendQueue);

	void setChecked(String name, boolean isDefault);

	void removeDescriber(String id);

	void updateField(String jid, String presence);

	void updateLabel(String jid, String status);

	void applyTable(String table, Hashtable t, Hashtable i);

	void setBlockList(Hashtable table);

	void showItems(Vector items);

	void setValueAt(String name, String displayName, int flags);

	void displayMessage(ChatMessage m);

	void receiveMessage(ChatMessage message);

	/**
	 * Ten positional arguments, several of the same type, so callers and implementers must agree
	 * on their order.
	 */
	void showPersonDetails(String name, String Id, boolean online, int priority,
			int size, int sendQueue, int maxStatus, String description, int status, String nick);

	void setDescriber(String Id, String description);

	void addRoomMember(String Id, String jid, boolean isAdmin);

	void removeRoomMember(String Id, String jid);

	void openCurrentChat(String Id);

	void clearItem(String Id);

	void addEntry(String Id, String from, boolean isPublic, String title);

	void addRow(String Id, String from, String message);

	void updateRow(String Id, String from, String message);

	void showDialog(String Id, String from, String timeText, String text);
}
