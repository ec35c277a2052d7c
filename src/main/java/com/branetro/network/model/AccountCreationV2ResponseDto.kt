/*
 * Reply to account creation, pairing the created zone's summary with its owner's summary.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class AccountCreationV2ResponseDto(
        @SerializedName("zone") val zone: CreatedZoneInfoSummaryDto,
        @SerializedName("owner") val owner: ZoneOwnerSummaryDto
)
