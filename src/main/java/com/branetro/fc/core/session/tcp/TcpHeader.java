/*
 * Decodes a TCP header from a byte array at a given offset into public fields: ports, sequence
 * numbers, window, checksum, urgent pointer, data offset, each flag as a 0-or-1 byte, and the MSS
 * and window-scale options, which stay zero when absent.
 */
package com.branetro.fc.core.session.tcp;

import com.branetro.fc.helper.ByteUtil;

public class TcpHeader {
    public int sport; // Source Port

    public int dport; // Destination Port
    public int seq;
    public int ack_seq;
    // The amount of data that this source is willing to accept.
    // The maximum value is 65535 because this is the maximum value that can be expressed in non-SYN packets.
    public int window;
    public int check;
    public int urg_ptr;

    public byte doff; // Data Offset
    public byte fin;
    public byte syn;
    public byte rst;
    public byte psh;
    public byte ack;
    public byte urg;
    public byte ece;
    public byte cwr;
    public byte res1;

    // TCP options
    public int mss;
    public int wscale;

    public void fromBytes(byte[] data, int offset) {
        sport = ByteUtil.bytes2uint16(data[offset + 0], data[offset + 1]);
        dport = ByteUtil.bytes2uint16(data[offset + 2], data[offset + 3]);
        seq = ByteUtil.bytes2uint32(data, offset + 4);
        ack_seq = ByteUtil.bytes2uint32(data, offset + 8);

        // The data offset is the high nibble of byte 12 and counts 32-bit words.
        doff = (byte) ((data[offset + 12] & 0xFF) >> 4);
        res1 = 0;
        // Byte 13 holds one flag per bit, from CWR at 0x80 down to FIN at 0x01, and each is
        // shifted down to 0 or 1.
        cwr = (byte) ((data[offset + 13] & 0x80) >> 7);
        ece = (byte) ((data[offset + 13] & 0x40) >> 6);
        urg = (byte) ((data[offset + 13] & 0x20) >> 5);
        ack = (byte) ((data[offset + 13] & 0x10) >> 4);
        psh = (byte) ((data[offset + 13] & 0x08) >> 3);
        rst = (byte) ((data[offset + 13] & 0x04) >> 2);
        syn = (byte) ((data[offset + 13] & 0x02) >> 1);
        fin = (byte) ((data[offset + 13] & 0x01));

        window = ByteUtil.bytes2uint16(data[offset + 14], data[offset + 15]);
        check = ByteUtil.bytes2uint16(data[offset + 16], data[offset + 17]);
        urg_ptr = ByteUtil.bytes2uint16(data[offset + 18], data[offset + 19]);

        // Defaults
        mss = 0;
        wscale = 0;

        // Option bytes are whatever the header holds beyond its fixed 20 bytes, so doff 8 gives (8
        // - 5) × 4 = 12; a doff below 5 gives a negative count and skips the loop.
        int options_bytes = (doff - 5) * 4;

        offset += 20; // beginning of the options

        while (options_bytes > 0 && offset < data.length) {
            int k = (data[offset] & 0xFF);
            if (k == 0) // end
                break;
            if (k == 1) { // nop
                options_bytes--;
                offset += 1;
                continue;
            }
            if (offset + 1 >= data.length)
                break;
            int v = (data[offset + 1] & 0xFF);
            // A length below 2, larger than the option bytes left, or running past the array ends
            // parsing and keeps what was read so far.
            if (v < 2 || v > options_bytes || offset + v > data.length)
                break;
            // For example, the option bytes 2, 4, 5, 180 give mss 5 × 256 + 180 = 1460.
            if (k == 2 && v == 4) // mss
                mss = ByteUtil.bytes2uint16(data[offset + 2], data[offset + 3]);
            else if (k == 3 && v == 3) // wscale
                wscale = (data[offset + 2] & 0xFF);
            options_bytes -= v;
            offset += v;
        }
    }

    public int getHeaderLength() {
        // Converts 32-bit words to bytes, so doff 5 gives 20.
        return doff * 4;
    }

}
