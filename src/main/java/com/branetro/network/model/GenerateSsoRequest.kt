package com.branetro.network.model

import com.google.gson.annotations.SerializedName

/**
 * Request body for generating an SSO token.
 *
 * [type] defaults to "WEB".
 */
data class GenerateSsoRequest(
    @SerializedName("userId")
    val userId: String,
    @SerializedName("type")
    val type: String = "WEB",
    @SerializedName("redirectUri")
    val redirectUri: String,
    @SerializedName("refreshToken")
    val refreshToken: String?
)
