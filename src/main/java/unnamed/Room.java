/*
 * A named group element on top of Element: it adds a name that is serialized after Element's own
 * fields, and it asks the registry for its members using getLowerName().
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Room extends Element {
    public String name;
    private int kind = 0;

    /**
     * describerType becomes name. jid, displayName and flags go to Element.
     */
    public Room(String describerType, String jid, String displayName, int flags, int flags2) {
        super(jid, displayName, flags);
        name = describerType;
    }

    /**
     * Here name stays null.
     */
    public Room(String lowerName, String displayName) {
        super(lowerName, displayName, 0);
    }

    public final String getName() {
        return name;
    }

    public Vector getMembers() {
        return getRegistry().getGroupMembers(getLowerName());
    }

    public final Vector findMembers(Vector people) {
        return getRegistry().filterContacts(people, getName(), getLowerName(), true);
    }

    public boolean isModerator() {
        // True when flag bit 2 is absent; isOpen likewise tests that flag bit 1 is absent.
        return lacksFlag(2);
    }

    public boolean isOpen() {
        return !hasFlag(1);
    }

    public void write(DataOutputStream out) throws IOException {
        super.write(out);
        // name must be non-null here, since writeUTF cannot write null; the two-argument
        // constructor leaves it null.
        out.writeUTF(name);
    }

    public void read(DataInputStream in) throws IOException {
        super.read(in);
        name = in.readUTF();
    }

    public Room() {
    }
}
