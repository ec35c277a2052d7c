/*
 * Gson body carrying one password string under the JSON key password.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class UpdatePasswordRequest(
	@SerializedName("password") val password: String
)
