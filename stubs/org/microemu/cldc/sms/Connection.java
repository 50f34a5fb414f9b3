/*
 * Stands in for the phone's SMS service (the "sms://" connections of JSR-120), which MicroEmulator lacks: it
 * opens a scheme through the class org.microemu.cldc.<scheme>.Connection, and this one carries each SMS as a
 * UDP datagram on 127.0.0.1 (the text in UTF-8). "sms://:PORT" listens on PORT and calls the MessageListener
 * when one arrives; "sms://NUMBER:PORT" sends to PORT (the number is not used). Only what CirClient calls.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /** A text SMS. */
    static final class Text implements TextMessage {
        String text = "";

        public void setPayloadText(String data) {
            text = data;
        }
    }

    private DatagramSocket socket;
    private int to;
    private final BlockingQueue<Text> inbox = new LinkedBlockingQueue<>();
    private volatile MessageListener listener;

    public javax.microedition.io.Connection open(String name) throws IOException {
        int colon = name.lastIndexOf(':');
        int port = Integer.parseInt(name.substring(colon + 1));
        if (colon > "sms://".length()) {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            to = port;
            return this;
        }
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::listen, "sms :" + port);
        t.setDaemon(true);
        t.start();
        return this;
    }

    private void listen() {
        byte[] buf = new byte[1024];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                Text m = new Text();
                m.text = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
                inbox.add(m);
                MessageListener l = listener;
                if (l != null) l.notifyIncomingMessage(this);
            }
        } catch (IOException e) {
            // closed
        }
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        byte[] b = ((Text) msg).text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), to));
    }

    public Message receive() throws IOException {
        try {
            return inbox.take();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    public void setMessageListener(MessageListener l) {
        listener = l;
    }

    public void close() {
        socket.close();
    }
}
