package unnamed;

public abstract class MessageSender {
	public ProtocolClient connection;

	public MessageSender(ProtocolClient c) {
		connection = c;
	}
}
