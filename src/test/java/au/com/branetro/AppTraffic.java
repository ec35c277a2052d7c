/*
 * The phone's apps' traffic for the start driver's event dns and event http steps: an app's IP packets,
 * built with the filter's own packet classes (IpUtil, IPv4Header, UdpHeader, TcpHeader), go into the
 * tunnel at its apps' end (TunDevice.apps), and what the filter writes back to that app is read there.
 */
package au.com.branetro;

import com.branetro.fc.core.IP;
import com.branetro.fc.core.IPv4Header;
import com.branetro.fc.core.session.tcp.TcpHeader;
import com.branetro.fc.core.session.udp.UdpHeader;
import com.branetro.fc.helper.IpUtil;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import au.com.branetro.host.TunDevice;

final class AppTraffic {
    /** The phone's address in the tunnel (the one FcvlService gives its builder). */
    private static final IP PHONE = new IP(4, new byte[] {10, 1, 10, 1}, 0);
    private static final int UDP = 17, TCP = 6;
    private static final long ANSWER_MS = 5000;
    private static final String NO_ANSWER = "no answer within " + ANSWER_MS / 1000 + " s";
    /** Each exchange comes from an app's socket of its own. */
    private static int nextPort = 40000;

    private AppTraffic() {}

    /** An app asks this DNS server for the name's A records; what came back: the answer's code and addresses, or none. */
    static String dns(String name, InetAddress server) throws Exception {
        int port = nextPort++;
        byte[] query = Message.newQuery(Record.newRecord(Name.fromString(name.endsWith(".") ? name : name + "."), Type.A, DClass.IN)).toWire();
        byte[] p = new byte[28 + query.length];
        System.arraycopy(query, 0, p, 28, query.length);
        IpUtil.buildIPv4Header(p, 0, (byte) UDP, 8 + query.length, new IP(4, server.getAddress(), 0), PHONE);
        IpUtil.buildUDPHeader(IpUtil.calculatePseudoHeaderChecksum(p, 0, 8 + query.length), p, 20, port, 53, query.length);
        apps().send(p);
        byte[] reply = receive(UDP, port, System.currentTimeMillis() + ANSWER_MS);
        if (reply == null) return NO_ANSWER;
        Message answer = new Message(Arrays.copyOfRange(reply, headerLength(reply) + 8, reply.length));
        StringBuilder b = new StringBuilder(Rcode.string(answer.getRcode()));
        for (Record r : answer.getSection(Section.ANSWER)) b.append(' ').append(Type.string(r.getType())).append(' ').append(r.rdataToString());
        return b.toString();
    }

    /**
     * An app connects to this address at the url's port (its scheme's when it names none) and sends an HTTP
     * request for the url, or for https a TLS ClientHello naming its host; what came back: the first line, the
     * TLS record's type, a reset, or none. The app then resets the connection.
     */
    static String http(URI url, InetAddress address) throws Exception {
        boolean tls = "https".equals(url.getScheme());
        int to = url.getPort() > 0 ? url.getPort() : tls ? 443 : 80;
        int port = nextPort++;
        long end = System.currentTimeMillis() + ANSWER_MS;
        int seq = 1000;
        apps().send(tcp(address, port, to, true, false, seq, 0, new byte[0]));
        byte[] p = receive(TCP, port, end);
        if (p == null || tcpHeader(p).rst == 1) return p == null ? NO_ANSWER : "reset";
        int ack = tcpHeader(p).seq + 1;
        byte[] request = tls ? clientHello(url.getHost(), to)
            : ("GET " + (url.getRawPath().isEmpty() ? "/" : url.getRawPath()) + " HTTP/1.1\r\nHost: " + url.getHost() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        apps().send(tcp(address, port, to, false, false, ++seq, ack, request));
        seq += request.length;
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        String answer = null;
        while (answer == null && (p = receive(TCP, port, end)) != null) {
            TcpHeader h = tcpHeader(p);
            int offset = headerLength(p) + h.getHeaderLength();
            if (h.seq == ack && p.length > offset) {
                got.write(p, offset, p.length - offset);
                ack += p.length - offset;
            }
            byte[] data = got.toByteArray();
            String text = new String(data, StandardCharsets.ISO_8859_1);
            if (tls && data.length > 0) answer = data[0] == 0x16 ? "a TLS handshake record" : data[0] == 0x15 ? "a TLS alert" : text.split("\r\n")[0];
            else if (text.contains("\r\n")) answer = text.substring(0, text.indexOf("\r\n"));
            else if (h.rst == 1) answer = "reset";
            else if (h.fin == 1) answer = "closed without an answer";
        }
        apps().send(tcp(address, port, to, false, true, seq, ack, new byte[0]));
        return answer == null ? NO_ANSWER : answer;
    }

    private static TunDevice.Apps apps() {
        if (TunDevice.apps == null) throw new IllegalStateException("no tunnel: the VPN is not up");
        return TunDevice.apps;
    }

    /** One TCP segment from the app's port (a SYN carries MSS 1460; else ACK, or RST). */
    private static byte[] tcp(InetAddress to, int fromPort, int toPort, boolean syn, boolean rst, int seq, int ack, byte[] data) {
        int header = syn ? 28 : 20;
        byte[] p = new byte[20 + header + data.length];
        System.arraycopy(data, 0, p, 20 + header, data.length);
        IpUtil.buildIPv4Header(p, 0, (byte) TCP, header + data.length, new IP(4, to.getAddress(), 0), PHONE);
        IpUtil.buildTCPHeader(IpUtil.calculatePseudoHeaderChecksum(p, 0, header + data.length), p, 20, header / 4,
            syn ? 1 : 0, syn ? 0 : 1, 0, rst ? 1 : 0, data.length, toPort, fromPort, seq, ack, 65535, 0, 1460);
        return p;
    }

    /** The next packet of this protocol to the app's port before the deadline (others are dropped), or null. */
    private static byte[] receive(int protocol, int port, long deadline) throws IOException {
        for (byte[] p; (p = apps().receive(Math.max(1, deadline - System.currentTimeMillis()))) != null; ) {
            IPv4Header ip = new IPv4Header();
            ip.fromBytes(p, 0);
            UdpHeader ports = new UdpHeader(); // TCP's ports sit where UDP's do
            ports.fromBytes(p, ip.getHeaderLength());
            if (ip.protocol == protocol && ports.dport == port) return p;
            if (System.currentTimeMillis() >= deadline) break;
        }
        return null;
    }

    private static int headerLength(byte[] p) {
        IPv4Header ip = new IPv4Header();
        ip.fromBytes(p, 0);
        return ip.getHeaderLength();
    }

    private static TcpHeader tcpHeader(byte[] p) {
        TcpHeader h = new TcpHeader();
        h.fromBytes(p, headerLength(p));
        return h;
    }

    /** A TLS ClientHello naming the host (SNI), as the platform's TLS sends it first. */
    private static byte[] clientHello(String host, int port) throws Exception {
        SSLEngine engine = SSLContext.getDefault().createSSLEngine(host, port);
        engine.setUseClientMode(true);
        ByteBuffer hello = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        engine.wrap(ByteBuffer.allocate(0), hello);
        return Arrays.copyOf(hello.array(), hello.position());
    }
}
