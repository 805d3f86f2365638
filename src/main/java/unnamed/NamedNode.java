package unnamed;

/**
 * Host and port pair that SocketClient opens: the relay endpoint.
 */
public class NamedNode extends HostPort {
	public NamedNode(String host, int port) {
		super(host, port);
	}
}
