/*
 * Pairs a host, wrapped once in a NamedValue, with a port. Both fields are final, and toString
 * joins them as host:port.
 */
package unnamed;

public class HostPort
{

    private final NamedValue host;
    private final int port;

    public HostPort( String host, int port )
    {
        this.host = new NamedValue( host );
        this.port = port;
    }

    public NamedValue getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String toString()
    {
        return new StringBuffer().append( host.toString() ).append( ':' ).append( port ).toString();
    }

}
