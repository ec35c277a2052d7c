/*
 * Holds one host name and its static IPv4 address as strings, filled from JSON by Gson, and turns
 * the address into an InetAddress on demand.
 */
package com.branetro.fc.core.session.udp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

class StaticHostMapping {
    @Expose
    @SerializedName("host")
    private String host = new String();

    @Expose
    @SerializedName("ip4")
    private String ip4 = new String();

    @Expose
    @SerializedName("ip6")
    private String ip6 = new String();

    public String getHost() {
        return host;
    }

    /**
     * Resolves ip4 on each call without caching; on UnknownHostException it prints the trace and
     * returns null, which callers treat as no mapping.
     */
    InetAddress get4Address() {
        try {
            return Inet4Address.getByName(ip4);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }
}
