/*
 * Stand-in for the device's messaging API (JSR-120, javax.wireless.messaging),
 * which no registry serves here: only what CirClient calls. Under the emulator
 * the SMS stand-in org.microemu.cldc.sms.Connection implements it.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;

    Message receive() throws IOException;

    void setMessageListener(MessageListener l) throws IOException;
}
