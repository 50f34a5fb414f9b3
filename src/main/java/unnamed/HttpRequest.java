/*
 * Performs one HTTP exchange per request on a Runnable and hands the decoded text to a
 * ProtocolClient. run registers itself in the static pending list, calls fetchBody up to twice,
 * signals requestFinished, then either passes the response to handleResponse or substitutes a
 * fallback reply chosen by the request's content. Headers stored through setGlobalHeaders are
 * static and added to every connection opened afterwards, and the state field records how far run
 * has got.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpRequest implements Runnable {
	public static Object lock = new Object();

	/**
	 * Holds each request whose run is in progress; added at the start of run and removed at its
	 * end.
	 */
	public static Vector pending;

	public ProtocolClient listener;

	public String url;

	public String tag;

	public String contentType;

	public String request;

	public Object context;

	public long timeoutMs = 25000;

	/**
	 * Progress marker written by run: 1 started, 2 and 3 after the first and second fetchBody
	 * calls, 33 on an exception, 4 to 6 while handling a response, 7 and 8 on failure, 9 finished.
	 */
	public int state = 0;

	private static String cacheControl = null;

	private static String msisdn = null;

	private static String orgId = null;

	private static String partyId = null;

	private static String userAgent = null;

	static {
		pending = new Vector();
	}

	public static HttpRequest create(ProtocolClient listener, String url,
			String tag, String contentType, String request, Object context) {
		return create(listener, url, tag, contentType, request, context, -1);
	}

	public static HttpRequest create(ProtocolClient listener, String url,
			String tag, String contentType, String request, Object context,
			long timeoutMs) {
		return new HttpRequest(listener, url, tag, contentType, request,
				context, timeoutMs);
	}

	public static void setGlobalHeaders(String cacheControl, String msisdn,
			String orgId, String partyId, String userAgent) {
		HttpRequest.cacheControl = cacheControl;
		HttpRequest.msisdn = msisdn;
		HttpRequest.orgId = orgId;
		HttpRequest.partyId = partyId;
		HttpRequest.userAgent = userAgent;
	}

	public HttpRequest(ProtocolClient listener, String url, String tag,
			String contentType, String request, Object context) {
		this(listener, url, tag, contentType, request, context, 25000);
	}

	public HttpRequest(ProtocolClient listener, String url, String tag,
			String contentType, String request, Object context, long timeoutMs) {
		this.listener = listener;
		this.url = url;
		this.tag = tag;
		this.contentType = contentType;
		this.request = request;
		this.context = context;
		this.timeoutMs = timeoutMs;
	}

	public void run() {
		pending.addElement(this);
		String response = null;
		state = 1;
		System.out.println("Req:" + request);
		try {
			// Requests containing WV + separator + PO are never sent; response stays null and they
			// take the failure path below.
			if (request.indexOf("WV" + ProtocolClient.separator + "PO") == -1) {
				response = fetchBody();
				state = 2;

				// fetchBody already makes two attempts, so one request can open up to four
				// connections.
				if (response == null) {
					response = fetchBody();
					state = 3;
				}
			}

		} catch (Throwable t) {
			response = null;
			state = 33;
		}
		listener.requestFinished();
		if (response != null) {
			try {
				state = 4;
				listener.handleResponse(request, response, context);

				state = 5;
			} catch (Throwable t) {
				System.out.println();
			}
			state = 6;
		} else {
			state = 7;
			// A failed LR request receives a synthetic 503 status reply instead of a failure
			// callback.
			if (request.indexOf("WV" + ProtocolClient.separator + "LR") != -1) {
				try {
					listener.handleResponse(request, "WV" + ProtocolClient.separator
							+ "ST0 ST=" + "503", context);
				} catch (Throwable t) {
				}

				state = 8;
			} else {
				// A request that is itself a URL gets an empty reply; any other request gets a
				// synthetic 503 status followed by requestFailed.
				if (request.startsWith("http://")) {
					try {
						listener.handleResponse(request, "", context);
					} catch (Throwable t) {
					}
				} else {
					try {
						if (request.startsWith("http://")) {
							listener.handleResponse(request, "", context);
						} else {
							listener.handleResponse(request, "WV12ST11 ST="
									+ "(503, \"\")", context);
							listener.requestFailed();
						}
					} catch (Throwable t) {
					}
				}
			}
		}

		pending.removeElement(this);
		state = 9;
	}

	public String fetchBody() {
		String response = null;
		for (int i = 0; i < 2 && response == null; i++) {
			InputStream is = null;
			OutputStream os = null;
			HttpConnection hc = null;

			try {
				if (request.startsWith("http://")) {
					hc = (HttpConnection) Connector
							.open(request, Connector.READ_WRITE, true);
				} else {
					hc = (HttpConnection) Connector.open(url,
							Connector.READ_WRITE, true);
				}

				if (hc != null) {
					String method = "POST";
					if (request.startsWith("http://")) {
						method = "GET";
					}
					hc.setRequestMethod(method);
					// Every connection carries these agent and cache headers; the X-H3G values are
					// added only when setGlobalHeaders stored them as non-null.
					hc.setRequestProperty("Connection", "close");
					hc.setRequestProperty("ifollow_imps_j2me_agent", listener
							.getAgent());
					hc.setRequestProperty("ifollow_imps_j2me_version", listener
							.getVersion());
					hc.setRequestProperty("Cache-Control", "No-cache");
					if (HttpRequest.cacheControl != null) {
						hc.setRequestProperty("X-H3G-CC", HttpRequest.cacheControl);
					}
					if (HttpRequest.msisdn != null) {
						hc.setRequestProperty("X-H3G-MSISDN", HttpRequest.msisdn);
					}
					if (HttpRequest.orgId != null) {
						hc.setRequestProperty("X-H3G-ORG-ID", HttpRequest.orgId);
					}
					if (HttpRequest.partyId != null) {
						hc.setRequestProperty("X-H3G-PARTY-ID",
								HttpRequest.partyId);
					}
					if (HttpRequest.userAgent != null) {
						hc.setRequestProperty("User-Agent", HttpRequest.userAgent);
					}

					if (method.equals("POST")) {
						hc.setRequestProperty("Content-Type", contentType);
						hc.setRequestProperty("Content-Language",
								WvSessionManager.language);

						os = hc.openOutputStream();

						byte[] data = ProtocolClient.encode(request);
						os.write(data);
						try {
							os.close();
						} catch (Exception e) {
						}
					}

					int rc = hc.getResponseCode();
					// Status 200 or 100 counts as success; any other status reports handleError
					// and leaves response null, so the loop tries again.
					if (rc == HttpConnection.HTTP_OK || rc == 100) {
						is = hc.openInputStream();
						byte[] body = null;
						DataInputStream mis = null;

						int cl;
						// A positive length is read exactly, zero yields an empty body, and an
						// unknown (negative) length is read in 1024-byte chunks until end of
						// stream.
						if ((cl = (int) hc.getLength()) > 0) {
							mis = new DataInputStream(is);

							body = new byte[cl];

							mis.readFully(body);
							mis.close();
							mis = null;
							is = null;
						} else if (cl == 0) {
							body = new byte[0];
						} else {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buf = new byte[1024];

							int read;
							while ((read = is.read(buf)) != -1) {
								baos.write(buf, 0, read);
							}
							body = baos.toByteArray();
						}

						if (body != null) {
							response = ProtocolClient.decode(body);
						} else {
							response = null;
						}
					} else {
						listener.handleError(rc, new IOException(
								"Bad HTTP response " + rc));
						response = null;
					}
				}
			} catch (Throwable t) {
				response = null;
			} finally {
				// Closes whatever this attempt opened before the next one starts; errors while
				// closing are ignored.
				try {
					if (is != null) {
						is.close();
						is = null;
					}

					if (os != null) {
						os.close();
						os = null;
					}

					if (hc != null) {
						hc.close();
						hc = null;
					}
				} catch (Throwable t) {
				}

			}
			if (response != null) {
				return response;
			}
		}
		return response;
	}
}
