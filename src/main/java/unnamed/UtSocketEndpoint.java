package unnamed;

/**
 * Host and port pair that SocketClient opens: the relay endpoint.
 */
public class UtSocketEndpoint extends HostPort {
	public UtSocketEndpoint(String host, int port) {
		super(host, port);
	}
}
