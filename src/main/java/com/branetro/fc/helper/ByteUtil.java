package com.branetro.fc.helper;

public class ByteUtil {

    // Convert 4 bytes into int
    // TODO: Check that this signed integer (other than byte2uint8)
    public static int bytes2uint32(final byte[] buf, final int ipos) {
        // Reads big-endian. A first byte of 0x80 or more gives a negative int, e.g. FF FF FF FF
        // gives -1.
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) + (buf[ipos + i] & 0xFF);
        }
        return value;
    }

    // Convert int into 4 bytes
    public static byte[] uint32tobytes(final byte[] buf, final int ipos, final int val) {
        // Returns null and writes nothing when fewer than four bytes remain after ipos.
        if (buf.length - ipos < 4)
            return null;
        int v = val;
        for (int i = 3; i >= 0; i--) {
            buf[ipos + i] = (byte) ((v & 0xFF));
            v >>= 8;
        }
        return buf;
    }

    public static int byte2uint8(final byte val) {
        return val & 0xFF;
    }

    // TODO: Check that this signed integer (other than byte2uint8)
    public static int bytes2uint16(final byte highByte, final byte lowByte) {
        return (highByte & 0xFF) << 8 | (lowByte & 0xFF);
    }

    /**
     * Only bits 8 to 15 survive, e.g. 0x12345 gives 0x23.
     */
    public static byte lbyte(final int value) {
        return (byte) ((value & 0xFF00) >> 8);
    }

    public static byte rbyte(final int value) {
        return (byte) (value & 0xFF);
    }

}
