/*
 * Robolectric test that wires a Filter, SelectorArbitrator, TunnelWriter and TcpSessionManager by
 * hand on daemon threads, then feeds one hand-built SYN into the manager. The reply written to the
 * temporary tun file is parsed back into IPv4 and TCP headers and checked as the SYN-ACK for that
 * connection.
 */
package com.branetro.fc.core;

import static org.junit.Assert.assertEquals;

import android.os.ParcelFileDescriptor;

import com.branetro.fc.FilterClientService;
import com.branetro.fc.core.session.tcp.TcpHeader;
import com.branetro.fc.core.session.tcp.TcpSessionManager;
import com.branetro.fc.filter.Filter;
import com.branetro.fc.helper.IpUtil;
import com.branetro.fc.util.ByteBufferPool;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * A client SYN through TcpSessionManager, wired as FcvlService.connect wires it, with a loopback
 * upstream (whitelisted, so no verdict server) and a file as the tun: the SYN-ACK comes back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TcpHandshakeTest {
    @Test
    public void synIsAnsweredWithSynAckOnceTheRemoteConnects() throws Exception {
        final ServerSocket upstream = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final File tun = File.createTempFile("tun", ".bin");
        final ParcelFileDescriptor tunDescriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        final ProtectedSocketFactory sockets = new PlainSockets();
        final Filter filter = new Filter(new TestConfig(), scheduler, new WhiteList(Collections.singletonList("127\\.0\\.0\\.1")), sockets);
        final SelectorArbitrator arbitrator = new SelectorArbitrator(Selector.open());
        final TunnelWriter tunnelWriter = new TunnelWriter(tunDescriptor);
        final TcpSessionManager tcp = new TcpSessionManager(new TestConfig(), scheduler, Executors.newCachedThreadPool(), filter, tunnelWriter, sockets, arbitrator);
        for (Runnable runnable : new Runnable[]{arbitrator, tunnelWriter, tcp}) {
            final Thread thread = new Thread(runnable);
            // Daemon threads, so the loops, which the test does not stop, do not keep the JVM
            // alive.
            thread.setDaemon(true);
            thread.start();
        }

        // SYN 10.1.10.1:40000 -> 127.0.0.1:<upstream>, seq 1000, MSS 1460
        final ByteBufferPool.Buffer syn = new ByteBufferPool("test", 1, 8192).take();
        final byte[] packet = syn.get().array();
        IpUtil.buildIPv4Header(packet, 0, (byte) 6, 28, new IP(4, new byte[]{127, 0, 0, 1}, 0), new IP(4, new byte[]{10, 1, 10, 1}, 0));
        // A data offset of 7 words is 28 bytes; only the SYN flag is set; the destination port
        // comes first, then source 40000; seq 1000, window 65535, MSS 1460.
        IpUtil.buildTCPHeader(IpUtil.calculatePseudoHeaderChecksum(packet, 0, 28), packet, 20, 7,
                1, 0, 0, 0, 0, upstream.getLocalPort(), 40000, 1000, 0, 65535, 0, 1460);
        // The 20-byte IPv4 header plus the 28-byte TCP header.
        syn.get().limit(48);
        tcp.handleTcpBuffer(syn);

        // Waits up to 5 s for a reply of at least 48 bytes.
        for (int i = 0; i < 100 && tun.length() < 48; i++)
            Thread.sleep(50);
        final byte[] reply = Files.readAllBytes(tun.toPath());
        final IPv4Header ip = new IPv4Header();
        ip.fromBytes(reply, 0);
        final TcpHeader tcpHeader = new TcpHeader();
        // The TCP header starts after the reply's own IPv4 header length.
        tcpHeader.fromBytes(reply, ip.getHeaderLength());

        // InetAddress.toString gives hostname/address, with the hostname empty here, so the slash
        // is dropped.
        assertEquals("10.1.10.1", ip.daddr.toString().replace("/", ""));
        assertEquals(upstream.getLocalPort(), tcpHeader.sport);
        assertEquals(40000, tcpHeader.dport);
        assertEquals(1, tcpHeader.syn);
        assertEquals(1, tcpHeader.ack);
        // The session's own sequence starts at 0, and the ack is the client's 1000 plus 1 for the
        // SYN.
        assertEquals(0, tcpHeader.seq);
        assertEquals(1001, tcpHeader.ack_seq);
        upstream.close();
    }

    private static class TestConfig extends FilterClientService.Config {
        public HttpUrl getPolicyServerUrl() { return HttpUrl.parse("http://127.0.0.1:9/"); }
        public HttpUrl getRedirectServerUrl() { return HttpUrl.parse("https://127.0.0.1:9/"); }
        public String getMacAddress() { return "02:00:00:00:00:00"; }
        public List<String> whiteList() { return Collections.singletonList("127\\.0\\.0\\.1"); }
        public InetAddress getPrimaryNameServer() { return null; }
        public InetAddress getSecondaryNameServer() { return null; }
        public boolean logPackets() { return false; }
        public boolean isTlsRedirectEnabled() { return false; }
        public boolean isQuadAFilterEnabled() { return false; }
        public boolean isPcapEnabled() { return false; }
    }

    /** No tun, so nothing to protect from: plain sockets. */
    private static class PlainSockets implements ProtectedSocketFactory {
        public SocketFactory socketFactory() { return SocketFactory.getDefault(); }
        public SSLSocketFactory sslSocketFactory() { return (SSLSocketFactory) SSLSocketFactory.getDefault(); }
        /**
         * Builds a new trust manager from the platform defaults on every call.
         */
        public X509TrustManager trustManager() {
            try {
                final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                return (X509TrustManager) factory.getTrustManagers()[0];
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        public SocketChannel openSocketChannel() throws java.io.IOException { return SocketChannel.open(); }
        public DatagramChannel openDatagramChannel() throws java.io.IOException { return DatagramChannel.open(); }
        /**
         * The protect methods return the socket unchanged.
         */
        public DatagramSocket protectDatagramSocket(DatagramSocket socket) { return socket; }
        public Socket protectSocket(Socket socket) { return socket; }
    }
}
