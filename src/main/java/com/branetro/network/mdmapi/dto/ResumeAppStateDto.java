/*
 * Carries the state for resuming the app on top of the shared status fields. Gson fills each
 * public field from the key in its annotation: device_id and vpn_connection use snake case, and
 * the other keys match their field names. An absent object or list key leaves its field null.
 */
package com.branetro.network.mdmapi.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResumeAppStateDto extends BaseResponseDto {
    @SerializedName("device_id")
    public int deviceId;

    @SerializedName("deviceFeatures")
    public List<DeviceFeatureDto> deviceFeatures;

    /**
     * Boxed, so a missing key stays null and can be told apart from an explicit false.
     */
    @SerializedName("mobileZoneFilteringActive")
    public Boolean mobileZoneFilteringActive;

    @SerializedName("vpn_connection")
    public VpnConnectionDto vpnConnection;

    @SerializedName("fzSsids")
    public List<String> fzSsids;

    @SerializedName("ssidExceptions")
    public List<String> ssidExceptions;

    @SerializedName("safeNetworks")
    public List<SafeNetworkDto> safeNetworks;

    @SerializedName("defaultOnDemandProbes")
    public DefaultOnDemandProbesDto defaultOnDemandProbes;
}
