/*
 * Wraps one pooled buffer that holds a whole IPv4 packet carrying TCP, and exposes its parsed
 * headers and payload. from parses both headers in place and records a slice over the payload,
 * leaving the buffer's position at zero. The accessors read the parsed header objects, so they
 * reflect the most recent from call. The segment keeps the buffer until recycleBuffer returns it,
 * and toString caches a one-line summary built on a shared builder.
 */
package com.branetro.fc.core.session.tcp;

import com.branetro.fc.core.IP;
import com.branetro.fc.core.IPv4Header;
import com.branetro.fc.util.ByteBufferPool;

import java.nio.ByteBuffer;

/**
 * This class if for the TCP packet FIFO handling (receiving TCP packets from the internet)
 */
@SuppressWarnings({"Convert2Diamond", "AccessStaticViaInstance"})
public class TcpSegment {

    /**
     * We re-use the StringBuilder statically
     */
    private static final StringBuilder sb = new StringBuilder();

    private final Flags flags = new Flags();
    private final TcpHeader tcpHeader = new TcpHeader();
    private final IPv4Header iPv4Header = new IPv4Header();

    private ByteBufferPool.Buffer buffer;

    private ByteBuffer data;

    private int dataOffset;
    private int dataLength;
    private int maximumTransferUnit;


    private String meta;

    private long time;

    int packetNumber;

    TcpSegment() {
    }

    // Expects the backing array to start with the IPv4 header at index 0 and the buffer's limit to
    // mark the end of the packet; the TCP header is read right after the IP header.
    public void from(long time, int mss, ByteBufferPool.Buffer buffer) {
        iPv4Header.fromBytes(buffer.get().array(), 0);
        tcpHeader.fromBytes(buffer.get().array(), iPv4Header.getHeaderLength());

        this.buffer = buffer;

        // Clearing the cached summary makes toString rebuild it for the new packet.
        meta = null;

        // The payload starts after both headers: a 20-byte IP header and a 32-byte TCP header give
        // offset 52, and a limit of 100 leaves 48 payload bytes.
        dataOffset = iPv4Header.getHeaderLength() + tcpHeader.getHeaderLength();
        dataLength = this.buffer.get().limit() - dataOffset;
        
        // slice() starts at the current position, so the position is moved to the payload first;
        // the slice shares its content with the pooled buffer.
        this.buffer.get().position(dataOffset);
        this.data = this.buffer.get().slice();
        //Note we must reset this in order for the buffer to continue referencing the IP headers properly
        this.buffer.get().position(0);

        this.time = time;
        this.maximumTransferUnit = mss;
        this.packetNumber = 0;
    }

    int getDataOffset() {
        return dataOffset;
    }

    int ackSequence() {
        return tcpHeader.ack_seq;
    }

    int sequence() {
        return tcpHeader.seq;
    }

    int windowSize() {
        return tcpHeader.window;
    }

    Flags flags() {
        return flags;
    }

    int sourcePort() {
        return tcpHeader.sport;
    }

    int destinationPort() {
        return tcpHeader.dport;
    }

    ByteBuffer raw() {
        return buffer.get();
    }

    public ByteBufferPool.Buffer getBuffer() {
        return buffer;
    }

    public void recycleBuffer() {
        // Hands the buffer back to its pool; getBuffer then returns null until the next from call.
        buffer.recycle();
        buffer = null;
    }

    /**
     * It's up to the user to reset this if they've called flip()
     *
     * @return A slice of length dataLength starting at dataOffset
     */
    public ByteBuffer data() {
        return data;
    }

    boolean hasData() {
        return dataLength > 0;
    }

    int getDataLength() {
        return dataLength;
    }

    // Reads the live header, so its answers change with each from call.
    class Flags {
        boolean syn() {
            return tcpHeader.syn == 1;
        }

        boolean ack() {
            return tcpHeader.ack == 1;
        }

        boolean rst() {
            return tcpHeader.rst == 1;
        }

        /**
         * True only when ACK and FIN are both set.
         */
        boolean finAck() {
            return tcpHeader.ack == 1 && tcpHeader.fin == 1;
        }
    }

    @SuppressWarnings({"StringBufferReplaceableByString", "AssignmentToNull", "StringEquality"})
    @Override
    public String toString() {

        // Built once per packet and kept in meta until the next from call.
        if (meta == null) {
            StringBuilder sb = TcpSegment.sb;

            // The builder is static and shared by every segment, so it is used only under its
            // lock, and the text is copied out with toString before the lock is released.
            synchronized (sb) {
                // Reuse the shared StringBuilder instead of string concatenation
                sb.setLength(0);
                sb.append(iPv4Header.saddr.toString());
                sb.append(":");
                sb.append(tcpHeader.sport);
                sb.append(" -> ");
                sb.append(iPv4Header.daddr.toString());
                sb.append(":");
                sb.append(tcpHeader.dport);
                sb.append(" syn ");
                sb.append(tcpHeader.syn);
                sb.append(" ack ");
                sb.append(tcpHeader.ack);
                sb.append(" rst ");
                sb.append(tcpHeader.rst);
                sb.append(" fin ");
                sb.append(tcpHeader.fin);
                sb.append(" data ");
                sb.append(dataLength);

                meta = sb.toString();
            }//sync
        }

        return meta;

    }

    IP sourceAddress() {
        return iPv4Header.saddr;
    }

    IP destinationAddress() {
        return iPv4Header.daddr;
    }

    int maximumSegmentSize() {
        // The MSS option from the TCP header, or 0 when the packet carries none.
        return tcpHeader.mss;
    }
}
