package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends a request over HttpConnection and returns the response body as text.
 */
public final class HttpClient extends MessageSender {
    public HttpConnection connection2 = null;
    public OutputStream output = null;
    public InputStream input = null;
    public HttpClient(ProtocolClient protocolClient) {
        super(protocolClient);
    }
    /**
     * Closes whatever is open and ignores close failures. The streams are nulled, but connection2
     * keeps its reference until the next open replaces it.
     */
    public final void onStopped() {
        try {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception exception) {
                }
                input = null;
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception exception) {
                }
                output = null;
            }
            if (connection2 != null) {
                try {
                    connection2.close();
                } catch (Exception exception) {
                }
            }
        } catch (Throwable throwable) {
        }
    }
    /**
     * Returns the body of the first response with code 200 or 100, or null after three failed
     * attempts. Any exception counts as a failed attempt.
     */
    public String resolveText(HttpRequest requestUrl) {
        String responseText = null;
        int responseCode;
        // up to three attempts until a response text has been read
        for (int attempt = 0; attempt < 3; attempt++) {
            if (responseText == null) {
                try {
                    connection2 = (HttpConnection) Connector.open((requestUrl.requestUrl.startsWith("http://") ? requestUrl.requestUrl : requestUrl.url), Connector.READ_WRITE, true);
                    if (connection2 != null) {
                        // a full http:// address is fetched, anything else is posted as the request body
                        String method = requestUrl.requestUrl.startsWith("http://") ? "GET" : "POST";
                        connection2.setRequestMethod(method);
                        if (method.equals("POST")) {
                            connection2.setRequestProperty("Content-Type", requestUrl.contentType);
                            connection2.setRequestProperty("Content-Language", WvSessionManager.language);
                            connection2.setRequestProperty("ifollow_imps_j2me_agent", connection.getAgent());
                            connection2.setRequestProperty("User-Agent", connection.getAgent());
                            connection2.setRequestProperty("ifollow_imps_j2me_version", connection.getVersion());
                            if (output == null) {
                                output = connection2.openOutputStream();
                            }
                            output.write(ProtocolClient.encode(requestUrl.requestUrl));
                            output.flush();
                        }
                        responseCode = connection2.getResponseCode();
                        // Any other status leaves responseText null, so the loop tries again.
                        if (responseCode != 200 && responseCode != 100) {
                            responseText = null;
                        } else {
                            if (input == null) {
                                input = connection2.openInputStream();
                            }
                            byte[] data = null;
                            // HttpConnection.getLength() returns -1 when the server sends no
                            // length.
                            int length = (int) connection2.getLength();
                            if (length > 0) {
                                data = new byte[length];
                                // readFully throws EOFException if the stream ends before length
                                // bytes arrive. The catch below turns that into a failed attempt.
                                new DataInputStream(input).readFully(data);
                            } else if (length == 0) {
                                data = new byte[0];
                            } else {
                                // unknown length: read until the end of the stream
                                ByteArrayOutputStream collected = new ByteArrayOutputStream();
                                byte[] chunk = new byte[1024];
                                int count = 0;
                                while ((count = input.read(chunk)) != -1) {
                                    collected.write(chunk, 0, count);
                                    // data is only set once a chunk has been read. A stream that
                                    // ends at once leaves data null, and the attempt counts as
                                    // failed.
                                    data = collected.toByteArray();
                                }
                            }
                            if (data == null) {
                                responseText = null;
                            } else {
                                responseText = ProtocolClient.decode(data);
                            }
                        }
                    }
                } catch (Throwable t) {
                    responseText = null;
                } finally {
                    // Every attempt closes its streams and connection, so a retry opens new ones.
                    // Success stops retrying; a failure keeps looping.
                    onStopped();
                    if (responseText != null) {
                        break;
                    }
                }
            } else {
                break;
            }
        }
        // This also runs after a success. By then the streams are null, so only the connection is
        // closed again, and any exception is swallowed.
        onStopped();
        return responseText;
    }
}
