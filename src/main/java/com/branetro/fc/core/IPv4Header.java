/*
 * Holds the fixed IPv4 header fields as ints plus two address objects. fromBytes fills them in
 * place from a packet array at an offset, and getHeaderLength turns the parsed ihl into bytes.
 * Options past the first 20 bytes are not read.
 */
package com.branetro.fc.core;

import com.branetro.fc.helper.ByteUtil;

public class IPv4Header {
    public int version;
    public int ihl;
    public int tos;
    public int tot_len;
    public int id;
    public int flags;
    public int frag_off;
    public int ttl;
    public int protocol;
    public int check;
    public IP saddr;
    public IP daddr;

    // Default constructor
    public IPv4Header() {
        this.saddr = new IP(4); // Initialize saddr as an IPv4 address
        this.daddr = new IP(4); // Initialize daddr as an IPv4 address
    }

    /**
     * saddr and daddr end up shared with the source header, not copied.
     */
    public IPv4Header(IPv4Header header) {
        this.version = header.version;
        this.ihl = header.ihl;
        this.tos = header.tos;
        this.tot_len = header.tot_len;
        this.id = header.id;
        this.flags = header.flags;
        this.frag_off = header.frag_off;
        this.ttl = header.ttl;
        this.protocol = header.protocol;
        this.check = header.check;
        this.saddr = header.saddr;
        this.daddr = header.daddr;
    }

    // Method to parse IPv4 header from byte array
    public void fromBytes(byte[] data, int offset) {
        int pos = offset + 0;
        // Byte 0 packs version in the high nibble and ihl in the low one, so 0x45 gives version 4
        // and ihl 5.
        this.version = (data[pos] & 0xFF) >> 4;
        this.ihl = data[pos] & 0x0F;

        this.tos = ByteUtil.byte2uint8(data[offset + 1]);
        this.tot_len = ByteUtil.bytes2uint16(data[offset + 2], data[offset + 3]);
        this.id = ByteUtil.bytes2uint16(data[offset + 4], data[offset + 5]);

        // Byte 6 carries the 3 flag bits on top and the high 5 bits of the 13-bit fragment offset
        // below them, so bytes 0x40 0x00 give flags 2 and frag_off 0.
        int temp = data[offset + 6] & 0xFF;
        this.flags = (temp >> 5);
        this.frag_off = ((temp & 0x1F) << 8) | (data[offset + 7] & 0xFF);

        this.ttl = ByteUtil.byte2uint8(data[offset + 8]);
        this.protocol = ByteUtil.byte2uint8(data[offset + 9]);
        this.check = ByteUtil.bytes2uint16(data[offset + 10], data[offset + 11]);

        this.saddr.fromBytes(data, offset + 12);
        this.daddr.fromBytes(data, offset + 16);
    }

    public int getHeaderLength() {
        return ihl * 4;
    }
}
