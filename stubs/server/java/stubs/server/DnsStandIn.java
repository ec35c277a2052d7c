/*
 * Stand-in DNS upstream (stubs/server, not part of the app): a UDP resolver on this machine that
 * answers A and AAAA queries from a table it holds (NXDOMAIN for names it does not hold, or the addresses
 * set in others: in the start, each such name has the stand-in server's websites' address; an empty answer
 * for other record types of a held name). It stands in for BuildConfig.DNS_SERVER_1/2 in the filter's
 * tests and the start.
 */
package stubs.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public final class DnsStandIn {
    private final Map<Name, List<InetAddress>> table = new ConcurrentHashMap<>();
    private final List<String> questions = new ArrayList<>();
    private DatagramSocket socket;
    private Thread thread;
    /** The addresses of the names the table does not hold (null: NXDOMAIN). */
    public volatile List<InetAddress> others;
    /** TTL of the answers, seconds. */
    public volatile long ttlSeconds = 300;

    /** Starts answering on address:port (port 0 picks a free one). */
    public static DnsStandIn start(InetAddress address, int port) throws SocketException {
        DnsStandIn dns = new DnsStandIn();
        dns.socket = new DatagramSocket(new InetSocketAddress(address, port));
        dns.thread = new Thread(dns::serve, "stand-in-dns");
        dns.thread.setDaemon(true);
        dns.thread.start();
        return dns;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public InetAddress address() {
        return socket.getLocalAddress();
    }

    public void stop() {
        socket.close();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Adds an A record, or an AAAA record for an IPv6 address (the name may end in '.' or not). */
    public void put(String name, String ip) throws IOException {
        table.computeIfAbsent(absolute(name), n -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(InetAddress.getByName(ip));
    }

    public void remove(String name) throws IOException {
        table.remove(absolute(name));
    }

    /** The names asked so far, as "name TYPE". */
    public synchronized List<String> questions() {
        return new ArrayList<>(questions);
    }

    private static Name absolute(String name) throws IOException {
        return Name.fromString(name.endsWith(".") ? name : name + ".");
    }

    private void serve() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            try {
                byte[] in = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), in, 0, in.length);
                byte[] out = answer(new Message(in));
                socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // not a DNS message: no answer, as a resolver would drop it
            }
        }
    }

    private byte[] answer(Message query) {
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.RA);
        if (query.getHeader().getFlag(Flags.RD)) response.getHeader().setFlag(Flags.RD);
        Record question = query.getQuestion();
        if (question == null) {
            response.getHeader().setRcode(Rcode.FORMERR);
            return response.toWire();
        }
        response.addRecord(question, Section.QUESTION);
        synchronized (this) {
            questions.add(question.getName() + " " + Type.string(question.getType()));
        }
        List<InetAddress> addresses = table.getOrDefault(question.getName(), others);
        if (addresses == null) {
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        } else {
            for (InetAddress a : addresses) {
                boolean v4 = a instanceof Inet4Address;
                if (question.getType() == Type.ANY || question.getType() == (v4 ? Type.A : Type.AAAA)) {
                    response.addRecord(v4 ? new ARecord(question.getName(), DClass.IN, ttlSeconds, a)
                        : new AAAARecord(question.getName(), DClass.IN, ttlSeconds, a), Section.ANSWER);
                }
            }
        }
        return response.toWire();
    }
}
