/*
 * Runs the client half of a framed socket protocol on top of UtTransport. connect opens or reuses
 * a SocketClient, binds its streams and authenticates before any traffic. sendMessage writes a
 * UtFrame and, for type 0 frames, blocks in receiveMessage until a type 3 frame arrives. Incoming
 * frames pass through readMessage, where type 0 frames are acknowledged at once, and
 * receiveMessage serves callers from q first. The socket, its two streams, q and authKey are
 * shared by all these paths, so connect must succeed before any send or receive.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Client side of the UT socket link: opens the socket, registers or authenticates, then sends and
 * receives UtFrame messages, parking out-of-turn messages in a queue until a caller asks for
 * their type.
 */
public class UtSocketTransport extends UtTransport {
    private SocketClient socket;
    private InputStream is;
    private OutputStream os;
    /**
     * Gets frames that arrive while another type is awaited; it is emptied on each connect and
     * locked while it is scanned or added to.
     */
    private ItemStore q;
    /**
     * Null until connectWithKey sets it. While it is set, version 7 and above take the
     * challenge-response branch of authenticate, and connect never clears it.
     */
    private byte[] authKey;

    /**
     * The payload content id is only applied when ver is above 5, since UT 5 frames
     * have none; the version decides which authenticate branch runs. seqNum is only logged here.
     */
    public UtSocketTransport(byte ver, int validityId, short seqNum, byte contentId) {
        super(ver, validityId);
        authKey = null;
        q = new VectorSubList();
        if (ver > 5)
            setPayloadContentId(contentId);
        log.finer((new StringBuffer()).append("Creating UT transport with version ").append(ver).append(", validity ID ").append(validityId).append(", seqNum: ").append(seqNum).append(", contentId: ").append(contentId).toString());
    }

    /**
     * The key must be stored before connect, because connect runs authenticate, which reads
     * authKey; 0x493e0 is also sendMessage's default timeout.
     */
    public void connectWithKey(UtSocketEndpoint ep, UtAddress address, byte[] authKey)
            throws DataException, IOException {
        this.authKey = authKey;
        connect(ep, address, 0x493e0);
    }

    /**
     * Both arguments are checked before any socket work, so a bad call leaves the existing socket
     * untouched. The address is stored before the endpoint type check, so it stays set even when
     * that check throws.
     */
    public void connect(UtSocketEndpoint ep, UtAddress address, int timeoutMs)
            throws DataException, IOException, InterruptedIOException {
        if(address == null)
            throw new IllegalArgumentException("Address cannot be null");
        if(ep == null)
            throw new IllegalArgumentException("Endpoint cannot be null");
        setAddress(address);
        if(!(ep instanceof UtSocketEndpoint))
            throw new IllegalArgumentException((new StringBuffer()).append("connect: Endpoint was not a UtSocketEndpoint - it was a ").append(ep.getClass().getName()).toString());
        log.info((new StringBuffer()).append("Connecting to UT Server at ").append(ep).append(" with address set ").append(address).append(" and timeout of ").append(timeoutMs).append(" ms").toString());
        // A socket that is still open is reused and only a missing or closed one is replaced; a
        // reused socket that is already connected makes the call throw.
        if(socket == null || socket.isClosed()) {
            socket = new SocketClient();
            socket.setNoDelay(true);
        }
        if(socket.isConnected())
            throw new DataException("Socket already connected");
        // Drops frames queued on an earlier connection so they cannot satisfy a receive on this
        // one.
        q.clear();
        log.finer((new StringBuffer()).append("Setting socket timeout to ").append(timeoutMs).append(" ms").toString());
        socket.setTimeout(timeoutMs);
        socket.open(ep, timeoutMs);
        log.finest("Socket connected. Setting up member variables");
        // setSocket binds is and os, which authenticate needs for its first send and receive.
        setSocket(socket);
        log.fine("Connection established. Registering with UT Server");
        // A failed registration closes the socket, so the next connect opens a new one.
        boolean authenticated = false;
        try {
            authenticate();
            authenticated = true;
        }
        finally {
            if(!authenticated)
                closeConnection();
        }
        log.info("UT Socket Transport ready to send/receive");
    }

    /**
     * Closes only a connected socket; is and os keep their old streams until the next connect
     * replaces them.
     */
    public void closeConnection()
            throws IOException {
        log.info("Closing UT Socket Connection");
        if(socket != null && socket.isConnected())
            socket.close();
        log.finest("UT Socket connection closed.");
    }

    /**
     * The byte count is logged only after sendMessage returns, and that return comes after any ack
     * wait.
     */
    public void sendData(byte data[])
            throws DataException, IOException {
        sendMessage(factory.createData(data));
        log.info((new StringBuffer()).append("Successfully sent ").append(data.length).append(" bytes").toString());
    }

    public void sendKeepAlive()
            throws DataException, IOException {
        sendMessage(factory.createKeepAlive());
        log.fine("Sent keep alive");
    }

    public void sendMessage(UtFrame msg)
            throws IOException, DataException {
        sendMessage(msg, 0x493e0);
    }

    public void sendMessage(UtFrame msg, int timeout)
            throws IOException, DataException {
        sendMessage(msg, timeout, true);
    }

    /**
     * Requires a prior connect, since socket is dereferenced. Only type 0 frames with waitForAck
     * set wait, and timeout bounds each read during that wait, not the write.
     */
    public void sendMessage(UtFrame msg, int timeout, boolean waitForAck)
            throws IOException, DataException {
        if(!socket.isConnected())
            throw new DataException("Not connected");
        log.finest((new StringBuffer()).append("Sending UT Message ").append(msg).toString());
        msg.write(os);
        log.fine((new StringBuffer()).append("Sent ").append(msg.getTypeName()).append(" UT message.").toString());
        if(msg.getType() == 0 && waitForAck) {
            log.fine("Awaiting UT ACK for DATA");
            awaitAck(msg, timeout);
        }
    }

    private UtFrame readMessage(int timeout)
            throws IOException, DataException {
        log.finer("Ready to receive UT messages from socket");
        if(is == null)
            throw new RuntimeException("Input Stream was null");
        log.finer((new StringBuffer()).append("Setting socket timeout to ").append(timeout).append(" ms").toString());
        // Every read sets the socket timeout to the value its caller passed; both exceptions below
        // are logged and rethrown unchanged.
        socket.setTimeout(timeout);
        UtFrame msg;
        try {
            msg = new UtFrame(is);
        }
        catch(IOException e) {
            log.finer((new StringBuffer()).append("IO Exception while generating UTMessage from socket - ").append(e.getMessage()).toString());
            throw e;
        }
        try {
            return handleMessage(msg);
        }
        catch(IOException e) {
            log.finer((new StringBuffer()).append("IO Exception while processing UTMessage - ").append(e.getMessage()).toString());
            throw e;
        }
    }

    /**
     * Returns the first queued frame whose type is listed, in queue order. With null types it
     * returns the oldest queued frame, or else whatever the socket delivers next, keep-alives
     * included.
     */
    public UtFrame receiveMessage(byte types[], int timeout)
            throws IOException, DataException {
        UtFrame msg = null;
        synchronized(q) {
            if(types != null) {
                for(int i = 0; i < q.size(); i++) {
                    msg = (UtFrame)q.get(i);
                    for(int ty = 0; ty < types.length; ty++) {
                        if(msg.getType() != types[ty])
                            continue;
                        log.finer((new StringBuffer()).append("receiveUtMessage: got ").append(msg.getTypeName()).append(" message from message queue.").toString());
                        q.removeAt(i);
                        return msg;
                    }

                }

            } else
            if(q.size() > 0) {
                msg = (UtFrame)q.removeAt(0);
                return msg;
            }
        }
        // The socket read happens outside the q lock, so no lock is held while this thread blocks.
        msg = readMessage(timeout);
        if(types == null) {
            return msg;
        } else {
            // Loops until a listed type arrives or a read throws, and each read gets the full
            // timeout, so the total wait can exceed it. Awaiting type 3, for example: a type 0
            // frame is acked and queued, a type 7 frame is dropped, then a type 3 frame is
            // returned.
            do
            {
                for(int ty = 0; ty < types.length; ty++) {
                    if(msg.getType() != types[ty])
                        continue;
                    log.finer((new StringBuffer()).append("receiveUtMessage: got ").append(msg.getTypeName()).append(" message from socket.").toString());
                    return msg;
                }

                // server keep-alives are dropped, other unexpected messages are queued for later
                if(msg.getType() == 7) {
                    // Even a dropped keep-alive is reported to KeepaliveTask as activity.
                    KeepaliveTask.resetLastActivity();
                    log.fine((new StringBuffer()).append("Keep Alive from Server: receiveUtMessage: got ").append(msg.getTypeName()).append(", discarding.").toString());
                } else {
                    synchronized(q) {
                        q.add(msg);
                    }
                    log.finer((new StringBuffer()).append("receiveUtMessage: added ").append(msg.getTypeName()).append(" to queue.").toString());
                }
                msg = readMessage(timeout);
            } while(true);
        }
    }

    /**
     * Blocks until a type 3 frame is read; frames of other types met meanwhile go to q.
     */
    private void awaitAck(UtFrame original, int timeout)
            throws IOException, DataException {
        receiveMessage(new byte[] { 3
        }, timeout);
    }

    private void setSocket(SocketClient socket)
            throws IOException {
        this.socket = socket;
        is = socket.getInputStream();
        os = socket.getOutputStream();
    }

    /**
     * Each type 0 frame is acknowledged as soon as it is read, before receiveMessage decides
     * whether to return it or queue it; every frame is returned unchanged.
     */
    private UtFrame handleMessage(UtFrame msg)
            throws IOException, DataException {
        UtFrame toReturn = null;
        switch(msg.getType()) {
            case 0: // '\0'
                Logger.getInstance().fine((new StringBuffer()).append("Received ").append(msg.getTypeName()).toString());
                sendMessage(factory.createAck());
                toReturn = msg;
                break;

            default:
                toReturn = msg;
                break;
        }
        return toReturn;
    }

    /**
     * Three paths: versions below 7 do a plain register and wait for type 4; with a key they do a
     * mutual challenge-response; with no key they send an auth register and expect type 11
     * straight away.
     */
    public void authenticate()
            throws DataException, IOException {
        if(getVersion() < 7) {
            sendMessage(factory.createRegister());
            // While waiting for type 4, other frames go to q and keep-alives are dropped.
            receiveMessage(new byte[] { 4
            }, 0x493e0);
        } else
        if(authKey != null)
            try {
                log.fine((new StringBuffer()).append("Out-of-order acking: ").append(useBigMsgId).toString());
                UtFrame msg = factory.createAuthRegister(toggleWriteOnTransfer, useBigMsgId);
                log.fine((new StringBuffer()).append("Auth register payload length is ").append(msg.getPayloadLength()).toString());
                sendMessage(msg);
                boolean challengeReceived = false;
                boolean identified = false;
                // The expected server digest is fixed before any reply: it hashes RS plus the
                // identity, the reversed key and this side's random bytes, and is later compared
                // with the type 10 payload.
                byte clientRandom[] = DeviceIdGenerator.randomBytes();
                String serverName = (new StringBuffer()).append("RS").append(getAddress().getIdentity()).toString();
                byte expectedDigest[] = DeviceIdGenerator.hashParts(serverName, DeviceIdGenerator.reverse(authKey), clientRandom);
                // Runs until a type 11 frame has been answered with a challenge and a type 10
                // digest has been validated, in either order; type 9 challenges are answered as
                // often as they come, and type 7 frames are skipped.
                while(!challengeReceived || !identified) {
                    msg = null;
                    try {
                        // With null types any frame comes back, keep-alives included; any receive
                        // failure, a timeout among them, becomes a DataException.
                        msg = receiveMessage(null, 0x493e0);
                    }
                    catch(Exception e) {
                        log.warn((new StringBuffer()).append("Failed to receive UT message: ").append(e).toString());
                        throw new DataException("Error authenticating", e);
                    }
                    switch(msg.getType()) {
                        case 11: // '\013'
                            log.fine((new StringBuffer()).append("Received ").append(msg.getTypeName()).append(". Sending challenge.").toString());
                            challengeReceived = true;
                            sendMessage(factory.createChallenge(clientRandom));
                            log.fine("Challenge sent.");
                            break;

                        case 9: // '\t'
                            log.fine((new StringBuffer()).append("Received ").append(msg.getTypeName()).append(". Sending response.").toString());
                            byte serverChallenge[] = msg.getPayload();
                            // The response hashes the identity without the RS prefix, the key as
                            // stored and the server's challenge payload.
                            byte response[] = DeviceIdGenerator.hashParts(getAddress().getIdentity(), authKey, serverChallenge);
                            sendMessage(factory.createResponse(response));
                            log.fine("Response sent.");
                            break;

                        case 10: // '\n'
                            log.fine((new StringBuffer()).append("Received ").append(msg.getTypeName()).append(". Validating.").toString());
                            byte receivedDigest[] = msg.getPayload();
                            if(!ArrayUtil.digestsMatch(receivedDigest, expectedDigest)) {
                                log.warn("Invalid digest.");
                                throw new DataException("Digests did not match");
                            }
                            sendMessage(factory.createOk());
                            log.fine("Ok sent.");
                            identified = true;
                            break;

                        case 7: // '\007'
                            break;

                        case 12: // '\f'
                            UtAuthException reason = new UtAuthException(msg, "Authentication to the server failed.");
                            log.warn((new StringBuffer()).append("Received ").append(msg.getTypeName()).append(". Reason is ").append(reason.getTypeName()).toString());
                            throw reason;

                        case 4: // '\004'
                        case 5: // '\005'
                        case 6: // '\006'
                        case 8: // '\b'
                        default:
                            throw new DataException((new StringBuffer()).append("Unexpected response").append(msg).toString());
                    }
                }
                log.fine("Authentication successful");
            }
            catch(DataException e) {
                throw e;
            }
            catch(Exception e) {
                log.fine(e);
                throw new DataException("Error authenticating", e);
            }
        else
        {
            sendMessage(factory.createAuthRegister(toggleWriteOnTransfer, useBigMsgId));
            // The first frame read must be type 11; with null types even a keep-alive is taken as
            // that frame and fails the check.
            UtFrame msg = receiveMessage(null, 0x493e0);
            if(msg.getType() != 11)
                throw new DataException((new StringBuffer()).append("Unexpected response ").append(msg).toString());
        }
    }
}
