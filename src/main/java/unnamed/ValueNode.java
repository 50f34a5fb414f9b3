/*
 * Tree of parsed values in which a node is either a leaf holding text in buffer or a composite
 * holding child nodes; adding a child turns a leaf into a composite and setValue turns it back.
 * The accessors flatten it: getValue follows first children down to a leaf, getValues collects
 * child values, and toMap builds key/value pairs. The separate text field is set and read on its
 * own.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ValueNode {

	private StringBuffer text;

	private boolean composite = false;

	private Vector children;

	private StringBuffer buffer = null;

	public ValueNode() {
		composite = false;
		text = null;
		children = null;
	}

	public void setText(String s) {
		text = new StringBuffer(s);
	}

	/**
	 * Requires setText to have been called first.
	 */
	public String getText() {
		return text.toString();
	}

	public boolean isComposite() {
		return composite;
	}

	public void setValue(String value) {
		this.composite = false;
		this.children = null;
		this.buffer = new StringBuffer(value);
	}

	/**
	 * Requires a prior setValue; on a composite, buffer is null.
	 */
	public void appendValue(String value) {
		this.buffer.append(value);
	}

	public String getValue() {
		if (composite && (getChildCount() >= 1)) {
			return ((ValueNode) children.elementAt(0)).getValue();
		} else {
			return buffer != null ? this.buffer.toString() : null;
		}
	}

	public void addChild(ValueNode v) {
		if (!this.composite) {
			this.composite = true;
			this.buffer = null;
		}

		if (children == null) {
			this.children = new Vector(5);
		}

		this.children.addElement(v);
	}

	public Vector getChildren() {
		if (!composite) {
			return null;
		}

		return this.children;
	}

	/**
	 * A leaf with a value counts as one child, so a set leaf never reports 0.
	 */
	public int getChildCount() {
		if (getChildren() != null) {
			return this.children.size();
		} else if (getValue() != null) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Only the exact string "T" is true; a node without a value makes this throw.
	 */
	public boolean isTrue() {
		return getValue().equals("T");
	}

	/**
	 * Returns -1 both for a missing value and for non-numeric text, so a stored -1 looks the same
	 * as either.
	 */
	public int getInt() {
		String value = getValue();
		try {
			return value == null ? -1 : Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	public String[] getValues() {
		if (!isComposite()) {
			String value = getValue();
			if ((value == null) || (value.length() == 0)) {
				return new String[0];
			}

			String[] values = new String[1];
			values[0] = value;
			return values;
		}

		Vector vc = getChildren();
		if ((vc == null) || vc.isEmpty()) {
			return new String[0];
		}

		int count = vc.size();
		String[] values = new String[count];
		for (int i = 0; i < count; i++) {
			ValueNode n = (ValueNode) vc.elementAt(i);
			values[i] = n.getValue();
		}

		return values;
	}

	/**
	 * Leaf children map to themselves; composite children map nc[keyIndex] to nc[valueIndex],
	 * taking that value's second child when it is composite, or "" when valueIndex is out of
	 * range, and children too short for keyIndex are skipped. Example with (0, 1): [[k1, v1], [k2,
	 * [a, b]], x] gives {k1: v1, k2: b, x: x}.
	 */
	public Hashtable toMap(int keyIndex, int valueIndex) {

		Hashtable map = new Hashtable();

		if (!isComposite()) {
			String value = getValue();
			if (value == null) {
				return map;
			}
			if (value.length() == 0) {
				return map;
			}

			map.put(value, value);
			return map;
		}

		Vector vc = getChildren();
		if ((vc == null) || vc.isEmpty()) {
			return map;
		}

		for (Enumeration ve = vc.elements(); ve.hasMoreElements();) {
			ValueNode n = (ValueNode) ve.nextElement();

			if (!n.isComposite()) {
				String value = n.getValue();
				map.put(value, value);
				continue;
			}

			Vector nc = n.getChildren();

			if ((nc == null) || (nc.size() <= keyIndex)) {
				continue;
			}

			String key = ((ValueNode) nc.elementAt(keyIndex)).getValue();
			String value = "";

			if (nc.size() > valueIndex) {
				ValueNode n1 = (ValueNode) nc.elementAt(valueIndex);
				value = n1.getValue();
				if (n1.isComposite() && (n1.getChildCount() >= 2)) {
					value = ((ValueNode) n1.getChildren().elementAt(1))
							.getValue();
				}
			}
			map.put(key, value);
		}
		return map;
	}

}
