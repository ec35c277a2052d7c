/*
 * Gives read-only access to one safe network entry. Gson sets the private fields by their own
 * names, so a missing key makes its getter return null, or false in the case of isFzSsid.
 */
package com.branetro.network.mdmapi.dto;

public class SafeNetworkDto {
    private boolean fzSsid;
    private String ssid;
    private String description;
    private String onDemandProbeUrl;

    public boolean isFzSsid() {
        return fzSsid;
    }

    public String getSsid() {
        return ssid;
    }

    public String getDescription() {
        return description;
    }

    public String getOnDemandProbeUrl() {
        return onDemandProbeUrl;
    }
}
