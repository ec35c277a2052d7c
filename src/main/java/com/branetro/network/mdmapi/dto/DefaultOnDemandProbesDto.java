/*
 * Holds three default on-demand probe values, each read from the JSON key of the same name; a
 * missing key leaves its field null.
 */
package com.branetro.network.mdmapi.dto;

public class DefaultOnDemandProbesDto {
    public String defaultCellular;
    public String defaultWifi;
    public String defaultFzNetworkUrl;
}
