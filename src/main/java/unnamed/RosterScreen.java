/*
 * Collects list entries between startScreen and endItems, guarded by ContactsCanvas.collecting,
 * then builds a new implicit List from them. Calls must come in order. startScreen sets the title
 * and the flag, the add methods store ids with optional keys, and endItems writes a 0 terminator
 * and builds the list. Building clears the flag, so the next startScreen can begin.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import ui.Main;

public class RosterScreen {

	private static int count = 0;
	/**
	 * buildList stops at the first id that is not positive, so ids must be above 0.
	 */
	private static int[] itemIds = new int[20];
	private static String[] itemKeys = new String[20];
	private static String title = "";
	private static List previousList;
	public static List clientList;
	private static final RosterScreen instance = new RosterScreen();

	private RosterScreen() {
	}

	private void rebuildScreen() {

		buildList();

	}

	public static void reset() {

	}

	public static void startScreen(String newTitle) {
		// A startScreen while collecting is ignored, keeping the first title and items.
		if (ContactsCanvas.collecting)
			return;

		count = 0;
		ContactsCanvas.collecting = true;

		title = newTitle;
	}

	public static void addItem(int itemId) {
		if (!ContactsCanvas.collecting)
			return;

		itemIds[count] = itemId;
		itemKeys[count++] = null;

	}
	public static void addItemWithKey(int itemId, String itemKey) {
		if (!ContactsCanvas.collecting)
			return;

		itemIds[count] = itemId;
		itemKeys[count++] = itemKey;

	}

	public static void endItems() {
		if (!ContactsCanvas.collecting)
			return;

		itemIds[count++] = 0;

		instance.rebuildScreen();

	}

	public synchronized void buildList() {

		List newList = new List(title, Choice.IMPLICIT);
		Main.nextScreen(newList);
        Main.finalScreen();

		newList.setCommandListener(Main.getFriendsList());

		if (Main.ready) {
			newList.addCommand(Main.getCommand(Main.CMD_BACK));
		}

		Image img;
		String formattedText;
		for (int i = 0; i < itemIds.length && itemIds[i] > 0; i++) {
			formattedText = ContactsCanvas.getFormattedText(itemIds[i], itemKeys[i]);

			img = ContactsCanvas
			.getCachedImage(ContactsCanvas.getText(itemIds[i]));

			newList.append(formattedText, img);
		}
		final String marker = Main.CLIENT_NAME;
		if (title.equals(marker))
			clientList = newList;
		// Rebuilding the client list restores the selected index of the previous client list.
		if (previousList != null && title.equals(marker)
				&& previousList.getTitle().equals(marker)) {
			newList.setSelectedIndex(previousList.getSelectedIndex(), true);
		}
		// On the client list, CMD_BACK (added above when ready) is swapped for CMD_EXIT.
		if (title.equals(marker)) {
			newList.removeCommand(Main.getCommand(Main.CMD_BACK));
			newList.addCommand(Main.getCommand(Main.CMD_EXIT));
		}
		previousList = newList;

		ContactsCanvas.collecting = false;
	}

}
