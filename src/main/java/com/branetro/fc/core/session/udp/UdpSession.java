package com.branetro.fc.core.session.udp;

import android.util.LruCache;

import com.branetro.fc.FcLog;
import com.branetro.fc.FilterClientService;
import com.branetro.fc.core.ChannelHandler;
import com.branetro.fc.core.IP;
import com.branetro.fc.core.IPv4Header;
import com.branetro.fc.core.ProtectedSocketFactory;
import com.branetro.fc.core.SelectorArbitrator;
import com.branetro.fc.core.TunnelWriter;
import com.branetro.fc.filter.Filter;
import com.branetro.fc.helper.IpUtil;
import com.branetro.fc.util.ByteBufferPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.javatuples.Pair;
import org.xbill.DNS.TextParseException;

/**
 * One UDP flow from a local address and port, relayed through its own datagram channel. Traffic to
 * or from port 53 is parsed as DNS for static answers, safe search rewriting and AAAA removal.
 */
public final class UdpSession implements ChannelHandler
{

    private static final String TAG = UdpSession.class.getSimpleName();

    // Session expiry time after a DNS response
    private static final long TimeoutDNSRequest = TimeUnit.SECONDS.toMillis(5);

    // Default UDP session expiry time
    private static final long DefaultSessionTimeout = TimeUnit.SECONDS.toMillis(30);

    /**
     * Shared by all sessions. Packets taken from it are handed to the TunnelWriter and are not
     * returned here.
     */
    private static final ByteBufferPool bufferPool = new ByteBufferPool(TAG, 8, 8192);

    // TTL given to reverse fudged safe search A records
    private static final Pair<TimeUnit, Integer> SafeSearchDnsTTL = new Pair<>(TimeUnit.SECONDS, 60);

    enum State {
        // Normal situation
        UDP_ACTIVE,

        // Session is closing, should be told as soon a possible
        UDP_CLOSING,

        // Session closed
        UDP_CLOSE
    }

    private State state;

    // The destination we should make UDP requests to
    private final URI uri;

    // Configuration information
    private final FilterClientService.Config config;



    private final IP saddr;             // source ip address (aka: ip address of local machine)
    private final int sport;            // source udp port

    // Remote addresses can change under NAT/port forwarding
    private IP lastRemoteAddress;
    private int lastRemotePort;

    /**
     * Absolute deadline in Config.getTime() milliseconds. Every send or receive pushes it forward.
     */
    private volatile long timeout;

    private final ProtectedSocketFactory socketFactory;
    private DatagramChannel mChannel;

    /**
     * Registers the channel for selector callbacks to this session.
     */
    private final SelectorArbitrator selectorArbitrator;

    /**
     * The Session instance does not write to the tunnel directly,
     * but posts packets to the <code>TunnelWriter</code> instance.
     */
    private final TunnelWriter tunnelWriter;

    private final Filter filter;

    private final ByteBuffer receiveBuffer;

    /**
     * Non-null only after a safe search rewrite. While set, every reply from port 53 is rewritten
     * back to this name.
     */
    private volatile String originalQuery = null;

    private final StaticHostMappings staticHostMappings;

    /**
     * Holds up to 5 InetAddress objects so one is not built for every packet to the same remote.
     */
    private final LruCache<IP, InetAddress> addressLruCache = new LruCache<>(5);

    UdpSession(final Filter filter,
               final FilterClientService.Config config,
               final IPv4Header ipHeader,
               final UdpHeader udpHeader,
               final URI uri,
               final ProtectedSocketFactory socketFactory,
               final SelectorArbitrator selectorArbitrator,
               final TunnelWriter tunnelWriter,
               final StaticHostMappings staticHostMappings)
    {
        this.filter = filter;
        this.uri = uri;
        this.state = State.UDP_ACTIVE;

        this.timeout = FilterClientService.Config.getTime() + DefaultSessionTimeout;

        /*
         * Local network characteristics
         */
        this.saddr = new IP(ipHeader.saddr);
        this.sport = udpHeader.sport;

        /*
         * Remote network characteristics
         */
        this.lastRemoteAddress = new IP(ipHeader.daddr);
        this.lastRemotePort = udpHeader.dport;

        this.staticHostMappings = staticHostMappings;
        this.config = config;
        this.socketFactory = socketFactory;
        this.selectorArbitrator = selectorArbitrator;
        this.tunnelWriter = tunnelWriter;

        // 8164 bytes for IPv4. See getMss.
        this.receiveBuffer = ByteBuffer.allocate(getMss(4));
    }

    private void setState(final State newState) {
        if (config.logPackets() && FcLog.d().enabled()) {
            FcLog.d().log(TAG, "UDP Session %s state %s -> %s",
                toString(),
                state == null ? "(none)" : state.name(),
                newState.name());
        }

        state = newState;
    }

    // Rewrites an outbound DNS request to its safe search name, remembering the original query
    private byte[] forwardDnsFudge(final org.xbill.DNS.Message msg) throws TextParseException {
        // Remember and save the original query
        originalQuery = msg.getQuestion().getName().toString(false);

        // Asks the filter to perform safe search mapping, giving us another DNS name to query for.
        //
        // If null is returned, no safe search mapping is in place, fudge not required.
        final String mapped = filter.safeSearch(originalQuery);
        // Clearing here matters: a leftover name would make replies to this unmapped query get
        // reverse-rewritten.
        if (mapped == null) {
            originalQuery = null;
            return null;
        }

        FcLog.i().log(TAG, "Mapping DNS host %s -> %s", originalQuery, mapped);

        // Replace the question with the mapped name
        final org.xbill.DNS.Record question = msg.getQuestion();
        // withName returns a new record, so the question section is rebuilt. Only the first
        // question survives.
        msg.removeAllRecords(org.xbill.DNS.Section.QUESTION);
        msg.addRecord(question.withName(org.xbill.DNS.Name.fromString(mapped)), org.xbill.DNS.Section.QUESTION);

        return msg.toWire();
    }

    /**
     * Where we detect the response to a DNS request has been fudged, the question and the answers are
     * restored to the original query, so the response matches the original request.
     *
     * @param msg DNS response
     */
    private void reverseDnsFudge(final org.xbill.DNS.Message msg) throws TextParseException {
        // If there was no original DNS to fudge, then we don't try to reverse-fudge the response
        if (originalQuery == null) {
            return;
        }

        // The reply's question is reset to the original name so it matches what the client asked.
        org.xbill.DNS.Record question = msg.getQuestion();

        // Reverse the question record back to the original query, so the DNS response matches the original request
        question = question.withName(org.xbill.DNS.Name.fromString(originalQuery));
        msg.removeAllRecords(org.xbill.DNS.Section.QUESTION);
        msg.addRecord(question, org.xbill.DNS.Section.QUESTION);

        // Replace A answers with records for the original query, remove all other answers
        final org.xbill.DNS.Record answers[] = msg.getSectionArray(org.xbill.DNS.Section.ANSWER);

        // Replacement records added in the loop are not in the array fetched above, so they are
        // not visited again.
        for (final org.xbill.DNS.Record answer : answers) {
            FcLog.d().log(TAG, "Found a record in a DNS response: %s of type %s value %s",
                answer.getName(),
                org.xbill.DNS.Type.string(answer.getType()),
                answer.rdataToString());

            // Mutate the A record to point to the original host
            if (answer.getType() == org.xbill.DNS.Type.A) {
                org.xbill.DNS.ARecord record = (org.xbill.DNS.ARecord) answer;
                msg.removeRecord(answer, org.xbill.DNS.Section.ANSWER);
                // For example, an A answer for the mapped name with address X becomes an A record
                // for the original name with the same class, address X and a TTL of 60 seconds.
                // CNAMEs and other types are dropped, leaving only A records for the original
                // name.
                final org.xbill.DNS.Record replacement = new org.xbill.DNS.ARecord(
                    org.xbill.DNS.Name.fromString(originalQuery),
                    answer.getDClass(),
                    SafeSearchDnsTTL.getValue0().toSeconds(SafeSearchDnsTTL.getValue1()),
                    record.getAddress());

                msg.addRecord(replacement, org.xbill.DNS.Section.ANSWER);

                FcLog.d().log(TAG, "DNS reverse fudge replaced A record for %s with %s", answer.getName().toString(), replacement.getName().toString());
            }

            // Remove all other records
            else {
                FcLog.d().log(TAG, "Removing record %s of type %s value",
                    answer.getName(),
                    org.xbill.DNS.Type.string(answer.getType()));
                msg.removeRecord(answer, org.xbill.DNS.Section.ANSWER);
            }
        }
    }

    /**
     * Check if the current session is still active
     * <p>
     * if session is timeout (for UDP connection)
     *
     * @return True if session is closed
     */
    boolean checkSession(final long now) {
        // Closing is two-step. An expired active session becomes closing, and any closing session
        // (expiry, revoked verdict or read error) has its socket closed and becomes closed.
        // Returns true once closed.
        if (state == State.UDP_ACTIVE) {
            // Strictly greater, so a session exactly at its deadline stays active.
            if (now > timeout) {
                if (FcLog.v().enabled())
                    FcLog.v().log(TAG, "Session expired, closing " + toString());
                setState(State.UDP_CLOSING);
            }
        }

        if (state == State.UDP_CLOSING) {
            closeSocket();
            timeout = now + DefaultSessionTimeout;
            setState(State.UDP_CLOSE);
        }

        return state == State.UDP_CLOSE;
    }

    /**
     * Open and configure remote UDP and register with the selector to receive read events.
     *
     * @return true if open, false if not.
     */
    boolean openSocket() {
        // On any failure mChannel is left null and false is returned.
        try {
            mChannel = socketFactory.openDatagramChannel();
            socketFactory.protectDatagramSocket(mChannel.socket());
            // A channel must be non-blocking before it can be registered with a selector.
            mChannel.configureBlocking(false);

            // Register for Read notification
            selectorArbitrator.register(mChannel, this, SelectionKey.OP_READ);
            return true;
        } catch (Exception e) {
            if (mChannel != null) {
                try {
                    mChannel.close();
                } catch (IOException ignored) {
                }
            }
            mChannel = null;
            FcLog.e().log(TAG, e, "Exception raised in openSocket().");
            return false;
        }
    }

    private void closeSocket() {
        try {
            // Safe to call repeatedly. The channel reference is dropped even when deregistering or
            // closing throws.
            if (mChannel != null) {
                selectDeregister();
                mChannel.close();
                mChannel = null;
            }
        } catch (Exception e) {
            mChannel = null;
            FcLog.e().log(TAG, e, "Exception raised in closeSocket()");
        }
    }

    /**
     * Send a UDP packet to the remote host
     *
     * @param remoteAddress Remote UDP address
     * @param remotePort Remote UDP port
     * @param data UDP packet payload
     */
    void sendToRemoteSocket(final IP remoteAddress, final int remotePort, ByteBuffer data) {
        // Detect if we are going to a new remote address (eg: port changes under NAT)
        lastRemotePort = remotePort;
        // The port is always updated, but the address is copied only when it differs. Copying
        // keeps later changes to the caller's IP from altering this field.
        if (!remoteAddress.equals(lastRemoteAddress)) {
            lastRemoteAddress = new IP(remoteAddress);
            FcLog.d().log(TAG, "Remote UDP4 address changed " + toString());
        }

        try {
            // Hit the cache for remote address objects
            InetAddress destination = addressLruCache.get(remoteAddress);
            // The cache and remote fields are updated even when the session is no longer active.
            if (destination == null) {
                destination = InetAddress.getByAddress(remoteAddress.getBytes());
                addressLruCache.put(remoteAddress, destination);
            }

            // Packets for a closing or closed session are logged and dropped.
            if (state == State.UDP_ACTIVE) {
                // Each outbound packet extends the deadline by 30 seconds.
                timeout = FilterClientService.Config.getTime() + DefaultSessionTimeout;

                // The DNS fudge code handles parsing DNS messages on port 53 and
                // performing the fudge and reverse fudge operation.
                org.xbill.DNS.Message msg = null;

                // Only destination port 53 is treated as DNS. On a parse or name error the
                // original bytes are sent unchanged.
                if (remotePort == 53) {
                    try {
                        // Parse the message packet
                        msg = new org.xbill.DNS.Message(data.asReadOnlyBuffer());

                        // If the DNS request has a static mapping, send a static response
                        final byte[] wire = staticDns(msg);
                        // A static answer goes straight back down the tunnel, and the request is
                        // never sent upstream.
                        if (wire != null) {
                            writePacketToTunnel(remoteAddress, remotePort, ByteBuffer.wrap(wire));
                            closeSocket();
                            setState(State.UDP_CLOSING);
                            return;
                        }

                        // Handle DNS request fudging (only if we are not using a
                        // static host mapping)
                        final byte[] mutatedRequest = forwardDnsFudge(msg);

                        if (mutatedRequest != null) {
                            // The wrapped array starts at position 0 with its limit at the array
                            // length, so the whole rewritten request is sent.
                            data = ByteBuffer.wrap(mutatedRequest);
                        }
                    } catch (IOException e) {
                        FcLog.d().log(TAG, e, "Exception parsing DNS wire packet");
                    }
                }

                // Actually send the packet to Network
                mChannel.send(data, new InetSocketAddress(destination, remotePort));
            }
            else {
                FcLog.d().log(TAG, "Can't send data, session is not active: " + toString());
            }
        } catch (IOException e) {
            FcLog.w().log(TAG, e, "Session %s exception while sending", toString());
        }
    }

    /**
     * Inspect the DNS request message and perform static mapping of name if one exists
     *
     * @param msg DNS request
     * @return wire form of the static response, or null if the host has no static mapping
     */
    private byte[] staticDns(final org.xbill.DNS.Message msg) {
        // A dnsjava name string keeps the final dot, for example "example.com.", so mapping keys
        // must use that form.
        final String host = msg.getQuestion().getName().toString();

        // Do we have a static mapping for this host?
        final InetAddress destinationAddress = staticHostMappings.get(host);
        if (destinationAddress != null) {
            FcLog.d().log(TAG, "Statically mapping host %s to static address %s", host, destinationAddress.toString());

            // Add static address to answer list
            final org.xbill.DNS.Record answer = new org.xbill.DNS.ARecord(msg.getQuestion().getName(), org.xbill.DNS.DClass.IN, 300, destinationAddress);

            // The answer, with a TTL of 300 seconds, is appended to the request message itself,
            // and that message's wire form is returned.
            msg.addRecord(answer, org.xbill.DNS.Section.ANSWER);
            msg.getHeader().setFlag(org.xbill.DNS.Flags.QR);
            return msg.toWire();
        }

        return null;
    }

    /**
     * Deregister from socket callback if it has been registered
     */
    private void selectDeregister() {
        if (mChannel != null) {
            selectorArbitrator.deregister(mChannel);
        }
    }

    /**
     * Register the internet socket for read events
     */
    private void selectForRead() throws ClosedChannelException {
        // This is unchecked, not an IOException, so the catch blocks in handleSocketActivity do
        // not handle it.
        if (mChannel == null) {
            throw new IllegalArgumentException();
        }

        // Register for Read notification
        selectorArbitrator.register(mChannel, this, SelectionKey.OP_READ);
    }

    /**
     * Read data from remote socket, and forward to tunnel
     */
    private void handleSocketActivity() {
        // Drains every pending datagram. A null source address from the non-blocking receive means
        // none are left, and the channel is then re-registered for reads.
        if (state == State.UDP_ACTIVE) {
            try {
                // Clear receiveBuffer and ready it
                ((Buffer) receiveBuffer).clear();

                // TODO: Limit UDP4 packet size

                // Forward every datagram available until the channel has no more data
                while (true) {
                    // Receive datagram packet
                    final InetSocketAddress sourceAddress = (InetSocketAddress) mChannel.receive(receiveBuffer);

                    // Reached on the first pass when nothing was pending, or after the last
                    // datagram has been forwarded.
                    if (sourceAddress == null) {
                        // Register to read back, as we didn't actually have any data...
                        selectForRead();
                        return;
                    }

                    // Get source iP address in byte order
                    final IP remoteConnectionAddress = new IP(4, sourceAddress.getAddress().getAddress(), 0);

                    // Prepare it to be flipped below to be read
                    ((Buffer) receiveBuffer).flip();

                    // DNS responses get a short session timeout, other UDP sessions the default one.
                    if (sourceAddress.getPort() == 53) {
                        timeout = FilterClientService.Config.getTime() + TimeoutDNSRequest;

                        // This DNS code reverses safe search fudging and filters AAAA records
                        // from responses.
                        org.xbill.DNS.Message msg = new org.xbill.DNS.Message(receiveBuffer.asReadOnlyBuffer());
                        // A malformed reply throws from the Message constructor above, outside
                        // this try. That reaches the IOException handler and closes the session.
                        try {
                            if (originalQuery != null) {
                                FcLog.d().log(TAG, "Got a fudged DNS reply packet");
                                reverseDnsFudge(msg);
                            }

                            // filterQuadARecords checks this flag again itself.
                            if (config.isQuadAFilterEnabled()) {
                                filterQuadARecords(msg);
                            }

                            ((Buffer) receiveBuffer).clear();
                            // The re-encoded reply replaces the received bytes before they are
                            // forwarded.
                            receiveBuffer.put(msg.toWire());
                            ((Buffer) receiveBuffer).flip();
                        }
                        catch (Exception e) {
                            FcLog.d().log(TAG, e, "Exception while parsing inbound DNS response");
                        }
                    } else
                        timeout = FilterClientService.Config.getTime() + DefaultSessionTimeout;

                    // The remote address and port become the source of the packet written to the
                    // tunnel.
                    writePacketToTunnel(remoteConnectionAddress, sourceAddress.getPort(), receiveBuffer);

                    // Clear our receiveBuffer for any further data
                    ((Buffer) receiveBuffer).clear();
                }
            } catch (PortUnreachableException e) {
                // An unreachable port is only logged, and the session stays active.
                FcLog.i().log(TAG, "Port unreachable for: " + toString());
            } catch (NotYetConnectedException | IOException e) {
                FcLog.e().log(TAG, e, "Exception raised in checkSocket() in session %s", toString());
                // Only marks the session. The socket is closed by the next checkSession.
                setState(State.UDP_CLOSING);
            }
        } else {
            FcLog.e().log(TAG, "Received data, but not active %s", toString());
        }
    }


    /**
     * Filter AAAA (IPv6) records from DNS responses from upstream, as we are proxying using IPv4 only
     *
     * @param msg DNS response
     */
    private void filterQuadARecords(final org.xbill.DNS.Message msg) {
        // Don't replace response if AAAA filtering is off
        if (!config.isQuadAFilterEnabled()) {
            return;
        }

        // Don't filter empty responses
        if (msg == null) {
            return;
        }

        // Get all the response records
        final org.xbill.DNS.Record[] records = msg.getSectionArray(org.xbill.DNS.Section.ANSWER);
        // Removing from msg does not change this array, so the loop sees every original answer.
        for (final org.xbill.DNS.Record rec : records) {
            // Delete the record if its a AAAA/IPv6 record
            if (rec.getType() == org.xbill.DNS.Type.AAAA) {
                if (FcLog.v().enabled())
                    FcLog.v().log(TAG, "Filtered AAAA record %s", rec.getName().toString());
                msg.removeRecord(rec, org.xbill.DNS.Section.ANSWER);
            }
        }
    }

    /**
     * Layout: IPv4 header at bytes 0 to 19, UDP header at 20 to 27, payload from 28. For example,
     * a 100-byte payload gives udpLength 108 and packetLength 128. The payload is consumed from
     * dataRecv's position to its limit.
     */
    private void writePacketToTunnel(final IP remoteConnectionAddress, final int sourcePort, final ByteBuffer dataRecv) {
        // Compute the dataRecv length for this packet
        final int payloadLength = dataRecv.limit() - dataRecv.position();
        final int packetLength = payloadLength + 20 + 8; // ip_header + udp_header

        // Allocate a new packet object
        ByteBufferPool.Buffer packet = bufferPool.take();

        // Leave 28 bytes for IP/UDP headers, then copy the UDP payload into the byte array
        dataRecv.get(packet.get().array(), 28, payloadLength);

        // Populate the IP and UDP headers, based on the source and destination addresses swapped, as
        // we are sending a packet down the tunnel
        byte[] dst = packet.get().array();

        // Build IP header
        final int udpLength = payloadLength + 8;
        // 17 is the IP protocol number for UDP.
        IpUtil.buildIPv4Header(dst, 0, (byte) 17, udpLength, saddr, remoteConnectionAddress);

        // Calculate UDP checksum
        final int pseudo_header_checksum = IpUtil.calculatePseudoHeaderChecksum(packet.get().array(), 0, udpLength);

        // Build UDP header
        IpUtil.buildUDPHeader(pseudo_header_checksum, packet.get().array(), 20, sourcePort, sport, payloadLength);

        // Send to tunnel
        tunnelWriter.writeToTUN(packet, packetLength);
    }

    /**
     * All three selector callbacks do the same read-and-forward.
     */
    @Override
    public void onConnectable() {
        handleSocketActivity();
    }

    @Override
    public void onWriteable() {
        handleSocketActivity();
    }

    @Override
    public void onReadable() {
        handleSocketActivity();
    }

    /**
     * Errors reported by the selector are ignored here.
     */
    @Override
    public void onError(Exception e) {

    }

    @Override
    public String meta() {
        return toString();
    }

    /**
     * Only marks the session. The socket is closed on the next checkSession.
     */
    public void onVerdictRevoked() {
        setState(State.UDP_CLOSING);
    }

    /**
     * URI of actual url of the socket
     * @return java.net.URI instance
     */
    public URI getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "UDP4 [%s:%d] <-> [%s:%d] %s",
                saddr, sport, lastRemoteAddress, lastRemotePort, state == null ? "(none)" : state.name());
    }

    /**
     * The IPv4 size leaves room for the 28 header bytes added in writePacketToTunnel: 8164 + 28 =
     * 8192. Only version 4 is requested in this code.
     */
    private static int getMss(final int version) {
        // Receive buffer size for the given IP version
        return (version == 4 ? 8164 : 8144);
    }

    /**
     * The level is ignored. Any trim clears the shared pool.
     */
    public static void onTrimMemory(int level) {
        // Release buffers in the buffermanager
        bufferPool.clear();
    }
}
