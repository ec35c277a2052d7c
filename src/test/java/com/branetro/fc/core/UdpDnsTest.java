package com.branetro.fc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import stubs.server.DnsStandIn;
import stubs.server.StandInServer;

/** DNS over UDP through UdpSessionManager, and QUIC dropped. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UdpDnsTest {
    private StandInServer server;
    private DnsStandIn dns;
    private FilterRig rig;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0);
        dns = server.startDns(FilterRig.loopbackAlias(), 53);
        dns.put("www.example.test", "127.0.0.5");
        // An AAAA record exists, so an empty AAAA answer shows that the filter removed it.
        dns.put("www.example.test", "::5");
        dns.put("forcesafesearch.google.com", "127.0.0.6");
        dns.put("www.google.com", "127.0.0.7");
        final FilterRig.TestConfig config = new FilterRig.TestConfig(server.policyUrl());
        // With quadA set, the AAAA query below is expected to come back with no answers.
        config.quadA = true;
        rig = new FilterRig(config);
    }

    @After
    public void stop() throws Exception {
        rig.stop();
        server.stop();
    }

    private Message ask(final int srcPort, final String name, final int type) throws Exception {
        // Query class 1 is IN; the message goes out as the payload of one UDP datagram.
        rig.sendUdp(srcPort, dns.address(), 53, Message.newQuery(Record.newRecord(Name.fromString(name), type, 1)).toWire());
        final List<byte[]> packets = rig.packets(5000);
        // Exactly one datagram must come back within 5 s.
        assertEquals(1, packets.size());
        return new Message(FilterRig.udpData(packets.get(0)));
    }

    @Test
    public void queriesAreRelayedOrAnsweredLocallyAndAaaaIsStripped() throws Exception {
        final Message relayed = ask(41001, "www.example.test.", Type.A);
        assertEquals("127.0.0.5", ((ARecord) relayed.getSection(Section.ANSWER).get(0)).getAddress().getHostAddress());

        final Message quadA = ask(41002, "www.example.test.", Type.AAAA);
        assertEquals(0, quadA.getSection(Section.ANSWER).size());

        final Message local = ask(41003, "portal.static.test.", Type.A);
        assertEquals("127.0.0.77", ((ARecord) local.getSection(Section.ANSWER).get(0)).getAddress().getHostAddress());
        // A TTL of 300 and the QR flag show a complete response built locally.
        assertEquals(300, local.getSection(Section.ANSWER).get(0).getTTL());
        assertTrue(local.getHeader().getFlag(Flags.QR));

        assertEquals(List.of("www.example.test. A", "www.example.test. AAAA"), dns.questions());
    }

    /** The manager's thread ends with the rig; handing it a packet afterwards must not block the sender. */
    @Test
    public void packetsAfterTheManagerStopsDoNotBlockTheSender() throws Exception {
        // A first exchange makes sure the manager is running before it is stopped.
        ask(41006, "www.example.test.", Type.A);
        rig.stop();
        // Gives the manager's thread time to end.
        Thread.sleep(200);
        final byte[] query = Message.newQuery(Record.newRecord(Name.fromString("www.example.test."), Type.A, 1)).toWire();
        // Sent from another thread, so a blocking send shows up as a thread still alive after the
        // join.
        final Thread sender = new Thread(() -> rig.sendUdp(41007, dns.address(), 53, query));
        sender.setDaemon(true);   // a blocked sender must not keep the JVM alive
        sender.start();
        sender.join(5000);
        assertFalse("sending a packet after the manager stopped blocked", sender.isAlive());
    }

    @Test
    public void safeSearchHostIsRewrittenWhenTheVerdictSaysSo() throws Exception {
        server.policy.setSafeSearch(true);
        // The verdict arrives asynchronously: polls up to 100 times at 50 ms until the filter has
        // a safe search entry.
        for (int i = 0; i < 100 && rig.filter.safeSearch("www.google.com.") == null; i++)
            Thread.sleep(50);

        final Message reply = ask(41004, "www.google.com.", Type.A);
        final Record answer = reply.getSection(Section.ANSWER).get(0);
        // The question and answer keep the asked name, while the address comes from
        // forcesafesearch.google.com.
        assertEquals("www.google.com.", reply.getQuestion().getName().toString());
        assertEquals("www.google.com.", answer.getName().toString());
        assertEquals("127.0.0.6", ((ARecord) answer).getAddress().getHostAddress());
        assertEquals(60, answer.getTTL());
        assertEquals(List.of("forcesafesearch.google.com. A"), dns.questions());
    }

    @Test
    public void quicIsDropped() throws Exception {
        // A real socket at the destination tells whether the datagram got through.
        final DatagramSocket quic = new DatagramSocket(443, dns.address());
        quic.setSoTimeout(1000);
        // Three arbitrary bytes to UDP port 443 count as QUIC.
        rig.sendUdp(41005, dns.address(), 443, new byte[]{1, 2, 3});
        try {
            quic.receive(new java.net.DatagramPacket(new byte[16], 16));
            // An AssertionError, not a SocketTimeoutException, so the catch below does not take
            // it.
            throw new AssertionError("QUIC datagram reached its destination");
        } catch (SocketTimeoutException expected) {
            // dropped
        } finally {
            quic.close();
        }
        // The drop happens without a verdict query for the datagram.
        assertTrue(server.policy.queries().stream().noneMatch(q -> q.targetUrl.startsWith("udp:")));
    }
}
