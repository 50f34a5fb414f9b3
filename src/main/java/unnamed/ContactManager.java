/*
 * Holds the client's contact and chat state in memory: the user's own Person, the friends list,
 * blocked ids, known and active chat rooms, the watch list, per-table groups, aliases, four
 * numbered describer tables and a queue of unread system messages. Server and UI events arrive
 * through the UiCallback methods, change this state and are passed on to the ChatEventListener.
 * save and load stream the whole state in one fixed order. load resolves watch-list and group
 * names through getFriend, so friends are read before them. Public room invitations are kept apart
 * in the "invitations" record store, and getNextPending picks the entry with the oldest waiting
 * message.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class ContactManager implements UiCallback
{
  /**
   * Cap used by canAddFriend. Once it is reached, updateFriend queues new names in pendingNames
   * instead of adding them, except for table "2".
   */
  public static int maxFriends = 150;
  public static int maxUserIdLength = 112;
  public static int maxPasswordLength = 32;
  public static int statusMaxLength = 48;
  public static int maxMessageLength = 130;
  public static int bufferSize = 256;
  public static int maxRecentChats = 20;
  public static int maxDisplayNameLength = 130;
  /**
   * Set by the constructor, so getInstance returns the most recently constructed manager, or null
   * before any exists.
   */
  public static ContactManager instance = null;
  /**
   * updateFriend, applyTable, setBlockList, showItems, clearItem and addRoomMember call this
   * without a null check, so setListener must run before them. load also hands it to every
   * ChatRoom it rebuilds.
   */
  public ChatEventListener listener;
  private Person self;
  /**
   * Unread messages. displayMessage inserts at index 0 and popSysMessage pops from the end, so
   * they come out oldest first.
   */
  private Stack sysMessages = new Stack();
  private Vector friends = new Vector();
  /**
   * Maps a jid to a name. isBlocked only tests for the key.
   */
  private Hashtable blocked = new Hashtable();
  /**
   * Every known room. Lookups use indexOf with a probe ChatRoom built from the id, so matching
   * depends on ChatRoom.equals.
   */
  public Vector chats = new Vector();
  /**
   * Rooms the user has opened. findChat searches these before currentChat.
   */
  public Vector activeChats = new Vector();
  /**
   * {id, title} pairs of public rooms, at most five, mirrored in the "invitations" record store.
   */
  public Vector invitations = new Vector();
  public Vector watchList = new Vector();
  /**
   * Names of friends refused because the limit was reached, each followed by a comma.
   */
  public static StringBuffer pendingNames = new StringBuffer();
  public static int anyoneCanMsg;
  /**
   * Maps a table name to the Vector of Person members last set by applyTable.
   */
  private Hashtable groups = new Hashtable();
  /**
   * Indexed by getTable with the strings "0" to "3". Table "0" holds the user's own describers and
   * is the only one saved.
   */
  private Hashtable[] attributeTables = new Hashtable[4];
  public Room statusInfo;
  /**
   * Name of the default list. It is set by drawItem when flag 0x20 is present, or by setChecked.
   */
  public String defaultList = "";
  public Hashtable aliases = new Hashtable();
  public static boolean initialized = false;
  public static boolean persistencyEnabled = false;
  public ChatRoom currentChat;
  public int retryLimit = 3;
  public boolean enabled = true;
  public boolean soundEnabled = true;

  public static ContactManager getInstance()
  {
    return instance;
  }

  public ContactManager(String userId, String displayName)
  {
    // The tables are filled first so getTable never yields null. The own Person gets the key
    // Person.joinKey("1", userId).
    for (int i = 0; i < this.attributeTables.length; i++) 
      this.attributeTables[i] = new Hashtable();
    this.self = new Person(Person.joinKey("1", userId), displayName, "1", "", 0);
    instance = this;
    initialized = true;
  }

  public void setListener(ChatEventListener listener) {
    this.listener = listener;
  }

  public void save(DataOutputStream out) throws IOException
  {
    // Fields are written in this order: self, anyoneCanMsg, system messages, friends, blocked
    // pairs, chats, active chats, watch-list names, groups, aliases, table "0" describers and
    // defaultList. load reads the same order, so any change here must be mirrored there.
    this.self.write(out);
    Vector s = this.sysMessages;
    out.writeInt(anyoneCanMsg);
    out.writeInt(s.size());
    for (int i = 0; i < s.size(); i++)
      ((ChatMessage)s.elementAt(i)).writeTo(out);

    out.writeInt(this.friends.size());
    for (int i = 0; i < this.friends.size(); i++)
      ((Person)this.friends.elementAt(i)).write(out);

    out.writeInt(this.blocked.size());
    Enumeration e = this.blocked.keys();
    while (e.hasMoreElements()) {
      String id = (String)e.nextElement();
      out.writeUTF(id);
      out.writeUTF((String)this.blocked.get(id));
    }
    out.writeInt(this.chats.size());
    for (int i = 0; i < this.chats.size(); i++)
      ((ChatRoom)this.chats.elementAt(i)).write(out);

    out.writeInt(this.activeChats.size());
    for (int i = 0; i < this.activeChats.size(); i++)
      ((ChatRoom)this.activeChats.elementAt(i)).write(out);

    out.writeInt(this.watchList.size());
    for (int i = 0; i < this.watchList.size(); i++)
      out.writeUTF(((Person)this.watchList.elementAt(i)).getLowerName());

    out.writeInt(this.groups.size());
    e = this.groups.keys();
    while (e.hasMoreElements()) {
      String table = (String)e.nextElement();
      Vector v = (Vector)this.groups.get(table);
      out.writeUTF(table);
      out.writeInt(v.size());
      for (int i = 0; i < v.size(); i++)
        out.writeUTF(((Person)v.elementAt(i)).getLowerName());

    }
    out.writeInt(this.aliases.size());
    e = this.aliases.keys();
    while (e.hasMoreElements()) {
      String nick = (String)e.nextElement();
      out.writeUTF(nick);
      out.writeUTF((String)this.aliases.get(nick));
    }
    // Only table "0" is written. Tables "1" to "3" are not part of the stream.
    Hashtable describers = getTable("0");
    out.writeInt(describers.size());
    e = describers.keys();
    while (e.hasMoreElements()) {
      String id = (String)e.nextElement();
      out.writeUTF(id);
      ((Room)describers.get(id)).write(out);
    }
    out.writeUTF(this.defaultList);
  }

  public void load(DataInputStream in) throws IOException
  {
    // self is replaced by a fresh Person rather than refilled.
    this.self = new Person();
    this.self.read(in);
    anyoneCanMsg = in.readInt();
    int n = in.readInt();
    Vector s = this.sysMessages;
    s.removeAllElements();
    for (int i = 0; i < n; i++) {
      ChatMessage si = new ChatMessage();
      si.readFrom(in);
      s.addElement(si);
    }
    int m = in.readInt();
    this.friends.removeAllElements();
    for (int i = 0; i < m; i++) {
      Person p = new Person();
      p.read(in);
      this.friends.addElement(p);
    }
    int c = in.readInt();
    this.blocked.clear();
    for (int i = 0; i < c; i++) {
      String jid = in.readUTF();
      String name = in.readUTF();
      this.blocked.put(jid, name);
    }
    int rCount = in.readInt();
    this.chats.removeAllElements();
    for (int i = 0; i < rCount; i++) {
      // Each room gets the listener present at this moment, so setListener should come before
      // load.
      ChatRoom room = new ChatRoom(this.listener);
      room.read(in);
      this.chats.addElement(room);
    }
    int aCount = in.readInt();
    this.activeChats.removeAllElements();
    for (int i = 0; i < aCount; i++) {
      ChatRoom aRoom = new ChatRoom(this.listener);
      aRoom.read(in);
      this.activeChats.addElement(aRoom);
    }
    int wCount = in.readInt();
    this.watchList.removeAllElements();
    for (int i = 0; i < wCount; i++) {
      // Names that match no loaded friend are dropped, so a friend missing from the stream also
      // disappears from the watch list and groups.
      Person p = getFriend(in.readUTF());
      if (p != null)
        this.watchList.addElement(p);
    }
    int g = in.readInt();
    this.groups.clear();
    for (int i = 0; i < g; i++) {
      String group = in.readUTF();
      int size = in.readInt();
      Vector v = new Vector();
      for (int j = 0; j < size; j++) {
        Person p = getFriend(in.readUTF());
        if (p != null)
          v.addElement(p);
      }
      this.groups.put(group, v);
    }
    int a = in.readInt();
    this.aliases.clear();
    for (int i = 0; i < a; i++)
      this.aliases.put(in.readUTF(), in.readUTF());

    Hashtable describers = getTable("0");
    // Cleared before reading so describers absent from the stream do not survive.
    describers.clear();
    int d = in.readInt();
    for (int i = 0; i < d; i++) {
      String jid = in.readUTF();
      Room r = new Room();
      r.read(in);
      describers.put(jid, r);
    }
    this.defaultList = in.readUTF();
  }

  /**
   * Order follows the Hashtable enumeration, not insertion. The result is a new Vector.
   */
  public Vector toVector(Hashtable table)
  {
    Vector v = new Vector();
    Enumeration e = table.elements();
    while (e.hasMoreElements()) {
      v.addElement(e.nextElement());
    }
    return v;
  }

  /**
   * Appends to v, in place, each element of e that v does not already contain by equals. An
   * element repeated in e is therefore added once.
   */
  public void addAllUnique(Vector v, Vector e)
  {
    for (int i = 0; i < e.size(); i++)
      if (!v.contains(e.elementAt(i)))
        v.addElement(e.elementAt(i));
  }

  /**
   * The name is parsed as an array index, so anything other than "0" to "3" throws
   * NumberFormatException or ArrayIndexOutOfBoundsException.
   */
  public Hashtable getTable(String table)
  {
    return this.attributeTables[Integer.parseInt(table)];
  }

  /**
   * Returns the live table, so changes made by the caller are written by save.
   */
  public Hashtable getAliases() {
    return this.aliases;
  }

  public void setAliases(Hashtable a) {
    this.aliases = a;
  }

  /**
   * filterContacts with matching false keeps entries for which hasValue("0", "2") is false. Entries
   * with "2" in field "0" do not count toward maxFriends.
   */
  public boolean canAddFriend() {
    Vector v = filterContacts(this.friends, "0", "2", false);
    return v.size() < maxFriends;
  }

  /**
   * Makes group table match t, which maps jids to names. Listed jids become or stay members, and
   * new ones are created as friends. Friends in the describer's members but not in t are removed.
   * The describer named table must exist in table "0", or getMembers is called on null.
   */
  public void applyTable(String table, Hashtable t, Hashtable i) {
    Vector members = new Vector();
    Vector v = getOwnDescriber(table).getMembers();
    Enumeration e = t.keys();
    while (e.hasMoreElements()) {
      String jid = (String)e.nextElement();
      // The user's own jid is never added as a member.
      if (jid.equals(this.self.getLowerName()))
        continue;
      Person p = getFriend(jid);
      if (p == null)
      {
        String name = (String)t.get(jid);
        // A missing or empty name falls back to Person.getPrefix(jid).
        if ((name == null) || (name.length() == 0)) {
          name = Person.getPrefix(jid);
        }
        updateFriend(jid, name, table, "2", "10", "", 0, "");
        // updateFriend may refuse a new friend when the limit is reached, so p can be null here.
        // The check below keeps it out of members.
        p = getFriend(jid);
      } else {
        // Checked before setField changes field "0", so a friend whose base describer was "2" is
        // announced to the listener as newly added.
        boolean wasUnsubscribed = p.getBaseDescriber().getLowerName().equals("2");

        p.setField("0", table);
        // Taking p out of v marks it as still listed, so the loop below does not remove it.
        v.removeElement(p);
        p.setDisplayName((String)t.get(jid));
        if (wasUnsubscribed)
          this.listener.friendAdded(p);
      }
      if (p != null)
        members.addElement(p);
    }
    // members no longer listed in this table are dropped
    for (int j = 0; j < v.size(); j++)
    {
      Person p = (Person)v.elementAt(j);
      removeFriend(p.getLowerName());
    }
    // The group's member list is replaced as a whole, not merged.
    this.groups.put(table, members);
  }

  /**
   * Returns the describers in table "0" that the friend's isInGroup accepts. An unknown jid gives
   * an empty Vector.
   */
  public Vector getDescribersFor(String jid)
  {
    Vector v = getDescribers();
    Person p = getFriend(jid);
    if (p == null)
      return new Vector();
    // getDescribers builds a new Vector, so removals leave table "0" alone. Walking backwards
    // keeps a removal from skipping the next entry.
    for (int i = v.size() - 1; i >= 0; i--) {
      if (!p.isInGroup(((Room)v.elementAt(i)).getLowerName()))
        v.removeElementAt(i);
    }
    return v;
  }

  public Vector getGroupMembers(String table) {
    // Returns the stored Vector itself, or a fresh empty one for an unknown table.
    Vector v = (Vector)this.groups.get(table);
    return v == null ? new Vector() : v;
  }

  /**
   * Existing friends are updated in place and keep their position in friends. Unknown ones are
   * added and announced unless the friend limit blocks them. The status argument is only used for
   * new friends.
   */
  public void updateFriend(String jid, String name, String table, String subscription, String status, String statusMsg, int flags, String capabilities)
  {
    Person p = getFriend(jid);
    if (p != null) {
      // subscription is handed to setPresence through updateField, which ignores null.
      updateField(jid, subscription);
      updateLabel(jid, statusMsg);

      if (name != null) {
        p.setDisplayName(name);
      }

      // The table is kept only if a describer of that name exists in table "0". For example, a
      // table "work" with no such describer files the friend under "4".
      if (getOwnDescriber(table) != null)
        p.setField("0", table);
      else
        p.setField("0", "4");

      p.setFlags(flags);
    }
    else {
      // Table "2" skips the limit. Otherwise, once the limit is reached, the name is appended to
      // pendingNames as "name," and the method returns before capabilities are stored.
      if ((!canAddFriend()) && (!table.equals("2"))) {
        pendingNames.append(name);
        pendingNames.append(',');
        return;
      }

      if (name == null) name = Person.getPrefix(jid);

      p = new Person(jid, name, table, subscription, status, statusMsg, flags);

      this.friends.addElement(p);
      this.listener.friendAdded(p);
    }
    // Reached for both existing and new friends, but not for refused ones.
    p.subKey = capabilities;
  }

  /**
   * Returns one Person per blocked jid, sorted by display name. Jids not in friends get a
   * placeholder named by Person.getPrefix, which is not added to friends.
   */
  public final Vector getBlockedSorted() {
    Vector v = new Vector();
    Enumeration e = this.blocked.keys();
    while (e.hasMoreElements()) {
      String jid = (String)e.nextElement();
      String p = (String)this.blocked.get(jid);
      Person contact = getFriend(jid);
      if (contact == null) {
        contact = new Person(jid, Person.getPrefix(jid), "2", "2", "0", "", 0);
      }
      v.addElement(contact);
    }
    return sortVector(v);
  }

  public final boolean isBlocked(String jid)
  {
    return this.blocked.get(jid) != null;
  }

  public final void setBlockList(Hashtable table)
  {
    // Keeps the caller's map reference, so later changes through that Hashtable show here too.
    this.blocked = table;
    this.listener.blockListDone();
  }

  /**
   * Each item is a String array with the jid at [0] and a number at [2], and a non-numeric [2]
   * throws NumberFormatException. A null list keeps the current watch list, but the listener is
   * still told the list is done.
   */
  public void showItems(Vector items)
  {
    if (items != null) {
      this.watchList.removeAllElements();
      for (int i = 0; i < items.size(); i++) {
        String[] a = (String[])items.elementAt(i);
        int p = Integer.parseInt(a[2]);
        setWatching(a[0], true, p, p == 3);
      }
    }
    this.listener.watchersListDone();
  }

  public final Vector getWatchers() {
    // sortVector may return a new Vector, so the field is reassigned. References taken before this
    // call no longer track the watch list.
    this.watchList = sortVector(this.watchList);
    return this.watchList;
  }

  /**
   * Adds jid to, or removes it from, the watch list without duplicates. An unknown jid is first
   * created as a friend in table "2", which the friend limit does not block.
   */
  public final void setWatching(String jid, boolean status, int priority, boolean isService)
  {
    Person p = getFriend(jid);
    if (p == null) {
      updateFriend(jid, null, "2", "2", "0", "", 0, "");
      p = getFriend(jid);
    }
    if (status) {
      if (!this.watchList.contains(p))
        this.watchList.addElement(p);
    }
    else
      this.watchList.removeElement(p);
  }

  /**
   * Builds the list in three blocks. First come friends with messages: those with children first,
   * each part sorted by display name. Then private rooms from chats, sorted, and then the other
   * rooms, sorted. Friends with no messages are left out.
   */
  public final Vector getSortedContacts()
  {
    Vector mrc = new Vector();
    Vector contacts = getFriends();
    for (int i = 0; i < contacts.size(); i++) {
      Person p = (Person)contacts.elementAt(i);
      if (p.getMessageCount() > 0)
        mrc.addElement(p);
    }
    mrc = sortVector(mrc);
    Vector mrc2 = new Vector();
    for (int i = 0; i < mrc.size(); i++) {
      Person p = (Person)mrc.elementAt(i);
      if (p.getChildren().size() > 0) {
        mrc2.addElement(p);
        // i-- keeps the loop from skipping the element that moves into slot i after the removal.
        mrc.removeElementAt(i--);
      }
    }
    for (int i = 0; i < mrc.size(); i++)
      mrc2.addElement(mrc.elementAt(i));
    Vector v = mrc2;
    Vector onlineChats = new Vector();
    for (int i = 0; i < this.chats.size(); i++) {
      ChatRoom r = (ChatRoom)this.chats.elementAt(i);
      if (r.isPrivate())
        onlineChats.addElement(r);
    }
    onlineChats = sortVector(onlineChats);
    for (int i = 0; i < onlineChats.size(); i++) {
      v.addElement(onlineChats.elementAt(i));
    }
    onlineChats = new Vector();
    for (int i = 0; i < this.chats.size(); i++) {
      ChatRoom r = (ChatRoom)this.chats.elementAt(i);
      if (!r.isPrivate())
        onlineChats.addElement(r);
    }
    onlineChats = sortVector(onlineChats);
    for (int i = 0; i < onlineChats.size(); i++) {
      v.addElement(onlineChats.elementAt(i));
    }
    return v;
  }

  /**
   * An existing describer keeps its other values and only its display name is replaced. The listener hears
   * only about new describers.
   */
  public Room addDescriber(String table, String jid, String displayName, int flags, int sendQueue)
  {
    Room a = getDescriber(table, jid);
    if (a == null) {
      a = new Room(table, jid, displayName, flags, sendQueue);
      getTable(table).put(jid, a);
      if (this.listener != null)
        this.listener.describerAdded(a);
    } else {
      a.setDisplayName(displayName);
    }
    return a;
  }

  /**
   * Removes every describer in table "0" whose name is not in subs, except the one named "2". With
   * describers a, b and 2 and subs holding only a, only b is removed.
   */
  public void updateList(Vector subs)
  {
    Vector v = getDescribers();
    for (int i = 0; i < v.size(); i++) {
      String id = ((Room)v.elementAt(i)).getLowerName();
      if ((subs.indexOf(id) != -1) || (id.equals("2")))
        continue;
      this.groups.get(id);
      removeDescriber(id);
    }
  }

  public void drawItem(String name, String text, int flags, int sendQueue)
  {
    // Flags of -1 only update the display name of an existing describer and never create one.
    if (flags == -1) {
      Room a = getDescriber("0", name);
      if (a != null) {
        a.setDisplayName(text);
      }
      return;
    }
    // Bit 0x20 of flags marks this describer's name as the default list.
    if ((flags & 0x20) > 0)
      this.defaultList = name;
    addDescriber("0", name, text, flags, sendQueue);
  }

  public void setChecked(String name, boolean isDefault) {
    // Only the first name is kept unless isDefault forces a replacement.
    if ((this.defaultList.length() == 0) || (isDefault))
      this.defaultList = name;
  }

  public String getDefaultList()
  {
    return this.defaultList;
  }

  public void setValueAt(String name, String displayName, int flags)
  {
    // Table "1" entries always get a sendQueue of 0.
    addDescriber("1", name, displayName, flags, 0);
  }

  public void setSecondary(String jid, String displayName, int flags, int sendQueue)
  {
    addDescriber("2", jid, displayName, flags, sendQueue);
  }

  public void setTertiary(String jid, String displayName, int flags, int sendQueue)
  {
    addDescriber("3", jid, displayName, flags, sendQueue);
  }

  public void showStatus(String msg)
  {
    this.self.setPresence(msg);
  }

  public void setOwnPresence(String msg)
  {
    this.self.setPresence(msg);
  }

  public void setOwnStatusText(String msg)
  {
    this.self.setKind(msg);
  }

  public void updateField(String jid, String presence)
  {
    // A null presence leaves the current one in place.
    Person item = getFriend(jid);
    if ((item != null) && (presence != null))
      item.setPresence(presence);
  }

  public void updateLabel(String jid, String status)
  {
    // Unlike updateField, this passes a null status on.
    Person item = getFriend(jid);
    if (item != null)
      item.setKind(status);
  }

  public void setOwnDisplayName(String nick) {
    this.self.setDisplayName(nick);
  }

  public Person getSelf() {
    return this.self;
  }

  /**
   * Scans friends in order and returns the first entry that has the same lowercase name or,
   * failing that, the same Person.getPrefix. A prefix match on an earlier friend wins over an
   * exact match further on. A null id throws NullPointerException.
   */
  public Person getFriend(String id) {
    id = id.toLowerCase();
    for (int i = 0; i < this.friends.size(); i++) {
      Person p = (Person)this.friends.elementAt(i);
      if (p.getLowerName().equals(id)) {
        return p;
      }
      // A getPrefix failure on one entry is ignored and the scan goes on.
      try {
        if (Person.getPrefix(id).equals(Person.getPrefix(p.getLowerName())))
          return p;
      }
      catch (Exception e) {
      }
    }
    return null;
  }

  private Person createFriend(String jid)
  {
    // The new Person is not added to friends.
    return new Person(jid, Person.getPrefix(jid), "2", "2", "0", "", 0);
  }

  public Person getOrCreateFriend(String jid) {
    jid = jid.toLowerCase();
    // An unknown jid yields a detached Person, so getFriend will still not find it afterwards.
    Person f = getFriend(jid);
    if (f == null)
      f = createFriend(jid);
    return f;
  }

  public Room getDescriber(String table, String id)
  {
    return (Room)getTable(table).get(id);
  }

  public Element findItem(Vector items, String id)
  {
    // Matches display names case-insensitively, also trying the trimmed id, so " room " matches
    // "room". The first match wins.
    id = id.toLowerCase();
    for (int i = 0; i < items.size(); i++) {
      Element e = (Element)items.elementAt(i);
      if ((e.getDisplayName().toLowerCase().equals(id)) || (e.getDisplayName().toLowerCase().equals(id.trim())))
        return e;
    }
    return null;
  }

  public String[] getNames(Vector items) {
    // Index i of the result matches element i of items.
    String[] items2 = new String[items.size()];
    for (int i = 0; i < items.size(); i++) {
      items2[i] = ((Element)items.elementAt(i)).getLowerName();
    }
    return items2;
  }

  public String[] getDisplayNames(Vector items) {
    String[] items2 = new String[items.size()];
    for (int i = 0; i < items.size(); i++) {
      items2[i] = ((Element)items.elementAt(i)).getDisplayName();
    }
    return items2;
  }

  public Vector getFriends() {
    return this.friends;
  }

  public Vector getDescribers() {
    return toVector(getTable("0"));
  }

  public void removeFriend(String id) {
    // Only friends and sysMessages change. watchList and groups entries keep the Person, now with
    // field "0" set to "2". The listener hears of the removal even when no friend matched.
    Person p = getFriend(id);
    if (p != null) {
      p.setField("0", "2");
      new Exception("").printStackTrace();
      this.friends.removeElement(p);
    }
    // Backwards, so a removal does not shift the messages not yet visited.
    for (int k = this.sysMessages.size() - 1; k >= 0; k--) {
      ChatMessage m = (ChatMessage)this.sysMessages.elementAt(k);
      if ((m.jid != null) && (m.jid.toLowerCase().equals(id.toLowerCase())))
        this.sysMessages.removeElementAt(k);
    }
    if (this.listener != null)
      this.listener.friendRemoved(id);
  }

  public void removeDescriber(String id) {
    // The listener is told even if no such describer existed.
    getTable("0").remove(id);
    if (this.listener != null)
      this.listener.describerRemoved("0", id);
  }

  public Vector filterItems(Vector items, int statusFlag, int statusFlag2)
  {
    // Keeps elements that have statusFlag and lack statusFlag2.
    Vector selected = new Vector();
    for (int i = 0; i < items.size(); i++) {
      Element e = (Element)items.elementAt(i);
      if ((!e.hasFlag(statusFlag)) || (!e.lacksFlag(statusFlag2)))
        continue;
      selected.addElement(e);
    }
    return selected;
  }

  public Vector filterContacts(Vector contacts, String propField, String propValue, boolean matching)
  {
    // Keeps contacts whose hasValue(propField, propValue) equals matching.
    Vector selected = new Vector();
    for (int i = 0; i < contacts.size(); i++) {
      Person s = (Person)contacts.elementAt(i);
      if (matching != s.hasValue(propField, propValue))
        continue;
      selected.addElement(s);
    }
    return selected;
  }

  public static Vector sortVector(Vector v) {
    // An empty Vector comes back as is. Otherwise sortRange usually returns a new, sorted Vector.
    if (v.size() == 0)
      return v;
    return sortRange(v, 0, v.size() - 1);
  }

  public static void quickSort(String[] a, int[] b, int start, int end)
  {
    // Hoare-style quicksort of a between start and end inclusive. Each swap in a is repeated in b,
    // so b keeps the original index of each string. Equal strings may be reordered.
    int i = start; int j = end;
    // Midpoint pivot. Both inner scans stop at the pivot value, so i and j stay inside the range.
    String pivot = a[((start + end) / 2)];
    do
    {
      while (a[i].compareTo(pivot) < 0)
        i++;
      while (a[j].compareTo(pivot) > 0)
        j--;
      if (i <= j) {
        String t = a[i];
        a[i] = a[j];
        a[j] = t;

        int t2 = b[i];
        b[i] = b[j];
        b[j] = t2;

        i++;
        j--;
      }
    }
    while (i <= j);

    if (start < j) quickSort(a, b, start, j);
    if (i < end) quickSort(a, b, i, end);
  }

  public static Vector sortRange(Vector v, int start, int end)
  {
    try
    {
      // Sorts elements by lowercase display name through an index permutation. With names "b" and
      // "A", a is ["b","a"] and b is [0,1]. After quickSort b is [1,0], so the result holds
      // element 1 then element 0. Any exception, such as from a null display name, returns the
      // original Vector unsorted.
      String[] a = new String[v.size()];
      for (int i = 0; i < a.length; i++) {
        a[i] = new String(((Element)v.elementAt(i)).getDisplayName().toLowerCase());
      }
      int[] b = new int[a.length];
      for (int i = 0; i < b.length; i++) {
        b[i] = i;
      }
      // Positions outside start..end keep their identity index and so their place.
      quickSort(a, b, start, end);

      Vector v3 = new Vector(v.size());
      v3.setSize(v.size());
      for (int i = 0; i < v.size(); i++) {
        v3.setElementAt(v.elementAt(b[i]), i);
      }
      v = null;
      return v3;
    }
    catch (Exception ex)
    {
    }
    return v;
  }

  public Vector filterDescribers(int statusFlag, int statusFlag2)
  {
    return filterItems(getDescribers(), statusFlag, statusFlag2);
  }

  public Room getOwnDescriber(String id)
  {
    return getDescriber("0", id);
  }

  public Room getServerDescriber(String id) {
    return getDescriber("3", id);
  }

  public Vector filterByFlag(Vector contacts, boolean flag)
  {
    // Keeps contacts whose field "3" holds "2" when flag is true, and the rest when it is false.
    return filterContacts(contacts, "3", "2", flag);
  }

  public int sysMsgCount() {
    return this.sysMessages.size();
  }

  public ChatMessage popSysMessage() {
    // Stack.pop throws EmptyStackException when empty, so callers check sysMsgCount first.
    ChatMessage a = (ChatMessage)this.sysMessages.pop();
    if (this.listener != null) {
      this.listener.sysMsgListChanged(false);
    }
    return a;
  }

  public void displayMessage(ChatMessage m) {
    // Read messages go straight to the listener and are not stored. Unread ones are queued and the
    // list change is reported.
    if (m.isRead)
    {
      if (this.listener != null) {
        this.listener.handleSysMsg(m, true);
      }
    } else {
      this.sysMessages.insertElementAt(m, 0);
      if (this.listener != null)
        this.listener.sysMsgListChanged(true);
    }
  }

  public Person friendForMessage(ChatMessage m)
  {
    // An unknown sender is created as a friend in table "2", with the message's nickname as
    // display name.
    Person item = getFriend(m.jid);
    if (item == null) {
      updateFriend(m.jid, m.nickname, "2", "2", "0", "", 0, "");
      item = getFriend(m.jid);
    }
    return item;
  }

  public int getTotalCount() {
    // Sum of getChildCount over all friends and active chats.
    int k = 0;
    Vector friends = getFriends();
    for (int i = 0; i < friends.size(); i++) {
      k += ((Person)friends.elementAt(i)).getChildCount();
    }
    for (int i = 0; i < this.activeChats.size(); i++) {
      k += ((ChatRoom)this.activeChats.elementAt(i)).getChildCount();
    }
    return k;
  }

  public void receiveMessage(ChatMessage message) {
    friendForMessage(message).addMessage(message);
    IdleTimerThread.exitIdleMode();
  }

  public ChatRoom getCurrentChat() {
    return this.currentChat;
  }

  public void showPersonDetails(String name, String Id, boolean online, int priority, int size, int sendQueue, int maxStatus, String description, int status, String nick)
  {
    if ((this.currentChat != null) && (!this.currentChat.getId().equals(Id)));

    // Each call builds a new ChatRoom as currentChat and puts it in chats. It replaces an equal
    // room at the same index, so list order is kept. An empty nick falls back to the user's status
    // text.
    Person se = getSelf();
    // With no nick given, the user's own status text is used.
    if ((nick == null) || (nick.length() == 0)) {
      nick = se.getStatusText();
    }
    this.currentChat = new ChatRoom(Id, name, description, online, priority, size, status, sendQueue, maxStatus, nick, this.listener);
    int i = this.chats.indexOf(this.currentChat);
    if (i == -1)
      this.chats.addElement(this.currentChat);
    else
      this.chats.setElementAt(this.currentChat, i);
  }

  public void setDescriber(String Id, String description)
  {
    ChatRoom cc;
    // Only rooms found by findChat change. They become non-private and take the new description.
    if ((cc = findChat(Id)) != null) {
      cc.setPrivate(false);
      cc.setDescription(description);
    }
  }

  public void switchChat(String Id) {
    // A room in activeChats matched by id or display name becomes current and is opened at once.
    // Otherwise a join is sent. The nick is the status text, or the display name if that text is
    // empty or the room is known as private. Id is passed as both room arguments.
    for (int i = 0; i < this.activeChats.size(); i++) {
      ChatRoom chat = (ChatRoom)this.activeChats.elementAt(i);
      if ((chat.getId().equals(Id)) || (chat.getDisplayName().equals(Id))) {
        this.currentChat = chat;
        this.currentChat.open();
        return;
      }
    }

    Person me = this.self;
    String nick = me.getStatusText();
    Object chatCmp = new ChatRoom(Id, "");
    int k = this.chats.indexOf(chatCmp);
    boolean open = false;
    if (k != -1) {
      ChatRoom b = (ChatRoom)this.chats.elementAt(k);
      open = b.isPrivate();
    }
    if ((nick == null) || (nick.length() == 0) || (open))
    {
      nick = me.getDisplayName();
    }
    WvSessionManager.currentInstance.joinRoom(Id, Id, nick);
  }

  public void openCurrentChat(String Id)
  {
    // Acts on currentChat only, adding it to activeChats once and opening it. With no current chat
    // nothing happens.
    if (this.currentChat != null) {
      if (!this.activeChats.contains(this.currentChat)) {
        this.activeChats.addElement(this.currentChat);
      }
      this.currentChat.open();
    }
  }

  public ChatRoom findChat(String Id)
  {
    // activeChats is searched first. currentChat is returned only when no active room has this id.
    for (int i = 0; i < this.activeChats.size(); i++) {
      ChatRoom chat = (ChatRoom)this.activeChats.elementAt(i);
      if (chat.getId().equals(Id)) return chat;
    }
    if ((this.currentChat != null) && (this.currentChat.getId().equals(Id)))
      return this.currentChat;
    return null;
  }

  public boolean isCurrentChat(String Id) {
    return (this.currentChat != null) && (this.currentChat.getId().equals(Id));
  }

  public void addRoomMember(String Id, String jid, boolean isAdmin)
  {
    ChatRoom r = findChat(Id);
    if (r != null) {
      r.addMember(jid, isAdmin);
      // The listener hears of the new member only while the room is both current and opened.
      if ((r == this.currentChat) && (r.opened))
        this.listener.chatterAdded(jid);
    }
  }

  public void removeRoomMember(String Id, String jid)
  {
    ChatRoom r = findChat(Id);
    if (r != null)
      r.removeMember(jid);
    if (r == this.currentChat)
      this.listener.chatterRemoved(jid);
  }

  public void clearItem(String Id)
  {
    ChatRoom r = findChat(Id);

    if (r != null) {
      // The current chat is closed, which also takes it out of activeChats. Any other room leaves
      // activeChats directly. Both leave chats, and the listener is told in every case.
      if (isCurrentChat(Id))
        r.close();
      else {
        this.activeChats.removeElement(r);
      }
      this.chats.removeElement(r);
    }
    this.listener.onRoomClosedByServer(Id);
  }

  public void addEntry(String Id, String from, boolean isPublic, String title)
  {
    // A null from removes the room from chats. Otherwise the room is added to chats, or its
    // privacy and description are updated, where private means not public.
    if (from == null)
    {
      ChatRoom compare = new ChatRoom(Id, "");
      int k = this.chats.indexOf(compare);
      if (k != -1)
        this.chats.removeElementAt(k);
    } else {
      getFriend(from);
      ChatRoom cr = new ChatRoom(Id, title);
      cr.setPrivate(!isPublic);
      cr.setDescription(title);
      int k = this.chats.indexOf(cr);
      if (k == -1) {
        this.chats.addElement(cr);
      } else {
        ChatRoom cr2 = (ChatRoom)this.chats.elementAt(k);
        cr2.setPrivate(!isPublic);
        cr2.setDescription(title);
      }
      // Only public rooms are remembered. The list holds at most 5 {id, title} pairs,
      // dropping the oldest, and is written to the record store.
      if (isPublic) {
        int i = 0;
        // Stops at an invitation with this id. Reaching the end means the id is new.
        for (; (i < this.invitations.size()) && 
          (!((String[])this.invitations.elementAt(i))[0].equals(Id)); i++);
        if (i >= this.invitations.size()) {
          this.invitations.addElement(new String[] { Id, title });
          // A sixth new id makes the size 6, so index 0, the oldest entry, is dropped.
          if (this.invitations.size() > 5)
            this.invitations.removeElementAt(0);
          saveInvitations();
        }
      }
    }
  }

  public Vector getInvitations() {
    // The record store is read only while the in-memory list is empty.
    if (this.invitations.size() == 0) loadInvitations();
    return this.invitations;
  }

  private void loadInvitations() {
    // Reads records 1 to n, each holding two UTF strings. Opening with create false fails when the
    // store does not exist. Any failure keeps what was read so far, and the store is closed
    // afterwards.
    this.invitations.removeAllElements();
    RecordStore recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore("invitations", false);
      DataInputStream is = null;
      int recId = 0;
      int n = recordStore.getNumRecords();
      for (recId = 1; recId <= n; recId++) {
        is = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recId)));
        this.invitations.addElement(new String[] { is.readUTF(), is.readUTF() });
      }
    } catch (Exception ex) { }
    try { if (recordStore != null) recordStore.closeRecordStore();  } catch (Exception ex) { }
  }

  private void saveInvitations()
  {
    // Record i+1 holds invitation i. Existing records are overwritten and missing ones appended,
    // and records past the list length are left in place. Failures are swallowed and the store is
    // closed afterwards.
    RecordStore recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore("invitations", true);
      int recId = 1;
      for (int i = 0; i < this.invitations.size(); i++) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bas);
        String[] a = (String[])this.invitations.elementAt(i);
        os.writeUTF(a[0]);
        os.writeUTF(a[1]);
        byte[] data = bas.toByteArray();

        if (recId <= recordStore.getNumRecords())
          recordStore.setRecord(recId, data, 0, data.length);
        else {
          recordStore.addRecord(data, 0, data.length);
        }
        recId++;
      }
    } catch (Exception ex) { }
    try { if (recordStore != null) recordStore.closeRecordStore();  } catch (Exception ex) { }
  }

  public void addRow(String Id, String from, String message)
  {
    // Forwarded only when the room is the current chat.
    if ((isCurrentChat(Id)) && 
      (this.listener != null))
      this.listener.invitationDenied(from, message);
  }

  public void updateRow(String Id, String from, String message)
  {
    // Messages for rooms findChat does not know are dropped.
    ChatRoom r = findChat(Id);
    if (r != null)
      r.addIncomingMessage(from, message);
  }

  public void showDialog(String Id, String from, String timeText, String text)
  {
    ChatRoom room = findChat(Id);
    if (room != null)
      room.addRoomMessage(Id, from, timeText, text);
  }

  public Element getNextPending()
  {
    try {
      // Picks the entry from getSortedContacts whose first waiting message is oldest, preferring
      // entries that are not pending. Pending ones are considered only when no other qualifies. A
      // message must be older than the current time to count. A null entry returns null, and so
      // does any exception.
      Vector contacts = getSortedContacts();
      Element next = null;
      if (contacts == null)
        return null;
      long oldestTime = System.currentTimeMillis();
      int index = 0;
      // first pass: oldest message among entries that are not pending
      for (int i = 0; i < contacts.size(); i++) {
        Element e = (Element)contacts.elementAt(i);
        if (e == null) {
          return null;
        }
        int lastindex = 0;
        if ((e instanceof Person)) {
          lastindex = 1;
          if (((Person)e).peekFirstMessage() != null) {
            index = 1;
            // The strict comparison means the earlier entry in sorted order wins when timestamps
            // tie.
            if ((((Person)e).peekFirstMessage().timestamp < oldestTime) && 
              (!e.isPending())) {
              index = 1;
              oldestTime = ((Person)e).peekFirstMessage().timestamp;
              next = e;
              lastindex = 1;
            }
          }
        }
        if ((e instanceof ChatRoom)) {
          lastindex = 2;
          if (((ChatRoom)e).peekMessage() != null) {
            index = 2;
            if ((((ChatRoom)e).peekMessage().timestamp < oldestTime) && 
              (!e.isPending())) {
              index = 2;
              oldestTime = ((ChatRoom)e).peekMessage().timestamp;
              next = e;
              lastindex = 2;
            }
          }
        }
      }

      // second pass: oldest message among all entries
      if (next == null) {
        long oldestTimeAll = System.currentTimeMillis();
        for (int i = 0; i < contacts.size(); i++) {
          Element e = (Element)contacts.elementAt(i);
          if (e == null) {
            return null;
          }
          if ((e instanceof Person)) {
            if (((Person)e).peekFirstMessage() != null) {
              index = 1;
              // Pending state is ignored in this pass, so a pending entry can be returned.
              if (((Person)e).peekFirstMessage().timestamp < oldestTimeAll) {
                index = 1;
                oldestTimeAll = ((Person)e).peekFirstMessage().timestamp;
                next = e;
              }
            }
          }
          if ((e instanceof ChatRoom)) {
            if (((ChatRoom)e).peekMessage() != null) {
              index = 2;
              if (((ChatRoom)e).peekMessage().timestamp < oldestTimeAll) {
                index = 2;
                oldestTimeAll = ((ChatRoom)e).peekMessage().timestamp;
                next = e;
              }
            }
          }
        }
      }

      if (next == null)
        return null;
      return next;
    } catch (Exception e) {
    }
    return null;
  }
}
