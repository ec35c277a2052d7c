/*
 * Holds an IPv4 address string with a prefix length, prints it as address/length, and turns the
 * dotted address into its unsigned 32 bit value held in a long.
 */
package com.branetro.fc.helper;

import java.util.Locale;

public class CIDRIP {
    int len;
    String mIp;

    public CIDRIP(String ip, int len) {
        this.len = len;
        this.mIp = ip;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", mIp, len);
    }

    // Dotted IPv4 string to its 32 bit value
    static long getInt(String ip) {
        String[] ipInArray = ip.split("\\.");
        return (Long.parseLong(ipInArray[0]) << 24) + 0L + (Integer.parseInt(ipInArray[1]) << 16)
                + (Integer.parseInt(ipInArray[2]) << 8) + Integer.parseInt(ipInArray[3]);
    }

    public long getInt() {
        return getInt(mIp);
    }
}
