/*
 * Speaks a compact line protocol over HTTP. Each call builds a line from "WV12", a two-letter
 * code, a rising transaction number, the session key once it is known, and encoded parameters,
 * then wraps it in an HttpRequest and appends it to a queue that one worker thread drains in
 * order. Replies return through handleResponse, which hands compact replies to dispatch. dispatch
 * separates the reply to the request (same head) from pushed lines (numbered 0) and calls the
 * matching WvSessionManager callbacks. The queue object is also the lock and wait point for the
 * handler and the hold, stop and disconnect flags. Login must succeed first so that later lines
 * carry SK.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The protocol engine: encodes each request as one compact line "WV12" + code + TID + params,
 * sends the requests one by one from a single FIFO queue on its worker, and turns each reply and
 * each pushed line into a call on the session manager.
 */
public class ProtocolClient {
	/**
	 * Part of the "WV12" prefix that line writes and that dispatch and pollNow match; head()
	 * assumes the prefix is four characters long.
	 */
	public static final String separator = "12";

	/** When above 0, sent as PS with the capabilities. */
	public static int parserSizeInKb = 0;

	/**
	 * Null until create or setHandler sets it. While it is null, next() does not wait, so an empty
	 * queue ends the worker, and send queues nothing.
	 */
	private WvSessionManager h;

	private final Vector queue = new Vector();

	private String address;

	/**
	 * tid numbers each line and lets dispatch match the reply head. keepAlive keeps the last KT
	 * for reconnect. httpError and httpException hold handleError's values for the current
	 * request. failures counts requestFailed calls in a row.
	 */
	private int tid = 1, keepAlive, httpError, failures;

	private Exception httpException;

	private boolean ready, disconnected, closed, held, connecting, stop;

	/**
	 * The loop body clears the last error before r.run(), because the for-update runs after the
	 * body, so the values seen while a request runs belong to that request alone.
	 */
	private final ManagedThread worker = new ManagedThread() {
		public void execute() {
			for (HttpRequest r; (r = next()) != null; r.run()) {
				httpError = 0;
				httpException = null;
			}
		}

		// Sets stop and wakes a worker blocked in next(), which then returns null.
		public void requestStop() {
			synchronized (queue) {
				stop = true;
				queue.notify();
			}
		}
	};

	public static ProtocolClient create(WvSessionManager h, int unused, int unused2, String loginUrl, String billingUrl) {
		ProtocolClient c = new ProtocolClient();
		c.h = h;
		// h is set before the worker starts, so its first next() waits for work instead of finding
		// no handler and ending.
		c.worker.start();
		return c;
	}

	public static byte[] encode(String s) {
		try {
			// A null string encodes as no bytes, as does a failed UTF-8 conversion.
			return (s == null ? "" : s).getBytes("UTF-8");
		} catch (Exception e) {
			return new byte[0];
		}
	}

	public static String decode(byte[] b) {
		try {
			return new String(b, "UTF-8");
		} catch (Exception e) {
			// Falls back to the platform default charset if UTF-8 is unavailable.
			return new String(b);
		}
	}

	// ---- transport and session state

	public void requestFinished() {
		// nothing in flight to clear: pollNow checks only the queued requests
	}

	public void handleError(int httpCode, Exception e) {
		httpError = httpCode;
		httpException = e;
	}

	/**
	 * Counts only while active and fires only when the count reaches exactly 3. Failures 4, 5 and
	 * on stay silent until a reply with any status but 503 resets the count in dispatch.
	 */
	public void requestFailed() {
		// a third synthetic failure in a row offers the relogin
		if (isActive() && ++failures == 3) h.onDisconnect(false, "503", "");
	}

	public void handleResponse(String request, String response, Object ctx) {
		WvSessionManager h = this.h;
		if (h == null || closed) return;
		if (request.startsWith("http://")) h.onHelp(((Integer) ctx).intValue(), response);
		else if (request.indexOf("WV-CSP-Message") == -1) {
			if (dispatch(h, request, response, ctx)) return;
		} else if (response.startsWith("<")) h.onRawResponse(response, (String) ctx);
		else h.onConnectionError(httpError != 0 ? httpError : 503, httpException);
		// user activity resets the poll back-off
		h.pollNow();
	}

	public String getAgent() {
		return h != null ? h.getUserAgent() : WvSessionManager.userAgent;
	}

	public String getVersion() {
		return h != null ? h.getClientVersion() : WvSessionManager.clientVersion;
	}

	public String getAddress() {
		return address;
	}

	public void setHandler(WvSessionManager handler) {
		// Wakes next() so a worker waiting under the old handler checks again.
		synchronized (queue) {
			h = handler;
			queue.notify();
		}
	}

	public void setReady(boolean b) {
		ready = b;
	}

	/**
	 * Gates pollNow and the failure count; send itself checks only the handler, disconnected and
	 * closed.
	 */
	public boolean isActive() {
		return ready && !disconnected && !closed;
	}

	public void setSessionActive(boolean b) {
	}

	public void setOnline(boolean b) {
	}

	public void setConnecting(boolean b) {
		connecting = b;
	}

	public boolean checkConnection() {
		return connecting;
	}

	public void setTimeout(int seconds) {
		// Example: setTimeout(30) with tid 5 and key k queues "WV12KA5 SK=k KT=30"; the value is
		// kept for reconnect.
		send("KA", " KT=" + (keepAlive = seconds), null);
	}

	public void pollNow() {
		synchronized (queue) {
			// Only queued requests are scanned, so at most one PR waits at a time, while a PR
			// already in flight does not block another.
			for (int i = 0; i < queue.size(); i++)
				if (((HttpRequest) queue.elementAt(i)).request.startsWith("WV" + separator + "PR")) return;
			if (isActive()) send("PR", "", null);
		}
	}

	public void pause() {
		// While held, next() waits even with requests queued; flush lifts the hold and wakes it.
		held = true;
	}

	public void flush() {
		synchronized (queue) {
			held = false;
			queue.notify();
		}
	}

	public void reconnect() {
		flush();
		// After lifting the hold, queues KA again with the last stored timeout.
		setTimeout(keepAlive);
	}

	public void abort() {
		// Vector's methods lock the vector itself, which is the same monitor the other queue code
		// uses.
		queue.removeAllElements();
	}

	public void close() {
		// closed makes send drop and handleResponse ignore everything from here on, and
		// requestStop ends the worker.
		closed = true;
		ready = false;
		abort();
		worker.requestStop();
	}

	public void disconnect(boolean keepSession, boolean wait) {
		HttpRequest logout;
		synchronized (queue) {
			// Pending requests are dropped and disconnected is set, so send rejects new ones. LO
			// is therefore built directly instead of queued, under the lock because line()
			// advances tid. Without a session key there is nothing to log out.
			queue.removeAllElements();
			disconnected = true;
			ready = false;
			if (keepSession || address == null) return;
			logout = request(line("LO", ""), null);
		}
		// With wait, the logout runs on the calling thread; otherwise it runs on a thread of its
		// own, outside the worker.
		if (wait) logout.fetchBody();
		else new Thread(logout).start();
	}

	// ---- requests

	public void login(String user, String version, String password, String sessionId) {
		// p() omits null values, so a null password sends no PW; SK is added only for a non-empty
		// session id.
		send("LR", p("UI", user) + p("PW", password) + p("VR", version)
				+ (sessionId != null && sessionId.length() > 0 ? p("SK", sessionId) : ""), null);
	}

	public void requestServices(String[] services, boolean b, boolean b2) {
		send("SV", p("SV", services), null);
	}

	public void sendCapabilities(Hashtable caps, boolean isPoll, boolean b) {
		// isPoll travels as ctx and comes back to startSession when the CP reply arrives.
		send("CP", all(caps) + (parserSizeInKb > 0 ? " PS=" + parserSizeInKb : ""), new Boolean(isPoll));
	}

	public void updatePresence(Hashtable attributes, boolean b) {
		send("UP", all(attributes), null);
	}

	public void joinGroup(String group, String nickTuple, Hashtable props, boolean b, boolean b2) {
		// nickTuple goes in unencoded, so it must already be in wire form.
		send("JG", p("GI", group) + " SN=" + nickTuple + all(props), null);
	}

	public void requestAttributes(String[] users, String[] lists, String[] attributes, boolean b) {
		send("GP", p("US", users) + p("CL", lists) + p("AT", attributes), null);
	}

	public void requestAttributes(String[] users, String[] lists, String[] attributes, boolean b, boolean b2) {
		send("SP", p("US", users) + p("CL", lists) + p("AT", attributes), null);
	}

	public void subscribe(String user, String[] attributes, boolean accept, boolean b) {
		send("PA", p("US", user) + p("AT", attributes) + p("AC", accept ? "T" : "F"), null);
	}

	public void requestFields(String[] users, String[] lists, boolean b) {
		send("GL", "", null);
	}

	public void requestFields(String[] users, String[] lists, String[] attributes, boolean defaultList) {
		send("AL", p("US", users) + p("CL", lists) + p("AT", attributes) + p("DF", defaultList ? "T" : "F"), null);
	}

	public void requestLists(String[] users, String[] lists, boolean defaultList) {
		send("AX", p("US", users) + p("CL", lists) + p("DF", defaultList ? "T" : "F"), null);
	}

	public void requestListMembers(String listId, boolean b) {
		send("LM", p("CL", listId), null);
	}

	public void addToList(String list, Hashtable nickById, boolean b) {
		send("LM", p("CL", list) + p("AN", nickById), null);
	}

	public void removeFromList(String list, Hashtable nickById, boolean b) {
		// Only the ids are sent, as an Enumeration encoded into a tuple.
		send("LM", p("CL", list) + p("RN", nickById.keys()), null);
	}

	public void setFields(String list, Hashtable props) {
		send("LM", p("CL", list) + all(props), null);
	}

	public void createGroup(String listId, String name, Hashtable nickById, boolean isDefault) {
		send("LC", p("CL", listId) + p("DN", name) + p("NL", nickById) + p("DF", isDefault ? "T" : "F"), null);
	}

	public void deleteList(String listId) {
		send("LD", p("CL", listId), null);
	}

	public void blockUser(String user, boolean b) {
		// A one-element array encodes as the tuple (user).
		send("BE", p("BB", new String[] { user }), null);
	}

	public void unblockUser(String user, boolean b) {
		send("BE", p("UB", new String[] { user }), null);
	}

	public void requestBlockList(boolean b, int i) {
		send("GB", "", null);
	}

	public void requestWatchers(int i, int i2, boolean b) {
		send("GW", "", null);
	}

	public void search(int limit, Hashtable criteria, boolean b, String ctx) {
		send("SR", " LI=" + limit + p("SC", criteria), ctx);
	}

	public void continueSearch(String searchId, int index) {
		send("SR", p("SD", searchId) + " IX=" + index, null);
	}

	public void sendMessage(String sender, boolean senderIsRoom, String text, String[] users, String[] groups,
			String[] nicks, String contentType) {
		send("SM", p("SN", sender) + (senderIsRoom ? " SG=T" : "") + p("RU", users) + p("RG", groups)
				+ p("RS", nicks) + p("TX", text), null);
	}

	public void sendGroupMessage(Hashtable nickBySelf, boolean b, String text, String[] users, String[] groups,
			String[] nicks, Hashtable roomBySelf) {
		// SS takes the first value of nickBySelf, so an empty table throws NoSuchElementException;
		// RG lists every value of roomBySelf.
		send("SM", p("SS", nickBySelf.elements().nextElement()) + p("RG", roomBySelf.elements()) + p("TX", text), null);
	}

	public void acceptRequest(String messageId) {
		send("MD", p("MI", messageId), null);
	}

	public void createRoom(String groupId, Hashtable props, boolean b, boolean b2) {
		send("CG", p("GI", groupId) + p("GP", props), null);
	}

	public void requestGroupProps(String groupId, Object ctx) {
		send("GG", p("GI", groupId), ctx);
	}

	public void leaveGroup(String group) {
		send("LG", p("GI", group), null);
	}

	public void inviteUsers(String group, String[] users, boolean b) {
		send("AM", p("GI", group) + p("RU", users), null);
	}

	public void sendInvite(String inviteId, String type, String group, String[] unused, String[] users, String note) {
		send("IV", p("ID", inviteId) + p("IT", type) + p("GI", group) + p("RU", users) + p("TX", note), null);
	}

	public void respondInvite(String inviteId, boolean accept, String reason, String inviter, String user,
			String inviter2, String ownNick) {
		send("IR", p("ID", inviteId) + p("AC", accept ? "T" : "F") + p("TX", reason) + p("US", inviter)
				+ p("SN", ownNick), null);
	}

	public void sendTimed(Hashtable data, final long timeoutMs) {
		// The same array is the request ctx and the once-only flag. The SU reply and the timeout
		// thread both call answer, and only the first one reports. If the request was dropped,
		// only the timeout reports, with false.
		final boolean[] done = new boolean[1];
		send("SU", p("SU", data), done);
		new Thread() {
			public void run() {
				ManagedThread.sleep(timeoutMs);
				answer(done, false);
			}
		}.start();
	}

	public void sendRaw(String xml, String user) {
		// A null code sends the body as it is, with no tid or SK.
		send(null, xml, user);
	}

	public void sendRequest(Object ctx, String url) {
		send(null, url, ctx);
	}

	public void sendPlain(String data) {
		send(null, data, null);
	}

	// ---- queue

	/** Queues a compact request, or with a null code the body as it is (XML, or a URL to GET). */
	private void send(String code, String body, Object ctx) {
		synchronized (queue) {
			// Requests made with no handler, or after disconnect or close, are dropped silently.
			if (h == null || disconnected || closed) return;
			queue.addElement(request(code == null ? body : line(code, body), ctx));
			queue.notify();
		}
	}

	private String line(String code, String params) {
		// Example: tid 7 and address k make "WV12GG7 SK=k" before the parameters; every line, LO
		// included, uses up a tid.
		return "WV" + separator + code + tid++ + (address == null ? "" : " SK=" + enc(address)) + params;
	}

	private HttpRequest request(String body, Object ctx) {
		// The handler supplies the URL and agent, and picks the content type from the body.
		return HttpRequest.create(this, h.buildServerUrl(), h.getUserAgent(), h.contentTypeFor(body), body, ctx);
	}

	/** The next request to run, or null when the worker is to end. */
	private HttpRequest next() {
		synchronized (queue) {
			// Waits while work is held or absent; an InterruptedException only repeats the check.
			// With h null it falls through and returns null if the queue is empty.
			while (!stop && h != null && (held || queue.isEmpty()))
				try {
					queue.wait();
				} catch (InterruptedException e) {
				}
			if (stop || queue.isEmpty()) return null;
			HttpRequest r = (HttpRequest) queue.elementAt(0);
			queue.removeElementAt(0);
			return r;
		}
	}

	private void answer(boolean[] done, boolean ok) {
		// The flag is tested and set under the array's lock so a reply and the timeout cannot both
		// report; the callback runs outside that lock.
		synchronized (done) {
			if (done[0]) return;
			done[0] = true;
		}
		if (h != null) h.onSystemMessageResponse(ok);
	}

	// ---- replies and pushes

	/** Handles a compact reply; returns true for a background request (PR KA MD LO SV). */
	private boolean dispatch(WvSessionManager h, String request, String response, Object ctx) {
		// For the request "WV12GP4 US=(a)", head is "GP4" and code is "GP".
		String head = head(request), code = head.substring(0, 2);
		Hashtable q = params(request);
		Vector replies = new Vector();
		int pushes = 0, i;
		for (int j, at = 0; at < response.length(); at = j + 1) {
			if ((j = response.indexOf('\n', at)) == -1) j = response.length();
			String line = response.substring(at, j), hd;
			if (!line.startsWith("WV" + separator)) continue;
			// Lines with the same head, or a head starting with ST, count as replies. Heads
			// numbered 0, such as "PN0", are pushes handled at once, and any other line is
			// ignored. Example: a reply of the lines WV12GP4 US=a and WV12PN0 US=b gives one reply
			// and one push.
			if ((hd = head(line)).equals(head) || hd.startsWith("ST")) replies.addElement(params(line));
			else if (hd.substring(2).equals("0")) {
				push(h, hd.substring(0, 2), params(line));
				pushes++;
			}
		}
		Hashtable r = replies.isEmpty() ? new Hashtable() : (Hashtable) replies.elementAt(0), m;
		// A response with no reply line at all counts as status 503.
		String[] st = replies.isEmpty() ? new String[] { "503", "" } : status(r), a;
		boolean ok = st[0].equals("200"), background = "PR KA MD LO SV".indexOf(code) != -1;
		// Any status but 503 ends the run counted by requestFailed.
		if (!st[0].equals("503")) failures = 0;
		// SU reports its outcome through answer, whatever the status.
		if (code.equals("SU")) answer((boolean[]) ctx, ok);
		else if (!ok) {
			if (code.equals("LR")) h.onLoginFailed(st[0], st[1]);
			else if (background) {
				// Of background failures, only 600, 601 or 604 on PR or KA disconnect, keeping the
				// session; the rest are dropped.
				if (" 600 601 604 ".indexOf(" " + st[0] + " ") != -1 && (code.equals("PR") || code.equals("KA")))
					h.onDisconnect(true, st[0], st[1]);
			} else if (st[0].equals("503") && httpError != 0) h.onConnectionError(httpError, httpException);
			else if (code.equals("SM")) h.onCodeResponse(st[0], st[1]);
			else h.onServerError(code, st[0], st[1]);
		} else {
			if (code.equals("LR")) {
				// The session key set here is added as SK to every later line.
				address = str(r, "SK");
				h.setPollInterval(str(r, "PT"));
				h.onLoginSuccess();
			} else if (code.equals("CP")) {
				// Only keys whose node holds a plain value are copied.
				m = new Hashtable();
				for (Enumeration e = r.keys(); e.hasMoreElements();) {
					String k = (String) e.nextElement();
					if (str(r, k) != null) m.put(k, str(r, k));
				}
				h.startSession(m, ((Boolean) ctx).booleanValue());
			} else if (code.equals("GP")) {
				for (i = 0; i < replies.size(); i++) {
					Hashtable l = (Hashtable) replies.elementAt(i);
					if (l.get("US") != null) h.onPresence(str(l, "US"), map(l, "PR"));
				}
				// A first reply without US still calls onPresence, with nulls.
				if (r.get("US") == null) h.onPresence(null, null);
			} else if (code.equals("GL")) {
				a = vals(r, "CL");
				Vector lists = new Vector();
				for (i = 0; i < a.length; i++)
					lists.addElement(a[i]);
				h.onFriendListUpdate(lists);
				m = map(r, "LN");
				for (i = 0; i < a.length; i++)
					h.onContactAction(a[i], (String) m.get(a[i]), a[i].equals(str(r, "DF")), false);
			} else if (code.equals("LM")) {
				m = new Hashtable();
				if (str(r, "DN") != null) m.put("DN", str(r, "DN"));
				h.onContactUpdate(str(r, "CL"), map(r, "NL"), m);
			} else if (code.equals("LC")) {
				// LC and LD take their ids from the request's own parameters, not from the reply.
				h.onContactAction(str(q, "CL"), str(q, "DN"), false, false);
			} else if (code.equals("LD")) {
				h.onRemoveResult(str(q, "CL"));
			} else if (code.equals("GB")) {
				m = map(r, "BL");
				a = new String[m.size()];
				String[] names = new String[m.size()];
				i = 0;
				// a[i] is assigned inside the get call, so ids and names share index i.
				for (Enumeration e = m.keys(); e.hasMoreElements(); i++)
					names[i] = (String) m.get(a[i] = (String) e.nextElement());
				h.onUserListUpdate(true, a, names, m, false, null, null, null);
			} else if (code.equals("GW")) {
				h.onWatcherList(map(r, "WL"));
			} else if (code.equals("SR")) {
				h.onSearchResponse(str(r, "SD"), n(r, "CO").getInt(), yes(r, "CM"), n(r, "IX").getInt(), vals(r, "RS"),
						(String) ctx);
			} else if (code.equals("SM")) {
				h.onCodeResponse("200", st[1]);
			} else if (code.equals("CG")) {
				h.startChat(str(q, "GI"));
			} else if (code.equals("GG")) {
				h.onRoomUpdate(str(r, "GI"), map(r, "GP"), map(r, "OP"), ctx);
			} else if (code.equals("JG")) {
				h.onGroupJoined(str(r, "GI"), map(r, "JU"), r.get("WN") == null ? "" : str(r, "WN"));
			} else if (code.equals("LG")) {
				h.onGroupLeft(str(q, "GI"));
			} else if ("UP SP PA BE AL AM IV IR".indexOf(code) != -1) {
				// These codes report success only when no DA came with it; a DA goes to
				// onSchemeReceived below instead.
				if (r.get("DA") == null) h.onServerStatus(code, "200", st[1]);
			}
			if (r.get("DA") != null) h.onSchemeReceived(vals(r, "DA"));
		}
		// drain: the server hands out a few pushes per poll; a pass acts on what they flagged (presence alerts)
		if (pushes > 0) {
			// Each batch of pushes queues another PR, if none is queued and the client is active,
			// so pushes are drained over repeated polls.
			if (h.isFriendListReady()) h.pauseSession();
			pollNow();
		}
		// A true result makes handleResponse return before its pollNow.
		return background;
	}

	private void push(WvSessionManager h, String code, Hashtable p) {
		String gi = str(p, "GI"), us = str(p, "US"), tx = str(p, "TX");
		if (code.equals("NM")) {
			// Without GI, the message is a direct one.
			if (gi == null) h.onMessage("SE", str(p, "SN"), str(p, "DT"), str(p, "MI"), tx);
			else {
				// a whisper carries RS, the own nick; its echo to the sender is the outgoing form @target(sender)
				Hashtable t = new Hashtable();
				// True when SN followed by '#' is a prefix of "wv:" plus the session key; for
				// example, SN "wv:u1" with key "u1#9".
				boolean own = ("wv:" + address).startsWith(str(p, "SN") + "#");
				// Room lines are keyed by GI: plain SS, the own whisper as @RS(SS), another's as
				// @#SS(RS).
				t.put(gi, p.get("RS") == null ? str(p, "SS") : own ? "@" + str(p, "RS") + "(" + str(p, "SS") + ")"
						: "@#" + str(p, "SS") + "(" + str(p, "RS") + ")");
				h.handleMessageEvent("SM", t, str(p, "SN"), str(p, "MI"), tx, p.get("RS") == null ? "RM" : "");
			}
		} else if (code.equals("PN")) {
			h.onPresence(us, map(p, "PR"));
		} else if (code.equals("PQ")) {
			h.onAlert(us, null);
		} else if (code.equals("IN")) {
			h.onInvite(us, gi, str(p, "ID"), tx, gi);
		} else if (code.equals("IA")) {
			h.onInviteResponse(us, gi, tx, str(p, "ID"), yes(p, "AC"));
		} else if (code.equals("GC")) {
			h.onGroupMembersChanged(gi, map(p, "JU"), map(p, "LU"), null, null);
		} else if (code.equals("SY")) {
			h.onSystemMessage(str(p, "ID"), yes(p, "AL"), tx, n(p, "OP").getChildren(), str(p, "UR"));
		} else if (code.equals("DS")) {
			String[] st = status(p);
			h.onDisconnect(false, st[0], st[1]);
		}
	}

	/** Code and description of ST; a line without ST is a 200. */
	private static String[] status(Hashtable p) {
		// Example: ST=(404,"no such user") gives {"404", "no such user"}.
		String[] v = n(p, "ST").getValues();
		return new String[] { v.length > 0 ? v[0] : "200", v.length > 1 ? v[1] : "" };
	}

	/** The parameter, or an empty node (no value, no children) when absent. */
	private static ValueNode n(Hashtable p, String key) {
		// Returning an empty node lets callers read absent keys without null checks.
		ValueNode v = (ValueNode) p.get(key);
		return v != null ? v : new ValueNode();
	}

	private static String str(Hashtable p, String key) {
		return n(p, key).getValue();
	}

	private static String[] vals(Hashtable p, String key) {
		return n(p, key).getValues();
	}

	private static Hashtable map(Hashtable p, String key) {
		return n(p, key).toMap(0, 1);
	}

	private static boolean yes(Hashtable p, String key) {
		return "T".equals(str(p, key));
	}

	// ---- wire format

	/** "LR1" from "WV12LR1 ...". */
	private static String head(String line) {
		// Skips the four prefix characters and stops at the first space or at the end.
		int end = line.indexOf(' ');
		return line.substring(4, end == -1 ? line.length() : end);
	}

	/** The parameters of one line, by key; a repeated key keeps its last value. */
	private static Hashtable params(String s) {
		Hashtable p = new Hashtable();
		// A one-element array is the cursor that params, skip and value all advance.
		int[] at = { s.indexOf(' ') };
		// The loop ends when no '=' follows, and each key is the text from the cursor to '='.
		// Example: "WV12LR1 SK=abc PT=30" gives SK to abc and PT to 30.
		for (int eq; at[0] != -1 && (eq = s.indexOf('=', skip(s, at))) != -1;) {
			String key = s.substring(at[0], eq);
			at[0] = eq + 1;
			ValueNode v = value(s, at);
			// The node is labelled with its key.
			v.setText(key);
			p.put(key, v);
		}
		return p;
	}

	private static int skip(String s, int[] at) {
		while (at[0] < s.length() && s.charAt(at[0]) == ' ')
			at[0]++;
		return at[0];
	}

	private static ValueNode value(String s, int[] at) {
		ValueNode n = new ValueNode();
		char c = skip(s, at) < s.length() ? s.charAt(at[0]) : ' ';
		if (c == '(') {
			at[0]++;
			// "()" gives an empty tuple. Otherwise, after each child the next character is
			// consumed: a comma continues and anything else, normally ')', ends the tuple.
			if (skip(s, at) < s.length() && s.charAt(at[0]) == ')') at[0]++;
			else
				do
					n.addChild(value(s, at));
				while (skip(s, at) < s.length() && s.charAt(at[0]++) == ',');
		} else if (c == '"') {
			n.setValue("");
			while (++at[0] < s.length() && (c = s.charAt(at[0])) != '"') {
				// A backslash takes the next character literally, except that n and r become line
				// breaks.
				if (c == '\\' && ++at[0] < s.length()) {
					c = s.charAt(at[0]);
					c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
				}
				n.appendValue(String.valueOf(c));
			}
			// Steps past the closing quote.
			at[0]++;
		} else {
			int start = at[0];
			// An atom stops at a space, comma, parenthesis, quote or '='; at the end of the line
			// it is empty.
			while (at[0] < s.length() && " ,()\"=".indexOf(s.charAt(at[0])) == -1)
				at[0]++;
			n.setValue(s.substring(start, at[0]));
		}
		return n;
	}

	/** " KEY=value", or nothing for a null value. */
	private static String p(String key, Object value) {
		// Null values vanish, which is how optional parameters are left out.
		return value == null ? "" : " " + key + "=" + enc(value);
	}

	/** Each entry as a parameter of its own; CC is a ready-made tuple. */
	private static String all(Hashtable t) {
		StringBuffer b = new StringBuffer();
		for (Enumeration e = t.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// CC is appended raw; every other value goes through enc.
			b.append(' ').append(key).append('=').append(key.equals("CC") ? t.get(key) : enc(t.get(key)));
		}
		return b.toString();
	}

	/**
	 * A String as an atom when it can be one, else quoted; String[], Vector and Enumeration as
	 * tuples; a Hashtable as a tuple of (key,value) pairs.
	 */
	private static String enc(Object v) {
		StringBuffer b = new StringBuffer("(");
		// A Vector is turned into its Enumeration so one loop serves both.
		if (v instanceof Vector) v = ((Vector) v).elements();
		if (v instanceof Enumeration)
			for (Enumeration e = (Enumeration) v; e.hasMoreElements();)
				b.append(enc(e.nextElement())).append(',');
		else if (v instanceof String[])
			for (int i = 0; i < ((String[]) v).length; i++)
				b.append(enc(((String[]) v)[i])).append(',');
		else if (v instanceof Hashtable)
			for (Enumeration e = ((Hashtable) v).keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				b.append('(').append(enc(key)).append(',').append(enc(((Hashtable) v).get(key))).append("),");
			}
		else {
			String s = v == null ? "" : (String) v;
			// Example: "abc" stays an atom, while "a b" and the empty string come out quoted, with
			// quotes and backslashes escaped and line breaks written as \n and \r.
			boolean atom = s.length() > 0;
			// The buffer's opening '(' becomes the opening quote in the string case.
			b.setCharAt(0, '"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c <= ' ' || ",()\"=\\".indexOf(c) != -1) atom = false;
				if (c == '"' || c == '\\') b.append('\\');
				b.append(c == '\n' ? "\\n" : c == '\r' ? "\\r" : String.valueOf(c));
			}
			return atom ? s : b.append('"').toString();
		}
		// Drops the comma after the last element; an empty collection stays "()".
		if (b.length() > 1) b.setLength(b.length() - 1);
		return b.append(')').toString();
	}
}
