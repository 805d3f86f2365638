package unnamed;

/**
 * Host and port pair that also satisfies the Named interface.
 */
public class NamedNode extends HostPort implements Named {
	public NamedNode(String host, int port) {
		super(host, port);
	}
}
