package com.branetro.fc.helper;

import com.branetro.fc.core.IP;

public class IpUtil {

    // 32 bit 2's complement wraparound code
    public static int incrementSequence(final int seq, final int increment) {
        return seq + increment;
    }

    // Assumes start offset is even
    public static int calculateChecksum(final int iCheckSum, final byte[] data, final int iStartByte, final int iNumBytesInclusive) {
        // Ones' complement sum seeded with iCheckSum so pieces can be chained. Pairs are added low
        // byte first, so the result is byte-swapped and callers store it rbyte first. An odd count
        // pads with zero, and the result is not inverted.
        int iSum = iCheckSum;
        for (int i = 0; i < iNumBytesInclusive; i += 2) {
            int iPacket = (data[iStartByte + i] & 0xFF);  // Sign extend (or not)
            int iNextPacket = (i + 1 < iNumBytesInclusive) ? (data[iStartByte + i + 1] & 0xFF) : 0;
            iSum += (iNextPacket << 8) + iPacket;
        }
        // Folded twice because the first fold can carry again, e.g. 0x1FFFF gives 0x10000, then
        // 0x0001.
        int iWrappedSum = (iSum & 0xFFFF) + (iSum >> 16);
        return ((iWrappedSum & 0xFFFF) + (iWrappedSum >> 16)) & 0xFFFF;
    }

    public static void buildIPv4Header(final byte[] ipPayload, final int offset,
                                 final byte protocol,
                                 final int payLen,
                                 final IP daddr, final IP saddr) {

        // Rightnow, we only send IPV4 packet, so header length is 20
        // version = 4 and header len in lower 4 bits
        ipPayload[offset + 0] = 0x45;
        ipPayload[offset + 1] = 0x00;   // Default DSCP
        // Fixed 20 byte header without options, e.g. payLen 40 gives a total length of 60.
        int total_len = payLen + 20; // payLen + IP header len
        ipPayload[offset + 2] = ByteUtil.lbyte(total_len);
        ipPayload[offset + 3] = ByteUtil.rbyte(total_len);

        ipPayload[offset + 4] = 0;  // ID hi
        ipPayload[offset + 5] = 0;  // ID lo
        ipPayload[offset + 6] = 0;  // Fragments
        ipPayload[offset + 7] = 0;  // Fragments

        ipPayload[offset + 8] = 64; // TTL
        ipPayload[offset + 9] = protocol; // Protocol

        // Skip cksum fields count as zero
        ipPayload[offset + 10] = 0;
        ipPayload[offset + 11] = 0;

        // swap source and destination as we are sending the response to source
        saddr.toBytes(ipPayload, offset + 12);
        daddr.toBytes(ipPayload, offset + 16);

        int checksum = calculateChecksum(0, ipPayload, offset, 20);
        checksum = IpUtil.flipUint16(checksum);

        // Replace cksum field to the new cksum value at the offset
        ipPayload[offset + 10] = ByteUtil.rbyte(checksum);
        ipPayload[offset + 11] = ByteUtil.lbyte(checksum);
    }

    public static int calculatePseudoHeaderChecksum(final byte[] ipPayload, final int ip_hdr_offset, final int tcpWithDataLen) {
        // Partial pseudo header sum to seed buildTCPHeader or buildUDPHeader: addresses, zero plus
        // protocol, then length, of which only the low 16 bits count.
        int checksum = 0;
        // checksum pseudo ip header
        checksum = IpUtil.calculateChecksum(checksum, ipPayload, ip_hdr_offset + 12, 8); // src & dst
        // Arguments are in wire order, so 0 then protocol form the zero byte and the protocol
        // byte.
        checksum = IpUtil.calculateChecksum(checksum, 0, ipPayload[ip_hdr_offset + 9]); // proto
        // TCP LEN
        checksum = IpUtil.calculateChecksum(checksum, ByteUtil.lbyte(tcpWithDataLen), ByteUtil.rbyte(tcpWithDataLen));
        // Caller must continue checksumming from TCP header
        return checksum;
    }

    /**
     * Reply header with ports swapped. tcpHdrLen counts 32-bit words: 5, or 7 with the 8 SYN
     * option bytes. Data must follow the header directly.
     */
    public static void buildTCPHeader(int checksum,
                                final byte[] tcpPayload,
                                final int tcp_offset,
                                final int tcpHdrLen,
                                final int syn, final int ack, final int fin, final int rst,
                                final int tcpDataLen,
                                final int selport, final int deport,
                                final int seqNo, final int ackNo,
                                final long recvWindow,
                                final int recvScale,
                                final int mss) {


        // source port (response)
        tcpPayload[tcp_offset + 0] = ByteUtil.lbyte(deport);
        tcpPayload[tcp_offset + 1] = ByteUtil.rbyte(deport);
        // dest port (response)
        tcpPayload[tcp_offset + 2] = ByteUtil.lbyte(selport);
        tcpPayload[tcp_offset + 3] = ByteUtil.rbyte(selport);
        // seq no
        ByteUtil.uint32tobytes(tcpPayload, tcp_offset + 4, seqNo);

        // ack is not always set ->
        if (ack == 1) {
            // ack no
            ByteUtil.uint32tobytes(tcpPayload, tcp_offset + 8, ackNo);
        } else {
            tcpPayload[tcp_offset + 8] = 0;
            tcpPayload[tcp_offset + 9] = 0;
            tcpPayload[tcp_offset + 10] = 0;
            tcpPayload[tcp_offset + 11] = 0;
        }
        // 4 bit hdr len
        tcpPayload[tcp_offset + 12] = (byte) (tcpHdrLen << 4);
        tcpPayload[tcp_offset + 13] = 0x00; // Default
        if (syn == 1) {
            tcpPayload[tcp_offset + 13] |= 0x02;
        }
        if (ack == 1) {
            tcpPayload[tcp_offset + 13] |= 0x10;
        }
        if (fin == 1) {
            tcpPayload[tcp_offset + 13] |= 0x01;
        }
        if (rst == 1) {
            tcpPayload[tcp_offset + 13] |= 0x04;
        }
        // Advertised window, scaled down by the window scale
        int window = (int) (recvWindow >> recvScale) & 0xFFFF;
        // The window is masked to 16 bits, e.g. 262144 with scale 4 gives 16384.
        tcpPayload[tcp_offset + 14] = ByteUtil.lbyte(window);
        tcpPayload[tcp_offset + 15] = ByteUtil.rbyte(window);
        // CHECKSUM
        tcpPayload[tcp_offset + 16] = 0;
        tcpPayload[tcp_offset + 17] = 0;
        // URGENT
        tcpPayload[tcp_offset + 18] = 0;
        tcpPayload[tcp_offset + 19] = 0;

        // Checksum and urgent fields must already be zero here, as they are part of the sum.
        checksum = calculateChecksum(checksum, tcpPayload, tcp_offset, 20/* tcp size hdr */);
        int offset = 20;
        if (syn == 1) {
            // MSS option (kind 2, length 4), window scale (kind 3, length 3), then an
            // end-of-options byte pads to 8.
            tcpPayload[tcp_offset + offset + 0] = 0x02;
            tcpPayload[tcp_offset + offset + 1] = 0x04;
            tcpPayload[tcp_offset + offset + 2] = ByteUtil.lbyte(mss);
            tcpPayload[tcp_offset + offset + 3] = ByteUtil.rbyte(mss);

            tcpPayload[tcp_offset + offset + 4] = 0x03;
            tcpPayload[tcp_offset + offset + 5] = 0x03;
            tcpPayload[tcp_offset + offset + 6] = (byte) recvScale;
            tcpPayload[tcp_offset + offset + 7] = 0x00;

            checksum = calculateChecksum(checksum, tcpPayload, tcp_offset + offset, 8 /* mss + window scale */);
            offset += 8;
        }

        checksum = calculateChecksum(checksum, tcpPayload, tcp_offset + offset, tcpDataLen);
        checksum = IpUtil.flipUint16(checksum);
        tcpPayload[tcp_offset + 16] = ByteUtil.rbyte(checksum);
        tcpPayload[tcp_offset + 17] = ByteUtil.lbyte(checksum);
    }

    /**
     * Ports are written as given, unlike buildTCPHeader. The checksum covers udp_len bytes, so
     * data must follow the header.
     */
    public static void buildUDPHeader(int checksum, final byte[] udpPayload, final int udp_offset, final int selport, final int deport, final int udpDataLen) {
        // source port (our peer)
        udpPayload[udp_offset + 0] = ByteUtil.lbyte(selport);
        udpPayload[udp_offset + 1] = ByteUtil.rbyte(selport);
        // dest port (our peer)
        udpPayload[udp_offset + 2] = ByteUtil.lbyte(deport);
        udpPayload[udp_offset + 3] = ByteUtil.rbyte(deport);
        // total length of udp header and data
        final int udp_len = udpDataLen + 8;
        udpPayload[udp_offset + 4] = ByteUtil.lbyte(udp_len);
        udpPayload[udp_offset + 5] = ByteUtil.rbyte(udp_len);
        // UDP CHECKSUM
        udpPayload[udp_offset + 6] = 0;
        udpPayload[udp_offset + 7] = 0;
        checksum = calculateChecksum(checksum, udpPayload, udp_offset, udp_len);
        checksum = IpUtil.flipUint16(checksum);
        udpPayload[udp_offset + 6] = ByteUtil.rbyte(checksum);
        udpPayload[udp_offset + 7] = ByteUtil.lbyte(checksum);
    }

    // Pass in two bytes at a time!
    public static int calculateChecksum(final int iCheckSum, final int lsb, final int msb) {
        // Same convention as above: lsb is the first wire byte and msb the second. Folds once.
        int iSum = iCheckSum;
        iSum += ((msb & 0xFF) << 8) + (lsb & 0xFF);
        iSum = (iSum & 0xFFFF) + (iSum >> 16);
        return iSum;
    }

    // ub == unsigned
    public static int compareUint(final int ubA, final int ubB) {
        // Wraparound comparison of 32-bit sequence numbers: the value ahead by less than 2^31
        // counts as larger, e.g. 0xFFFFFFF0 compares below 0x10.
        long a = 0xFFFFFFFFL & ubA;
        long b = 0xFFFFFFFFL & ubB;
        if (a == b) return 0;

        if (((a < b) && ((b - a) < Integer.MAX_VALUE)) || ((a > b) && ((a - b) > Integer.MAX_VALUE))) {
            return -1; // B > A
        }

        if (((a < b) && ((b - a) > Integer.MAX_VALUE)) || ((a > b) && ((a - b) < Integer.MAX_VALUE))) {
            return 1; //  A > B
        }

        // Reached only when the distance is exactly Integer.MAX_VALUE; plain numeric order then
        // decides.
        return ((a - b) >= 0) ? 1 : -1;
    }

    public static int flipUint16(int checksum) {
        // Ones' complement of the 16-bit sum, e.g. 0x1234 gives 0xEDCB.
        checksum = ~checksum;
        checksum = (checksum & 0xFFFF);
        return checksum;
    }
}
