/*
 * Abstract base that keeps the ProtocolClient given to its constructor.
 */
package unnamed;

public abstract class MessageSender {
	public ProtocolClient protocolClient;

	public MessageSender(ProtocolClient c) {
		protocolClient = c;
	}
}
