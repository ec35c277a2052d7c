/*
 * Pairs a status flag with a boolean as the JSON object {"flag": ..., "value": ...}, and both
 * final fields are set in the constructor.
 */
package com.branetro.network.mdmapi.dto;

import com.google.gson.annotations.SerializedName;

public class DeviceStatusDto
{
    @SerializedName("flag")
    public final StatusFlagDto flag;
    @SerializedName("value")
    public final boolean value;

    public DeviceStatusDto(StatusFlagDto flag, boolean value)
    {
        this.flag = flag;
        this.value = value;
    }
}
