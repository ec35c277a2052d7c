package com.branetro.fc.core.session.udp;

import com.branetro.fc.helper.ByteUtil;

/**
 *                      UDP Header - Generic for IPv4 and IPv6
 */
public class UdpHeader {
    // source port
    public int sport;

    // destination port
    public int dport;

    // length of datagram
    public int len;

    // checksum
    public int check;
    public UdpHeader() {
    }

    /**
     * Create UDP header by copying from another UDP header
     *
     * @param header UDP header
     */
    public UdpHeader(UdpHeader header) {
        sport = header.sport;
        dport = header.dport;
        len = header.len;
        check = header.check;
    }

    /**
     * Reads UDP header from byte array
     *
     * @param buffer byte array
     * @param offset offset to read from
     */
    public void fromBytes(byte[] buffer, int offset) {
        // Reads the 8 header bytes starting at offset, so the caller must ensure offset + 8 fits
        // in buffer. Each field is an unsigned 16-bit value, 0 to 65535, held in an int.
        sport = ByteUtil.bytes2uint16(buffer[offset + 0], buffer[offset + 1]);
        dport = ByteUtil.bytes2uint16(buffer[offset + 2], buffer[offset + 3]);
        len = ByteUtil.bytes2uint16(buffer[offset + 4], buffer[offset + 5]);
        check = ByteUtil.bytes2uint16(buffer[offset + 6], buffer[offset + 7]);
    }
}
