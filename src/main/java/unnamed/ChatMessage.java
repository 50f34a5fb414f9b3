/*
 * Carries one chat or system message as public fields, filled by a constructor or by readFrom from
 * a stream that writeTo produced in the same field order. The static helpers build and render
 * timestamps: currentTimestamp makes a two-part stamp, and formatTime turns such a stamp into a
 * zero-padded day/month clock string using one lazily created shared Calendar. getSourceNames and
 * getTargetNames read the first and second child values of the attached nodes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class ChatMessage {
    public String sender;
    public int kind;
    public String jid;
    public String nickname;
    public String text;
    public String timeText;
    public String body;
    public boolean isRead;
    public boolean sent;
    public boolean needsAlert;
    public long timestamp;
    public Object payload = null;
    public boolean isPrivate = false;
    public Vector entries = null;
    public String statusText = null;

    public ChatMessage() {
    }

    /**
     * Sets only these five fields; kind, jid, the text fields, the flags and the timestamp keep
     * their defaults.
     */
    public ChatMessage(String sender, boolean isPrivate, String body, Vector nodes,
                       String status) {
        this.sender = sender;
        this.isPrivate = isPrivate;
        this.body = body;
        this.entries = nodes;
        this.statusText = status;
    }

    /**
     * Seconds since the epoch, shifted by the zone's raw offset (daylight saving is ignored) and
     * written twice around a dash; for example, now = 1000 s gives "1000-1000".
     */
    public static final String currentTimestamp() {
        long now = (System.currentTimeMillis() + Calendar.getInstance().getTimeZone()
                .getRawOffset()) / 1000L;
        return new StringBuffer().append("").append(now).append("-").append(now).toString();
    }

    /**
     * The result is local now minus (left − right) seconds of the stamp, so the stamps from
     * currentTimestamp give now; "1000-900" gives 100 s earlier. A null stamp or one with no dash
     * gives now, and non-numeric parts throw NumberFormatException.
     */
    public static final String formatTime(String stamp) {
        long timeMillis = System.currentTimeMillis() + Calendar.getInstance().getTimeZone()
                .getRawOffset();
        if (stamp != null) {
            int dash = stamp.indexOf('-');
            timeMillis = (dash > -1) ? (timeMillis - (Long.parseLong(stamp.substring(0,
                    dash)) * 1000L - Long.parseLong(stamp.substring(dash + 1)) * 1000L))
                    : timeMillis;
        }
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTime(new Date(timeMillis));
        // MONTH is zero-based, hence +1.
        int hr = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        // The flag chooses "dd/MM/yyyy HH:mm" or "dd/MM HH:mm", and each field below 10 gets a
        // leading zero, so minute 7 becomes "07".
        return WvSessionManager.useYearInDate
                ? new StringBuffer().append(day < 10 ? "0" : "").append(day).append("/")
                .append(month < 10 ? "0" : "").append(month).append("/")
                .append(calendar.get(Calendar.YEAR)).append(" ").append(hr < 10 ? "0" : "").append(hr)
                .append(":").append(min < 10 ? "0" : "").append(min).toString()
                : new StringBuffer().append(day < 10 ? "0" : "").append(day).append("/")
                .append(month < 10 ? "0" : "").append(month).append(" ")
                .append(hr < 10 ? "0" : "").append(hr).append(":")
                .append(min < 10 ? "0" : "").append(min).toString();
    }

    /**
     * True only while unsent, with sender non-null and not "-1" and jid non-null and not "/2".
     */
    public boolean isValid() {
        return (!this.isSent() && this.sender != null && (!this.sender.equals("-1")
                && this.jid != null && (!this.jid.equals("/2"))));
    }

    /**
     * Once sent is set, isValid() fails, so the acknowledgement is sent at most once per message.
     */
    public void markSent() {
        if (this.isValid()) {
            this.sent = true;
            WvSessionManager.currentInstance.acceptRequests(new String[]{this.sender});
        }
    }

    public boolean isSent() {
        return this.sent;
    }

    /**
     * A null string is stored as the literal "null", so readString maps it back to null; a real
     * text "null" also reads back as null. writeUTF rejects strings longer than 65535 encoded
     * bytes.
     */
    private void writeString(DataOutputStream output, String str) throws IOException {
        output.writeUTF(str == null ? "null" : str);
    }

    private String readString(DataInputStream input) throws IOException {
        String str = input.readUTF();
        return str.equals("null") ? null : str;
    }

    /**
     * payload, isPrivate, entries and statusText are not written, so a message read back keeps
     * whatever values its instance already had for them.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        this.writeString(out, this.sender);
        out.writeInt(this.kind);
        this.writeString(out, this.jid);
        this.writeString(out, this.nickname);
        this.writeString(out, this.text);
        this.writeString(out, this.timeText);
        this.writeString(out, this.body);
        out.writeBoolean(this.isRead);
        out.writeBoolean(this.sent);
        out.writeBoolean(this.needsAlert);
        out.writeLong(this.timestamp);
    }

    /**
     * The read order must match writeTo exactly; a truncated stream throws EOFException part way,
     * leaving the earlier fields already overwritten.
     */
    public void readFrom(DataInputStream in) throws IOException {
        this.sender = readString(in);
        this.kind = in.readInt();
        this.jid = readString(in);
        this.nickname = readString(in);
        this.text = readString(in);
        this.timeText = readString(in);
        this.body = readString(in);
        this.isRead = in.readBoolean();
        this.sent = in.readBoolean();
        this.needsAlert = in.readBoolean();
        this.timestamp = in.readLong();
    }

    /**
     * Each entry must be a ValueNode with at least two children; the second child's value is
     * taken. Null entries gives an empty array.
     */
    public String[] getTargetNames() {
        String[] values = new String[0];
        if (this.entries != null) {
            values = new String[this.entries.size()];
            for (int i = 0; i < this.entries.size(); ++i) {
                ValueNode node = (ValueNode) this.entries.elementAt(i);
                ValueNode propChild = (ValueNode) node.getChildren().elementAt(1);
                values[i] = propChild.getValue();
            }
        }
        return values;
    }

    /**
     * Same walk as getTargetNames, but takes each entry's first child value.
     */
    public String[] getSourceNames() {
        String[] values = new String[0];
        if (this.entries != null) {
            values = new String[this.entries.size()];
            for (int i = 0; i < this.entries.size(); ++i) {
                ValueNode node = (ValueNode) this.entries.elementAt(i);
                ValueNode valueChild = (ValueNode) node.getChildren().elementAt(0);
                values[i] = valueChild.getValue();
            }
        }
        return values;
    }

    /**
     * Splits at the first occurrence of only the delimiter's first character and returns {after,
     * before}; ("a@b", "@") gives {"b", "a"}, no match gives {null, input}, and null input gives
     * null. An empty delimiter throws.
     */
    public static final String[] splitFirst(String input, String delimiter) {
        if (input != null) {
            int index = input.indexOf(delimiter.charAt(0));
            if (index == -1) {
                return new String[]{null, input};
            } else {
                String left = input.substring(0, index);
                String right = input.substring(index + 1);
                return new String[]{right, left};
            }
        } else {
            return null;
        }
    }

    /**
     * Created on the first formatTime call and reused by every later call.
     */
    private static Calendar calendar = null;
}
