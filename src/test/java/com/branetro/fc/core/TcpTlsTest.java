/*
 * Tests that TLS on port 443 is judged by the SNI of its ClientHello. A client SSLEngine is driven
 * by hand over segments injected through FilterRig. The connect, send and receive helpers share
 * clientSeq and serverSeq, so connect must run first on each port. For an allowed SNI, the
 * ClientHello goes unchanged to the upstream ServerSocket, and whatever that socket writes comes
 * back. For a blocked SNI, the filter hands the connection to TlsRedirectStandIn, which completes
 * the handshake, serves a block page and records the redirect URL it was given.
 */
package com.branetro.fc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import okhttp3.HttpUrl;
import stubs.server.StandInServer;
import stubs.server.TlsRedirectStandIn;

/** TLS on port 443 judged by the SNI of its ClientHello. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TcpTlsTest {
    private StandInServer server;
    private TlsRedirectStandIn redirect;
    private ServerSocket upstream;
    private FilterRig rig;
    /**
     * Next sequence number the client sends; send advances it by each payload's length.
     */
    private int clientSeq;
    /**
     * Next server byte expected, and also the acknowledgement number in every segment sent.
     */
    private int serverSeq;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0);
        server.policy.block("blocked.test");
        final InetAddress alias = FilterRig.loopbackAlias();
        upstream = new ServerSocket();
        // Port 443 on the alias, which is where the filter relays an allowed connection.
        upstream.bind(new InetSocketAddress(alias, 443));
        redirect = TlsRedirectStandIn.start(alias, 0);
        // the filter's TLS to the redirect server trusts the platform's trust store (the JDK's, Conscrypt off): here, the stand-in's certificate
        redirect.trustedByPlatform();
        final FilterRig.TestConfig config = new FilterRig.TestConfig(server.policyUrl());
        // With tlsRedirect on, a blocked SNI is sent to config.redirect.
        config.tlsRedirect = true;
        config.redirect = HttpUrl.parse(redirect.url());
        rig = new FilterRig(config);
    }

    @After
    public void stop() throws Exception {
        // Clears the JVM-wide trust store properties, so a store set for this test does not carry
        // into later tests in the same JVM.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        rig.stop();
        redirect.stop();
        upstream.close();
        server.stop();
    }

    private void connect(final int port) throws Exception {
        // SYN from initial sequence 1000; the first packet back must be the SYN-ACK.
        rig.sendTcp(port, upstream.getInetAddress(), 443, true, false, false, 1000, 0, new byte[0]);
        assertEquals(1, FilterRig.tcpHeader(rig.packets(5000).get(0)).syn);
        clientSeq = 1001;
        // Assumes the filter's SYN-ACK used sequence 0, so its first data byte is 1.
        serverSeq = 1;
        // The handshake's final ACK, which uses no sequence number.
        rig.sendTcp(port, upstream.getInetAddress(), 443, false, true, false, clientSeq, serverSeq, new byte[0]);
    }

    private void send(final int port, final ByteBuffer data) {
        // Consumes the buffer's remaining bytes, so the caller's buffer is left empty.
        final byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        rig.sendTcp(port, upstream.getInetAddress(), 443, false, true, false, clientSeq, serverSeq, bytes);
        // For example, a 300-byte segment sent at 1001 moves clientSeq to 1301. Nothing is resent,
        // because the rig does not lose segments.
        clientSeq += bytes.length;
    }

    /** The server's data, in order, that came to the device within timeoutMs (acknowledged). */
    private byte[] receive(final int port, final long timeoutMs) throws Exception {
        final java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
        for (byte[] packet : rig.packets(timeoutMs)) {
            final byte[] data = FilterRig.tcpData(packet);
            // Takes only data starting exactly at serverSeq, so duplicates and out-of-order
            // segments within this call are skipped. A 13-byte segment at 1 moves serverSeq to 14.
            if (data.length > 0 && FilterRig.tcpHeader(packet).seq == serverSeq) {
                got.write(data);
                serverSeq += data.length;
            }
        }
        // One ACK covers all the data taken, and none is sent when nothing arrived.
        if (got.size() > 0)
            rig.sendTcp(port, upstream.getInetAddress(), 443, false, true, false, clientSeq, serverSeq, new byte[0]);
        return got.toByteArray();
    }

    private SSLEngine clientEngine(final String sni) throws Exception {
        final KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(redirect.trustStore())) {
            trusted.load(in, TlsRedirectStandIn.PASSWORD.toCharArray());
        }
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        // Giving the host name makes the engine send it as the SNI of the ClientHello.
        final SSLEngine engine = context.createSSLEngine(sni, 443);
        engine.setUseClientMode(true);
        return engine;
    }

    @Test
    public void allowedSniIsRelayedToItsHost() throws Exception {
        final CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
            try (Socket s = upstream.accept()) {
                // Reads only the 5-byte TLS record header and answers in plain text: the filter
                // relays bytes without taking part in the TLS.
                final byte[] hello = new byte[5];
                new java.io.DataInputStream(s.getInputStream()).readFully(hello);
                s.getOutputStream().write("from the host".getBytes(StandardCharsets.US_ASCII));
                Thread.sleep(500);
                return hello;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        connect(43001);
        final SSLEngine engine = clientEngine("allowed.test");
        final ByteBuffer hello = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        // The first wrap of a client engine produces the ClientHello, with no application data.
        engine.wrap(ByteBuffer.allocate(0), hello);
        hello.flip();
        // The whole ClientHello goes in one segment, so the filter can read the SNI from it.
        send(43001, hello);

        String reply = "";
        // Retries up to 10 times at 500 ms until data arrives.
        for (int i = 0; i < 10 && reply.isEmpty(); i++)
            reply = new String(receive(43001, 500), StandardCharsets.US_ASCII);
        assertEquals("from the host", reply);
        // Its first byte is the record type.
        assertEquals(0x16, received.get()[0]);   // a TLS handshake record
        // The verdict was asked for the SNI as an https URL.
        assertTrue(server.policy.queries().stream().anyMatch(q -> q.targetUrl.equals("https://allowed.test") && q.allowed));
    }

    @Test
    public void blockedSniIsServedByTheRedirectServer() throws Exception {
        connect(43002);
        final SSLEngine engine = clientEngine("blocked.test");
        final ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        // Twice the packet size leaves room for a partial record kept from the previous round plus
        // the new data.
        final ByteBuffer in = ByteBuffer.allocate(engine.getSession().getPacketBufferSize() * 2);
        final ByteBuffer app = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize() * 2);
        engine.beginHandshake();
        boolean requestSent = false;
        final StringBuilder page = new StringBuilder();
        // At most 200 rounds, ending once the whole page has been decrypted.
        for (int round = 0; round < 200 && !page.toString().contains("</html>"); round++) {
            SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
            if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                // Runs the handshake's delegated tasks on this thread before the engine can go on.
                for (Runnable task; (task = engine.getDelegatedTask()) != null; ) task.run();
            } else if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP
                    || (status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING && !requestSent && engine.getSession().isValid())) {
                final ByteBuffer plain = status == SSLEngineResult.HandshakeStatus.NEED_WRAP ? ByteBuffer.allocate(0)
                        : ByteBuffer.wrap("GET / HTTP/1.0\r\nHost: blocked.test\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // Set only for the request's non-empty plaintext, not for a handshake wrap.
                requestSent |= plain.capacity() > 0;
                out.clear();
                engine.wrap(plain, out);
                out.flip();
                send(43002, out);
            } else {
                // Any other state reads what the server sent and unwraps it.
                in.put(receive(43002, 300));
                in.flip();
                SSLEngineResult result;
                do {
                    // Keeps unwrapping records while input remains. It stops on underflow (a
                    // partial record), or when the handshake needs a task or a wrap first.
                    result = engine.unwrap(in, app);
                } while (result.getStatus() == SSLEngineResult.Status.OK && in.hasRemaining()
                        && result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_TASK
                        && result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_WRAP);
                // compact keeps an unread partial record for the next round.
                in.compact();
                app.flip();
                // Appends the decrypted page text; app is then cleared for the next unwrap.
                page.append(StandardCharsets.ISO_8859_1.decode(app));
                app.clear();
            }
        }
        assertTrue(page.toString(), page.toString().contains("This site is blocked"));
        assertEquals(1, redirect.redirectUrls().size());
        assertEquals(server.blockPageUrl() + "?url=https%3A%2F%2Fblocked.test", redirect.redirectUrls().get(0));
    }
}
