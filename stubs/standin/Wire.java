/*
 * Part of the stand-in for the instant-messaging server the client talks to, which can't be had
 * here: one line of the compact wire format (WV12 + code + TID + KEY=value parameters), parsed and
 * written. Values are atoms and quoted strings (String) or tuples (List).
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Wire {
    private static final String ATOM_STOP = " \t,()\"=\n\r";

    final String code, tid;
    final List<String> keys = new ArrayList<>();
    final List<Object> vals = new ArrayList<>();
    private final String src;
    private int pos;

    /** Parses one request line; throws IllegalArgumentException when it breaks the grammar. */
    static Wire parse(String line) {
        return new Wire(line);
    }

    private Wire(String s) {
        src = s;
        if (!s.startsWith("WV12") || s.length() < 7 || !upper(s.charAt(4)) || !upper(s.charAt(5))) throw bad();
        code = s.substring(4, 6);
        for (pos = 6; pos < s.length() && Character.isDigit(s.charAt(pos)); pos++) ;
        if (pos == 6) throw bad();
        tid = s.substring(6, pos);
        while (true) {
            int blank = pos;
            skipBlanks();
            if (pos == s.length()) return;
            int k = pos;
            while (pos < s.length() && upper(s.charAt(pos))) pos++;
            if (blank == k || k == pos || next() != '=') throw bad();
            keys.add(s.substring(k, pos - 1));
            vals.add(value());
        }
    }

    private Object value() {
        char c = peek();
        if (c == '(') {
            pos++;
            List<Object> l = new ArrayList<>();
            skipBlanks();
            if (peek() == ')') {
                pos++;
                return l;
            }
            while (true) {
                skipBlanks();
                l.add(value());
                skipBlanks();
                char d = next();
                if (d == ')') return l;
                if (d != ',') throw bad();
            }
        }
        if (c == '"') {
            pos++;
            StringBuilder b = new StringBuilder();
            for (char d; (d = next()) != '"'; ) {
                if (d == '\\') {
                    d = next();
                    d = d == 'n' ? '\n' : d == 'r' ? '\r' : d;
                }
                b.append(d);
            }
            return b.toString();
        }
        int start = pos;
        while (pos < src.length() && ATOM_STOP.indexOf(src.charAt(pos)) < 0) pos++;
        if (start == pos) throw bad();
        return src.substring(start, pos);
    }

    private void skipBlanks() {
        while (pos < src.length() && (src.charAt(pos) == ' ' || src.charAt(pos) == '\t')) pos++;
    }

    private char peek() {
        return pos < src.length() ? src.charAt(pos) : 0;
    }

    private char next() {
        if (pos >= src.length()) throw bad();
        return src.charAt(pos++);
    }

    private static boolean upper(char c) {
        return c >= 'A' && c <= 'Z';
    }

    private static IllegalArgumentException bad() {
        return new IllegalArgumentException("Bad request");
    }

    /** The last value given for the key (a key may repeat), or null. */
    Object get(String key) {
        int i = keys.lastIndexOf(key);
        return i < 0 ? null : vals.get(i);
    }

    String str(String key) {
        return str(get(key));
    }

    boolean isTrue(String key) {
        return "T".equals(str(key));
    }

    /** A leaf as it is; a tuple by its first item; () and null give null. */
    static String str(Object v) {
        if (v instanceof List) return ((List<?>) v).isEmpty() ? null : str(((List<?>) v).get(0));
        return (String) v;
    }

    /** The items of a tuple, or a single non-empty leaf, as strings. */
    static List<String> strs(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof List) {
            for (Object o : (List<?>) v) if (str(o) != null) out.add(str(o));
        } else if (v != null && !((String) v).isEmpty()) out.add((String) v);
        return out;
    }

    /** ((k1,v1),(k2,v2)) as a map k → v (a missing v is ""). */
    static Map<String, Object> map(Object v) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (v instanceof List)
            for (Object o : (List<?>) v)
                if (o instanceof List && !((List<?>) o).isEmpty() && str(o) != null)
                    m.put(str(o), ((List<?>) o).size() > 1 ? ((List<?>) o).get(1) : "");
        return m;
    }

    /** A String as an atom when it is non-empty and atom-safe, otherwise quoted; a List as a tuple. */
    static String enc(Object v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof List) {
            for (Object o : (List<?>) v) b.append(b.length() == 0 ? "(" : ",").append(enc(o));
            return b.length() == 0 ? "()" : b.append(')').toString();
        }
        String s = String.valueOf(v);
        boolean atom = !s.isEmpty();
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) <= ' ' || ATOM_STOP.indexOf(s.charAt(i)) >= 0 || s.charAt(i) == '\\') atom = false;
        if (atom) return s;
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            b.append(c == '"' ? "\\\"" : c == '\\' ? "\\\\" : c == '\n' ? "\\n" : c == '\r' ? "\\r" : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    /** WV12 + code + tid, then " K=v" for each key/value pair whose value is not null. */
    static String line(String code, String tid, Object... kv) {
        StringBuilder b = new StringBuilder("WV12").append(code).append(tid);
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] != null) b.append(' ').append(kv[i]).append('=').append(enc(kv[i + 1]));
        return b.toString();
    }
}
