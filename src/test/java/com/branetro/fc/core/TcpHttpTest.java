/*
 * Tests that HTTP on port 80 is judged by its Host header. Each test injects hand-built TCP
 * segments from a device port through FilterRig toward a ServerSocket bound to a loopback alias,
 * then reads back what the filter writes to the device. StandInServer answers the verdict queries
 * and blocks "blocked.test". An allowed host is proxied to that socket, while a blocked one gets a
 * 302 from the filter itself. The request helper does the handshake and sends one GET. The last
 * test turns on pcap capture and parses the file written for one session.
 */
package com.branetro.fc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.branetro.fc.core.session.tcp.TcpHeader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StandInServer;

/** HTTP on port 80 judged by its Host header, through TcpSessionManager; pcap capture. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TcpHttpTest {
    /**
     * Verdict server: its policy URL goes into the rig's config, and its query log is checked by
     * the tests.
     */
    private StandInServer server;
    private FilterRig rig;
    private ServerSocket upstream;

    @Before
    public void start() throws Exception {
        // Started first because the rig's config at the end of setup needs its policy URL.
        server = StandInServer.start(0);
        server.policy.block("blocked.test");
        // Stands in for the website: the filter's outgoing connection to this address and port 80
        // lands here, and the tests use its address as the packets' destination.
        upstream = new ServerSocket();
        upstream.bind(new InetSocketAddress(FilterRig.loopbackAlias(), 80));
        rig = new FilterRig(new FilterRig.TestConfig(server.policyUrl()));
    }

    @After
    public void stop() throws Exception {
        // The rig is stopped before the sockets it may still be using are closed.
        rig.stop();
        upstream.close();
        server.stop();
    }

    private String request(final int port, final String host) throws Exception {
        // With the default initial sequence 1000, the request's bytes start at 1001.
        return request(port, host, 1000);
    }

    /** Handshake from the client's initial sequence isn, then the request; returns what came back to the device as TCP data. */
    private String request(final int port, final String host, final int isn) throws Exception {
        // Destination of every segment is the upstream socket's own address, so an allowed
        // connection is accepted by upstreamAnswers.
        final InetAddress dst = upstream.getInetAddress();
        // Arguments after the port are syn, ack, fin, sequence, acknowledgement and data: this is
        // a bare SYN.
        rig.sendTcp(port, dst, 80, true, false, false, isn, 0, new byte[0]);
        // The first packet back must be the SYN-ACK, whose acknowledgement counts the SYN as one
        // sequence number, for example isn 1000 gives 1001.
        final TcpHeader synAck = FilterRig.tcpHeader(rig.packets(5000).get(0));
        assertEquals(1, synAck.syn);
        assertEquals(isn + 1, synAck.ack_seq);
        // Acknowledges server sequence 1, which assumes the filter's SYN-ACK carried sequence 0.
        rig.sendTcp(port, dst, 80, false, true, false, isn + 1, 1, new byte[0]);
        // The blank line ends the headers, and the request has no body.
        final byte[] request = ("GET / HTTP/1.1\r\nHost: " + host + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        // Same sequence as the ACK before it, because a bare ACK uses no sequence number.
        rig.sendTcp(port, dst, 80, false, true, false, isn + 1, 1, request);
        final StringBuilder data = new StringBuilder();
        // Up to 20 rounds of 500 ms, ending once the reply's headers are complete. ISO-8859-1
        // turns each byte into one char, so no byte is lost or merged. Packets without data add
        // nothing.
        for (int i = 0; i < 20 && !data.toString().contains("\r\n\r\n"); i++)
            for (byte[] packet : rig.packets(500))
                data.append(new String(FilterRig.tcpData(packet), StandardCharsets.ISO_8859_1));
        return data.toString();
    }

    /** The website takes one request, answers it and closes after holdMs; returns the request. */
    private CompletableFuture<String> upstreamAnswers(final long holdMs) {
        // Runs on another thread, so the accept can wait while the test thread sends the client's
        // packets.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = upstream.accept()) {
                final InputStream in = s.getInputStream();
                final ByteArrayOutputStream got = new ByteArrayOutputStream();
                // Reads byte by byte until the blank line, which is enough because the request has
                // no body.
                while (!got.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n"))
                    got.write(in.read());
                // A complete HTTP/1.0 reply with a 5-byte body.
                s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello".getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();
                // Keeps the connection open so the filter sees no close from the website while the
                // test is still exchanging packets with it.
                Thread.sleep(holdMs);
                return got.toString(StandardCharsets.US_ASCII);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void allowedHostIsProxiedBothWays() throws Exception {
        // Started before the request so an accept is already waiting when the filter connects
        // upstream.
        final CompletableFuture<String> received = upstreamAnswers(500);

        final String reply = request(42001, "allowed.test");

        // get() returns only after the hold of 500 ms ends.
        assertTrue(received.get().startsWith("GET / HTTP/1.1\r\nHost: allowed.test\r\n"));
        assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n"));
        // The verdict was asked for the host as an http URL and came back allowed.
        assertTrue(server.policy.queries().stream().anyMatch(q -> q.targetUrl.equals("http://allowed.test") && q.allowed));
    }

    /** After an allowed request, the client's last data comes with its FIN: the ACK counts both. */
    @Test
    public void dataEndingWithAFinIsAcknowledgedWithIt() throws Exception {
        // A 3000 ms hold keeps the upstream side open while the client sends its FIN.
        upstreamAnswers(3000);
        assertTrue(request(42005, "allowed.test").startsWith("HTTP/1.0 200 OK\r\n"));

        // Next client sequence after the request: 1001 plus 38 request bytes gives 1039.
        final int seq = 1001 + "GET / HTTP/1.1\r\nHost: allowed.test\r\n\r\n".length();
        // Flags ack and fin are both set, so "bye" arrives with the FIN.
        rig.sendTcp(42005, upstream.getInetAddress(), 80, false, true, true, seq, 1, "bye".getBytes(StandardCharsets.US_ASCII));
        final List<Integer> acks = new ArrayList<>();
        // Collects the acknowledgement number of every packet in up to 10 rounds of 300 ms. The
        // expected value is 1039 + 3 data bytes + 1 for the FIN = 1043.
        for (int i = 0; i < 10 && !acks.contains(seq + 4); i++)
            for (byte[] packet : rig.packets(300))
                acks.add(FilterRig.tcpHeader(packet).ack_seq);
        assertTrue(acks.toString(), acks.contains(seq + 4));
    }

    @Test
    public void blockedHostGetsTheVerdictsRedirect() throws Exception {
        // No upstream accept is set up, because a blocked host's request gets its reply from the
        // filter.
        final String reply = request(42002, "blocked.test");

        assertTrue(reply, reply.startsWith("HTTP/1.0 302"));
        // The blocked URL goes into the query with ':' as %3A and '/' as %2F.
        assertTrue(reply, reply.contains("Location: " + server.blockPageUrl() + "?url=http%3A%2F%2Fblocked.test\r\n"));
    }

    /** The client starts at 0x7FFFFFFF, so its ACK and request sit at 0x80000000, past the sign bit. */
    @Test
    public void sequenceNumbersWrapPastTheSignBit() throws Exception {
        // isn + 1 overflows in int arithmetic to -2147483648, the same 32 bits as 0x80000000. The
        // SYN-ACK check in request therefore holds only if the filter handles the number unsigned.
        final String reply = request(42004, "blocked.test", 0x7FFFFFFF);

        assertTrue(reply, reply.startsWith("HTTP/1.0 302"));
    }

    @Test
    public void pcapCaptureIsReadableWhenTurnedOn() throws Exception {
        // Capture files go to external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Set before the SYN, so the capture covers the session from its first packet.
        rig.config.pcap = true;
        // Accepts the filter's upstream connection, so the handshake the filter answers can
        // complete.
        final CompletableFuture<Socket> accepted = CompletableFuture.supplyAsync(() -> {
            try {
                return upstream.accept();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        rig.sendTcp(42003, upstream.getInetAddress(), 80, true, false, false, 1000, 0, new byte[0]);
        assertEquals(1, FilterRig.tcpHeader(rig.packets(5000).get(0)).syn);
        // Waits for the accept, then closes the upstream side; the capture is read after that.
        accepted.get().close();

        // The capture is named after the client's source port, in the public Downloads directory.
        final File capture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "42003.pcap");
        try (DataInputStream in = new DataInputStream(new FileInputStream(capture))) {
            assertEquals(0xa1b2c3d4, in.readInt());   // big-endian classic pcap
            // Version 2, then 4 on the next line: pcap format 2.4.
            assertEquals(2, in.readShort());
            assertEquals(4, in.readShort());
            // Skips the time zone and accuracy fields of the global header.
            in.skipBytes(8);
            assertEquals(64, in.readInt());           // snaplen
            assertEquals(101, in.readInt());          // raw IP
            final int[] lengths = new int[2];
            // Two records are expected, the client's SYN and then the filter's SYN-ACK.
            for (int i = 0; i < 2; i++) {
                // Skips the record's seconds and microseconds timestamps.
                in.skipBytes(8);
                // Captured length, which sizes the read, followed by the original length.
                final int captured = in.readInt();
                lengths[i] = in.readInt();
                final byte[] packet = new byte[captured];
                in.readFully(packet);
                // 0x45 is IPv4 with a 5-word header, so the TCP header starts at byte 20.
                assertEquals(0x45, packet[0]);
                // Byte 33 is TCP's flags byte (20 + 13); the mask keeps the SYN (0x02) and ACK
                // (0x10) bits.
                assertEquals(i == 0 ? 0x02 : 0x12, packet[33] & 0x12);   // SYN, then SYN-ACK
            }
            // 48 bytes = a 20-byte IP header plus a 28-byte TCP header with options, and no data.
            assertEquals(48, lengths[0]);
            assertEquals(48, lengths[1]);
        }
    }
}
