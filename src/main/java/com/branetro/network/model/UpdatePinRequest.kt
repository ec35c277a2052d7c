/*
 * Gson body with a nullable pin; pinEnabled is set true exactly when pin is non-null.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class UpdatePinRequest(
	@SerializedName("pin") val pin: String?

) {
	@SerializedName("pinEnabled")
	val pinEnabled: Boolean = (pin != null)
}
