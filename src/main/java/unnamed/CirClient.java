/*
 * Keeps a session reachable for server-initiated requests over SMS, over a TCP socket, or by timed
 * polling as a fallback. execute clears old links, waits for the friend list, opens whichever of
 * SMS and TCP is enabled, then either falls back to heartbeat polling or denies login when none
 * opens, and finally runs pollLoop. Over TCP, openSocket does a HELO/OK handshake, and
 * startListeners launches a reader that polls on WVCI lines and a pinger that expects OK replies.
 * Every TCP failure goes through scheduleReconnect. Configuration and the session live in static
 * fields shared by all instances.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.SocketConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Registers itself as the SMS message listener, so each incoming SMS triggers an immediate poll.
 */
public class CirClient extends ManagedThread implements MessageListener {

	/**
	 * Transport switches read by execute; when neither channel opens, cirPollingEnabled chooses
	 * between heartbeat polling and login denial.
	 */
	public static boolean smsEnabled = false;
	public static boolean tcpEnabled = false;
	public static boolean cirPollingEnabled = true;

	private MessageConnection smsConnection = null;

	public SocketConnection socketConnection = null;
	public InputStream socketInput = null;
	public OutputStream socketOutput = null;

	public static int smsPort = 3716;

	/**
	 * When true, connectSms registers its spec with the push registry unless it is already listed.
	 */
	public static boolean registerPush = false;
	public static String host = null;
	public static int port = -1;
	/**
	 * With the defaults, the reconnector makes five attempts with a five-second wait after each
	 * failure, about 25 seconds before giving up.
	 */
	public static long reconnectDelay = 5000L;
	public static long reconnectAttempts = 5L;

	/**
	 * Set by the pinger before each PING and cleared by the reader on an OK line; still true after
	 * the wait means that ping timed out.
	 */
	public static boolean pingPending = false;
	public static long pingInterval = 60000L;

	/**
	 * In milliseconds, from timers[5]; the session is told this value in seconds plus 100.
	 */
	private static int sessionTimeout;

	/**
	 * Stays -1 until connectSms or setTimeout sets it; a positive value lets pollLoop wait this
	 * long while a push channel is up and the connection check fails.
	 */
	public long currentTimeout = -1L;
	/**
	 * True while polling replaces push: pollLoop then calls pollNow each cycle instead of only
	 * refreshing the session timeout.
	 */
	private static boolean heartbeatMode = true;
	private static boolean denyOnTimeout = true;

	/**
	 * Poll back-off: waits start at shortWait, switch to longWait after idleThreshold has elapsed,
	 * and with denyOnTimeout the session is dropped once long waits pass maxWait (3600000 / 2 ms
	 * by default).
	 */
	private static long shortWait = 3000L;
	private static long longWait = 7000L;
	private static long idleThreshold = 20000L;
	private static long maxWait = 3600000 / 2;
	public static boolean adjustTimeout = true;

	private long currentWait = shortWait;
	private long elapsed = 0;

	/**
	 * interrupted ends pollLoop at its next wake, paused skips the poll step, and disconnecting
	 * blocks new reconnects until execute clears it.
	 */
	private boolean interrupted = false;
	private boolean paused = false;
	private boolean disconnecting = false;

	public static String relayNumber = "";
	public static String relayPort = "";

	public static ProtocolClient session = null;

	private ChatListener listener;
	private String midletName;

	public ManagedThread pinger, reader, reconnector;

	/**
	 * Line buffer for readLine; bytes past 300 in one line are dropped.
	 */
	public byte[] buffer = new byte[300];

	/**
	 * timers holds, in order, the deny flag (1 means deny), short wait, long wait, idle threshold,
	 * max wait and session timeout. These values and host and port go into static fields, so each
	 * new instance overrides them for all instances.
	 */
	public CirClient(final ProtocolClient session, final ChatListener listener, final long[] timers, final String host,
			final int port, final String appName) {

		CirClient.denyOnTimeout = timers[0] == 1L;
		CirClient.shortWait = timers[1];
		CirClient.longWait = timers[2];
		CirClient.idleThreshold = timers[3];
		CirClient.maxWait = timers[4];

		currentTimeout = -1L;
		sessionTimeout = (int) timers[5];

		CirClient.host = host;
		CirClient.port = port;

		CirClient.session = session;
		this.listener = listener;

		midletName = appName;
	}

	public static void setSmsPort(final int csmsPort) {
		smsPort = csmsPort;
	}

	public final String getHost() {
		return host;
	}

	public final int getPort() {
		return port;
	}

	/**
	 * Restarts the back-off at shortWait and wakes pollLoop, which then polls at once if logged in
	 * and not paused.
	 */
	final void wakeUp() {
		elapsed = 0;
		currentWait = shortWait;
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * interrupted is set before waking, so pollLoop leaves its loop instead of polling.
	 */
	public final void interruptWait() {
		interrupted = true;
		wakeUp();
	}

	public final void resetElapsed() {
		elapsed = 0;
	}

	public final void pausePolling() {
		paused = true;
	}

	public final void resumePolling() {
		paused = false;
	}

	/**
	 * disconnecting stays set until execute clears it, so scheduleReconnect starts nothing in
	 * between. Errors while closing SMS are ignored.
	 */
	public final void disconnectAll() {

		disconnecting = true;
		try {
			if (smsConnection != null) {
				smsConnection.setMessageListener(null);
				smsConnection.close();
				smsConnection = null;
			}
		} catch (final Exception ex) {
		}
		closeSocket();

	}

	/**
	 * Stops both listener threads first and sends a last PING if output is open. It then closes
	 * input, output and connection, nulling each even when close throws. Every step checks for
	 * null, so it can run with nothing open.
	 */
	public final void closeSocket() {
		if (pinger != null) {
			pinger.requestStop();
			pinger = null;
		}
		if (reader != null) {
			reader.requestStop();
			reader = null;
		}

		try {
			if (socketOutput != null)
				sendLine("PING");
		} catch (final IOException ioe) {
		}

		try {
			if (socketInput != null) {
				socketInput.close();
			}
		} catch (final Exception ex) {
			// do nothing
		} finally {
			socketInput = null;
		}

		try {
			if (socketOutput != null) {
				socketOutput.close();
			}
		} catch (final Exception ex) {
			// do nothing
		} finally {
			socketOutput = null;
		}

		try {
			if (socketConnection != null) {
				socketConnection.close();
			}
		} catch (final Exception ex) {
			// do nothing
		} finally {

			socketConnection = null;
			socketInput = null;
			socketOutput = null;

		}
	}

	/**
	 * Replaces any existing SMS connection and listens on it. If a relay number is set, it also
	 * sends HELO with the session address to the relay. Returns false when opening either
	 * connection throws; an error while building or sending the relay message is only printed.
	 */
	public final boolean connectSms() {

		try {
			if (smsConnection != null) {
				smsConnection.setMessageListener(null);
				smsConnection.close();
				smsConnection = null;
			}
		} catch (final Throwable ex) {
		}
		final String spec = "sms://:" + smsPort;

		if (registerPush)
			try {
				boolean registered = false;
				// Registers only when the spec is not already among the suite's registered
				// connections.
				final String[] list = PushRegistry.listConnections(false);
				for (int i = 0; i < list.length; i++) {
					if (list[i].equals(spec)) {
						registered = true;
						break;
					}
				}
				if (!registered)
					PushRegistry.registerConnection(spec, midletName, "*");
			} catch (final Exception ex) {
			}
		// open the connection
		try {
			smsConnection = (MessageConnection) Connector.open(spec);
			smsConnection.setMessageListener(this);
			// Arms pollLoop's connection check with the session timeout once SMS is listening.
			currentTimeout = sessionTimeout;
			if (relayNumber != null && relayNumber.length() > 0) {
				// send hello to relay
				ManagedThread.sleep(2000);
				final MessageConnection msgConn = (MessageConnection) Connector
						.open("sms://" + relayNumber + ":" + relayPort);
				try {
					try {
						PushRegistry.registerConnection("sms://" + relayNumber + ":" + relayPort, midletName, "*");
					} catch (final Exception ex) {
					}
					final TextMessage tm = (TextMessage) msgConn.newMessage("text");
					tm.setPayloadText("HELO " + session.getAddress());
					msgConn.send(tm);
				} catch (final Exception ex) {
					ex.printStackTrace();
				} finally {
					msgConn.close();

				}
			}
			// Timeout in seconds with a 100-second margin, e.g. a sessionTimeout of 60000 gives
			// 160.
			session.setTimeout(sessionTimeout / 1000 + 100);
			session.setConnecting(false);
		} catch (final Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;

	}

	/**
	 * The message is read and discarded. The session then polls at once, and with TCP enabled the
	 * socket is torn down and a reconnect is started.
	 */
	public void notifyIncomingMessage(final MessageConnection conn) {

		try {
			conn.receive();
		} catch (final Throwable ex) {
		}

		try {
			session.pollNow();

			if (tcpEnabled) {
				scheduleReconnect(5);
			}
		} catch (final Throwable ex) {
		}

	}

	/**
	 * Lines end in CRLF and use the platform default encoding.
	 */
	private final void sendLine(final String text) throws IOException {
		socketOutput.write((text + "\r\n").getBytes());
		socketOutput.flush();
	}

	/**
	 * Reads up to LF, keeps at most buffer.length bytes, and trims, which also removes a CR. End
	 * of stream returns what was read so far, possibly an empty string.
	 */
	private final String readLine() throws IOException {

		int ch;
		int i = 0;

		while (true) {
			ch = socketInput.read();
			if (ch == -1 || ch == '\n')
				break;
			if (i < buffer.length) {
				buffer[i++] = (byte) (ch & 0xFF);
			}
		}

		return (new String(buffer, 0, i)).trim();

	}

	/**
	 * Returns false without trying when the session is inactive. Opens the socket with DELAY 0 and
	 * keepalive on, then sends HELO up to three times. Returns true on the first reply that trims
	 * to OK, and every false path closes the socket.
	 */
	private final boolean openSocket(final String host, final int port) {

		if (!session.isActive())
			return false;

		try {
			socketConnection = (SocketConnection) Connector.open("socket://" + host + ":" + port);
			socketConnection.setSocketOption(SocketConnection.DELAY, 0);

			socketConnection.setSocketOption(SocketConnection.KEEPALIVE, 1);

			WvSessionManager.appendToLog("TCP CIR Open for " + host + ":" + port);

			if (socketConnection != null) {

				socketInput = socketConnection.openInputStream();
				socketOutput = socketConnection.openOutputStream();
				String line = null;
				// The session is rechecked before each send and each read, since it may end while
				// readLine blocks.
				for (int i = 0; i < 3; i++) {
					if (!session.isActive() || session.getAddress() == null) {
						closeSocket();
						return false;
					}
					WvSessionManager.appendToLog("TCP CIR send HELLO");
					sendLine("HELO " + session.getAddress());
					WvSessionManager.appendToLog("TCP CIR read response for HELLO");
					if (!session.isActive()) {
						closeSocket();
						return false;
					}
					line = readLine();
					WvSessionManager.appendToLog("TCP CIR response for HELLO is " + line);
					if (line != null && line.trim().equals("OK")) {
						return true;
					}
				}

			}
		} catch (final Exception ex) {
			WvSessionManager.appendToLog("TCP CIR response for HELLO is " + ex);
			closeSocket();
			return false;
		}

		closeSocket();
		return false;

	}

	/**
	 * Both threads use the streams opened by openSocket, so this runs only after a successful
	 * handshake.
	 */
	private final void startListeners() {

		WvSessionManager.appendToLog("TCP CIR start listeners");

		reader = new ManagedThread() {
			public boolean stopRequested = false;

			@Override
			public void execute() {
				try {
					while (!shuttingDown && !stopRequested && session.isActive()) {

						// OK clears pingPending and wakes the pinger early, WVCI triggers a poll,
						// and any other line forces a reconnect.
						final String line = readLine();
						WvSessionManager.appendToLog("TCP CIR data received: " + line);
						if (line.startsWith("OK")) {
							pingPending = false;
							if (pinger != null)
								synchronized (pinger) {
									pinger.notify();
								}
						} else if (line.startsWith("WVCI")) {
							if (!shuttingDown && !stopRequested && session.isActive()) {
								session.pollNow();
							}
						} else {
							// unknown message type
							scheduleReconnect(2);
						}
					}
				} catch (final Exception ex) {
					// Read errors reconnect only while the link is still wanted; during shutdown
					// everything is closed instead.
					if (!shuttingDown && !stopRequested && session.isActive()) {
						scheduleReconnect(3);
					}
					if (shuttingDown) {
						disconnectAll();
					}
				}

			}

			// Closing the streams makes the blocked readLine throw; stopRequested is already set,
			// so the catch does not reconnect.
			public void requestStop() {
				stopRequested = true;
				try {
					socketOutput.close();
					socketInput.close();
				} catch (final Exception ex) {
				}
				try {
					socketOutput.write(new byte[0]);
				} catch (final Exception ex) {
				}
			}
		};
		reader.start();

		pinger = new ManagedThread() {
			public boolean stopRequested = false;

			@Override
			public void execute() {
				WvSessionManager.appendToLog("TCP CIR Pinger started");
				try {
					while (!shuttingDown && !stopRequested && session.isActive()) {
						if (socketOutput != null) {
							synchronized (socketOutput) {
								// Each round sends up to two PINGs and waits up to ten seconds
								// after each. The reader's OK clears pingPending and notifies this
								// thread, which ends the wait early.
								for (int i = 0; i < 2; i++) {
									pingPending = true;
									if (shuttingDown || stopRequested || !session.isActive()) {
										pingPending = false;
										break;
									}
									WvSessionManager.appendToLog("TCP CIR Send PING");
									sendLine("PING");
									// waitFor waits on the pinger object itself, the same monitor
									// the reader notifies.
									waitFor(10000);
									if (!pingPending) {
										break;
									}
									WvSessionManager.appendToLog("TCP CIR PING timeout");
								}
								// Two unanswered PINGs, about 20 seconds, mean the link is treated
								// as dead; otherwise the pinger sleeps pingInterval before the
								// next round.
								if (pingPending) {
									scheduleReconnect(4);
								} else if (!shuttingDown && !stopRequested && session.isActive()) {
									waitFor(pingInterval);
								}
							}
						}
					}
				} catch (final Exception ex) {
					// Any error, such as a failed write, ends the pinger and starts a reconnect.
					scheduleReconnect(5);
				}

			}

			public synchronized void waitFor(final long msDelay) throws Exception {
				wait(msDelay);

			}

			// Wakes the pinger from waitFor so it sees stopRequested and exits.
			public synchronized void requestStop() {
				stopRequested = true;
				try {
					notifyAll();
				} catch (final Exception ex) {
				}

			}

		};

		pinger.start();

	}

	/**
	 * On failure, retrying moves to the background reconnector and this method returns false.
	 */
	public final boolean connectTcp() {

		closeSocket();
		if (openSocket(host, port)) {
			startListeners();
			return true;
		}
		scheduleReconnect(1);
		return false;

	}

	/**
	 * timeout is in milliseconds: pollLoop waits on it and divides it by 1000 for the session.
	 */
	public void setTimeout(final long timeout) {
		currentTimeout = timeout;
		if (adjustTimeout) {
			longWait = timeout;
		}
	}

	public void pollLoop() {

		setPriority(Thread.MIN_PRIORITY);

		while (!WvSessionManager.currentInstance.isLoggedIn()) {
			ManagedThread.sleep(1000L);
		}

		currentWait = shortWait;
		elapsed = 0;

		while (!shuttingDown) {

			synchronized (this) {
				try {
					wait(currentWait);
					if (shuttingDown || interrupted)
						break;
					if (WvSessionManager.currentInstance.isLoggedIn()) {
						if (shuttingDown)
							break;
						// With a push channel up and the connection check failing, the wait
						// becomes currentTimeout and the back-off count is left alone.
						if (currentTimeout > 0L && ((tcpEnabled && reader != null) || smsEnabled)
								&& !session.checkConnection()) {
							currentWait = currentTimeout;
						} else {

							if (currentWait < shortWait) {
								elapsed = 0;
								currentWait = shortWait;
							}

							// With the defaults 3000 and 20000, seven short waits reach 21000 >
							// 20000, so the eighth wait is longWait.
							elapsed += currentWait;

							// check for idle time above the short wait threshold
							// and reset the
							// wait to the long wait once the threshold is passed
							if (currentWait == shortWait && elapsed > idleThreshold) {
								currentWait = longWait;
								elapsed = 0;
							}

							// With defaults of 7000 and 1800000, the 258th long wait brings
							// elapsed to 1806000 > 1800000, and the session is dropped with code
							// 4.
							if (denyOnTimeout && currentWait == longWait && elapsed > maxWait) {
								session.disconnect(false, true);

								listener.loginDenied(4, null);
							}
						}

					}

				} catch (final Exception ex) {
				}
			}

			if (shuttingDown) {
				break;
			}

			// Outside the lock, heartbeat mode polls, while push mode only refreshes the
			// server-side timeout in seconds.
			if (!shuttingDown && WvSessionManager.currentInstance.isLoggedIn()) {
				if (!paused) {
					if (heartbeatMode)
						session.pollNow();
					else
						session.setTimeout((int) currentTimeout / 1000);
				}
			}
		}
		if (shuttingDown) {
			requestStop();
		}
	}

	/**
	 * Nothing wakes the loop here, so stopping can take up to one currentWait.
	 */
	public void stopPolling() {
		interrupted = true;
	}

	@Override
	public final void execute() {

		// disconnectAll clears links left from an earlier run; disconnecting is then reset so
		// reconnects are allowed again. The client starts in push mode and waits for the friend
		// list before opening channels.
		listener.updateTCPCIR(host, port + "");

		try {
			disconnectAll();
		} catch (final Exception ex) {
		}
		disconnecting = false;

		session.setTimeout(sessionTimeout / 1000 + 100);
		session.setConnecting(false);
		heartbeatMode = false;
		while (!WvSessionManager.currentInstance.friendListReady) {
			ManagedThread.sleep(5000L);
		}

		boolean smsOpened = false;
		if (smsEnabled) {
			try {
				smsOpened = connectSms();
			} catch (final Exception ex) {
			}
		}

		boolean tcpOpened = false;
		if (tcpEnabled) {
			tcpOpened = connectTcp();
		}

		// True when no channel opened. With polling allowed, the session falls back to heartbeat
		// polling. Otherwise login is denied with code 5 when nothing is enabled or SMS failed
		// without TCP; a failed TCP is left to the reconnector.
		if ((smsEnabled || tcpEnabled) && !smsOpened && !tcpOpened || (!smsEnabled && !tcpEnabled)) {
			if (cirPollingEnabled) {
				// wakeup logon thread with heartbeat now
				heartbeatMode = true;
				session.setConnecting(true);
				wakeUp();
			} else {
				if ((!smsEnabled && !tcpEnabled) || (!tcpEnabled && !smsOpened)) {
					stopPolling();
					session.disconnect(false, true);
					listener.loginDenied(5, null);
				}
			}
		}

		pollLoop();

	}

	/**
	 * Always closes the socket first. It then starts a reconnector unless disconnecting, inactive,
	 * shutting down, or one is already alive. The reconnector uses heartbeat polling while
	 * retrying when that is allowed, and returns to push mode with fresh listeners on success.
	 */
	private final void scheduleReconnect(final int id) {
		closeSocket();
		if (disconnecting || !session.isActive() || ManagedThread.shuttingDown)
			return;
		if (reconnector == null || !reconnector.isAlive()) {
			reconnector = new ManagedThread() {
				@Override
				public synchronized void execute() {
					WvSessionManager.appendToLog("TCP CIR Reconnector started, cirPollingEnabled=" + cirPollingEnabled);
					if (cirPollingEnabled) {
						// wakeup logon thread with heartbeat now
						heartbeatMode = true;
						session.setConnecting(true);
						wakeUp();
					}

					// Shutdown is checked before each attempt and after each wait, clearing
					// reconnector before returning.
					for (int i = 0; i < reconnectAttempts; i++) {
						if (shuttingDown) {
							reconnector = null;
							return;
						}
						if (openSocket(host, port)) {
							session.setConnecting(false);
							heartbeatMode = false;
							wakeUp();
							startListeners();
							return;
						}
						try {
							wait(reconnectDelay);
						} catch (final InterruptedException ex) {
						}
						if (shuttingDown) {
							reconnector = null;
							return;
						}
					}
					// Without the polling fallback, running out of attempts ends the session with
					// code 5.
					if (!cirPollingEnabled) {
						session.disconnect(false, true);
						listener.loginDenied(5, null);
					}
					reconnector = null;
				}

				public void requestStop() {
					disconnectAll();
					reconnector = null;
				}
			};
		}
		if (reconnector == null || !reconnector.isAlive())
			reconnector.start();
	}

	public final void requestStop() {
		disconnectAll();
		interrupted = true;
	}
}
