/*
 * Writes captured packets to a file in the classic pcap format: begin opens or replaces the file
 * and writes the 24 byte global header, write appends one record header plus up to 64 bytes of
 * each packet, and end closes the stream. Calls to write before begin, or after end, only log a
 * failure. numBytesWritten counts header and record bytes since the last begin and is reset by
 * end.
 */
package com.branetro.fc.helper;

import com.branetro.fc.FcLog;

import java.io.File;
import java.io.FileOutputStream;

public class PcapWriter {

    private FileOutputStream fosWriter = null;
    private long numBytesWritten = 0;
    private final String TAG = PcapWriter.class.getSimpleName();
    /**
     * Reused for every record's 16 byte header, so write holds the lock while filling and writing
     * it.
     */
    private byte[] recHeader = new byte[16];

    @Override
    public void finalize() {
        if (fosWriter != null) { // If open...
            // At this point we're in trouble... This shouldn't be getting called
            if (fosWriter.getChannel().isOpen()) {
                // Good place for a breakpoint...
                FcLog.e().log(TAG, "PCAP garbage collected with open file descriptor!!!!");
            }
        }
    }

    public PcapWriter begin(File toWhere) {
        // Any file already open is closed first, and an existing target is deleted before a fresh
        // one is created, so each begin starts a new capture.
        end();
        try {
            if (toWhere.exists())
                toWhere.delete();
            fosWriter = new FileOutputStream(toWhere, false);
            numBytesWritten = 0;
            writePcapHeader();
        } catch (Exception e) {
            FcLog.e().log(TAG, e, "Exception raised in begin()");
        }
        return this;
    }

    public synchronized PcapWriter end() {
        try {
            if (fosWriter != null) {
                fosWriter.close();
                fosWriter = null;
            }
            numBytesWritten = 0;
        } catch (Exception e) {
            FcLog.e().log(TAG, e, "Exception raised in end()");
        }
        return this;
    }

    private void writePcapHeader() {
        if (fosWriter != null) {
            byte[] sect_header = new byte[24];
            // Standard pcap magic written big-endian, which tells readers the byte order of every
            // later field, matching ByteUtil.uint32tobytes.
            sect_header[0] = (byte) 0xa1;
            sect_header[1] = (byte) 0xb2;
            sect_header[2] = (byte) 0xc3;
            sect_header[3] = (byte) 0xd4;
            sect_header[4] = 0;
            sect_header[5] = 2; // Version major
            sect_header[6] = 0;
            sect_header[7] = 4; // Version minor
            sect_header[8] = 0;
            sect_header[9] = 0;
            sect_header[10] = 0;
            sect_header[11] = 0; // GMT to local correction
            sect_header[12] = 0;
            sect_header[13] = 0;
            sect_header[14] = 0;
            sect_header[15] = 0; // Timestamp accuracy
            // Must agree with maxLen in write, which cuts each packet to the same 64 bytes.
            ByteUtil.uint32tobytes(sect_header, 16, 64); // Snapshot length
            ByteUtil.uint32tobytes(sect_header, 20, 101); //Link layer type - 101 maps to raw IP
            try {
                fosWriter.write(sect_header);
                numBytesWritten = 24;
            } catch (Exception e) {
                FcLog.e().log(TAG, e, "Exception raised in writePcapHeader()");
            }
        }
    }

    public synchronized void write(byte[] data, int len, long timestampMS) {
        try {
            if ((fosWriter != null) && fosWriter.getChannel().isOpen()) {
                int timSec = (int) (timestampMS / 1000);
                final int maxLen = 64;
                int effectiveLen = Math.min(len, maxLen);
                ByteUtil.uint32tobytes(recHeader, 0, timSec);
                // Microseconds within the second: 1234567 ms gives 1234 seconds and (1234567 -
                // 1234000) * 1000 = 567000.
                ByteUtil.uint32tobytes(recHeader, 4, (int) ((timestampMS - timSec * 1000L) * 1000));
                ByteUtil.uint32tobytes(recHeader, 8, effectiveLen);
                // Captured length and original length differ when a packet exceeds 64 bytes; for
                // example, 1500 is recorded as 64 and 1500.
                ByteUtil.uint32tobytes(recHeader, 12, len);
                fosWriter.write(recHeader);
                numBytesWritten += 16;
                fosWriter.write(data, 0, effectiveLen);
                numBytesWritten += effectiveLen;
                fosWriter.flush();
            } else {
                FcLog.e().log(TAG, "PCAP FAILURE - OUTPUT STREAM IS NULL");
            }
        } catch (Exception e) {
            FcLog.e().log(TAG, e, "Exception raised in write()");
        }
    }
}
