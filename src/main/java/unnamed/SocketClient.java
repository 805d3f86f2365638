/*
 * Wraps one socket connection. open connects to a host and port and sets the delay, keep-alive and
 * linger options. The getters open the connection's streams, and close shuts the streams and the
 * socket. setNoDelay must be called before open to take effect.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class SocketClient {

    private SocketConnection socket = null;

    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * A new client is neither closed nor connected; close sets closed and clears connected, and
     * open does not reset closed.
     */
    private boolean closed;

    private boolean connected = false;

    private int noDelayOption;
    private int timeout;

    public SocketClient() {
        closed = false;
    }

    public void open(HostPort addr,int timeout) throws IOException
    {
        // The connection opens with timeouts requested; the timeout argument is not used.
        socket = (SocketConnection)Connector.open("socket://"+addr.getHost()+':'+addr.getPort(),Connector.READ_WRITE,true);
        socket.setSocketOption(SocketConnection.DELAY, noDelayOption);
        socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
        socket.setSocketOption(SocketConnection.LINGER, 1);
        connected=true;
    }

    public void close() throws IOException
    {
        if(inputStream!=null)
            inputStream.close();
        if(outputStream!=null)
            outputStream.close();
        // Calling close before open, or twice, reaches a null socket and throws.
        socket.close();
        socket=null;
        closed = true;
        connected = false;
    }

    public InputStream getInputStream() throws IOException
    {
        // Each call wraps a fresh input stream that refers back to this client and replaces the
        // stored one that close shuts.
        inputStream = new WaitingInputStream(this, socket.openInputStream());
        return inputStream;
    }

    public OutputStream getOutputStream() throws IOException
    {
        outputStream = socket.openOutputStream();
        return outputStream;
    }

    public boolean isClosed()
    {
        return closed;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void setTimeout(int value)
    {
        timeout = value;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setNoDelay(boolean value)
    {
        // true gives DELAY 0, turning off the send delay; the unset field is also 0.
        if (value)
            noDelayOption = 0;
        else
            noDelayOption = 1;
    }
}
