/*
 * Gson body carrying one group profile id under the key groupProfileId.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class UpdateGroupProfileRequest(
	@SerializedName("groupProfileId") val groupProfileId: String
)
