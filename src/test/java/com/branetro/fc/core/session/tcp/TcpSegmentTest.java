/*
 * Builds an IPv4 packet with a TCP segment and 5 data bytes in a pooled buffer with IpUtil, then
 * parses it back with TcpSegment. The test checks that addresses, ports, sequence numbers, window,
 * flags and data offset come out as written. It also checks that both checksums IpUtil wrote are
 * correct.
 */
package com.branetro.fc.core.session.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branetro.fc.core.IP;
import com.branetro.fc.helper.IpUtil;
import com.branetro.fc.util.ByteBufferPool;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TcpSegmentTest {
    private static final IP CLIENT = new IP(4, new byte[]{10, 1, 10, 1}, 0);
    private static final IP SERVER = new IP(4, new byte[]{93, (byte) 184, (byte) 216, 34}, 0);

    /** An ACK with 5 data bytes from the server to the client, built as TcpLocalConnection writes one. */
    @Test
    public void packetBuiltByIpUtilParsesBackAsTheSameSegment() {
        // A pool of one 8192-byte buffer; its backing array is written directly.
        final ByteBufferPool.Buffer buffer = new ByteBufferPool("test", 1, 8192).take();
        final byte[] packet = buffer.get().array();
        final byte[] payload = "hello".getBytes(StandardCharsets.US_ASCII);
        // The payload goes at offset 40, after the 20-byte IP header and 20-byte TCP header.
        System.arraycopy(payload, 0, packet, 40, payload.length);
        // Protocol 6 is TCP. CLIENT and SERVER, given in this order, parse back as destination and
        // source.
        IpUtil.buildIPv4Header(packet, 0, (byte) 6, 20 + payload.length, CLIENT, SERVER);
        // The pseudo-header sum over the 25-byte segment seeds the TCP checksum. The ports 40000
        // and 443 parse back as destination and source.
        IpUtil.buildTCPHeader(IpUtil.calculatePseudoHeaderChecksum(packet, 0, 20 + payload.length),
                packet, 20, 5, 0, 1, 0, 0, payload.length, 40000, 443, 1001, 2002, 65535, 0, 1460);
        // The limit ends the buffer at the packet's 45 bytes, so parsing sees just this packet.
        buffer.get().limit(40 + payload.length);

        final TcpSegment segment = new TcpSegment();
        segment.from(0, 8192, buffer);

        assertEquals(SERVER, segment.sourceAddress());
        assertEquals(CLIENT, segment.destinationAddress());
        assertEquals(443, segment.sourcePort());
        assertEquals(40000, segment.destinationPort());
        assertEquals(1001, segment.sequence());
        assertEquals(2002, segment.ackSequence());
        assertEquals(65535, segment.windowSize());
        assertTrue(segment.flags().ack() && !segment.flags().syn() && !segment.flags().rst() && !segment.flags().finAck());
        // Data starts at byte 40 of the buffer, after both headers.
        assertEquals(40, segment.getDataOffset());
        assertEquals("hello", StandardCharsets.US_ASCII.decode(segment.data()).toString());
        // a correct checksum makes the ones' complement sum all ones
        assertEquals(0xFFFF, IpUtil.calculateChecksum(0, packet, 0, 20));
        // The same check for TCP: the pseudo-header sum plus the 25 segment bytes from offset 20.
        assertEquals(0xFFFF, IpUtil.calculateChecksum(IpUtil.calculatePseudoHeaderChecksum(packet, 0, 20 + payload.length), packet, 20, 20 + payload.length));
    }
}
