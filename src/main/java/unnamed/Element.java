/*
 * Base named item with a lowercased lookup key, a display name and a flag bitmask, written to and
 * read from data streams field by field. Name changes are reported to the listener held by the
 * ContactManager singleton, and subclasses override getChildren, reset and isPending.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Element {
	public static int maxQueueBytes = 1000;

	public static int queuedBytes = 0;

	public String lowerName;

	public String displayName;

	public int flags;

	public Element() {
	}

	public Element(String lowerName, String displayName, int flags) {
		super();
		this.flags = flags;
		this.lowerName = lowerName.toLowerCase();
		this.displayName = displayName;
	}

	public static ContactManager getRegistry() {
		return ContactManager.getInstance();
	}

	public final String getLowerName() {
		return lowerName;
	}

	public final boolean matchesName(String name) {
		return lowerName.equals(name.toLowerCase());
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Empty strings are ignored; null keeps the current name but still notifies the listener with
	 * it.
	 */
	public void setDisplayName(String newName) {
		if ((newName != null) && (newName.length() > 0)) {
			displayName = newName;
			if (getListener() != null) {
				getListener().nameChanged(this, displayName);
			}

		}

		if ((newName == null) && (getListener() != null)) {
			getListener().nameChanged(this, displayName);
		}
	}

	public final void setFlags(int newFlags) {
		flags = newFlags;
	}

	/**
	 * True only if every bit of flag is set, while lacksFlag needs every bit clear, so for a
	 * multi-bit flag both can be false.
	 */
	public boolean hasFlag(int flag) {
		return (flags & flag) == flag;
	}

	public boolean lacksFlag(int flag) {
		return (flags & flag) == 0;
	}

	public String toString() {
		return getDisplayName();
	}

	public Vector getChildren() {
		return null;
	}

	public int getChildCount() {
		Vector cl = getChildren();
		return cl == null ? 0 : cl.size();
	}

	/**
	 * read must consume these three values in the same order; subclasses append their own data
	 * after them.
	 */
	public void write(DataOutputStream dos) throws IOException {
		dos.writeUTF(lowerName);
		dos.writeUTF(displayName);
		dos.writeInt(flags);
	}

	public void read(DataInputStream dis) throws IOException {
		lowerName = dis.readUTF();
		displayName = dis.readUTF();
		flags = dis.readInt();
	}

	public void reset() {
	}

	public boolean isPending() {
		return false;
	}

	public static ChatEventListener getListener() {
		return ((getRegistry() != null) && (getRegistry().listener != null)) ? getRegistry().listener
				: null;
	}
}
