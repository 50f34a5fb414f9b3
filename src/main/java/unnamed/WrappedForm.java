package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class WrappedForm extends Form {

	private Item item;

	public WrappedForm(final String title) {
		super(title);

	}

	public Item getItem() {
		return item;
	}

	public void setItem(final Item item) {
		this.item = item;
	}

	/**
	 * text must not be null. Splits on spaces, skipping empty words, then fills each line greedily
	 * while it stays under the form width. A word too wide alone gets its own line. Only the first
	 * item carries label, and an empty text appends nothing.
	 */
	public void appendWrapped(final String label, final String text) {

		if (label == null && text.length() == 0)
			return;
		final Vector words = new Vector();
		int p1 = 0;
		int p2 = 0;
		// split
		while (p1 != -1 && p1 < text.length()) {
			p1 = text.indexOf(" ", p1);
			if (p1 != -1) {
				if (p1 != p2) {
					words.addElement(text.substring(p2, p1));
					p1++;
					p2 = p1;
				} else {
					p1++;
					p2 = p1;
				}
			} else {
				words.addElement(text.substring(p2));
			}
		}
		final Vector lines = new Vector();
		String buf = new String();
		StringItem si = new StringItem(label, null);
		Font font = si.getFont();
		int w;
		String tmp;
		w = getWidth();
		for (int i = 0; i < words.size(); i++) {
			tmp = (buf.length() == 0 ? "" : buf + " ")
			+ (String) words.elementAt(i);
			if (font.charsWidth(tmp.toCharArray(), 0, tmp.length()) < w) {
				buf = tmp;
			} else {
				if (buf.length() > 0) {
					lines.addElement(buf);
				}
				buf = new String((String) words.elementAt(i));
			}
		}
		if (buf.length() > 0) {
			lines.addElement(buf);
		}

		// append
		for (int i = 0; i < lines.size(); i++) {
			si.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER
					| Item.LAYOUT_CENTER);
			si.setText((String) lines.elementAt(i));
			append(si);
			si = new StringItem(null, null);
		}
	}

}
