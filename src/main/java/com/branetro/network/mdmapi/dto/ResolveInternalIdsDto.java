/*
 * Adds a zone id and an internal id to the shared status fields, and either one reads 0 when its
 * key is absent.
 */
package com.branetro.network.mdmapi.dto;

import com.google.gson.annotations.SerializedName;

public class ResolveInternalIdsDto extends BaseResponseDto {
    @SerializedName("zoneId")
    public int zoneId;
    @SerializedName("internalId")
    public int internalId;
}
