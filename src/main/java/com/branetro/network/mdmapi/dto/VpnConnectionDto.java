/*
 * Holds the connection details for a VPN profile, filled by Gson and exposed only through getters.
 * The profile_url key maps to profileUrl, and getProfileFilename derives a file name from that
 * URL.
 */
package com.branetro.network.mdmapi.dto;

import com.google.gson.annotations.SerializedName;

public class VpnConnectionDto {
    private String gateway;
    private String username;
    private String password;
    private String protocol;
    private String ip;
    @SerializedName("profile_url")
    private String profileUrl;

    public String getGateway() {
        return gateway;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getIp() {
        return ip;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getProfileFilename() {
        // With no '/', substring(0) returns the whole URL; a null URL returns
        // null.
        try {
            // Keeps everything after the last slash, so "a/b/vpn.conf" gives "vpn.conf", and a URL
            // that ends in a slash gives an empty string.
            return profileUrl.substring(profileUrl.lastIndexOf('/') + 1, profileUrl.length());
        } catch (Exception e) {
            return profileUrl;
        }
    }
}
