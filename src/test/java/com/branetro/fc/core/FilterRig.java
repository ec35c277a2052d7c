/*
 * Builds the filter client's packet path inside one JVM for tests: a Filter wired to TCP and UDP
 * session managers, each with its own SelectorArbitrator, both writing through one TunnelWriter to
 * a temporary file. The constructor starts the managers, arbitrators and writer on a cached pool,
 * and stop interrupts them. sendUdp and sendTcp hand-build IPv4 packets from DEVICE and pass them
 * to the managers. packets reads what the writer appended to the file, resuming after the bytes it
 * returned last time, and tcpHeader, tcpData and udpData take those packets apart.
 */
package com.branetro.fc.core;

import android.os.ParcelFileDescriptor;

import com.branetro.fc.FilterClientService;
import com.branetro.fc.core.session.tcp.TcpHeader;
import com.branetro.fc.core.session.tcp.TcpSessionManager;
import com.branetro.fc.core.session.udp.UdpSessionManager;
import com.branetro.fc.filter.Filter;
import com.branetro.fc.helper.IpUtil;
import com.branetro.fc.util.ByteBufferPool;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;

/**
 * Test rig: Filter, the TCP and UDP session managers and their selector loops, joined as
 * FcvlService.connect joins them, with a file in place of the tun device (the host's part) and
 * plain sockets in place of protected ones. Packets from the "device" go in through
 * handleTcpBuffer/handleUdpBuffer; packets to it are read back from the file.
 */
public final class FilterRig {
    /**
     * Source address of every packet the rig builds, and so the destination of replies read from
     * the tun.
     */
    static final IP DEVICE = new IP(4, new byte[]{10, 1, 10, 1}, 0);

    final TestConfig config;
    final Filter filter;
    final TcpSessionManager tcp;
    final UdpSessionManager udp;
    private final File tun;
    /**
     * One scheduler shared by the filter and both managers.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Runs the long-lived loops started by the constructor; shutdownNow in stop interrupts them.
     */
    private final ExecutorService general = Executors.newCachedThreadPool();
    /**
     * Byte offset in the tun file up to which packets has already returned data; it only grows, so
     * each call yields only new packets.
     */
    private int read;

    FilterRig(final TestConfig config) throws IOException {
        this.config = config;
        // deleteOnExit removes the file when the JVM ends; stop leaves it in place.
        tun = File.createTempFile("tun", ".bin");
        tun.deleteOnExit();
        final ParcelFileDescriptor tunDescriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        final ProtectedSocketFactory sockets = new PlainSockets(config.trustManager);
        // Whitelist patterns come from the config, so whiteList must be set before the rig is
        // built.
        filter = new Filter(config, scheduler, new WhiteList(config.whiteList()), sockets);
        // TCP and UDP each get their own selector and arbitrator but share the scheduler, pool,
        // filter, socket factory and tunnel writer.
        final SelectorArbitrator arbitrator = new SelectorArbitrator(Selector.open());
        final SelectorArbitrator udpArbitrator = new SelectorArbitrator(Selector.open());
        final TunnelWriter tunnelWriter = new TunnelWriter(tunDescriptor);
        tcp = new TcpSessionManager(config, scheduler, general, filter, tunnelWriter, sockets, arbitrator);
        udp = new UdpSessionManager(config, scheduler, general, filter, tunnelWriter, sockets, udpArbitrator);
        // Both managers are added as filter observers before any loop starts or any packet is
        // sent.
        filter.addObserver(tcp);
        filter.addObserver(udp);
        general.execute(tcp);
        general.execute(udp);
        general.execute(arbitrator);
        general.execute(udpArbitrator);
        general.execute(tunnelWriter);
    }

    void stop() {
        general.shutdownNow();
        scheduler.shutdownNow();
    }

    /** One IPv4/UDP packet from the device's srcPort to dst:dstPort. */
    void sendUdp(final int srcPort, final InetAddress dst, final int dstPort, final byte[] data) {
        // A fresh one-buffer pool for each packet keeps the buffer separate from other packets;
        // headers and payload must fit in its 8192 bytes.
        final ByteBufferPool.Buffer buffer = new ByteBufferPool("rig", 1, 8192).take();
        final byte[] p = buffer.get().array();
        // The payload goes after the 20-byte IPv4 header and the 8-byte UDP header.
        System.arraycopy(data, 0, p, 28, data.length);
        // Protocol 17 is UDP; the length passed is the UDP part, 8 plus the payload, with dst as
        // destination and DEVICE as source.
        IpUtil.buildIPv4Header(p, 0, (byte) 17, 8 + data.length, new IP(4, dst.getAddress(), 0), DEVICE);
        // The pseudo-header sum draws on the addresses in the IPv4 header, so that header has to
        // be built first.
        IpUtil.buildUDPHeader(IpUtil.calculatePseudoHeaderChecksum(p, 0, 8 + data.length), p, 20, srcPort, dstPort, data.length);
        // The limit marks where the packet ends: for 10 bytes of data it is 28 + 10 = 38.
        buffer.get().limit(28 + data.length);
        udp.handleUdpBuffer(buffer);
    }

    /** One IPv4/TCP segment from the device's srcPort to dst:dstPort (a SYN carries MSS 1460). */
    void sendTcp(final int srcPort, final InetAddress dst, final int dstPort, final boolean syn, final boolean ack, final boolean fin,
                 final int seq, final int ackNo, final byte[] data) {
        final ByteBufferPool.Buffer buffer = new ByteBufferPool("rig", 1, 8192).take();
        final byte[] p = buffer.get().array();
        // A SYN's TCP header is 28 bytes, 20 plus 8 of options that carry the MSS; other segments
        // use the plain 20.
        final int header = syn ? 28 : 20;
        System.arraycopy(data, 0, p, 20 + header, data.length);
        IpUtil.buildIPv4Header(p, 0, (byte) 6, header + data.length, new IP(4, dst.getAddress(), 0), DEVICE);
        // The data offset is in 32-bit words, 28 / 4 = 7 for a SYN and 5 otherwise; the
        // destination port comes before the source port, and the window is 65535.
        IpUtil.buildTCPHeader(IpUtil.calculatePseudoHeaderChecksum(p, 0, header + data.length), p, 20, header / 4,
                syn ? 1 : 0, ack ? 1 : 0, fin ? 1 : 0, 0, data.length, dstPort, srcPort, seq, ackNo, 65535, 0, 1460);
        // For example, a SYN with no data ends at 20 + 28 = 48 bytes.
        buffer.get().limit(20 + header + data.length);
        tcp.handleTcpBuffer(buffer);
    }

    /** The packets written to the tun since the last call, waiting up to timeoutMs for at least one. */
    List<byte[]> packets(final long timeoutMs) throws Exception {
        // Polls every 20 ms until the file grows past read or timeoutMs passes; if the timeout
        // ends with nothing new, the result is an empty list.
        final long end = System.currentTimeMillis() + timeoutMs;
        while (tun.length() <= read && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // A short extra wait lets packets written in the same burst land before the file is read.
        Thread.sleep(50);
        final byte[] all = Files.readAllBytes(tun.toPath());
        final List<byte[]> out = new ArrayList<>();
        // Each record is one IPv4 packet whose bytes 2 and 3 hold its total length, so at least 4
        // bytes are needed to read it.
        while (read + 4 <= all.length) {
            // Big-endian: the bytes 0x00 0x30 give 48.
            final int length = ((all[read + 2] & 0xff) << 8) | (all[read + 3] & 0xff);
            // A packet that is only partly written stops the scan; read stays at its start so the
            // next call picks it up whole.
            if (read + length > all.length) break;
            final byte[] packet = new byte[length];
            System.arraycopy(all, read, packet, 0, length);
            out.add(packet);
            read += length;
        }
        return out;
    }

    static TcpHeader tcpHeader(final byte[] packet) {
        final TcpHeader header = new TcpHeader();
        // The TCP header starts at byte 20, which assumes an IPv4 header without options.
        header.fromBytes(packet, 20);
        return header;
    }

    /** The TCP payload of a packet from the tun. */
    static byte[] tcpData(final byte[] packet) {
        // The payload begins after the 20-byte IPv4 header and the TCP header's own length, which
        // includes its options.
        final int offset = 20 + tcpHeader(packet).getHeaderLength();
        final byte[] data = new byte[packet.length - offset];
        System.arraycopy(packet, offset, data, 0, data.length);
        return data;
    }

    /** The UDP payload of a packet from the tun. */
    static byte[] udpData(final byte[] packet) {
        // A fixed 28: the 20-byte IPv4 header plus the 8-byte UDP header.
        final byte[] data = new byte[packet.length - 28];
        System.arraycopy(packet, 28, data, 0, data.length);
        return data;
    }

    /**
     * A loopback address of its own (127.x.y.z) with port free on it: the code looks for DNS on 53
     * and for HTTP/TLS on 80/443, which need root (CI runs as root); each run takes its own address.
     */
    public static InetAddress loopbackAlias() throws IOException {
        final Random random = new Random();
        // Octets are drawn as 1 to 250, 0 to 255 and 1 to 250, so neither the second nor the last
        // octet is 0; one result is 127.17.3.200.
        return InetAddress.getByAddress(new byte[]{127, (byte) (1 + random.nextInt(250)), (byte) random.nextInt(256), (byte) (1 + random.nextInt(250))});
    }

    /**
     * Config whose mutable fields are read through its getters; tests set them after construction
     * and before passing the config to FilterRig.
     */
    static class TestConfig extends FilterClientService.Config {
        HttpUrl policy;
        HttpUrl redirect = HttpUrl.parse("https://127.0.0.1:9/");
        List<String> whiteList = Collections.emptyList();
        boolean tlsRedirect;
        boolean quadA;
        boolean pcap;
        /**
         * When null, PlainSockets falls back to the platform's default trust manager.
         */
        X509TrustManager trustManager;

        TestConfig(final String policyUrl) {
            policy = HttpUrl.parse(policyUrl);
        }

        public HttpUrl getPolicyServerUrl() { return policy; }
        public HttpUrl getRedirectServerUrl() { return redirect; }
        /**
         * Fixed MAC address, null name servers and no packet logging; the other getters return the
         * fields as they stand at the time of the call.
         */
        public String getMacAddress() { return "02:00:00:00:00:01"; }
        public List<String> whiteList() { return whiteList; }
        public InetAddress getPrimaryNameServer() { return null; }
        public InetAddress getSecondaryNameServer() { return null; }
        public boolean logPackets() { return false; }
        public boolean isTlsRedirectEnabled() { return tlsRedirect; }
        public boolean isQuadAFilterEnabled() { return quadA; }
        public boolean isPcapEnabled() { return pcap; }
    }

    /** No tun, so nothing to protect from: plain sockets; TLS trusts the platform, or the config's trust manager. */
    private static class PlainSockets implements ProtectedSocketFactory {
        private final X509TrustManager trustManager;
        private final SSLSocketFactory sslSocketFactory;

        PlainSockets(final X509TrustManager trustManager) {
            try {
                // A null KeyStore makes the factory use the platform's default certificate
                // authorities; the first trust manager it returns is taken.
                if (trustManager == null) {
                    final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init((KeyStore) null);
                    this.trustManager = (X509TrustManager) factory.getTrustManagers()[0];
                } else {
                    this.trustManager = trustManager;
                }
                // The SSL factory is built once from whichever trust manager was chosen, so
                // sslSocketFactory and trustManager always agree.
                final SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{this.trustManager}, null);
                sslSocketFactory = context.getSocketFactory();
            } catch (Exception e) {
                // Setup failures surface as an unchecked exception from the constructor.
                throw new IllegalStateException(e);
            }
        }

        public SocketFactory socketFactory() { return SocketFactory.getDefault(); }
        public SSLSocketFactory sslSocketFactory() { return sslSocketFactory; }
        public X509TrustManager trustManager() { return trustManager; }
        public SocketChannel openSocketChannel() throws IOException { return SocketChannel.open(); }
        public DatagramChannel openDatagramChannel() throws IOException { return DatagramChannel.open(); }
        /**
         * The protect methods return the socket unchanged.
         */
        public DatagramSocket protectDatagramSocket(DatagramSocket socket) { return socket; }
        public Socket protectSocket(Socket socket) { return socket; }
    }
}
