/*
 * A CustomItem that draws an optional status line (currentText) above message layouts stacked in
 * order. It sizes itself to the full content so the enclosing Form scrolls it. Layouts are added
 * at the top or bottom, removed one at a time, or cleared, and each change calls refresh so the
 * Form asks for the new size and repaints. Sizing and painting work on an array copy of the
 * layouts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ui.Main;

/**
 * The conversation history of a ChatForm: a status line above one MessageTextLayout per entry.
 * Its preferred height is the whole content, and the Form scrolls it.
 */
public class MessageListItem extends CustomItem {
	public String currentText = "";
	public boolean failed;
	private ChatForm owner;
	private Font font;
	private Vector rows = new Vector();

	public MessageListItem(ChatForm owner, Font font, int focusPlace) {
		super(null);
		this.owner = owner;
		this.font = font;
	}

	public void clear() {
		rows.removeAllElements();
		refresh();
	}

	public void addItem(MessageTextLayout m, boolean before) {
		// Laid out against the owner's width before it is stored, so its row count is known when
		// the height is next computed.
		m.layout(3, 3, owner.getWidth(), 3, 3, this);
		if (before) rows.insertElementAt(m, 0);
		else rows.addElement(m);
		refresh();
	}

	public void removeRow(MessageTextLayout m) {
		rows.removeElement(m);
		refresh();
	}

	public boolean containsRow(MessageTextLayout m) {
		return rows.contains(m);
	}

	public void refresh() {
		invalidate();
		repaint();
	}

	/**
	 * Copied under the vector's lock so a concurrent add or remove cannot change the size in the
	 * middle of the copy.
	 */
	private MessageTextLayout[] snapshot() {
		synchronized (rows) {
			MessageTextLayout[] a = new MessageTextLayout[rows.size()];
			rows.copyInto(a);
			return a;
		}
	}

	protected int getMinContentWidth() {
		return owner.getWidth();
	}

	protected int getMinContentHeight() {
		return font.getHeight();
	}

	protected int getPrefContentWidth(int height) {
		return owner.getWidth();
	}

	protected int getPrefContentHeight(int width) {
		MessageTextLayout[] a = snapshot();
		// Example: with font height 12, layouts of 2 and 1 rows and rowHeight 14, the height is 18
		// + 42 + 3 = 63.
		int h = (currentText.length() > 0) ? font.getHeight() + 6 : 3;
		for (int i = 0; i < a.length; i++) if (a[i].getRowCount() > 0) h += a[i].getRowCount() * ContactsCanvas.rowHeight;
		return h + 3;
	}

	protected void paint(Graphics g, int w, int h) {
		MessageTextLayout[] a = snapshot();
		int y = 3;
		if (currentText.length() > 0) {
			g.setFont(font);
			g.setColor(ChatForm.packRgb(Main.colors[7][0], Main.colors[7][1], Main.colors[7][2]));
			g.drawString(currentText, 3, y, Graphics.LEFT | Graphics.TOP);
			y += font.getHeight() + 3;
		}
		for (int i = 0; i < a.length; i++) {
			int n = a[i].getRowCount();
			if (n <= 0) continue;
			// Layouts wholly outside the clip are not drawn but still advance y, so the ones after
			// them land in the same place.
			if (y + n * ContactsCanvas.rowHeight < g.getClipY() || y > g.getClipY() + g.getClipHeight()) {
				y += n * ContactsCanvas.rowHeight;
				continue;
			}
			Point caret = new Point(3, y);
			a[i].drawRows(caret, g, 0, n - 1, false, y, ContactsCanvas.rowHeight, h, 3, 3, 3, w, 3);
			y = caret.row;
		}
	}
}
