package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Display side of the client. Arguments are raw Strings, Vectors and Hashtables, so what each one
 * holds is fixed only by callers and implementors. ChatMessage is the only typed parameter.
 */
public interface UiCallback {
	void showStatus(String arg0);

	void showWarning(String arg0);

	void showNotice(String arg0);

	void showAlert(String arg0);

	void updateList(Vector arg0);

	void drawItem(String arg0, String arg1, int arg2, int arg3);

	void setChecked(String arg0, boolean arg1);

	void refreshItem(String arg0);

	void updateField(String arg0, String arg1);

	void updateLabel(String arg0, String arg1);

	void applyTable(String arg0, Hashtable arg1, Hashtable arg2);

	void showTable(Hashtable arg0);

	void showItems(Vector arg0);

	void setValueAt(String arg0, String arg1, int arg2);

	void displayMessage(ChatMessage arg0);

	void removeMessage(ChatMessage arg0);

	void showPersonDetails(String arg0, String arg1, boolean arg2, int arg3,
			int arg4, int arg5, int arg6, String arg7, int arg8, String arg9);

	void setDescriber(String arg0, String arg1);

	void setOption(String arg0, String arg1, boolean arg2);

	void setEntry(String arg0, String arg1);

	void hideItem(String arg0);

	void clearItem(String arg0);

	void addEntry(String arg0, String arg1, boolean arg2, String arg3);

	void addRow(String arg0, String arg1, String arg2);

	void updateRow(String arg0, String arg1, String arg2);

	void showDialog(String arg0, String arg1, String arg2, String arg3);
}
