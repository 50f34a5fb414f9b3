package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient extends MessageSender {
    /**
     * Per-attempt state: resolveText fills these fields and close() clears the streams after every
     * attempt.
     */
    public HttpConnection httpConnection = null;
    public OutputStream output = null;
    public InputStream input = null;
    public HttpClient(ProtocolClient protocolClient) {
        super(protocolClient);
    }
    /**
     * Closes whatever is open and ignores close failures. The streams are nulled, but httpConnection
     * keeps its reference until the next open replaces it.
     */
    public final void close() {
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
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                } catch (Exception exception) {
                }
            }
        } catch (Throwable throwable) {
        }
    }
    /**
     * Returns the decoded text, or null after three failed attempts; it never throws, because
     * every Throwable inside an attempt is caught.
     */
    public String resolveText(HttpRequest httpRequest) {
        String responseText = null;
        int responseCode;
        // up to three attempts until a response text has been read
        for (int attempt = 0; attempt < 3; attempt++) {
            if (responseText == null) {
                try {
                    // The third argument asks Connector to raise timeout exceptions, and a timeout
                    // counts as a failed attempt.
                    httpConnection = (HttpConnection) Connector.open((httpRequest.request.startsWith("http://") ? httpRequest.request : httpRequest.url), Connector.READ_WRITE, true);
                    if (httpConnection != null) {
                        // a full http:// address is fetched, anything else is posted as the request body
                        String method = httpRequest.request.startsWith("http://") ? "GET" : "POST";
                        httpConnection.setRequestMethod(method);
                        if (method.equals("POST")) {
                            httpConnection.setRequestProperty("Content-Type", httpRequest.contentType);
                            httpConnection.setRequestProperty("Content-Language", WvSessionManager.language);
                            // The same agent string goes out under the custom header and under
                            // User-Agent.
                            httpConnection.setRequestProperty("ifollow_imps_j2me_agent", protocolClient.getAgent());
                            httpConnection.setRequestProperty("User-Agent", protocolClient.getAgent());
                            httpConnection.setRequestProperty("ifollow_imps_j2me_version", protocolClient.getVersion());
                            // close() nulled the stream after the previous attempt, so this
                            // normally opens a new one.
                            if (output == null) {
                                output = httpConnection.openOutputStream();
                            }
                            output.write(ProtocolClient.encode(httpRequest.request));
                            output.flush();
                        }
                        responseCode = httpConnection.getResponseCode();
                        // Any code other than 200 or 100 fails the attempt without reading the
                        // body.
                        if (responseCode != HttpConnection.HTTP_OK && responseCode != 100) {
                            responseText = null;
                        } else {
                            if (input == null) {
                                input = httpConnection.openInputStream();
                            }
                            byte[] data = null;
                            // getLength returns −1 when the server sent no length, which selects
                            // the read-to-end branch below.
                            int length = (int) httpConnection.getLength();
                            if (length > 0) {
                                data = new byte[length];
                                new DataInputStream(input).readFully(data);
                            } else if (length == 0) {
                                // A declared empty body yields an empty array, which decodes to
                                // text and so counts as success.
                                data = new byte[0];
                            } else {
                                // unknown length: read until the end of the stream
                                ByteArrayOutputStream collected = new ByteArrayOutputStream();
                                byte[] chunk = new byte[1024];
                                int count = 0;
                                // data is replaced after each chunk. If the stream ends before any
                                // byte, data stays null and the attempt fails, unlike a declared
                                // length of 0.
                                while ((count = input.read(chunk)) != -1) {
                                    collected.write(chunk, 0, count);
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
                    // Failures in encode, I/O or decode all just end this attempt with no text.
                    responseText = null;
                } finally {
                    // Every attempt closes its streams and connection, so a retry opens new ones.
                    // Success stops retrying; a failure keeps looping.
                    close();
                    if (responseText != null) {
                        break;
                    }
                }
            } else {
                break;
            }
        }
        close();
        return responseText;
    }
}
